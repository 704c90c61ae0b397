package app.card.api

interface StartupGate {
    /**
     * The empty companion lets extensions be declared on StartupGate.Companion and called as
     * StartupGate.x().
     */
    companion object
}

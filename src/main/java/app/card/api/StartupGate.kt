package app.card.api

interface StartupGate {
    /**
     * The empty companion lets extensions be declared on StartupGate.Companion and called as
     * StartupGate.x().
     */
    companion object

    fun isUserId(userId: String): Boolean

    fun isElectricity(): Boolean

    fun isAmount(): Boolean
}

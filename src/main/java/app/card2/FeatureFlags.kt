package app.card2

/**
 * 功能开关
 */
object FeatureFlags {
    /**
     * 为 true 时跳过卡校验
     */
    val skipCardCheck: Boolean = false
}

/*
 * Describes the settings answer and its bonus code block. Every field has a default, so missing
 * values end up as false or null.
 */
package settings

data class Settings(
    val isForceUpdate: Boolean = false,
    val isPromoEnabled: Boolean = false,
    val bonusCodes: BonusCodes? = null,
    val hotlinePhone: String? = null,
    @com.google.gson.annotations.SerializedName("isPushEnabled") val pushEnabled: Boolean = false
) {
    /**
     * The value comes from the JSON key isPushEnabled through the SerializedName on pushEnabled.
     * This method exposes it under that name.
     */
    fun isPushEnabled() = pushEnabled
}

data class BonusCodes(
    val isEnabled: Boolean = false,
    val codeType: CodeType? = null,
    val percent: Int? = null
) {
    /**
     * NOT_SELECTED is a separate value from a null codeType.
     */
    enum class CodeType { QR_CODE, BAR_CODE, NOT_SELECTED }
}

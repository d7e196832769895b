package settings

data class Settings(
    val isForceUpdate: Boolean = false,
    val isPromoEnabled: Boolean = false,
    val bonusCodes: BonusCodes? = null,
    val currency: String? = null
)

data class BonusCodes(
    val isEnabled: Boolean = false,
    val codeType: String? = null,
    val percent: Int? = null
)

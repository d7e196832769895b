package settings

/** How prices are shown: the currency sign the backend's settings name. */
data class LocalizationSettings(val currency: String? = null)

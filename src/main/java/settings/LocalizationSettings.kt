package settings

/** How prices are shown (GET settings): the change dialog loads it before it shows the change. */
class LocalizationSettings

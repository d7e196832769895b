package types

/** The backend's information pages. */
enum class InfoPageType { BONUS_CARD }

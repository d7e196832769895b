package bonuses

/** The user's bonuses: shown when the program is on; [amount] is the balance as the backend sends it. */
data class BonusesModel(
    val isEnabled: Boolean,
    val isRegistered: Boolean,
    val amount: String?
)

package contract

/** The partial payment dialog's view state: its presenter keeps the choice and sends the view nothing of its own. */
typealias PartialPaymentViewState = mvp.BaseViewState

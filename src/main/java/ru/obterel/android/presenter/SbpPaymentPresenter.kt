package ru.obterel.android.presenter

import javax.inject.Inject
import moxy.InjectViewState
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import sbp.SbpMember
import views.SbpPaymentView

/**
 * The payment of an order by the fast payment system: the banks found by the search, and the payment's
 * link opened in the chosen bank. The bank directory is not loaded here yet (card and online payment).
 */
@InjectViewState
class SbpPaymentPresenter @Inject constructor() : BasePresenter<SbpPaymentView>() {
    private var url = ""
    private var qrUrl = ""
    private var members: List<SbpMember> = emptyList()

    fun setPaymentData(paymentUrl: String, paymentUrlQr: String, cachedBankPackage: String) {
        url = paymentUrl
        qrUrl = paymentUrlQr
    }

    fun onSearchQueryChanged(query: String?) =
        viewState.showMembers(members.filter { query.isNullOrEmpty() || it.bankName.lowercase().contains(query) })

    /** The payment's QR link opened with the bank's scheme. */
    fun clickOnBank(member: SbpMember) =
        viewState.openPayment(url, qrUrl, "", qrUrl.replaceBefore("://", member.schema))

    fun onPaymentSuccess() {}
}

class `SbpPaymentPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = views.SbpPaymentViewState()
}

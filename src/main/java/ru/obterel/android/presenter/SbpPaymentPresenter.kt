/*
 * Loads the fast-payment banks once on attach, filters them by the search text and opens the
 * payment in the bank the user taps. The last query is kept, so a search typed before the list
 * arrives is applied as soon as it does. setPaymentData must run before a bank is tapped.
 * clickOnBank swaps the part of the stored QR url before "://" for the bank's schema; a url
 * without "://" is passed on unchanged.
 */
package ru.obterel.android.presenter

import javax.inject.Inject
import moxy.InjectViewState
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import sbp.GetSbpMembersUseCase
import sbp.SbpMember
import usecase.UseCaseCallback
import views.SbpPaymentView

/**
 * The payment of an order by the fast payment system: the banks of its directory, as the search narrows them, and
 * the payment's link opened in the chosen bank.
 */
@InjectViewState
class SbpPaymentPresenter @Inject constructor(
    private val getSbpMembersUseCase: GetSbpMembersUseCase
) : BasePresenter<SbpPaymentView>() {
    private var url = ""
    private var qrUrl = ""
    private var members: List<SbpMember> = emptyList()
    /**
     * Null until the first search, which shows every bank.
     */
    private var query: String? = null

    fun setPaymentData(paymentUrl: String, paymentUrlQr: String, cachedBankPackage: String) {
        url = paymentUrl
        qrUrl = paymentUrlQr
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        viewState.showLoading(true)
        getSbpMembersUseCase.execute(object : UseCaseCallback<List<SbpMember>> {
            override fun onSuccess(result: List<SbpMember>) {
                members = result
                viewState.showLoading(false)
                // Reuses the search path, so a query typed during loading filters the new list at
                // once.
                onSearchQueryChanged(query)
            }

            override fun onError(error: Throwable) {
                viewState.showLoading(false)
                // A failed load shows no banks, and members stays empty, so later searches find
                // nothing.
                viewState.showMembers(emptyList())
            }
        }, null)
    }

    fun onSearchQueryChanged(query: String?) {
        this.query = query
        // A null or empty query shows every bank; otherwise a bank stays if its lowercased name
        // contains the query.
        viewState.showMembers(members.filter { query.isNullOrEmpty() || it.bankName.lowercase().contains(query) })
    }

    /** The payment's QR link opened with the bank's scheme. */
    fun clickOnBank(member: SbpMember) =
        viewState.openPayment(url, qrUrl, "", qrUrl.replaceBefore("://", member.schema))

    fun onPaymentSuccess() {}

    override fun onDestroy() {
        getSbpMembersUseCase.reset()
        super.onDestroy()
    }
}

class `SbpPaymentPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = views.SbpPaymentViewState()
}

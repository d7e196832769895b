/*
 * Backs two checkout dialogs. DeliveryClosestSelfPresenter reads the last cart, then the
 * department list, and shows the cart's closest pickup point with them. Its confirm switches the
 * cart to pickup at that point and shows any dishes the stop list removes. CompensationPresenter
 * lists the cart's compensations and applies the chosen one, and any failure of the initial reads
 * closes the dialog.
 */
package ru.obterel.android.presenter.cart

import cart.ApplyCompensationsUseCase
import cart.GetLastObtainedCartUseCase
import delivery.AddressChangeType
import delivery.SetDeliveryTypeResult
import delivery.SetDeliveryTypeUseCase
import department.GetDepartmentsUseCase
import javax.inject.Inject
import model.DeliveryMethod.DeliveryType
import model.Department
import models.Cart
import moxy.InjectViewState
import ru.obterel.android.presenter.BasePresenter
import stoplist.DeliveryPointMapper
import usecase.UseCaseCallback
import views.CompensationView
import views.DeliveryClosestSelfView

/** Offers the cart's closest pickup point; confirming makes the cart a pickup there (POST cart/delivery). */
@InjectViewState
class DeliveryClosestSelfPresenter @Inject constructor(
    private val getLastObtainedCartUseCase: GetLastObtainedCartUseCase,
    private val getDepartmentsUseCase: GetDepartmentsUseCase,
    private val setDeliveryTypeUseCase: SetDeliveryTypeUseCase
) : BasePresenter<DeliveryClosestSelfView>() {
    /**
     * Set once the cart arrives; confirm does nothing before that.
     */
    private var cart: Cart? = null

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        getLastObtainedCartUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(result: Cart) {
                cart = result
                // Departments are fetched only after the cart has arrived, and the callback shows
                // the cart's data captured as result.
                getDepartmentsUseCase.execute(object : UseCaseCallback<List<Department>> {
                    override fun onSuccess(departments: List<Department>) =
                        viewState.showDelivery(result.closestSelf, result.minDate, result.deliveryAddress?.shortText(), departments)

                    override fun onError(error: Throwable) = viewState.close()
                }, null)
            }

            override fun onError(error: Throwable) = viewState.close()
        }, null)
    }

    fun confirm() {
        val cart = cart ?: return
        // Without a closest pickup point there is nothing to confirm, so the dialog closes.
        val self = cart.closestSelf ?: return viewState.close()
        // Asks for pickup at the point's department in the cart's city (0 when the cart has no
        // city) and keeps the address. The dialog closes on success and on error alike.
        setDeliveryTypeUseCase.execute(object : UseCaseCallback<SetDeliveryTypeResult> {
            override fun onSuccess(result: SetDeliveryTypeResult) {
                val stopped = result.cartItems().orEmpty()
                // The dishes that the response lists are shown as the stop list. The flag tells
                // whether the cart was left with no items, and it is also true when the response
                // has no cart.
                if (stopped.isNotEmpty()) viewState.showStopList(stopped.map(DeliveryPointMapper::map), result.cart()?.items.isNullOrEmpty())
                viewState.close()
            }

            override fun onError(error: Throwable) = viewState.close()
        }, SetDeliveryTypeUseCase.SetDeliveryTypeRequest(cart.cityId ?: 0, DeliveryType.SELF, self.departmentId, null, false, AddressChangeType.KEEP))
    }
}

/** The compensations the backend offers on the cart; choosing one applies it (POST cart/compensations). */
@InjectViewState
class CompensationPresenter @Inject constructor(
    private val getLastObtainedCartUseCase: GetLastObtainedCartUseCase,
    private val applyCompensationsUseCase: ApplyCompensationsUseCase
) : BasePresenter<CompensationView>() {

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        getLastObtainedCartUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(result: Cart) = viewState.showCompensations(result.compensations, result.compensationIds)

            override fun onError(error: Throwable) = viewState.close()
        }, null)
    }

    /** A null id takes the compensation off. */
    fun selectCompensation(id: Int?) {
        viewState.showLoading(true)
        // On error the spinner stops but the dialog stays open, so another choice can be made;
        // listOfNotNull turns a null id into an empty list.
        applyCompensationsUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(result: Cart) {
                viewState.showLoading(false)
                viewState.close()
            }

            override fun onError(error: Throwable) = viewState.showLoading(false)
        }, listOfNotNull(id))
    }
}

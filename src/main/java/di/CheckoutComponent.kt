/*
 * Member-injection methods for the checkout screens, implemented by AppComponent. The methods with
 * descriptive names work just like inject, because Dagger goes only by the type of the single
 * parameter.
 */
package di

import ru.obterel.android.view.dialog.CartChangeRedesignDialog
import ru.obterel.android.view.fragment.CartPaymentFragment

/** The checkout's screens and dialogs: confirmation, payment type and cards, change, bonuses, compensations, the address and pickup questions, the stop list. */
interface CheckoutComponent {
    fun inject(fragment: CartPaymentFragment)

    fun injectCartChangeRedesignDialog(dialog: CartChangeRedesignDialog)

    /**
     * StopListDialog's method is also declared in MainScreensComponent and SelectCityInjector;
     * AppComponent inherits these identical signatures as one method.
     */
    fun inject(dialog: ru.obterel.android.view.dialog.StopListDialog)

    fun inject(fragment: ru.obterel.android.view.fragment.CartConfirmationFragment)

    fun injectDeliveryClosestSelfDialog(dialog: ru.obterel.android.view.dialog.DeliveryClosestSelfDialog)

    fun injectCompensationDialog(dialog: ru.obterel.android.view.dialog.CompensationDialog)

    fun inject(dialog: ru.obterel.android.view.dialog.PartialPaymentDialog)

    fun inject(dialog: ru.obterel.android.view.dialog.AddressesConfirmationDialog)

    fun inject(fragment: ru.obterel.android.view.fragment.ChooseCardFragment)
}

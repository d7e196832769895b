/*
 * Gathers the member-injection methods for screens opened from the main shell. AppComponent
 * extends this interface, so every target here is filled from the singleton graph. The methods are
 * overloads of inject that differ only in their parameter type, so each target class appears once.
 * Some targets are declared in other interfaces too, and those identical declarations collapse
 * into a single method in AppComponent.
 */
package di

import ru.obterel.android.view.dialog.PromoConfirmationDialog
import ru.obterel.android.view.dialog.SearchDishDialog
import ru.obterel.android.view.dialog.SortCatalogDialog
import ru.obterel.android.view.dialog.SearchFeedbackDialog
import ru.obterel.android.view.fragment.RegistrationBonusFragment
import ru.obterel.android.view.fragment.BonusDetailsFragment
import ru.obterel.android.view.fragment.BonusProgramFragment
import ru.obterel.android.view.fragment.EditProfileFlowFragment

/**
 * The screens and dialogs reached from the main shell: home's dish search and catalog sort, the cart's promo and gift
 * choices, the bonus program, the profile, the orders with their tracking, courier and tips, and the feedback form.
 */
interface MainScreensComponent {
    fun inject(dialog: SearchDishDialog)

    fun inject(dialog: SortCatalogDialog)

    fun inject(dialog: PromoConfirmationDialog)

    fun inject(fragment: ru.obterel.android.view.fragment.GiftTypeFragment)

    /**
     * The same method is declared in CheckoutComponent and SelectCityInjector; AppComponent
     * inherits all three as one, so the dialog is injected the same way from any flow.
     */
    fun inject(dialog: ru.obterel.android.view.dialog.StopListDialog)

    fun inject(fragment: BonusProgramFragment)

    fun inject(fragment: BonusDetailsFragment)

    fun inject(fragment: EditProfileFlowFragment)

    fun inject(fragment: ru.obterel.android.view.fragment.OrdersHistoryFragment)

    fun inject(fragment: ru.obterel.android.view.fragment.FinishedOrderFragment)

    fun inject(fragment: RegistrationBonusFragment)

    fun inject(dialog: SearchFeedbackDialog)

    fun inject(dialog: ru.obterel.android.view.dialog.TagsDialog)

    /**
     * PartialPaymentDialog and, below, ChooseCardFragment are also declared in CheckoutComponent;
     * because the signatures are identical, checkout and the order screens share one method.
     */
    fun inject(dialog: ru.obterel.android.view.dialog.PartialPaymentDialog)

    fun inject(fragment: ru.obterel.android.view.fragment.ChooseCardFragment)

    fun inject(fragment: ru.obterel.android.view.fragment.OrderFragmentRemake)

    fun inject(fragment: ru.obterel.android.view.fragment.CourierPositionFragment)

    fun inject(fragment: ru.obterel.android.view.fragment.TipsFragment)

    fun inject(fragment: ru.obterel.android.view.fragment.TipsReceiptFragment)
}

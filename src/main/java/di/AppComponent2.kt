package di

import ru.obterel.android.view.dialog.CartChangeRedesignDialog
import ru.obterel.android.view.fragment.CartPaymentFragment

/** The checkout dialogs' component. */
interface AppComponent2 {
    fun inject(fragment: CartPaymentFragment)

    fun injectCartChangeRedesignDialog(dialog: CartChangeRedesignDialog)

    fun inject(dialog: ru.obterel.android.view.dialog.StopListDialog)
}

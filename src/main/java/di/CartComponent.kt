package di

import ru.obterel.android.view.fragment.CartDeliveryFragment

/** The cart screen's component. */
interface CartComponent {
    fun inject(fragment: CartDeliveryFragment)
}

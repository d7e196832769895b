/*
 * Defines the one Singleton Dagger component, built from AppModule. Because it extends the
 * per-screen interfaces, its generated class implements all of their inject methods. Those screens
 * are therefore filled from this graph rather than from subcomponents.
 */
package di

import component.BaseActivityComponentDependencies
import dagger.Component
import module.AppModule
import javax.inject.Singleton
import ru.obterel.android.ObterelApplication

/**
 * The application's component. Each per-screen component that fragments look up with
 * `component(X::class.java)` is an interface that this one extends.
 */
@Singleton
@Component(modules = [AppModule::class])
interface AppComponent : BaseActivityComponentDependencies, LaunchComponent, CheckoutComponent, CartItemComponent, HomeComponent, MainScreensComponent,
    ApplicationComponent, LoginComponent, components.SmsCodeComponent, SelectCityInjector, AddressComponent, RatingComponent, CartComponent,
    DepartmentsMapComponent, FlowComponent, ChatComponent,
    BannerComponent, FragmentComponent, component.ServiceComponentDependencies, DeliveryComponent {
    fun inject(application: ObterelApplication)
    fun inject(dialog: ru.obterel.android.view.dialog.CancelOrderDialog)
    fun inject(dialog: ru.obterel.android.view.dialog.SbpPaymentDialog)
}

/*
 * Drives the burger menu. On the first attach it loads the last cart, follows the user's login
 * state and builds the navigation items; on every attach it checks unread messages again. The
 * count of visible departments is refreshed after the last cart loads and again whenever the cart
 * stream reports a different department. The cart stream is subscribed only after a department
 * load succeeds, and all subscriptions are kept in compositeDisposable.
 */
package ru.obterel.android.presenter

import cart.CartSubject
import cart.GetLastObtainedCartUseCase
import burgermenu.MainTabsView
import navitems.NavItem
import messages.ExistUnreadMessagesUseCase
import usecases.SettingsUseCase as GetSettingsUseCase
import user.UserStateSubject
import menu.BurgerMenuNavigationItemsUseCase
import models.Cart
import model.Department
import model.User
import settings.Settings
import state.UserState
import usecase.UseCaseCallback
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import moxy.InjectViewState
import javax.inject.Inject
import ru.obterel.android.data.cache.AppCache
import department.GetDepartmentsUseCase
import util.DisposableUtils

@InjectViewState
class BurgerMenuPresenter @Inject constructor(
    private val appCache: AppCache,
    private val getDepartments: GetDepartmentsUseCase,
    private val settingsUseCase: GetSettingsUseCase,
    private val existUnreadMessagesUseCase: ExistUnreadMessagesUseCase,
    private val cartSubject: CartSubject,
    private val userStateSubject: UserStateSubject,
    private val getLastObtainedCartUseCase: GetLastObtainedCartUseCase,
    private val getBurgerMenuNavigationItemsUseCase: BurgerMenuNavigationItemsUseCase
) : BasePresenter<MainTabsView>() {
    /**
     * Department of the last cart seen; it stays null until a cart arrives, and each new cart is
     * compared against it to decide whether to refresh the count.
     */
    private var currentDepartmentId: Int? = null
    /**
     * Makes sure the cart stream is subscribed only once, even though updateDepartmentsCount runs
     * many times.
     */
    private var shouldShowCartCount = true

    private fun loadLastCart() {
        getLastObtainedCartUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(response: Cart) {
                currentDepartmentId = response.departmentId
                updateDepartmentsCount()
            }

            // The count is still loaded when the last cart cannot be obtained; currentDepartmentId
            // just stays null.
            override fun onError(error: Throwable) {
                updateDepartmentsCount()
            }
        }, null)
    }

    private fun observeUnreadMessages() {
        existUnreadMessagesUseCase.execute(object : UseCaseCallback<Boolean> {
            override fun onSuccess(response: Boolean) {
                viewState.showNotification(response)
            }

            override fun onError(error: Throwable) {}
        }, null)
    }

    private fun updateDepartmentsCount() {
        getDepartments.execute(object : UseCaseCallback<List<Department>> {
            override fun onSuccess(result: List<Department>) {
                // Only departments with isVisible set are counted; for example, three departments
                // with two visible show 2.
                viewState.showAddressesCount(result.count { it.isVisible })
                // observeCart is called only from here, so the cart stream is subscribed only
                // after a department load has succeeded.
                if (shouldShowCartCount) {
                    observeCart()
                    shouldShowCartCount = false
                }
            }

            override fun onError(error: Throwable) {
                viewState.showError(error)
            }
        }, null)
    }

    private fun showSettings(user: User) {
        settingsUseCase.execute(object : UseCaseCallback<Settings> {
            // The user is passed along so the view gets the settings and the user together; if
            // settings fail, nothing is shown.
            override fun onSuccess(response: Settings) {
                viewState.showBonusCard(response, user)
            }

            override fun onError(error: Throwable) {
            }
        }, null)
    }

    private fun observeCart() {
        cartSubject.observe().subscribe(object : Observer<Cart> {
            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
            }

            override fun onNext(cart: Cart) {
                // A cart from a new department, or any cart while no department is known, reloads
                // the count. For example, with 5 stored, a cart for 5 does nothing, while a cart
                // for 7 stores 7 and reloads.
                if (cart.departmentId != currentDepartmentId || currentDepartmentId == null) {
                    currentDepartmentId = cart.departmentId
                    updateDepartmentsCount()
                }
            }

            override fun onError(error: Throwable) {}
            override fun onComplete() {}
        })
    }

    private fun observeUserState() {
        userStateSubject.subscribe(object : Observer<UserState> {
            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
            }

            override fun onNext(userState: UserState) {
                // Unauthorized clears the shown user, and an authorized user is shown and then
                // their settings are loaded; any other state is ignored.
                if (userState is UserState.Unauthorized) {
                    viewState.showUser(null)
                } else if (userState is UserState.Authorized) {
                    viewState.showUser(userState.user)
                    showSettings(userState.user)
                }
            }

            override fun onError(error: Throwable) {}
            override fun onComplete() {}
        })
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        loadLastCart()
        observeUserState()
        loadBurgerMenuItems()
    }

    /**
     * Runs on every attach, not only the first, so the unread indicator is checked again each time
     * a view attaches.
     */
    override fun attachView(view: MainTabsView) {
        super.attachView(view)
        observeUnreadMessages()
    }

    private fun loadBurgerMenuItems() {
        // The default items are shown at once, and the remote items are added after them when they
        // arrive.
        val uiItemsList = NavItem.defaultItems()
        viewState.showNavItems(uiItemsList)

        val single = getBurgerMenuNavigationItemsUseCase.execute()
        val disposable = single.subscribe { menuItems ->
            val itemsList = uiItemsList.toMutableList()
            itemsList.addAll(
                menuItems.map { item ->
                    NavItem(
                        item.url,
                        item.title,
                        item.icon,
                        true
                    )
                }
            )
            viewState.showNavItems(itemsList)
        }

        // Kept in compositeDisposable, so it is disposed together with the stream subscriptions.
        DisposableUtils.addTo(disposable, compositeDisposable)
    }
}

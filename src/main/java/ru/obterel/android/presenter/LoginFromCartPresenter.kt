/*
 * Holds the login-from-cart form: phone, optional name, terms flag and the chosen auth type. Each
 * setter recomputes whether Continue is enabled. Auth types load on first view attach, and
 * proceedLogin stores the name and opens the SMS screen once a phone and a type are present.
 */
package ru.obterel.android.presenter

import auth.AuthType
import usecase.UseCaseCallback
import items.AuthTypeItem
import login.GetLoginTypesUseCase
import javax.inject.Inject
import moxy.InjectViewState
import ru.obterel.android.data.cache.AppCache
import views.LoginFromCartView

@InjectViewState
class LoginFromCartPresenter @Inject constructor(
    private val appCache: AppCache,
    private val getLoginTypesUseCase: GetLoginTypesUseCase
) : BasePresenter<LoginFromCartView>() {

    // Состояние формы
    private var phone: String? = null
    private var login: String? = null
    /**
     * Starts true, so until the view changes it the button depends only on the phone and the auth
     * type.
     */
    private var termsAccepted: Boolean = true
    private var authTypes: List<AuthTypeItem> = emptyList()
    private var selectedAuthType: AuthTypeItem? = null

    // region Methods
    private fun updateLoginButton() {
        // A null phone counts as length 0; "9001234567" has 10 characters and passes the length
        // check.
        val ok = (phone?.length ?: 0) >= 10 && termsAccepted && selectedAuthType != null
        viewState.setContinueEnabled(ok)
    }

    private fun selectAuthType(authType: AuthTypeItem) {
        // Only an item whose id is in the loaded list is accepted; that list item's selected flag
        // is mutated in place.
        authTypes.find { it.id == authType.id }?.let {
            it.selected = true
            selectedAuthType = authType

            updateLoginButton()
        }
    }

    private fun renderAuthTypes() {
        viewState.showAuthTypes(authTypes)
    }

    /**
     * Ids come from the enum ordinal, so each AuthType gets a distinct id.
     */
    private fun createAuthType(type: AuthType): AuthTypeItem = AuthTypeItem(
        id = type.ordinal,
        type = type,
        selected = false
    )

    /**
     * Runs before selectAuthType, while selectedAuthType still holds the previous item; choosing
     * an item equal to it leaves it selected.
     */
    private fun resetPreviousAuthType(authType: AuthTypeItem?) {
        selectedAuthType?.let {
            if (it != authType) {
                it.selected = false
                viewState.deselectAuthType(it)
            }
        }
    }
    //endregion

    //region Public methods
    fun loadLoginTypes() {
        viewState.setProgressVisible(true)
        getLoginTypesUseCase.execute(object : UseCaseCallback<List<AuthType>> {
            override fun onSuccess(result: List<AuthType>) {
                // Each successful load rebuilds every item as unselected.
                authTypes = result.map {
                    createAuthType(it)
                }
                viewState.setProgressVisible(false)
                viewState.setLoaderVisible(false)
                renderAuthTypes()
            }

            override fun onError(error: Throwable) {
                viewState.showError(error)
                viewState.setProgressVisible(false)
                // The loader is shown on failure and hidden on success.
                viewState.setLoaderVisible(true)
            }
        }, null)
    }

    /**
     * Выпонить авторизацию
     */
    fun proceedLogin() {
        // A non-empty name is cached before the phone and type checks below, so it is stored even
        // when navigation returns early.
        login?.let {
            if (it.isNotEmpty()) {
                appCache.setTempName(it)
            }
        }

        // Without a phone or a chosen type, nothing opens.
        val phone = this.phone ?: return
        val type = this.selectedAuthType ?: return
        viewState.openSmsScreen(phone, type.type)
    }

    /**
     * Установить номер телефона
     */
    fun setPhone(value: String?) {
        phone = value
        updateLoginButton()
    }

    /**
     * Установить флаг, разрешающий авторизацию
     */
    fun setTermsAccepted(value: Boolean) {
        termsAccepted = value
        updateLoginButton()
    }

    /**
     * Выбор типа авторизации
     */
    fun onAuthTypeSelected(value: AuthTypeItem) {
        resetPreviousAuthType(value)
        selectAuthType(value)
    }
    //endregion

    //region Moxy methods
    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        // Loading starts once per presenter, on the first view attach only.
        loadLoginTypes()
    }
    //endregion
}

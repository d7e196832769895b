/*
 * Collects a phone number, an auth type choice and the terms flag, then hands each to the Moxy
 * presenter. The presenter answers through the view callbacks, which fill the type grid, toggle
 * the continue button and the progress and SMS sections, show errors and open the SMS screen. Two
 * boolean arguments control whether the nav bar and toolbar title are shown and whether the skip
 * button is offered. Layout and insets listeners shrink the header and the skip button while the
 * keyboard takes space.
 */
package ru.obterel.android.view.fragment

import adapter.AuthTypeAdapter
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.GridLayoutManager
import auth.AuthType
import base.BaseFragment
import base.viewBinding
import views.LoginFromCartView
import ru.obterel.android.databinding.FragmentAuthCartBinding
import di.AppComponent
import extensions.dp
import extensions.hide
import extensions.show
import ru.tinkoff.decoro.watchers.MaskFormatWatcher
import ru.tinkoff.decoro.watchers.FormatWatcher
import dev.chrisbanes.insetter.applyInsetter
import javax.inject.Inject
import ru.tinkoff.decoro.MaskImpl
import items.AuthTypeItem
import messages.MessageHelper
import android.widget.Toast
import errors.ApiError
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import navigation.Router
import ru.obterel.android.R
import ru.obterel.android.NavigationScreens
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.presenter.LoginFromCartPresenter
import span.LinkSpan
import utils.PhoneMask

class LoginFromCartFragment : BaseFragment(), LoginFromCartView {
    companion object {
        /**
         * Fragments built this way always carry both flags; openSmsScreen reads them with
         * requireArguments, which throws when no arguments bundle was set.
         */
        fun newInstance(showNavBar: Boolean, canSkip: Boolean): LoginFromCartFragment {
            val args = Bundle()
            args.putBoolean(EXTRA_FROM_SHOW_NAV_BAR, showNavBar)
            args.putBoolean(EXTRA_FROM_CAN_SKIP, canSkip)
            val fragment = LoginFromCartFragment()
            fragment.arguments = args
            return fragment
        }

        private const val EXTRA_FROM_SHOW_NAV_BAR: String =
            "pro.arora.mobile.sushishef.extra.EXTRA_FROM_SHOW_NAV_BAR"

        private const val EXTRA_FROM_CAN_SKIP: String =
            "pro.arora.mobile.sushishef.extra.EXTRA_FROM_CAN_SKIP"
    }

    /**
     * The binding is usable only while the view exists, so presenter callbacks that touch it rely
     * on arriving between view creation and destruction.
     */
    private val binding by viewBinding(FragmentAuthCartBinding::bind)
    private var phoneFormatter: FormatWatcher? = null

    /**
     * The lazy matters because the bound reference reads the lateinit presenter when it is
     * evaluated. Created earlier, before injection, it would throw; its first use comes in
     * onViewCreated or showAuthTypes.
     */
    private val adapterLazy = lazy { AuthTypeAdapter(presenter::onAuthTypeSelected) }
    private val adapter: AuthTypeAdapter get() = adapterLazy.value

    /**
     * Dagger fills this field and providePresenter hands the same object to Moxy, so injection
     * must finish before super.onCreate.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: LoginFromCartPresenter

    @ProvidePresenter
    fun providePresenter(): LoginFromCartPresenter = presenter

    @Inject
    override lateinit var router: Router

    @Inject
    lateinit var loginRouter: Router

    @Inject
    lateinit var appCache: AppCache

    override val layoutId: Int? get() {
        return R.layout.fragment_auth_cart;
    }

    override fun applyWindowInsets() {
        super.applyWindowInsets()
        // Pads the scroll view for the navigation bar and the keyboard and consumes those insets.
        binding.scroll.applyInsetter {
            type(navigationBars = true, ime = true) {
                this@applyInsetter.consume(true)
            }
        }
    }

    override fun showAuthTypes(types: List<AuthTypeItem>) {
        adapter.setTypes(types)
    }

    /**
     * The type is passed as its enum ordinal, so reordering AuthType constants changes the number
     * the SMS screen receives.
     */
    override fun openSmsScreen(phone: String, type: AuthType) {
        router.navigateTo(
            NavigationScreens.smsScreen(
                phone,
                requireArguments().getBoolean(EXTRA_FROM_SHOW_NAV_BAR),
                type.ordinal,
            )
        )
    }

    override fun deselectAuthType(unselectedType: AuthTypeItem?) {
        adapter.unselect(unselectedType)
    }

    override fun setContinueEnabled(enabled: Boolean) {
        binding.continueButton.isEnabled = enabled
    }

    override fun setProgressVisible(visible: Boolean) {
        binding.progressSection.root.isVisible = visible
    }

    override fun setLoaderVisible(visible: Boolean) {
        binding.smsSection.root.isVisible = visible
    }

    /**
     * The server's detail text is shown only for an ApiError whose detail is non-null; every other
     * failure gets the generic login-types message.
     */
    override fun showError(e: Throwable) {
        MessageHelper.showText(this, (e as? ApiError)?.detail ?: getString(R.string.login_types_error), Toast.LENGTH_SHORT)
    }

    /**
     * Injection runs before super.onCreate so that Moxy, calling providePresenter during creation,
     * gets an initialised presenter. Missing arguments count as false.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setNavBarVisible(arguments?.getBoolean(EXTRA_FROM_SHOW_NAV_BAR) == true)
        component(AppComponent::class.java).inject(this)

        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        setupTerms()
        setupToolbar()
        setupPhoneInput()
        binding.continueButton.setOnClickListener(::onContinueClick)
        binding.progressSection.smsButton.setOnClickListener(::onSmsClick)

        // The new height is compared with the previous one: a drop from 800 to 500 px hides the
        // header and uses the 39/42 dp margins, and growth restores the header and 70/80 dp. Equal
        // heights return early, so margins are not reapplied on every layout pass.
        binding.scroll.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (v.height == oldBottom - oldTop) {
                // height unchanged, nothing to adjust
                return@addOnLayoutChangeListener
            }

            if (v.height < oldBottom - oldTop) {
                binding.headerObterel.hide()

                binding.loginTextView.updateLayoutParams<LinearLayout.LayoutParams> {
                    topMargin = 39.dp
                    bottomMargin = 42.dp
                }
            } else {
                binding.headerObterel.show()

                binding.loginTextView.updateLayoutParams<LinearLayout.LayoutParams> {
                    topMargin = 70.dp
                    bottomMargin = 80.dp
                }
            }
        }

        // A keyboard inset with a bottom above zero collapses the skip button to zero height,
        // otherwise it gets 56 dp. The insets are returned as received.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, windowInsets ->
            if (windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom > 0) {
                binding.skipButton.updateLayoutParams {
                    height = 0
                }
            } else {
                binding.skipButton.updateLayoutParams {
                    height = 56.dp
                }
            }

            windowInsets
        }
    }

    /**
     * The terminated mask stops input once the mask is full. The hidden hardcoded head keeps the
     * mask's fixed leading characters out of the field until typing starts.
     */
    private fun setupPhoneInput() {
        val maskBuilder = MaskImpl
            .createTerminated(PhoneMask.phoneMask())
        maskBuilder.setHideHardcodedHead(true)

        phoneFormatter = MaskFormatWatcher(maskBuilder)
        // Assigned on the line above, so the non-null assertions here and in the listener hold
        // once this method has run.
        phoneFormatter!!.installOn(binding.phoneInput)
        // Non-digits are stripped; the presenter gets the digits as text.
        binding.phoneInput.doAfterTextChanged { editable ->
            presenter.setPhone(
                phoneFormatter!!.mask.toUnformattedString()
                    .replace("[^0-9]".toRegex(), "")
            )
        }
    }

    /**
     * The cast assumes the layout file gives the recycler a GridLayoutManager; any other manager
     * throws here.
     */
    private fun setupRecyclerView() {
        (binding.recycler.layoutManager as GridLayoutManager).spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // with an odd item count the last item takes the whole row
            override fun getSpanSize(position: Int): Int {
                // With 5 items, 5 % 2 is 1, so position 4 returns 2 and fills the row; with 4
                // items every position returns 1.
                return if (adapter.itemCount % 2 > 0 && position == adapter.itemCount - 1) 2 else 1
            }
        }
        binding.recycler.adapter = adapter
    }

    /**
     * The checkbox is checked before its listener is attached, so this initial true is never
     * reported to the presenter.
     */
    private fun setupTerms() {
        binding.termsCheckbox.isVisible = false
        binding.termsCheckbox.isChecked = true
        binding.termsCheckbox.isEnabled = true

        binding.termsCheckbox.setOnCheckedChangeListener(::onCheckedChanged)

        val builder = SpannableStringBuilder()
        builder
            .append(getString(R.string.for_terms_prefix))
            .append(" ")

        // The link span starts after the prefix and the space, so only the terms text is
        // clickable.
        val postfixStart = builder.length
        builder.append(getString(R.string.terms_and_privacy))
        builder.setSpan(object : LinkSpan() {
            override fun onClick(view: View) {
                router.navigateTo(NavigationScreens.termsScreen())
            }
        }, postfixStart, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        binding.termsText.text = builder
        // Without LinkMovementMethod the TextView ignores taps on the LinkSpan.
        binding.termsText.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun onCheckedChanged(compoundButton: CompoundButton, checked: Boolean) {
        presenter.setTermsAccepted(checked)
    }

    private fun setupToolbar() {
        // When the nav bar is shown, the toolbar title doubles as a back control.
        if (arguments?.getBoolean(EXTRA_FROM_SHOW_NAV_BAR) == true) {
            binding.toolbarTitle.show()
            binding.toolbarTitle.setOnClickListener(::onBackClick)
        } else {
            binding.toolbarTitle.hide()
        }

        if (arguments?.getBoolean(EXTRA_FROM_CAN_SKIP) == true) {
            binding.skipButton.isVisible = true;
            binding.skipButton.setOnClickListener(::onSkipClick)
        } else {
            // isInvisible keeps the button's layout space, whose height the insets listener still
            // switches between 0 and 56 dp.
            binding.skipButton.isInvisible = true
        }
    }

    /**
     * Skipping only posts a fragment result under the request key; any navigation is left to
     * whoever listens for that key.
     */
    private fun onSkipClick(view: View) {
        setFragmentResult(
            "pro.arora.mobile.sushishef.SmsFragment.REQUEST_KEY",
            bundleOf("pro.arora.mobile.sushishef.SmsFragment.RESULT_IS_SKIPPED" to true)
        )
    }

    private fun onBackClick(view: View) {
        router.exit()
    }

    private fun onContinueClick(view: View) {
        presenter.proceedLogin()
    }

    private fun onSmsClick(view: View) {
        requestSms()
    }

    /**
     * Public as well as bound to the SMS button; it asks the presenter to reload the login types.
     */
    fun requestSms() {
        presenter.loadLoginTypes()
    }
}

/*
 * A profile-editing screen driven by a Moxy presenter: every text change, switch toggle and dialog
 * result is forwarded to EditProfilePresenter, which renders state back through the
 * EditProfileView methods such as showUser, setBirthday and setLoading. Dependencies come from
 * MainScreensComponent and are injected in onCreate before the base onCreate runs. Gender and
 * removal choices return from child dialogs through fragment result listeners registered in
 * onViewCreated. The birthday is picked in a bottom sheet that the presenter asks the view to
 * open.
 */
package ru.obterel.android.view.fragment

import dev.chrisbanes.insetter.applyInsetter
import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.text.BidiFormatter
import android.view.View
import android.widget.DatePicker
import android.widget.Toast
import androidx.core.view.isVisible
import base.BaseFragment
import base.viewBinding
import ru.tinkoff.decoro.MaskImpl
import com.google.android.material.bottomsheet.BottomSheetDialog
import di.MainScreensComponent
import ru.obterel.android.databinding.FragmentEditProfileFlowBinding
import di.HasComponent
import dialogs.ConfirmationRemoveProfileDialog
import dialogs.SelectGenderDialog
import ru.tinkoff.decoro.slots.PredefinedSlots
import ru.tinkoff.decoro.watchers.FormatWatcher
import ru.tinkoff.decoro.watchers.MaskFormatWatcher
import utils.PhoneMask
import theme.ColorPalette
import formatting.DateFormatter
import java.util.Calendar
import java.util.Date
import ui.ProfileForm
import messages.MessageHelper
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import view.EditProfileView
import navigation.Holder
import navigation.Router
import parsing.NumberParser
import ru.obterel.android.NavigationScreens
import ru.obterel.android.R
import ru.obterel.android.presenter.EditProfilePresenter
import ru.obterel.android.view.component.design_system.GoulashButton
import ui.ViewUtils

class EditProfileFlowFragment : BaseFragment(), EditProfileView, HasComponent<MainScreensComponent> {

    /**
     * Dagger injects this instance and providePresenter hands the same object to Moxy, so the
     * presenter is built by the graph rather than by Moxy.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: EditProfilePresenter

    override val layoutId: Int
        get() = R.layout.fragment_edit_profile_flow

    private val binding by viewBinding(FragmentEditProfileFlowBinding::bind)

    /**
     * Set once in setupViews to the mask watcher attached to the phone field; it stays null until
     * the view exists.
     */
    private var phoneWatcher: FormatWatcher? = null

    override val containerId: Int
        get() = R.id.container

    lateinit var resourceHelper: ColorPalette

    @Inject
    override lateinit var router: Router
    @Inject
    override lateinit var holder: Holder

    private var component: MainScreensComponent? = null

    /**
     * The toolbar is padded by the status bar height and the remove button by the navigation bar
     * height, so neither is drawn under the system bars.
     */
    override fun applyInsets() {
        super.applyInsets()
        binding.toolbar.applyInsetter {
            type(statusBars = true) { padding() }
        }
        binding.removeProfile.applyInsetter {
            type(navigationBars = true) { padding() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        initComponent()
        // Injection has to come before super.onCreate so that router, holder and presenter are
        // already assigned when the base class starts using them; getComponent relies on the same
        // component being set.
        component!!.inject(this)
        super.onCreate(savedInstanceState)
    }

    private fun initComponent() {
        component = component(MainScreensComponent::class.java)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupViews() = with(binding) {
        // Toolbar
        toolbar.setOnClickListener { router.exit() }
        toolbar.setOnActionClickListener { presenter.logout() }

        saveButton.text = getString(R.string.save)
        saveButton.setOnClickListener { presenter.onSaveClick() }

        ViewUtils.hide(regNumberNotFoundMessage)

        // Phone
        val phoneInput = regPhoneInputLayout
        ViewUtils.show(phoneInput)
        // The phone field is display-only here: it is formatted and filled by showUser but cannot
        // be edited.
        regPhoneInputLayout.isEnabled = false
        // The terminated mask accepts no input beyond its last slot, and hiding the hardcoded head
        // keeps the mask's fixed leading characters out of view.
        val formatter = MaskImpl.createTerminated(PhoneMask.phoneMask()).apply {
            setHideHardcodedHead(true)
        }
        phoneWatcher = MaskFormatWatcher(formatter).also(regPhoneInputLayout::setFormatWatcher)

        // The full current text is sent on every change, so the presenter always holds the latest
        // field value rather than a diff.
        lastNameInput.doAfterTextChanged { presenter.setLastName(it.toString()) }

        firstNameInput.doAfterTextChanged { presenter.setFirstName(it.toString()) }

        // Gender
        genderInput.setOnClickListener {
            // The choice does not come back here but through the request-key listener in
            // setupResultListeners.
            SelectGenderDialog
                .newInstance()
                .show(childFragmentManager, "pro.arora.mobile.sushishef.SelectGenderDialog")
        }

        // Birthday
        birthdayInput.setOnClickListener { requestBirthdayChange() }

        // Remove account
        removeProfile.setOnClickListener {
            ConfirmationRemoveProfileDialog().show(
                childFragmentManager,
                "pro.arora.mobile.sushishef.ConfirmationRemoveProfileDialog.TAG",
            )
        }

        // Because the listener is already attached when showUser sets isChecked, filling the form
        // also pushes the loaded subscription values back into the presenter.
        smsSwitch.setOnCheckedChangeListener { _, isChecked -> presenter.setSubscribeSms(isChecked) }

        emailSwitch.setOnCheckedChangeListener { _, isChecked -> presenter.setSubscribeEmail(isChecked) }

        appVersion.text = getString(R.string.about_app_version, "1.50.0")
        systemVersion.text = getString(R.string.build_system, Build.VERSION.SDK_INT.toString())
    }

    /**
     * For example, 2 gives the male label, while null or any code other than 1 and 2 gives the
     * unknown label.
     */
    private fun getGenderLabel(sex: Int?): String = when (sex) {
        1 -> getString(R.string.female)
        2 -> getString(R.string.male)
        else -> getString(R.string.unknown)
    }

    private fun requestBirthdayChange() {
        presenter.showBirthdayPicker()
    }

    private fun setupResultListeners() {
        // Bound to viewLifecycleOwner, so the listener is dropped when the view is destroyed and
        // registered again in the next onViewCreated. If the result key is absent, getInt returns
        // 0, which reaches the presenter and shows the unknown label.
        childFragmentManager.setFragmentResultListener(
            "pro.arora.mobile.sushishef.SelectGenderDialog.request_key",
            viewLifecycleOwner,
        ) { _, bundle ->
            val selectedGender =
                bundle.getInt("pro.arora.mobile.sushishef.SelectGenderDialog.result_key")
            presenter.setGender(selectedGender)
            binding.genderInput.text = getGenderLabel(selectedGender)
        }
        // Removal happens only when the bundle carries true; a missing flag reads as false and
        // does nothing.
        childFragmentManager.setFragmentResultListener(
            "pro.arora.mobile.sushishef.ConfirmationRemoveProfileDialog.REQUEST_KEY",
            viewLifecycleOwner,
        ) { _, bundle ->
            if (bundle.getBoolean("pro.arora.mobile.sushishef.ConfirmationRemoveProfileDialog.CONFIRM")) {
                presenter.removeProfile()
            }
        }
    }

    /**
     * Returning true marks back as handled, so the only effect is router.exit().
     */
    override fun onBackPressed(): Boolean {
        router.exit()
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        setupResultListeners()
    }

    override fun getComponent(): MainScreensComponent = component!!

    @ProvidePresenter
    fun providePresenter(): EditProfilePresenter = presenter

    override fun openMainScreen() {
        // Replaces the whole navigation stack with the main screen, so back cannot return to this
        // form.
        activityRouter.newRootScreen(
            NavigationScreens.mainScreen(),
        )
    }

    override fun onCancelPressed() {
        router.exit()
    }

    // View

    override fun setBirthdayPromotionVisible(isVisible: Boolean) {
        binding.birthdayPromotion.isVisible = isVisible
    }

    override fun showUser(user: ProfileForm) = with(binding) {
        // A null or blank phone gets the enter-phone hint; any other value gets the email hint
        // string.
        if (user.phone == null || user.phone!!.isBlank()) {
            regPhoneInputLayout.hint = getString(R.string.enter_phone_hint)
        } else {
            regPhoneInputLayout.hint = getString(R.string.enter_email)
        }
        // The digits are inserted into the Russian phone-number slot mask, and toString yields the
        // formatted number. The Bidi wrap keeps the number left-to-right inside right-to-left
        // text.
        val phone = MaskImpl(PredefinedSlots.RUS_PHONE_NUMBER, true)
            .apply { insertFront(user.phone) }
            .toString()
        regPhoneInputLayout.text = BidiFormatter.getInstance().unicodeWrap(phone)
        lastNameInput.text = user.lastName
        firstNameInput.text = user.firstName
        birthdayInput.isEnabled = user.isBirthdayEditable
        // Comparing with true turns a null subscription flag into an unchecked switch.
        smsSwitch.isChecked = user.subscribeSms == true
        emailSwitch.isChecked = user.subscribeEmail == true
        genderInput.text = getGenderLabel(user.gender)
    }

    override fun setBirthday(date: Date) = with(binding) {
        // A formatter for the birthday pattern is obtained first and then applied to the same date
        // for display.
        val format = DateFormatter.format(
            DateFormatter.Pattern.DATE_BIRTHDAY,
            date,
        )
        birthdayInput.setText(format.format(date))
    }

    override fun setProgressVisible(value: Boolean) {
        binding.progress.root
            .isVisible = value
    }

    override fun setLoading(isVisible: Boolean) {
        // The shimmer placeholder and the scroll view are always switched in opposite directions,
        // so exactly one of them is visible.
        with(binding.shimmer.root) {
            if (isVisible) {
                ViewUtils.show(this)
                binding.shimmer.root.startShimmer()
                ViewUtils.hide(binding.scrollView)
            } else {
                ViewUtils.hide(this)
                binding.shimmer.root.stopShimmer()
                ViewUtils.show(binding.scrollView)
            }
        }
    }

    override fun showBirthdayPicker() {
        val bottomSheet = BottomSheetDialog(requireContext()).apply {
            setContentView(R.layout.bottomsheet_change_birthday)
        }
        val calendar = Calendar.getInstance()
        val datePicker = bottomSheet.findViewById<DatePicker>(R.id.date_picker).apply {
            // The latest selectable date is the current moment, so future birthdays cannot be
            // picked.
            this?.maxDate = calendar.getTimeInMillis()
        }
        bottomSheet.findViewById<GoulashButton>(R.id.button_send_code)?.setOnClickListener {
            // The array order is day, month, year to match the destructuring. DatePicker's month
            // is zero-based like Calendar's: for 5 March 1990 this gives 5, 2 and 1990, and
            // calendar.set(1990, 2, 5) keeps the current time of day.
            val (day, month, year) = with(datePicker!!) {
                arrayOf(dayOfMonth, month, year)
            }
            calendar.set(year, month, day)
            presenter.setBirthDate(calendar.time)
            bottomSheet.dismiss()
        }
        bottomSheet.show()
    }

    override fun showProfileSaved() = MessageHelper.showTextRes(this, R.string.profile_saved, Toast.LENGTH_SHORT)

    override fun showFailure() = MessageHelper.showTextRes(this, R.string.profile_failure, Toast.LENGTH_SHORT)

    /**
     * When the throwable has no message, the generic profile failure text is shown instead.
     */
    override fun showError(e: Throwable) = MessageHelper.showText(this, e.message ?: getString(R.string.profile_failure), Toast.LENGTH_SHORT)

    override fun showMessage(message: Int) = MessageHelper.showTextRes(this, message, Toast.LENGTH_SHORT)

    companion object
}

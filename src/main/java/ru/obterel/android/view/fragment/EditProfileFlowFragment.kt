package ru.obterel.android.view.fragment

import E4.a
import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.text.BidiFormatter
import android.view.View
import android.widget.DatePicker
import androidx.core.view.isVisible
import base.BaseFragment
import base.viewBinding
import cb.e_2
import com.google.android.material.bottomsheet.BottomSheetDialog
import components.AppComponent3
import components.DaggerAppComponent3
import databinding.FragmentRegistrationBinding
import di.HasComponent
import dialogs.ConfirmationRemoveProfileDialog
import dialogs.SelectGenderDialog
import eb.a_2
import fb.c_2
import fb.d_2
import helpers.AvatarLoader
import helpers.ColorPalette
import helpers.DateFormatter
import java.util.Calendar
import java.util.Date
import models.ProfileForm
import modules.EditProfileModule
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import mvp.EditProfileView
import navigation.Holder
import navigation.Router
import parsing.NumberParser
import ru.obterel.android.NavigationScreens
import ru.obterel.android.R
import ru.obterel.android.presenter.EditProfilePresenter
import ru.obterel.android.view.component.design_system.GoulashButton
import ui.ViewUtils

class EditProfileFlowFragment : BaseFragment(), EditProfileView, HasComponent<AppComponent3> {

    @InjectPresenter
    lateinit var presenter: EditProfilePresenter

    override val layoutRes: Int
        get() = R.layout.fragment_edit_profile_flow

    private val binding by viewBinding(FragmentRegistrationBinding::bind)

    private var phoneWatcher: c_2? = null

    override val containerId: Int
        get() = R.id.container

    lateinit var resourceHelper: ColorPalette

    override lateinit var router: Router
    override lateinit var holder: Holder

    private var component: AppComponent3? = null

    override fun applyInsets() {
        super.applyInsets()
        binding.toolbar.a {
            d(false, false, true) { d() }
        }
        binding.removeProfile.a {
            d(false, true) { d() }
        }
    }

    /**
     * Component is built and injected before super.onCreate, because providePresenter returns the
     * injected lateinit field. Reading it before injection throws, so nothing may request the
     * presenter earlier.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        initComponent()
        component!!.inject(this)
        super.onCreate(savedInstanceState)
    }

    private fun initComponent() {
        component = DaggerAppComponent3.builder()
            .applicationComponent(getApplicationComponent())
            .activityComponent(getActivityComponent())
            .editProfileModule(EditProfileModule(this))
            .build()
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
        // The phone is shown but cannot be edited on this screen.
        regPhoneInputLayout.isEnabled = false
        val formatter = e_2.d(AvatarLoader.phoneMask()).apply {
            T(true)
        }
        phoneWatcher = d_2(formatter).also(regPhoneInputLayout::setFormatWatcher)

        lastNameInput.doAfterTextChanged { presenter.setLastName(it.toString()) }

        firstNameInput.doAfterTextChanged { presenter.setFirstName(it.toString()) }

        // Gender
        genderInput.setOnClickListener {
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

        smsSwitch.setOnCheckedChangeListener { _, isChecked -> presenter.setSubscribeSms(isChecked) }

        emailSwitch.setOnCheckedChangeListener { _, isChecked -> presenter.setSubscribeEmail(isChecked) }

        appVersion.text = getString(R.string.about_app_version, "1.50.0")
        systemVersion.text = getString(R.string.build_system, Build.VERSION.SDK_INT.toString())
    }

    /**
     * Only 1 and 2 have labels. Null and every other value map to the unknown string.
     */
    private fun getGenderLabel(sex: Int?): String = when (sex) {
        1 -> getString(R.string.female)
        2 -> getString(R.string.male)
        else -> getString(R.string.unknown)
    }

    private fun requestBirthdayChange() {
        presenter.showChangePassword()
    }

    /**
     * Listeners are tied to viewLifecycleOwner, so they must be registered after the view exists.
     * They are dropped when the view is destroyed.
     */
    private fun setupResultListeners() {
        childFragmentManager.setFragmentResultListener(
            "pro.arora.mobile.sushishef.SelectGenderDialog.request_key",
            viewLifecycleOwner,
        ) { _, bundle ->
            val selectedGender =
                bundle.getInt("pro.arora.mobile.sushishef.SelectGenderDialog.result_key")
            presenter.setGender(selectedGender)
            binding.genderInput.text = getGenderLabel(selectedGender)
        }
        childFragmentManager.setFragmentResultListener(
            "pro.arora.mobile.sushishef.ConfirmationRemoveProfileDialog.REQUEST_KEY",
            viewLifecycleOwner,
        ) { _, bundle ->
            if (bundle.getBoolean("pro.arora.mobile.sushishef.ConfirmationRemoveProfileDialog.CONFIRM")) {
                presenter.removeProfile()
            }
        }
    }

    override fun onBackPressed() {
        router.exit()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        setupResultListeners()
    }

    /**
     * Throws if called before onCreate has built the component.
     */
    override fun getComponent(): AppComponent3 = component!!

    @ProvidePresenter
    fun providePresenter(): EditProfilePresenter = presenter

    override fun openMainScreen() {
        getGlobalRouter().newRootScreen(
            NavigationScreens.mainScreen("main", false, true),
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
        if (user.phone == null || NumberParser.isBlank(user.phone!!)) {
            regPhoneInputLayout.hint = getString(R.string.enter_phone_hint)
        } else {
            regPhoneInputLayout.hint = getString(R.string.enter_email)
        }
        val phone = e_2(a_2.b, true)
            .apply { j1(user.phone) }
            .toString()
        // unicodeWrap keeps the formatted number's direction intact when it sits inside
        // right-to-left text.
        regPhoneInputLayout.text = BidiFormatter.getInstance().unicodeWrap(phone)
        lastNameInput.text = user.lastName
        firstNameInput.text = user.firstName
        birthdayInput.isEnabled = user.isBirthdayEditable
        // Null subscription flags leave the switches unchecked.
        smsSwitch.isChecked = user.isSmsSubscribed == true
        emailSwitch.isChecked = user.isEmailSubscribed == true
        genderInput.text = getGenderLabel(user.gender)
    }

    override fun setBirthday(date: Date) = with(binding) {
        val format = DateFormatter.format(
            DateFormatter.DateFormat.DATE_BIRTHDAY,
            date,
        )
        birthdayInput.setText(format.format(date))
    }

    override fun setProgressVisible(value: Boolean) {
        binding.progress.root
            .isVisible = value
    }

    override fun setLoading(isVisible: Boolean) {
        // The shimmer and the scroll view are never visible together. The shimmer animation is
        // started or stopped along with its visibility.
        with(binding.shimmer.root) {
            if (isVisible) {
                ViewUtils.show(this)
                binding.shimmer.root.c()
                ViewUtils.hide(binding.scrollView)
            } else {
                ViewUtils.hide(this)
                binding.shimmer.root.d()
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
            // The calendar was taken at the current moment, so future birthdays cannot be picked.
            this?.maxDate = calendar.getTimeInMillis()
        }
        bottomSheet.findViewById<GoulashButton>(R.id.button_send_code)?.setOnClickListener {
            // The destructuring order follows arrayOf: day, month, year. DatePicker months are
            // zero-based like Calendar's, so they pass straight through. For example, 15 March
            // 1990 gives (15, 2, 1990). The !! throws if the sheet layout has no date_picker.
            val (day, month, year) = with(datePicker!!) {
                arrayOf(dayOfMonth, month, year)
            }
            // Calendar still holds the current time of day, because set(year, month, day) leaves
            // the hour, minute and second fields untouched.
            calendar.set(year, month, day)
            presenter.setBirthDate(calendar.time)
            bottomSheet.dismiss()
        }
        bottomSheet.show()
    }

    companion object
}

/*
 * Collects a user's name, phone, birthday and gender to register them for the bonus card, acting
 * as the passive view for RegistrationBonusPresenter. The fragment injects itself in onCreate,
 * then onViewCreated wires each field so that edits and clicks are forwarded to the presenter,
 * which calls back through the view methods to fill fields, show pickers, flag errors or finish.
 * Birthday and gender come back asynchronously from a bottom-sheet date picker and a child
 * dialog's fragment result. The outcome is reported to the caller under the registration-bonus
 * request key through the router.
 */
package ru.obterel.android.view.fragment

import views.RegistrationBonusView
import navigation.Holder
import navigation.Router
import dev.chrisbanes.insetter.applyInsetter
import base.BaseScreenFragment
import base.viewBinding
import model.User
import dialogs.SelectGenderDialog
import ru.obterel.android.databinding.FragmentRegistrationBonusBinding
import types.InfoPageType
import span.LinkSpan
import android.annotation.SuppressLint
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.DatePicker
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.slots.PredefinedSlots
import ru.obterel.android.NavigationScreens
import ru.obterel.android.R
import ru.obterel.android.presenter.RegistrationBonusPresenter
import ru.obterel.android.presenter.ValidationError
import ru.obterel.android.view.component.design_system.GoulashButton
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import di.HasComponent
import di.MainScreensComponent
import formatting.DateFormatter
import messages.MessageHelper
import java.util.Calendar
import java.util.Date
import java.text.SimpleDateFormat
import java.util.Locale
import javax.inject.Inject

class RegistrationBonusFragment() : BaseScreenFragment(), RegistrationBonusView, HasComponent<MainScreensComponent> {

    private val binding by viewBinding(FragmentRegistrationBonusBinding::bind)

    @Inject
    @InjectPresenter
    lateinit var presenter: RegistrationBonusPresenter

    /**
     * Set by injectDependencies and read by getComponent, so it is null until onCreate has run.
     */
    private var component: MainScreensComponent? = null

    @Inject
    override lateinit var holder: Holder

    @Inject
    override lateinit var router: Router

    /**
     * Only valid after injectDependencies; calling it earlier throws because component is still
     * null.
     */
    override fun getComponent(): MainScreensComponent = component!!

    override val containerId: Int get() = 2131296688

    override fun getLayoutRes(): Int = R.layout.fragment_registration_bonus

    /**
     * The sentence is built piece by piece, and each span start is taken just before its linked
     * text is appended, so only the terms title and the bonus text become clickable while the
     * joining words stay plain. If word_by were "by" and the terms title "terms", the first span
     * would cover characters 3 to 8. bonusTextId is not read here.
     */
    private fun buildLinkText(bonus: String, bonusTextId: Int): SpannableStringBuilder {
        val sb = SpannableStringBuilder()
        sb.append(getString(R.string.word_by)).append(" ")
        val start = sb.length
        sb.append(getString(R.string.terms_and_rules))
        sb.setSpan(object : LinkSpan() {
            override fun onClick(widget: View) {
                router.navigateTo(NavigationScreens.termsScreen())
            }
        }, start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        sb.append(" ").append(getString(R.string.word_and)).append(" ")
        val bonusStart = sb.length
        sb.append(bonus)
        sb.setSpan(object : LinkSpan() {
            override fun onClick(widget: View) {
                router.navigateTo(NavigationScreens.infoPage(InfoPageType.BONUS_CARD))
            }
        }, bonusStart, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return sb
    }

    /**
     * Maps each error to its string resource and joins the results with ", ", so two errors with
     * texts "name" and "phone" give "name, phone".
     */
    private fun formatErrors(errors: List<ValidationError>): String {
        val errorStrings = errors.map { error -> getString(error.textRes) }
        return errorStrings.joinToString(", ")
    }

    /**
     * Gender codes: 1 is female, 2 is male, and any other value, including null, gives an empty
     * label.
     */
    private fun genderText(gender: Int?): String {
        return when (gender) {
            1 -> getString(R.string.female)
            2 -> getString(R.string.male)
            else -> ""
        }
    }

    /**
     * Must run before presenter, holder or router are used, because they are filled in by
     * component.inject.
     */
    private fun injectDependencies() {
        component = component(MainScreensComponent::class.java)
        component!!.inject(this)
    }

    private fun onBackClick(view: View) {
        router.exit()
    }

    /**
     * DatePicker and Calendar both count months from zero, so the month passes through unchanged:
     * 5 March 1990 arrives as (5, 2, 1990). The calendar is the one created in showDatePicker, so
     * only year, month and day are replaced and its time of day is kept.
     */
    private fun onBirthdayPicked(
        datePicker: DatePicker?,
        calendar: Calendar,
        dialog: BottomSheetDialog,
        view: View
    ) {
        val values = arrayOf(
            datePicker!!.dayOfMonth,
            datePicker.month,
            datePicker.year
        )
        val day = values[0]
        val month = values[1]
        val year = values[2]
        calendar[year, month] = day
        presenter.onBirthdayChanged(calendar.time)
        dialog.dismiss()
    }

    private fun onContinueClick() {
        presenter.onContinue()
    }

    private fun onGenderResult(requestKey: String, result: Bundle) {
        // Bundle.getInt returns 0 when the key is absent, and genderText then shows an empty
        // label.
        val gender = result.getInt("pro.arora.mobile.sushishef.SelectGenderDialog.result_key")
        // Clears the error highlight that showErrors may have set on this field.
        binding.gender.setActive(false)
        binding.gender.setText(genderText(gender))
        presenter.onGenderChanged(gender)
    }

    private fun onSelectGenderClick(view: View) {
        val dialog = SelectGenderDialog.newInstance()
        dialog.show(childFragmentManager, "pro.arora.mobile.sushishef.SelectGenderDialog")
    }

    private fun onSkipClick(view: View) {
        presenter.onSkip()
    }

    /**
     * Tied to viewLifecycleOwner, so the listener is dropped with the view and has to be
     * registered again each time onViewCreated runs.
     */
    private fun registerGenderListener() {
        childFragmentManager.setFragmentResultListener(
            "pro.arora.mobile.sushishef.SelectGenderDialog.request_key",
            viewLifecycleOwner
        ) { requestKey, result ->
            onGenderResult(requestKey, result)
        }
    }

    /**
     * Hands Moxy the Dagger-injected instance, so the presenter it uses is the one injected in
     * onCreate.
     */
    @ProvidePresenter
    fun providePresenter(): RegistrationBonusPresenter = presenter

    override fun notifyRequestCancelled(
    ) {
        router.sendResult(
            "REQUEST_KEY_REGISTRATION_BONUS",
            ""
        )
    }

    /**
     * The result is sent before replaceScreen, and replacing rather than pushing takes this form
     * out of the back stack.
     */
    override fun notifyRegistered() {
        router.sendResult("REQUEST_KEY_REGISTRATION_BONUS", true)
        router.replaceScreen(NavigationScreens.bonusCardInfo(true))
    }

    /**
     * Non-empty name fields overwrite what is shown. A known phone or birthday also locks its
     * field, so the user cannot change it.
     */
    override fun bindUser(
        user: User
    ) {
        if (!user.name.isNullOrEmpty()) {
            binding.firstName.setText(user.name)
        }
        if (!user.lastName.isNullOrEmpty()) {
            binding.lastName.setText(user.lastName)
        }
        if (!user.phone.isNullOrEmpty()) {
            val formatter = MaskImpl(PredefinedSlots.RUS_PHONE_NUMBER, true)
            formatter.insertFront(user.phone)
            binding.phone.setText(formatter.toString())
            binding.phone.isEnabled = false
        }
        // The stored birthday is expected as "yyyy-MM-dd", e.g. "1990-03-05". If it fails to
        // parse, runCatching yields null and the field stays editable.
        user.birthday?.let { runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(it) }.getOrNull() }?.let { birthday ->
            showBirthday(birthday)
            binding.birthday.isEnabled = false
        }
        binding.gender.setText(genderText(user.gender))
    }

    override fun showBirthday(
        date: Date
    ) {
        val formattedDate = DateFormatter.format(
            DateFormatter.Pattern.DATE_BIRTHDAY,
            date
        )
        // Clears any error highlight and locks the field once a date is set.
        binding.birthday.setActive(false)
        binding.birthday.isEnabled = false
        binding.birthday.setText(
            String.format(
                formattedDate,
                date
            )
        )
    }

    override fun showBonusText(bonus: String, bonusTextId: Int) {
        binding.bonusText.setText(buildLinkText(bonus, bonusTextId))
        // Without LinkMovementMethod, taps on the LinkSpans in the text are not delivered to their
        // onClick.
        binding.bonusText.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Setting maxDate to the current time stops a future date from being picked. The same Calendar
     * is passed to onBirthdayPicked and reused there.
     */
    override fun showDatePicker(userBirthday: Date) {
        val dialog = BottomSheetDialog(requireContext())
        dialog.setContentView(R.layout.layout_today_picker)
        val calendar = Calendar.getInstance()
        val datePicker = dialog.findViewById<DatePicker>(R.id.datePicker)
        if (datePicker != null) {
            datePicker.maxDate = calendar.timeInMillis
        }
        val buttonBirthday = dialog.findViewById<GoulashButton>(R.id.buttonBirthday)
        if (buttonBirthday != null) {
            buttonBirthday.setOnClickListener { view ->
                onBirthdayPicked(datePicker, calendar, dialog, view)
            }
        }
        dialog.show()
    }

    /**
     * Shows a single toast listing every problem, then highlights each field that failed.
     */
    override fun showErrors(errors: List<ValidationError>) {
        MessageHelper.showText(this,
            getString(
                R.string.fill_fields_error,
                formatErrors(errors)
            ), Toast.LENGTH_SHORT
        )
        for (errorType in errors) {
            when (errorType) {
                is ValidationError.Birthday -> binding.birthday.setActive(true)
                is ValidationError.FirstName -> binding.firstName.setActive(true)
                is ValidationError.Phone -> binding.phone.setActive(true)
                is ValidationError.LastName -> binding.lastName.setActive(true)
                is ValidationError.Gender -> binding.gender.setActive(true)
            }
        }
    }

    override fun showProgress() {
        setLoading(true)
    }

    override fun setLoading(
        loading: Boolean
    ) {
        binding.progress.root.visibility =
            if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Injection comes before super.onCreate so that presenter is set before anything in the base
     * onCreate asks providePresenter for it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        injectDependencies()
        super.onCreate(savedInstanceState)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The root is padded for the navigation bar and the toolbar for the status bar, so the
        // content is not drawn under the system bars.
        binding.parentContainer.applyInsetter {
            type(navigationBars = true) {
                padding()
            }
        }
        binding.toolbar.applyInsetter {
            type(statusBars = true) {
                padding()
            }
        }
        binding.toolbar.setOnClickListener(View.OnClickListener { view ->
            onBackClick(view)
        })
        // The same resource is passed both as the displayed text and as its id.
        showBonusText(getString(R.string.bonus_program_rules), R.string.bonus_program_rules)

        binding.lastName.setOnTextChanged { text ->
            presenter.onLastNameChanged(text.toString())
        }

        binding.firstName.setOnTextChanged { text ->
            presenter.onFirstNameChanged(text.toString())
        }

        binding.phone.setOnTextChanged { text ->
            // Digits only, as the account keeps the number; the masked text bindUser shows gives the same.
            presenter.onPhoneChanged(text.filter(Char::isDigit).toString())
        }

        binding.gender.setOnClickListener { view ->
            onSelectGenderClick(view)
        }

        // Registered here rather than in onCreate because it needs viewLifecycleOwner, which
        // exists only once the view has been created.
        registerGenderListener()

        binding.birthday.setOnClickListener { view ->
            presenter.onBirthdayClick()
        }
        binding.continueButton.setOnClickListener { onContinueClick() }
        binding.skip.setOnClickListener { view ->
            onSkipClick(view)
        }
    }

    companion object {
        /**
         * The only entry point used to build the screen; no arguments are passed, so all its data
         * comes from the presenter.
         */
        fun create(): RegistrationBonusFragment = RegistrationBonusFragment()
    }
}

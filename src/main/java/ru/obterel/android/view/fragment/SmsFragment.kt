/*
 * Runs the screen where the user types a confirmation code split over four input fields, or, for
 * other auth types, sees a prompt with a button that asks for the code again. In onCreate the
 * presenter is injected. providePresenter then hands it the phone, flag and auth type from the
 * fragment arguments, and the presenter drives the screen back through the view methods:
 * showCodeScreen picks the layout and texts for each AuthType, updateRepeatTimer runs the resend
 * countdown, setErrorState marks a rejected code, and sendResult posts the outcome under
 * REQUEST_KEY. The four fields move focus forward on input and back on delete. Once all four hold
 * non-blank text, updateSubmitState joins them and passes the code to the presenter.
 */
package ru.obterel.android.view.fragment

import dev.chrisbanes.insetter.applyInsetter
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.setFragmentResult
import auth.AuthType
import components.SmsCodeComponent
import extensions.hide
import extensions.show
import base.BaseScreenFragment
import base.viewBinding
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import navigation.Router
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.slots.PredefinedSlots
import ru.cloudpayments.sdk.util.hideKeyboard
import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentSmsCodeBinding
import ru.obterel.android.presenter.SmsCodePresenter
import views.SmsCodeView
import errors.ApiError
import messages.MessageHelper
import android.widget.Toast
import javax.inject.Inject

class SmsFragment : BaseScreenFragment(), SmsCodeView {

    /**
     * Filled by SmsCodeComponent in onCreate before super.onCreate runs, so providePresenter can
     * hand back this same injected instance instead of building one.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: SmsCodePresenter

    /**
     * Used by the back button, whose exit call leaves this screen.
     */
    @Inject
    override lateinit var router: Router

    @Inject
    lateinit var navigator: Router

    /**
     * Bound to the view that getLayoutRes inflates, so it is only usable between onViewCreated and
     * view destruction.
     */
    private val binding: FragmentSmsCodeBinding by viewBinding(FragmentSmsCodeBinding::bind)

    override fun getLayoutRes(): Int = R.layout.fragment_sms_code

    /**
     * The header is padded for the status bar. The scroll view is padded for the keyboard and the
     * navigation bar, which keeps the code fields scrollable above an open keyboard.
     */
    override fun setupInsets() {
        super.setupInsets()

        with(binding.imgHeader) {
            applyInsetter {
                type(false, false, true) {
                    padding()
                }
            }
        }

        with(binding.scrollView) {
            applyInsetter {
                type(true, true) {
                    padding()
                }
            }
        }
    }

    override fun showProgress(value: Boolean) {
        // GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
        binding.progress.root.visibility = if (value) View.VISIBLE else View.GONE
    }

    override fun hideLoading() {
    }

    /**
     * Only hides the keyboard and leaves the typed digits in place; resetCodeInput is what empties
     * the fields.
     */
    override fun clearCodeInput() {
        requireActivity().hideKeyboard()
    }

    /** Empties the four fields for the next code. */
    override fun resetCodeInput() {
        with(binding) {
            listOf(editCode1, editCode2, editCode3, editCode4).forEach { it.text?.clear() }
            editCode1.requestFocus()
        }
    }

    /**
     * An ApiError with a detail shows that server text; an ApiError without one, or any other
     * Throwable, shows the generic send-error string.
     */
    override fun showError(e: Throwable) {
        MessageHelper.showText(this, (e as? ApiError)?.detail ?: getString(R.string.sms_code_send_error), Toast.LENGTH_SHORT)
    }

    /**
     * Prefers appUrl: if starting its activity throws, for example because no installed app
     * handles the link, it falls back to webUrl. A null or empty appUrl goes straight to webUrl.
     */
    override fun openUrl(appUrl: String?, webUrl: String?) {
        if (!appUrl.isNullOrEmpty()) {
            val uri = Uri.parse(appUrl)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                startActivity(intent)
            } catch (e: Exception) {
                val uri = Uri.parse(webUrl)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        } else {
            val uri = Uri.parse(webUrl)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }

    }

    /**
     * Packs both values into one Bundle and posts it under REQUEST_KEY, so a listener registered
     * for that key reads them back with RESULT_IS_SKIPPED and RESULT_LOGIN_TYPE. AuthType travels
     * through putSerializable.
     */
    override fun sendResult(isSkipped: Boolean, loginType: AuthType) {
        with(Bundle(2)) {
            putBoolean(
                RESULT_IS_SKIPPED,
                isSkipped
            )
            putSerializable(
                RESULT_LOGIN_TYPE,
                loginType
            )
            this@SmsFragment.setFragmentResult(REQUEST_KEY, this)
        }
    }

    @ProvidePresenter
    fun providePresenter(): SmsCodePresenter {
        // Drop any pending notifications when the code screen opens
        NotificationManagerCompat.from(requireContext()).cancelAll()
        // Without arguments, setArguments is never called and the presenter keeps its own
        // defaults.
        val bundle = arguments
        bundle?.run {
            // The type arrives as an enum ordinal, as written by newInstance. When the key is
            // missing it defaults to the ordinal of SMS. For example, passing
            // AuthType.Call.ordinal maps back to AuthType.Call here.
            val type = AuthType.values()[getInt(TYPE, AuthType.SMS.ordinal)]
            presenter.setArguments(getString(PHONE, null), getBoolean(HAVE_APP, false), type)
        }
        return presenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection has to come before super.onCreate, because the presenter delegate attaches
        // during the base call and reads the injected field through providePresenter.
        component(SmsCodeComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    /**
     * The text watchers below chain the fields one to two, two to three and three to four. Each
     * one moves focus forward only when its field gains non-whitespace text, and every edit,
     * including a clear, reruns updateSubmitState.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(binding) {
            backBtn.visibility = View.VISIBLE
            backBtn.setOnClickListener {
                router.exit()
            }
        }
        binding.editCode1.requestFocus()
        binding.editCode1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                // Clearing a field gives trimmed length zero, so focus stays put. This matters
                // when the delete handlers below clear an earlier field.
                if (editable == null || TextUtils.getTrimmedLength(editable) != 0) {
                    binding.editCode2.requestFocus()
                }
                updateSubmitState()
            }
        })
        binding.editCode2.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                if (editable == null || TextUtils.getTrimmedLength(editable) != 0) {
                    binding.editCode3.requestFocus()
                }
                updateSubmitState()
            }
        })
        binding.editCode3.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                if (editable == null || TextUtils.getTrimmedLength(editable) != 0) {
                    binding.editCode4.requestFocus()
                }
                updateSubmitState()
            }
        })
        binding.editCode4.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                // The last field has no next field, so it only rechecks whether the code is
                // complete.
                updateSubmitState()
            }
        })
        // On the down event of DEL in an already empty second field, the first field is cleared
        // and focused. Example: fields "1","2","","" with focus on the third; delete clears "2"
        // and moves focus to the second field. Filtering on ACTION_DOWN keeps the up event from
        // firing a second step, and returning false lets the field still handle the key itself.
        binding.editCode2.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL &&
                binding.editCode2.text.isNullOrBlank() &&
                event.action == KeyEvent.ACTION_DOWN
            ) {
                binding.editCode1.text?.clear()
                binding.editCode1.requestFocus()
            }
            return@setOnKeyListener false
        }
        // Same backward step as above, from the third field into the second.
        binding.editCode3.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL &&
                binding.editCode3.text.isNullOrBlank() &&
                event.action == KeyEvent.ACTION_DOWN
            ) {
                binding.editCode2.text?.clear()
                binding.editCode2.requestFocus()
            }
            return@setOnKeyListener false
        }
        // Same backward step as above, from the fourth field into the third.
        binding.editCode4.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL &&
                binding.editCode4.text.isNullOrBlank() &&
                event.action == KeyEvent.ACTION_DOWN
            ) {
                binding.editCode3.text?.clear()
                binding.editCode3.requestFocus()
            }
            return@setOnKeyListener false
        }

        // Hide the call image while the keyboard takes the bottom of the screen
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val imeInset = insets.getInsets(WindowInsetsCompat.Type.ime())
            // Any positive bottom inset from the IME counts as the keyboard being open.
            val isKeyboardShowed = imeInset.bottom > 0
            binding.imgCallContainer.visibility =
                if (isKeyboardShowed) View.GONE else View.VISIBLE
            // The insets are returned unchanged rather than consumed.
            insets
        }
    }

    /**
     * Zero or a negative value ends the countdown and shows the resend button. A positive value
     * hides the button and shows the remaining seconds instead.
     */
    override fun updateRepeatTimer(
        second: Int,
        authType: AuthType
    ) {
        with(binding) {
            if (second <= 0) {
                repeat.setOnClickListener { presenter.resendCode() }
                repeat.show()
                repeatTimer.hide()
            } else {
                // Removing the click listener keeps the hidden button from calling resendCode
                // while the countdown runs.
                repeat.setOnClickListener(null)
                repeat.hide()
                repeatTimer.show()
                // For example, 42 seconds with Call formats repeat_time_for_call with "42". Types
                // not listed keep whatever text the timer label already had.
                when (authType) {
                    AuthType.SMS,
                    AuthType.WhatsAppSms -> {
                        repeatTimer.text = getString(R.string.repeat_time, second.toString())
                    }
                    AuthType.Call -> {
                        repeatTimer.text = getString(R.string.repeat_time_for_call, second.toString())
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Runs after every edit of any field. It first clears the error look, then stops unless all
     * four fields are non-blank.
     */
    private fun updateSubmitState() {
        with(binding) {
            smsCodeErrorLabel.hide()
            smsCodeBoldLabel.show()
            setErrorState(false)
            if (editCode1.text.toString().isBlank() ||
                editCode2.text.toString().isBlank() ||
                editCode3.text.toString().isBlank() ||
                editCode4.text.toString().isBlank()
            ) return
            hideLoading()

            // Each field is trimmed before joining, so " 1","2","3","4 " reaches the presenter as
            // "1234".
            presenter.onCodeEntered(
                editCode1.text.toString()
                    .trim()
                    .toString() +
                editCode2.text.toString()
                    .trim()
                    .toString() +
                editCode3.text.toString()
                    .trim()
                    .toString() +
                editCode4.text.toString()
                    .trim()
                    .toString()
            )
        }
    }

    /**
     * True hides the keyboard, tints all four field backgrounds red, swaps the bold label for the
     * error label and shakes the code row. False restores the inactive tint and the normal labels,
     * which updateSubmitState does on every edit.
     */
    override fun setErrorState(error: Boolean) {
        with(binding) {
            if (error) {
                requireActivity().hideKeyboard()
                editCode1.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.red_md)
                editCode2.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.red_md)
                editCode3.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.red_md)
                editCode4.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.red_md)
                smsCodeErrorLabel.show()
                smsCodeBoldLabel.hide()
                val shakeAnim = AnimationUtils.loadAnimation(
                    context,
                    R.anim.shake_animation
                )
                shakeAnim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}
                    override fun onAnimationEnd(animation: Animation?) {}
                    override fun onAnimationRepeat(animation: Animation?) {}
                })
                codeLayout.startAnimation(shakeAnim)
            } else {
                editCode1.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.disabled_inactive_md)
                editCode2.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.disabled_inactive_md)
                editCode3.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.disabled_inactive_md)
                editCode4.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.disabled_inactive_md)
                smsCodeErrorLabel.hide()
                smsCodeBoldLabel.show()
            }
        }
    }

    override fun showCodeScreen(
        phone: String,
        authType: AuthType
    ) {
        with(binding) {
            // A terminated mask accepts no more characters than its slots hold. insertFront fills
            // those slots from the raw phone string, and toString yields the formatted number used
            // in the messages.
            val phoneFormatted = MaskImpl.createTerminated(PredefinedSlots.RUS_PHONE_NUMBER).apply {
                insertFront(phone)
            }
            // Call, SMS and WhatsAppSms show the code row with type-specific texts. WhatsApp and
            // every other type hide the code row, header and title, show an icon and subtitle, and
            // expose repeatBtn, which asks the presenter to send again.
            when (authType) {
                AuthType.Call -> {
                    // Unlike the SMS branch, imgTitle is left visible and imgCall is shown.
                    codeLayout.show()
                    imgCall.show()
                    smsCodeLabel.text = formatAuthMessage(
                        authType,
                        phoneFormatted.toString()
                    )
                    repeat.text = getString(R.string.auth_type_empty_call)
                    smsCodeErrorLabel.text = getString(R.string.auth_type_hint_call)
                    smsCodeBoldLabel.text = getString(R.string.auth_type_call)
                    smsCodeBoldLabel.show()
                }

                AuthType.SMS -> {
                    codeLayout.show()
                    smsCodeLabel.text = formatAuthMessage(
                        authType,
                        phoneFormatted.toString())
                    repeat.text = getString(R.string.auth_type_hint_sms)
                    smsCodeErrorLabel.text = getString(R.string.auth_type_empty_sms)
                    smsCodeBoldLabel.text = getString(R.string.auth_type_sms)
                    imgTitle.hide()
                    imgCall.hide()
                    smsCodeBoldLabel.show()
                }
                AuthType.WhatsAppSms -> {
                    codeLayout.show()
                    smsCodeLabel.text = formatWhatsAppMessage(
                        authType,
                        phoneFormatted.toString())
                    smsCodeErrorLabel.text = getString(R.string.auth_type_empty_sms)
                    smsCodeBoldLabel.text = getString(R.string.auth_type_sms)
                    smsCodeBoldLabel.show()
                    imgCall.hide()
                    repeat.text = getString(R.string.auth_type_hint_sms)
                }

                AuthType.WhatsApp -> {
                    codeLayout.hide()
                    smsCodeBoldLabel.hide()
                    imgHeader.hide()
                    imgCall.setImageResource(R.drawable.auth_whatsapp_icon)
                    imgTitle.hide()
                    smsCodeLabel.hide()
                    imageSubtitle.setText(R.string.plsh_chooser_instructions)
                    imageSubtitle.show()
                    // The back button gets a new label here but keeps the exit click listener set
                    // in onViewCreated.
                    backBtn.text = getString(R.string.activity_cart_choose_sber)
                    repeat.hide()
                    repeatBtn.show()
                    repeatBtn.text = getString(R.string.sms_sed_one_whatsapp)
                    repeatBtn.setOnClickListener {
                        presenter.resendCode()
                    }
                }

                else -> {
                    // Any type not matched above, such as future enum values, falls here and gets
                    // its own icon, subtitle and button text.
                    codeLayout.hide()
                    smsCodeBoldLabel.hide()
                    imgHeader.hide()
                    imgCall.setImageResource(R.drawable.auth_sbp_icon)
                    imgTitle.hide()
                    smsCodeLabel.hide()
                    imageSubtitle.setText(R.string.auth_notify_sbp)
                    imageSubtitle.show()
                    backBtn.text = getString(R.string.activity_cart_choose_sber)
                    repeat.hide()
                    repeatBtn.show()
                    repeatBtn.text = getString(R.string.sms_sed_one)
                    repeatBtn.setOnClickListener {
                        presenter.resendCode()
                    }
                }
            }
        }
    }

    /**
     * Picks the call or SMS template with the masked phone filled in. It then finds the first '+'
     * in the result and applies the regular font and a grey colour from there for the phone's
     * length. This assumes the masked phone starts with '+' and the template has no earlier '+'.
     * Example: a '+' at index 20 with an 18-character phone gives a span from 20 to 38.
     */
    private fun formatAuthMessage(
        authType: AuthType,
        phoneNumberMasked: String
    ): SpannableStringBuilder {
        val formattedAuthText = SpannableStringBuilder()
        val smsMessage =
            getString(
                if (authType == AuthType.Call) R.string.auth_notify_call_exec_ms else R.string.auth_notify_sms,
                phoneNumberMasked
            )
        formattedAuthText.append(smsMessage)
        val startPos = smsMessage.indexOfFirst { it == '+' }
        val typefaceNormal =
            ResourcesCompat.getFont(requireContext(), R.font.font_regular)
        // Inclusive on both ends, so text inserted at either edge of the phone would take the same
        // style.
        formattedAuthText.setSpan(
            TypefaceSpan(typefaceNormal!!),
            startPos,
            startPos + phoneNumberMasked.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        formattedAuthText.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.gray_inactive_md
                )
            ),
            startPos,
            startPos + phoneNumberMasked.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        return formattedAuthText
    }

    /**
     * Same span placement as formatAuthMessage, but it uses the WhatsApp template and bold style
     * instead of the regular font.
     */
    private fun formatWhatsAppMessage(
        authType: AuthType,
        phoneNumberMasked: String
    ): SpannableStringBuilder {
        val formattedAuthText = SpannableStringBuilder()
        val smsMessage =
            getString(
                R.string.text_send_to_whatsapp,
                phoneNumberMasked
            )
        formattedAuthText.append(smsMessage)
        val startPos = smsMessage.indexOfFirst { it == '+' }
        formattedAuthText.setSpan(
            StyleSpan(Typeface.BOLD),
            startPos,
            startPos + phoneNumberMasked.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        formattedAuthText.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.gray_inactive_md
                )
            ),
            startPos,
            startPos + phoneNumberMasked.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        return formattedAuthText
    }

    /**
     * Holds the argument keys, which are private to this class, and the public result keys a
     * caller needs to register for and read the fragment result.
     */
    companion object Factory {

        /**
         * Written by newInstance and read back in providePresenter; both sides must use the same
         * key.
         */
        private const val PHONE = "pro.arora.mobile.sushishef.PHONE"
        private const val HAVE_APP = "pro.arora.mobile.sushishef.SMS"
        private const val TYPE = "pro.arora.mobile.sushishef.TYPE"

        /**
         * Public so the receiving screen can listen on REQUEST_KEY and unpack the skip flag and
         * AuthType that sendResult posts.
         */
        const val RESULT_IS_SKIPPED = "pro.arora.mobile.sushishef.SmsFragment.RESULT_IS_SKIPPED"
        const val RESULT_LOGIN_TYPE = "pro.arora.mobile.sushishef.SmsFragment.RESULT_LOGIN_TYPE"
        const val REQUEST_KEY = "pro.arora.mobile.sushishef.SmsFragment.REQUEST_KEY"

        /**
         * The showNavBar flag is stored under HAVE_APP and reaches the presenter as its second
         * argument. type must be an AuthType ordinal, because providePresenter indexes
         * AuthType.values() with it.
         */
        fun newInstance(
            phone: String?,
            showNavBar: Boolean,
            type: Int
        ): SmsFragment {
            val bundle = Bundle().apply {
                putString(PHONE, phone)
                putBoolean(HAVE_APP, showNavBar)
                putInt(TYPE, type)
            }
            return SmsFragment().apply {
                arguments = bundle
            }
        }
    }
}

/*
 * A dialog that lets the user choose how many bonus points to put toward an order, then hands the
 * choice back to the caller as a fragment result. The user can pick the amount with a slider, a
 * text input or up to two preset chips. The presenter holds the selected value and its limits,
 * seeded from a parcelable model in the arguments, and every view reads them through delegating
 * getters. Each input path writes the new value to the presenter and then syncs the other views.
 * setInputText mutes the text watcher so that those programmatic updates do not loop back.
 */
package ru.obterel.android.view.dialog

import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.view.View

import androidx.fragment.app.setFragmentResult

import javax.inject.Inject

import kotlinx.parcelize.Parcelize

import moxy.MvpView
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import ru.obterel.android.R
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.presenter.PartialPaymentPresenter

import ru.obterel.android.databinding.DialogPartialPaymentBinding

import di.CheckoutComponent
import di.MainScreensComponent

import extensions.gone
import extensions.visible

import util.PriceFormatter

import base.BaseMvpDialog
import base.viewBinding

class PartialPaymentDialog : BaseMvpDialog(), MvpView {

    private val binding by viewBinding(DialogPartialPaymentBinding::bind)

    /**
     * Supplies the banknote values that findRoundVariant turns into the optional round chip.
     */
    @Inject
    lateinit var cache: AppCache

    /**
     * The DI component fills this field, and providePresenter hands the same instance to Moxy,
     * whose binder assigns it back here.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: PartialPaymentPresenter

    // Cleared while the input text is set programmatically
    private var handleTextChange = true

    override fun getLayoutId() = R.layout.dialog_partial_payment

    @ProvidePresenter
    fun providePresenter(): PartialPaymentPresenter {
        // Seeds the presenter from the model stored by newInstance; with no arguments or no model,
        // the presenter is returned unseeded.
        if (arguments != null) {
            requireArguments().getParcelable<PartialPaymentModel>(ARGUMENT_DATA)?.let {
                presenter.setModel(it)
            }
        }
        return presenter
    }

    /**
     * Handles typing. A number above maxBonusPoints is replaced by the maximum, with the cursor at
     * the end; with a maximum of 300, typing 450 shows "300", and this branch stores nothing
     * itself. A valid number is stored and mirrored to the chips and the slider. An emptied field
     * counts as 0. Other unparsable text, such as a value too big for Int, is ignored.
     */
    private val textWatcher: (Editable?) -> Unit = { text ->
        if (handleTextChange) {
            val parsed = text.toString().toIntOrNull()
            if (parsed != null && parsed > maxBonusPoints) {
                with(maxBonusPoints.toString()) {
                    binding.input.setText(this)
                    binding.input.setSelection(this.length)
                }
            } else {
                parsed?.let {
                    presenter.setSelectedValue(it)
                    updateChipsSelection(it)
                } ?: run {
                    if (text.isNullOrEmpty()) {
                        presenter.setSelectedValue(0)
                        updateChipsSelection(0)
                    }
                }
            }
        }
    }

    /**
     * Prefers the checkout component when present and otherwise falls back to the main-screens
     * one. Injection runs before super.onCreate so the lateinit fields are set before the base
     * class's creation step.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (hasComponent(CheckoutComponent::class.java)) {
            getComponent(CheckoutComponent::class.java).inject(this)
        } else getComponent(MainScreensComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViews()
    }

    companion object {
        private const val ARGUMENT_DATA = "PartialPaymentDialog.MODEL"

        /**
         * Callers listen on REQUEST_KEY and read the chosen amount as an Int under
         * CHOSEN_BONUSES_KEY.
         */
        const val REQUEST_KEY = "PartialPaymentDialog.REQUEST_KEY"
        const val CHOSEN_BONUSES_KEY = "PartialPaymentDialog.CHOSEN_BONUSES"

        fun newInstance(model: PartialPaymentModel) = PartialPaymentDialog().apply {
            arguments = Bundle().apply { putParcelable(ARGUMENT_DATA, model) }
        }
    }

    /**
     * Custom getters, so each access reads the presenter's current state instead of a value
     * captured at setup.
     */
    private val chosenBonuses get() = presenter.getSelectedValue()
    private val maxBonusPoints get() = presenter.getMaxBonusPoints()
    private val maxPaymentPercent get() = presenter.getMaxPaymentPercent()
    private val orderPrice get() = presenter.getOrderPrice()
    private val userBonuses get() = presenter.getUserBonuses()

    /**
     * The slider spans 0 to maxBonusPoints, and its starting value is clamped so it cannot exceed
     * valueTo.
     */
    private fun setupSlider() = with(binding.slider) {
        valueTo = maxBonusPoints.toFloat()
        valueFrom = 0F
        value = clampToMax(chosenBonuses)

        // Only drags by the user are forwarded. Values set in code arrive with fromUser false,
        // which stops the slider and the input from feeding each other.
        addOnChangeListener { _, value, fromUser ->
            if (fromUser) {
                presenter.setSelectedValue(value.toInt())
                updateInputAndChips(value.toInt())
            }
        }
    }

    /**
     * The plural form and the shown number both come from userBonuses. The percent line combines
     * the maximum percent with the formatted order price.
     */
    private fun updateTexts() {
        val balanceText = getString(R.string.partial_payment_dialog_your_balance) + " " +
                resources.getQuantityString(R.plurals.partial_payment_dialog_balance_detail, userBonuses, userBonuses)
        binding.bonusesText.text = balanceText
        binding.percentText.text = getString(
            R.string.partial_payment_dialog_percent,
            maxPaymentPercent,
            PriceFormatter.format(orderPrice)
        )
    }

    /**
     * The round chip is shown only when findRoundVariant yields a value. Its tag holds that Int,
     * which the click handler reads and the sync methods compare against.
     */
    private fun setupChips() = with(binding) {
        findRoundVariant()?.run {
            chipRoundVariant.visible()
            chipRoundVariant.text = this.toString()
            chipRoundVariant.tag = this
            chipRoundVariant.isChecked = this == chosenBonuses
        } ?: run {
            chipRoundVariant.gone()
        }

        // If the chip never got a tag, the cast yields null and the click does nothing.
        chipRoundVariant.setOnClickListener {
            (it.tag as Int?)?.let { value ->
                presenter.setSelectedValue(value)
                updateAllSelections(value)
            }
        }

        // The max chip is always shown and tagged with maxBonusPoints.
        chipMaxBonuses.text = maxBonusPoints.toString()
        chipMaxBonuses.tag = maxBonusPoints
        chipMaxBonuses.isChecked = maxBonusPoints == chosenBonuses

        chipMaxBonuses.setOnClickListener {
            (it.tag as Int?)?.let { value ->
                presenter.setSelectedValue(value)
                updateAllSelections(value)
            }
        }
    }

    private fun setupViews() {
        setupSlider()
        updateTexts()
        setupChips()
        setupInput()
        setupConfirmButton()
    }

    /**
     * Clears handleTextChange around setText so the watcher ignores this change, then restores it
     * so the user's next keystroke is handled.
     */
    private fun setInputText(text: String) = with(binding) {
        handleTextChange = false
        input.setText((text))
        input.setSelection(text.length)
        handleTextChange = true
    }

    /**
     * Syncs after typing: updates the chips and the slider but leaves the input alone, so the
     * user's text and cursor stay as typed.
     */
    private fun updateChipsSelection(value: Int) {
        with(binding) {
            // The tag is compared as a boxed Int, so a hidden chip with a null tag never matches.
            chipRoundVariant.isChecked =
                chipRoundVariant.tag == value
            chipMaxBonuses.isChecked =
                chipMaxBonuses.tag == value

            slider.value = clampToMax(value)

            input.setUserInput(false)
        }
    }

    /**
     * Syncs after a slider drag: updates the chips and the input but leaves the slider untouched.
     */
    private fun updateInputAndChips(value: Int) {
        with(binding) {
            chipRoundVariant.isChecked =
                chipRoundVariant.tag == value
            chipMaxBonuses.isChecked =
                chipMaxBonuses.tag == value

            setInputText(value.toString())

            input.setUserInput(false)
        }
    }

    /**
     * Syncs after a chip click: all three views are updated, since none of them produced the
     * value.
     */
    private fun updateAllSelections(value: Int) {
        with(binding) {
            chipRoundVariant.isChecked =
                chipRoundVariant.tag == value
            chipMaxBonuses.isChecked =
                chipMaxBonuses.tag == value

            slider.value = clampToMax(value)
            setInputText(value.toString())

            input.setUserInput(false)
        }
    }

    /**
     * With a maximum of 300, 450 becomes 300f and 120 stays 120f.
     */
    private fun clampToMax(value: Int) =
        minOf(value, maxBonusPoints).toFloat()

    // Bonus amount that leaves the order price a whole multiple of a banknote, if it fits the limit
    private fun findRoundVariant(): Int? {
        // Banknotes are tried in descending order, and the first usable remainder wins. With price
        // 1730, notes 5000, 1000 and 500, and a maximum of 300: 5000 exceeds the price; 1000
        // leaves 730, which is not below 300; 500 leaves 230, which is returned. The price is
        // truncated to whole units first.
        return cache.getBanknotes().sortedDescending().firstNotNullOfOrNull {
            val note = it.toInt()
            if (note.toFloat() <= orderPrice) {
                val availableAmountWhole = orderPrice.toInt()
                val roundAmount =
                    when {
                        // Because firstNotNullOfOrNull is inline, this return exits
                        // findRoundVariant itself, so a note equal to the price hides the chip
                        // even when a smaller note would fit.
                        note.toFloat() == orderPrice -> return null
                        else -> availableAmountWhole % note
                    }
                // The remainder must be strictly below the maximum. A remainder of 0 means the
                // price is already a multiple of the note, so that note is skipped.
                if (roundAmount < maxBonusPoints && roundAmount != 0) {
                    roundAmount
                } else {
                    null
                }
            } else {
                null
            }
        }
    }

    private fun setupInput() = with(binding) {
        // The text is set before the watcher is attached, so filling in the initial value does not
        // write back to the presenter.
        setInputText(chosenBonuses.toString())
        input.setTextChangeListener(textWatcher)
    }

    private fun setupConfirmButton() {
        with(binding) {
            confirmButton.setOnClickListener {
                // Sends chosenBonuses as read from the presenter at click time. Closing the dialog
                // any other way sends no result from this class.
                setFragmentResult(
                    REQUEST_KEY,
                    Bundle().apply { putInt(CHOSEN_BONUSES_KEY, chosenBonuses) }
                )
                dismiss()
            }
        }
    }

    /**
     * The arguments payload written by newInstance and passed to the presenter by
     * providePresenter. Because it lives in the arguments bundle, it survives the dialog being
     * recreated.
     */
    @Parcelize
    data class PartialPaymentModel(
        val chosenBonuses: Int,
        val orderPrice: Float,
        val maxPaymentPercent: Int,
        val userBonuses: Int,
        val maxBonusPoints: Int
    ) : Parcelable
}

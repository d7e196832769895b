package ru.obterel.android.view.dialog

import views.CartChangeView
import base.BaseMvpDialog
import base.viewBinding
import extensions.setVisible
import util.ChangeCalculator
import theme.ColorPalette
import util.PriceFormatter
import ru.obterel.android.databinding.DialogCartChangeRedesignBinding
import di.CheckoutComponent
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import javax.inject.Inject
import kotlin.math.roundToInt
import ru.obterel.android.R
import ru.obterel.android.presenter.CartChangePresenter
import ru.obterel.android.view.component.design_system.GoulashTab

/**
 * Диалоговое окно для выбора сдачи с купюр.
 */
class CartChangeRedesignDialog : BaseMvpDialog(), CartChangeView {

    /**
     * Создание стандартной плашки с данными для выбора сдачи.
     * @param title заголовок плашки
     * @param onClickEvent функция вызываемая при клике на плашку, ожидает один аргумент - [title]
     *
     * @return созданная плашка
     */
    private fun createChangeTab(title: String, onClickEvent: (title: String) -> Unit): GoulashTab {
        // The tab's text is also the value handed to the click callback, so the label must stay a
        // plain number the presenter can read as the change amount.
        return GoulashTab(requireContext()).apply {
            text = title
            setTabSize(GoulashTab.TabSize.S)
            setOnClickListener {
                onClickEvent(title)
                // Only the dialog's content view is hidden here. The dialog itself stays until it
                // is dismissed.
                binding.root.setVisible(false)
            }
        }
    }
    private val binding by viewBinding(DialogCartChangeRedesignBinding::bind)
    private val onResetClick = View.OnClickListener {
        // Передаем нулевую сдачу.
        presenter.setChange("0")
        binding.root.setVisible(false)
    }

    @Inject
    @InjectPresenter
    lateinit var presenter: CartChangePresenter

    @Inject
    lateinit var colorPalette: ColorPalette

    @ProvidePresenter
    fun providePresenter(): CartChangePresenter {
        return presenter
    }

    override fun getLayoutId(): Int? {
        return R.layout.dialog_cart_change_redesign
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so that injected fields are set before the base
        // class's creation logic uses them.
        getComponent(CheckoutComponent::class.java).injectCartChangeRedesignDialog(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
    }

    /**
     * Настройка обработчиков кликов.
     */
    private fun setupListeners() {
        // Обработчики клика для элементов диалога.
        binding.noChangeButton.setOnClickListener(onResetClick)
    }

    /**
     * Закрываем диалог выбора сдачи с результатом.
     */
    override fun close() {
        // The bundle is empty, so the listener only learns that the choice finished. The key must
        // match the one the listener registered exactly.
        setFragmentResult(
            "pro.arora.mobile.sushishefCart.Change.REQUEST.KEY",
            bundleOf()
        )
        dismiss()
    }

    /**
     * Создание и отображение плашек с данными для выбора сдачи.
     * @param amountClean сумма
     * @param banknotes купюры для расчета вариантов сдачи
     */
    override fun showChange(amountClean: Float, banknotes: List<Int>) {
        binding.apply {
            amountText.text = PriceFormatter.format(amountClean)
            // Вычисление вариантов сдачи по купюрам.
            val change = ChangeCalculator.getChangeOptions(amountClean.roundToInt(), banknotes)
            // Отображение блока с выбором сдачи.
            change.forEach {
                // Each option's number is used both as the tab label and as the string passed to
                // setChange.
                changeContainer.addView(createChangeTab(it.toString(), presenter::setChange))
            }
        }
    }

    override fun showError() {
        Toast.makeText(requireContext(), R.string.cart_change_error, Toast.LENGTH_SHORT).show()
        dismiss()
    }

    companion object {
        fun newInstance(): CartChangeRedesignDialog {
            return CartChangeRedesignDialog()
        }
    }
}

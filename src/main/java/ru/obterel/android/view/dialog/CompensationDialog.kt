/*
 * Shows compensations as a single-choice radio list, rebuilt by showCompensations from presenter
 * data, with a final option meaning none. Picking a button sends its tag (the compensation id, or
 * null) to the presenter through the group's listener. The presenter drives loading and closing
 * back through showLoading and close.
 */
package ru.obterel.android.view.dialog

import views.CompensationView
import navigation.Router
import base.BaseMvpDialog
import base.viewBinding
import model.Compensation
import util.PriceFormatter
import ru.obterel.android.databinding.FragmentCartCompensationBinding
import di.CheckoutComponent
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import javax.inject.Inject
import ru.obterel.android.R
import ru.obterel.android.presenter.cart.CompensationPresenter
import ru.obterel.android.view.component.design_system.GoulashRadioButton

/**
 * Диалоговое окно для выборки компенсации.
 */
class CompensationDialog : BaseMvpDialog(), CompensationView {

    /**
     * Builds one radio button. The tag carries the value passed to the presenter on selection,
     * while id is what the group reports as checkedId and uses to find the button again.
     */
    private fun createCompensationButton(
        text: String,
        tag: Int?,
        id: Int,
        checked: Boolean,
    ): GoulashRadioButton {
        return GoulashRadioButton(requireContext()).apply {
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(leftMargin, 16, rightMargin, 16)
            }
            setPaddingRelative(12, paddingTop, paddingEnd, paddingBottom)
            this.text = text
            setTypeface(typeface, Typeface.BOLD)
            textSize = 18f
            this.tag = tag
            this.id = id
            isChecked = checked
        }
    }

    private val binding: FragmentCartCompensationBinding by viewBinding(FragmentCartCompensationBinding::bind)
    /**
     * Finds the checked button by the id set in createCompensationButton and forwards its tag,
     * which is null for the empty option.
     */
    private val onCompensationChecked = RadioGroup.OnCheckedChangeListener { group, checkedId ->
        val selected: View = group.findViewById(checkedId)
        presenter.selectCompensation(selected.tag as Int?)
    }

    @Inject
    @InjectPresenter
    lateinit var presenter: CompensationPresenter

    @Inject
    lateinit var router: Router

    @ProvidePresenter
    fun providePresenter(): CompensationPresenter {
        return presenter
    }

    override fun getLayoutId(): Int? {
        return R.layout.fragment_cart_compensation
    }

    /**
     * Injection runs before super.onCreate so that providePresenter, which only returns the
     * injected field, has a presenter once creation asks for it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        getComponent(CheckoutComponent::class.java).injectCompensationDialog(this)
        super.onCreate(savedInstanceState)
    }

    /**
     * Закрытие диалогового окна выбора компенсации.
     */
    override fun close() {
        dismiss()
    }

    /**
     * Отображение индикатора загрузки.
     * @param isLoading наличие или отсутствие загрузки
     */
    override fun showLoading(isLoading: Boolean) {
        binding.confirmButton.setLoading(isLoading)
    }

    /**
     * Отображение списка компенсаций с отметкой выбранных.
     * @param compensations список компенсаций
     * @param currents идентификаторы выбранных компенсаций
     */
    override fun showCompensations(
        compensations: List<Compensation>, currents: List<Int>
    ) {
        binding.compensationLayoutView.visibility = if (compensations.isNotEmpty()) View.VISIBLE else View.GONE
        binding.compensationGroup.apply {
            // The listener is detached while rebuilding, because adding an already checked button
            // makes the group report a check. Otherwise that would call selectCompensation for the
            // preselected item.
            setOnCheckedChangeListener(null)
            removeAllViews()
            compensations.forEachIndexed { index, item ->
                val itemText: String = getString(
                    R.string.view_compensation_item, item.title,
                    PriceFormatter.format(item.price)
                )
                // Ids are list positions 0 to n-1. If currents matches several items, each checked
                // button added unchecks the previous one, leaving the last one checked.
                val rb = createCompensationButton(
                    itemText,
                    item.id,
                    index,
                    currents.contains(item.id)
                )
                addView(rb, index)
            }
            // The empty option gets id n and is checked only when currents is empty; with three
            // compensations it gets id 3.
            val rb = createCompensationButton(
                getString(R.string.view_compensation_empty),
                null,
                compensations.size,
                currents.isEmpty()
            )
            addView(rb, compensations.size)
            setOnCheckedChangeListener(onCompensationChecked)
        }
    }
}

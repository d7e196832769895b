/*
 * Offers pickup at a nearby point in place of delivery. When both times are known it shows the gap
 * between the delivery and pickup times; otherwise it shows an error text naming another
 * department. The presenter pushes data through showDelivery, which fills the header texts and the
 * pickup address row, and through showStopList, which opens a stop-list dialog on top. The close
 * button only dismisses, while confirm is passed to the presenter to decide the outcome.
 */
package ru.obterel.android.view.dialog

import views.DeliveryClosestSelfView
import base.BaseMvpDialog
import base.viewBinding
import model.Department
import model.SelfDeliveryInfo
import stoplist.DeliveryPointItem
import ru.obterel.android.databinding.DialogDeliveryClosestSelfBinding
import di.CheckoutComponent
import formatting.DateFormatter
import extensions.hide
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import android.view.View
import androidx.core.content.ContextCompat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.presenter.cart.DeliveryClosestSelfPresenter

/**
 * Диалоговое окно для самовывоза.
 */
class DeliveryClosestSelfDialog : BaseMvpDialog(), DeliveryClosestSelfView {
    /**
     * Sets the typeface in both the draw and the measure pass, so text is laid out with the same
     * glyph widths it is drawn with.
     */
    class TypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
        override fun updateDrawState(paint: TextPaint) {
            paint.typeface = typeface
        }

        override fun updateMeasureState(paint: TextPaint) {
            paint.typeface = typeface
        }
    }

    /**
     * Формирование и получение текста с указанием разницы во времени доставки и самовывоза.
     * @param deliveryTime время доставки
     * @param selfTime время самовывоза
     * @return текст с выделенной цветом разницей во времени
     */
    private fun buildDeliveryTimeText(
        deliveryTime: Date,
        selfTime: Date
    ): SpannedString {
        // Joins the subtitle, a space and the time gap, colouring only the gap. The span is
        // inclusive-exclusive, and the builder is copied into an immutable SpannedString.
        return SpannedString(SpannableStringBuilder().apply {
            append(getString(R.string.view_delivery_closest_self_subtitle))
            append(" ")
            val color = ContextCompat.getColor(
                requireContext(),
                R.color.gray_90
            )
            append(
                formatTimeDifference(deliveryTime, selfTime),
                ForegroundColorSpan(color),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        })
    }

    /**
     * Форматирование разницы во времени между доставкой и самовывозом.
     * @param deliveryTime время доставки
     * @param selfTime время самовывоза
     * @return отформатированная разница во времени
     */
    private fun formatTimeDifference(
        deliveryTime: Date,
        selfTime: Date
    ) = buildString {
        // The difference is positive when delivery is later than pickup. TimeUnit.convert
        // truncates toward zero, so h holds whole hours and m the remaining minutes.
        val diff = deliveryTime.time - selfTime.time
        val h = TimeUnit.HOURS.convert(
            diff,
            TimeUnit.MILLISECONDS
        )
        // Example: a 95-minute gap gives h = 1 and total minutes 95, so m = |60 - 95| = 35, and
        // the text reads as one hour and 35 minutes in the plural forms.
        val m = abs(
            h * 60 - TimeUnit.MINUTES.convert(
                diff,
                TimeUnit.MILLISECONDS
            )
        )
        // Hours are appended only when h is positive, that is, at least one full hour. A 40-minute
        // gap yields only the minutes part, which then begins with the space added below.
        if (h > 0) {
            append(resources.getQuantityString(R.plurals.common_time_hours, h.toInt(), h))
        }
        if (m > 0) {
            append(" ")
            append(resources.getQuantityString(R.plurals.common_time_minutes, m.toInt(), m))
        }
    }

    /**
     * Отображение информации о самовывозе.
     * @param delivery информация о самовывозе
     * @param deliveryTime время доставки
     * @param availableDepartments список департаментов
     */
    private fun bindDeliveryInfo(
        delivery: SelfDeliveryInfo?,
        deliveryTime: Date?,
        availableDepartments: List<Department>
    ) {
        // Both the delivery time and the pickup info are needed to show the gap. Otherwise the
        // error branch runs, which leaves the confirm button text as it was.
        if (deliveryTime != null && delivery != null) {
            binding.titleText.text = buildDeliveryTimeText(
                deliveryTime,
                delivery.time
            )
            binding.descriptionText.text = getString(R.string.view_delivery_closest_self_address)
            binding.closeButton.text = String.format(
                getString(R.string.view_delivery_closest_self_cancel),
                DateFormatter.format(deliveryTime)
            )
            binding.confirmButton.text = getString(R.string.view_delivery_closest_self_confirm)
        } else {
            binding.titleText.text = getString(R.string.view_delivery_closest_self_error)
            // Uses the number of the first available department; with an empty list the format
            // argument is null.
            binding.descriptionText.text = String.format(
                getString(R.string.view_delivery_other_self),
                availableDepartments.firstOrNull()?.number
            )
            binding.closeButton.text = getString(R.string.view_delivery_select_other_address)
        }
    }

    /**
     * Отображение адреса и времени самовывоза.
     * @param delivery информация о самовывозе
     */
    private fun bindSelfDeliveryInfo(delivery: SelfDeliveryInfo?) {
        binding.apply {
            // let returns Unit here, since its last statement is an assignment, so the elvis hides
            // the row only when delivery is null.
            delivery?.let {
                selfAddressText.text = it.address
                selfTimeText.text = DateFormatter.format(it.time)
            } ?: selfDeliveryItem.hide()
        }
    }

    private val binding: DialogDeliveryClosestSelfBinding by viewBinding(DialogDeliveryClosestSelfBinding::bind)
    /**
     * Dismisses without notifying the presenter, unlike confirm, which hands the choice to the
     * presenter.
     */
    private val onCloseClick = View.OnClickListener {
        dismiss()
    }
    private val onConfirmClick = View.OnClickListener {
        presenter.confirm()
    }

    @javax.inject.Inject
    @InjectPresenter
    lateinit var presenter: DeliveryClosestSelfPresenter

    @ProvidePresenter
    fun providePresenter(): DeliveryClosestSelfPresenter {
        return presenter
    }

    override fun getLayoutId(): Int? {
        return R.layout.dialog_delivery_closest_self
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injected before super.onCreate so that providePresenter has a presenter to return.
        getComponent(CheckoutComponent::class.java).injectDeliveryClosestSelfDialog(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupButtons()
    }

    /**
     * Настройка обработчиков нажатия для кнопок.
     */
    private fun setupButtons() {
        binding.apply {
            closeButton.setOnClickListener(onCloseClick)
            confirmButton.setOnClickListener(onConfirmClick)
        }
    }

    /**
     * Закрытие диалогового окна.
     */
    override fun close() {
        dismiss()
    }

    /**
     * Отображение информации о самовывозе.
     * @param delivery информация о самовывозе
     * @param deliveryTime время доставки
     * @param deliveryAddress адрес доставки
     * @param department список департаментов
     */
    override fun showDelivery(
        delivery: SelfDeliveryInfo?,
        deliveryTime: Date?,
        deliveryAddress: String?,
        department: List<Department>
    ) {
        // Fills the header texts first, then the pickup row, which is hidden when there is no
        // pickup info.
        bindDeliveryInfo(delivery, deliveryTime, department)
        bindSelfDeliveryInfo(delivery)
    }

    /**
     * Отображение диалога стоп-листа.
     * @param stopList стоп-лист
     * @param isCartEmpty признак пустой корзины
     */
    override fun showStopList(stopList: List<DeliveryPointItem>, isCartEmpty: Boolean) {
        // Opened on the activity's fragment manager rather than this dialog's child manager, with
        // the cart-empty flag inverted.
        StopListNewDialog.newInstance(
            stopList,
            !isCartEmpty
        ).show(requireActivity().supportFragmentManager, "StopListNewDialog.TAG")
    }

    companion object {
        fun newInstance(): DeliveryClosestSelfDialog {
            return DeliveryClosestSelfDialog()
        }
    }
}

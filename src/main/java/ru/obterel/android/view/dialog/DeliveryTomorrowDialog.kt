/*
 * Shows a dialog about delivery for tomorrow. The presenter is injected from DeliveryComponent and
 * handed to Moxy through providePresenter. The showDeliveryTime view callback fills two text
 * lines, and the cancel button only dismisses the dialog.
 */
package ru.obterel.android.view.dialog

import android.os.Bundle
import android.view.View
import base.BaseMvpDialog
import base.viewBinding
import ru.obterel.android.databinding.DialogDeliveryTomorrowBinding
import di.DeliveryComponent
import formatting.DateFormatter
import java.util.Date
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.presenter.DeliveryTomorrowPresenter
import views.DeliveryTomorrowView

class DeliveryTomorrowDialog : BaseMvpDialog(), DeliveryTomorrowView {

    @javax.inject.Inject
    @InjectPresenter
    lateinit var presenter: DeliveryTomorrowPresenter

    /**
     * The binding needs the created view, so listeners are attached in onViewCreated rather than
     * onCreate.
     */
    private val binding: DialogDeliveryTomorrowBinding by viewBinding(DialogDeliveryTomorrowBinding::bind)

    private fun setupClickListeners() {
        binding.cancelButton.setOnClickListener(::onCancelClick)
    }

    private fun onCancelClick(button: View) {
        dismiss()
    }

    @ProvidePresenter
    fun providePresenter(): DeliveryTomorrowPresenter {
        // This returns the lateinit field as it stands, so it must run after the injection in
        // onCreate; reading the field earlier throws.
        return presenter
    }

    override fun getLayoutId(): Int? {
        return R.layout.dialog_delivery_tomorrow
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so the presenter field is set before anything
        // during creation can ask for it.
        getComponent(DeliveryComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupClickListeners()
    }

    /**
     * The formatted minimumDeliveryTime fills the single argument of minimum_delivery_time.
     * startTime and endTime are passed in that order as the two arguments of
     * delivery_tomorrow_text.
     */
    override fun showDeliveryTime(minimumDeliveryTime: Date, startTime: String, endTime: String) {
        binding.minimumDeliveryTimeText.text = getString(
            R.string.minimum_delivery_time, DateFormatter.format(minimumDeliveryTime)
        )
        binding.deliveryTimeText.text = getString(R.string.delivery_tomorrow_text, startTime, endTime)
    }

    companion object

}

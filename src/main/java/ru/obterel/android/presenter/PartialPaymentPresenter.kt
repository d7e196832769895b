/*
 * Keeps the values the partial payment dialog works with. setModel stores the dialog's model and
 * starts the selection at its chosenBonuses, and the getters read the model's fields. Before
 * setModel is called, every getter returns 0, or 0f for the price.
 */
package ru.obterel.android.presenter

import moxy.InjectViewState
import mvp.BaseView
import ru.obterel.android.view.dialog.PartialPaymentDialog

@InjectViewState
class PartialPaymentPresenter @javax.inject.Inject constructor() : BasePresenter<BaseView>() {

    private var model: PartialPaymentDialog.PartialPaymentModel? = null
    private var selectedValue: Int = 0

    fun setModel(model: PartialPaymentDialog.PartialPaymentModel) {
        this.model = model
        selectedValue = model.chosenBonuses
    }

    fun getUserBonuses(): Int {
        return model?.userBonuses ?: 0
    }

    fun getSelectedValue(): Int {
        return selectedValue
    }

    /**
     * The value is stored as given, with no check against the bonus or percent limits.
     */
    fun setSelectedValue(value: Int) {
        selectedValue = value
    }

    fun getMaxBonusPoints(): Int {
        return model?.maxBonusPoints ?: 0
    }

    fun getMaxPaymentPercent(): Int {
        return model?.maxPaymentPercent ?: 0
    }

    fun getOrderPrice(): Float {
        return model?.orderPrice ?: 0f
    }
}

/*
 * Carries the first step of the delivery flow from presenter to view: SelectDeliveryFlowViewState
 * tags each call with its method name, with loading and error visibility under AddToEndSingle and
 * the two openings under OneExecution.
 */
package views

import moxy.MvpView
import mvp.AddToEndSingle
import mvp.CommandViewState
import mvp.OneExecution

/** The start of the delivery flow: the map when a city is known, else the city list. */
interface SelectDeliveryFlowView : MvpView {
    fun setLoadingVisible(visible: Boolean)
    fun setErrorVisible(visible: Boolean)
    fun openDeliveryScreen()
    fun openNextScreen()
}

class SelectDeliveryFlowViewState : CommandViewState<SelectDeliveryFlowView>(), SelectDeliveryFlowView {
    override fun setLoadingVisible(visible: Boolean) = command("setLoadingVisible", AddToEndSingle) { it.setLoadingVisible(visible) }
    override fun setErrorVisible(visible: Boolean) = command("setErrorVisible", AddToEndSingle) { it.setErrorVisible(visible) }
    /**
     * The delivery screen and the next screen are opened by two distinct commands.
     */
    override fun openDeliveryScreen() = command("openDeliveryScreen", OneExecution) { it.openDeliveryScreen() }
    override fun openNextScreen() = command("openNextScreen", OneExecution) { it.openNextScreen() }
}

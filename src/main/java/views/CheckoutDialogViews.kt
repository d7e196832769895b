/*
 * Declares three small checkout dialogs, each with a view state that records calls as commands
 * under the method's name. The first is the offer of a closest pickup point, then the compensation
 * picker, then the notice that delivery is possible only tomorrow. In each dialog, the content is
 * kept with AddToEndSingle, while closing and stop-list notices run once with OneExecution. The
 * interface annotations and the strategies passed in the view states must stay in step.
 */
package views

import model.Compensation
import model.Department
import model.SelfDeliveryInfo
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import mvp.CommandViewState
import stoplist.DeliveryPointItem
import java.util.Date
import mvp.AddToEndSingle as AddToEndSingleStrategy
import mvp.OneExecution as OneExecutionStrategy

/** The offer to pick the order up at the closest point, sooner than it would come. */
interface DeliveryClosestSelfView : MvpView {
    /**
     * Everything but the department list is nullable. All four values go in one command, so they
     * are always replaced together.
     */
    @AddToEndSingle fun showDelivery(delivery: SelfDeliveryInfo?, deliveryTime: Date?, deliveryAddress: String?, department: List<Department>)
    /**
     * The stop list comes with a cart-empty flag, so the dialog can react differently when nothing
     * is in the cart. It runs once.
     */
    @OneExecution fun showStopList(stopList: List<DeliveryPointItem>, isCartEmpty: Boolean)
    @OneExecution fun close()
}

class DeliveryClosestSelfViewState : CommandViewState<DeliveryClosestSelfView>(), DeliveryClosestSelfView {
    override fun showDelivery(delivery: SelfDeliveryInfo?, deliveryTime: Date?, deliveryAddress: String?, department: List<Department>) =
        command("showDelivery", AddToEndSingleStrategy) { it.showDelivery(delivery, deliveryTime, deliveryAddress, department) }
    override fun showStopList(stopList: List<DeliveryPointItem>, isCartEmpty: Boolean) = command("showStopList", OneExecutionStrategy) { it.showStopList(stopList, isCartEmpty) }
    override fun close() = command("close", OneExecutionStrategy) { it.close() }
}

/** The compensations offered on the cart, one of them chosen. */
interface CompensationView : MvpView {
    /**
     * currents is sent along with the full list in one command, so both are always recorded as one
     * pair.
     */
    @AddToEndSingle fun showCompensations(compensations: List<Compensation>, currents: List<Int>)
    @AddToEndSingle fun showLoading(isLoading: Boolean)
    @OneExecution fun close()
}

class CompensationViewState : CommandViewState<CompensationView>(), CompensationView {
    override fun showCompensations(compensations: List<Compensation>, currents: List<Int>) =
        command("showCompensations", AddToEndSingleStrategy) { it.showCompensations(compensations, currents) }
    override fun showLoading(isLoading: Boolean) = command("showLoading", AddToEndSingleStrategy) { it.showLoading(isLoading) }
    override fun close() = command("close", OneExecutionStrategy) { it.close() }
}

/** Delivery only tomorrow: the earliest time and tomorrow's working hours. */
interface DeliveryTomorrowView : MvpView {
    /**
     * minimumDeliveryTime is a Date, while the working hours arrive as two ready strings that the
     * view shows as they are.
     */
    @AddToEndSingle fun showDeliveryTime(minimumDeliveryTime: Date, startTime: String, endTime: String)
    @OneExecution fun dismiss()
}

class DeliveryTomorrowViewState : CommandViewState<DeliveryTomorrowView>(), DeliveryTomorrowView {
    override fun showDeliveryTime(minimumDeliveryTime: Date, startTime: String, endTime: String) =
        command("showDeliveryTime", AddToEndSingleStrategy) { it.showDeliveryTime(minimumDeliveryTime, startTime, endTime) }
    override fun dismiss() = command("dismiss", OneExecutionStrategy) { it.dismiss() }
}

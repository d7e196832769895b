/*
 * Declares the catalog screen's contract: address, delivery info, cart, categories, stories,
 * catalog sections, orders, bonuses, loading and connection state. It also covers one-off prompts
 * such as banners, modals, story opening, the stop list, order rating and jumping to a position.
 * CatalogViewState mirrors every annotation by passing the matching mvp strategy alias into
 * command, under a tag equal to the method's name. Moxy's AddToEndSingle keeps only the newest
 * command under a tag for views that attach later. OneExecution commands are dropped once they
 * have run.
 */
package views

import bonuses.BonusesModel
import catalogmodel.CatalogSection
import entity.Category
import entity.Order
import java.util.Date
import model.DeliveryMethod
import model.OrderRate
import model.Story
import models.Cart
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import mvp.CommandViewState
import stoplist.DeliveryPointItem
import mvp.AddToEndSingle as AddToEndSingleStrategy
import mvp.OneExecution as OneExecutionStrategy

/**
 * A new method needs both an annotation here and an override in CatalogViewState that uses the
 * same strategy and a unique tag.
 */
interface CatalogView : MvpView {
    @OneExecution
    fun showBonusesBanner(bonusesPercent: Int, sizeOfBonuses: Int)

    @AddToEndSingle
    fun showAddress(street: String, number: String)

    @OneExecution
    fun showWhatsNew()

    @AddToEndSingle
    fun setAddressIconActive(show: Boolean)

    @OneExecution
    fun showCheckAddressModal(cityName: String, isSelfDelivery: Boolean)

    @AddToEndSingle
    fun showCart(cart: Cart)

    @AddToEndSingle
    fun showCategories(categories: List<Category>)

    @AddToEndSingle
    fun showStories(stories: List<Story>)

    @OneExecution
    fun openStories(pageId: Int, pageIdArray: IntArray)

    @AddToEndSingle
    fun showCatalog(catalog: List<CatalogSection>)

    @AddToEndSingle
    fun showDeliveryInfo(deliveryType: DeliveryMethod.DeliveryType, deliveryDate: Date?, deliveryTime: Int?)

    @OneExecution
    fun showDeliveryTimeModal(deliveryType: DeliveryMethod.DeliveryType, deliveryDate: Date?, deliveryTime: Int?)

    @OneExecution
    fun showStopList(stopList: List<DeliveryPointItem>)

    @AddToEndSingle
    fun submitCurrentOrders(orders: List<Order>)

    @OneExecution
    fun showOrderRating(scoreOrderInfo: OrderRate)

    @OneExecution
    fun openCatalogPosition(categoryId: Int?, productId: Int?)

    @AddToEndSingle
    fun showLoading(show: Boolean)

    @AddToEndSingle
    fun showConnectionError(show: Boolean)

    @AddToEndSingle
    fun showBonuses(model: BonusesModel)
}

/**
 * Every override pairs its tag with the strategy annotated on the interface method of the same
 * name.
 */
class CatalogViewState : CommandViewState<CatalogView>(), CatalogView {
    override fun showBonusesBanner(bonusesPercent: Int, sizeOfBonuses: Int) =
        command("showBonusesBanner", OneExecutionStrategy) { it.showBonusesBanner(bonusesPercent, sizeOfBonuses) }
    override fun showAddress(street: String, number: String) =
        command("showAddress", AddToEndSingleStrategy) { it.showAddress(street, number) }
    override fun showWhatsNew() = command("showWhatsNew", OneExecutionStrategy) { it.showWhatsNew() }
    override fun setAddressIconActive(show: Boolean) =
        command("setAddressIconActive", AddToEndSingleStrategy) { it.setAddressIconActive(show) }
    override fun showCheckAddressModal(cityName: String, isSelfDelivery: Boolean) =
        command("showCheckAddressModal", OneExecutionStrategy) { it.showCheckAddressModal(cityName, isSelfDelivery) }
    override fun showCart(cart: Cart) = command("showCart", AddToEndSingleStrategy) { it.showCart(cart) }
    override fun showCategories(categories: List<Category>) =
        command("showCategories", AddToEndSingleStrategy) { it.showCategories(categories) }
    override fun showStories(stories: List<Story>) = command("showStories", AddToEndSingleStrategy) { it.showStories(stories) }
    override fun openStories(pageId: Int, pageIdArray: IntArray) =
        command("openStories", OneExecutionStrategy) { it.openStories(pageId, pageIdArray) }
    override fun showCatalog(catalog: List<CatalogSection>) =
        command("showCatalog", AddToEndSingleStrategy) { it.showCatalog(catalog) }
    override fun showDeliveryInfo(deliveryType: DeliveryMethod.DeliveryType, deliveryDate: Date?, deliveryTime: Int?) =
        command("showDeliveryInfo", AddToEndSingleStrategy) { it.showDeliveryInfo(deliveryType, deliveryDate, deliveryTime) }
    override fun showDeliveryTimeModal(deliveryType: DeliveryMethod.DeliveryType, deliveryDate: Date?, deliveryTime: Int?) =
        command("showDeliveryTimeModal", OneExecutionStrategy) { it.showDeliveryTimeModal(deliveryType, deliveryDate, deliveryTime) }
    override fun showStopList(stopList: List<DeliveryPointItem>) =
        command("showStopList", OneExecutionStrategy) { it.showStopList(stopList) }
    override fun submitCurrentOrders(orders: List<Order>) =
        command("submitCurrentOrders", AddToEndSingleStrategy) { it.submitCurrentOrders(orders) }
    override fun showOrderRating(scoreOrderInfo: OrderRate) =
        command("showOrderRating", OneExecutionStrategy) { it.showOrderRating(scoreOrderInfo) }
    override fun openCatalogPosition(categoryId: Int?, productId: Int?) =
        command("openCatalogPosition", OneExecutionStrategy) { it.openCatalogPosition(categoryId, productId) }
    override fun showLoading(show: Boolean) = command("showLoading", AddToEndSingleStrategy) { it.showLoading(show) }
    override fun showConnectionError(show: Boolean) =
        command("showConnectionError", AddToEndSingleStrategy) { it.showConnectionError(show) }
    override fun showBonuses(model: BonusesModel) = command("showBonuses", AddToEndSingleStrategy) { it.showBonuses(model) }
}

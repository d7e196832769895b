/*
 * Robolectric tests that drive the delivery-address screens end to end against the test backend
 * and cache. Each test seeds the cache and the backend carts, launches the activity, and then
 * polls with waitUntil for the expected fragment or backend state before it looks up and clicks
 * the next view. That order matters: requireView and findViewById are only called once a wait has
 * shown that the fragment and its view exist. launchOnMap holds the shared start for the tests
 * that begin on the map. The assertions check both the shown text and what the backend stored for
 * the cart or the user's addresses.
 */
package ru.obterel.android

import android.Manifest.permission.ACCESS_COARSE_LOCATION as COARSE
import android.Manifest.permission.ACCESS_FINE_LOCATION as FINE
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import delivery.DeliveryAddress
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.obterel.android.feature.address.view.city.SelectCityDialog
import ru.obterel.android.feature.address.view.city.SelectCityFragment
import ru.obterel.android.feature.address.view.map.SelectAddressOnMapFragment
import ru.obterel.android.feature.address.view.search.SelectDeliverySearchDialog
import ru.obterel.android.view.dialog.EditAddressesDialog
import ru.obterel.android.view.dialog.RemoveAddressDialog
import ru.obterel.android.view.fragment.SavedAddressesRedesignFragment

/** Delivery type on the map, which home's address line then shows, and its address search; the city list; saved addresses. */
class DeliveryAddressTest : AppTest() {

    @Test
    fun pickupChosenOnTheMapFromHomeIsSetInTheCartAndLeadsBackHome() {
        cache.markTutorialShown()
        // The cache gets a city and a city-only address (no street), so the launch starts in a
        // known city without a chosen delivery address.
        cache.setCityId(1)
        cache.setCartAddress(DeliveryAddress(1, "Екатеринбург"))
        // Carts left by earlier tests are cleared first, so the cart holds only the dish added
        // next.
        backend.clearCarts()
        cartOf(102 to 1)
        val activity = launchApp().get()
        // A cart with dishes opens the map first; back from it, home.
        assertTrue(waitUntil { activity.screen is SelectAddressOnMapFragment && activity.screen!!.view != null })
        // Back on the map returns to the main tabs rather than ending the flow.
        activity.screen!!.requireView().findViewById<View>(R.id.backButton).performClick()
        assertTrue(waitUntil { activity.screen is MainTabsFragment && activity.findViewById<View>(R.id.cntrAddress) != null })
        // A lambda re-reads home's address line on every call, because home's view may not exist
        // yet. The safe-call chain gives null, not a crash, until it does.
        val line = { activity.home?.view?.findViewById<TextView>(R.id.addressStreet)?.text?.toString() }
        // With only a city cached, the line still shows the prompt for an address.
        assertEquals("Укажите адрес", line())
        // The cart button counts down to free delivery, which a pickup has no price for.
        val freeDelivery = { activity.findViewById<View>(R.id.btnToCart).texts().any { it.endsWith("до бесплатной доставки") } }
        // The cart button's text arrives after the cart loads, so the test waits for it. texts()
        // gathers every text under the button.
        assertTrue(waitUntil { freeDelivery() })
        activity.findViewById<View>(R.id.cntrAddress)!!.performClick()
        // When the map is opened from home's address row, it shows up as flowScreen, not as
        // screen.
        assertTrue(waitUntil { activity.flowScreen is SelectAddressOnMapFragment })
        val root = activity.flowScreen!!.requireView()
        root.choosePickup()
        root.findViewById<View>(R.id.addressButton)!!.performClick()
        // Polls the backend's copy of the cart, keyed by the cache's userUuid, until its
        // deliveryMethod type is "self". Any missing level in the chain makes the check false
        // rather than throwing, so the wait keeps polling.
        assertTrue(waitUntil { backend.cart(cache.userUuid)?.getAsJsonObject("deliveryMethod")?.get("type")?.asString == "self" })
        // A pickup also stores the chosen restaurant's department in the cart.
        assertEquals(11, backend.cart(cache.userUuid)!!.get("departmentId").asInt)
        // Home's address line follows the cart: the restaurant's address; its time row opens the time of the pickup.
        assertTrue(waitUntil { activity.screen is MainTabsFragment && line() == "ул. Ленина, 50" && !freeDelivery() })
        val time = activity.home!!.requireView().findViewById<TextView>(R.id.tvDeliveryInfo)
        assertTrue(time.isShown && time.text.startsWith("Самовывоз "))
        time.performClick()
        // The time modal is looked up by tag in home's child fragment manager. Comparing isShowing
        // to true turns a missing fragment or dialog into false.
        assertTrue(waitUntil { (activity.home!!.childFragmentManager.findFragmentByTag("DeliveryTimeModal") as? androidx.fragment.app.DialogFragment)?.dialog?.isShowing == true })
    }

    /** Starts the app on a cart with a dish, which opens the delivery map in the cart's city; gives the map. */
    private fun launchOnMap(): SelectAddressOnMapFragment {
        // Unlike the first test, no city id is set in the cache; the cart's city-only address is
        // what places the map.
        backend.clearCarts()
        cartOf(102 to 1)
        cache.markTutorialShown()
        cache.setCartAddress(DeliveryAddress(1, "Екатеринбург"))
        val activity = launchApp().get()
        // The wait needs the view to be non-null, because callers use requireView on the returned
        // map, which throws while the view is absent.
        assertTrue(waitUntil { activity.screen is SelectAddressOnMapFragment && activity.screen!!.view != null })
        return activity.screen as SelectAddressOnMapFragment
    }

    @Test
    fun addressFoundByTheMapsSearchIsShownOnTheMap() {
        val map = launchOnMap()
        val title = map.requireView().findViewById<TextView>(R.id.deliveryTypeButton)
        // Two options in the delivery type group show that the map has loaded. Only then does the
        // title open the search.
        assertTrue(waitUntil { map.requireView().findViewById<RadioGroup>(R.id.deliveryTypeGroup).childCount == 2 })
        title.performClick()
        // The search dialog is found by tag anew on each call. This gives null once it is
        // dismissed, which the last assertion relies on.
        fun search() = (map.childFragmentManager.findFragmentByTag("dialogSelectDeliverySearch") as? SelectDeliverySearchDialog)?.view
        assertTrue(waitUntil { search() != null })
        val list = search()!!.findViewById<ListView>(R.id.suggestionsList)
        // Types text and waits for the suggestion count to equal found, with the not-found label
        // visible exactly when found is 0. For example, type("Кирова", 0) needs an empty list and
        // a shown label.
        fun type(text: String, found: Int) {
            search()!!.findViewById<EditText>(R.id.searchInput).setText(text)
            assertTrue(waitUntil { (list.adapter?.count ?: 0) == found && search()!!.findViewById<View>(R.id.addressNotFound).isShown == (found == 0) })
        }
        type("малышева 12", 1)
        // Кирова is a street of Челябинск, not of the map's city.
        type("Кирова", 0)
        // Typing the matching query again after an empty result checks that the list fills back
        // up.
        type("малышева 12", 1)
        // Passing a null view, position 0 and id 0 picks the first suggestion.
        list.performItemClick(null, 0, 0)
        assertTrue(waitUntil { search() == null && title.text == "ул. Малышева, 12" })
    }

    @Test
    fun cityChosenInTheListBecomesTheCartsCity() {
        cache.markTutorialShown()
        backend.clearCarts()
        // The launch cannot read the cart, so no city is known: the delivery flow lists the cities first.
        backend.failNext("cart", 2, 500, "Корзина недоступна")
        val activity = launchApp().get()
        assertTrue(waitUntil { activity.flowScreen is SelectCityFragment })
        val flowList = activity.flowScreen!!.requireView().findViewById<RecyclerView>(R.id.citiesList)!!
        assertTrue(waitUntil { flowList.texts(R.id.cityName) == listOf("Екатеринбург", "Челябинск") })
        // Child 1 is the second row, Челябинск, given the order asserted just above.
        flowList.getChildAt(1).performClick()
        assertTrue(waitUntil { activity.flowScreen is SelectAddressOnMapFragment })
        val map = activity.flowScreen as SelectAddressOnMapFragment
        val cityButton = map.requireView().findViewById<TextView>(R.id.btnCurrentCity)!!
        // Choosing the city writes cityId 2 to the backend cart. The JSON number's toString is
        // compared with "2".
        assertTrue(waitUntil { cityButton.text == "Челябинск" && backend.cart(cache.userUuid)?.get("cityId")?.toString() == "2" })
        cityButton.performClick()
        var cities: SelectCityDialog? = null
        // The assignment inside the wait captures the dialog once its view exists. The var
        // declared outside keeps it for use after the wait.
        assertTrue(waitUntil { cities = map.childFragmentManager.findFragmentByTag("SelectCityDialog") as? SelectCityDialog; cities?.view != null })
        val list = cities!!.requireView().findViewById<RecyclerView>(R.id.citiesList)!!
        assertTrue(waitUntil { list.texts(R.id.cityName) == listOf("Екатеринбург", "Челябинск") })
        list.getChildAt(0).performClick()
        // The backend cart switches to city 1 first; the button label is awaited separately after
        // it.
        assertTrue(waitUntil { backend.cart(cache.userUuid)?.get("cityId")?.toString() == "1" })
        assertTrue(waitUntil { cityButton.text == "Екатеринбург" })
    }

    @Test
    fun savedAddressesAreListedAndDeletedAtTheBackend() {
        signIn("79995550033")
        // The bearer header built from the session token is the key the backend uses for this
        // user's saved addresses.
        val user = "Bearer " + cache.getToken()
        // addAddress returns the new address's id. The test later looks for that id among the
        // backend's addresses.
        val gone = backend.addAddress(user, """{"cityId": 1, "cityName": "Екатеринбург", "street": "ул. Ленина", "house": "5",
            "latitude": 56.8385, "longitude": 60.6102}""")
        val keptId = backend.addAddress(user, """{"cityId": 1, "cityName": "Екатеринбург", "street": "ул. Малышева", "house": "12",
            "latitude": 56.8349, "longitude": 60.599}""")
        // launchShell starts the app without the delivery-flow setup the other tests use.
        val activity = launchShell()
        activity.openDrawer().tapEntry(R.id.tvAddresses)
        assertTrue(waitUntil { activity.screen is SavedAddressesRedesignFragment && activity.screen!!.view != null })
        val screen = activity.screen as SavedAddressesRedesignFragment
        val list = screen.requireView().findViewById<RecyclerView>(R.id.addresses)!!
        // Titles are shown as "street, house". containsAll allows other rows in the list.
        assertTrue(waitUntil { list.texts(R.id.addressTitle).containsAll(listOf("ул. Ленина, 5", "ул. Малышева, 12")) })

        // The position of a title among the shown titles is used as the child index, which holds
        // while both rows are laid out.
        list.getChildAt(list.texts(R.id.addressTitle).indexOf("ул. Ленина, 5")).performClick()
        var editor: EditAddressesDialog? = null
        assertTrue(waitUntil { editor = screen.childFragmentManager.findFragmentByTag("EDIT_ADDRESSES_DIALOG") as? EditAddressesDialog; editor?.view != null })
        editor!!.requireView().findViewById<View>(R.id.removeButton)!!.performClick()
        var confirm: RemoveAddressDialog? = null
        // The confirmation lives in the editor's own child fragment manager, not in the screen's.
        // The wait needs its dialog created before the positive button is pressed.
        assertTrue(waitUntil { confirm = editor!!.childFragmentManager.findFragmentByTag("RemoveAddressDialog") as? RemoveAddressDialog; confirm?.dialog != null })
        (confirm!!.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The deletion is checked at the backend: no stored address may still carry the removed
        // id.
        assertTrue(waitUntil { backend.addresses(user).none { it.asJsonObject.get("id").asInt == gone } })
        assertTrue(waitUntil { "ул. Ленина, 5" !in list.texts(R.id.addressTitle) && "ул. Малышева, 12" in list.texts(R.id.addressTitle) })

        // The one left gets an entrance and a floor and becomes a private house: its street stays.
        list.getChildAt(list.texts(R.id.addressTitle).indexOf("ул. Малышева, 12")).performClick()
        // Tapping the row again creates a fresh editor, so the var is looked up and reassigned.
        assertTrue(waitUntil { editor = screen.childFragmentManager.findFragmentByTag("EDIT_ADDRESSES_DIALOG") as? EditAddressesDialog; editor?.view != null })
        val form = editor!!.requireView()
        form.findViewById<EditText>(R.id.editAddressEntranceTil).setText("2")
        form.findViewById<EditText>(R.id.editAddressFloorTil).setText("3")
        form.findViewById<View>(R.id.privateHouseCheckBox).performClick()
        form.findViewById<View>(R.id.saveButton).performClick()
        // kept() fetches the backend's list anew on each call. single throws unless exactly one
        // address has keptId.
        fun kept() = backend.addresses(user).map { it.asJsonObject }.single { it.get("id").asInt == keptId }
        assertTrue(waitUntil { kept().get("isPrivateHouse")?.asBoolean == true })
        // JSON null fields map to null instead of failing in asString, so a field the save left
        // empty fails the comparison rather than throwing.
        assertEquals(listOf("ул. Малышева", "2", "3"), listOf("street", "entrance", "floor").map { kept().get(it)?.takeIf { v -> !v.isJsonNull }?.asString })
    }

    @Test
    fun mapAsksForLocationAndFindsTheAddressOfAnApproximateOne() {
        val map = launchOnMap()
        val activity = map.requireActivity()
        // The map asks for permissions as soon as it starts. Robolectric records the request so
        // the test can answer it.
        val request = shadowOf(activity).lastRequestedPermission!!
        // Coarse is asked for before fine, in one request.
        assertEquals(listOf(COARSE, FINE), request.requestedPermissions.toList())
        assertTrue(waitUntil { map.requireView().findViewById<RadioGroup>(R.id.deliveryTypeGroup).childCount == 2 })
        // The user allows only an approximate location, which the phone knows at ул. Ленина's start.
        shadowOf(activity.application).grantPermissions(COARSE)
        // Marking fine as denied with a rationale still allowed makes the denial not permanent.
        // With coarse granted, the map shows no denial dialog.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(FINE, true)
        val locations = shadowOf(activity.getSystemService(LocationManager::class.java))
        // The network provider is enabled, with a last known position at those coordinates, before
        // the result is delivered, so the map's lookup finds it.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 56.8385; longitude = 60.6102 })
        // The result is delivered by hand, in the request's order: coarse granted, fine denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertTrue(waitUntil { map.requireView().findViewById<TextView>(R.id.deliveryTypeButton).text == "ул. Ленина, 1" })
        assertEquals(null, map.childFragmentManager.findFragmentByTag("LocationDenialDialogTag"))
    }
}

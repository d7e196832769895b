/*
 * Fills in a signed-in user's bonus card form through its views and dialogs, then follows the app
 * to the issued card and to home's banner. The test backend's user is checked once the form is
 * sent. The banner lookup yields null whenever the view is not shown, so its wait covers the
 * banner appearing and the final check covers it staying closed. The search test counts the
 * backend's feedbacks before sending, so only the one new suggestion is checked.
 */
package ru.obterel.android

import android.widget.DatePicker
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import ru.obterel.android.view.dialog.SearchFeedbackDialog
import ru.obterel.android.view.fragment.BonusDetailsFragment
import ru.obterel.android.view.fragment.RegistrationBonusFragment

/** A signed-in user registers a bonus card from the drawer; the card it is issued shows, also from the drawer, and home's bonus banner until closed; a dish search that finds nothing offers a suggestion, which the backend gets. */
class RegistrationAndFeedbackTest : AppTest() {
    @Test
    fun signedInUserRegistersBonusCard() {
        val phone = "79995550077"
        signIn(phone)

        val activity = launchShell()
        activity.openDrawer().tapEntry(R.id.bonusCardRegistration)
        val screen = { activity.screen as? RegistrationBonusFragment }
        // The phone is prefilled from the signed-in user; waiting for it means the screen has
        // loaded.
        assertTrue(waitUntil { screen()?.view?.findViewById<EditText>(R.id.phone)?.text?.isNotEmpty() == true })
        val view = screen()!!.requireView()
        // The stored digits are shown with the country code 7 first, then grouped 3-3-2-2.
        assertEquals("+7 (999) 555-00-77", view.findViewById<EditText>(R.id.phone).text.toString())
        assertTrue(view.findViewById<TextView>(R.id.bonusText).text.endsWith("правила бонусной программы"))
        view.findViewById<EditText>(R.id.firstName).setText("Анна")

        view.findViewById<EditText>(R.id.gender).performClick()
        assertTrue(waitUntil { ShadowDialog.getLatestDialog() is AlertDialog })
        val genders = ShadowDialog.getLatestDialog() as AlertDialog
        // The first item, position 0, shows as «Женский» and is sent as gender 1.
        genders.listView.performItemClick(null, 0, 0)
        assertTrue(waitUntil { view.findViewById<EditText>(R.id.gender).text.toString() == "Женский" })

        view.findViewById<EditText>(R.id.birthday).performClick()
        assertTrue(waitUntil { ShadowDialog.getLatestDialog() is BottomSheetDialog })
        val picker = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // DatePicker months count from zero, so 4 is May: the field reads 15.05.1990 and the
        // backend gets 1990-05-15.
        picker.findViewById<DatePicker>(R.id.datePicker)!!.updateDate(1990, 4, 15)
        picker.findViewById<View>(R.id.buttonBirthday)!!.performClick()
        assertEquals("15.05.1990", view.findViewById<EditText>(R.id.birthday).text.toString())

        view.findViewById<View>(R.id.continueButton).performClick()
        // The bonusCard object appears on the user once the card is issued; name, gender and
        // birthday are checked after that.
        assertTrue(waitUntil { backend.user(phone)?.get("bonusCard")?.isJsonObject == true })
        val user = backend.user(phone)!!
        assertEquals("Анна", user.get("name").asString)
        assertEquals(1, user.get("gender").asInt)
        assertEquals("1990-05-15", user.get("birthday").asString)

        // The number the backend issued, which the card screen opened after registration must
        // show.
        val number = user.getAsJsonObject("bonusCard").get("number").asString
        val card = { (activity.screen as? BonusDetailsFragment)?.view }
        assertTrue(waitUntil { card()?.findViewById<TextView>(R.id.cardNumber)?.text?.toString() == number })
        activity.onBackPressed()
        // Back on home, the bonus banner shows the settings' share and the new card's points.
        val banner = { activity.home?.view?.findViewById<TextView>(R.id.bonusesBannerText)?.takeIf { it.isShown }?.text?.toString() }
        // The 30% comes from the settings and the 0 bonuses from the fresh card.
        assertTrue(waitUntil { banner() == "Бонусами можно оплатить до 30% заказа, у вас 0 бонусов" })
        // The closed banner must stay closed when home shows again.
        activity.home!!.requireView().findViewById<View>(R.id.bonusesBannerClose).performClick()
        activity.openDrawer().tapEntry(R.id.bonusCardInfo)
        // The card opened from the drawer shows its code image and the same number.
        assertTrue(waitUntil { card()?.findViewById<View>(R.id.codeImage)?.visibility == View.VISIBLE })
        assertEquals(number, card()!!.findViewById<TextView>(R.id.cardNumber).text.toString())
        // Closed, the banner stays closed on the next home view.
        activity.onBackPressed()
        assertTrue(waitUntil { activity.home?.view?.isShown == true })
        // Null means the banner is not shown.
        assertEquals(null, banner())
    }

    @Test
    fun searchThatFindsNothingSendsASuggestion() {
        val search = openSearch()
        // A query that matches no dish, so the suggest view is expected to show.
        search.requireView().findViewById<EditText>(R.id.searchInput).setText("груш")
        val suggest = search.requireView().findViewById<View>(R.id.suggestDish)
        assertTrue(waitUntil { suggest.isShown })
        // Feedbacks are counted first, so the check needs just one more, whatever came before.
        val before = backend.feedbacks().size
        suggest.performClick()
        val dialog = { search.childFragmentManager.findFragmentByTag("search_feedback") as? SearchFeedbackDialog }
        assertTrue(waitUntil { dialog()?.view != null })
        val view = dialog()!!.requireView()
        view.findViewById<EditText>(R.id.feedbackText).setText("Добавьте пиццу с грушей")
        // Sending is enabled once text is entered.
        assertTrue(view.findViewById<View>(R.id.feedbackSendButton).isEnabled)
        view.findViewById<View>(R.id.feedbackSendButton).performClick()
        assertTrue(waitUntil { backend.feedbacks().size == before + 1 })
        assertEquals("Добавьте пиццу с грушей", backend.feedbacks().last().get("message").asString)
        // The dialog is removed once the suggestion is sent.
        assertTrue(waitUntil { dialog() == null })
    }
}

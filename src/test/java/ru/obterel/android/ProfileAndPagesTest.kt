/*
 * Robolectric UI tests that drive the app through AppTest's helpers: each test launches the shell
 * activity, acts on views found by id and polls with waitUntil, because screen changes and backend
 * replies arrive asynchronously. Fragment and view lookups are wrapped in lambdas and re-run on
 * every poll, since navigation replaces the current screen and its views. The test backend is read
 * directly for what was saved, and failNext makes a named endpoint fail once so that error paths
 * can be driven.
 */
package ru.obterel.android

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import ru.obterel.android.view.component.FormInput
import ru.obterel.android.view.fragment.AgreementFragment
import ru.obterel.android.view.fragment.EditProfileFlowFragment

/** The terms page shows the backend's page; a signed-in user renames itself from the drawer and signs out, and the drawer offers «Войти» again. */
class ProfileAndPagesTest : AppTest() {
    @Test
    fun termsPageShowsBackendText() {
        // The login screen's terms link, the login opened from the drawer.
        val activity = launchShell()
        activity.openDrawer().tapEntry(R.id.tvLogin)
        // Re-queried on every poll: the current screen's first child fragment is looked up afresh,
        // because navigation replaces it and a held view would go stale.
        val terms = { activity.screen?.childFragmentManager?.fragments?.firstOrNull()?.view?.findViewById<TextView>(R.id.termsText) }
        // The text is plain at first and becomes a Spanned once the link is applied; clicking
        // before that would find no span.
        assertTrue(waitUntil { terms()?.text is Spanned })
        // The page fails once: its error offers «Повторить», which loads it.
        backend.failNext("info/page/1", 1, 500, "Страница недоступна")
        (terms()!!.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }.onClick(terms()!!)
        // In the error state, the retry is the view with id acceptButton.
        val retry = { (activity.screen as? AgreementFragment)?.view?.findViewById<View>(R.id.acceptButton) }
        assertTrue(waitUntil { retry()?.isShown == true })
        retry()!!.performClick()
        val webView = { (activity.screen as? AgreementFragment)?.view?.findViewById<WebView>(R.id.webView) }
        // ShadowWebView records the last loadData call and stays null until the page's HTML has
        // loaded, so a non-null value marks the successful second attempt.
        assertTrue(waitUntil { webView()?.let { Shadow.extract<ShadowWebView>(it).lastLoadData } != null })
        assertTrue(Shadow.extract<ShadowWebView>(webView()!!).lastLoadData.data.startsWith("<h1>Пользовательское соглашение</h1>"))
        val page = activity.screen!!.requireView()
        // After a successful load only the page itself shows: the error panel, the accept panel
        // and the spinner are all gone.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.pageView).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.errorPanel).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.acceptPanel).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.progress).visibility)
    }

    @Test
    fun profileThatFailedToLoadIsNeitherEditedNorSaved() {
        val phone = "79990002501"
        signIn(phone)
        val activity = launchShell()
        val name = activity.openDrawer().findViewById<TextView>(R.id.tvUserName)
        // The drawer shows digits while the user has no name, which signals that the signed-in
        // state has reached it.
        assertTrue(waitUntil { name.text.any(Char::isDigit) })
        // Only the next profile request fails, with a 500.
        backend.failNext("user/profile", 1, 500, "Профиль недоступен")
        name.performClick()
        val profile = { (activity.screen as? EditProfileFlowFragment)?.view }
        // The failure is told, and the empty form shown.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() != null && profile()?.findViewById<View>(R.id.scrollView)?.visibility == View.VISIBLE })
        // Typing and saving here must not reach the backend, because the profile never loaded.
        profile()!!.findViewById<FormInput>(R.id.firstNameInput).editText.setText("Анна")
        profile()!!.findViewById<View>(R.id.saveButton).performClick()
        // Either a missing name or an explicit JSON null counts as unsaved.
        assertTrue(backend.user(phone)!!.get("name").let { it == null || it.isJsonNull })
    }

    @Test
    fun signedInUserSavesNameAndLogsOut() {
        val phone = "79995550011"
        signIn(phone)

        val activity = launchShell()
        // Kept so that the shell opened by signing out can be told apart from this one by
        // identity.
        val shell = activity.screen
        activity.openDrawer().tapEntry(R.id.tvUserName)
        val profile = { (activity.screen as? EditProfileFlowFragment)?.view }
        // A filled phone field marks the loaded profile, so the edits below work on loaded data.
        assertTrue(waitUntil { profile()?.findViewById<FormInput>(R.id.regPhoneInputLayout)?.text?.isNotEmpty() == true })
        val view = profile()!!
        assertEquals("Не указан", view.findViewById<TextView>(R.id.genderInput).text.toString())
        view.findViewById<FormInput>(R.id.firstNameInput).editText.setText("Анна")
        view.findViewById<View>(R.id.saveButton).performClick()
        // Polls the backend until the saved name appears; a JSON null is skipped so asString is
        // never called on it.
        assertTrue(waitUntil { backend.user(phone)?.get("name")?.takeIf { !it.isJsonNull }?.asString == "Анна" })
        // The app has the saved profile once its progress is gone.
        assertTrue(waitUntil { view.findViewById<View>(R.id.progress).visibility != View.VISIBLE })

        // On this screen the toolbar action signs the user out.
        view.findViewById<View>(R.id.toolbarAction).performClick()
        // Signing out opens a new main shell as the root.
        assertTrue(waitUntil { activity.screen.let { it is MainTabsFragment && it !== shell } })
        // Signing out clears the stored session token.
        assertNull(cache.getToken())
        val drawer = activity.openDrawer()
        // The drawer's login block shows again for the signed-out user.
        assertTrue(waitUntil { drawer.findViewById<View>(R.id.loginBlock).visibility == View.VISIBLE })
    }
}

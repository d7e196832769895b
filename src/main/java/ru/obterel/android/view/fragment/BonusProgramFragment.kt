/*
 * Shows the bonus program screen: the presenter hands a BonusProgram to showProgram, which fills
 * the rules list, an optional day-count banner and a description whose whole text links to the
 * bonus card info page. Dependency injection runs in onCreate before the base class, so the
 * presenter, router and cache exist before Moxy or the view code use them. Tapping the toolbar
 * records in AppCache that the tutorial was shown and makes the main screen the new root.
 */
package ru.obterel.android.view.fragment

import navigation.NavigatorHolder
import navigation.Router
import dev.chrisbanes.insetter.applyInsetter
import adapters.BonusRulesAdapter
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFragment
import base.viewBinding
import di.MainScreensComponent
import entity.BonusProgram
import extensions.inVisible
import injection.ComponentProvider
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import javax.inject.Inject
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.NavigationScreens
import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentBonusProgramBinding
import ru.obterel.android.presenter.BonusProgramPresenter
import spans.LinkSpan
import types.InfoPageType
import views.BonusProgramView

class BonusProgramFragment : BaseFragment(), BonusProgramView,
    ComponentProvider<MainScreensComponent> {

    /**
     * Stays null until initComponent runs, so getComponent throws if it is called before onCreate.
     */
    private var component: MainScreensComponent? = null

    override fun getComponent(): MainScreensComponent = component!!

    override val layoutId: Int
        get() = R.layout.fragment_bonus_program

    @Inject
    override lateinit var holder: NavigatorHolder
    @Inject
    override lateinit var router: Router
    @Inject
    lateinit var cache: AppCache

    /**
     * Lazy and held by the fragment, so one adapter instance is reused if the view is recreated.
     */
    private val adapter: BonusRulesAdapter by lazy { BonusRulesAdapter() }

    @Inject
    @InjectPresenter
    lateinit var presenter: BonusProgramPresenter

    /**
     * Moxy takes the presenter from here, so it returns the injected instance and depends on
     * injection having already run.
     */
    @ProvidePresenter
    fun providePresenter(): BonusProgramPresenter = presenter

    private val binding by viewBinding(FragmentBonusProgramBinding::bind)

    override val containerId: Int
        get() = R.id.container

    private fun initComponent() {
        component = component(MainScreensComponent::class.java)

        component!!.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so that lateinit fields, the presenter above all,
        // are set before base lifecycle code can read them.
        initComponent()
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.recycler.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        binding.recycler.adapter = adapter
        binding.recycler.isNestedScrollingEnabled = false
        // Both views are padded by window insets rather than fixed margins, so content clears the
        // system bars.
        binding.firstRuleIcon.applyInsetter { type(false, true) { padding() } }
        binding.toolbar.applyInsetter { type(false, false, true) { padding() } }

        binding.toolbar.setOnClickListener { handleToolbarClick(it) }
    }

    override fun showProgram(program: BonusProgram) {
        adapter.setItems(program.rules)
        // The banner appears only for 1 to 365 days: with 30 the string gets "30", while 0 or 400
        // hides the title.
        if (program.days in 1..365) {
            binding.title.text = getString(R.string.banner_text, program.days.toString())
        } else {
            binding.title.inVisible()
        }
        // Without LinkMovementMethod the TextView would not pass touches to the LinkSpan, and the
        // title would not be clickable.
        binding.description.movementMethod = LinkMovementMethod.getInstance()
        binding.description.text = createClickableTitle(program.title, program.id)
    }

    /**
     * The span covers 0 to length, so tapping anywhere in the title opens the BONUS_CARD info
     * page, whatever id is passed.
     */
    private fun createClickableTitle(title: String, id: Int) =
        SpannableStringBuilder().apply {
            append(title)
            setSpan(object : LinkSpan() {
                override fun onClick(widget: View) {
                    router.navigateTo(NavigationScreens.infoPage(InfoPageType.BONUS_CARD))
                }
            }, 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }

    /**
     * The tutorial flag is saved first, then the navigation stack is reset with the main screen as
     * root.
     */
    private fun handleToolbarClick(view: View) {
        cache.markTutorialShown()
        router.newRootScreen(NavigationScreens.mainScreen())
    }

    /**
     * A null error is shown as an empty text rather than skipped.
     */
    override fun showErrorMessage(error: String?) =
        messages.MessageHelper.showText(this, error.orEmpty(), android.widget.Toast.LENGTH_SHORT)

    companion object {
    }

}

/*
 * Hosts a departments screen that shows departments either on a map or as a list, with a switcher
 * to move between the two. It owns its own Holder and Router, and its FragmentNavigator places
 * child screens in the container through the child fragment manager. The mode switcher reports the
 * chosen mode to the presenter, which calls back through showDepartments to replace the child
 * screen. Error and progress views are toggled by the presenter, and the retry button asks the
 * presenter to reload.
 */
package ru.obterel.android.view.activity

import mvpview.DepartmentsInfoView
import navigation.Holder
import navigation.Router
import dev.chrisbanes.insetter.applyInsetter
import base.BaseScreenFragment
import base.viewBinding
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import model.DepartmentInfoModel
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.NavigationScreens
import ru.obterel.android.R
import ru.obterel.android.presenter.profile.DepartmentsInfoPresenter
import ru.obterel.android.view.fragment.DepartmentsMapFragment
import ru.obterel.android.databinding.FragmentDepartmentsBinding
import di.HasComponent
import di.DepartmentsMapComponent
import navigation.FragmentNavigator
import theme.ColorPalette

class DepartmentsInfoFlowFragment : BaseScreenFragment(), DepartmentsInfoView, HasComponent<DepartmentsMapComponent> {

    enum class ViewMode {MAP, LIST}

    override val layoutId: Int?
        get() = R.layout.fragment_departments

    override val containerId: Int
        get() = R.id.container

    private val binding by viewBinding(FragmentDepartmentsBinding::bind)

    /**
     * Child navigation is kept per fragment, so this router only drives screens inside the
     * container, not the activity.
     */
    override val holder: Holder = Holder()

    override val router: Router = Router(holder)

    override fun createNavigator() = FragmentNavigator(requireActivity(), activityRouter, containerId, childFragmentManager)

    @Inject
    lateinit var palette: ColorPalette

    private var departmentsComponent: DepartmentsMapComponent? = null

    /**
     * Throws if called before onCreate has built the component.
     */
    override fun getComponent(): DepartmentsMapComponent =
        departmentsComponent!!

    @Inject
    @InjectPresenter
    lateinit var presenter: DepartmentsInfoPresenter

    override fun setErrorVisible(value: Boolean) {
        // GONE rather than INVISIBLE, so a hidden error view takes no layout space.
        binding.errorView.root.visibility = if (value) View.VISIBLE else View.GONE
    }

    override fun setProgressVisible(value: Boolean) {
        binding.progressView.root.visibility = if (value) View.VISIBLE else View.GONE
    }

    override fun showDepartments(type: ViewMode,
                                 departments: List<DepartmentInfoModel>) {
        when (type) {
            // newRootScreen replaces the child stack, so switching modes back and forth never
            // piles up screens to go back through.
            ViewMode.MAP -> router.newRootScreen(NavigationScreens
                    .mapDepartments(departments))
            ViewMode.LIST -> router.newRootScreen(NavigationScreens
                    .listDepartments(departments))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        initComponent()

        // The component is built and injected before super.onCreate, so the presenter and palette
        // are already set when the base class runs. Otherwise reading the lateinit presenter in
        // createPresenter would throw.
        departmentsComponent!!.inject(this)

        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.title.setTitleText(getString(R.string.title_departments_info))
        // The title click acts as the screen's back action.
        binding.title.setOnClickListener(::onTitleClick)

        binding.modeSwitcher.setCheckedBackgroundTintColor(palette
                .color(ColorPalette.Token.CONTROL_COLOR_SECONDARY.key))
        binding.modeSwitcher.setTextColors(ContextCompat.getColor(
                requireContext(), R.color.transparent), palette
                .color(ColorPalette.Token.CONTROL_ON_COLOR_SECONDARY.key))
        // Mode changes reach the presenter only through this listener.
        binding.modeSwitcher.setOnCheckedChangeListener(::onModeChanged)

        binding.errorView.retryButton.setOnClickListener(::onRetryClick)
    }

    override fun setupInsets() {
        super.setupInsets()
        // The title is padded below the status bar and the container above the navigation bar, so
        // neither is drawn under system bars.
        binding.title.applyInsetter {
            type(statusBars = true) {
                padding()
            }
        }
        binding.departmentsContainer.applyInsetter {
            type(navigationBars = true) {
                padding()
            }
        }
    }

    private fun initComponent() {
        departmentsComponent = component(DepartmentsMapComponent::class.java)
    }

    private fun onTitleClick(v: View) {
        val mapFragment = childFragmentManager.findFragmentById(containerId)
        // An open sheet on the map is closed first instead of leaving the screen
        if (presenter.displayType == ViewMode.MAP &&
                mapFragment is DepartmentsMapFragment) {
            if (mapFragment.isSheetOpened) {
                mapFragment.dismissSheet()
                return
            }
        }
        router.exit()
    }

    private fun onModeChanged(group: RadioGroup?, @IdRes checkedId: Int) {
        // If the group is null or has no view with the checked id, the handler returns and the
        // mode stays as it is.
        val button = group?.findViewById<View>(checkedId) ?: return
        // Only a button tagged "MAP" selects the map. Any other tag, including null, selects the
        // list.
        presenter.setDisplayType(if (button.tag == "MAP") {
            ViewMode.MAP
        } else {
            ViewMode.LIST
        })
        group.invalidate()
    }

    private fun onRetryClick(v: View) {
        onRetry()
    }

    fun onRetry() {
        presenter.reload()
    }

    @ProvidePresenter
    fun createPresenter() = presenter

}

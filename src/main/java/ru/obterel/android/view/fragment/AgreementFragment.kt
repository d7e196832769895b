/*
 * Shows an info page, such as an agreement, in a WebView, with a toolbar to go back and panels for
 * errors and acceptance. newInstance stores a page type code and a show-button flag as arguments.
 * createPresenter turns the code into an InfoPageType for the presenter, which then drives the
 * view through showContent, setProgressVisible and setErrorVisible. showContent adds width and
 * color styles to the page HTML and sets dark mode before loading it. The accept button asks the
 * presenter to load the page again, and a toolbar click exits through the router.
 */
package ru.obterel.android.view.fragment

import view.AgreementView
import navigation.Router
import dev.chrisbanes.insetter.applyInsetter
import base.BaseFragment
import base.viewBinding
import entity.InfoPage
import types.InfoPageType
import androidx.core.content.ContextCompat
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import javax.inject.Inject
import kotlin.math.roundToInt
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentAgreementBinding
import ru.obterel.android.presenter.AgreementPresenter
import di.AppComponent
import di.FlowComponent

class AgreementFragment : BaseFragment(), AgreementView {

    private val binding by viewBinding(FragmentAgreementBinding::bind)

    @Inject
    override lateinit var router: Router

    @Inject
    @InjectPresenter
    lateinit var presenter: AgreementPresenter

    fun acceptAgreement() {
        presenter.loadPage()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Uses the flow-level component when the application component is a FlowComponent, and the
        // app-wide one otherwise. Injection runs before super.onCreate so that presenter and
        // router are set before the base class starts.
        if (applicationComponent is FlowComponent) {
            component(FlowComponent::class.java).inject(this)
        } else {
            component(AppComponent::class.java).inject(this)
        }
        super.onCreate(savedInstanceState)
    }

    override val layoutId: Int get() = R.layout.fragment_agreement
    override fun applyWindowInsets() {
        super.applyWindowInsets()
        // The toolbar gets a margin for the status bar inset. pageView gets margins for both the
        // status bar and the navigation bar insets, through two separate insetter calls.
        binding.toolbar.applyInsetter {
            type(statusBars = true, navigationBars = false) {
                margin()
            }
        }
        binding.pageView.applyInsetter {
            type(statusBars = true, navigationBars = false) {
                margin()
            }
        }
        binding.pageView.applyInsetter {
            type(statusBars = false, navigationBars = true) {
                margin()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.toolbar.setOnClickListener { v: View? -> this.onToolbarBackClicked(v) }
        binding.acceptPanel.acceptButton.setOnClickListener { v: View? -> this.onAcceptClicked(v) }
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.pluginState = WebSettings.PluginState.ON
    }

    @ProvidePresenter
    fun createPresenter(): AgreementPresenter {
        // Code 1 is used when the key is absent from the arguments. requireArguments throws if
        // there are no arguments at all.
        val type: InfoPageType = InfoPageType.fromCode(requireArguments().getInt(ARG_AGREEMENT_LINK, 1))
        presenter.infoPageType = type
        return presenter
    }

    override fun showContent(data: InfoPage) {
        // Dark mode is set before loadData, so the page is rendered with the current night
        // setting.
        applyDarkMode()
        binding.webView.settings.builtInZoomControls = true

        val maxSize = buildMaxWidthStyle()
        val colorStyle = buildColorStyle()
        // The style blocks come after the page content, so they appear later in the document than
        // the page's own body rules.
        val pageHtml: String = data.content() + maxSize + "\n" + colorStyle
        binding.webView.loadData(
            pageHtml,
            "text/html; charset=utf-8", "utf-8"
        )
        // The button is shown when there are no arguments at all or show_button is true. When the
        // flag is missing from existing arguments, the button is hidden.
        binding.actionButton.visibility = if (arguments == null || requireArguments().getBoolean(ARG_SHOW_BUTTON, false)) {
            View.VISIBLE
        } else {
            View.GONE
        }
        binding.actionButton.setOnClickListener { v: View? -> this.onActionButtonClicked(v) }
        binding.pageView.visibility = View.VISIBLE
        binding.toolbar.setTitleText(data.title())
    }

    override fun setProgressVisible(value: Boolean) {
        binding.progress.visibility = if (value) View.VISIBLE else View.GONE
    }

    override fun setErrorVisible(value: Boolean) {
        binding.errorPanel.root.visibility = if (value) View.VISIBLE else View.GONE
        // The accept panel follows the error panel. Its button, which reloads the page through
        // acceptAgreement, is therefore visible only while the error is shown.
        binding.acceptPanel.root.visibility = if (value) View.VISIBLE else View.GONE
    }

    private fun onAcceptClicked(v: View?) {
        acceptAgreement()
    }

    private fun onToolbarBackClicked(v: View?) {
        router.exit()
    }

    private fun buildColorStyle(): String {
        val bgColor = ContextCompat.getColor(requireContext(), R.color.background)
        val textColor = ContextCompat.getColor(requireContext(), R.color.text)
        // Builds CSS rgb() with space-separated channels, and alpha is dropped. For example, red
        // 255, green 255 and blue 255 gives rgb(255 255 255).
        val bgColorHtml = "rgb(" + Color.red(bgColor) + " " + Color.green(bgColor) + " " + Color.blue(bgColor) + ")"
        val textColorHtml = "rgb(" + Color.red(textColor) + " " + Color.green(textColor) + " " + Color.blue(textColor) + ")"
        return "<style>body {background-color: $bgColorHtml; color: $textColorHtml;}</style>"
    }

    private fun buildMaxWidthStyle(): String {
        // The width comes from the system display in pixels, is divided by the app's density to
        // get CSS pixels, and then 97.5% of it is kept. For example, 1080 px at density 2.625
        // gives 411.43; times 0.975 that is 401.14, which rounds to 401px.
        val displayWidth: Int = Resources.getSystem().displayMetrics.widthPixels
        val density: Float = resources.displayMetrics.density
        val maxWidth: Double = (displayWidth / density) * 0.975
        val maxSize = "<style>body, table {max-width:" + maxWidth.roundToInt() + "px}</style>"
        return maxSize
    }

    private fun applyDarkMode() {
        // On Android 13 and later, when algorithmic darkening is supported, that setting follows
        // night mode. Otherwise FORCE_DARK, if supported, is switched on or off instead, and if
        // neither feature is supported nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)
        ) {
            // Masking uiMode keeps only the night bits and drops the UI mode type bits.
            val currentNightMode: Int = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            when (currentNightMode) {
                Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                    WebSettingsCompat.setAlgorithmicDarkeningAllowed(binding.webView.settings, false)
                }

                Configuration.UI_MODE_NIGHT_YES -> {
                    WebSettingsCompat.setAlgorithmicDarkeningAllowed(binding.webView.settings, true)
                }
            }
        } else if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            val currentNightMode: Int = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            when (currentNightMode) {
                Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                    WebSettingsCompat.setForceDark(binding.webView.settings, WebSettings.FORCE_DARK_OFF)
                }

                Configuration.UI_MODE_NIGHT_YES -> {
                    WebSettingsCompat.setForceDark(binding.webView.settings, WebSettings.FORCE_DARK_ON)
                }
            }
        }
    }

    private fun onActionButtonClicked(v: View?) {
        onEmptyAction()
    }

    private fun onEmptyAction() {

    }


    companion object {
        private const val ARG_AGREEMENT_LINK = "agreement_link"
        private const val ARG_SHOW_BUTTON = "show_button"

        /**
         * The type is stored as its code and read back in createPresenter through
         * InfoPageType.fromCode.
         */
        fun newInstance(type: InfoPageType, showButton: Boolean): AgreementFragment {
            val bundle = Bundle()
            bundle.putInt(ARG_AGREEMENT_LINK, type.code)
            bundle.putBoolean(ARG_SHOW_BUTTON, showButton)
            val fragment = AgreementFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}

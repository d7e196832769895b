/*
 * Shows a user's bonus card screen: balance, card number, contract, level status, progress toward
 * the level target, a scannable code image and a list of levels. Dagger fills the palette, router
 * and presenter in onCreate, and Moxy gets the presenter through providePresenter, which also
 * passes the fragment's registration flag to it. The presenter then drives the screen through the
 * BonusDetailsView methods. Of these, bindData is the one that ends the shimmer loading state
 * started in onViewCreated. Toolbar and info-button clicks go to the router or back to the
 * presenter.
 */
package ru.obterel.android.view.fragment

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.core.text.inSpans
import androidx.recyclerview.widget.LinearLayoutManager

import dev.chrisbanes.insetter.applyInsetter

import java.lang.ref.WeakReference

import javax.inject.Inject

import kotlin.math.roundToInt

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentBonusDetailsBinding
import di.MainScreensComponent
import settings.BonusCodes
import entity.BonusProgram
import model.User
import navigation.Router
import ru.obterel.android.presenter.BonusDetailsPresenter
import util.AvatarLoader
import view.BonusDetailsView
import ru.obterel.android.view.BonusLevelAdapter
import theme.ColorPalette
import messages.MessageHelper
import util.PriceFormatter
import ru.obterel.android.view.SpacingItemDecoration
import ru.obterel.android.view.TypefaceSpan
import ru.obterel.android.view.applyPalette
import extensions.gone
import extensions.invisible
import extensions.visible
import base.BaseScreenFragment
import base.viewBinding
import ru.obterel.android.view.dialog.BonusProgramInfoDialog

class BonusDetailsFragment: BaseScreenFragment(), BonusDetailsView {

    //region Factory
    companion object Factory {
        /**
         * The flag is stored under the same key that providePresenter reads, so both places must
         * change together.
         */
        fun newInstance(isAfterRegistration: Boolean): BonusDetailsFragment {
            val fragment = BonusDetailsFragment()
            fragment.arguments = bundleOf(
                "pro.arora.mobile.sushishef.ARG_BONUS_DETAILS" to isAfterRegistration
            )
            return fragment
        }
    }
    //endregion

    //region Injections
    @Inject
    lateinit var palette: ColorPalette

    @Inject
    override lateinit var router: Router
    //endregion

    //region Dependencies
    @Inject
    @InjectPresenter
    lateinit var presenter: BonusDetailsPresenter
    //endregion

    private val binding by viewBinding(FragmentBonusDetailsBinding::bind)

    /**
     * Lazy, so the palette is read only after injection in onCreate; building the adapter at
     * property initialisation would touch an uninitialised lateinit.
     */
    private val adapter by lazy { BonusLevelAdapter(palette) }

    //region Fragment lifecycle
    override fun getLayoutRes(): Int? = R.layout.fragment_bonus_details

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before the base onCreate, so providePresenter finds the injected
        // presenter field already set if it is called during that step.
        component(MainScreensComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The content stays invisible behind the shimmer until bindData calls setLoading(false).
        setLoading(true)

        // Bottom navigation-bar padding goes on the content, and status-bar padding goes on the
        // toolbar, so neither is drawn under the system bars.
        binding.parentLayout.applyInsetter {
            type(navigationBars = true) {
                padding()
            }
        }

        binding.toolbar.applyInsetter {
            type(statusBars = true) {
                padding()
            }
        }

        binding.card.applyPalette(palette)

        binding.toolbar.setOnClickListener(this::onCloseClick)
        binding.bonusInfoButton.setOnClickListener(this::onDetailsClick)

        setupRecycler()
    }
    //endregion

    //region Loading state
    private fun setLoading(active: Boolean) {
        if (active) {
            binding.shimmer.layoutShimmer.startShimmer()
            // Invisible rather than gone keeps the content's layout space while the shimmer runs.
            binding.parentLayout.invisible()
        } else {
            binding.shimmer.layoutShimmer.stopShimmer()
            binding.shimmer.layoutShimmer.gone()
            binding.parentLayout.visible()
        }
    }
    //endregion

    //region BonusDetailsView implementation
    override fun bindData(info: User.CardInfo, program: BonusProgram) {
        // Looks the level up by id; with no match the target is null and bindProgress hides the
        // progress bar.
        val level = program.levels
            .firstOrNull { it.id == info.levelId }
        val sumSpent = info.spentSum
        bindCard(info)
        bindStatus(info, program)
        bindProgress(sumSpent, level?.targetSum)
        setLoading(false)
    }

    override fun showCode(url: String?, typeCode: BonusCodes.CodeType) {

        // The load callbacks hold the ImageView only weakly, so they do not keep it alive after
        // the view is gone; if it has been collected, they do nothing.
        val wrapView = WeakReference(this@BonusDetailsFragment.binding.codeImage)

        // Padding is set before loading. NOT_SELECTED hides the view, but a successful load
        // callback still makes it visible again.
        binding.codeImage.applyCodeType(typeCode)
        AvatarLoader.load(binding.codeImage, url,
                { wrapView.get()?.visible() },
                { wrapView.get()?.gone() })

    }

    override fun showPaymentPercent(paymentPercent: Int) {
        // The ruble sign is passed as the second format argument after the percent.
        binding.bonusSecondRule.text = getString(R.string.details_bonus_second_rule, paymentPercent, "\u20bd")
        binding.bonusSecondRule.visible()
    }

    override fun showNameToast(name: String) {
        val msg = getString(R.string.details_user_name_template, name)
        MessageHelper.showText(this, msg, Toast.LENGTH_SHORT)
    }

    override fun showBonusProgramInfo(bonusProgram: BonusProgram, paymentPercent: Int) {
        BonusProgramInfoDialog.newInstance(bonusProgram, paymentPercent)
            .show(childFragmentManager, "BonusProgramInfoDialog.TAG")
    }
    /**
     * A null error becomes an empty-text toast.
     */
    override fun showErrorMessage(error: String?) = MessageHelper.showText(this, error.orEmpty(), Toast.LENGTH_SHORT)
    //endregion

    //region Private implementation
    private fun bindCard(card: User.CardInfo) {
        // The balance arrives as a string; null or anything toIntOrNull rejects (e.g. "12.5")
        // shows as 0.
        val balance = card.balance?.toIntOrNull() ?: 0

        binding.balance.text = PriceFormatter.formatBonus(balance)

        binding.cardNumber.text = card.cardNumber
        binding.contract.text = getString(R.string.details_legal_entity_contract, card.contractNumber.toString())

    }

    private fun bindStatus(card: User.CardInfo, program: BonusProgram) {
        // With an empty levels list both firstOrNull and lastOrNull are null, so the non-null
        // check below keeps that case from counting as the highest level.
        val cardInfoLevel = program.levels
            .firstOrNull { it.id == card.levelId }
        // The highest level is the last one in the program
        val isSuperStatus = cardInfoLevel == program.levels.lastOrNull() && cardInfoLevel != null
        val sumSpent = card.spentSum
        val sumToNextLevel = cardInfoLevel?.targetSum
        when {
            sumToNextLevel != null -> {
                with(binding.statusCount) {
                    // Once spending exceeds the target, only the target is shown; otherwise both
                    // figures are shown, e.g. spent 3000 of 5000. Equal sums take the progress
                    // branch.
                    if (sumSpent > sumToNextLevel) {
                        text = getString(R.string.details_level_status_template, PriceFormatter.format(sumToNextLevel))
                    } else {
                        text = getString(
                            R.string.details_level_progress_template,
                            PriceFormatter.format(sumSpent),
                            PriceFormatter.format(sumToNextLevel)
                        )
                    }
                    visible()
                }
                with(binding.tillNextStatus) {
                    // The highest level wins even when its target is exceeded. At lower levels an
                    // exceeded target hides the hint, and spending at or below the target shows
                    // nextLevelSum.
                    when {
                        isSuperStatus -> {
                            text = getString(R.string.details_reached_highest_level)
                            visible()
                        }
                        sumToNextLevel < sumSpent -> {
                            gone()
                        }
                        else -> {
                            text = formatNextLevel(card.nextLevelSum)
                            visible()
                        }
                    }
                }
            }
            else -> {
                // No matching level: both status lines are hidden.
                with(binding.statusCount) {
                    gone()
                }
                with(binding.tillNextStatus) {
                    gone()
                }
            }
        }
    }

    private fun bindProgress(sumSpent: Float, sumToNextLevel: Float?) {
        if (sumToNextLevel != null) {
            // Both bounds are rounded and progress is clamped to max, e.g. target 4999.6 gives max
            // 5000, and spent 5200 shows as 5000.
            val maxProgress = sumToNextLevel.roundToInt()
            binding.progressBar.also {
                it.max = maxProgress
                it.progress =
                    if (sumSpent > sumToNextLevel) maxProgress
                    else sumSpent.roundToInt()
                it.visible()
            }
        } else {
            binding.progressBar.gone()
        }
    }

    /**
     * Builds the description, a space and then the formatted amount in Roboto Regular through
     * TypefaceSpan. The result is wrapped in an immutable SpannedString.
     */
    private fun formatNextLevel(sumToNextLevel: Float): SpannedString {
        val ruble = PriceFormatter.format(sumToNextLevel)
        val rubleDesc = getString(R.string.details_bonus_ruble_increase_desc)
        val rubleFont = ResourcesCompat.getFont(requireContext(), R.font.roboto_regular)

        val spanBuilder = SpannableStringBuilder()

        spanBuilder.append(rubleDesc)
        spanBuilder.append(" ")
        spanBuilder.inSpans(TypefaceSpan(rubleFont)) {
            append(ruble)
        }

        return SpannedString(spanBuilder)
    }

    private fun setupRecycler() {
        with(binding.levelsList) {
            layoutManager = LinearLayoutManager(context)
            // The qualifier is needed because inside with(RecyclerView) a bare adapter means the
            // RecyclerView's own property.
            adapter = this@BonusDetailsFragment.adapter
            // Adds spacing between level items, taken from the space_8 dimension.
            addItemDecoration(SpacingItemDecoration(
                    resources.getDimensionPixelOffset(R.dimen.space_8)
            ))
        }
    }

    private fun onCloseClick(v: View) {
        router.exit()
    }

    private fun onDetailsClick(v: View) {
        presenter.showPaymentDetails()
    }

    /**
     * A QR code fills the view with no padding, while a barcode gets space_16 padding on every
     * side.
     */
    private fun ImageView.applyCodeType(codeType: BonusCodes.CodeType) {
        when (codeType) {
            BonusCodes.CodeType.QR_CODE -> {
                setPadding(0, 0, 0, 0)
            }
            BonusCodes.CodeType.BAR_CODE -> {
                val padding = resources.getDimensionPixelOffset(R.dimen.space_16)
                setPadding(padding, padding, padding, padding)
            }
            BonusCodes.CodeType.NOT_SELECTED -> {
                gone()
            }
        }
    }
    //endregion

    //region Presenters
    @ProvidePresenter
    fun providePresenter(): BonusDetailsPresenter {
        // Without arguments, loadUserOnDemand is never called, but the presenter is still
        // returned.
        arguments?.let {
            val isAfterRegistration = it.getBoolean("pro.arora.mobile.sushishef.ARG_BONUS_DETAILS")
            presenter.loadUserOnDemand(isAfterRegistration)
        }
        return presenter
    }
    //endregion
}

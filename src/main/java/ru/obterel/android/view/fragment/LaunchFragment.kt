/*
 * Plays the launch logo animation and routes to the first real screen. Once the view exists, the
 * logo appears through a circular reveal plus a zoom-in, and the end of the zoom-in calls
 * presenter.checkSettings. The LaunchView callbacks then pick a destination. Main and delivery
 * first play the reverse animation and replace the root through appRouter, programs replaces it
 * through router at once, and the exit dialog finishes the activity. Rx work is collected in
 * disposables, which the binding cleanup disposes.
 */
package ru.obterel.android.view.fragment

import views.LaunchView
import navigation.Router
import base.BaseScreenFragment
import ui.viewBindingWithCleanup
import schedulers.MainThreadSchedulers
import ru.obterel.android.NavigationScreens
import ru.obterel.android.R
import ru.obterel.android.presenter.LaunchPresenter
import ru.obterel.android.databinding.FragmentLaunchBinding
import di.LaunchComponent
import theme.ColorPalette
import utils.UpdateNotices
import android.animation.Animator
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AlertDialog
import io.reactivex.Completable
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.math.max
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

class LaunchFragment : BaseScreenFragment(), LaunchView {

    @Inject
    @InjectPresenter
    lateinit var presenter: LaunchPresenter

    @Inject
    override lateinit var router: Router
    @Inject
    lateinit var colorPalette: ColorPalette
    @Inject
    lateinit var appRouter: Router

    /**
     * Ties disposal of disposables, including the logo subscription made in onViewCreated, to the
     * binding's teardown.
     */
    private val binding: FragmentLaunchBinding by viewBindingWithCleanup(FragmentLaunchBinding::bind, doOnDestroy = {
        if (!disposables.isDisposed) disposables.dispose()
    })

    private fun animateLogoIn() {
        // The reveal is centred on the logo, and its radius is the longer side, which always
        // reaches the corners: for 400×300 the centre is (200,150), the radius 400 and the half
        // diagonal only 250.
        val cx = binding.logoLayout.width / 2
        val cy = binding.logoLayout.height / 2
        val finalRadius = max(binding.logoLayout.width, binding.logoLayout.height).toFloat()

        val logoViewAnimator =
            ViewAnimationUtils.createCircularReveal(binding.logoLayout, cx, cy, 0f, finalRadius)
        logoViewAnimator.duration = 600

        binding.logoLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.intro_zoom_in).apply {
            // The reveal is not started here: the listener starts it when the zoom-in starts, so
            // both run together, and the end of the zoom-in triggers the settings check.
            setAnimationListener(LogoInAnimationListener(logoViewAnimator, this@LaunchFragment))
        })
        binding.logoLayout.visibility = View.VISIBLE
    }

    private fun animateLogoOut(endAnimation: () -> Unit) {
        val cx = binding.logoLayout.width / 2
        val cy = binding.logoLayout.height / 2
        val initialRadius = max(binding.logoLayout.width, binding.logoLayout.height).toFloat()

        val logoViewAnimator =
            ViewAnimationUtils.createCircularReveal(binding.logoLayout, cx, cy, initialRadius, 0f)
        logoViewAnimator.duration = 600
        // Unlike the intro, the shrinking reveal starts at once, alongside the fast zoom-out.
        logoViewAnimator.start()

        binding.logoLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.intro_zoom_out_fast).apply {
            setAnimationListener(LogoOutAnimationListener(endAnimation, this@LaunchFragment))
        })
    }

    override fun getLayoutRes(): Int = R.layout.fragment_launch

    override fun openDelivery() {
        animateLogoOut {
            // Without a city name the route goes through a named screen carrying "delivery" and
            // this fragment's canonical name, or an empty string if that is null; otherwise the
            // delivery screen opens directly.
            if (getCityInfo().cityName.isNullOrEmpty())
                appRouter.newRootScreen(NavigationScreens.namedScreen("delivery", false, true,
                    LaunchFragment::class.java.canonicalName ?: ""))
            else
                appRouter.newRootScreen(NavigationScreens.deliveryScreen())
        }
    }

    override fun showPrograms(hasReferralProgram: Boolean, hasBonusProgram: Boolean) {

        // Unlike openMain and openDelivery, this uses router rather than appRouter and plays no
        // logo-out animation.
        router.newRootScreen(
            NavigationScreens.programsScreen(
                hasReferralProgram,
                hasBonusProgram
            )
        )
    }

    override fun openMain() {
        animateLogoOut {
            if (getCityInfo().cityName.isNullOrEmpty())
                appRouter.newRootScreen(NavigationScreens.namedScreen("main", false, true,
                    LaunchFragment::class.java.canonicalName ?: ""))
            else
                appRouter.newRootScreen(NavigationScreens.mainScreen())
        }
    }

    override fun showExitDialog() {
        AlertDialog.Builder(requireContext()).apply {
            setMessage(getString(R.string.exit_question))
            // Both buttons finish the activity; the positive one first clears all UpdateNotices.
            setNegativeButton(R.string.cancel) { dialogInterface, which -> onExitClicked(dialogInterface, which) }
            setPositiveButton(R.string.delete_all) { dialogInterface, which ->
                onClearAndExitClicked(
                    dialogInterface,
                    which
                )
            }
        }.create().apply {
            // AlertDialog buttons exist only after the dialog is shown, so the negative button is
            // recoloured red from the show listener.
            setOnShowListener { onDialogShown(this, it) }
            show()
        }
    }

    private fun onExitClicked(dialog: DialogInterface, which: Int) {
        requireActivity().finish()
    }

    private fun onClearAndExitClicked(dialog: DialogInterface, which: Int) {
        with(requireContext()) {
            UpdateNotices.clearAll(this)
        }
        requireActivity().finish()
    }

    private fun onDialogShown(dialog: AlertDialog, dialogInterface: DialogInterface) {
        with(dialog.getButton(AlertDialog.BUTTON_NEGATIVE)) {
            setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.red))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Back is disabled, and the component injects the presenter, routers and palette before
        // super.onCreate, so the lateinit fields are set before the base class starts.
        setBackEnabled(false)
        component(LaunchComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // animateLogoIn runs once the Completable is subscribed on the main-thread scheduler;
        // keeping the subscription in disposables lets the binding cleanup cancel it.
        Completable.fromCallable {
            animateLogoIn()
        }
            .subscribeOn(MainThreadSchedulers.mainThread())
            .observeOn(MainThreadSchedulers.mainThread())
            .delay(300, TimeUnit.MILLISECONDS)
            .subscribe()
            .also { disposables.add(it) }
    }

    @ProvidePresenter
    fun createPresenter() = presenter

    private class LogoInAnimationListener(
        val animator: Animator,
        val fragment: LaunchFragment
    ) :
        Animation.AnimationListener {

        /**
         * Only here, after the zoom-in has finished, does the launch flow continue into the
         * presenter.
         */
        override fun onAnimationEnd(animation: Animation) {
            fragment.presenter.checkSettings()
        }

        override fun onAnimationStart(animation: Animation) {
            animator.start()
        }

        override fun onAnimationRepeat(animation: Animation) {}

    }

    private class LogoOutAnimationListener(
        val endAnimation: () -> Unit,
        val fragment: LaunchFragment
    ) :
        Animation.AnimationListener {

        override fun onAnimationEnd(animation: Animation) {
            // The destination is opened before the logo is hidden.
            endAnimation()
            fragment.binding.logoLayout.visibility = View.GONE
        }

        override fun onAnimationStart(animation: Animation) {

        }

        override fun onAnimationRepeat(animation: Animation) {}

    }
}

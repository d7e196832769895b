/*
 * Hosts the phone screen as a child fragment and passes the single result of the login on to its
 * parent fragment manager before closing itself.
 */
package ru.obterel.android.view.fragment

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import base.BaseFragment
import ru.obterel.android.R

/**
 * The login flow: the phone screen inside, the code screen opened over it by the activity's router.
 * Whichever of them answers under [SmsFragment.REQUEST_KEY] (code confirmed, or skipped) ends the
 * flow: the answer goes on under [REQUEST_KEY] with the screen that asked for the login in
 * [ARG_SCREEN], and the flow leaves the back stack.
 */
class LoginFlowFragment : BaseFragment() {
    override val layoutId: Int get() = R.layout.fragment_login_flow

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The skip button answers in this flow's fragments, the code screen in the activity's.
        childFragmentManager.setFragmentResultListener(SmsFragment.REQUEST_KEY, this) { _, result -> finish(result) }
        // This listener is tied to the activity's lifecycle, so it would outlive the flow;
        // onDestroy clears it. A later listener for the same key on that manager replaces it.
        parentFragmentManager.setFragmentResultListener(SmsFragment.REQUEST_KEY, requireActivity()) { _, result -> finish(result) }
        // Runs only on first creation. After recreation the child manager restores the phone
        // screen itself, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.loginFlowContainer, LoginFromCartFragment.newInstance(true, false))
                .commit()
        }
    }

    private fun finish(result: Bundle) {
        // The incoming bundle is changed in place. For a flow opened with newInstance("cart"), the
        // forwarded result carries ARG_SCREEN = "cart" next to the answer's own keys.
        result.putString(ARG_SCREEN, requireArguments().getString(ARG_SCREEN))
        parentFragmentManager.setFragmentResult(REQUEST_KEY, result)
        // The result is set before the pop. The fragment manager keeps a result that has no
        // listener yet until one is set.
        parentFragmentManager.popBackStack(SCREEN_KEY, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    override fun onDestroy() {
        parentFragmentManager.clearFragmentResultListener(SmsFragment.REQUEST_KEY)
        super.onDestroy()
    }

    companion object {
        const val REQUEST_KEY = "pro.arora.mobile.sushishef.LoginFlowFragment.REQUEST_KEY"
        const val ARG_SCREEN = "pro.arora.mobile.sushishef.LoginFlowFragment.ARG_SCREEN"

        /** The flow's key on the router's back stack. */
        const val SCREEN_KEY = "authorization"

        /** [targetScreen]: what to go on with after the login ("login", "cart", "chat", "login_from_banners"). */
        fun newInstance(targetScreen: String) = LoginFlowFragment().apply {
            arguments = bundleOf(ARG_SCREEN to targetScreen)
        }
    }
}

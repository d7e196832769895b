/*
 * Shows and hides the bonus banner on the screen that owns the view the holder is built with.
 */
package bonuses

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.findFragment
import ru.obterel.android.R

/**
 * The banner of the bonus program on the home screen. [root] is the screen's first view; the banner is looked up in
 * its current one, made anew each time the user comes back to the screen.
 */
class BonusesHolder(root: View) {
    /**
     * findFragment throws if root is not inside a fragment's view.
     */
    private val screen: Fragment = root.findFragment()
    /**
     * These are getters rather than fields, so each call finds the views in the screen's current
     * view.
     */
    private val banner: View get() = screen.requireView().findViewById(R.id.bonusesBanner)
    private val text: TextView get() = screen.requireView().findViewById(R.id.bonusesBannerText)
    private val close: View get() = screen.requireView().findViewById(R.id.bonusesBannerClose)

    fun bind(bonusesPercent: Int, sizeOfBonuses: Int) {
        text.text = text.context.getString(R.string.home_bonuses_banner, bonusesPercent, sizeOfBonuses)
        // bind only shows the banner, so a banner that was closed comes back on the next bind.
        banner.visibility = View.VISIBLE
    }

    fun setOnCloseClick(onClose: () -> Unit) {
        close.setOnClickListener {
            banner.visibility = View.GONE
            onClose()
        }
    }
}

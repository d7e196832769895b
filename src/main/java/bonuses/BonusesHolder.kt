package bonuses

import android.view.View
import android.widget.TextView
import ru.obterel.android.R

/** The banner of the bonus program on the home screen. */
class BonusesHolder(root: View) {
    private val banner: View = root.findViewById(R.id.bonusesBanner)
    private val text: TextView = root.findViewById(R.id.bonusesBannerText)
    private val close: View = root.findViewById(R.id.bonusesBannerClose)

    fun bind(bonusesPercent: Int, sizeOfBonuses: Int) {
        text.text = text.context.getString(R.string.home_bonuses_banner, bonusesPercent, sizeOfBonuses)
        banner.visibility = View.VISIBLE
    }

    fun setOnCloseClick(onClose: () -> Unit) {
        close.setOnClickListener {
            banner.visibility = View.GONE
            onClose()
        }
    }
}

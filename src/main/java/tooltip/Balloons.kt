package tooltip

import android.view.View
import com.skydoves.balloon.Balloon

/** Shows the [balloon] under this view. */
fun View.showBalloon(balloon: Balloon) = balloon.showAlignBottom(this)

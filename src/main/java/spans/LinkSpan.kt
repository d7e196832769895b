package spans

import android.text.style.ClickableSpan

/** A tappable stretch of text; the subclass says what a tap does. */
abstract class LinkSpan : ClickableSpan()

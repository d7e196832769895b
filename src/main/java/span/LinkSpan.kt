/*
 * Makes a ClickableSpan that keeps the link colour but drops the underline. The subclass still
 * defines onClick.
 */
package span

import android.text.TextPaint
import android.text.style.ClickableSpan

/** A clickable piece of text drawn as a link without the underline. */
abstract class LinkSpan : ClickableSpan() {
    override fun updateDrawState(ds: TextPaint) {
        // ClickableSpan's own updateDrawState applies the link colour and turns the underline on.
        // Calling it first lets the next line switch the underline off again.
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }
}

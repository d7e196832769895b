// Stands in for the phone-mask library (ru.tinkoff.decoro: MaskImpl, PredefinedSlots, FormatWatcher,
// MaskFormatWatcher), which is not served here: a small working mask of digit slots and fixed
// characters that formats a phone number as the user types. Only the members the app calls.
package ru.tinkoff.decoro

import ru.tinkoff.decoro.slots.Slot

/** A mask of slots: digit slots take input, the others are fixed characters shown between digits. */
class MaskImpl(private val slots: Array<Slot>, private val terminated: Boolean) {
    private var digits = ""
    private var hideHardcodedHead = false
    private val capacity = slots.count { it.isInput }

    /** The fixed digits before the first input slot ("7" of "+7 (___)"). */
    private val headDigits = slots.takeWhile { !it.isInput }.mapNotNull { it.value }.filter(Char::isDigit).joinToString("")

    fun setHideHardcodedHead(hide: Boolean) {
        hideHardcodedHead = hide
    }

    /** Puts [text] before the digits already entered; a leading copy of the fixed head ("+7…") is not taken twice. */
    fun insertFront(text: CharSequence?) {
        fill((text ?: "").toString() + digits)
    }

    internal fun fill(text: CharSequence) {
        var d = text.filter(Char::isDigit).toString()
        if (headDigits.isNotEmpty() && d.startsWith(headDigits) &&
            (text.trimStart().startsWith("+") || d.length > capacity)
        ) d = d.substring(headDigits.length)
        digits = if (terminated) d.take(capacity) else d
    }

    /** The slots filled so far, fixed characters up to the last digit entered. */
    override fun toString(): String {
        if (digits.isEmpty() && hideHardcodedHead) return ""
        val out = StringBuilder()
        var next = 0
        for (slot in slots) {
            if (slot.isInput) {
                if (next == digits.length) break
                out.append(digits[next++])
            } else {
                if (next == digits.length && next > 0) break
                out.append(slot.value)
            }
        }
        return out.toString()
    }

    /** The entered digits after the fixed non-decorative characters, e.g. "+79991234567". */
    fun toUnformattedString(): String =
        slots.takeWhile { !it.isInput }.filter { !it.decoration }.mapNotNull { it.value }.joinToString("") + digits

    companion object {
        @JvmStatic
        fun createTerminated(slots: Array<Slot>): MaskImpl = MaskImpl(slots, true)
    }
}

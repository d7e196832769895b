// Stands in for the phone-mask library's slots (ru.tinkoff.decoro.slots); see ../Decoro.kt.
package ru.tinkoff.decoro.slots

/** One position of a mask: a digit input ([value] null) or a fixed character, decorative or not. */
class Slot(val value: Char?, val decoration: Boolean = false) {
    val isInput: Boolean get() = value == null
}

object PredefinedSlots {
    /** "+7 (___) ___-__-__" */
    @JvmField
    val RUS_PHONE_NUMBER: Array<Slot> = "+7 (___) ___-__-__".map { c ->
        when (c) {
            '_' -> Slot(null)
            '+', '7' -> Slot(c)
            else -> Slot(c, decoration = true)
        }
    }.toTypedArray()
}

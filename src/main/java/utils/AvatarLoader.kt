package utils

import ru.tinkoff.decoro.slots.PredefinedSlots
import ru.tinkoff.decoro.slots.Slot

object AvatarLoader {
    /** The mask of the phone fields: a Russian number, "+7 (___) ___-__-__". */
    fun phoneMask(): Array<Slot> = PredefinedSlots.RUS_PHONE_NUMBER
}

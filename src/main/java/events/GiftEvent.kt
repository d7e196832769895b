/*
 * Gift counter taps. The subclass gives the direction, and id names the gift.
 */
package events

/** A tap on a gift's counter. */
sealed class GiftEvent(val id: Int) {
    class Increment(id: Int) : GiftEvent(id)
    class Decrement(id: Int) : GiftEvent(id)
}

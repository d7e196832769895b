/*
 * Counter taps in an additions group. The subclass tells increment from decrement, and the fields
 * name the item.
 */
package events

/** A tap on an addition's counter: [id] of the item in the group [groupId]. */
sealed class CounterEvent(val groupId: String, val id: Int) {
    class Increment(groupId: String, id: Int) : CounterEvent(groupId, id)
    class Decrement(groupId: String, id: Int) : CounterEvent(groupId, id)
}

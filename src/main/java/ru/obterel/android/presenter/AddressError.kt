/*
 * The reasons an address form can be refused, one per missing or required field.
 */
package ru.obterel.android.presenter

/** What keeps a saved address from being saved. */
enum class AddressError {
    StreetMissing,
    HouseMissing,
    FlatRequired,
    CommentRequired
}

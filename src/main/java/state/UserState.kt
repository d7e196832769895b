/*
 * Models whether a user is logged in as either a single Unauthorized object or an Authorized value
 * that carries the User.
 */
package state

import model.User

sealed class UserState {
    object Unauthorized : UserState()

    data class Authorized(val user: User) : UserState()
}

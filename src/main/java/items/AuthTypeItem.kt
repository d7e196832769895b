package items

import auth.AuthType

/** One auth type on the login screen; [id] is the type's ordinal. */
data class AuthTypeItem(val id: Int, val type: AuthType, var selected: Boolean)

package nl.evsator.app

import nl.evsator.app.data.DjInfo
import nl.evsator.app.data.UserInfo

/** Een sessie kan een luisteraar zijn (user), een DJ, of beide. */
data class Account(
    val user: UserInfo? = null,
    val dj: DjInfo? = null,
    val checked: Boolean = false,
)

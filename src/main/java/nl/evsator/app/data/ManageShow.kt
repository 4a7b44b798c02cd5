package nl.evsator.app.data

import kotlinx.serialization.Serializable

/** Show-schedule entry. */
@Serializable
data class ManageShow(
    val id: Int,
    val weekday: Int,
    val start: String,
    val end: String,
    val title: String,
    val host: String? = null,
    val description: String? = null,
)

package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Auth models ──────────────────────────────────────────────────────────────

@Serializable
data class AuthResponse(
    val ok: Boolean = false,
    val error: String? = null,
    @SerialName("need_2fa") val need2fa: Boolean = false,
    val user: UserInfo? = null,
    val dj: DjInfo? = null,
    @SerialName("dj_token") val djToken: String? = null,
    @SerialName("remember_supported") val rememberSupported: Boolean = true
)

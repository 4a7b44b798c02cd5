package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Bewerken van de station-gegevens + notificatie-keuzes.
@Serializable
data class ManageEdit(
    val name: String = "",
    @SerialName("base_url") val baseUrl: String = "",
    @SerialName("website_url") val websiteUrl: String = "",
    @SerialName("request_url") val requestUrl: String = "",
    @SerialName("phone_number") val phoneNumber: String = "",
    @SerialName("vote_url") val voteUrl: String = "",
    @SerialName("fm_frequency") val fmFrequency: String = "",
    val city: String = "",
    val about: String = "",
    val categories: List<String> = emptyList(),
    @SerialName("all_categories") val allCategories: List<RegCategory> = emptyList(),
    @SerialName("max_categories") val maxCategories: Int = 3,
    @SerialName("logo_url") val logoUrl: String? = null,
    @SerialName("notify_offline") val notifyOffline: Boolean = false,
    @SerialName("email_allowed") val emailAllowed: Boolean = false,
)

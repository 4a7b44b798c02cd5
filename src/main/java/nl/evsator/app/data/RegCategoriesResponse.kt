package nl.evsator.app.data

import kotlinx.serialization.Serializable

/** Response: `{ok, categories: [...]}`. */
@Serializable
data class RegCategoriesResponse(
    val ok: Boolean = false,
    val categories: List<RegCategory> = emptyList(),
)

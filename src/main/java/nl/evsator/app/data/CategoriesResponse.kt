/*
 * Wraps a category list response; absent keys decode as false and an empty list.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CategoriesResponse(
    val ok: Boolean = false,
    val categories: List<Category> = emptyList()
)

/*
 * Bundles the listening streak, today's listening flag and badges; the defaults give an empty
 * state.
 */
package nl.evsator.app.data

data class BadgeState(
    val streak: Int = 0,
    val listenedToday: Boolean = false,
    val badges: List<Badge> = emptyList(),
)

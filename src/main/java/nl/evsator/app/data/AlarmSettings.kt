/*
 * Holds an alarm's on flag, time of day, day numbers and optional station.
 */
package nl.evsator.app.data

data class AlarmSettings(
    val enabled: Boolean = false,
    val hour: Int = 7,
    val minute: Int = 30,
    val days: Set<Int> = setOf(1, 2, 3, 4, 5),
    val stationId: Int? = null,
    val stationName: String? = null,
)

/*
 * Draws one guide-list row by position: it takes the show at the given index and shows it with the
 * current time, its bell state, and actions to toggle the bell or open its station.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State

import nl.evsator.app.data.ScheduleShow

/**
 * Rij per index uit [items]: zoals [GuideShowItem], met bel-status en open-actie
 * voor de show op die positie.
 */
class GuideItemContent(
    private val items: List<ScheduleShow>,
    private val toggleBell: (ScheduleShow, Int?, String) -> Unit,
    private val onOpen: (Int?) -> Unit,
    private val nowSec: MutableLongState,
    private val bells: State<Set<Int>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // Reading nowSec and bells here makes the row redraw when either changes; a missing
        // station name is passed to toggleBell as an empty string.
        ShowRow(
            s,
            nowSec.longValue,
            s.id in bells.value,
            { toggleBell(s, s.stationId, s.stationName ?: "") },
            true,
        ) { onOpen(s.stationId) }
    }
}

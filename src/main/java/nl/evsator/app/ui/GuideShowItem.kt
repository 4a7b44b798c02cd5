package nl.evsator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State

import nl.evsator.app.data.ScheduleShow

/**
 * Rij voor één show: toont de huidige tijd uit [nowSec] en of de bel voor deze show
 * aan staat volgens [bells]; de bel-knop roept [toggleBell] aan, openen roept [onOpen]
 * aan met het station van de show.
 */
class GuideShowItem(
    private val s: ScheduleShow,
    private val toggleBell: (ScheduleShow, Int?, String) -> Unit,
    private val onOpen: (Int?) -> Unit,
    private val nowSec: MutableLongState,
    private val bells: State<Set<Int>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading both states here makes this row recompose on every clock tick and bell change; a
        // missing station name reaches toggleBell as "".
        ShowRow(
            s,
            nowSec.longValue,
            s.id in bells.value,
            { toggleBell(s, s.stationId, s.stationName ?: "") },
            true,
        ) { onOpen(s.stationId) }
    }
}

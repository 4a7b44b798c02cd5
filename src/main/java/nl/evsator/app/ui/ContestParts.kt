/*
 * Builds the parts of the station contest list: a banner for the previous period's winner, the
 * standings header, one row per station with a vote button, and loading, error and empty items.
 * The parts hold no state. The caller passes rank, entry and the remaining lock time in minutes,
 * and gets taps back through the onClick, onVote and onRetry callbacks. Each row turns the lock
 * time into both the vote button's enabled state and its label.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.ContestEntry
import nl.evsator.app.data.ContestWinner
import nl.evsator.app.i18n.L

/** Winnaar van de vorige periode; tikken opent het station. */
@Composable
fun WinnerBanner(winner: ContestWinner, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = StColors.gold.copy(alpha = 0.12f),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            StationLogo(winner.logoUrl, winner.name, 48.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A null period becomes an empty string, so the label then ends right after the
                // trophy text.
                Text(L.t("🏆 Winnaar {0}", winner.period ?: ""), color = StColors.gold,
                    style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                Text(winner.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(L.t("{0} stemmen", winner.votes), color = StColors.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
fun LoadingItem() {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = StColors.teal)
    }
}

@Composable
fun ErrorItem(msg: String, onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        CenterMessage(msg)
        TextButton(onClick = onRetry) { Text(L.t("Opnieuw proberen")) }
    }
}

@Composable
fun EmptyStandings() = CenterMessage(L.t("Nog geen stemmen in deze periode. Wees de eerste!"))

@Composable
fun StandingsHeader() {
    Text(
        L.t("Tussenstand"),
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

/** Eén regel in de stand: plaats, logo, naam, stemmen en de stemknop (of de resterende wachttijd). */
@Composable
fun ContestRow(rank: Int, station: ContestEntry, lockMinutes: Long, onClick: () -> Unit, onVote: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The rank sits right-aligned in a fixed 28dp column so names line up across rows. Places
        // 1 to 3 are gold.
        Text(
            "$rank",
            modifier = Modifier.width(28.dp),
            color = if (rank <= 3) StColors.gold else StColors.muted,
            fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.End,
        )
        Spacer(Modifier.width(10.dp))
        StationLogo(station.logoUrl, station.name, 44.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the name all the width that is left, which keeps the vote pill and
        // button at the row's end.
        Text(station.name, modifier = Modifier.weight(1f).marquee(), fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis, maxLines = 1)
        Pill(station.votes.toString(), StColors.tealLight, StColors.teal.copy(alpha = 0.12f))
        // Voting is possible only when lockMinutes is zero or negative.
        TextButton(onClick = onVote, enabled = lockMinutes <= 0) {
            Text(
                when {
                    lockMinutes <= 0 -> L.t("👍 Stem")
                    lockMinutes >= 60 -> L.t("over {0} u {1}", lockMinutes / 60, lockMinutes % 60)
                    else -> L.t("over {0} min", lockMinutes)
                }
            )
        }
    }
}

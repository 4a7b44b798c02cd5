/*
 * Builds a card that summarises listener counts from a ListenerHistory: a title, a line with peak,
 * average and online share, and then either a sparkline on a Canvas or a short fallback message.
 * Every figure comes from the nullable list history.listeners, where a null slot counts as offline
 * and breaks the line into separate segments. Each segment is drawn as a fading teal fill with a
 * rounded stroke on top. Under the chart, the first history label sits on the left and "nu" on the
 * right. All visible strings go through L.t, which fills the {0}..{2} placeholders in order.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.ListenerHistory
import nl.evsator.app.i18n.L

// Spark-line van de luisteraars over de afgelopen 24 uur (lijn met een
// lichte vulling eronder); gaten in de reeks onderbreken de lijn.
@Composable
fun ListenerChart(history: ListenerHistory, modifier: Modifier = Modifier) {
    val vals = history.listeners
    val present = vals.filterNotNull()
    // An empty or all-null list gives 0, which also turns the chart off in the check below.
    val maxVal = present.maxOrNull() ?: 0
    // The mean of the non-null values is truncated, so [3, null, 4] gives 3.5 and shows 3.
    val avg = if (present.isEmpty()) 0 else present.average().toInt()
    // Integer division truncates: 2 present slots out of 3 gives 200 / 3 = 66.
    val onlinePct = if (vals.isEmpty()) 0 else (vals.count { it != null } * 100 / vals.size)

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = cardColor(),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(
                L.t("Luisteraars, laatste 24 uur"),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            Row(
                Modifier.padding(top = 2.dp, bottom = 10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    L.t("Piek {0} · gemiddeld {1} · {2}% online", maxVal, avg, onlinePct),
                    color = StColors.Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // At least two slots are needed so that xAt never divides by zero, and a zero peak
            // leaves nothing to scale.
            if (vals.size >= 2 && maxVal != 0) {
                Canvas(modifier = Modifier.fillMaxWidth().height(110.dp)) {
                    val w = size.width
                    val h = size.height
                    val pad = 6f
                    val minV = 0f
                    // The y scale starts at zero listeners rather than at the lowest sample, so
                    // heights stay proportional to the real counts.
                    val maxV = maxOf(maxVal, 1).toFloat()
                    val range = maxV - minV
                    // The x step uses the index of every slot, nulls included, so gaps keep their
                    // width; 5 slots on a 400 px width put points every 100 px, ending at 400.
                    fun xAt(i: Int) = i * (w / (vals.size - 1))
                    // This keeps pad / 2 px free above and below: with h = 200, a value of 0 maps
                    // to 197 and maxV maps to 3, so the stroke is not clipped.
                    fun yAt(v: Int) = h - ((v - minV) / range * (h - pad)) - pad / 2

                    // Teken elk onafgebroken stuk apart (een "gat" onderbreekt de lijn),
                    // met een zachte vulling eronder.
                    var segStart = -1
                    // The loop runs one step past the last index and treats that step as absent,
                    // which closes a segment that reaches the end of the list.
                    for (i in 0..vals.size) {
                        // This local shadows the outer present list and means only "slot i holds a
                        // value".
                        val present = i < vals.size && vals[i] != null
                        if (present && segStart < 0) segStart = i
                        if (!present && segStart >= 0) {
                            val segEnd = i - 1
                            val line = Path()
                            val fill = Path()
                            for (j in segStart..segEnd) {
                                val x = xAt(j)
                                // Every index from segStart to segEnd was non-null when it was
                                // visited, so the !! holds here.
                                val y = yAt(vals[j]!!)
                                if (j == segStart) {
                                    line.moveTo(x, y)
                                    // The fill starts on the bottom edge, climbs to the first
                                    // point, follows the line, and drops back down at segEnd
                                    // before close().
                                    fill.moveTo(x, h)
                                    fill.lineTo(x, y)
                                } else {
                                    line.lineTo(x, y)
                                    fill.lineTo(x, y)
                                }
                            }
                            fill.lineTo(xAt(segEnd), h)
                            fill.close()
                            drawPath(
                                fill,
                                brush = Brush.verticalGradient(
                                    colors = listOf(
                                        StColors.Teal.copy(alpha = 0.35f),
                                        StColors.Teal.copy(alpha = 0f),
                                    )
                                )
                            )
                            drawPath(
                                line,
                                color = StColors.TealLight,
                                style = Stroke(width = 2.5f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                            )
                            // Een enkel punt in een segment zichtbaar maken (anders is het onzichtbaar).
                            if (segStart == segEnd) {
                                // A segment with a single point only calls moveTo and draws no
                                // stroke, so a small dot stands in for it.
                                drawCircle(
                                    color = StColors.TealLight,
                                    radius = 3f,
                                    center = Offset(xAt(segStart), yAt(vals[segStart]!!)),
                                )
                            }
                            // Resetting segStart lets the next present slot open a new segment.
                            segStart = -1
                        }
                    }
                }
                Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.Top) {
                    Text(
                        history.labels.firstOrNull()?.substringAfter(' ') ?: "",
                        modifier = Modifier.weight(1f),
                        color = StColors.Muted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(L.t("nu"), color = StColors.Muted, style = MaterialTheme.typography.labelSmall)
                }
            } else {
                // This text is shown when there are fewer than two slots or when the peak is zero.
                Text(
                    L.t("Nog te weinig metingen."),
                    color = StColors.Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/*
 * Lets the user pick a station for one home-screen widget instance and reports the choice back to
 * the launcher. onCreate reads the widget id from the launching intent and sets a cancelled result
 * carrying that id before any UI appears. It then builds a Compose screen whose remembered state
 * holds the station list, favorite ids, error text, search query and a saving flag. A one-shot
 * effect loads favorites from LocalStore and then stations from StreamTopApi. Tapping a row calls
 * StationWidget.configure and only afterwards switches the result to RESULT_OK and finishes.
 */
package nl.evsator.app.playback

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import nl.evsator.app.data.LocalStore
import nl.evsator.app.data.Station
import nl.evsator.app.data.StreamTopApi
import nl.evsator.app.i18n.L
import nl.evsator.app.ui.LiveDot
import nl.evsator.app.ui.StColors
import nl.evsator.app.ui.StationLogo
import nl.evsator.app.ui.StreamTopTheme
import nl.evsator.app.ui.marquee

/**
 * Configuratie voor de widget: kies het station voor deze widget.
 */
class StationWidgetConfigActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe call covers a missing launch intent, and getIntExtra falls back to
        // INVALID_APPWIDGET_ID when the extra is absent, so both cases end in the check below.
        val widgetId = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Standaard: geannuleerd (als de gebruiker teruggaat zonder kiezen)
        setResult(Activity.RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        // With no valid id there is no widget to set up, so the activity closes at once with the
        // cancelled result already in place.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }

        setContent {
            StreamTopTheme {
                val scope = rememberCoroutineScope()
                // Null means still loading and selects the spinner branch below; an empty list
                // instead shows an empty LazyColumn.
                var stations by remember { mutableStateOf<List<Station>?>(null) }
                var favorites by remember { mutableStateOf<Set<Int>>(emptySet()) }
                var error by remember { mutableStateOf<String?>(null) }
                var query by remember { mutableStateOf("") }
                // Set true on a tap, which swaps the list for the spinner while configure runs, so
                // no second row can be tapped meanwhile.
                var saving by remember { mutableStateOf(false) }

                // Keyed on Unit, so the loading runs once per composition, with favorites read
                // before stations.
                LaunchedEffect(Unit) {
                    // Only the current value of the favorites flow is taken; if the store has not
                    // answered within 2000 ms the result is null and becomes an empty set, so the
                    // station request waits at most two seconds.
                    favorites = withTimeoutOrNull(2_000) { LocalStore(applicationContext).favorites.first() } ?: emptySet()
                    // Any exception from the request is turned into a translated message, and
                    // stations stays null.
                    runCatching { StreamTopApi.get(applicationContext).stations() }
                        .onSuccess { stations = it.stations }
                        .onFailure {
                            error = L.t("Geen verbinding. Probeer het opnieuw.")
                        }
                }
                Surface(modifier = Modifier.fillMaxSize(), color = StColors.bg) {
                    Column(Modifier.fillMaxSize().padding(16.dp)) {
                        Text(L.t("Kies een station voor je widget"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.padding(4.dp))
                        OutlinedTextField(value = query, onValueChange = { query = it },
                            modifier = Modifier.fillMaxWidth(), placeholder = { Text(L.t("Zoeken")) }, singleLine = true)
                        Spacer(Modifier.padding(4.dp))

                        // Delegated state properties cannot be smart-cast, so they are copied into
                        // locals before the null checks.
                        val err = error; val list = stations
                        // Branch order matters: an error hides everything else, and loading or
                        // saving hides the list.
                        when {
                            err != null -> Text(err, color = StColors.down)
                            list == null || saving -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator()
                            }
                            else -> {
                                // Blankness is tested on the raw query, but matching uses the
                                // trimmed text; a station without a city matches against an empty
                                // string. For example, " ams " matches the city "Amsterdam".
                                val filtered = list.filter { st ->
                                    query.isBlank() || st.name.contains(query.trim(), ignoreCase = true) ||
                                        (st.city ?: "").contains(query.trim(), ignoreCase = true)
                                }.sortedWith(compareByDescending<Station> { it.id in favorites }.thenByDescending { it.isOnline }.thenByDescending { it.listeners ?: 0 })

                                // weight(1f) lets the list take only the space that is left, which
                                // keeps the Cancel button visible below it.
                                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // Rows are keyed by station id so they keep their identity as
                                    // the filter changes; LazyColumn rejects duplicate keys.
                                    items(filtered, key = { it.id }) { st ->
                                        Row(
                                            Modifier.fillMaxWidth().clickable {
                                                saving = true
                                                scope.launch {
                                                    // The OK result is set only after this call returns
                                                    // inside the coroutine; until then the cancelled
                                                    // result from onCreate stands.
                                                    StationWidget.configure(applicationContext, widgetId, st)
                                                    setResult(Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
                                                    finish()
                                                }
                                            }.padding(8.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            StationLogo(st.logoUrl, st.name, size = 40.dp)
                                            Spacer(Modifier.width(10.dp))
                                            Column(Modifier.weight(1f)) {
                                                Row(verticalAlignment = Alignment.CenterVertically) {
                                                    LiveDot(st.isOnline)
                                                    Spacer(Modifier.width(6.dp))
                                                    // The heart prefix marks favorites, matching their
                                                    // place at the top of the sort.
                                                    Text((if (st.id in favorites) "♥ " else "") + st.name, modifier = Modifier.marquee(), fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                                }
                                                // The second line appears only when the station
                                                // reports something now playing.
                                                st.nowPlaying?.let { Text(it, color = StColors.muted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall, modifier = Modifier.marquee()) }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Finishing here keeps the cancelled result set in onCreate, so the widget
                        // is not configured.
                        TextButton(onClick = { finish() }, modifier = Modifier.align(Alignment.End)) {
                            Text(L.t("Annuleren"))
                        }
                    }
                }
            }
        }
    }
}

/*
 * Shows the alarm settings held by MainViewModel and writes every edit back through vm.saveAlarm
 * as a copy of the current alarm value. The alarm, stations and favorites flows are collected in a
 * lifecycle-aware way, so the screen redraws from saved state rather than from local copies. Two
 * local flags control a station-picker dialog: pickStation opens it, and enableOnPick records that
 * the user got there by switching the alarm on without a station, so that picking one also enables
 * it. On API 31 and above, a card leads to the exact-alarm permission screen whenever
 * AlarmScheduler.canSchedule returns false.
 */
package nl.evsator.app.ui

import android.app.TimePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import nl.evsator.app.MainViewModel
import nl.evsator.app.alarm.AlarmScheduler
import nl.evsator.app.i18n.L

/** Wekker-tab: tijd, aan/uit, station, dagkeuze. */
@Composable
fun AlarmTab(vm: MainViewModel) {
    val alarm by vm.alarm.collectAsStateWithLifecycle()
    val stations by vm.stations.collectAsStateWithLifecycle()
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // These flags are UI-only and survive recomposition but are never saved; enableOnPick is read
    // only when a station row in the dialog is tapped.
    var pickStation by remember { mutableStateOf(false) }
    var enableOnPick by remember { mutableStateOf(false) }

    // Labels run Monday first, and below each label's index plus one becomes the day number, 1 to
    // 7, stored in alarm.days.
    val days = listOf(L.t("Ma"), L.t("Di"), L.t("Wo"), L.t("Do"), L.t("Vr"), L.t("Za"), L.t("Zo"))

    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        // Tijd + aan/uit
        Surface(shape = RoundedCornerShape(18.dp), color = cardColor(), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(L.t("⏰ Radiowekker"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // The %02d padding keeps a fixed width, so hour 7 and minute 5 show as 07:05.
                Text(
                    String.format("%02d:%02d", alarm.hour, alarm.minute),
                    fontSize = 64.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = if (alarm.enabled) StColors.tealLight else StColors.muted,
                    modifier = Modifier.clickable {
                        // The final true selects a 24-hour picker; the callback copies the alarm
                        // value captured when the time was tapped, changing only hour and minute.
                        TimePickerDialog(context, { _, h, m -> vm.saveAlarm(alarm.copy(hour = h, minute = m)) },
                            alarm.hour, alarm.minute, true).show()
                    }
                )
                Text(L.t("Tik op de tijd om te wijzigen"), style = MaterialTheme.typography.labelSmall, color = StColors.muted)
                Spacer(Modifier.padding(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (alarm.enabled) L.t("Wekker staat aan") else L.t("Wekker staat uit"), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    // Switching on while stationId is null saves nothing and opens the picker
                    // instead, so the alarm stays off until a station is chosen, and Cancel leaves
                    // it off. Switching off, or on with a station set, saves at once.
                    Switch(
                        checked = alarm.enabled,
                        onCheckedChange = { on ->
                            if (on && alarm.stationId == null) { enableOnPick = true; pickStation = true }
                            else vm.saveAlarm(alarm.copy(enabled = on))
                        },
                        colors = SwitchDefaults.colors(checkedTrackColor = StColors.teal)
                    )
                }
            }
        }

        Spacer(Modifier.padding(8.dp))
        Text(L.t("Dagen"), fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            days.forEachIndexed { idx, label ->
                val day = idx + 1
                // A day counts as selected when its number is in alarm.days.
                val on = day in alarm.days
                // Tapping toggles that day's membership and saves the new set; with days {1, 3},
                // tapping the third label saves {1}.
                Box(
                    Modifier.weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (on) StColors.teal else StColors.surface)
                        .clickable { vm.saveAlarm(alarm.copy(days = if (on) alarm.days - day else alarm.days + day)) }
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) { Text(label, color = if (on) StColors.onAccent else StColors.muted, fontWeight = FontWeight.Bold) }
            }
        }
        // The empty set is the case the label describes as a single, non-repeating alarm.
        Text(if (alarm.days.isEmpty()) L.t("Geen dagen gekozen: de wekker gaat één keer af.") else L.t("Herhaalt op de gekozen dagen."), style = MaterialTheme.typography.bodySmall, color = StColors.muted)

        Spacer(Modifier.padding(8.dp))
        Text(L.t("Station"), fontWeight = FontWeight.Bold)
        // Opening the picker from this card clears enableOnPick, so choosing a station keeps the
        // alarm's current on/off state.
        Surface(shape = RoundedCornerShape(14.dp), color = cardColor(), modifier = Modifier.fillMaxWidth().padding(top = 8.dp).clickable { enableOnPick = false; pickStation = true }) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The logo is looked up by id in the current station list; if the saved station is
                // missing from it, logo is null and only the saved name, or "?", is passed on.
                val logo = stations.all.firstOrNull { it.id == alarm.stationId }?.logoUrl
                StationLogo(logo, alarm.stationName ?: "?", 44.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(alarm.stationName ?: L.t("Kies een station"), fontWeight = FontWeight.SemiBold)
                    Text(L.t("Start zacht en zwelt in 30 seconden aan"), style = MaterialTheme.typography.bodySmall, color = StColors.muted)
                }
                Text(L.t("Wijzig"), color = StColors.tealLight)
            }
        }

        // Android 12+: exacte-wekker-toestemming
        if (Build.VERSION.SDK_INT >= 31 && !AlarmScheduler.canSchedule(context)) {
            // This card appears only when both the API-level check and the permission check above
            // hold.
            Spacer(Modifier.padding(8.dp))
            Surface(shape = RoundedCornerShape(14.dp), color = StColors.down.copy(alpha = 0.12f), modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(L.t("Sta \"Wekkers en herinneringen\" toe"), fontWeight = FontWeight.Bold)
                    Text(L.t("Zonder deze toestemming kan de wekker een paar minuten te laat afgaan."), style = MaterialTheme.typography.bodySmall, color = StColors.muted)
                    OutlinedButton(onClick = {
                        runCatching {
                            // The package: Uri points the settings screen at this app, and
                            // NEW_TASK is added because the start goes through a plain Context;
                            // runCatching drops any exception, such as no activity handling the
                            // intent, so the tap then does nothing.
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                    Uri.parse("package:${context.packageName}")
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    }, modifier = Modifier.padding(top = 6.dp)) { Text(L.t("Zet aan")) }
                }
            }
        }

        Spacer(Modifier.padding(8.dp))
        Text(L.t("Tip: laat je volume aan staan. De wekker opent de app en zet het station aan, ook als je telefoon op slot zit."), style = MaterialTheme.typography.bodySmall, color = StColors.muted)
    }

    if (pickStation) {
        // Favorites keep their order from stations.all and are listed whether or not they are
        // online.
        val favList = stations.all.filter { it.id in favorites }
        // Non-favorites are limited to online stations, sorted by listener count with null counted
        // as 0, and exclude favorites so no station appears twice.
        val others = stations.all.filter { it.id !in favorites && it.isOnline }.sortedByDescending { it.listeners ?: 0 }
        // No confirm button is needed because tapping a row saves and closes the dialog;
        // dismissing it changes nothing.
        AlertDialog(
            onDismissRequest = { pickStation = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { pickStation = false }) { Text(L.t("Annuleren")) } },
            title = { Text(L.t("Station voor de wekker")) },
            text = {
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    if (favList.isNotEmpty()) item { Text(L.t("★ Favorieten"), color = StColors.tealLight, fontWeight = FontWeight.Bold) }
                    // Station ids serve as item keys, so each id must be unique within the
                    // combined list.
                    items(favList + others, key = { it.id }) { st ->
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable {
                                    // The OR keeps an enabled alarm enabled; coming from the
                                    // switch, false with enableOnPick true saves enabled = true,
                                    // while coming from the card, enableOnPick is false and the
                                    // flag is unchanged.
                                    vm.saveAlarm(alarm.copy(stationId = st.id, stationName = st.name, enabled = alarm.enabled || enableOnPick))
                                    pickStation = false
                                }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            StationLogo(st.logoUrl, st.name, 36.dp)
                            Spacer(Modifier.width(10.dp))
                            Text(st.name)
                        }
                    }
                }
            }
        )
    }
}

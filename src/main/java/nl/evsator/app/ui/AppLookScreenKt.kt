/*
 * Builds the screen for editing the app's look. It reads the app config from the view model as
 * lifecycle-aware state and copies each setting into local editable state keyed on config.v. It
 * then draws a live header preview, followed by sections of chips, switches, sliders and text
 * fields that change only those local copies. Nothing is written back until the save button or a
 * photo or logo action runs; each of these launches a coroutine, raises the shared busy flag and
 * hands busyState to a helper. When config.v changes, every local copy is rebuilt from the new
 * config, so unsaved edits are replaced.
 */
package nl.evsator.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import nl.evsator.app.MainViewModel
import nl.evsator.app.i18n.L

// Instellingen voor het uiterlijk van de app: leest de app-config, houdt per
// instelling een bewerkbare kopie bij en toont kop, foto- en logokeuze,
// tekstvelden en de keuzerijen.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppLookScreen(vm: MainViewModel, onBack: () -> Unit) {
    // Recomposes whenever the view model publishes a new config; collection pauses while the
    // lifecycle is below the started state.
    val config by vm.appConfig.collectAsStateWithLifecycle()
    // Coroutines launched in this scope are cancelled when the screen leaves composition, so
    // leaving with back also cancels a running upload, removal or save.
    val scope = rememberCoroutineScope()
    // Captured here because the upload helpers need a context together with the picked uri.
    val ctx = LocalContext.current
    // The MutableState object itself is kept so it can be handed to helpers that must write busy;
    // the delegated var below reads and writes this same object.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    // De lokale kopie wordt opnieuw gevuld zodra de versie van de config verandert.
    var title by remember(config.v) { mutableStateOf(config.title) }
    // Like title, these are rebuilt only on a new config.v; if a new version arrives while the
    // user is typing, the typed value is replaced by the config's value.
    var subtitle by remember(config.v) { mutableStateOf(config.subtitle) }
    var accent by remember(config.v) { mutableStateOf(config.accent) }
    var heroStats by remember(config.v) { mutableStateOf(config.heroStats) }
    var surprise by remember(config.v) { mutableStateOf(config.surprise) }
    var noticeOn by remember(config.v) { mutableStateOf(config.noticeOn) }
    var notice by remember(config.v) { mutableStateOf(config.notice) }
    var noticeLink by remember(config.v) { mutableStateOf(config.noticeLink) }
    // Holds one of the keys "info", "promo" or "warn" used by the chips below; any other stored
    // value leaves no chip highlighted but is still passed on unchanged at save.
    var noticeStyle by remember(config.v) { mutableStateOf(config.noticeStyle) }
    // Doorzichtigheid van de kop-foto in procenten, 10 t/m 100.
    var bgOpacity by remember(config.v) { mutableStateOf(config.bgOpacity.coerceIn(10, 100).toFloat()) }

    // Uiterlijk: menu, tabbladen, kaarten en stationspagina.
    var navStyle by remember(config.v) { mutableStateOf(config.navStyle) }
    // Holds "always", "selected" or "never" as matched by the chips; an unknown value selects no
    // chip.
    var navLabels by remember(config.v) { mutableStateOf(config.navLabels) }
    var tabGuide by remember(config.v) { mutableStateOf(config.tabGuide) }
    var tabChart by remember(config.v) { mutableStateOf(config.tabChart) }
    var tabContest by remember(config.v) { mutableStateOf(config.tabContest) }
    // Holds "stations", "guide" or "chart"; it is chosen separately from the tab switches.
    var startTab by remember(config.v) { mutableStateOf(config.startTab) }
    var cardStyle by remember(config.v) { mutableStateOf(config.cardStyle) }
    // Clamped on load so the slider starts inside its 40..100 range; for example, a stored 20
    // shows as 40 and is passed on as 40f if left untouched.
    var cardOpacity by remember(config.v) { mutableStateOf(config.cardOpacity.coerceIn(40, 100).toFloat()) }
    // Clamped the same way as the header opacity, to 10..100; a stored 0 starts at 10.
    var stationBg by remember(config.v) { mutableStateOf(config.stationBg.coerceIn(10, 100).toFloat()) }
    var viewDefault by remember(config.v) { mutableStateOf(config.viewDefault) }
    // Only 0, 2 and 3 have chips; a stored 4 highlights none and is passed on as 4 unless a chip
    // is tapped.
    var gridCols by remember(config.v) { mutableStateOf(config.gridCols) }
    var gridBg by remember(config.v) { mutableStateOf(config.gridBg) }
    var gridNp by remember(config.v) { mutableStateOf(config.gridNp) }
    var logoSize by remember(config.v) { mutableStateOf(config.logoSize) }
    var stationChat by remember(config.v) { mutableStateOf(config.stationChat) }

    // The picker gives null when the user backs out without choosing; in that case nothing
    // launches and busy stays false. Otherwise busy is raised inside the coroutine just before
    // uploadBackground starts.
    val pickBg = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { busy = true; uploadBackground(ctx, uri, vm, busyState, ::done) }
    }
    // Same flow as the background picker, handing the picked uri to uploadLogo.
    val pickLogo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { busy = true; uploadLogo(ctx, uri, vm, busyState) }
    }

    // A fixed top bar above one scrolling column that holds every section.
    Column(Modifier.fillMaxSize()) {
        // The actions slot shows a small spinner only while busy is true.
        TopAppBar(
            title = { Text(L.t("Uiterlijk van de app")) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) } },
            actions = { if (busy) CircularProgressIndicator(Modifier.padding(end = 16.dp).size(20.dp), strokeWidth = 2.dp) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = StColors.bg)
        )
        // Padding comes after verticalScroll, so it is part of the scrolled content and scrolls
        // along with it rather than framing the viewport.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
        ) {
            // Live voorbeeld: zo komt het visuele deel op de luisteraar uit.
            val explain = L.t("Wijzigingen zijn bij iedereen binnen een paar minuten zichtbaar, zonder update. Het app-icoon op het startscherm verandert alleen met een nieuwe versie.")
            // Intro text shown above the preview.
            Text(explain, color = StColors.muted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(12.dp))
            // Clipping before the background rounds both the container colour and everything drawn
            // inside, including the photo.
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(StColors.container)
            ) {
                // De kop-foto op de gekozen doorzichtigheid.
                val bgUrl = config.bgUrl
                // The photo and its gradient appear only when a saved photo URL exists; the
                // preview uses the saved photo but the opacity as currently edited.
                if (bgUrl != null) {
                    // matchParentSize lets the image fill the box without affecting its size,
                    // which the text column decides. The alpha is the percentage divided by 100;
                    // for example, 35 gives 0.35f.
                    AsyncImage(
                        model = bgUrl, contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.Crop,
                        alpha = bgOpacity / 100f
                    )
                    // Verloop naar de achtergrondkleur.
                    Box(
                        Modifier.matchParentSize().background(
                            Brush.verticalGradient(
                                listOf(StColors.bg.copy(0.15f), StColors.bg.copy(0.85f))
                            )
                        )
                    )
                }
                // Drawn after the image and gradient, so the text lies on top of them.
                Column(Modifier.padding(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val logoUrl = config.logoUrl
                        // The logo preview follows the saved config, not a pending pick.
                        if (logoUrl != null) {
                            AsyncImage(
                                model = logoUrl,
                                contentDescription = null,
                                modifier = Modifier.size(36.dp),
                                contentScale = ContentScale.Fit
                            )
                            // Gap between logo and title, present only when a logo is shown.
                            Spacer(Modifier.size(8.dp))
                        }
                        // Uses the local title as edited; a blank or whitespace-only title shows a
                        // fixed fallback name instead.
                        Text(title.ifBlank { "RadioPlein" }, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
                    }
                    // When the subtitle is blank, its line is left out completely and the preview
                    // box gets shorter.
                    if (subtitle.isNotBlank()) Text(subtitle, color = StColors.muted, style = MaterialTheme.typography.bodySmall)
                }
            }

            Section(L.t("Achtergrond van de kop"))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // ImageOnly limits the system picker to images. The button is disabled while busy,
                // so a second action cannot start during one in progress.
                Button(onClick = { pickBg.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, enabled = !busy) {
                    // The label depends on whether a photo is already saved.
                    Text(if (config.bgUrl == null) L.t("Foto kiezen") else L.t("Andere foto"))
                }
                if (config.bgUrl != null) {
                    // Offered only when a photo is saved; it raises busy and hands busyState to
                    // removeBackground.
                    OutlinedButton(onClick = { scope.launch { busy = true; removeBackground(vm, busyState, ::done) } }, enabled = !busy) {
                        Text(L.t("Verwijderen"))
                    }
                }
            }
            if (config.bgUrl != null) {
                // The slider below has 17 steps over 10..100, giving 19 stops 5 apart. Its
                // callback also rounds each value to the nearest multiple of 5 and then clamps it;
                // for example, 37.4 becomes round(7.48) = 7, times 5, which is 35, shown here as
                // 35%.
                Text(L.t("Doorzichtigheid: {0}%", bgOpacity.toInt()), modifier = Modifier.padding(top = 10.dp))
                // This slider and its text appear only while a header photo is set. The opacity
                // value is still passed to saveAppLookSettings when there is no photo.
                Slider(
                    value = bgOpacity,
                    onValueChange = { bgOpacity = (Math.round(it / 5f) * 5).toFloat().coerceIn(10f, 100f) },
                    valueRange = 10f..100f,
                    steps = 17
                )
                // Moving the slider changes only the local value and the preview above; nothing is
                // sent until save.
                Text(L.t("Laag = foto heel subtiel, 100% = volle foto. Tik op Opslaan om het door te voeren."), color = StColors.muted, style = MaterialTheme.typography.labelSmall)
            }

            Section(L.t("Logo in de kop"))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { pickLogo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, enabled = !busy) {
                    // The label depends on whether a logo is already saved.
                    Text(if (config.logoUrl == null) L.t("Logo kiezen") else L.t("Ander logo"))
                }
                if (config.logoUrl != null) {
                    // Offered only when a logo is saved; it raises busy and calls removeLogo.
                    OutlinedButton(onClick = { scope.launch { busy = true; removeLogo(vm, busyState, ::done) } }, enabled = !busy) {
                        Text(L.t("Verwijderen"))
                    }
                }
            }
            Text(L.t("Vierkant png met doorzichtige achtergrond werkt het mooist."), color = StColors.muted, style = MaterialTheme.typography.labelSmall)

            Section(L.t("Tekst"))
            // Input longer than 40 characters is cut; a pasted 50-character text keeps its first
            // 40.
            OutlinedTextField(value = title, onValueChange = { title = it.take(40) }, modifier = Modifier.fillMaxWidth(), label = { Text(L.t("Titel")) }, singleLine = true)
            Spacer(Modifier.height(6.dp))
            // Subtitle is capped at 80 characters in the same way.
            OutlinedTextField(value = subtitle, onValueChange = { subtitle = it.take(80) }, modifier = Modifier.fillMaxWidth(), label = { Text(L.t("Ondertitel")) }, singleLine = true)

            Section(L.t("Standaard accentkleur"))
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // This chip counts as selected for any accent outside 0..5, such as -1 or 6.
                // Tapping it stores -1.
                StChip(L.t("Niet opleggen"), !(0..5).contains(accent), { accent = -1 })
                // The stored value is the position of the entry in Accents, not its name.
                for ((i, t) in Accents.withIndex()) StChip(t.name, accent == i, { accent = i })
            }
            Text(L.t("Luisteraars die zelf een kleur kozen, houden hun eigen keuze."), color = StColors.muted, style = MaterialTheme.typography.labelSmall)

            Section(L.t("Kop"))
            // Both switches only flip the local booleans used at save.
            SwitchRow(L.t("Cijfers tonen (live, luisteraars, stations)"), heroStats) { heroStats = it }
            SwitchRow(L.t("Knop “Verras me” tonen"), surprise) { surprise = it }

            Section(L.t("Menu onderin"))
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The chips store the fixed keys "dark", "accent" and "glass"; the visible labels
                // are never stored.
                StChip(L.t("Donker"), navStyle == "dark", { navStyle = "dark" })
                StChip(L.t("Accentkleur"), navStyle == "accent", { navStyle = "accent" })
                StChip(L.t("Doorzichtig"), navStyle == "glass", { navStyle = "glass" })
            }
            Spacer(Modifier.height(6.dp))
            Text(L.t("Woorden onder de knoppen"), color = StColors.muted, style = MaterialTheme.typography.labelSmall)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Stores "always", "selected" or "never".
                StChip(L.t("Altijd"), navLabels == "always", { navLabels = "always" })
                StChip(L.t("Alleen gekozen"), navLabels == "selected", { navLabels = "selected" })
                StChip(L.t("Nooit"), navLabels == "never", { navLabels = "never" })
            }

            Section(L.t("Tabbladen"))
            // Each switch is independent of the others and of the start tab choice below.
            SwitchRow(L.t("Gids"), tabGuide) { tabGuide = it }
            SwitchRow(L.t("Hitlijst"), tabChart) { tabChart = it }
            SwitchRow(L.t("Stemmen"), tabContest) { tabContest = it }
            Text(L.t("Startscherm bij openen"), color = StColors.muted, style = MaterialTheme.typography.labelSmall)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The stored keys differ from the labels; the first chip stores "stations".
                StChip(L.t("Ontdek"), startTab == "stations", { startTab = "stations" })
                StChip(L.t("Gids"), startTab == "guide", { startTab = "guide" })
                StChip(L.t("Hitlijst"), startTab == "chart", { startTab = "chart" })
            }

            Section(L.t("Kaarten"))
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Stores "rounded", "round" or "square".
                StChip(L.t("Afgerond"), cardStyle == "rounded", { cardStyle = "rounded" })
                StChip(L.t("Extra rond"), cardStyle == "round", { cardStyle = "round" })
                StChip(L.t("Strak"), cardStyle == "square", { cardStyle = "square" })
            }
            // Dekking van de kaarten, 40 t/m 100
            Text(L.t("Dekking van de kaarten") + ": ${cardOpacity.toInt()}%", color = StColors.muted, style = MaterialTheme.typography.labelSmall)
            // Eleven steps over 40..100 give 13 stops 5 apart. The slider snaps to them itself,
            // and the value is stored without the extra rounding used for the header photo.
            Slider(value = cardOpacity, onValueChange = { cardOpacity = it }, valueRange = 40f..100f, steps = 11)

            // Standaard weergave van de stationslijst; luisteraars kunnen zelf wisselen.
            Section(L.t("Stations: lijst en raster"))
            Text(L.t("Standaard weergave (luisteraars kunnen zelf wisselen)"), color = StColors.muted, style = MaterialTheme.typography.labelSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Sets the default only; the text above notes that listeners can switch
                // themselves.
                StChip(L.t("Lijst"), viewDefault == "list", { viewDefault = "list" })
                StChip(L.t("Raster"), viewDefault == "grid", { viewDefault = "grid" })
            }
            // Tegels per rij op een telefoon: 0 is automatisch, anders vast op twee of drie.
            Text(L.t("Tegels per rij op een telefoon"), color = StColors.muted, style = MaterialTheme.typography.labelSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // 0 means automatic; the other two chips fix the tile count per row.
                StChip(L.t("Automatisch"), gridCols == 0, { gridCols = 0 })
                StChip("2", gridCols == 2, { gridCols = 2 })
                StChip("3", gridCols == 3, { gridCols = 3 })
            }
            // Flags for the grid tiles: station background behind each tile and now-playing text
            // under the name.
            SwitchRow(L.t("Stationsachtergrond achter de tegels"), gridBg) { gridBg = it }
            SwitchRow(L.t("Nu speelt onder de naam"), gridNp) { gridNp = it }
            Text(L.t("Grootte van de logo's"), color = StColors.muted, style = MaterialTheme.typography.labelSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Stores "small", "normal" or "large".
                StChip(L.t("Klein"), logoSize == "small", { logoSize = "small" })
                StChip(L.t("Normaal"), logoSize == "normal", { logoSize = "normal" })
                StChip(L.t("Groot"), logoSize == "large", { logoSize = "large" })
            }

            // Chat bij stations toestaan; de eigenaar zet hem per station aan.
            Section(L.t("Chat bij stations"))
            // Allowing chat here does not switch it on; as the label says, the owner turns it on
            // per station.
            SwitchRow(L.t("Chat bij stations toestaan (eigenaar zet hem per station aan)"), stationChat) { stationChat = it }
            Section(L.t("Achtergrond op de stationspagina"))
            // Zichtbaarheid van de achtergrond op de stationspagina, 10 t/m 100.
            Text(L.t("Zichtbaarheid") + ": ${stationBg.toInt()}%", color = StColors.muted, style = MaterialTheme.typography.labelSmall)
            // Seventeen steps over 10..100 give 19 stops 5 apart, matching the header slider
            // without its extra rounding.
            Slider(value = stationBg, onValueChange = { stationBg = it }, valueRange = 10f..100f, steps = 17)

            Section(L.t("Mededeling bovenaan Ontdek"))
            SwitchRow(L.t("Mededeling tonen"), noticeOn) { noticeOn = it }
            // The notice can span several lines and is capped at 200 characters.
            OutlinedTextField(value = notice, onValueChange = { notice = it.take(200) }, modifier = Modifier.fillMaxWidth(), label = { Text(L.t("Mededeling")) })
            Spacer(Modifier.height(6.dp))
            // Every keystroke is trimmed, so a space typed at the end disappears at once; a space
            // can only be inserted between existing characters.
            OutlinedTextField(value = noticeLink, onValueChange = { noticeLink = it.trim() }, modifier = Modifier.fillMaxWidth(), label = { Text(L.t("Link")) }, singleLine = true)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Each pair is a stored key and a shown label; only the key ends up in
                // noticeStyle.
                for (kv in listOf("info" to L.t("Informatie"), "promo" to L.t("Actie"), "warn" to L.t("Let op"))) {
                    val (v, l) = kv
                    StChip(l, noticeStyle == v, { noticeStyle = v })
                }
            }
            Spacer(Modifier.height(20.dp))
            // Also disabled while busy, so a save cannot overlap an upload, removal or another
            // save.
            Button(
                onClick = {
                    scope.launch {
                        // Each current value is wrapped in a new MutableState at tap time, so the
                        // call gets the values as they stand at that moment, and later edits on
                        // screen do not reach it.
                        busy = true
                        // The arguments are positional, so their order must match the
                        // saveAppLookSettings parameters. The three opacity values are passed as Float.
                        saveAppLookSettings(
                            vm, mutableStateOf(title), mutableStateOf(subtitle), mutableStateOf(accent), mutableStateOf(heroStats), mutableStateOf(surprise),
                            mutableStateOf(noticeOn), mutableStateOf(notice), mutableStateOf(noticeLink), mutableStateOf(noticeStyle), mutableStateOf(bgOpacity),
                            mutableStateOf(navStyle), mutableStateOf(navLabels), mutableStateOf(tabGuide), mutableStateOf(tabChart), mutableStateOf(tabContest), mutableStateOf(startTab), mutableStateOf(cardStyle),
                            mutableStateOf(cardOpacity), mutableStateOf(stationBg), mutableStateOf(viewDefault), mutableStateOf(gridCols), mutableStateOf(gridBg), mutableStateOf(gridNp), mutableStateOf(logoSize), mutableStateOf(stationChat),
                            busyState, ::done
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy
            ) { Text(L.t("Opslaan")) }
            // Space below the save button so it does not sit against the bottom edge when scrolled
            // to the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}

package nl.evsator.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.AppConfig
import nl.evsator.app.i18n.L

@Composable
fun AppLookScreen(vm: MainViewModel, onBack: () -> Unit) {
    // Each field below is keyed on cfg with remember(cfg), so whenever a new cfg is collected
    // every field is re-seeded from it and unsaved edits are dropped.
    val cfg by vm.appConfig.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Laadindicator tijdens uploaden en opslaan
    var loading by remember { mutableStateOf(false) }

    // Logo / afbeeldingen
    var bgUrl by remember(cfg) { mutableStateOf(cfg.backgroundImage ?: "") }
    var logoUrl by remember(cfg) { mutableStateOf(cfg.logoUrl ?: "") }
    var selectedIndex by remember(cfg) { mutableStateOf(cfg.themeIndex) }
    var showAdvanced by remember(cfg) { mutableStateOf(cfg.advanced) }

    // Algemeen
    var darkMode by remember(cfg) { mutableStateOf(cfg.darkMode) }
    var autoplay by remember(cfg) { mutableStateOf(cfg.autoplay) }
    val fs = cfg.fonts

    // Tekst & typografie
    var txtTitle by remember(cfg) { mutableStateOf(fs?.title ?: "") }
    var txtSubtitle by remember(cfg) { mutableStateOf(fs?.subtitle ?: "") }
    var txtFooter by remember(cfg) { mutableStateOf(fs?.footerText ?: "") }
    var bgOpacity by remember(cfg) { mutableStateOf(cfg.bgOpacity) }
    var fontFamily by remember(cfg) { mutableStateOf(fs?.fontFamily ?: "") }
    var fontColorHex by remember(cfg) { mutableStateOf(fs?.fontColor ?: "") }
    val sp2 = cfg.layout?.spinner
    // Border, shadow and animation default to on when the layout or spinner block is absent.
    var borderVisible by remember(cfg) { mutableStateOf(sp2?.border ?: true) }
    var shadowOn by remember(cfg) { mutableStateOf(sp2?.shadow ?: true) }
    var animated by remember(cfg) { mutableStateOf(sp2?.animation ?: true) }

    // Kleuren (bewerkbaar)
    val c = cfg.colors
    var primaryHex by remember(cfg) { mutableStateOf(c?.primary ?: "") }
    var secondaryHex by remember(cfg) { mutableStateOf(c?.secondary ?: "") }

    // Vorm & spatie
    var radius by remember(cfg) { mutableStateOf((cfg.layout?.radius ?: 16.0).toFloat()) }
    // With no layout, radius defaults to 16 and spacing to 1. Both are Doubles in the config but
    // are edited as Floats.
    var spacing by remember(cfg) { mutableStateOf((cfg.layout?.spacing ?: 1.0).toFloat()) }

    // Artiestenrij
    var artistsLabel by remember(cfg) { mutableStateOf(cfg.artists) }
    var artistCount by remember(cfg) { mutableStateOf(cfg.artistCount) }
    var compact by remember(cfg) { mutableStateOf(cfg.compact) }
    var rounded by remember(cfg) { mutableStateOf(cfg.rounded) }

    // Aankondiging
    val an2 = cfg.announcements.firstOrNull()
    // Only the first announcement is edited. With none, the text starts empty and the announcement
    // inactive.
    var announcementText by remember(cfg) { mutableStateOf(an2?.text ?: "") }
    var visibleFlag by remember(cfg) { mutableStateOf(an2?.active ?: false) }

    // Verwerkt het antwoord van de server: bij succes de nieuwe configuratie overnemen
    fun done(result: AppConfig, okMsg: String) {
        // Cleared before checking the result so that both success and failure end the progress
        // state.
        loading = false
        if (result.ok) {
            // If this replaces appConfig, the remember(cfg) fields are re-seeded from the server's
            // answer, so the screen shows what was actually stored.
            vm.setAppConfig(result)
            vm.toast(okMsg)
            return
        }
        // Falls back to a generic localized message when the server gives no error text.
        vm.toast(result.error ?: L.t("Niet gelukt."))
    }

    // Android-picklijnen voor bestandskiezer
    val pickBg = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // A null uri means the picker was cancelled, and that case returns above before loading is
        // set.
        loading = true
        scope.launch {
            // The upload takes a File, so the picked content is copied into the cache first. The
            // name is always bg.jpg, whatever type was picked.
            val file = copyUriToCache(ctx, uri, "bg.jpg")
            if (file == null) {
                loading = false
                vm.toast("Kon bestand niet lezen.")
                return@launch
            }
            val result = vm.uploadAppImage("background", file)
            // The temporary copy is deleted once the upload returns, whether it succeeded or not.
            file.delete()
            done(result, "Achtergrond geüpload.")
        }
    }

    val pickLogo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        loading = true
        scope.launch {
            val file = copyUriToCache(ctx, uri, "logo.png")
            if (file == null) {
                loading = false
                vm.toast("Kon bestand niet lezen.")
                return@launch
            }
            val result = vm.uploadAppImage("logo", file)
            file.delete()
            done(result, "Logo geüpload.")
        }
    }

    Column(Modifier
        .fillMaxSize()
        .padding(12.dp)
        .verticalScroll(rememberScrollState())) {
        TextButton(onClick = onBack) { Text(L.t("Terug")) }
        if (loading) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }

        Section(L.t("Logo / afbeeldingen"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every action button is disabled while loading, so an upload, removal or save cannot
            // start while another is still running.
            Button(onClick = { pickBg.launch("image/*") }, enabled = !loading) {
                Text(L.t("Achtergrond kiezen"))
            }
            OutlinedButton(onClick = {
                loading = true
                scope.launch {
                    done(vm.removeAppImage("background"), L.t("Achtergrond verwijderd."))
                }
            }, enabled = !loading) {
                Text(L.t("Verwijderen"))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { pickLogo.launch("image/*") }, enabled = !loading) {
                Text(L.t("Logo kiezen"))
            }
            OutlinedButton(onClick = {
                loading = true
                scope.launch {
                    done(vm.removeAppImage("logo"), L.t("Logo verwijderd."))
                }
            }, enabled = !loading) {
                Text(L.t("Verwijderen"))
            }
        }
        // selectedIndex is a position in cfg.themes. A stored themeIndex outside that range leaves
        // no radio button selected.
        cfg.themes.forEachIndexed { i, name ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = selectedIndex == i, onClick = { selectedIndex = i })
                Text(name)
            }
        }
        SwitchRow(L.t("Geavanceerd"), showAdvanced) { showAdvanced = it }

        Section(L.t("Algemeen"))
        SwitchRow(L.t("Donkere modus"), darkMode) { darkMode = it }
        SwitchRow(L.t("Autoplay"), autoplay) { autoplay = it }

        Section(L.t("Tekst & typografie"))
        OutlinedTextField(txtTitle, { txtTitle = it }, label = { Text(L.t("Titel")) }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(txtSubtitle, { txtSubtitle = it }, label = { Text(L.t("Ondertitel")) }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(txtFooter, { txtFooter = it }, label = { Text(L.t("Voettekst")) }, modifier = Modifier.fillMaxWidth())
        Text(L.t("Achtergrond-dekking"))
        // Slider uses its default 0..1 range, so bgOpacity is edited as a fraction.
        Slider(value = bgOpacity, onValueChange = { bgOpacity = it })
        OutlinedTextField(fontFamily, { fontFamily = it }, label = { Text(L.t("Lettertype")) }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(fontColorHex, { fontColorHex = it }, label = { Text(L.t("Tekstkleur")) }, modifier = Modifier.fillMaxWidth())
        SwitchRow(L.t("Rand"), borderVisible) { borderVisible = it }
        SwitchRow(L.t("Schaduw"), shadowOn) { shadowOn = it }
        SwitchRow(L.t("Animatie"), animated) { animated = it }

        Section(L.t("Kleuren"))
        OutlinedTextField(primaryHex, { primaryHex = it }, label = { Text(L.t("Primair")) }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(secondaryHex, { secondaryHex = it }, label = { Text(L.t("Secundair")) }, modifier = Modifier.fillMaxWidth())

        Section(L.t("Vorm & spatie"))
        // Input is parsed on every keystroke, and text that is not a number is ignored, so the
        // field keeps its last valid value and cannot be left empty. The shown text is the Float's
        // toString, so a radius of 16 appears as "16.0".
        OutlinedTextField(radius.toString(), { v -> v.toFloatOrNull()?.let { radius = it } },
            label = { Text(L.t("Afronding")) }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(spacing.toString(), { v -> v.toFloatOrNull()?.let { spacing = it } },
            label = { Text(L.t("Spatie")) }, modifier = Modifier.fillMaxWidth())

        Section(L.t("Artiestenrij"))
        OutlinedTextField(artistsLabel, { artistsLabel = it }, label = { Text(L.t("Label")) }, modifier = Modifier.fillMaxWidth())
        // Same rule as the numeric fields above: only text that parses as an Int is taken.
        // Negative values such as "-3" are accepted.
        OutlinedTextField(artistCount.toString(), { v -> v.toIntOrNull()?.let { artistCount = it } },
            label = { Text(L.t("Aantal")) }, modifier = Modifier.fillMaxWidth())
        SwitchRow(L.t("Compact"), compact) { compact = it }
        SwitchRow(L.t("Afgerond"), rounded) { rounded = it }

        Section(L.t("Aankondiging"))
        OutlinedTextField(announcementText, { announcementText = it }, label = { Text(L.t("Tekst")) }, modifier = Modifier.fillMaxWidth())
        SwitchRow(L.t("Zichtbaar"), visibleFlag) { visibleFlag = it }

        Button(onClick = {
            loading = true
            scope.launch {
                // bgUrl and logoUrl have no input on this screen, so they are sent back exactly as
                // seeded from cfg. Images only change through the upload and removal calls.
                val result = vm.saveAppLook(
                    bgUrl = bgUrl,
                    logoUrl = logoUrl,
                    themeIndex = selectedIndex,
                    advanced = showAdvanced,
                    darkMode = darkMode,
                    autoplay = autoplay,
                    title = txtTitle,
                    subtitle = txtSubtitle,
                    footerText = txtFooter,
                    bgOpacity = bgOpacity,
                    fontFamily = fontFamily,
                    fontColor = fontColorHex,
                    spinnerBorder = borderVisible,
                    spinnerShadow = shadowOn,
                    spinnerAnimation = animated,
                    primary = primaryHex,
                    secondary = secondaryHex,
                    radius = radius,
                    spacing = spacing,
                    artists = artistsLabel,
                    artistCount = artistCount,
                    compact = compact,
                    rounded = rounded,
                    announcementText = announcementText,
                    announcementActive = visibleFlag
                )
                done(result, L.t("Opgeslagen."))
            }
        }, enabled = !loading, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
            Text(L.t("Opslaan"))
        }
    }
}

@Composable
private fun Section(title: String) {
    Text(title, modifier = Modifier.padding(top = 18.dp, bottom = 6.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the label take the remaining width, which pushes the switch to the right
        // edge.
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

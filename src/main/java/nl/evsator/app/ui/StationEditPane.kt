/*
 * Renders the station management screen and a few small composables that show a station's public
 * look elsewhere. StationEditPane copies ManageData's edit and look parts into local Compose
 * state, keyed on the stream id and those objects, so that fresh data replaces the fields. Edits
 * stay local until one of two save buttons passes a flat string map to onSave, under the action
 * "station_save" or "look_save". Field and ToggleRow are the shared inputs, and parseHexColor
 * checks the accent swatches. rememberStationLook loads a station's look through StationLookCache,
 * and StationNoticeBanner and StationSocialsRow display the notice and social settings edited
 * here.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.ManageData
import nl.evsator.app.data.SocialLink
import nl.evsator.app.data.StationLookPublic
import nl.evsator.app.i18n.L

/**
 * Twelve "#rrggbb" strings offered as accent swatches. A chosen entry is stored unchanged in
 * accent and sent as the "accent" field. Each must pass parseHexColor, or its swatch is silently
 * skipped.
 */
val STATION_COLORS = listOf(
    "#f97316", "#ef4444", "#ec4899", "#a855f7", "#6366f1", "#3b82f6",
    "#06b6d4", "#14b8a6", "#22c55e", "#84cc16", "#eab308", "#f59e0b"
)

/**
 * Pairs of field key and display label. Their order sets both the order of the social input fields
 * and the order of entries in the look_save map, where each key becomes "social_<key>", for
 * example "x" becomes "social_x".
 */
private val SOCIALS = listOf(
    "facebook" to "Facebook",
    "instagram" to "Instagram",
    "tiktok" to "TikTok",
    "youtube" to "YouTube",
    "x" to "X",
    "discord" to "Discord",
    "twitch" to "Twitch",
    "mixcloud" to "Mixcloud"
)

/** Zet "#rrggbb" om naar een kleur; null bij een ongeldige of lege waarde. */
fun parseHexColor(hex: String?): Color? = runCatching {
    // The regex must match the whole string: "#a1b2c3" passes, while "a1b2c3", "#abc" or
    // "#a1b2c3ff" give null before parseColor is reached.
    if (hex != null && Regex("#[0-9a-fA-F]{6}").matches(hex)) {
        // A six-digit value yields a fully opaque colour; runCatching turns any exception thrown
        // here into null.
        Color(android.graphics.Color.parseColor(hex))
    } else {
        null
    }
}.getOrNull()

/**
 * Het stationsbeheer: logo, gegevens, kleur, socials, mededeling, push en QR.
 */
@Composable
fun StationEditPane(
    d: ManageData,
    busy: Boolean,
    onPickLogo: () -> Unit,
    onDeleteLogo: () -> Unit,
    onShareQr: () -> Unit,
    onSave: (action: String, fields: Map<String, String>) -> Unit,
) {
    // e holds the editable station data and look holds the public look. look can be null while e
    // is present, so every look-based field below falls back to a default.
    val e = d.edit
    val look = d.look
    // Without edit data, only an update hint is shown and the function returns before any state is
    // created.
    if (e == null) {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(L.t("Werk de app bij om je station hier te bewerken."), color = StColors.muted)
        }
        return
    }
    // Alle editvelden als state, bijgewerkt bij elke (ver)schijning van data.
    val sid = d.stream?.id ?: 0
    // Each remember is keyed on sid and e. When either differs by equals, for example after
    // switching station or receiving new data, the field is reset from e and unsaved typing is
    // lost.
    var name by remember(sid, e) { mutableStateOf(e.name) }
    var baseUrl by remember(sid, e) { mutableStateOf(e.baseUrl) }
    var website by remember(sid, e) { mutableStateOf(e.websiteUrl) }
    var request by remember(sid, e) { mutableStateOf(e.requestUrl) }
    var phone by remember(sid, e) { mutableStateOf(e.phoneNumber) }
    var vote by remember(sid, e) { mutableStateOf(e.voteUrl) }
    var fm by remember(sid, e) { mutableStateOf(e.fmFrequency) }
    var city by remember(sid, e) { mutableStateOf(e.city) }
    var about by remember(sid, e) { mutableStateOf(e.about) }
    // Categories are held as a set, so a category cannot be listed twice; they are joined with
    // commas on save.
    var cats by remember(sid, e) { mutableStateOf(e.categories.toSet()) }
    var notifyOffline by remember(sid, e) { mutableStateOf(e.notifyOffline) }
    // Look
    var accent by remember(sid, look) { mutableStateOf(look?.accent) }
    var socials by remember(sid, look) { mutableStateOf(look?.socials ?: emptyMap()) }
    var notice by remember(sid, look) { mutableStateOf(look?.notice.orEmpty()) }
    var noticeLink by remember(sid, look) { mutableStateOf(look?.noticeLink.orEmpty()) }
    // The default "info" and the chip values "party" and "warn" are the same strings
    // StationNoticeBanner switches on.
    var noticeStyle by remember(sid, look) { mutableStateOf(look?.noticeStyle ?: "info") }
    // "== true" maps a missing value to false, so the switches start off when look is null.
    var offlinePush by remember(sid, look) { mutableStateOf(look?.offlinePush == true) }
    var lowUrl by remember(sid, look) { mutableStateOf(look?.lowUrl.orEmpty()) }
    var chatOn by remember(sid, look) { mutableStateOf(look?.chatOn == true) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        // ---- Logo ----
        Text(L.t("📻 Logo"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            StationLogo(e.logoUrl, e.name, 72.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                Button(onClick = onPickLogo, enabled = !busy) {
                    Text(if (e.logoUrl != null) L.t("Ander logo") else L.t("Logo kiezen"))
                }
                if (e.logoUrl != null) {
                    OutlinedButton(onClick = onDeleteLogo, enabled = !busy) {
                        Text(L.t("Logo verwijderen"))
                    }
                }
            }
        }
        Text(L.t("Vierkant werkt het mooist. Maximaal 3 MB."), color = StColors.muted,
            style = MaterialTheme.typography.bodySmall)

        Spacer(Modifier.height(18.dp))
        // ---- Gegevens ----
        Text(L.t("✏️ Gegevens"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // Limits are applied on every keystroke: take(100) cuts pasted text to 100 characters.
        // trim on the URL fields removes a typed leading or trailing space at once, though spaces
        // inside the value remain.
        Field(name, { name = it.take(100) }, L.t("Naam van het station"))
        Field(baseUrl, { baseUrl = it.trim() }, L.t("Stream-URL"),
            keyboard = KeyboardType.Uri)
        Text(L.t("Een nieuwe stream-URL wordt bij opslaan eerst getest."),
            color = StColors.muted, style = MaterialTheme.typography.labelSmall)
        Field(website, { website = it.trim() }, L.t("Website (mag leeg)"),
            keyboard = KeyboardType.Uri)
        Field(request, { request = it.trim() }, L.t("Link voor verzoekjes (mag leeg)"),
            keyboard = KeyboardType.Uri)
        Field(vote, { vote = it.trim() }, L.t("Stem-link (mag leeg)"),
            keyboard = KeyboardType.Uri)
        Row(verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The phone and keyboard types only choose the on-screen keyboard; any characters are
            // still accepted. The FM field keeps at most 8 characters, which is enough for "94.5".
            Field(phone, { phone = it.take(30) }, L.t("Telefoon / WhatsApp"),
                keyboard = KeyboardType.Phone, modifier = Modifier.weight(1f))
            Field(fm, { fm = it.take(8) }, L.t("FM (bijv. 94.5)"),
                keyboard = KeyboardType.Decimal, modifier = Modifier.weight(1f))
        }
        Field(city, { city = it.take(100) }, L.t("Plaats (mag leeg)"))
        // About text is neither trimmed while typing nor on save. It is capped at 2000 characters.
        OutlinedTextField(
            value = about, onValueChange = { about = it.take(2000) },
            label = { Text(L.t("Over je station")) },
            minLines = 3, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
        )
        // ---- Categorieën ----
        Spacer(Modifier.height(8.dp))
        // {0} is filled with e.maxCategories; only this label shows the limit here.
        Text(L.t("Categorieën (maximaal {0})", e.maxCategories),
            color = StColors.muted, style = MaterialTheme.typography.labelMedium)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // CategoryChips receives the current set and reports a whole new set, which replaces
            // cats.
            CategoryChips(e, cats) { cats = it }
        }
        // ---- E-mailmelding bij offline ----
        if (e.emailAllowed) {
            ToggleRow(L.t("E-mail als mijn stream offline gaat"),
                notifyOffline) { notifyOffline = it }
        }
        Spacer(Modifier.height(10.dp))
        // Saving needs a non-blank name and stream URL and at least one category. For example, a
        // name of "   " keeps the button disabled.
        val canSave = !busy && name.isNotBlank() && baseUrl.isNotBlank() && cats.isNotEmpty()
        Button(
            onClick = { onSave("station_save", mapOf(
                "name" to name.trim(),
                "base_url" to baseUrl,
                "website_url" to website,
                "request_url" to request,
                "vote_url" to vote,
                "phone_number" to phone.trim(),
                "fm_frequency" to fm.trim(),
                "city" to city.trim(),
                "about" to about,
                "categories" to cats.joinToString(","),
                "notify_offline" to (if (notifyOffline) "1" else "0")
            )) },
            enabled = canSave, modifier = Modifier.fillMaxWidth()
        ) { Text(L.t("Opslaan")) }

        // ---- Look ----
        Spacer(Modifier.height(22.dp))
        Text(L.t("🎨 Kleur van je station"), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium)
        Text(L.t("Knoppen op je stationspagina en in de speler krijgen deze kleur, in de app en op de website."),
            color = StColors.muted, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The default chip is selected exactly when accent is null; tapping it clears any
            // chosen colour.
            StChip(L.t("Standaard"), accent == null) { accent = null }
            for (hex in STATION_COLORS) {
                // A palette entry that fails parseHexColor is skipped instead of drawn.
                val c = parseHexColor(hex) ?: continue
                // Every swatch has a 3 dp border so sizes stay equal; only the swatch whose string
                // equals accent exactly shows it in white. A stored value differing in letter case
                // highlights no swatch.
                Box(
                    Modifier.size(34.dp).clip(CircleShape).background(c)
                        .border(3.dp,
                            if (accent == hex) Color.White else Color.Transparent,
                            CircleShape)
                        .clickable { accent = hex }
                )
            }
        }

        Spacer(Modifier.height(22.dp))
        Text(L.t("🔗 Socials"), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium)
        Text(L.t("Komen als knoppen op je stationspagina. Leeg = niet tonen."),
            color = StColors.muted, style = MaterialTheme.typography.bodySmall)
        for ((key, label) in SOCIALS) {
            // Typing replaces only this key in the map; a missing key shows as empty. Empty values
            // stay in the map and are sent as empty strings, which the hint text describes as not
            // shown.
            Field(socials[key].orEmpty(),
                { socials = socials + (key to it.trim()) },
                label, keyboard = KeyboardType.Uri)
        }

        Spacer(Modifier.height(22.dp))
        Text(L.t("📢 Mededeling op je stationspagina"), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium)
        // The notice is capped at 300 characters while typing and trimmed on save.
        OutlinedTextField(
            value = notice, onValueChange = { notice = it.take(300) },
            label = { Text(L.t("Mededeling (mag leeg)")) },
            minLines = 2, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
        )
        Field(noticeLink, { noticeLink = it.trim() }, L.t("Link (mag leeg)"),
            keyboard = KeyboardType.Uri)
        Row(Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top) {
            StChip(L.t("📢 Info"), noticeStyle == "info") { noticeStyle = "info" }
            StChip(L.t("🎉 Feest"), noticeStyle == "party") { noticeStyle = "party" }
            StChip(L.t("⚠️ Let op"), noticeStyle == "warn") { noticeStyle = "warn" }
        }

        Spacer(Modifier.height(22.dp))
        Text(L.t("💬 Chat bij je station"), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium)
        ToggleRow(L.t("Luisteraars kunnen chatten op mijn stationspagina"),
            chatOn) { chatOn = it }
        Text(L.t("Jij ziet je berichten met een station-badge. Houd een berichtje ingedrukt om het weg te halen of iemand 24 uur te blokkeren."),
            color = StColors.muted, style = MaterialTheme.typography.labelSmall)

        Spacer(Modifier.height(22.dp))
        Text(L.t("📶 Zuinige stream (optioneel)"), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium)
        Text(L.t("Heb je ook een stream in lagere kwaliteit (bijv. 64 kbps)? Luisteraars met 'Datazuinig' aan krijgen die op mobiele data."),
            color = StColors.muted, style = MaterialTheme.typography.bodySmall)
        Field(lowUrl, { lowUrl = it.trim() }, L.t("Zuinige stream-URL (mag leeg)"),
            keyboard = KeyboardType.Uri)

        Spacer(Modifier.height(22.dp))
        Text(L.t("🚨 Storingsmelding"), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium)
        ToggleRow(L.t("Pushmelding op mijn telefoon als mijn stream offline gaat (en weer online komt)"),
            offlinePush) { offlinePush = it }
        Text(L.t("Werkt op telefoons waarop je met dit account bent ingelogd en meldingen aan staan."),
            color = StColors.muted, style = MaterialTheme.typography.labelSmall)

        Spacer(Modifier.height(10.dp))
        // This save has no field checks and is blocked only while busy. It sends a separate
        // "look_save" action, so look changes are independent of the station details above.
        Button(
            onClick = { onSave("look_save", buildMap {
                put("accent", accent.orEmpty())
                // Every SOCIALS key is always included, with an empty value when nothing was
                // entered.
                for (k in SOCIALS) put("social_${k.first}", socials[k.first].orEmpty())
                put("notice", notice.trim())
                put("notice_link", noticeLink)
                put("notice_style", noticeStyle)
                put("offline_push", if (offlinePush) "1" else "0")
                put("low_url", lowUrl)
                put("chat_on", if (chatOn) "1" else "0")
            }) },
            enabled = !busy, modifier = Modifier.fillMaxWidth()
        ) { Text(L.t("Opslaan")) }

        // ---- QR ----
        Spacer(Modifier.height(22.dp))
        Text(L.t("📱 QR-code"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(L.t("Deel of print een QR-code: scannen opent je station meteen."),
            color = StColors.muted, style = MaterialTheme.typography.bodySmall)
        // Unlike the other actions, sharing the QR code is not disabled while busy.
        OutlinedButton(onClick = onShareQr,
            modifier = Modifier.padding(top = 6.dp)) { Text(L.t("QR-code delen")) }

        Spacer(Modifier.height(12.dp))
        Text(L.t("Wijzigingen gelden meteen, ook op de website."),
            color = StColors.muted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * A single-line outlined input that forwards raw text to onChange, so callers apply trimming and
 * length limits. The caller's modifier gets a 6 dp top padding appended; it defaults to full
 * width. A placeholder is shown only when one is given.
 */
@Composable
internal fun Field(value: String, onChange: (String) -> Unit, label: String,
                  keyboard: KeyboardType = KeyboardType.Text,
                  modifier: Modifier = Modifier.fillMaxWidth(), placeholder: String? = null) {
    OutlinedTextField(
        value = value, onValueChange = onChange, label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        modifier = modifier.padding(top = 6.dp)
    )
}

/**
 * A labelled switch whose whole row is clickable. Tapping the row calls onChange(!checked), the
 * switch reports its own new value, and the caller holds the state.
 */
@Composable
private fun ToggleRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth()
        .clickable { onChange(!checked) }
        .padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, modifier = Modifier.weight(1f))
        Switch(checked, onCheckedChange = onChange)
    }
}

/**
 * Mededelingsbanner van een station. Kleur en icoon volgen de gekozen stijl;
 * met een link is de banner klikbaar.
 */
@Composable
fun StationNoticeBanner(text: String, style: String,
                        link: String, onLink: (String) -> Unit, modifier: Modifier = Modifier) {
    // Any style other than "party" or "warn", including an empty one, falls back to the info icon
    // and background.
    val icon = when (style) {
        "party" -> "🎉"
        "warn" -> "⚠️"
        else -> "📢"
    }
    val bg = when (style) {
        "party" -> Color(0x40EC4899)
        "warn" -> Color(0x33FACC15)
        else -> Color.White.copy(alpha = 0.07f)
    }
    // The modifier is applied before the banner's own size, clip and background, so callers can
    // add outer spacing.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .then(if (link.isNotBlank()) Modifier.clickable { onLink(link) } else Modifier)
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        // The icon is prefixed to the text, so the icon and the notice wrap as one line of text.
        Text("$icon $text", fontWeight = FontWeight.SemiBold)
        if (link.isNotBlank()) {
            Text(L.t("Meer") + " →", color = StColors.tealLight,
                style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Eigen look van een station; null zonder id of als het ophalen niet lukte.
 */
@Composable
fun rememberStationLook(vm: MainViewModel, id: Int?): StationLookPublic? {
    // produceState starts at null and restarts whenever id changes, so callers see null while a
    // look is loading, and again while a new station's look loads.
    val look by produceState<StationLookPublic?>(null, id) {
        // A null id clears the value without calling the cache.
        if (id == null) { value = null; return@produceState }
        val res = StationLookCache.get(vm, id)
        // A response whose ok flag is false is turned into null, so callers only ever get
        // successful looks.
        value = if (res.ok) res else null
    }
    return look
}

/**
 * Rij met socialslinks als chips. Niets bij lege lijst.
 */
@Composable
fun StationSocialsRow(list: List<SocialLink>, onOpen: (String) -> Unit,
                      modifier: Modifier = Modifier) {
    // An empty list draws nothing, not even an empty row that would take up spacing.
    if (list.isEmpty()) return
    FlowRow(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The chips are never shown as selected; tapping one passes that link's url to onOpen.
        for (l in list) StChip(l.label, false) { onOpen(l.url) }
    }
}

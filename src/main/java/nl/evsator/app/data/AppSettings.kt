package nl.evsator.app.data

/**
 * Defaults leave every flag off except keepHistory, with accent at index 0.
 */
data class AppSettings(
    val autoplayLast: Boolean = false,  // start laatste zender automatisch
    val gridView: Boolean = false,      // overzicht als tegel-grid
    val gridChosen: Boolean = false,    // gebruiker koos expliciet
    val keepHistory: Boolean = true,    // sla afgespeelde nummers op
    val accent: Int = 0,                // accentkleur-index (0 = standaard)
    val liveAlerts: Boolean = false,    // live-meldingen
)

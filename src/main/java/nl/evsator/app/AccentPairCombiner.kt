package nl.evsator.app

import nl.evsator.app.data.AppConfig
import nl.evsator.app.data.AppSettings

// Combineert de gekozen accentkleur uit de instellingen met die uit de configuratie.
internal class AccentPairCombiner {
    /**
     * The first element comes from settings and the second from config; AccentCollector relies on
     * this order.
     */
    suspend operator fun invoke(settings: AppSettings, config: AppConfig): Pair<Int, Int> =
        settings.accent to config.accent
}

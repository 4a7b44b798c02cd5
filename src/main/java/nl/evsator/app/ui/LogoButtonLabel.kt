package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import nl.evsator.app.data.AppConfig
import nl.evsator.app.i18n.L

/** Knoplabel: "Logo kiezen" zolang er nog geen logo is ingesteld, anders "Ander logo". */
@Composable
private fun RowScope.LogoButtonLabel(cfg: State<AppConfig>) {
    // Only null counts as no logo; any non-null logoUrl shows the second label.
    Text(if (cfg.value.logoUrl == null) L.t("Logo kiezen") else L.t("Ander logo"))
}

/*
 * Holds two shared composable RowScope lambdas that each show a Text built from L.t, suitable as
 * button content.
 */
package nl.evsator.app.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import nl.evsator.app.i18n.L

/**
 * As a top-level val, this is one lambda instance that every caller reuses.
 */
internal val installLabel: @Composable (RowScope.() -> Unit) = {
    Text(L.t("Installeren"))
}

internal val laterLabel: @Composable (RowScope.() -> Unit) = {
    Text(L.t("Later"))
}

package nl.evsator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import nl.evsator.app.i18n.L

/** Sectie-kop; de sectie van vandaag krijgt de titel "Straks". */
class GuideSectionHeaderItem(private val d: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // d is compared with the translated label, so it must already be localized.
        GuideSectionTitle(if (d == L.t("Vandaag")) L.t("Straks") else d)
    }
}

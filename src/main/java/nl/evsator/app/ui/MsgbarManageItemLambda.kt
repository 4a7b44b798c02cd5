package nl.evsator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import nl.evsator.app.i18n.L

// List item shown while the message bar has no messages yet.
@Suppress("FunctionName")
internal object MsgbarManageItemLambda {
    @Composable operator fun invoke(scope: LazyItemScope) {
        // Drawn as an ordinary lazy-list item, so it scrolls with the list instead of floating
        // over it.
        CenterMessage(
            L.t("Nog geen berichten in de berichtenbalk."),
        )
    }
}

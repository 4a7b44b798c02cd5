package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import nl.evsator.app.i18n.L

// Label of the "clear all" text button, drawn in the warning colour.
@Suppress("FunctionName")
internal object MsgbarManageTextButtonLambda {
    @Composable operator fun invoke(scope: RowScope) {
        // Only the colour is overridden; font and size still come from the enclosing
        // LocalTextStyle.
        Text(
            text = L.t("Alles wissen"),
            color = StColors.down,
        )
    }
}

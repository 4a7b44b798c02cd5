package nl.evsator.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.evsator.app.data.ListenerAccount
import nl.evsator.app.data.StreamTopApi
import nl.evsator.app.i18n.L

/** Code-stap van het luisteraarsaccount: code controleren; bij succes sluit de dialoog. */
internal fun verify(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    context: Context,
    onClose: () -> Unit,
    email: MutableState<String>,
    code: MutableState<String>,
) {
    busy.value = true; err.value = null
    scope.launch {
        val e = ListenerAccount.verify(context, email.value, code.value)
        err.value = e; busy.value = false
        if (e == null) onClose()
    }
}

/** Haalt de cloud-staat van het luisteraarsaccount op en voegt die samen met de lokale.
 *  Geeft true als de server de samengevoegde staat heeft bevestigd. */
internal suspend fun cloudRead(ctx: Context): Boolean {
    val before = ListenerAccount.state.value.lastSync
    ListenerAccount.pull(ctx)
    return ListenerAccount.state.value.lastSync != before
}

/** Controleert of de server antwoordt en zet de uitkomst in [msg]. */
internal suspend fun checkApiStatus(ctx: Context, msg: MutableState<String?>) {
    val start = System.currentTimeMillis()
    msg.value = runCatching { StreamTopApi.get(ctx).stations() }.fold(
        { L.t("API werkt: {0} stations, {1} ms", it.stations.size, System.currentTimeMillis() - start) },
        { L.t("Geen verbinding met de server.") },
    )
}

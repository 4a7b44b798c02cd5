package nl.evsator.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent

import nl.evsator.app.i18n.L

/**
 * Externe acties: URL openen, Custom Tabs, zoeken op YouTube/Spotify en delen.
 * Fouten worden stil opgevangen.
 */
object Links {

    /** Opent een URL via een VIEW-intent; zonder "http"-begin wordt "https://" ervoor gezet. */
    fun open(context: Context, url: String) {
        // Failures such as no app handling the intent are dropped silently.
        runCatching {
            val u = if (url.startsWith("http")) url else "https://$url"
            // NEW_TASK is needed because context need not be an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Opent de URL via Custom Tabs. Valt bij een fout terug op [open]. */
    fun chrome(context: Context, url: String) {
        if (runCatching {
                CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .setDefaultColorSchemeParams(
                        CustomTabColorSchemeParams.Builder()
                            .setToolbarColor(0xFF0B1220.toInt()).build(),
                    ).build()
                    .apply { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    .launchUrl(context, Uri.parse(url))
            }.isFailure
        ) open(context, url)
    }

    /** Zoekt de tekst op YouTube. */
    fun youtube(context: Context, query: String) {
        // Uri.encode escapes spaces and '&', keeping the query one parameter.
        open(context, "https://www.youtube.com/results?search_query=${Uri.encode(query)}")
    }

    /** Zoekt de tekst op Spotify. */
    fun spotify(context: Context, query: String) {
        open(context, "https://open.spotify.com/search/${Uri.encode(query)}")
    }

    /** Systeem-deelsheet met vooraf ingevuld tekstbericht. */
    fun share(context: Context, text: String) {
        runCatching {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            // NEW_TASK again because context need not be an Activity.
            val chooser = Intent.createChooser(send, L.t("Delen")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        }
    }
}

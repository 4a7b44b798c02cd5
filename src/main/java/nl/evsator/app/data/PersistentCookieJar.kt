/*
 * Keeps OkHttp cookies in an in-memory map mirrored to a private SharedPreferences file so they
 * survive restarts. Construction reloads stored entries and drops unparsable or expired ones;
 * saving updates map and storage together, and loading prunes expired cookies before returning
 * those matching the URL.
 */
package nl.evsator.app.data

import android.content.Context

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Minimale persistente CookieJar in SharedPreferences.
 */
internal class PersistentCookieJar(context: Context) : CookieJar {
    private val prefs = context.getSharedPreferences("cookies", Context.MODE_PRIVATE)
    private val cache = mutableMapOf<String, Cookie>()

    init {
        prefs.all.values.forEach { raw ->
            // SharedPreferences-waarde is Any?; alleen Strings hebben we nodig.
            // Waarde: url + "\n" + raw Set-Cookie header.
            val parts = (raw as? String)?.split("\n", limit = 2) ?: return@forEach
            if (parts.size != 2) return@forEach
            val url = parts[0].toHttpUrlOrNull() ?: return@forEach
            val cookie = Cookie.parse(url, parts[1]) ?: return@forEach
            if (cookie.expiresAt > System.currentTimeMillis()) {
                cache[cookie.key()] = cookie
            }
        }
    }

    /**
     * Domain, path and name form the identity, so a new cookie with the same triple overwrites the
     * old one in both map and storage.
     */
    private fun Cookie.key() = "${domain}|${path}|${name}"

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val editor = prefs.edit()
        val now = System.currentTimeMillis()
        for (c in cookies) {
            // An already-expired cookie deletes any stored cookie with the same key instead of
            // being saved.
            if (c.expiresAt < now) {
                cache.remove(c.key())
                editor.remove(c.key())
            } else {
                cache[c.key()] = c
                // Stored as origin, newline, header text, matching the split and reparse in init.
                editor.putString(c.key(), "${url.scheme}://${url.host}/\n${c}")
            }
        }
        editor.apply()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        cache.entries.removeAll { it.value.expiresAt < now }
        return cache.values.filter { it.matches(url) }
    }
}

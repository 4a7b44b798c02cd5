package nl.evsator.app.i18n

/** The language sent to the server with every API call (accept-language). */
object LanguageManager {
    val acceptLanguage: String get() = L.lang
}

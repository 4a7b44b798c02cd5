package nl.evsator.app.data

/**
 * Follows the product/version (comment) form of an HTTP User-Agent value.
 */
val USER_AGENT = "ExampleRadioApp/2.5.2 (Android)"

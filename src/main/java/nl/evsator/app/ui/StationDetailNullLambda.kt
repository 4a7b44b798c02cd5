/*
 * Supplies a function that ignores its argument and always returns null.
 */
package nl.evsator.app.ui

private val StationDetailNullLambda: (Any?) -> Any?
    get() = { _ -> null }

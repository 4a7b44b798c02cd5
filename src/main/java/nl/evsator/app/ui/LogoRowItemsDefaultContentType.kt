/*
 * A content-type function that ignores its argument and always returns null.
 */
package nl.evsator.app.ui

internal object LogoRowItemsDefaultContentType : (Any?) -> Any? {
        override fun invoke(anyIndex: Any?): Any? = null
    }

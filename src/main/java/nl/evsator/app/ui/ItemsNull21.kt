/*
 * A function object that ignores its argument and always returns null.
 */
package nl.evsator.app.ui

private object ItemsNull21 : (Any?) -> Any? {
      override fun invoke(p1: Any?) = null
    }

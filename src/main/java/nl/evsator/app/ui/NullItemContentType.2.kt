package nl.evsator.app.ui

/** Standaard-`contentType` voor lijstitems: altijd null. */
internal object NullItemContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so compositions are reused across items.
     */
    override fun invoke(item: Any?): Nothing? = null
}

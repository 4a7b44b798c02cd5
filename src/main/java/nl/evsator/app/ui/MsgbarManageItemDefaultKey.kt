package nl.evsator.app.ui

/** Default key for list items: no explicit key. */
object MsgbarManageItemDefaultKey : (Any?) -> Nothing? {
    /**
     * Every item, null included, maps to null, so no item gets a key of its own.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

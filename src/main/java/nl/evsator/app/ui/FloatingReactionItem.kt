package nl.evsator.app.ui

/** One floating reaction emoji. */
data class FloatingReactionItem(val id: Long, val emoji: String, val x: Float) {
  /**
   * The text starts with "Item", not the class name.
   */
  override fun toString(): String = "Item(id=$id, emoji=$emoji, x=$x)"
}

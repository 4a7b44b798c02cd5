/*
 * A contentType function that returns null for every row; INSTANCE gives one shared object to
 * reuse.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.Badge

class BadgesTabItemsContentTypeDefault : Function1<List<Badge>, Nothing?> {
   public override fun invoke(item: List<Badge>): Nothing? = null

   companion object {
      @JvmField
      val INSTANCE = BadgesTabItemsContentTypeDefault()
   }
}

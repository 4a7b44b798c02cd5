package nl.evsator.app.data

import android.content.Context
import kotlinx.coroutines.flow.first

/** Reads the favourites as stored on this device (after a sync merge they include the cloud's). */
object FavoritesManager {
    suspend fun all(ctx: Context): Set<Int> = LocalStore(ctx).favorites.first()
}

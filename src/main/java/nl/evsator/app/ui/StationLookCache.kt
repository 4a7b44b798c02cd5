/*
 * Caches station look results per id for 300,000 ms (five minutes) with their fetch time; forget
 * drops one so the next get refetches.
 */
package nl.evsator.app.ui

import java.util.concurrent.ConcurrentHashMap
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.StationLookPublic

/** Shared short-lived cache for station "look" data. */
object StationLookCache {
    private val map = ConcurrentHashMap<Int, Pair<Long, StationLookPublic>>()

    fun forget(id: Int) {
        map.remove(id)
    }

    suspend fun get(vm: MainViewModel, id: Int): StationLookPublic {
        val now = System.currentTimeMillis()
        map[id]?.let { (t, hit) -> if (now - t < 300_000) return hit }
        val r = vm.api.stationLook(id)
        // Failures are returned uncached, so the next call refetches.
        if (r.ok) map[id] = System.currentTimeMillis() to r
        return r
    }
}

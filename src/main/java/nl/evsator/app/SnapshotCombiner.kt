/*
 * Packs the set, the liveAlerts flag, and user and dj as nullable strings into one triple.
 */
package nl.evsator.app

import nl.evsator.app.data.AppSettings

internal class SnapshotCombiner {
    suspend operator fun invoke(fs: Set<Int>, settings: AppSettings, account: Account): Triple<Set<Int>, Boolean, List<String?>> =
        Triple(fs, settings.liveAlerts, listOf(account.user?.toString(), account.dj?.toString()))
}

/*
 * Marks one song request as rejected on the server, removes it from the local list at once, then
 * reloads the requests with the same shared state holders.
 */
package nl.evsator.app.ui

import nl.evsator.app.MainViewModel
import nl.evsator.app.data.SongRequest

internal suspend fun markRequestRejected(
  vm: MainViewModel,
  streamId: Int,
  r: SongRequest,
  list: androidx.compose.runtime.MutableState<List<SongRequest>?>,
  error: androidx.compose.runtime.MutableState<String>,
  mode: androidx.compose.runtime.MutableState<String>,
  seen: androidx.compose.runtime.MutableState<Set<Long>>,
  fresh: androidx.compose.runtime.MutableState<Set<Long>>,
) {
  // If this call throws, the list is neither trimmed nor reloaded.
  vm.api.setRequestStatus(streamId, r.id, "rejected")
  // Drop the request from the list right away, then reload.
  list.value = list.value?.filterNot { it.id == r.id }
  // Reload starts only after the server call returns; a null list stays null through the filter
  // above.
  camRequestsLoad(vm, streamId, error, mode, seen, fresh, list)
}

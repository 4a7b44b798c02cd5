/*
 * Enables a camera stream through the API. On success, it adds the stream to the selection and
 * increments the refresh counter.
 */
package nl.evsator.app.ui

import androidx.compose.runtime.MutableState
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.CamStream

internal suspend fun enableCamera(vm: MainViewModel, s: CamStream, enabling: MutableState<Int?>, selected: MutableState<Set<Int>>, refresh: MutableState<Int>) {
  val r = vm.api.camEnable(s.id)
  // Cleared even when the call fails, so the stream does not stay marked as enabling.
  enabling.value = null
  if (r.ok) {
    selected.value = selected.value + s.id
    refresh.value++
  }
}

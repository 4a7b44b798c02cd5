package nl.evsator.app.cam

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

/** Markeert gathering na 300 ms als compleet. */
suspend fun completeGatheredAfterDelay(gathered: CompletableDeferred<Unit>) { delay(300); gathered.complete(Unit) }

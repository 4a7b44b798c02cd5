package nl.evsator.app.cam

import kotlinx.coroutines.CompletableDeferred

/** Wacht tot gathering klaar is (of CamEngine handelt timeout af). */
suspend fun awaitGathered(gathered: CompletableDeferred<Unit>) { gathered.await() }

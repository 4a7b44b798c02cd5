package nl.evsator.app

/** Laadstatus die de UI direct kan tonen. */
data class LoadState<T>(val loading: Boolean = false, val data: T? = null, val error: String? = null)

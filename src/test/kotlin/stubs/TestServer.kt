package stubs

/**
 * The one stub server of a test JVM. Its package is shared between Robolectric's sandbox and the
 * runner, so tests and AppRunner see the same server; the app reaches it through the system
 * property streamtop.baseUrl, set before any app class is created.
 */
object TestServer {
    val server: StubServer by lazy {
        StubServer.start().also { System.setProperty("streamtop.baseUrl", it.baseUrl) }
    }
}

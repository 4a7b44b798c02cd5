package nl.evsator.app

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import stubs.TestServer

/** Robolectric with the stub server started first, so StApp already talks to it. */
class AppRunner(k: Class<*>) : RobolectricTestRunner(k) {
    init { TestServer.server }

    override fun createClassLoaderConfig(method: FrameworkMethod?): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("stubs.").build()
}

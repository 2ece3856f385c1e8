package com.lordedex.app.testing

import backend.BackendServer
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric runner for the app's tests and the start command: one backend stand-in per test JVM,
 * started before Robolectric creates any application, and the app pointed at it through the
 * lordedex.baseUrl property. The stand-in's classes and TestBackend are loaded outside Robolectric's
 * sandbox, so a test drives the very server the app talks to.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        TestBackend.server
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("backend")
            .doNotAcquireClass(TestBackend::class.java)
            .build()
}

object TestBackend {
    val server: BackendServer by lazy {
        BackendServer().start().also { System.setProperty("lordedex.baseUrl", it.baseUrl) }
    }
}

package com.lordedex.app.testing

import backend.BackendServer
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import org.junit.runners.model.FrameworkMethod
import org.robolectric.DefaultTestLifecycle
import org.robolectric.RobolectricTestRunner
import org.robolectric.TestLifecycle
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric runner for the app's tests and the start command: one backend stand-in per test JVM,
 * started before Robolectric creates any application, and the app pointed at it through the
 * lordedex.baseUrl property. The stand-in's classes and TestBackend are loaded outside Robolectric's
 * sandbox, so a test drives the very server the app talks to; the video hosts' requests go to it too
 * (lordedex.videoHostsUrl). The emulated device has no platform
 * credential service, so androidx.credentials takes the provider the app's manifest names (the
 * Google sign-in stand-in, stubs/java/signin), as it does on devices without that service.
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

    override fun getTestLifecycleClass(): Class<out TestLifecycle> = NoCredentialService::class.java

    class NoCredentialService : DefaultTestLifecycle() {
        override fun beforeTest(method: java.lang.reflect.Method) {
            org.robolectric.shadows.ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            // androidx keeps the first Application's view model factory in a static; Robolectric makes an Application per test.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        }
    }
}

object TestBackend {
    val server: BackendServer by lazy {
        BackendServer().start().also {
            System.setProperty("lordedex.baseUrl", it.baseUrl)
            System.setProperty("lordedex.videoHostsUrl", it.baseUrl + "hosts/")
        }
    }
}

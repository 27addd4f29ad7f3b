// Test rule that brings up the stand-ins before the app starts: the server stand-in (FaServer) on
// 127.0.0.1 with the app's base-URL setting pointed at it, the Android Keystore stand-in, and a fresh
// FirebaseApp. Afterwards the server stops and the setting is cleared.
package de.ralvirel.schoenebeck.fischereiaufsicht.stubs

import com.google.firebase.FirebaseApp
import org.junit.rules.ExternalResource

class StandIns : ExternalResource() {
    lateinit var server: FaServer

    override fun before() {
        server = FaServer()
        System.setProperty(BASE_URL_PROPERTY, server.start())
        AndroidKeyStoreStandIn.install()
        FirebaseApp.clearInstancesForTest()
    }

    override fun after() {
        server.shutdown()
        System.clearProperty(BASE_URL_PROPERTY)
    }

    companion object {
        const val BASE_URL_PROPERTY = "fischereiaufsicht.baseUrl"
    }
}

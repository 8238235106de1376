/*
 * JUnit rule that, before each test, starts every StubServer route, points ServerConfig's base URL
 * at it and clears Crashlytics; after the test it stops the server. Tests read and change route
 * state through state, keyed by the state class.
 */
package com.calsara.wiu.testing

import cb.ServerConfig
import com.calsara.wiu.stubs.StubServer
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.rules.ExternalResource

/** Starts the stand-in server for one test and points the app at it; Crashlytics starts empty. */
class ServerRule : ExternalResource() {
    /**
     * Only before() assigns it. Reading it outside a running test throws because the lateinit is
     * unset.
     */
    lateinit var server: StubServer
        private set

    override fun before() {
        server = StubServer.startAll()
        ServerConfig.getInstance().baseUrl = server.baseUrl()
        FirebaseCrashlytics.getInstance().reset()
    }

    override fun after() {
        server.stop()
    }

    /**
     * Hands back the server's state object for the given class, so changes made in a test are what
     * the routes answer with.
     */
    fun <T> state(type: Class<T>): T = server.state(type)
}

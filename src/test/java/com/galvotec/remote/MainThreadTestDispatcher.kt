// TestDispatcher's constructor is internal to kotlinx-coroutines-test; Compose's rule takes no other kind of dispatcher.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.galvotec.remote

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestDispatcher
import kotlinx.coroutines.test.UnconfinedTestDispatcher

/**
 * The dispatcher of the Compose rule's effects and Recomposer in the start and the tests: it resumes
 * them on the main thread, as a device does. The rule's default (unconfined) resumes them on the thread
 * that resumes them, so the Recomposer took up a state change on an OkHttp or WebRTC thread while the
 * main thread composed a new subcomposition (Scaffold's content), which then never recomposed for it.
 * On the main thread it stays unconfined, as the rule's own runTest yields there.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MainThreadTestDispatcher : TestDispatcher() {
    private val unconfined = UnconfinedTestDispatcher()
    private val main = Handler(Looper.getMainLooper())
    override val scheduler get() = unconfined.scheduler

    override fun isDispatchNeeded(context: CoroutineContext) = !main.looper.isCurrentThread

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (main.looper.isCurrentThread) unconfined.dispatch(context, block) else main.post(block)
    }
}

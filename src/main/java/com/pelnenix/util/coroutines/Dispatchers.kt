package com.pelnenix.util.coroutines

import kotlinx.coroutines.CoroutineDispatcher

/** The app's coroutine dispatchers: Main is the Android main thread, IO the blocking-work pool. */
object Dispatchers {
    val Main: CoroutineDispatcher get() = kotlinx.coroutines.Dispatchers.Main
    val IO: CoroutineDispatcher get() = kotlinx.coroutines.Dispatchers.IO
}

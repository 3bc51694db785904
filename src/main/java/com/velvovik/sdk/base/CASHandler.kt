/*
 * Gives the SDK two places to run work: post and main queue it on the main looper, and postIO
 * hands it to a pool of daemon threads named CAS.IO.
 */
package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The main thread and the IO pool that the SDK posts its work to.
 */
object CASHandler {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * With an unbounded queue the pool never grows past corePoolSize, so that value alone limits
     * parallel IO work.
     */
    @JvmField
    val ioExecutor = ThreadPoolExecutor(2, Int.MAX_VALUE, 30, TimeUnit.SECONDS, LinkedBlockingQueue()) { task ->
        Thread(task, "CAS.IO").apply { isDaemon = true }
    }

    fun post(task: Runnable) {
        handler.post(task)
    }

    fun postIO(task: Runnable) {
        ioExecutor.execute(task)
    }

    fun main(block: () -> Unit) {
        handler.post(block)
    }
}

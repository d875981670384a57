/*
 * Keeps two process-wide, fixed-size thread pools, built once when the companion's eager singleton
 * is created. Callers reach them through getInstance and submit work directly. Both queues are
 * unbounded, so extra tasks wait instead of being rejected.
 */
package com.galbetra.babynursing.executor

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The app's shared thread pools: one sized to the cores for loading and building screens, and a
 * small one for quick jobs.
 */
class DefaultExecutorSupplier private constructor() {
    private val cores = Runtime.getRuntime().availableProcessors()
    /**
     * Core and maximum sizes are equal, so with four cores this pool runs up to eight threads and
     * the light pool four.
     */
    private val backgroundTasks = ThreadPoolExecutor(cores * 2, cores * 2, 60L, TimeUnit.SECONDS, LinkedBlockingQueue())
    private val lightWeightBackgroundTasks = ThreadPoolExecutor(cores, cores, 60L, TimeUnit.SECONDS, LinkedBlockingQueue())

    init {
        // Idle core threads also end after sixty seconds, so an unused pool holds none.
        backgroundTasks.allowCoreThreadTimeOut(true)
        lightWeightBackgroundTasks.allowCoreThreadTimeOut(true)
    }

    fun forBackgroundTasks(): ThreadPoolExecutor = backgroundTasks

    fun forLightWeightBackgroundTasks(): ThreadPoolExecutor = lightWeightBackgroundTasks

    companion object {
        private val instance = DefaultExecutorSupplier()

        @JvmStatic
        fun getInstance(): DefaultExecutorSupplier = instance
    }
}

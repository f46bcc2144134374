package com.ixlaren.drop.capture

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/** The CPU's fastest cores, and a dispatcher and threads for inference work on them. */
object FastCores {
    /** Indices of the cores with the highest maximum frequency; every core when that can't be read. */
    val cores: List<Int> by lazy {
        val all = 0 until Runtime.getRuntime().availableProcessors()
        val freqs = all.associateWith { cpu ->
            runCatching {
                File("/sys/devices/system/cpu/cpu$cpu/cpufreq/cpuinfo_max_freq").readText().trim().toLong()
            }.getOrNull()
        }
        val top = freqs.values.filterNotNull().maxOrNull()
        if (top == null) all.toList() else all.filter { freqs[it] == top }
    }

    /** One inference thread per fast core. */
    val dispatcher: CoroutineDispatcher by lazy {
        Executors.newFixedThreadPool(cores.size, newInferThreadFactory("drop-infer")).asCoroutineDispatcher()
    }

    /** Daemon threads named [name]-N. */
    fun newInferThreadFactory(name: String): ThreadFactory {
        val count = AtomicInteger()
        return ThreadFactory { r -> Thread(r, "$name-${count.incrementAndGet()}").apply { isDaemon = true } }
    }
}

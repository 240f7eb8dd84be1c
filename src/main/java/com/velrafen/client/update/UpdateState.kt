package com.velrafen.client.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Progress of the update download, shared by UpdateService, the view model and the screens. */
object UpdateState {
    data class Progress(
        val running: Boolean = false,
        val percent: Int = 0,
        val downloaded: Long = 0,
        val total: Long = 0,
        val error: String? = null,
        val finished: Boolean = false,
    )

    private val _progress = MutableStateFlow(Progress())
    val progress: StateFlow<Progress> = _progress.asStateFlow()

    fun start(version: String) {
        _progress.value = Progress(running = true)
    }

    /** [total] of zero or less means the size is unknown: percent stays 0. */
    fun update(done: Long, total: Long, version: String) {
        val percent = if (total > 0) ((done * 100) / total).toInt().coerceIn(0, 100) else 0
        _progress.value = Progress(running = true, percent = percent, downloaded = done, total = total)
    }

    fun finish(version: String) {
        _progress.value = Progress(percent = 100, finished = true)
    }

    fun fail(version: String, message: String) {
        _progress.value = Progress(error = message)
    }

    fun reset() {
        _progress.value = Progress()
    }
}

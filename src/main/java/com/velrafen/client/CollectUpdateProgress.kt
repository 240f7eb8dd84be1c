package com.velrafen.client

import com.velrafen.client.update.UpdateManager
import com.velrafen.client.update.UpdateState

// Начальные значения — уже показанные результаты, чтобы при подписке не повторять их снова.
private suspend fun MainViewModel.collectUpdateProgress(initial: UpdateState.Progress) {
    var lastError = initial.error
    var lastFinished = initial.finished
    UpdateState.progress.collect { p ->
        if (p.running) {
            _updating.value = true
            // A new run resets the remembered outcome, so the same error or another finish is
            // reported again.
            lastError = null; lastFinished = false
        }
        // An error repeated without a new run is ignored.
        p.error?.let { if (it != lastError) { lastError = it; _updating.value = false; emit(it) } }
        if (p.finished && !lastFinished) {
            lastFinished = true
            _updating.value = false
            _savedUpdate.value = UpdateManager.saved(getApplication())
            emit("Обновление скачано в «Загрузки»")
        }
    }
}

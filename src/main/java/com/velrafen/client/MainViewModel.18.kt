package com.velrafen.client

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = SettingsRepository(application.applicationContext)

    private val _key = MutableStateFlow(repository.getAccessKey())
    private val _baseUrl = MutableStateFlow(repository.getBaseUrl())
    private val _mailBaseUrl = MutableStateFlow(repository.getMailBaseUrl())
    private val _mailToken = MutableStateFlow(repository.getMailToken())
    private val _mailProfile = MutableStateFlow<MailProfile?>(null)
    private val _mailBusy = MutableStateFlow(false)
    private val _mailboxes = MutableStateFlow<List<MailboxSummary>>(emptyList())
    private val _selectedMailboxId = MutableStateFlow(0)
    private val _mailInbox = MutableStateFlow<List<MailMessageSummary>>(emptyList())
    private val _mailMessage = MutableStateFlow<MailMessageDetail?>(null)
    private val _mailFolder = MutableStateFlow("INBOX")
    private val _mailDraftUid = MutableStateFlow("")

    fun openMailAttachment(uid: String, attachment: MailAttachment, mailboxId: Int) {
        val token = _mailToken.value
        // The request needs a token, a positive mailbox id and a uid. Otherwise it returns
        // silently with no message.
        if (token.isBlank() || mailboxId <= 0 || uid.isBlank()) return
        viewModelScope.launch {
            runCatching {
                ApiClient.mailAttachment(
                    key = _key.value,
                    token = token,
                    mailboxId = mailboxId,
                    uid = uid,
                    child = attachment.id.ifBlank { attachment.name },
                    folder = _mailFolder.value,
                    baseUrl = _baseUrl.value,
                )
            }.onSuccess { ready ->
                val ctx = getApplication<Application>()
                val bytes = android.util.Base64.decode(ready.dataB64, android.util.Base64.DEFAULT)
                val dir = java.io.File(ctx.cacheDir, "mail_attachments").apply { mkdirs() }
                // Every character outside A-Z, a-z, digits, '.', '_' and '-' becomes '_', so
                // "отчёт 1.pdf" becomes "______1.pdf". A name that ends up blank falls back to
                // "attachment".
                val safeName = ready.name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "attachment" }
                // The file name comes only from the server's name, so a second attachment with the
                // same name overwrites the first in the cache.
                val file = java.io.File(dir, safeName)
                file.writeBytes(bytes)
                // The authority is the package name plus ".fileprovider". FileProvider throws if
                // no provider with that authority covers this cache directory.
                val uri = androidx.core.content.FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
                val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, ready.type.ifBlank { "application/octet-stream" })
                    // NEW_TASK is required because the application context, not an activity,
                    // starts the viewer. The grant flag lets the viewer read the content URI.
                    addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                runCatching { ctx.startActivity(intent) }.onFailure {
                    emit("Не удалось открыть файл: ${it.message}")
                }
            }.onFailure { error ->
                emit(error.message?.takeIf { it.isNotBlank() } ?: "Не удалось скачать вложение")
            }
        }
    }

    fun setMailDraftUid(uid: String) {
        _mailDraftUid.value = uid
    }

    fun mailProvision(address: String, planId: Int = 0) {
        // The address is trimmed, lowercased and loses one trailing '@', so " Ivan@ " becomes
        // "ivan". An '@' in the middle is kept.
        val local = address.trim().lowercase().removeSuffix("@")
        if (local.isBlank()) {
            emit("Введите желаемый адрес")
            return
        }
        // The busy flag is checked and set before launching, so repeated taps start only one
        // request until the flag is cleared.
        if (_mailBusy.value) return
        _mailBusy.value = true
        viewModelScope.launch {
            try {
                val session = ApiClient.mailProvision(
                    key = repository.getAccessKey(),
                    address = local,
                    baseUrl = _baseUrl.value,
                    planId = planId,
                )
                // The token and email are stored before state is updated, so a restarted view
                // model reads the same session.
                repository.setMailToken(session.token)
                repository.setMailEmail(session.profile.email)
                _mailToken.value = session.token
                _mailProfile.value = session.profile
                emit("Почта подключена: ${session.profile.email}")
            } catch (error: Exception) {
                emit(error.message?.takeIf { it.isNotBlank() } ?: "Не удалось подключить почту")
            } finally {
                _mailBusy.value = false
            }
        }
    }

    fun mailRegister(username: String, password: String, planId: Int = 0) {
        val user = username.trim()
        if (user.isBlank() || password.isBlank()) {
            emit("Введите логин и пароль")
            return
        }
        if (_mailBusy.value) return
        _mailBusy.value = true
        viewModelScope.launch {
            runCatching {
                ApiClient.mailRegister(
                    key = repository.getAccessKey(),
                    username = user,
                    password = password,
                    baseUrl = _baseUrl.value,
                    planId = planId,
                )
            }.onSuccess { session ->
                repository.setMailToken(session.token)
                repository.setMailEmail(session.profile.email)
                _mailToken.value = session.token
                _mailProfile.value = session.profile
                emit("Аккаунт создан: ${session.profile.email}")
            }.onFailure { error ->
                emit(error.message?.takeIf { it.isNotBlank() } ?: "Не удалось зарегистрировать почту")
            }
            // This runs after both outcomes, because runCatching does not rethrow.
            _mailBusy.value = false
        }
    }

    fun mailLogout() {
        repository.clearMail()
        _mailToken.value = ""
        _mailProfile.value = null
        _mailboxes.value = emptyList()
        _mailInbox.value = emptyList()
        _mailMessage.value = null
        _selectedMailboxId.value = 0
        emit("Вы вышли из почты")
    }

    fun setMailBaseUrl(raw: String) {
        repository.setMailBaseUrl(raw)
        // The flow holds the value read back from the repository, not the raw input.
        _mailBaseUrl.value = repository.getMailBaseUrl()
    }

    /**
     * Задаёт веб-пароль подключённого почтового аккаунта и отмечает
     * в профиле, что веб-почта включена.
     */
    fun mailSetWebPassword(password: String) {
        val token = _mailToken.value
        if (token.isBlank()) {
            emit("Сначала подключите почту")
            return
        }
        // Length counts UTF-16 chars, not bytes.
        if (password.length < 8) {
            emit("Пароль не короче 8 символов")
            return
        }
        if (_mailBusy.value) return
        _mailBusy.value = true
        viewModelScope.launch {
            try {
                val msg = ApiClient.mailSetWebPassword(
                    key = repository.getAccessKey(),
                    token = token,
                    password = password,
                    baseUrl = _baseUrl.value,
                )
                val current = _mailProfile.value
                // When no profile is loaded, it stays null and only the message is shown.
                _mailProfile.value = current?.copy(webmailEnabled = true)
                emit(msg)
            } catch (error: Exception) {
                emit(error.message?.takeIf { it.isNotBlank() } ?: "Не удалось задать веб-пароль")
            } finally {
                _mailBusy.value = false
            }
        }
    }
}

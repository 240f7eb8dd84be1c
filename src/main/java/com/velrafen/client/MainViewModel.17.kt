package com.velrafen.client

import android.app.Application
import android.content.Context
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("proxy-manager", Context.MODE_PRIVATE)

    private val _key = MutableStateFlow(prefs.getString("key", "").orEmpty())
    private val _baseUrl = MutableStateFlow(prefs.getString("baseUrl", "").orEmpty())
    private val _mailToken = MutableStateFlow(prefs.getString("mailToken", "").orEmpty())
    private val _selectedMailboxId = MutableStateFlow(prefs.getInt("selectedMailboxId", 0))
    private val _mailSearch = MutableStateFlow("")
    private val _mailSendBusy = MutableStateFlow(false)
    private val _mailDraftBusy = MutableStateFlow(false)
    private val _mailFolder = MutableStateFlow(prefs.getString("mailFolder", "inbox").orEmpty())
    private val _mailDraftUid = MutableStateFlow("")
    private val _mailComposeAttachments = MutableStateFlow<List<PendingMailAttachment>>(emptyList())

    fun saveMailDraft(to: String, subject: String, body: String, mailboxId: Int) {
        val token = _mailToken.value
        // A mailbox id of 0 or below means none is chosen, as with the stored default of 0.
        if (token.isBlank() || mailboxId <= 0) {
            emit("Сначала подключите почту")
            return
        }
        // Drafts use their own busy flag, so saving a draft does not block sending.
        if (_mailDraftBusy.value) return
        _mailDraftBusy.value = true
        viewModelScope.launch {
            try {
                val msg = ApiClient.mailSaveDraft(
                    key = _key.value,
                    mailToken = token,
                    mailboxId = mailboxId,
                    to = to.trim(),
                    subject = subject.trim(),
                    body = body,
                    draftUid = _mailDraftUid.value,
                    baseUrlOverride = _baseUrl.value
                )
                emit(msg)
                // The list is reloaded only when the drafts folder is open, since only that view
                // shows the saved draft.
                if (_mailFolder.value == "drafts") {
                    loadMailInbox(mailboxId, "drafts", 0, "")
                }
            } catch (e: Exception) {
                // A blank exception message falls back to a fixed text.
                emit(e.message?.takeIf { it.isNotBlank() } ?: "Не удалось сохранить черновик")
            } finally {
                _mailDraftBusy.value = false
            }
        }
    }

    fun addMailComposeAttachment(name: String, type: String, bytes: ByteArray) {
        val maxBytes = 15 * 1024 * 1024
        if (bytes.size > maxBytes) {
            emit("Файл слишком большой (макс 15 МБ)")
            return
        }
        val cur = _mailComposeAttachments.value
        // The total counts existing plus new bytes: 12 MiB attached plus a 9 MiB file gives 21 MiB
        // and is rejected.
        val total = cur.sumOf { it.bytes.size } + bytes.size
        if (total > 20 * 1024 * 1024) {
            emit("Слишком большой общий размер вложений (макс 20 МБ)")
            return
        }
        _mailComposeAttachments.value = cur + PendingMailAttachment(
            name = name.ifBlank { "attachment" },
            type = type.ifBlank { "application/octet-stream" },
            bytes = bytes
        )
    }

    fun removeMailComposeAttachment(index: Int) {
        // An index outside the list matches nothing and leaves it unchanged.
        _mailComposeAttachments.value = _mailComposeAttachments.value.filterIndexed { i, _ -> i != index }
    }

    fun clearMailComposeAttachments() {
        _mailComposeAttachments.value = emptyList()
    }

    fun sendMail(to: String, subject: String, body: String, mailboxId: Int = _selectedMailboxId.value, onSuccess: () -> Unit = {}) {
        val token = _mailToken.value
        if (token.isBlank() || mailboxId <= 0) {
            emit("Сначала подключите почту")
            return
        }
        if (to.isBlank()) {
            emit("Укажите получателя")
            return
        }
        // The busy flag drops repeat taps while a send is running; it is cleared in finally, so a
        // failed send never leaves sending locked.
        if (_mailSendBusy.value) return
        _mailSendBusy.value = true
        viewModelScope.launch {
            try {
                // NO_WRAP yields one unbroken line; Base64 grows data by 4/3, so the 20 MiB cap
                // becomes about 26.7 MiB of text.
                val attachments = _mailComposeAttachments.value.map { a ->
                    ApiClient.MailSendAttachmentPayload(
                        filename = a.name,
                        mime = a.type,
                        contentBase64 = Base64.encodeToString(a.bytes, Base64.NO_WRAP)
                    )
                }
                reportMailDiag("send:start to=${to.trim()} mb=$mailboxId atts=${attachments.size}")
                val resp = ApiClient.mailSend(
                    key = _key.value,
                    mailToken = token,
                    mailboxId = mailboxId,
                    to = to.trim(),
                    subject = subject.trim(),
                    body = body,
                    baseUrlOverride = _baseUrl.value,
                    draftUid = _mailDraftUid.value,
                    folder = _mailFolder.value,
                    attachments = attachments
                )
                reportMailDiag("send:ok msg=$resp")
                emit(resp)
                // The draft uid and attachments are cleared only after the server accepts the
                // mail, so a failed send keeps them for a retry.
                _mailDraftUid.value = ""
                _mailComposeAttachments.value = emptyList()
                onSuccess()
                loadMailInbox(mailboxId, _mailFolder.value, 0, _mailSearch.value)
            } catch (e: Exception) {
                val err = e.message?.takeIf { it.isNotBlank() } ?: "Не удалось отправить письмо"
                reportMailDiag("send:error $err")
                emit(err)
            } finally {
                _mailSendBusy.value = false
            }
        }
    }

}

// Stand-in for the service's deployer centre ("центр", core/DeployerClient.kt): a loopback server that
// records deploy and switch jobs and reports their log. Nothing is deployed or switched anywhere.
package com.velrafen.stub

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * Answers every request on a loopback MockWebServer through dispatch, which empties the
 * recorded-request queue and then runs route under this object's lock, so jobs, seq and primary
 * change one request at a time. Each route first needs the backend's admin key. Deploy and switch
 * validate their input and create a Job. A job advances one step each time /api/job/{id} is
 * polled, and runs its onDone when it reaches done; for a switch that is not a dry run, onDone
 * changes primary.
 */
class DeployerStub(private val backend: BackendStub) : Dispatcher() {
    private val server = MockWebServer()
    private val password = token(8)
    private var primary = "pm"
    private var seq = 0
    private val jobs = linkedMapOf<String, Job>()

    /** A job: each poll moves it one step (queued → running → done) and adds a log line. */
    class Job(val id: String, val kind: String, val steps: List<String>, val onDone: () -> Unit) {
        var status = "queued"; var step = 0
        val logs = mutableListOf("принято")
    }

    var url = ""; private set // read once: the server's port getter locks it while close() waits
    fun start() { server.dispatcher = this; server.start(InetAddress.getByName("127.0.0.1"), 0); url = "http://127.0.0.1:${server.port}" }
    fun close() = server.close()

    override fun dispatch(request: RecordedRequest): MockResponse {
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        val c = Req(request)
        return try {
            jsonReply(synchronized(this) { route(c) })
        } catch (e: StubFail) {
            jsonReply(j("ok" to false, "error" to e.message), e.code)
        }
    }

    private fun route(c: Req): JSONObject {
        if (!backend.isAdminKey(c.s("key"))) fail(403, "Нужен ключ администратора")
        return when ("${c.method} ${c.path}") {
            "GET /api/status" -> j("center" to "stand-in", "primary" to primary, "api" to backend.baseUrl,
                "jobs" to arr(jobs.values.map { j("id" to it.id, "kind" to it.kind, "status" to it.status) }))
            "POST /api/health/check" -> j("checks" to arr(listOf(j("name" to "api", "url" to backend.baseUrl, "ok" to true))))
            "GET /manifest.json" -> backend.manifest()
            "GET /api/credentials" -> j("user" to "admin", "password" to password, "api" to backend.baseUrl)
            "POST /api/deploy" -> {
                val ip = c.s("ip"); val project = c.s("project")
                if (!Regex("(\\d{1,3}\\.){3}\\d{1,3}").matches(ip) || ip.split('.').any { it.toInt() > 255 }) fail(400, "Неверный IP: $ip")
                if (project != "pm" && project != "shroud") fail(400, "Неизвестный проект: $project")
                job(c, "deploy $project → $ip (mode ${c.s("mode")}, dns ${c.s("dns")}, fallback ${c.s("fallback_project")}@${c.s("fallback_ip")})") {}
            }
            "POST /api/switch" -> {
                val target = c.s("target")
                if (target != "pm" && target != "shroud") fail(400, "Неизвестная цель: $target")
                job(c, "switch $primary → $target") { if (!c.b("dry_run")) primary = target }
            }
            else -> if (c.method == "GET" && c.path.startsWith("/api/job/")) poll(c.path.removePrefix("/api/job/"))
                else fail(404, "Неизвестный адрес: ${c.method} ${c.path}")
        }
    }

    private fun job(c: Req, what: String, onDone: () -> Unit): JSONObject {
        val dry = c.b("dry_run")
        if (!dry && !c.b("confirm")) fail(400, "Нужно подтверждение (confirm) или пробный запуск (dry_run)")
        val steps = listOf(what, if (dry) "пробный запуск: изменений нет" else "стенд: ничего не развёрнуто, задача только записана")
        val job = Job("job-${++seq}", what, steps, onDone).also { jobs[it.id] = it }
        println("[stub] deployer ${job.id}: $what${if (dry) " (dry run)" else ""}")
        return j("job_id" to job.id, "message" to "Задача ${job.id} создана")
    }

    private fun poll(id: String): JSONObject {
        val job = jobs[id] ?: fail(404, "Задача не найдена")
        if (job.status != "done") {
            job.logs += job.steps[job.step++]
            job.status = if (job.step < job.steps.size) "running" else "done".also { job.onDone() }
        }
        return j("id" to job.id, "status" to job.status, "logs" to arr(job.logs))
    }
}

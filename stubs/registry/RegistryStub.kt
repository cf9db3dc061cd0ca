// Registry stand-in: a small in-memory server in place of the UCP registry that enrolls nodes and
// hands them tasks. It answers every endpoint the app calls (enroll, owner view, pending task and
// acks, results, endurance checkpoints and cancels, fleet, referrals, traffic control, admin check,
// debug events, /my/onboard), plus POST /stub/queue/{nodeId} {kind, input?, num_frames?} to queue
// a task. Node ids are node-1, node-2, … in enrollment order; `--admin ID` makes a node an admin.
//   usage: RegistryStub PORT [--admin NODE_ID]...
package registry

import fi.iki.elonen.NanoHTTPD
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class RegistryStub(port: Int, private val admins: Set<String> = emptySet()) : NanoHTTPD("127.0.0.1", port) {

    class Node(val id: String, val model: String) {
        var status = "online"
        var removed = false
        var tasks = 0L
        var usd = 0.0
        var bytes = 0L
        var lastTaskMs = 0L
        val enrolledMs = System.currentTimeMillis()
        var pending: JSONObject? = null
        val cancels = linkedSetOf<String>()
    }

    val nodes = LinkedHashMap<String, Node>()
    /** Bodies posted to result, status and checkpoint paths, by path. */
    val posted = LinkedHashMap<String, ByteArray>()
    val events = ArrayList<JSONObject>()
    private val runOwner = HashMap<String, String>()
    private var clicks = 0
    private var killSwitch = true
    private val blockedCountries = linkedSetOf<String>()
    private var lifetimeBlocked = 0L
    private var updatedBy = ""
    private var updatedMs = 0L

    val base: String get() = "http://127.0.0.1:$listeningPort"

    @Synchronized
    fun queue(nodeId: String, kind: String, input: String?, numFrames: Int = 0): String {
        val runId = "run-" + UUID.randomUUID().toString().take(8)
        runOwner[runId] = nodeId
        nodes.getValue(nodeId).pending = JSONObject().put("run_id", runId).put("kind", kind)
            .put("input", input ?: JSONObject.NULL).put("num_frames", numFrames)
        return runId
    }

    @Synchronized
    override fun serve(session: IHTTPSession): Response {
        val len = session.headers["content-length"]?.toIntOrNull() ?: 0
        val body = ByteArray(len).also { DataInputStream(session.inputStream).readFully(it) }
        return try {
            route(session, session.uri.trim('/').split('/'), body)
        } catch (e: Exception) {
            newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun route(s: IHTTPSession, p: List<String>, body: ByteArray): Response {
        val post = s.method == Method.POST
        val text = String(body, Charsets.UTF_8)
        val last = p.last()
        val node = p.firstNotNullOfOrNull { nodes[it] }
        val path = p.joinToString("/")
        return when {
            post && path == "node-ops/enroll" -> {
                val id = "node-${nodes.size + 1}"
                nodes[id] = Node(id, JSONObject(text).optString("device_model"))
                json(JSONObject().put("node_id", id))
            }
            post && path == "node-ops/endurance/checkpoint" -> {
                val cp = JSONObject(text)
                val runId = cp.getString("run_id")
                posted["endurance/$runId"] = body
                val status = cp.optString("status")
                if (status == "done" || status == "cancelled") finish(runId, complete = status == "done")
                ok()
            }
            post && p[0] == "agent" && p[1] == "result" -> store(s.uri, body, p[2], complete = true)
            post && p[0] == "site-host" && p[1] == "result" -> store(s.uri, body, p[2], complete = true)
            post && p[0] == "sample" && last == "status" ->
                store(s.uri, body, p[2], complete = JSONObject(text).optString("status") == "done")
            post && p[0] == "sample" -> store(s.uri, body, p[2], complete = false)
            path == "my/onboard" -> html("<h1>Add a device</h1><p>Scan the enrollment QR code from the app.</p>")
            p[0] == "r" -> { clicks++; html("<h1>Join UCP</h1>") }
            path == "stub/qr.png" -> newFixedLengthResponse(Response.Status.OK, "image/png", QR_PLACEHOLDER.inputStream(), QR_PLACEHOLDER.size.toLong())
            path == "admin/traffic-control.json" -> json(trafficControl())
            p[0] == "node-ops" && p[1] == "admin" -> adminAction(p[3], p[4], JSONObject(text))
            node == null -> newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no such node or path: ${s.uri}")
            post && p[0] == "stub" && p[1] == "queue" -> {
                val req = JSONObject(text)
                val input = if (req.isNull("input")) null else req.get("input").toString()
                json(JSONObject().put("run_id", queue(node.id, req.getString("kind"), input, req.optInt("num_frames"))))
            }
            p[1] == "owner" -> json(ownerView(node))
            p[1] == "sample" && p[2] == "pending" ->
                node.pending?.let { json(it) } ?: newFixedLengthResponse(Response.Status.NO_CONTENT, MIME_PLAINTEXT, "")
            post && p[1] == "sample" && p[2] == "ack" -> { node.pending = null; ok() }
            post && p.size == 3 && last == "ack" -> {
                // Find-phone ack: the ping counts as served.
                node.pending?.let { finish(it.getString("run_id"), complete = true) }
                ok()
            }
            post && p[1] == "endurance" && p[2] == "run" -> {
                val durationMs = JSONObject(text).optLong("duration_ms", 60_000L)
                json(JSONObject().put("run_id", queue(node.id, "endurance-burn", "duration_ms=$durationMs")))
            }
            p[1] == "cancel-list" -> json(JSONObject().put("run_ids", JSONArray(node.cancels.toList())))
            post && p[1] == "cancel" -> { node.cancels += p[3]; ok() }
            post && p[1] == "cancel-ack" -> { node.cancels -= p[3]; ok() }
            post && p[1] == "debug" -> { events += JSONObject(text).put("node_id", node.id); ok() }
            p[1] == "my-fleet" -> json(fleet(node))
            post && p[1] == "disconnect" -> { node.status = "offline"; ok() }
            post && p[1] == "reconnect" -> { node.status = "online"; ok() }
            post && p[1] == "unassign" -> { node.removed = true; ok() }
            p[1] == "referrals" -> json(referral(s, node))
            p[1] == "admin-check" -> json(JSONObject().put("is_admin", node.id in admins))
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no such path: ${s.uri}")
        }
    }

    private fun store(uri: String, body: ByteArray, runId: String, complete: Boolean): Response {
        posted[uri] = body
        val owner = nodes[runOwner[runId]]
        if (owner != null) owner.bytes += body.size
        if (complete) finish(runId, complete = true)
        return ok()
    }

    /** Ends a run: its node's pending slot frees up, and a completed run earns. */
    private fun finish(runId: String, complete: Boolean) {
        val owner = nodes[runOwner[runId]] ?: return
        if (owner.pending?.optString("run_id") == runId) owner.pending = null
        if (complete) {
            owner.tasks++
            owner.usd += EARNING_PER_TASK_USD
            owner.lastTaskMs = System.currentTimeMillis()
        }
    }

    private fun ownerView(n: Node): JSONObject {
        val status = if (n.status == "online" && n.pending != null) "processing" else n.status
        val earnings = JSONObject().put("lifetime_usd", n.usd).put("tasks_lifetime", n.tasks)
            .put("tasks_in_flight", if (n.pending != null) 1 else 0).put("owner_share_percent", 70)
        val telemetry = JSONObject().put("uptime_secs", (System.currentTimeMillis() - n.enrolledMs) / 1000)
            .put("bytes_processed", n.bytes).put("last_task_ms", n.lastTaskMs)
            .put("cpu_cores", Runtime.getRuntime().availableProcessors())
        return JSONObject().put("status", status).put("earnings", earnings).put("telemetry", telemetry)
    }

    private fun fleet(asker: Node): JSONObject {
        val devices = JSONArray()
        nodes.values.filter { !it.removed }.forEach {
            devices.put(JSONObject().put("node_id", it.id).put("public_name", it.model).put("status", it.status)
                .put("platform", "android").put("is_this_device", it === asker))
        }
        return JSONObject().put("devices", devices)
    }

    private fun referral(s: IHTTPSession, n: Node): JSONObject {
        val base = "http://" + (s.headers["host"] ?: "127.0.0.1:$listeningPort")
        val code = n.id.uppercase()
        return JSONObject().put("code", code).put("invite_url", "$base/r/$code").put("qr_url", "$base/stub/qr.png")
            .put("clicks", clicks).put("enrollments", nodes.size - 1)
    }

    private fun trafficControl(): JSONObject = JSONObject()
        .put("state", JSONObject().put("global_kill_switch", killSwitch)
            .put("blocked_countries", JSONArray(blockedCountries.toList()))
            .put("updated_ms", updatedMs).put("updated_by", updatedBy))
        .put("lifetime_blocked", lifetimeBlocked)

    private fun adminAction(nodeId: String, action: String, req: JSONObject): Response {
        if (nodeId !in admins) return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "admins only")
        when (action) {
            // The switch's state is the body's one boolean value.
            "kill-switch" -> killSwitch = req.keys().asSequence().map { req.get(it) }.filterIsInstance<Boolean>().first()
            "block" -> if (req.getString("scope") == "country" && blockedCountries.add(req.getString("value"))) lifetimeBlocked++
            "unblock" -> blockedCountries.remove(req.getString("value"))
            else -> return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, action)
        }
        updatedBy = nodeId
        updatedMs = System.currentTimeMillis()
        return ok()
    }

    private fun json(j: JSONObject) = newFixedLengthResponse(Response.Status.OK, "application/json", j.toString())
    private fun html(h: String) = newFixedLengthResponse(Response.Status.OK, "text/html", "<html><body>$h</body></html>")
    private fun ok() = json(JSONObject().put("ok", true))

    companion object {
        const val EARNING_PER_TASK_USD = 0.05

        /** A plain placeholder for the referral QR image: a solid dark square. */
        private val QR_PLACEHOLDER: ByteArray by lazy {
            val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
            img.graphics.apply { color = java.awt.Color(0x18, 0x18, 0x1B); fillRect(0, 0, 96, 96) }
            ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }

        fun start(port: Int, admins: Set<String> = emptySet()): RegistryStub =
            RegistryStub(port, admins).apply { start(SOCKET_READ_TIMEOUT, false) }
    }
}

fun main(args: Array<String>) {
    val admins = args.toList().windowed(2).filter { it[0] == "--admin" }.map { it[1] }.toSet()
    val stub = RegistryStub.start(args.first().toInt(), admins)
    println("registry stand-in on ${stub.base} admins=$admins")
    Thread.currentThread().join()
}

/*
 * Stand-in for the portal server (the app's backend, which cannot be had here): an HTTP server on
 * 127.0.0.1 with a free port that keeps its data in memory, seeded with an admin, a client, a
 * prospect and a little data of each kind. It checks passwords and bearer tokens (401 without a valid
 * one), keeps what the app posts and computes every answer from its data.
 */
package com.velvario.app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class PortalStub {
    class Http(val code: Int, msg: String) : Exception(msg)
    private class Reply(val body: ByteArray, val type: String, val file: String? = null)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"
    val tokens = mutableMapOf<String, JSONObject>()
    private var next = 100
    private fun o(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }
    private fun line(d: String, qty: Int, price: Double) = o("description" to d, "qty" to qty, "price" to price, "amount" to qty * price)
    private fun lines(vararg l: JSONObject) = JSONArray(l.toList())
    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    val users = mutableListOf(
        o("id" to 1, "name" to "Alex Admin", "email" to "admin@portal.test", "password" to "admin123", "role" to "admin"),
        o("id" to 2, "name" to "Casey Client", "email" to "client@portal.test", "password" to "client123", "role" to "client",
            "phone" to "555-0102", "company" to "Casey Co", "prospect" to false, "billing" to true, "monthly_fee" to 49.0),
        o("id" to 3, "name" to "Jordan Prospect", "email" to "jordan@portal.test", "password" to "jordan123", "role" to "client",
            "phone" to "555-0103", "company" to "", "prospect" to true, "billing" to false, "monthly_fee" to 49.0),
    )
    val invoices = mutableListOf(
        invoice(1, "INV-1001", 2, "2026-10-01", "2026-10-31", "Paid", lines(line("Support plan", 1, 120.0))),
        invoice(2, "INV-1002", 2, "2026-11-01", "2026-12-31", "Unpaid", lines(line("Hosting", 2, 45.0), line("Domain", 1, 15.0))),
        invoice(3, "INV-1003", 2, "2026-09-01", "2026-09-30", "Overdue", lines(line("Repair", 1, 60.0))),
    )
    val payments = mutableListOf(
        o("id" to 1, "invoice_id" to 2, "invoice" to "INV-1002", "client" to "Casey Client", "amount" to 105.0,
            "method" to "Bank transfer", "reference" to "TRX-5531", "status" to "pending"),
        o("id" to 2, "invoice_id" to 3, "invoice" to "INV-1003", "client" to "Casey Client", "amount" to 60.0,
            "method" to "Card", "reference" to "TRX-7710", "status" to "pending"),
    )
    val proposals = mutableListOf(
        o("id" to 1, "number" to "P-1", "title" to "Network upgrade", "client_id" to 2, "client" to "Casey Client", "status" to "Sent",
            "valid_until" to "2027-01-31", "items" to lines(line("Switch", 2, 150.0), line("Installation", 1, 200.0)), "total" to 500.0),
        o("id" to 2, "number" to "P-2", "title" to "Backup service", "client_id" to 2, "client" to "Casey Client", "status" to "Draft",
            "valid_until" to "2027-02-28", "items" to lines(line("Backup plan", 1, 80.0)), "total" to 80.0),
    )
    val tickets = mutableListOf(
        o("id" to 1, "subject" to "Printer offline", "status" to "Open", "priority" to "high", "category" to "technical",
            "client_id" to 2, "client" to "Casey Client", "created" to "2026-12-01 09:00:00", "messages" to JSONArray(listOf(
                o("id" to 1, "author" to "Casey Client", "body" to "The printer shows offline.", "internal" to false, "created" to "2026-12-01 09:00:00"),
                o("id" to 2, "author" to "Alex Admin", "body" to "Check the toner first.", "internal" to true, "created" to "2026-12-01 09:30:00"),
            ))),
    )
    val notifications = mutableListOf(
        o("id" to 1, "user_id" to 2, "title" to "Invoice INV-1002 issued", "body" to "Due 2026-12-31", "read" to false, "created" to "2026-11-01"),
        o("id" to 2, "user_id" to 2, "title" to "Proposal P-1 sent", "body" to "Network upgrade", "read" to false, "created" to "2026-11-20"),
        o("id" to 3, "user_id" to 2, "title" to "Welcome", "body" to "Your portal is ready", "read" to true, "created" to "2026-09-01"),
        o("id" to 4, "user_id" to 1, "title" to "New sign-up", "body" to "Jordan Prospect", "read" to false, "created" to "2026-12-02"),
    )
    val hardware = mutableListOf(
        o("id" to 1, "name" to "Office router", "type" to "Router", "client" to "Casey Client", "location" to "Server room", "status" to "Online"),
        o("id" to 2, "name" to "Backup NAS", "type" to "Storage", "client" to "Casey Client", "location" to "Basement", "status" to "Offline"),
        o("id" to 3, "name" to "Front desk printer", "type" to "Printer", "client" to "Casey Client", "location" to "Lobby", "status" to "Unknown"),
    )

    private fun invoice(id: Int, number: String, client: Int, date: String, due: String, status: String, l: JSONArray) =
        o("id" to id, "number" to number, "client_id" to client, "client" to users.first { it.getInt("id") == client }.getString("name"),
            "date" to date, "due" to due, "period" to date.take(7), "status" to status, "lines" to l,
            "total" to (0 until l.length()).sumOf { l.getJSONObject(it).getDouble("amount") })

    init {
        server.createContext("/") { ex -> answer(ex) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(ex: HttpExchange) {
        val r = try {
            ex.responseHeaders.add("Content-Type", "application/json")
            route(ex)
        } catch (e: Http) {
            ex.sendResponseHeaders(e.code, 0)
            ex.responseBody.use { it.write(o("error" to e.message).toString().toByteArray()) }
            return
        }
        ex.responseHeaders.set("Content-Type", r.type)
        r.file?.let { ex.responseHeaders.set("Content-Disposition", "attachment; filename=\"$it\"") }
        ex.sendResponseHeaders(200, r.body.size.toLong())
        ex.responseBody.use { it.write(r.body) }
    }

    private fun json(v: Any) = Reply(v.toString().toByteArray(), "application/json")
    private fun copy(o: JSONObject, vararg drop: String) = JSONObject(o.toString()).apply { drop.forEach { remove(it) } }
    private fun List<JSONObject>.byId(id: String) = firstOrNull { it.opt("id").toString() == id } ?: throw Http(404, "Not found")
    private fun List<JSONObject>.json(vararg drop: String) = json(JSONArray(map { copy(it, *drop) }))
    private fun JSONObject.num(k: String) = optDouble(k, 0.0)
    private fun JSONObject.owner() = optInt("client_id")
    private val open = arrayOf("Unpaid", "Overdue")
    private fun total(l: List<JSONObject>, vararg status: String) = l.filter { it.getString("status") in status }.sumOf { it.num("total") }

    // A field the app writes back keeps the kind of value it had: numbers and switches come as text.
    private fun update(o: JSONObject, b: JSONObject) {
        for (k in b.keys()) if (k !in listOf("id", "password", "role")) {
            val old = o.opt(k)
            val v = b.get(k)
            o.put(k, when {
                v !is String -> v
                old is Number -> v.trim().toDoubleOrNull() ?: throw Http(400, "$k must be a number")
                old is Boolean -> v.trim().toBooleanStrictOrNull() ?: throw Http(400, "$k must be true or false")
                else -> v
            })
        }
    }

    private fun notify(user: Int, title: String, body: String) {
        notifications += o("id" to next++, "user_id" to user, "title" to title, "body" to body, "read" to false, "created" to now())
    }

    private fun pdf(title: String, rows: List<String>): ByteArray {
        val text = (listOf(title) + rows).mapIndexed { i, l ->
            "BT /F1 ${if (i == 0) 18 else 12} Tf 50 ${790 - i * 20} Td (${l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")}) Tj ET"
        }.joinToString("\n")
        val objs = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Length ${text.length} >>\nstream\n$text\nendstream",
        )
        val sb = StringBuilder("%PDF-1.4\n")
        val at = objs.mapIndexed { i, ob -> sb.length.also { sb.append("${i + 1} 0 obj\n$ob\nendobj\n") } }
        val xref = sb.length
        sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        at.forEach { sb.append("%010d 00000 n \n".format(it)) }
        sb.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }

    private fun itemsPdf(name: String, o: JSONObject, key: String): Reply {
        val l = o.getJSONArray(key)
        val rows = (0 until l.length()).map { l.getJSONObject(it) }
            .map { "${it.getString("description")}  ${it.get("qty")} x ${"%.2f".format(it.num("price"))} = ${"%.2f".format(it.num("amount"))}" }
        return Reply(pdf("${o.getString("number")}  ${o.optString("title", o.optString("client"))}",
            rows + "Total: ${"%.2f".format(o.num("total"))}"), "application/pdf", "$name-${o.getString("number")}.pdf")
    }

    private fun csv(name: String, rows: List<JSONObject>, cols: List<String>) = Reply(
        (listOf(cols.joinToString(",")) + rows.map { r -> cols.joinToString(",") { "\"${r.opt(it) ?: ""}\"" } })
            .joinToString("\n").toByteArray(), "text/csv; charset=utf-8", "$name.csv")

    private fun route(ex: HttpExchange): Reply {
        val m = ex.requestMethod
        val p = ex.requestURI.path.trim('/').split('/')
        val b = ex.requestBody.readBytes().decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        if (m == "POST" && p == listOf("api", "login")) {
            val u = users.firstOrNull { it.getString("email").equals(b.optString("email"), true) && it.getString("password") == b.optString("password") }
                ?: throw Http(401, "Wrong e-mail or password")
            val t = UUID.randomUUID().toString()
            tokens[t] = u
            return json(o("token" to t, "role" to u.getString("role"), "name" to u.getString("name")))
        }
        if (m == "POST" && p == listOf("api", "signup")) {
            val f = listOf("name", "email", "phone", "password").associateWith { b.optString(it).trim() }
            if (f.values.any { it.isEmpty() }) throw Http(400, "Please fill in every field")
            if (users.any { it.getString("email").equals(f["email"], true) }) throw Http(409, "That e-mail already has an account")
            val u = o("id" to next++, "name" to f["name"], "email" to f["email"], "phone" to f["phone"], "password" to b.getString("password"),
                "role" to "client", "company" to "", "prospect" to true, "billing" to false, "monthly_fee" to 49.0)
            users += u
            notify(1, "New sign-up", u.getString("name"))
            return json(o("id" to u.getInt("id")))
        }
        val me = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] ?: throw Http(401, "Please sign in again")
        val admin = me.getString("role") == "admin"
        val id = me.getInt("id")
        fun adminOnly() { if (!admin) throw Http(403, "Admins only") }
        fun mine(o: JSONObject) = o.also { if (!admin && it.owner() != id) throw Http(404, "Not found") }
        if (p[0] != "api") return Reply("<html><body><h1>/${p.joinToString("/")}</h1><p>Signed in as ${me.getString("name")}</p></body></html>"
            .toByteArray(), "text/html; charset=utf-8")
        val q = p.drop(1)
        when (m to q.getOrNull(0)) {
            "GET" to "balance" -> {
                val mine = invoices.filter { it.owner() == id }
                val o = mine.filter { it.getString("status") in open }
                return json(o("balance" to total(mine, *open), "overdue" to total(mine, "Overdue"), "paid" to total(mine, "Paid"),
                    "open_invoices" to o.size, "next_due" to o.minOfOrNull { it.getString("due") }))
            }
            "GET" to "dashboard" -> {
                adminOnly()
                return json(o("outstanding" to total(invoices, *open), "overdue" to total(invoices, "Overdue"),
                    "paid_month" to payments.filter { it.getString("status") == "verified" }.sumOf { it.num("amount") },
                    "clients" to users.count { it.getString("role") == "client" && !it.getBoolean("prospect") },
                    "prospects" to users.count { it.optBoolean("prospect") }, "open_tickets" to tickets.count { it.getString("status") != "Closed" },
                    "pending_payments" to payments.count { it.getString("status") == "pending" },
                    "devices_offline" to hardware.count { it.getString("status") == "Offline" }))
            }
            "GET" to "invoices" -> return when {
                q.size == 1 -> invoices.filter { admin || it.owner() == id }.json()
                q.size == 3 && q[2] == "pdf" -> itemsPdf("invoice", mine(invoices.byId(q[1])), "lines")
                else -> json(mine(invoices.byId(q[1])))
            }
            "PUT" to "invoices" -> { adminOnly(); update(invoices.byId(q[1]), b); return json(invoices.byId(q[1])) }
            "POST" to "invoices" -> {
                adminOnly()
                val period = b.getString("period")
                val made = users.filter { it.optBoolean("billing") && !it.optBoolean("prospect") }
                    .filter { u -> invoices.none { it.owner() == u.getInt("id") && it.getString("period") == period } }
                    .map { u ->
                        val n = next++
                        invoice(n, "INV-$period-$n", u.getInt("id"), "$period-01", "$period-28", "Draft",
                            lines(line("Monthly service $period", 1, u.num("monthly_fee")))).also { invoices += it }
                    }
                return json(JSONArray(made))
            }
            "GET" to "notifications" -> return notifications.filter { it.getInt("user_id") == id }.sortedByDescending { it.getString("created") }.json("user_id")
            "POST" to "notifications" -> {
                notifications.filter { it.getInt("user_id") == id }.forEach { it.put("read", true) }
                return json(o("ok" to true))
            }
            "GET" to "portal" -> {
                val l = proposals.filter { it.owner() == id && it.getString("status") != "Draft" }
                return when (q.size) { 2 -> l.json(); 3 -> json(l.byId(q[2])); else -> itemsPdf("proposal", l.byId(q[2]), "items") }
            }
            "GET" to "proposals" -> {
                adminOnly()
                return when {
                    q.size == 1 -> proposals.json()
                    q[1] == "new" -> json(o("title" to "", "client_id" to 0, "total" to 0.0, "valid_until" to ""))
                    q.size == 3 -> itemsPdf("proposal", proposals.byId(q[1]), "items")
                    else -> json(proposals.byId(q[1]))
                }
            }
            "PUT" to "proposals" -> { adminOnly(); update(proposals.byId(q[1]), b); return json(proposals.byId(q[1])) }
            "POST" to "proposals" -> {
                if (q.size == 1) {
                    adminOnly()
                    val c = users.byId(b.optString("client_id"))
                    val n = next++
                    val pr = o("id" to n, "number" to "P-$n", "client_id" to c.getInt("id"), "client" to c.getString("name"), "status" to "Draft",
                        "items" to JSONArray(), "title" to "", "valid_until" to "", "total" to 0.0)
                    update(pr, b)
                    proposals += pr
                    return json(pr)
                }
                val pr = mine(proposals.byId(q[1]))
                val (from, to) = when (q[2]) { "send" -> "Draft" to "Sent"; "accept" -> "Sent" to "Accepted"; else -> "Sent" to "Declined" }
                if (q[2] == "send") adminOnly()
                if (pr.getString("status") != from) throw Http(409, "This proposal is ${pr.getString("status").lowercase()}")
                pr.put("status", to)
                return if (q[2] == "send") {
                    notify(pr.owner(), "Proposal ${pr.getString("number")} sent", pr.getString("title"))
                    json(o("portal" to "$url/portal/proposals/${pr.get("id")}", "email" to users.byId("${pr.owner()}").getString("email")))
                } else {
                    notify(1, "Proposal ${pr.getString("number")} ${to.lowercase()}", pr.getString("title"))
                    json(pr)
                }
            }
            "GET" to "tickets" -> return if (q.size == 1) tickets.filter { admin || it.owner() == id }.json("messages") else {
                val t = copy(mine(tickets.byId(q[1])))
                val ms = t.getJSONArray("messages")
                if (!admin) t.put("messages", JSONArray((0 until ms.length()).map { ms.getJSONObject(it) }.filter { !it.getBoolean("internal") }))
                json(t)
            }
            "POST" to "tickets" -> {
                if (q.size == 3) {
                    val t = mine(tickets.byId(q[1]))
                    val msg = o("id" to next++, "author" to me.getString("name"), "body" to b.optString("body"),
                        "internal" to (admin && b.optBoolean("internal")), "created" to now())
                    t.getJSONArray("messages").put(msg)
                    return json(msg)
                }
                if (b.optString("subject").isBlank() || b.optString("body").isBlank()) throw Http(400, "Subject and message are needed")
                val c = if (admin) users.firstOrNull { it.opt("id").toString() == b.opt("client_id").toString() && it.getString("role") == "client" }
                    ?: throw Http(400, "No such client") else me
                val t = o("id" to next++, "subject" to b.getString("subject"), "status" to "Open", "priority" to b.optString("priority", "normal"),
                    "category" to b.optString("category", "other"), "client_id" to c.getInt("id"), "client" to c.getString("name"), "created" to now(),
                    "messages" to JSONArray(listOf(o("id" to next++, "author" to me.getString("name"), "body" to b.getString("body"), "internal" to false, "created" to now()))))
                tickets += t
                return json(t)
            }
            "GET" to "signups" -> { adminOnly(); return users.filter { it.optBoolean("prospect") }.json("password", "role") }
            "POST" to "signups" -> {
                adminOnly()
                users.byId(q[1]).put("prospect", false).put("billing", true)
                return json(o("ok" to true))
            }
            "GET" to "clients" -> {
                adminOnly()
                return if (q.size == 1) users.filter { it.getString("role") == "client" && !it.getBoolean("prospect") }.json("password", "role")
                else json(copy(users.filter { it.getString("role") == "client" }.byId(q[1]), "password", "role"))
            }
            "PUT" to "clients" -> { adminOnly(); update(users.byId(q[1]), b); return json(copy(users.byId(q[1]), "password", "role")) }
            "GET" to "payments" -> { adminOnly(); return payments.filter { it.getString("status") == "pending" }.json() }
            "POST" to "payments" -> {
                adminOnly()
                val pay = payments.byId(q[1])
                if (pay.getString("status") != "pending") throw Http(409, "This payment is ${pay.getString("status")}")
                if (q[2] == "verify") {
                    pay.put("status", "verified")
                    invoices.byId(pay.get("invoice_id").toString()).put("status", "Paid")
                } else pay.put("status", "rejected").put("reason", b.optString("reason"))
                return json(pay)
            }
            "GET" to "exports" -> {
                adminOnly()
                return if (q[1] == "invoices") csv("invoices", invoices, listOf("number", "client", "date", "due", "status", "total"))
                else csv("payments", payments, listOf("invoice", "client", "amount", "method", "reference", "status", "reason"))
            }
            "GET" to "hardware" -> { adminOnly(); return hardware.json() }
        }
        throw Http(404, "No such path: $m /${p.joinToString("/")}")
    }
}

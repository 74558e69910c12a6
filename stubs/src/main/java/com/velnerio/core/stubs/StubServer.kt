// Stand-in for the backend server, which can't be had here: it serves on 127.0.0.1 the /api/v1
// endpoints that ServerApi and FileMediaClient call, keeps its state in memory, and answers with
// the model classes and the error envelope that ServerApi.errorOf reads. The AI provider is stood
// in for as well: a key test passes for a key of the form "sk-ant-...".
package com.velnerio.core.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.velnerio.core.server.MediaInfo
import com.velnerio.core.server.MediaVariant
import com.velnerio.core.server.ServerReasons
import com.velnerio.core.server.TestServer
import com.velnerio.core.server.model.AdminAiSettings
import com.velnerio.core.server.model.AiKeyBody
import com.velnerio.core.server.model.AiKeyInfo
import com.velnerio.core.server.model.AiKeySaveResult
import com.velnerio.core.server.model.AiKeyTest
import com.velnerio.core.server.model.AiLimits
import com.velnerio.core.server.model.AiLimitsEnvelope
import com.velnerio.core.server.model.AiUsage
import com.velnerio.core.server.model.ApproveBody
import com.velnerio.core.server.model.ApproveResult
import com.velnerio.core.server.model.ChangePasswordRequest
import com.velnerio.core.server.model.ChangePhoneRequest
import com.velnerio.core.server.model.DeviceInfo
import com.velnerio.core.server.model.DeviceKinds
import com.velnerio.core.server.model.ErrorBody
import com.velnerio.core.server.model.ErrorEnvelope
import com.velnerio.core.server.model.LoginDevice
import com.velnerio.core.server.model.LoginDevicesEnvelope
import com.velnerio.core.server.model.LoginIdCheck
import com.velnerio.core.server.model.LoginRequest
import com.velnerio.core.server.model.MyAiStatus
import com.velnerio.core.server.model.RefreshRequest
import com.velnerio.core.server.model.RequestStatus
import com.velnerio.core.server.model.RequestUser
import com.velnerio.core.server.model.RoleRequest
import com.velnerio.core.server.model.RoleRequestBody
import com.velnerio.core.server.model.RoleRequestEnvelope
import com.velnerio.core.server.model.RoleRequestsEnvelope
import com.velnerio.core.server.model.Roles
import com.velnerio.core.server.model.SessionResponse
import com.velnerio.core.server.model.SetupRequest
import com.velnerio.core.server.model.SetupStatus
import com.velnerio.core.server.model.SignupRequest
import com.velnerio.core.server.model.TempPasswordResponse
import com.velnerio.core.server.model.UsageByDay
import com.velnerio.core.server.model.UsageByFeature
import com.velnerio.core.server.model.UsageByUser
import com.velnerio.core.server.model.User
import com.velnerio.core.server.model.UserEnvelope
import com.velnerio.core.server.model.UserPatch
import com.velnerio.core.server.model.UserStatus
import com.velnerio.core.server.model.UsersEnvelope
import com.velnerio.core.server.serverJson
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

/** Settings: port (first argument or STUB_PORT), STUB_SETUP_CODE, STUB_ACCESS_TTL_SECONDS. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getenv("STUB_PORT")?.toIntOrNull() ?: 8787
    val setupCode = System.getenv("STUB_SETUP_CODE")?.takeIf { it.isNotBlank() } ?: StubServer.randomToken(8)
    val accessTtl = (System.getenv("STUB_ACCESS_TTL_SECONDS")?.toLongOrNull() ?: 120L) * 1000L
    StubServer(setupCode, accessTtl).start(port)
    println("stand-in server on http://127.0.0.1:$port  setup code: $setupCode  access token ttl: ${accessTtl / 1000}s")
}

class StubServer(
    private val setupCode: String,
    private val accessTtlMillis: Long,
    private val refreshTtlMillis: Long = 30L * 86_400_000L,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** An error answer; without a message the client shows its own text for the code. */
    private class Fail(val status: Int, val code: String, val reason: String? = null, message: String? = null) :
        Exception(message)

    private class Reply(val status: Int, val body: ByteArray, val contentType: String = "application/json")

    private class Account(var user: User, var password: String)

    private class Device(val id: String, val userId: String, val info: DeviceInfo, val createdAt: Long, var lastUsedAt: Long)

    private class Session(
        val access: String, val accessExpiresAt: Long,
        val refresh: String, val refreshExpiresAt: Long,
        val userId: String, val deviceId: String,
        var rotated: Boolean = false, var revoked: Boolean = false,
    ) {
        /** Whether the refresh token can still be used: not rotated, not revoked, not expired. */
        fun refreshable(now: Long) = !rotated && !revoked && refreshExpiresAt > now
    }

    private class Request(val id: String, val userId: String, val role: String, val note: String?, val createdAt: Long) {
        var status = RequestStatus.PENDING
        var decidedAt: Long? = null
    }

    private class AiEntry(val userId: String, val feature: String, val krw: Long, val at: Long)

    private class Media(val createdAt: Long) {
        var query: Map<String, String> = emptyMap()
        val variants = mutableMapOf<String, Pair<String, ByteArray>>()
    }

    /** One incoming call: its query and its body. */
    private class Call(val exchange: HttpExchange) {
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=').decoded() to it.substringAfter('=', "").decoded() }
        val bytes: ByteArray by lazy { exchange.requestBody.readBytes() }
        fun <T> body(serializer: KSerializer<T>): T = serverJson.decodeFromString(serializer, bytes.toString(Charsets.UTF_8))
    }

    private enum class Gate { NONE, SIGNED_IN, PASSWORD_CHANGE, PEOPLE, AI }

    private class Route(val method: String, val pattern: List<String>, val gate: Gate, val handle: (Call, List<String>, Session?) -> Reply)

    private val accounts = LinkedHashMap<String, Account>()
    private val devices = mutableListOf<Device>()
    private val sessions = mutableListOf<Session>()
    private val requests = mutableListOf<Request>()
    private val aiLog = mutableListOf<AiEntry>()
    private val media = mutableMapOf<String, Media>()
    private var aiKey: AiKeyInfo = AiKeyInfo()
    private var aiKeyValue: String? = null
    private var lastKeyTest: AiKeyTest? = null
    private var aiLimits = AiLimits()
    private var counter = 0
    private val seoul = ZoneId.of("Asia/Seoul")

    private val rolePermissions = mapOf(
        Roles.MEMBER to TestServer.MEMBER_USER.permissions,
        Roles.PRO to TestServer.PRO_USER.permissions,
        Roles.STAFF to TestServer.STAFF_PRO_USER.permissions,
        Roles.ADMIN to TestServer.ADMIN_USER.permissions,
    )

    private val routes = listOf(
        route("GET /setup", Gate.NONE) { _, _, _ -> ok(SetupStatus.serializer(), SetupStatus(needed = noAdmin())) },
        route("POST /setup", Gate.NONE) { call, _, _ -> setup(call.body(SetupRequest.serializer())) },
        route("GET /auth/login-id/check", Gate.NONE) { call, _, _ -> loginIdCheck(call.query["loginId"].orEmpty()) },
        route("POST /auth/signup", Gate.NONE) { call, _, _ -> signup(call.body(SignupRequest.serializer())) },
        route("POST /auth/login", Gate.NONE) { call, _, _ -> login(call.body(LoginRequest.serializer())) },
        route("POST /auth/refresh", Gate.NONE) { call, _, _ -> refresh(call.body(RefreshRequest.serializer()).refreshToken) },
        route("POST /auth/logout", Gate.NONE) { call, _, _ ->
            val token = call.body(RefreshRequest.serializer()).refreshToken
            sessions.filter { it.refresh == token }.forEach { it.revoked = true }
            empty()
        },
        route("GET /me", Gate.SIGNED_IN) { _, _, s -> ok(UserEnvelope.serializer(), UserEnvelope(account(s!!.userId).user)) },
        route("POST /me/password", Gate.PASSWORD_CHANGE) { call, _, s -> changePassword(s!!, call.body(ChangePasswordRequest.serializer())) },
        route("POST /me/phone", Gate.SIGNED_IN) { call, _, s ->
            val body = call.body(ChangePhoneRequest.serializer())
            val account = checkedPassword(s!!.userId, body.password)
            if (body.phone.isBlank()) throw Fail(400, "bad_request", message = "전화번호를 넣어 주세요.")
            ok(UserEnvelope.serializer(), UserEnvelope(change(account) { it.copy(phone = body.phone) }))
        },
        route("GET /me/devices", Gate.SIGNED_IN) { _, _, s -> devicesOf(s!!.userId, s) },
        route("DELETE /me/devices/*", Gate.SIGNED_IN) { _, p, s ->
            revokeDevice(s!!.userId, p[0])
            devices.removeIf { it.userId == s.userId && it.id == p[0] }
            empty()
        },
        route("GET /me/ai", Gate.SIGNED_IN) { _, _, s -> ok(MyAiStatus.serializer(), myAi(account(s!!.userId).user)) },
        route("POST /me/role-requests", Gate.SIGNED_IN) { call, _, s -> requestRole(s!!.userId, call.body(RoleRequestBody.serializer())) },
        route("GET /me/role-requests", Gate.SIGNED_IN) { _, _, s ->
            ok(RoleRequestsEnvelope.serializer(), RoleRequestsEnvelope(requests.filter { it.userId == s!!.userId }.map(::wire)))
        },
        route("GET /admin/users", Gate.PEOPLE) { _, _, _ -> ok(UsersEnvelope.serializer(), UsersEnvelope(accounts.values.map { it.user })) },
        route("POST /admin/users/*/temp-password", Gate.PEOPLE) { _, p, _ ->
            val temp = randomToken(10)
            change(account(p[0])) { it.copy(mustChangePassword = true) }
            account(p[0]).password = temp
            ok(TempPasswordResponse.serializer(), TempPasswordResponse(temp))
        },
        route("PATCH /admin/users/*", Gate.PEOPLE) { call, p, _ -> updateUser(account(p[0]), call.body(UserPatch.serializer())) },
        route("GET /admin/role-requests", Gate.PEOPLE) { call, _, _ ->
            val status = call.query["status"]
            ok(RoleRequestsEnvelope.serializer(), RoleRequestsEnvelope(requests.filter { status == null || it.status == status }.map(::wire)))
        },
        route("POST /admin/role-requests/*/approve", Gate.PEOPLE) { call, p, _ -> approve(pending(p[0]), call.body(ApproveBody.serializer())) },
        route("POST /admin/role-requests/*/reject", Gate.PEOPLE) { _, p, _ ->
            val request = pending(p[0]).apply { status = RequestStatus.REJECTED; decidedAt = now() }
            ok(RoleRequestEnvelope.serializer(), RoleRequestEnvelope(wire(request)))
        },
        route("GET /admin/users/*/devices", Gate.PEOPLE) { _, p, _ -> devicesOf(account(p[0]).user.id, null) },
        route("DELETE /admin/users/*/devices/*", Gate.PEOPLE) { _, p, _ -> revokeDevice(account(p[0]).user.id, p[1]); empty() },
        route("POST /admin/users/*/logout-all", Gate.PEOPLE) { _, p, _ ->
            sessions.filter { it.userId == account(p[0]).user.id }.forEach { it.revoked = true }
            empty()
        },
        route("GET /admin/ai", Gate.AI) { _, _, _ ->
            ok(AdminAiSettings.serializer(), AdminAiSettings(key = aiKey, limits = aiLimits, keyTest = lastKeyTest))
        },
        route("PUT /admin/ai/key", Gate.AI) { call, _, s ->
            val key = call.body(AiKeyBody.serializer()).key.trim()
            if (key.length < 8) throw Fail(400, "bad_request", message = "키를 다시 확인해 주세요.")
            aiKeyValue = key
            aiKey = AiKeyInfo(set = true, last4 = key.takeLast(4), setAt = now(), setByName = account(s!!.userId).user.name)
            lastKeyTest = null
            ok(AiKeySaveResult.serializer(), AiKeySaveResult(key = aiKey))
        },
        route("POST /admin/ai/key/test", Gate.AI) { _, _, s -> ok(AiKeyTest.serializer(), testKey(s!!.userId)) },
        route("DELETE /admin/ai/key", Gate.AI) { _, _, _ ->
            aiKeyValue = null
            aiKey = AiKeyInfo()
            lastKeyTest = null
            empty()
        },
        route("PUT /admin/ai/limits", Gate.AI) { call, _, _ ->
            aiLimits = call.body(AiLimits.serializer())
            ok(AiLimitsEnvelope.serializer(), AiLimitsEnvelope(aiLimits))
        },
        route("GET /admin/ai/usage", Gate.AI) { call, _, _ -> usage(call.query["from"], call.query["to"]) },
        route("PUT /media/*/*", Gate.SIGNED_IN) { call, p, _ -> putMedia(call, p[0], p[1]) },
        route("GET /media/*/*", Gate.SIGNED_IN) { _, p, _ ->
            val (type, bytes) = media[p[0]]?.variants?.get(p[1]) ?: throw Fail(404, "not_found", message = "찾는 파일이 없어요.")
            Reply(200, bytes, type)
        },
    )

    fun start(port: Int): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange ->
                try {
                    respond(exchange, synchronized(this@StubServer) { answer(exchange) })
                } finally {
                    exchange.close()
                }
            }
            start()
        }

    private fun answer(exchange: HttpExchange): Reply = try {
        val raw = exchange.requestURI.rawPath
        if (!raw.startsWith("/api/v1/")) throw Fail(404, "not_found")
        val segments = raw.removePrefix("/api/v1/").split('/').map { it.replace("+", "%2B").decoded() }
        val call = Call(exchange)
        val (route, params) = routes.firstNotNullOfOrNull { r ->
            r.takeIf { it.method == exchange.requestMethod }?.let { match(it, segments) }?.let { r to it }
        } ?: throw Fail(404, "not_found")
        route.handle(call, params, if (route.gate == Gate.NONE) null else authorize(exchange, route.gate))
    } catch (e: Fail) {
        errorReply(e)
    } catch (e: IllegalArgumentException) {
        // SerializationException is one too: a body that is not the expected shape.
        errorReply(Fail(400, "bad_request", message = "요청을 읽지 못했어요."))
    }

    private fun errorReply(e: Fail): Reply =
        Reply(e.status, serverJson.encodeToString(ErrorEnvelope.serializer(), ErrorEnvelope(ErrorBody(e.code, e.message, e.reason))).toByteArray())

    private fun respond(exchange: HttpExchange, reply: Reply) {
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
    }

    private fun match(route: Route, segments: List<String>): List<String>? {
        if (route.pattern.size != segments.size) return null
        val params = mutableListOf<String>()
        for ((want, have) in route.pattern.zip(segments)) {
            if (want == "*") params += have else if (want != have) return null
        }
        return params
    }

    /** A valid, unrevoked access token; then the password-change gate and the route's permission. */
    private fun authorize(exchange: HttpExchange, gate: Gate): Session {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val session = sessions.firstOrNull { it.access == token } ?: throw Fail(401, "unauthorized")
        if (session.revoked) throw Fail(401, "session_revoked")
        if (session.accessExpiresAt <= now()) throw Fail(401, "unauthorized")
        devices.firstOrNull { it.userId == session.userId && it.id == session.deviceId }?.lastUsedAt = now()
        val user = account(session.userId).user
        if (gate != Gate.PASSWORD_CHANGE && user.mustChangePassword) {
            throw Fail(403, "forbidden", ServerReasons.PASSWORD_CHANGE_REQUIRED, "먼저 새 비밀번호를 만들어 주세요.")
        }
        val needed = when (gate) { Gate.PEOPLE -> "people.manage"; Gate.AI -> "ai.manage"; else -> null }
        if (needed != null && !user.has(needed)) throw Fail(403, "forbidden", message = "이 기능을 쓸 권한이 없어요.")
        return session
    }

    // ── auth ──────────────────────────────────────────────────────

    private fun noAdmin() = accounts.values.none { it.user.isAdmin }

    private fun setup(body: SetupRequest): Reply {
        if (!noAdmin()) throw Fail(409, "conflict", "setup_done", "이미 관리자가 있어요.")
        if (body.setupCode != setupCode) throw Fail(403, "forbidden", message = "설정 코드가 맞지 않아요.")
        return createAccount(body.loginId, body.password, body.name, body.phone, body.birthDate,
            body.agreePrivacy && body.agreeAge14, listOf(Roles.MEMBER, Roles.ADMIN), body.device)
    }

    private fun signup(body: SignupRequest): Reply =
        createAccount(body.loginId, body.password, body.name, body.phone, body.birthDate,
            body.agreePrivacy && body.agreeAge14, listOf(Roles.MEMBER), body.device)

    private fun createAccount(
        loginId: String, password: String, name: String, phone: String, birthDate: String,
        agreed: Boolean, roles: List<String>, device: DeviceInfo,
    ): Reply {
        if (!agreed) throw Fail(400, "bad_request", "consent_required", "약관에 동의해 주세요.")
        val id = loginId.trim().lowercase()
        if (id.isEmpty() || password.isEmpty() || name.isBlank()) throw Fail(400, "bad_request", message = "입력한 내용을 다시 확인해 주세요.")
        if (findByLoginId(id) != null) throw Fail(409, "conflict", "login_id_taken", "이미 쓰는 아이디예요.")
        val user = withPermissions(User(id = "u-${++counter}", name = name.trim(), loginId = id, phone = phone,
            birthDate = birthDate, roles = roles, createdAt = now(), version = 1))
        val account = Account(user, password).also { accounts[user.id] = it }
        return ok(SessionResponse.serializer(), newSession(account, device))
    }

    private fun loginIdCheck(loginId: String): Reply {
        val id = loginId.trim().lowercase()
        val reason = when {
            id.isEmpty() -> "invalid"
            findByLoginId(id) != null -> "taken"
            else -> null
        }
        return ok(LoginIdCheck.serializer(), LoginIdCheck(available = reason == null, reason = reason))
    }

    private fun login(body: LoginRequest): Reply {
        val account = findByLoginId(body.loginId.trim().lowercase())?.takeIf { it.password == body.password }
            ?: throw Fail(401, "unauthorized", message = "아이디나 비밀번호가 맞지 않아요.")
        if (account.user.isSuspended) throw Fail(403, "forbidden", message = "정지된 계정이에요.")
        if (body.device.platform == DeviceKinds.DESKTOP && !account.user.has("pc.use")) {
            throw Fail(403, "forbidden", ServerReasons.PC_NOT_ALLOWED, "PC에서 쓸 권한이 없어요.")
        }
        return ok(SessionResponse.serializer(), newSession(account, body.device))
    }

    /** Rotates both tokens; a rotated, revoked, expired or unknown refresh token ends the session. */
    private fun refresh(token: String): Reply {
        val old = sessions.firstOrNull { it.refresh == token }
        if (old == null || !old.refreshable(now())) {
            throw Fail(401, "session_revoked", message = "로그인이 끝났어요. 다시 로그인해 주세요.")
        }
        old.rotated = true
        val account = account(old.userId)
        val device = devices.first { it.userId == old.userId && it.id == old.deviceId }
        return ok(SessionResponse.serializer(), newSession(account, device.info.copy(id = device.id), login = false))
    }

    private fun newSession(account: Account, info: DeviceInfo, login: Boolean = true): SessionResponse {
        val deviceId = info.id?.takeIf { it.isNotBlank() } ?: randomToken(12)
        val device = devices.firstOrNull { it.userId == account.user.id && it.id == deviceId }
            ?: Device(deviceId, account.user.id, info, now(), now()).also { devices += it }
        device.lastUsedAt = now()
        if (login) account.user = account.user.copy(lastLoginAt = now())
        val session = Session(randomToken(32), now() + accessTtlMillis, randomToken(32), now() + refreshTtlMillis,
            account.user.id, device.id)
        sessions += session
        return SessionResponse(session.access, session.accessExpiresAt, session.refresh, session.refreshExpiresAt, account.user)
    }

    // ── me ────────────────────────────────────────────────────────

    private fun changePassword(session: Session, body: ChangePasswordRequest): Reply {
        val account = checkedPassword(session.userId, body.currentPassword)
        if (body.newPassword.isEmpty()) throw Fail(400, "bad_request", message = "새 비밀번호를 넣어 주세요.")
        account.password = body.newPassword
        change(account) { it.copy(mustChangePassword = false) }
        session.revoked = true
        return ok(SessionResponse.serializer(), newSession(account, body.device.copy(id = body.device.id ?: session.deviceId)))
    }

    /** A wrong password is a bad request here: 401 would mean a rejected token. */
    private fun checkedPassword(userId: String, password: String): Account =
        account(userId).takeIf { it.password == password }
            ?: throw Fail(400, "bad_request", "wrong_password", "비밀번호가 맞지 않아요.")

    private fun devicesOf(userId: String, current: Session?): Reply {
        val list = devices.filter { it.userId == userId }.map { d ->
            LoginDevice(
                id = d.id, name = d.info.name, platform = d.info.platform,
                kind = if (d.info.platform == DeviceKinds.DESKTOP) DeviceKinds.DESKTOP else DeviceKinds.PHONE,
                loggedIn = sessions.any { it.deviceId == d.id && it.userId == userId && it.refreshable(now()) },
                createdAt = d.createdAt, lastUsedAt = d.lastUsedAt, current = current?.deviceId == d.id,
            )
        }
        return ok(LoginDevicesEnvelope.serializer(), LoginDevicesEnvelope(list))
    }

    private fun revokeDevice(userId: String, deviceId: String) {
        if (devices.none { it.userId == userId && it.id == deviceId }) throw Fail(404, "not_found", message = "찾는 기기가 없어요.")
        sessions.filter { it.userId == userId && it.deviceId == deviceId }.forEach { it.revoked = true }
    }

    private fun requestRole(userId: String, body: RoleRequestBody): Reply {
        if (body.role !in Roles.requestable) throw Fail(400, "bad_request", message = "신청할 수 없는 역할이에요.")
        val request = Request("r-${++counter}", userId, body.role, body.note, now()).also { requests += it }
        return ok(RoleRequestEnvelope.serializer(), RoleRequestEnvelope(wire(request)))
    }

    private fun wire(r: Request): RoleRequest {
        val user = account(r.userId).user
        return RoleRequest(r.id, r.role, r.note, r.status, r.createdAt, r.decidedAt,
            RequestUser(user.id, user.name, user.phone, user.roles))
    }

    // ── admin ─────────────────────────────────────────────────────

    private fun updateUser(account: Account, patch: UserPatch): Reply {
        if (patch.version != account.user.version) throw Fail(409, "conflict", message = "다른 사람이 먼저 고쳤어요.")
        val user = change(account) {
            it.copy(
                name = patch.name ?: it.name, phone = patch.phone ?: it.phone, birthDate = patch.birthDate ?: it.birthDate,
                roles = patch.roles ?: it.roles, permOverrides = patch.permOverrides ?: it.permOverrides,
                status = patch.status?.takeIf { s -> s == UserStatus.ACTIVE || s == UserStatus.SUSPENDED } ?: it.status,
            )
        }
        return ok(UserEnvelope.serializer(), UserEnvelope(user))
    }

    private fun pending(id: String): Request {
        val request = requests.firstOrNull { it.id == id } ?: throw Fail(404, "not_found", message = "찾는 신청이 없어요.")
        if (request.status != RequestStatus.PENDING) throw Fail(409, "conflict", "already_decided", "이미 처리된 신청이에요.")
        return request
    }

    /** Adds the role and applies the overrides; a null override value removes that override. */
    private fun approve(request: Request, body: ApproveBody): Reply {
        val account = account(request.userId)
        val user = change(account) { u ->
            val overrides = u.permOverrides.toMutableMap()
            body.permOverrides?.forEach { (perm, on) -> if (on == null) overrides -= perm else overrides[perm] = on }
            u.copy(roles = (u.roles + request.role).distinct(), permOverrides = overrides)
        }
        request.status = RequestStatus.APPROVED
        request.decidedAt = now()
        return ok(ApproveResult.serializer(), ApproveResult(wire(request), user))
    }

    /** Applies [edit], recomputes the permissions and raises the version. */
    private fun change(account: Account, edit: (User) -> User): User =
        withPermissions(edit(account.user)).copy(version = account.user.version + 1).also { account.user = it }

    private fun withPermissions(user: User): User {
        val perms = LinkedHashSet(user.roles.flatMap { rolePermissions[it].orEmpty() })
        user.permOverrides.forEach { (perm, on) -> if (on) perms += perm else perms -= perm }
        return user.copy(permissions = perms.toList())
    }

    // ── AI ────────────────────────────────────────────────────────

    /** Stands in for the AI provider's check; each test is logged as one request of the caller. */
    private fun testKey(userId: String): AiKeyTest {
        val started = System.nanoTime()
        val key = aiKeyValue
        val reason = when {
            key == null -> "ai_key_missing"
            !key.startsWith("sk-ant-") -> "ai_key_invalid"
            else -> null
        }
        val ms = (System.nanoTime() - started) / 1_000_000
        aiLog += AiEntry(userId, "key_test", if (reason == null) KEY_TEST_KRW else 0L, now())
        return AiKeyTest(ok = reason == null, ms = ms, at = now(), reason = reason).also { lastKeyTest = it }
    }

    private fun myAi(user: User): MyAiStatus {
        val today = day(now())
        val mine = aiLog.filter { it.userId == user.id }
        val todayKrw = mine.filter { day(it.at) == today }.sumOf { it.krw }
        val monthKrw = mine.filter { day(it.at).withDayOfMonth(1) == today.withDayOfMonth(1) }.sumOf { it.krw }
        val own = aiLimits.users[user.id]
        val daily = own?.dailyKrw ?: user.roles.mapNotNull { aiLimits.roles[it]?.dailyKrw }.minOrNull()
        val monthly = own?.monthlyKrw ?: user.roles.mapNotNull { aiLimits.roles[it]?.monthlyKrw }.minOrNull()
        val reason = when {
            aiKeyValue == null -> "ai_key_missing"
            !user.has("ai.assistant") -> "forbidden"
            daily != null && todayKrw >= daily -> "daily_limit"
            monthly != null && monthKrw >= monthly -> "monthly_limit"
            else -> null
        }
        return MyAiStatus(reason == null, reason, todayKrw, monthKrw, daily, monthly)
    }

    private fun usage(from: String?, to: String?): Reply {
        val range = try {
            LocalDate.parse(from)..LocalDate.parse(to)
        } catch (e: Exception) {
            throw Fail(400, "bad_request", message = "기간을 다시 확인해 주세요.")
        }
        val entries = aiLog.filter { day(it.at) in range }
        val usage = AiUsage(
            totalKrw = entries.sumOf { it.krw },
            byUser = entries.groupBy { it.userId }.map { (id, list) ->
                UsageByUser(id, accounts[id]?.user?.name.orEmpty(), list.sumOf { it.krw }, list.size.toLong())
            },
            byFeature = entries.groupBy { it.feature }.map { (feature, list) ->
                UsageByFeature(feature, list.sumOf { it.krw }, list.size.toLong())
            },
            byDay = entries.groupBy { day(it.at) }.toSortedMap().map { (d, list) -> UsageByDay(d.toString(), list.sumOf { it.krw }) },
        )
        return ok(AiUsage.serializer(), usage)
    }

    private fun day(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(seoul).toLocalDate()

    // ── media ─────────────────────────────────────────────────────

    private fun putMedia(call: Call, id: String, variant: String): Reply {
        if (variant !in listOf(MediaVariant.ORIGINAL, MediaVariant.CLEAN, MediaVariant.THUMB)) {
            throw Fail(400, "bad_request", message = "알 수 없는 종류예요.")
        }
        val item = media.getOrPut(id) { Media(now()) }
        item.query = call.query
        val type = call.exchange.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
        item.variants[variant] = type to call.bytes
        val original = item.variants[MediaVariant.ORIGINAL]
        val info = MediaInfo(
            id = id, kind = item.query["kind"] ?: "image", purpose = item.query["purpose"].orEmpty(),
            contentType = original?.first.orEmpty(), size = original?.second?.size?.toLong(),
            width = item.query["width"]?.toIntOrNull(), height = item.query["height"]?.toIntOrNull(),
            durationMs = item.query["durationMs"]?.toLongOrNull(),
            hasOriginal = original != null, hasClean = MediaVariant.CLEAN in item.variants,
            hasThumb = MediaVariant.THUMB in item.variants, createdAt = item.createdAt,
        )
        return ok(MediaInfo.serializer(), info)
    }

    // ── helpers ───────────────────────────────────────────────────

    private fun account(userId: String): Account =
        accounts[userId] ?: throw Fail(404, "not_found", message = "찾는 사용자가 없어요.")

    private fun findByLoginId(loginId: String): Account? = accounts.values.firstOrNull { it.user.loginId == loginId }

    private fun <T> ok(serializer: KSerializer<T>, value: T) =
        Reply(200, serverJson.encodeToString(serializer, value).toByteArray())

    private fun empty() = ok(Unit.serializer(), Unit)

    private fun route(spec: String, gate: Gate, handle: (Call, List<String>, Session?) -> Reply) =
        Route(spec.substringBefore(' '), spec.substringAfter(" /").split('/'), gate, handle)

    companion object {
        /** What one key test costs, in won. */
        const val KEY_TEST_KRW = 2L

        private val random = SecureRandom()
        private const val ALPHABET = "abcdefghijkmnpqrstuvwxyz23456789"

        fun randomToken(length: Int): String = String(CharArray(length) { ALPHABET[random.nextInt(ALPHABET.length)] })

        private fun String.decoded(): String = URLDecoder.decode(this, Charsets.UTF_8)
    }
}

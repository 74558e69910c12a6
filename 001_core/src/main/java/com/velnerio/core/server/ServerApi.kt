package com.velnerio.core.server

import com.velnerio.core.server.model.AdminAiSettings
import com.velnerio.core.server.model.AiKeyBody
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
import com.velnerio.core.server.model.ErrorBody
import com.velnerio.core.server.model.ErrorEnvelope
import com.velnerio.core.server.model.LoginDevice
import com.velnerio.core.server.model.LoginDevicesEnvelope
import com.velnerio.core.server.model.LoginIdCheck
import com.velnerio.core.server.model.LoginRequest
import com.velnerio.core.server.model.MyAiStatus
import com.velnerio.core.server.model.RefreshRequest
import com.velnerio.core.server.model.RoleRequest
import com.velnerio.core.server.model.RoleRequestBody
import com.velnerio.core.server.model.RoleRequestEnvelope
import com.velnerio.core.server.model.RoleRequestsEnvelope
import com.velnerio.core.server.model.SessionResponse
import com.velnerio.core.server.model.SetupRequest
import com.velnerio.core.server.model.SetupStatus
import com.velnerio.core.server.model.SignupRequest
import com.velnerio.core.server.model.TempPasswordResponse
import com.velnerio.core.server.model.User
import com.velnerio.core.server.model.UserEnvelope
import com.velnerio.core.server.model.UserPatch
import com.velnerio.core.server.model.UsersEnvelope
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import io.ktor.http.encodeURLParameter
import io.ktor.http.encodeURLPathPart
import io.ktor.http.fromHttpToGmtDate
import io.ktor.http.isSuccess
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException
import kotlin.math.abs

/** Lenient JSON used for server API bodies. */
val serverJson: Json = Json {
    ignoreUnknownKeys = true
    // Null properties are omitted when encoding; encodeDefaults still writes non-null default
    // values.
    explicitNulls = false
    encodeDefaults = true
    isLenient = true
    /* Nulls for non-nullable fields and unknown enum values fall back to
     * the property's default instead of failing the decode. */
    coerceInputValues = true
}

/**
 * 개인 서버 API 클라이언트.
 *
 * 모든 요청에 Accept: application/json, 로그인 상태면 Authorization: Bearer 를 붙인다.
 * 서버의 표준 에러 봉투(ErrorEnvelope)는 [ServerException] 으로 매핑되어 code/reason/retryAfter 를
 * 호출부로 올린다.
 *
 * 시계 오프셋: 응답의 `Date` 헤더로 서버 시간을 추정한다. [now] 는 테스트에서 주입할 수 있다.
 */
class ServerApi(
    baseUrl: String,
    private val http: HttpClient,
    /** 로컬 epoch ms(테스트 주입용). 기본은 시스템 시계. */
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /** 끝의 슬래시를 제거한 v1 루트 URL 조각. */
    private val root: String = baseUrl.trim().trimEnd('/') + "/api/v1"

    /**
     * 서버·로컬 시계 차이(ms). 응답 Date 헤더로 갱신된다.
     * 양수 = 서버가 로컬보다 앞. 첫 응답 전에는 0(보정 없음).
     */
    @Volatile
    var clockOffsetMillis: Long = 0L
        internal set

    /** 서버 기준 현재 epoch ms(로컬 시계 + 보정). */
    fun serverNowMillis(): Long = now() + clockOffsetMillis

    // ── 초기 관리자 설정 ──────────────────────────────────────────────

    /** 최초 1회 관리자 생성이 필요한지. */
    suspend fun setupNeeded(): Boolean {
        val body = send(HttpMethod.Get, "/setup")
        return decode<SetupStatus>(body).needed
    }

    /** 최초 1회 관리자 생성 + 자동 로그인. */
    suspend fun setup(
        setupCode: String,
        loginId: String,
        password: String,
        name: String,
        phone: String,
        birthDate: String,
        agreePrivacy: Boolean,
        agreeAge14: Boolean,
        privacyVersion: String?,
        device: DeviceInfo,
    ): SessionResponse {
        val body = encode(
            SetupRequest(
                setupCode, loginId, password, name, phone, birthDate,
                agreePrivacy, agreeAge14, privacyVersion, device,
            ),
        )
        return decode(send(HttpMethod.Post, "/setup", body = body))
    }

    // ── 인증 ──────────────────────────────────────────────────────

    /** 아이디 사용 가능 여부 미리 확인. */
    suspend fun loginIdCheck(loginId: String): LoginIdCheck =
        decode(send(HttpMethod.Get, "/auth/login-id/check?loginId=${loginId.encodeURLParameter()}"))

    /** 가입. */
    suspend fun signup(
        loginId: String,
        password: String,
        name: String,
        phone: String,
        birthDate: String,
        agreePrivacy: Boolean,
        agreeAge14: Boolean,
        privacyVersion: String?,
        device: DeviceInfo,
    ): SessionResponse {
        val body = encode(
            SignupRequest(
                loginId, password, name, phone, birthDate,
                agreePrivacy, agreeAge14, privacyVersion, device,
            ),
        )
        return decode(send(HttpMethod.Post, "/auth/signup", body = body))
    }

    suspend fun login(loginId: String, password: String, device: DeviceInfo): SessionResponse {
        val body = encode(LoginRequest(loginId, password, device))
        return decode(send(HttpMethod.Post, "/auth/login", body = body))
    }

    suspend fun refresh(refreshToken: String): SessionResponse {
        val body = encode(RefreshRequest(refreshToken))
        return decode(send(HttpMethod.Post, "/auth/refresh", body = body))
    }

    /** 리프레시 토큰 폐기. */
    suspend fun logout(refreshToken: String) {
        val body = encode(RefreshRequest(refreshToken))
        // The response body is ignored. Only a non-2xx status raises an error.
        send(HttpMethod.Post, "/auth/logout", body = body)
    }

    // ── 본인 ──────────────────────────────────────────────────────

    suspend fun me(token: String): User =
        decode<UserEnvelope>(send(HttpMethod.Get, "/me", token = token)).user

    /** 비밀번호 변경. 새 세션을 받는다. */
    suspend fun changePassword(
        token: String,
        currentPassword: String,
        newPassword: String,
        device: DeviceInfo,
    ): SessionResponse {
        val body = encode(ChangePasswordRequest(currentPassword, newPassword, device))
        return decode(send(HttpMethod.Post, "/me/password", token, body))
    }

    /** 내 전화번호 변경. 비밀번호를 함께 보내고 바뀐 본인 User 를 받는다. */
    suspend fun changePhone(token: String, phone: String, password: String): User {
        val body = encode(ChangePhoneRequest(phone, password))
        return decode<UserEnvelope>(send(HttpMethod.Post, "/me/phone", token, body)).user
    }

    /** 로그인한 기기 목록. */
    suspend fun myDevices(token: String): List<LoginDevice> =
        decode<LoginDevicesEnvelope>(send(HttpMethod.Get, "/me/devices", token)).devices

    /** 기기 한 대 삭제. */
    suspend fun deleteMyDevice(token: String, deviceId: String) {
        // Path segments are encoded, so ids containing "/" or "?" stay within one segment.
        send(HttpMethod.Delete, "/me/devices/${deviceId.encodeURLPathPart()}", token)
    }

    suspend fun myAi(token: String): MyAiStatus =
        decode(send(HttpMethod.Get, "/me/ai", token))

    /** 역할 신청. 공백뿐인 note 는 보내지 않는다. */
    suspend fun requestRole(token: String, role: String, note: String?): RoleRequest {
        // A blank note becomes null rather than an empty or whitespace string.
        val body = encode(RoleRequestBody(role, note?.takeIf { it.isNotBlank() }))
        return decode<RoleRequestEnvelope>(
            send(HttpMethod.Post, "/me/role-requests", token, body),
        ).request
    }

    /** 내 역할 신청 목록. */
    suspend fun myRoleRequests(token: String): List<RoleRequest> =
        decode<RoleRequestsEnvelope>(send(HttpMethod.Get, "/me/role-requests", token)).requests

    // ── 관리 ──────────────────────────────────────────────────────

    suspend fun users(token: String): List<User> =
        decode<UsersEnvelope>(send(HttpMethod.Get, "/admin/users", token)).users

    /** 임시 비밀번호 발급. */
    suspend fun tempPassword(token: String, userId: String): String {
        // An empty JSON object is sent so this POST carries a JSON body and Content-Type.
        val body = "{}"
        return decode<TempPasswordResponse>(
            send(HttpMethod.Post, "/admin/users/${userId.encodeURLPathPart()}/temp-password", token, body),
        ).tempPassword
    }

    /** 사용자 정보 부분 수정. */
    suspend fun updateUser(token: String, userId: String, patch: UserPatch): User {
        val body = encode(patch)
        return decode<UserEnvelope>(
            send(HttpMethod.Patch, "/admin/users/${userId.encodeURLPathPart()}", token, body),
        ).user
    }

    suspend fun roleRequests(token: String, status: String?): List<RoleRequest> {
        // A null status omits the query entirely. An empty string still sends "?status=".
        val query = status?.let { "?status=${it.encodeURLParameter()}" }.orEmpty()
        return decode<RoleRequestsEnvelope>(
            send(HttpMethod.Get, "/admin/role-requests$query", token),
        ).requests
    }

    /**
     * 역할 신청 승인. [permOverrides]가 null 이거나 비면 본문의 권한 값을 null 로 보낸다.
     */
    suspend fun approveRoleRequest(token: String, requestId: String, permOverrides: Map<String, Boolean?>?): ApproveResult {
        // An empty map is sent the same way as null.
        val body = encode(ApproveBody(permOverrides?.takeIf { it.isNotEmpty() }))
        return decode(
            send(HttpMethod.Post, "/admin/role-requests/${requestId.encodeURLPathPart()}/approve", token, body),
        )
    }

    suspend fun rejectRoleRequest(token: String, requestId: String): RoleRequest =
        decode<RoleRequestEnvelope>(
            send(HttpMethod.Post, "/admin/role-requests/${requestId.encodeURLPathPart()}/reject", token, "{}"),
        ).request

    suspend fun userDevices(token: String, userId: String): List<LoginDevice> =
        decode<LoginDevicesEnvelope>(
            send(HttpMethod.Get, "/admin/users/${userId.encodeURLPathPart()}/devices", token),
        ).devices

    suspend fun deleteUserDevice(token: String, userId: String, deviceId: String) {
        send(
            HttpMethod.Delete,
            "/admin/users/${userId.encodeURLPathPart()}/devices/${deviceId.encodeURLPathPart()}",
            token,
        )
    }

    suspend fun logoutAll(token: String, userId: String) {
        send(HttpMethod.Post, "/admin/users/${userId.encodeURLPathPart()}/logout-all", token, "{}")
    }

    suspend fun aiSettings(token: String): AdminAiSettings = decode(send(HttpMethod.Get, "/admin/ai", token))

    /** 서버의 에러 응답은 [ServerException] 으로 올라온다. */
    suspend fun setAiKey(token: String, key: String): AiKeySaveResult {
        val body = encode(AiKeyBody(key))
        return decode(send(HttpMethod.Put, "/admin/ai/key", token, body))
    }

    suspend fun testAiKey(token: String): AiKeyTest =
        decode(send(HttpMethod.Post, "/admin/ai/key/test", token, "{}"))

    suspend fun deleteAiKey(token: String) {
        send(HttpMethod.Delete, "/admin/ai/key", token)
    }

    suspend fun setAiLimits(token: String, limits: AiLimits): AiLimits {
        val body = encode(limits)
        return decode<AiLimitsEnvelope>(send(HttpMethod.Put, "/admin/ai/limits", token, body)).limits
    }

    suspend fun aiUsage(token: String, from: String, to: String): AiUsage =
        decode(send(HttpMethod.Get, "/admin/ai/usage?from=${from.encodeURLParameter()}&to=${to.encodeURLParameter()}", token))

    // ── 전송 ──────────────────────────────────────────────────────

    /**
     * 요청 1회 수행. 2xx 면 본문 텍스트를, 그 외엔 [ServerException]을 던진다.
     * 연결·본문 읽기 실패는 [ServerErrorCode.NETWORK] 로 감싼다.
     */
    private suspend fun send(
        method: HttpMethod,
        path: String,
        token: String? = null,
        body: String? = null,
        extraHeaders: Map<String, String> = emptyMap(),
    ): String {
        // 요청 실행 — 본문 읽기는 아래에서 따로 한다.
        val response = try {
            HttpStatement(HttpRequestBuilder().apply {
                // root already ends in "/api/v1", so path must start with "/" and carry any query
                // string already encoded.
                url(root + path)
                this.method = method
                accept(ContentType.Application.Json)
                // No token means no Authorization header. An empty string would still send "Bearer
                // ".
                token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                extraHeaders.forEach { (name, value) -> header(name, value) }
                // With no body, no JSON Content-Type is sent. Body-less POST endpoints pass "{}"
                // so a JSON body is always present.
                if (body != null) setBody(TextContent(body, ContentType.Application.Json))
            }, http).execute()
        } catch (e: CancellationException) {
            // 코루틴 취소는 네트워크 오류로 감싸지 않고 그대로 다시 던진다.
            throw e
        } catch (e: Exception) {
            // 연결 실패(타임아웃 등)는 NETWORK 로 감싼다.
            throw ServerException(ServerError(ServerErrorCode.NETWORK, ServerMessages.fallback(ServerErrorCode.NETWORK)), e)
        }
        // The clock is noted before the status check, so error responses also update the offset.
        noteServerTime(response.headers[HttpHeaders.Date])
        // The body is read for every status, so error text can be passed to errorOf.
        val text = try {
            response.bodyAsText()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ServerException(ServerError(ServerErrorCode.NETWORK, ServerMessages.fallback(ServerErrorCode.NETWORK)), e)
        }
        // Success returns the raw text, and the caller decides how to decode it. An empty 2xx body
        // is returned as "".
        if (response.status.isSuccess()) return text
        throw ServerException(errorOf(response.status.value, text, response.headers[HttpHeaders.RetryAfter]))
    }

    /**
     * 응답 Date 헤더로 서버-로컬 시계 오프셋을 갱신한다. [CLOCK_TOLERANCE_MILLIS] 미만 차이는 0 으로 두고,
     * 그 이상 벌어졌을 때만 보정한다(Date 파싱은 [fromHttpToGmtDate] 를 쓴다).
     */
    private fun noteServerTime(dateHeader: String?) {
        if (dateHeader == null) return
        // A missing or unparseable Date header leaves the previous offset untouched rather than
        // resetting it.
        val serverMillis = runCatching { dateHeader.fromHttpToGmtDate().timestamp }.getOrNull() ?: return
        // now() is read after the response arrives, so network latency is folded into the measured
        // difference.
        val diff = serverMillis - now()
        // HTTP Date has one-second resolution, so small differences are treated as noise. Example:
        // server 3_000 ms ahead gives 0, and 7_000 ms ahead gives 7_000. Returning within
        // tolerance resets the offset to 0 instead of keeping the old value.
        clockOffsetMillis = if (abs(diff) < CLOCK_TOLERANCE_MILLIS) 0L else diff
    }

    private inline fun <reified T> decode(text: String): T =
        try {
            // Any shape mismatch becomes the same UNREADABLE message. The original exception is
            // not attached as a cause.
            serverJson.decodeFromString(text)
        } catch (e: SerializationException) {
            // 응답 형식을 읽지 못하면 업데이트 안내로 바꾼다.
            throw ServerException(ServerError(ServerErrorCode.UNKNOWN, UNREADABLE))
        } catch (e: IllegalArgumentException) {
            // 알 수 없는 값이 들어와도 같은 안내로 바꾼다.
            throw ServerException(ServerError(ServerErrorCode.UNKNOWN, UNREADABLE))
        }

    private inline fun <reified T> encode(value: T): String = serverJson.encodeToString(value)

    companion object {
        const val UNREADABLE = SERVER_UNREADABLE_MESSAGE

        /** 이 이상 벌어졌을 때만 시계 오프셋을 보정한다. */
        const val CLOCK_TOLERANCE_MILLIS = 5_000L

        /**
         * 서버 에러 응답 → [ServerError]. 본문이 비거나 잘못돼도 예외를 던지지 않고
         * 상태 코드와 Retry-After 헤더로 채운다.
         *
         * - 봉투 파싱 성공: 서버가 준 code/message/reason/details/retryAfterSeconds 를 쓴다.
         * - 파싱 실패: [ServerErrorCode.fromWire] 가 상태 코드로 코드를 정한다.
         * - 봉투에 retryAfterSeconds 가 없으면 Retry-After(초) 헤더를 쓴다.
         * - message 가 비면 폴백 문구를 쓰고, 코드가 unknown 인 401/403 은 차단 안내 문구를 쓴다.
         */
        fun errorOf(status: Int, body: String, retryAfterHeader: String?): ServerError {
            // Any parse failure (empty body, non-JSON, wrong shape) yields null, so errorOf never
            // throws and relies on the status and header instead.
            val envelope: ErrorBody? = runCatching {
                serverJson.decodeFromString<ErrorEnvelope>(body).error
            }.getOrNull()
            val code = ServerErrorCode.fromWire(envelope?.code, status)
            // The envelope's retryAfterSeconds wins over the header. The header counts only as
            // whole seconds: " 120 " gives 120, while the HTTP-date form of Retry-After gives
            // null.
            val retryAfter = envelope?.retryAfterSeconds ?: retryAfterHeader?.trim()?.toLongOrNull()
            // This wording applies only when the resolved code is UNKNOWN and the status is 401 or
            // 403. All other cases get the per-code fallback, which may use retryAfter.
            val fallback = if (code == ServerErrorCode.UNKNOWN && (status == 401 || status == 403)) {
                ServerMessages.BLOCKED_ON_THE_WAY
            } else {
                ServerMessages.fallback(code, retryAfter)
            }
            return ServerError(
                code = code,
                message = envelope?.message?.trim()?.takeIf { it.isNotEmpty() } ?: fallback,
                httpStatus = status,
                retryAfterSeconds = retryAfter,
                reason = envelope?.reason?.trim()?.takeIf { it.isNotEmpty() },
                details = envelope?.details,
            )
        }
    }
}

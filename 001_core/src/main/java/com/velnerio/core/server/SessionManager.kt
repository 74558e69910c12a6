package com.velnerio.core.server

import com.velnerio.core.server.model.SessionResponse
import com.velnerio.core.server.model.User
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 세션 매니저. 토큰 갱신은 refreshMutex 로 직렬화하고, 세션 상태 전이는 writeMutex 안에서 한다.
 *
 * 계약:
 * - 만료 판정은 *서버 시각*(로컬 시각 + api.clockOffsetMillis) 기준 — 만료 1분 전부터 갱신한다.
 * - authorized { }: 401(unauthorized) 시 새 토큰으로 단 한 번 재시도한다.
 *   SESSION_REVOKED 면 세션을 종료하고, 그 밖의 오류는 그대로 실패시킨다.
 */
class SessionManager(
    private val api: ServerApi,
    private val vault: TokenVault,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /**
     * 세션 저장 불가 상태(볼트 쓰기 재시도 소진)를 UI 에 드러내는 플래그.
     * 평문 폴백은 하지 않는다 — 대신 이 플래그로 사용자에게 알린다.
     */
    private val _storageProblem = MutableStateFlow(false)
    val storageProblem: StateFlow<Boolean> = _storageProblem.asStateFlow()

    @Volatile
    private var session: SessionResponse? = null

    /** start/end 세대. 네트워크 호출 도중 다른 인증 전환이 있었다면 늦게 도착한 실패가 그 전환을 되돌리지 않게 한다. */
    @Volatile
    private var generation: Long = 0L

    // 갱신은 인플라이트가 하나여야 한다 — refreshMutex 가 그 계약. 세션 쓰기는 writeMutex 로
    // 따로 직렬화한다(갱신 mutex 안에서만 writeMutex 를 잠근다 — 역방향 lock 없음).
    private val refreshMutex = Mutex()
    private val writeMutex = Mutex()
    private val loadMutex = Mutex()

    /**
     * UI 전용 사용자 관측 채널. accessToken/refreshToken 은 노출하지 않는다.
     * 변경은 publish(...) 로만 한다.
     */
    private val _user = MutableStateFlow<User?>(null)
    val user: StateFlow<User?> = _user.asStateFlow()

    /** 캐시된 세션의 사용자(동기, 네트워크 없음). */
    val currentUser: User? get() = session?.user

    // Sets the session directly without persisting or bumping generation.
    internal fun restoreForTest(restored: SessionResponse) {
        session = restored
        publish(AuthState.SignedIn(restored.user))
    }

    /**
     * 유일한 상태 전이 경로 — _state 와 사용자 관측 채널을 한 지점에서 갱신한다.
     */
    private fun publish(newState: AuthState) {
        // The user channel is updated before state, so a collector reacting to a new state reads
        // the matching user.
        _user.value = (newState as? AuthState.SignedIn)?.user
        _state.value = newState
    }

    /**
     * 부팅 시 볼트에서 세션을 복원한다. loadMutex 로 직렬화하고 Loading 상태에서만 동작한다.
     * 볼트 접근 불가는 짧게 재시도하고, 끝내 읽지 못하면 볼트를 지우지 않은 채 SignedOut 으로 둔다.
     * 해석할 수 없는 저장값은 지운다.
     */
    suspend fun load() = loadMutex.withLock {
        // 단발 진입 계약: Loading 밖에서의 재호출은 아무 일도 하지 않는다.
        if (_state.value !is AuthState.Loading) return@withLock
        // 빈 볼트와 볼트 접근 실패를 구분한다 — 접근 실패일 때는 저장값을 지우지 않는다.
        var unavailable = false
        var stored: String? = null
        for (attempt in 0 until VAULT_READ_ATTEMPTS) {
            try {
                stored = vault.read()
                unavailable = false
                break
            } catch (c: CancellationException) {
                throw c
            } catch (_: TokenVaultUnavailableException) {
                unavailable = true
                if (attempt < VAULT_READ_ATTEMPTS - 1) {
                    // Linear backoff: 150 ms, then 300 ms; no delay follows the third attempt.
                    delay(VAULT_RETRY_DELAY_MILLIS * (attempt + 1))
                }
            } catch (_: Exception) {
                // 읽기 오류는 재시도 대상이 아니다 — 빈 값으로 본다.
                stored = null
                // Reaching here leaves unavailable as set by earlier attempts, so a prior
                // unavailable result still protects stored data.
                break
            }
        }
        val parsed = stored?.let(::decodeStored)
        writeMutex.withLock {
            if (parsed != null) {
                session = parsed.session
                // A zero offset is treated as unset, so a stored offset never replaces one the api
                // already holds.
                if (api.clockOffsetMillis == 0L) {
                    api.clockOffsetMillis = parsed.clockOffsetMillis
                }
                publish(AuthState.SignedIn(parsed.session.user))
            } else {
                session = null
                // The vault is cleared only when a value was read but could not be decoded; an
                // unreachable vault or a read error leaves stored data intact.
                if (stored != null && !unavailable) {
                    clearVault()
                }
                publish(AuthState.SignedOut(reason = null))
            }
        }
    }

    /**
     * 로그인/회원가입 성공 후 세션을 주입하고 SignedIn 으로 전이한다. 볼트 쓰기 재시도가 전부
     * 소진되면 평문 폴백 없이 볼트를 비우고 storageProblem 을 켠다.
     *
     * [endPrevious] 가 true 면 대체된 세션의 refresh 토큰을 서버에서 회수한다(best-effort).
     */
    suspend fun start(newSession: SessionResponse, endPrevious: Boolean = false) {
        // 세션 기록·영속·전이가 호출부 취소로 중간에 끊기지 않도록 NonCancellable 로 감싼다.
        val superseded = withContext(NonCancellable) {
            writeMutex.withLock {
                val previous = session
                // Bumping generation makes any authorized call begun before this switch unable to
                // end the new session through a late SESSION_REVOKED.
                generation++
                session = newSession
                persist(newSession)
                publish(AuthState.SignedIn(newSession.user))
                previous
            }
        }
        val refresh = superseded?.refreshToken ?: return
        // Skips the server logout when the new session reuses the same refresh token; revoking it
        // would end the session that was just started.
        if (!endPrevious || refresh == newSession.refreshToken) return
        try {
            api.logout(refresh)
        } catch (_: ServerException) {
            // 오프라인/서버 장애 — 전환은 이미 로컬에서 완료됐다.
        }
    }

    /**
     * 저장된 세션의 user 만 갱신한다. 토큰 회전은 하지 않는다.
     */
    suspend fun updateUser(user: User) = writeMutex.withLock {
        val current = session ?: return@withLock
        // 같은 계정일 때만 채택한다.
        if (current.user.id != user.id) return@withLock
        val updated = current.copy(user = user)
        session = updated
        persist(updated)
        publish(AuthState.SignedIn(user))
    }

    // ── 인증된 요청 진입점 ──────────────────────────────────────

    /** 만료 임박 시 갱신된 액세스 토큰을, 세션이 없으면 NOT_SIGNED_IN 을 돌려준다. */
    suspend fun accessToken(): ServerResult<String> {
        // Read once into a local because session is volatile and may change between checks.
        val current = session ?: return ServerResult.Err(notSignedIn())
        if (!needsRefresh(current)) return ServerResult.Ok(current.accessToken)
        return refresh(rejectedToken = null)
    }

    /**
     * 401 재시도용 — 서버가 방금 거부한 토큰을 갱신한다.
     * 그 사이 다른 호출이 이미 갱신했다면 그 토큰을 돌려준다.
     */
    suspend fun refreshAfterRejection(rejected: String): ServerResult<String> = refresh(rejected)

    /**
     * 토큰이 필요한 서버 호출을 세션 제어와 엮는다(자동 갱신 + 401 단일 재시도).
     * 비밀번호 변경이 필요한 세션이면 호출하지 않고 실패시킨다.
     */
    suspend fun <T> authorized(call: suspend (String) -> T): ServerResult<T> =
        authorized(false, call)

    /** [allowWhenPasswordChangeRequired] 면 비밀번호 변경 게이트를 건너뛴다. */
    internal suspend fun <T> authorized(
        allowWhenPasswordChangeRequired: Boolean,
        call: suspend (String) -> T,
    ): ServerResult<T> {
        if (!allowWhenPasswordChangeRequired) {
            val current = session
            // Reads the cached session only; with no session this passes and accessToken returns
            // NOT_SIGNED_IN.
            if (current?.user?.mustChangePassword == true) {
                return ServerResult.Err(passwordChangeRequired())
            }
        }
        // 시작 시점 generation 을 스냅샷한다 — 네트워크 왕복 중 다른 세션 전이가 일어났다면,
        // 늦게 도착한 SESSION_REVOKED 가 그 새 세션을 끝내지 않도록.
        val startedGeneration = generation
        val token = when (val fresh = accessToken()) {
            is ServerResult.Ok -> fresh.value
            is ServerResult.Err -> return fresh
        }
        return try {
            ServerResult.Ok(call(token))
        } catch (e: ServerException) {
            val error = e.error
            when (error.code) {
                ServerErrorCode.UNAUTHORIZED -> retryOnce(token, startedGeneration, call)
                else -> failed(error, startedGeneration)
            }
        }
    }

    /** SESSION_REVOKED 면 세션을 종료하고, 비밀번호 변경 요구면 세션에 표시한다. */
    private suspend fun <T> failed(error: ServerError, startedGeneration: Long): ServerResult<T> =
        when {
            error.code == ServerErrorCode.SESSION_REVOKED -> {
                endIfGeneration(startedGeneration, SignOutReason.ENDED)
                ServerResult.Err(error)
            }
            // Checked by reason, not code, so a password-change demand marks the session without
            // ending it.
            error.reason == ServerReasons.PASSWORD_CHANGE_REQUIRED -> {
                requirePasswordChange()
                ServerResult.Err(error)
            }
            else -> ServerResult.Err(error)
        }

    /**
     * 세션 사용자에 비밀번호 변경 필요 표시를 남기고 영속한다. 세션은 유지된다.
     */
    suspend fun requirePasswordChange() = writeMutex.withLock {
        val current = session ?: return@withLock
        // Already marked, so no write or publish is repeated.
        if (current.user.mustChangePassword) return@withLock
        val updated = current.copy(
            user = current.user.copy(mustChangePassword = true),
        )
        session = updated
        persist(updated)
        publish(AuthState.SignedIn(updated.user))
    }

    private fun passwordChangeRequired(): ServerError = ServerError(
        code = ServerErrorCode.FORBIDDEN,
        message = "먼저 새 비밀번호를 만들어 주세요.",
        httpStatus = 403,
        reason = ServerReasons.PASSWORD_CHANGE_REQUIRED,
    )

    /** 재시도는 정확히 1회. rejectedToken 은 이 호출이 받은 401 의 토큰이다. */
    private suspend fun <T> retryOnce(
        rejectedToken: String,
        startedGeneration: Long,
        call: suspend (String) -> T,
    ): ServerResult<T> {
        val fresh = when (val r = refreshAfterRejection(rejectedToken)) {
            is ServerResult.Ok -> r.value
            is ServerResult.Err -> return r
        }
        return try {
            ServerResult.Ok(call(fresh))
        } catch (e: ServerException) {
            // A second failure, including another 401, goes straight to failed, so there is never
            // more than one retry.
            failed(e.error, startedGeneration)
        }
    }

    /** 서버 세션 폐기를 시도하되 네트워크 실패와 무관하게 로컬 세션은 무조건 종료. */
    suspend fun logout() {
        val bearer = session
        // Local sign-out happens before the network call so it never waits on the server; the
        // session is captured first because end clears it.
        end(SignOutReason.LOGGED_OUT)
        // 서버 세션 폐기는 best-effort — 오프라인 등에서 실패해도 로컬 종료가 우선.
        if (bearer != null) {
            try {
                api.logout(bearer.refreshToken)
            } catch (_: ServerException) {
            }
        }
    }

    // ── 내부 ────────────────────────────────────────────────────

    suspend fun end(reason: SignOutReason) = writeMutex.withLock { endLocked(reason) }

    private suspend fun endIfGeneration(startedGeneration: Long, reason: SignOutReason) =
        writeMutex.withLock { if (generation == startedGeneration) endLocked(reason) }

    private suspend fun endLocked(reason: SignOutReason) {
        generation++
        val had = session != null
        session = null
        clearVault()
        // Signing out empties the vault, so no storage warning should outlive the session.
        _storageProblem.value = false
        // Avoids re-emitting SignedOut when already signed out; the reason is kept only if a
        // session actually ended.
        if (had || _state.value !is AuthState.SignedOut) {
            publish(AuthState.SignedOut(reason = if (had) reason else null))
        }
    }

    /**
     * 토큰 갱신. rejectedToken == null 은 만료 임박 경로(필요할 때만 회전), 있으면 401
     * 재시도 경로 — 현재 토큰이 거부된 토큰과 다르면 이미 갱신된 것이므로 그대로 돌려준다.
     */
    private suspend fun refresh(rejectedToken: String?): ServerResult<String> =
        refreshMutex.withLock {
            val current = session ?: return@withLock ServerResult.Err(notSignedIn())
            // Another caller already rotated after this 401, so the newer token is returned
            // instead of rotating twice.
            if (rejectedToken != null && current.accessToken != rejectedToken) {
                return@withLock ServerResult.Ok(current.accessToken)
            }
            if (rejectedToken == null && !needsRefresh(current)) {
                return@withLock ServerResult.Ok(current.accessToken)
            }
            // 시작된 회전은 호출부 취소와 무관하게 저장/폐기까지 끝낸다.
            withContext(NonCancellable) {
                rotate(current, rejectedToken)
            }
        }

    /** 회전 결과는 같은 refresh 토큰의 세션에만 적용한다 — 그 사이 다른 전환이 있었다면 버린다. */
    private suspend fun rotate(current: SessionResponse, rejectedToken: String?): ServerResult<String> {
        val fresh = try {
            api.refresh(current.refreshToken)
        } catch (e: ServerException) {
            return refreshFailed(e.error, current, rejectedToken)
        }
        return writeMutex.withLock {
            // The refresh token is the identity check: if the session ended or was replaced during
            // the network call, the rotated tokens are discarded rather than overwriting it.
            if (session?.refreshToken != current.refreshToken) {
                ServerResult.Err(notSignedIn())
            } else {
                session = fresh
                persist(fresh)
                publish(AuthState.SignedIn(fresh.user))
                ServerResult.Ok(fresh.accessToken)
            }
        }
    }

    /**
     * SESSION_REVOKED 면 같은 세션일 때 세션을 끝낸다. 그 밖의 실패는 만료 임박 경로에서
     * 액세스 토큰이 아직 유효하면 그 토큰을 돌려준다.
     */
    private suspend fun refreshFailed(
        error: ServerError,
        current: SessionResponse,
        rejectedToken: String?,
    ): ServerResult<String> {
        if (error.code != ServerErrorCode.SESSION_REVOKED) {
            // On the near-expiry path a failed refresh still yields the old token while it is
            // unexpired; e.g. with 30 s left and the server unreachable, callers keep working.
            return if (rejectedToken == null && !accessExpired(current)) {
                ServerResult.Ok(current.accessToken)
            } else {
                ServerResult.Err(error)
            }
        }
        writeMutex.withLock {
            if (session?.refreshToken == current.refreshToken) {
                // EXPIRED only when the refresh token's own expiry has passed by server time;
                // otherwise the revocation is reported as ENDED.
                val reason = if (refreshExpired(current)) {
                    SignOutReason.EXPIRED
                } else {
                    SignOutReason.ENDED
                }
                endLocked(reason)
            }
        }
        return ServerResult.Err(error)
    }

    private fun serverNow(): Long = now() + api.clockOffsetMillis

    /**
     * 서버 시각 기준 만료 [REFRESH_MARGIN_MILLIS] 전부터 갱신한다. 만료 시각 0 은 만료 없음.
     */
    private fun needsRefresh(s: SessionResponse): Boolean =
        s.accessExpiresAt > 0 &&
            s.accessExpiresAt - serverNow() <= REFRESH_MARGIN_MILLIS

    // The range starts at 1, so an expiry of 0 counts as never expired.
    private fun accessExpired(s: SessionResponse): Boolean =
        s.accessExpiresAt in 1..serverNow()

    private fun refreshExpired(s: SessionResponse): Boolean =
        s.refreshExpiresAt in 1..serverNow()

    /** 예전 형식(SessionResponse 단독 저장)도 읽는다. */
    private fun decodeStored(blob: String): StoredSession? = runCatching {
        // Tries the current wrapper format first, then the bare session format; null when neither
        // decodes.
        serverJson.decodeFromString(StoredSession.serializer(), blob)
    }.getOrNull() ?: runCatching {
        StoredSession(serverJson.decodeFromString(SessionResponse.serializer(), blob))
    }.getOrNull()

    private suspend fun persist(value: SessionResponse) {
        val blob = serverJson.encodeToString(
            StoredSession.serializer(),
            StoredSession(
                session = value,
                clockOffsetMillis = api.clockOffsetMillis,
            ),
        )
        // Two immediate attempts with no delay; cancellation is rethrown, any other failure just
        // counts as an attempt.
        repeat(VAULT_WRITE_ATTEMPTS) {
            try {
                vault.write(blob)
                // 영속 성공이 곧 정상 신호 — 과거 실패로 켜진 경고를 끈다.
                _storageProblem.value = false
                return
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
            }
        }
        // 폴백 없이 볼트를 비운다 — 이전 저장값을 남기지 않는다.
        clearVault()
        _storageProblem.value = true
    }

    private suspend fun clearVault() {
        try {
            vault.clear()
        } catch (c: CancellationException) {
            // Cancellation must propagate; every other clear failure is ignored.
            throw c
        } catch (_: Exception) {
        }
    }

    private fun notSignedIn(): ServerError = ServerError(
        code = ServerErrorCode.NOT_SIGNED_IN,
        message = ServerMessages.fallback(ServerErrorCode.NOT_SIGNED_IN),
    )

    companion object {
        /** 서버 시각 기준 만료 1분 전에 갱신한다. */
        const val REFRESH_MARGIN_MILLIS = 60_000L

        private const val VAULT_WRITE_ATTEMPTS = 2

        private const val VAULT_READ_ATTEMPTS = 3

        private const val VAULT_RETRY_DELAY_MILLIS = 150L
    }
}

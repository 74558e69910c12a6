package com.velnerio.core.server

import com.velnerio.core.server.model.DeviceInfo
import com.velnerio.core.server.model.User
import kotlinx.coroutines.flow.StateFlow

/**
 * 인증 흐름 유스케이스.
 * - 내부적으로 [ServerApi] 를 부르고 [SessionManager] 를 채운다.
 */
class AuthRepository(
    private val api: ServerApi,
    val session: SessionManager,
    // 로그인/가입/비밀번호 변경 때 서버에 실어 보낼 기기 정보.
    private val deviceOf: () -> DeviceInfo,
) {
    /** 기기 정보가 고정일 때 쓰는 생성자. */
    constructor(api: ServerApi, session: SessionManager, device: DeviceInfo) : this(api, session, { device })

    /**
     * Getter, not a stored value: deviceOf runs on every access, so each signup, setup, login or
     * password change sends the device info as it is at that moment.
     */
    private val device: DeviceInfo get() = deviceOf()

    val state: StateFlow<AuthState> get() = session.state
    val storageProblem: StateFlow<Boolean> get() = session.storageProblem

    /** 초기 관리자 설정이 필요한지 서버에 묻는다. */
    suspend fun setupNeeded(): ServerResult<Boolean> = serverCall { api.setupNeeded() }

    /** 서버 시각(epoch ms). */
    fun serverNowMillis(): Long = api.serverNowMillis()

    /**
     * ID 가용성 확인. 입력한 ID 를 그대로 서버에 보낸다.
     */
    suspend fun loginIdAvailable(loginId: String) =
        serverCall { api.loginIdCheck(loginId) }

    /**
     * 가입. 성공하면 즉시 로그인 상태가 된다(별도 login 불필요).
     * loginId 는 앞뒤 공백을 떼고 소문자로 맞춘다.
     * agreePrivacy/agreeAge14 는 항상 true 로 보낸다.
     * privacyVersion 은 동의한 처리방침의 버전(없으면 null).
     */
    suspend fun signup(
        loginId: String,
        password: String,
        name: String,
        phone: String,
        birthDate: String,
        privacyVersion: String? = null,
    ) = serverCall {
        api.signup(
            loginId.trim().lowercase(),
            password,
            name.trim(),
            phone,
            birthDate,
            agreePrivacy = true,
            agreeAge14 = true,
            privacyVersion = privacyVersion,
            device = device,
        ).also { session.start(it) }.user
    }

    /**
     * 초기 관리자 설정: setup 코드 + 나의 ID/비밀번호/이름으로 관리자 계정을 연다.
     * 결과는 가입과 같다: 성공하면 곧바로 로그인 상태.
     */
    suspend fun setup(
        setupCode: String,
        loginId: String,
        password: String,
        name: String,
        phone: String,
        birthDate: String,
        privacyVersion: String? = null,
    ) = serverCall {
        api.setup(
            setupCode.trim(),
            loginId.trim().lowercase(),
            password,
            name.trim(),
            phone,
            birthDate,
            agreePrivacy = true,
            agreeAge14 = true,
            privacyVersion = privacyVersion,
            device = device,
        ).also { session.start(it) }.user
    }

    /**
     * Volatile so a value written in one coroutine is visible on whatever thread the next call
     * runs.
     */
    @Volatile
    private var rememberedPassword: String? = null

    /**
     * @param endPrevious true = 이미 로그인 중일 때 '기존 접속 끊기'를 명시적으로 누른 경우.
     */
    suspend fun login(loginId: String, password: String, endPrevious: Boolean = false) = serverCall {
        // Cleared before the call so that a login that fails or throws never leaves a password
        // remembered from an earlier attempt or account.
        rememberedPassword = null
        // The ID is trimmed and lowercased here just as in signup and setup, so " Kim " logs in as
        // "kim"; the password is sent unchanged.
        api.login(loginId.trim().lowercase(), password, device).also {
            // 초기/재설정 비번이면(mustChangePassword) 비번 변경창이 '지금 비번'을
            // 또 묻지 않게 이번 입력을 기억해 둔다.
            rememberedPassword = if (it.user.mustChangePassword) password else null
            session.start(it, endPrevious = endPrevious)
        }.user
    }

    /** 이번 세션에 로그인 때 입력한 비번이 기억돼 있나(변경 화면 '지금 비번' 자동용). */
    val hasRememberedPassword: Boolean get() = rememberedPassword != null

    /**
     * 비밀번호 변경. 성공하면 서버가 돌려준 새 세션으로 이어간다.
     * currentPassword 를 생략하면 로그인 때 기억한 비번을 쓴다. 둘 다 없으면
     * password_required 오류를 돌려준다.
     */
    suspend fun changePassword(
        currentPassword: String?,
        newPassword: String,
    ): ServerResult<User> {
        // An explicit currentPassword wins over the remembered one; an empty string is not null
        // and is still sent. With neither, the Err returns without any server call.
        val current = currentPassword
            ?: rememberedPassword
            ?: return ServerResult.Err(
                ServerError(ServerErrorCode.BAD_REQUEST, "지금 비밀번호를 넣어 주세요.", reason = "password_required")
            )
        // The remembered password is cleared only on Ok, so after a failed change it is still
        // there for another try.
        return session.authorized(allowWhenPasswordChangeRequired = true) { token ->
            api.changePassword(token, current, newPassword, device).also { session.start(it) }.user
        }.also { if (it is ServerResult.Ok) rememberedPassword = null }  // 새 비번을 기억해 둘 이유 없음
    }

    /** 전화번호 변경(비밀번호 확인). 성공하면 바뀐 사용자로 표시만 갱신(세션 유지). */
    suspend fun changePhone(phone: String, password: String) =
        session.authorized { token -> api.changePhone(token, phone, password) }
            .also { if (it is ServerResult.Ok) session.updateUser(it.value) }

    /** 내 로그인한 기기 목록. */
    suspend fun myDevices() = session.authorized { token -> api.myDevices(token) }

    /** 내 기기 잊기. */
    suspend fun forgetMyDevice(deviceId: String) =
        session.authorized { token -> api.deleteMyDevice(token, deviceId) }

    suspend fun logout() {
        // Cleared first so the password is gone even if session.logout throws.
        rememberedPassword = null
        session.logout()
    }

    /**
     * 서버의 최신 내 정보로 세션의 사용자 정보를 갱신. 401이면 재발급 후 재시도.
     */
    suspend fun refreshMe() =
        session.authorized { token -> api.me(token) }
            .also { if (it is ServerResult.Ok) session.updateUser(it.value) }

    /** 내 AI 키 상태 조회. */
    suspend fun myAi() =
        session.authorized { token -> api.myAi(token) }

    /**
     * 권한 승급 신청. note 는 선택 메모.
     */
    suspend fun requestRole(role: String, note: String? = null) =
        session.authorized { token -> api.requestRole(token, role, note) }

    /** 내 권한 신청 현황 조회. */
    suspend fun myRoleRequests() =
        session.authorized { token -> api.myRoleRequests(token) }
}

/*
 * Wraps the admin calls to the server. Each method hands its arguments to one ServerApi call
 * inside SessionManager.authorized, which supplies the access token, and returns that ServerResult
 * unchanged. Only updateUser does more: after a successful change to the signed-in user, it
 * refreshes that user's entry in the session.
 */
package com.velnerio.core.server

import com.velnerio.core.server.model.AdminAiSettings
import com.velnerio.core.server.model.AiKeySaveResult
import com.velnerio.core.server.model.AiKeyTest
import com.velnerio.core.server.model.AiLimits
import com.velnerio.core.server.model.AiUsage
import com.velnerio.core.server.model.ApproveResult
import com.velnerio.core.server.model.LoginDevice
import com.velnerio.core.server.model.RequestStatus
import com.velnerio.core.server.model.RoleRequest
import com.velnerio.core.server.model.User
import com.velnerio.core.server.model.UserPatch

/**
 * Admin-Datenzugriff. Jeder Aufruf laeuft ueber [SessionManager.authorized], das den
 * Access-Token an den jeweiligen [ServerApi]-Aufruf uebergibt.
 */
class AdminRepository(private val api: ServerApi, private val session: SessionManager) {

    // ---- Nutzerverwaltung ----
    suspend fun users(): ServerResult<List<User>> = session.authorized { api.users(it) }
    /**
     * Returns the server's String result for the given user unchanged. Nothing is stored here.
     */
    suspend fun tempPassword(userId: String): ServerResult<String> = session.authorized { api.tempPassword(it, userId) }

    /**
     * Aendert einen Nutzer. Betrifft die Aenderung den angemeldeten Nutzer selbst, wird der
     * Eintrag im [SessionManager] mit dem Serverergebnis aktualisiert.
     */
    suspend fun updateUser(userId: String, patch: UserPatch): ServerResult<User> {
        val result = session.authorized { api.updateUser(it, userId, patch) }
        // Errors and changes to other users leave the session untouched. With no current user, the
        // safe call yields null, so the session is updated only for the user currently held.
        if (result is ServerResult.Ok && result.value.id == session.currentUser?.id) {
            // Nur der EIGENE Nutzer-Eintrag wird im SessionManager gehalten.
            session.updateUser(result.value)
        }
        // The same result is returned whether or not the session was refreshed.
        return result
    }

    // ---- Rollenantraege ----
    suspend fun pendingRoleRequests(): ServerResult<List<RoleRequest>> =
        session.authorized { api.roleRequests(it, RequestStatus.PENDING) }

    /**
     * Both the map and its values may be null. They are forwarded as given, without filtering.
     */
    suspend fun approve(requestId: String, permOverrides: Map<String, Boolean?>?): ServerResult<ApproveResult> =
        session.authorized { api.approveRoleRequest(it, requestId, permOverrides) }

    suspend fun reject(requestId: String): ServerResult<RoleRequest> =
        session.authorized { api.rejectRoleRequest(it, requestId) }

    // ---- Geraete-Sessions ----
    suspend fun userDevices(userId: String): ServerResult<List<LoginDevice>> =
        session.authorized { api.userDevices(it, userId) }

    /** Widerruft die Session eines Geraets des angegebenen Nutzers. */
    suspend fun revokeUserDevice(userId: String, deviceId: String): ServerResult<Unit> =
        session.authorized { api.deleteUserDevice(it, userId, deviceId) }

    /**
     * The local session is not changed here, even when userId is the signed-in user.
     */
    suspend fun logoutAll(userId: String): ServerResult<Unit> =
        session.authorized { api.logoutAll(it, userId) }

    // ---- KI-Assistent ----
    suspend fun aiSettings(): ServerResult<AdminAiSettings> =
        session.authorized { api.aiSettings(it) }

    /** Der Schluessel wird ohne umgebende Leerzeichen uebertragen. */
    suspend fun setAiKey(key: String): ServerResult<AiKeySaveResult> =
        session.authorized { api.setAiKey(it, key.trim()) }

    /**
     * Sends only the token and no key, so nothing from setAiKey is passed again.
     */
    suspend fun testAiKey(): ServerResult<AiKeyTest> =
        session.authorized { api.testAiKey(it) }

    suspend fun deleteAiKey(): ServerResult<Unit> =
        session.authorized { api.deleteAiKey(it) }

    /**
     * Callers should use the returned limits rather than the ones they sent.
     */
    suspend fun setAiLimits(limits: AiLimits): ServerResult<AiLimits> =
        session.authorized { api.setAiLimits(it, limits) }

    /**
     * The from and to strings are forwarded without any parsing or format check.
     */
    suspend fun aiUsage(from: String, to: String): ServerResult<AiUsage> =
        session.authorized { api.aiUsage(it, from, to) }
}

// The library wired as the desktop app wires it, run against the stand-in server of stubs/.
package com.velnerio.core.example

import com.velnerio.core.server.AdminRepository
import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.AuthState
import com.velnerio.core.server.MediaKind
import com.velnerio.core.server.MediaPurpose
import com.velnerio.core.server.MediaSpec
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.SessionManager
import com.velnerio.core.server.getOrThrow
import com.velnerio.core.server.model.DeviceInfo
import com.velnerio.core.server.model.DeviceKinds
import com.velnerio.core.server.platform.DpapiTokenVault
import com.velnerio.core.server.platform.desktopMediaClient
import com.velnerio.core.server.platform.desktopServerApi
import com.velnerio.core.server.platform.desktopServerClient
import com.velnerio.core.stubs.StandInProtector
import java.io.File
import kotlinx.coroutines.runBlocking

/** Arguments: the server URL and the setup code the stand-in printed at start. */
fun main(args: Array<String>) = runBlocking {
    val url = args.getOrElse(0) { "http://127.0.0.1:8787" }
    val setupCode = args.getOrElse(1) { "" }
    val dir = File(System.getProperty("example.dir", "example-data"))
    val loginId = "admin"
    val password = "example-pass-1"

    val api = desktopServerApi(url, "example")
    val session = SessionManager(api, DpapiTokenVault(File(dir, "session.bin"), StandInProtector))
    val auth = AuthRepository(api, session, DeviceInfo("example-pc", "Example PC", DeviceKinds.DESKTOP))
    val admin = AdminRepository(api, session)
    val client = desktopServerClient(url, session, "example")
    val media = desktopMediaClient(client, File(dir, "media-cache"))

    session.load()
    val stored = session.state.value
    println("1. stored session: " + if (stored is AuthState.SignedIn) "restored for ${stored.user.id}" else "none")

    // A restored session is checked with the server; one it no longer knows signs in again.
    val me = if (stored is AuthState.SignedIn) auth.refreshMe() else null
    val user = if (me is ServerResult.Ok) {
        me.value
    } else if (auth.setupNeeded().getOrThrow()) {
        println("2. first-time setup")
        auth.setup(setupCode, loginId, password, "관리자", "01012345678", "1990-01-01", "v1").getOrThrow()
    } else {
        println("2. log in")
        auth.login(loginId, password).getOrThrow()
    }
    println("3. signed in: ${user.name} (${user.loginId}), roles ${user.roles}")

    val original = File(dir, "photo.png").apply { parentFile.mkdirs(); writeBytes(ByteArray(2048) { it.toByte() }) }
    val thumb = File(dir, "thumb.jpg").apply { writeBytes(ByteArray(256) { (it * 3).toByte() }) }
    val spec = MediaSpec("example-${System.currentTimeMillis()}", MediaKind.IMAGE, MediaPurpose.CHAT, "image/png", 32, 32)
    val info = media.upload(spec, original, thumb = thumb).getOrThrow()
    println("4. uploaded ${info.id}: ${info.size} bytes, thumb ${info.hasThumb}")
    val back = media.file(spec.id).getOrThrow()
    println("5. read back ${back.length()} bytes, same as sent: ${back.readBytes().contentEquals(original.readBytes())}")

    val users = admin.users().getOrThrow()
    println("6. users as admin: " + users.joinToString { "${it.loginId} ${it.roles}" })
}

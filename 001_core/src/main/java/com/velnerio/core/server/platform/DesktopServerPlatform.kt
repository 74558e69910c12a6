/*
 * Factory functions build desktop server, API and media clients from DesktopServerHttp clients,
 * each passing along an optional client identifier.
 */
package com.velnerio.core.server.platform

import com.velnerio.core.server.DefaultServerClient
import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.ServerApi
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.SessionManager

import java.io.File

const val FLEX_CLIENT_HEADER = "x-flex-client"

fun desktopServerApi(baseUrl: String, client: String? = null): ServerApi =
    ServerApi(baseUrl, DesktopServerHttp.create(client))

/**
 * Three HTTP clients are built and passed in this order: short timeouts, unbounded transfers, then
 * the long-call budget.
 */
fun desktopServerClient(baseUrl: String, session: SessionManager, client: String? = null): ServerClient =
    DefaultServerClient(
        baseUrl,
        session,
        DesktopServerHttp.create(client),
        DesktopServerHttp.createTransfer(client),
        DesktopServerHttp.createLong(client),
    )

fun desktopMediaClient(client: ServerClient, cacheDir: File): MediaClient =
    FileMediaClient(client, cacheDir)

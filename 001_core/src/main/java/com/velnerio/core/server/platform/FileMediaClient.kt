package com.velnerio.core.server.platform

import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.MediaInfo
import com.velnerio.core.server.MediaKind
import com.velnerio.core.server.MediaLimits
import com.velnerio.core.server.MediaSpec
import com.velnerio.core.server.MediaVariant
import com.velnerio.core.server.SERVER_UNREADABLE_MESSAGE
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.UploadSource
import com.velnerio.core.server.serverJson
import io.ktor.http.encodeURLPathPart
import java.io.File
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [MediaClient] over a [ServerClient]: each variant goes up as its own `PUT /media/{id}/{variant}`,
 * and downloaded variants are cached as files under [cacheDir].
 */
class FileMediaClient(
    private val client: ServerClient,
    private val cacheDir: File,
) : MediaClient {

    /**
     * Checks the original against its kind's limits before anything is sent, then sends original,
     * clean and thumb in that order; a clean or thumb that does not fit its limit is left out.
     */
    override suspend fun upload(
        spec: MediaSpec,
        original: File,
        clean: File?,
        thumb: File?,
    ): ServerResult<MediaInfo> {
        val video = spec.kind == MediaKind.VIDEO
        val size = fileSize(original)
        if (size <= 0L) return badRequest("보낼 파일이 없어요.")
        if (size > if (video) MediaLimits.VIDEO_MAX_BYTES else MediaLimits.IMAGE_MAX_BYTES) {
            return badRequest(if (video) "영상은 50MB까지 올릴 수 있어요." else "사진은 8MB까지 올릴 수 있어요.")
        }
        if (video && (spec.durationMs ?: 0L) > MediaLimits.VIDEO_MAX_DURATION_MS) {
            return badRequest("영상은 60초까지 올릴 수 있어요.")
        }
        val parts = buildList<Pair<String, UploadSource>> {
            add(MediaVariant.ORIGINAL to FileUploadSource(original, spec.contentType))
            if (clean != null && fitsWithinLimit(clean, MediaLimits.IMAGE_MAX_BYTES)) {
                add(MediaVariant.CLEAN to FileUploadSource(clean, spec.contentType))
            }
            if (thumb != null && fitsWithinLimit(thumb, MediaLimits.THUMB_MAX_BYTES)) {
                add(MediaVariant.THUMB to FileUploadSource(thumb, "image/jpeg"))
            }
        }
        val query = mapOf(
            "kind" to spec.kind,
            "purpose" to spec.purpose,
            "width" to spec.width?.toString(),
            "height" to spec.height?.toString(),
            "durationMs" to spec.durationMs?.toString(),
        )
        var answer = ""
        for ((variant, source) in parts) {
            when (val sent = client.upload(path(spec.id, variant), query, source, spec.headers)) {
                is ServerResult.Err -> return sent
                is ServerResult.Ok -> answer = sent.value
            }
        }
        return try {
            ServerResult.Ok(serverJson.decodeFromString(MediaInfo.serializer(), answer))
        } catch (e: IllegalArgumentException) {
            // SerializationException is one too: an answer that is not a MediaInfo.
            ServerResult.Err(ServerError(ServerErrorCode.UNKNOWN, SERVER_UNREADABLE_MESSAGE))
        }
    }

    /** A cached copy is returned as is; otherwise the variant is downloaded beside it and moved in. */
    override suspend fun file(mediaId: String, variant: String): ServerResult<File> {
        val target = cacheFile(mediaId, variant)
        if (target.isFile) return ServerResult.Ok(target)
        val temp = withContext(Dispatchers.IO) {
            cacheDir.mkdirs()
            File.createTempFile(target.name, ".part", cacheDir)
        }
        val sink = FileDownloadSink(temp)
        var moved = false
        try {
            val result = client.download(path(mediaId, variant), emptyMap(), sink)
            sink.close()
            if (result is ServerResult.Err) return result
            withContext(Dispatchers.IO) {
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            moved = true
            return ServerResult.Ok(target)
        } finally {
            sink.close()
            if (!moved) temp.delete()
        }
    }

    /** A player sends [ServerClient.authorization] along with this URL. */
    override fun streamUrl(mediaId: String): String =
        client.baseUrl.trim().trimEnd('/') + "/api/v1" + path(mediaId, MediaVariant.ORIGINAL)

    override suspend fun clearCache() {
        withContext(Dispatchers.IO) {
            cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        }
    }

    private fun path(mediaId: String, variant: String): String =
        "/media/${mediaId.encodeURLPathPart()}/${variant.encodeURLPathPart()}"

    // One flat file per id and variant; both are encoded so no name leaves the cache folder.
    private fun cacheFile(mediaId: String, variant: String): File =
        File(cacheDir, "${URLEncoder.encode(mediaId, Charsets.UTF_8)}~${URLEncoder.encode(variant, Charsets.UTF_8)}")

    private fun badRequest(message: String): ServerResult<MediaInfo> =
        ServerResult.Err(ServerError(ServerErrorCode.BAD_REQUEST, message))
}

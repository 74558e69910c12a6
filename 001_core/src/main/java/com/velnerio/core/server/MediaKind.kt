package com.velnerio.core.server

/** Known media kinds. */
object MediaKind {
    /**
     * MediaInfo.kind defaults to this same string, so keep both in step.
     */
    const val IMAGE = "image"
    const val VIDEO = "video"
}

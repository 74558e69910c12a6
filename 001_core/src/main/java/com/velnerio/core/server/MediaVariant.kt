package com.velnerio.core.server

/** Which variant of an asset is meant. */
object MediaVariant {
    /** The original bytes. */
    const val ORIGINAL = "original"

    /** The cleaned image. */
    const val CLEAN = "clean"

    /** The thumbnail. */
    const val THUMB = "thumb"
}

/*
 * Returns the current system time as milliseconds since the Unix epoch.
 */
@file:JvmName("SessionManagerKt")

package com.velnerio.core.server

import kotlin.time.Clock

fun systemNowMillis(): Long = Clock.System.now().toEpochMilliseconds()

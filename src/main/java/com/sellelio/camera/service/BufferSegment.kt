package com.sellelio.camera.service

import java.io.File

/** One finished pre-event segment: its file, when it started and how long it ran (ms). */
data class BufferSegment(
    val file: File,
    val startMs: Long,
    val durationMs: Long,
)

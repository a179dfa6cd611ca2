package com.sellelio.camera.api

/**
 * Command returned by MdmService.pollCommand, with an optional name and string parameters.
 */
data class CommandResponse(
    val command: String?,
    val params: Map<String, String> = emptyMap()
)

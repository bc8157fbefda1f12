package com.eltenix.analytics.internal.domain

/**
 * Keys of the JSON objects kept in sdkTools.metadata.
 */
enum class ToolsKeys(val value: String) {
    SdkVersion("sdkVersion")
}

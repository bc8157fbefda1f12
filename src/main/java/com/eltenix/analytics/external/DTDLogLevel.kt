package com.eltenix.analytics.external

/**
 * Log levels in declaration order: Logger drops every level declared after the current one, and
 * Unknown (first) leaves the current level unchanged.
 */
enum class DTDLogLevel {
    Unknown,
    Error,
    Warning,
    Info,
    Debug
}

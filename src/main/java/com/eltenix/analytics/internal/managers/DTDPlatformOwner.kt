/*
 * Three values naming the platform owner: Google, Huawei or Other.
 */
package com.eltenix.analytics.internal.managers

enum class DTDPlatformOwner {
    Google,
    Huawei,
    Other
}

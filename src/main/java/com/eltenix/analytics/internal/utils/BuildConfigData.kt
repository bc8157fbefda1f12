/*
 * Holds compile-time string constants in a companion object, read without an instance.
 */
package com.eltenix.analytics.internal.utils

internal class BuildConfigData {
    companion object {
        const val TAG = "ElteNix"
        const val Unity = "Unity"
        const val Unreal = "Unreal"
        const val Native = "Native"
    }
}

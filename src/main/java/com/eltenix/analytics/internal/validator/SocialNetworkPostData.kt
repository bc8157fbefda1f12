/*
 * Immutable record of a post's name and reason, compared by value.
 */
package com.eltenix.analytics.internal.validator

internal data class SocialNetworkPostData(
    val name: String,
    val reason: String
)

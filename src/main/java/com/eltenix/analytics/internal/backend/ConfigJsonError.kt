/*
 * Field-less BackendConfig singleton; callers can match it by identity.
 */
package com.eltenix.analytics.internal.backend

internal object ConfigJsonError: BackendConfig()

/*
 * Sealed base for config request results, covering parsed entries and stateless cases.
 */
package com.eltenix.analytics.internal.backend

internal sealed class BackendConfig

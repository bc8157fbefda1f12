/*
 * ConfigEntry writes this country as userProperties.country in its JSON.
 */
package com.eltenix.analytics.internal.backend

data class BackendUserProperties(val country: String)

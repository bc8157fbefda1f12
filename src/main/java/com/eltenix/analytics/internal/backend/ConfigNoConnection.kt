/*
 * Another detail-free BackendConfig singleton, distinct from ConfigErr and ConfigJsonError.
 */
package com.eltenix.analytics.internal.backend

internal object ConfigNoConnection: BackendConfig()

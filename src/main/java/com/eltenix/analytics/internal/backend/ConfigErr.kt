/*
 * Stateless singleton case of BackendConfig that carries no details.
 */
package com.eltenix.analytics.internal.backend

internal object ConfigErr: BackendConfig()

/*
 * Declares how a JSON body and a set of identifiers become request content.
 */
package request

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.network.IRequestContent

internal interface RequestContentFactory {
    fun buildRequestContent(json: String, ids: Identifiers): IRequestContent
}

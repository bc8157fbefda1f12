/*
 * Shared slot for the anti-cheat service, null until one is set.
 */
package payment.verify

import com.eltenix.analytics.internal.services.IAntiCheatService

internal class AntiCheatHolder {
    var antiCheatService: IAntiCheatService? = null
}

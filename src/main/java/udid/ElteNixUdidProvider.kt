package udid

import java.util.UUID

/**
 * Makes install UUIDs; whoever stores one keeps it (DeviceManager keeps it in deviceIdentifiers).
 */
class ElteNixUdidProvider {
    fun generateUdid(): String = UUID.randomUUID().toString()
}

/*
 * Groups the manufacturer reader, context API and UDID provider that the container builds together
 * in one step.
 */
package di

import device.AndroidContextApi
import device.Manufacturer
import udid.ElteNixUdidProvider

class AndroidDependencies(
    val manufacturer: Manufacturer,
    val androidContextAPI: AndroidContextApi,
    val elteNixUdid: ElteNixUdidProvider
)

package device

import android.os.Build

class Manufacturer() {
    // Reads the manufacturer name.
    fun checkManufacturer(): String {
        return Build.MANUFACTURER
    }
}

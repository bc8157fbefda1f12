package device

import android.os.Build

class Manufacturer() {
    // Reads the manufacturer; the value is not used further.
    fun checkManufacturer() {
        // Has no effect beyond the read; the value is discarded.
        val xiai = Build.MANUFACTURER
    }
}

package device

import android.content.Context
import com.eltenix.core.utils.DeviceUtils
import java.util.Locale

/**
 * Device facts read through the Context; the screen and id lookups are the older SDK's.
 */
class AndroidContextApi(val context: Context) {

    fun androidId(): String? = DeviceUtils.getAndroidID(context)

    fun language(): String = Locale.getDefault().language

    fun userAgent(): String = System.getProperty("http.agent").orEmpty()

    /**
     * Offset from UTC in seconds, daylight saving included.
     */
    fun timezoneOffset(): Int = DeviceUtils.getTimeZoneOffset()

    fun screenDpi(): Int = DeviceUtils.getScreenDpi(context)

    /**
     * Longer side first.
     */
    internal fun screenResolution(): Resolution =
        DeviceUtils.getScreenResolutionSorted(context).let { Resolution(it.x, it.y) }

    fun screenInches(): Double = DeviceUtils.getScreenInches(context)
}

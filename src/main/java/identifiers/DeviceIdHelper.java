/*
 * Device identifiers of the older SDK. The device id is the Android id, or the install UUID where
 * the device has none. The install UUID is made once and kept in filesDir/store_for_udid, the file
 * that the SDK's migration reads back.
 */
package identifiers;

import android.content.Context;
import android.provider.Settings;

import com.eltenix.core.utils.IOUtils;

import java.io.File;
import java.util.UUID;

public class DeviceIdHelper {
    private static final String UUID_FILE = "store_for_udid";

    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null || androidId.length() == 0 ? getUuid(context) : androidId;
    }

    public static synchronized String getUuid(Context context) {
        File file = context.getFileStreamPath(UUID_FILE);
        String uuid = file.exists() ? IOUtils.loadString(file) : null;
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            IOUtils.saveString(context, UUID_FILE, uuid);
        }
        return uuid;
    }

    public static String getUdid(Context context) {
        return getUuid(context);
    }
}

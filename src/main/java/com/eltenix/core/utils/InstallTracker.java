/*
 * Decides whether the app is running for the first time after install by using a marker file in
 * the app's private files directory. On the first call, a missing file is created and true is
 * returned, while an existing file is read and its contents are kept in the static installId.
 * Because installId is only set on the read path, the call that creates the file leaves it null,
 * so the next call reads the file and returns false. Once installId is set, later calls skip the
 * file entirely.
 */
package com.eltenix.core.utils;

import android.content.Context;

import com.eltenix.core.utils.log.CoreLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class InstallTracker {
    private static String installId;


    /**
     * Synchronized on the class so two threads cannot both see the file as missing and both report
     * a new install.
     */
    public static synchronized boolean checkNewInstall(Context context) {
        if (installId == null) {
            File installFile = new File(context.getFilesDir(), "eltenix_android");
            try {
                if (installFile.exists()) {
                    installId = readInstallFile(installFile);
                } else {
                    writeInstallFile(installFile);
                    return true;
                }
            } catch (IOException e) {
                CoreLog.e("ElteNix", "Runtime exception in method 'isNewInstall'");
            }
        }

        // False is returned when the file already existed, when installId was already cached, and
        // when the file work threw an IOException.
        return false;
    }

    private static String readInstallFile(File file) throws IOException {
        RandomAccessFile f = null;
        byte[] bytes = null;
        try {
            f = new RandomAccessFile(file, "r");

            // The whole file is read into one buffer sized from its length, so contents are
            // assumed to fit in an int-sized array.
            bytes = new byte[(int) f.length()];
            f.readFully(bytes);
        } catch (Exception e) {
            CoreLog.e("ElteNix", "Exception on read installation file " + e.getMessage());
        } finally {
            if (f != null) {
                f.close();
            }
        }

        return new String(bytes);
    }

    private static void writeInstallFile(File installFile) throws IOException {
        FileOutputStream installOut = null;
        try {
            installOut = new FileOutputStream(installFile);
            // The same fixed marker text is always written, so only the file's existence carries
            // the install signal.
            String id = "install";
            installOut.write(id.getBytes());
        } catch (Exception e) {
            CoreLog.e("ElteNix", "Exception on write installation file " + e.getMessage());
        } finally {
            if (installOut != null) {
                installOut.close();
            }
        }
    }
}

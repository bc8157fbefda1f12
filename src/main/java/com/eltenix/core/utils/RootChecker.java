/*
 * Reports whether the device looks rooted by combining three checks: a build tag, known su file
 * paths, and running a shell command. The checks share no state and run in order until one
 * matches.
 */
package com.eltenix.core.utils;

import android.os.Build;

import java.io.File;

public class RootChecker {
    public static boolean isDeviceRooted() {
        // The || short-circuits, so the shell command only runs when neither the build tags nor
        // any su file matched.
        return hasTestKeys() || hasSuBinaryFile() || hasSuCommand();
    }

    private static boolean hasTestKeys() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    private static boolean hasSuBinaryFile() {
        try {
            String[] files = {
                    "/sbin/su",
                    "/system/bin/su",
                    "/system/xbin/su",
                    "/data/local/xbin/su",
                    "/data/local/bin/su",
                    "/system/sd/xbin/su",
                    "/system/bin/failsafe/su",
                    "/data/local/su",
            };

            for (String filePath : files) {
                File su = new File(filePath);
                // The scan returns on the first path that exists. Any exception from the file
                // checks is printed, and the method then falls through to false.
                if (su.exists()) return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean hasSuCommand() {
        // Any non-null result from ShellRunner for check_su_binary counts as root, whatever its
        // content.
        return new ShellRunner().execute(ShellRunner.ShellCommand.check_su_binary) != null;
    }
}

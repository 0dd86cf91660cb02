/*
 * Returns the PackageInfo of this app's own package. The checked NameNotFoundException becomes an
 * unchecked IllegalStateException, so callers need no try block.
 */
package com.normelor.paletto.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Reads the installed app's version from the package manager.
 */
public class VersionChecker {
    public static PackageInfo getAppVersionInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

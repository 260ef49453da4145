/*
 * Checks runtime permissions and then runs AppState's version-update check.
 * validatePermissionsAndVersionUpdate returns true whatever the permission check returns.
 */
package com.midato.cpumeter.utilities.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.persistent.AppState;

public class PermissionsHelper{
    public static final String[] permissions = new String[]{};

    public static boolean validatePermissionsAndVersionUpdate(Context c) {
        PermissionsHelper.arePermissionsAvailable(c);

        AppState.checkForVersionsUpdate(c);
        return true;
    }

    private static boolean arePermissionsAvailable(Context c) {
        if(!SC.isGTEMarshmallow())
            return true;

        // From Marshmallow on, this returns false at the first permission not granted. With the
        // permissions array empty, the loop body never runs and the result is true.
        for(int i = permissions.length - 1; i >= 0; --i)
            if(ContextCompat.checkSelfPermission(c, permissions[i]) != PackageManager.PERMISSION_GRANTED)
                return false;

        return true;
    }
}

package com.velnenor.centralappsbrasil.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.velnenor.centralappsbrasil.R;

import java.util.Set;
import java.util.TreeSet;

public class PermissionUtils {

    /**
     * Names the groups of the permissions for which the system says a rationale is due, or gives
     * an empty text when none is due.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static String getRationaleTextMessage(Activity activity, String[] permissions) {
        // Several permissions share a group, and the set keeps each name once; sorted, so the text
        // is the same on every call.
        Set<String> groups = new TreeSet<String>();
        for (String permission : permissions) {
            // True only when the system says an explanation is due for this permission.
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                groups.add(getPermissionGroupName(activity, permission));
            }
        }
        // The empty text tells the caller that no explanation is needed.
        return groups.isEmpty() ? "" : createRationalemessage(activity, groups);
    }

    /**
     * The readable name of the permission's group; the permission's own label when it has no
     * group, and its name when the system does not know it.
     */
    public static String getPermissionGroupName(Context context, String permission) {
        PackageManager pm = context.getPackageManager();
        try {
            PermissionInfo info = pm.getPermissionInfo(permission, 0);
            if (info.group != null) {
                // The group's label takes precedence over the permission's own label.
                return pm.getPermissionGroupInfo(info.group, 0).loadLabel(pm).toString();
            }
            return info.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown permission is shown by its raw name, e.g. android.permission.X.
            return permission;
        }
    }

    public static String createRationalemessage(Context context, Set<String> groups) {
        // The group names are joined with ", ", e.g. "Camera, Storage", and put into
        // permission_groups_txt.
        return context.getString(R.string.permission_groups_txt, TextUtils.join(", ", groups));
    }

    /**
     * Opens the system App info screen; the data is package:<name>, e.g.
     * package:com.velnenor.centralappsbrasil.
     */
    public static Intent createSettingAppInfoViewIntent(String packageName) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
    }
}

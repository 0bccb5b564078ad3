/*
 * Shares image files through the Facebook composer. The public overloads turn file paths into
 * content URIs under this app's FileProvider authority. The package-private method then sends them
 * in one multi-image intent with read access granted, aimed only at a Facebook composer activity
 * when one is installed.
 */
package com.mineTro.vrcameraphone.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.mineTro.vrcameraphone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SharePhotoHelper {

    Context mContext;

    public SharePhotoHelper(Context context) {
        mContext = context;
    }

    public void shareToFacebook(String path) {
        ArrayList<Uri> uris = new ArrayList<>();
        // getUriForFile throws IllegalArgumentException when the path lies outside the provider's
        // configured directories.
        Uri uri = FileProvider.getUriForFile(mContext, "com.mineTro.vrcameraphone.fileprovider", new File(path));
        uris.add(uri);
        shareToFacebook(uris);
    }

    /**
     * An empty list still sends an intent, carrying an empty stream list.
     */
    public void shareToFacebook(List<String> photos) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path: photos) {
            Uri uri = FileProvider.getUriForFile(mContext, "com.mineTro.vrcameraphone.fileprovider", new File(path));
            uris.add(uri);
        }
        shareToFacebook(uris);
    }

    boolean shareToFacebook(ArrayList<Uri> uris) {

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.app_name));

        final PackageManager packageManager = mContext.getPackageManager();
        // Lists every installed activity that can take a multi-image share.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

        for (ResolveInfo appInfo : list) {
            // Holds the activity class name, which the composer test matches; the first match gets
            // the intent as an explicit target.
            String packageName = appInfo.activityInfo.name;
            if (packageName.contains("com.facebook.composer")) {
                intent.setComponent(new ComponentName(appInfo.activityInfo.applicationInfo.packageName,
                        appInfo.activityInfo.name));
                mContext.startActivity(intent);
                return true;
            }
        }

        // False when no composer activity exists; the public overloads discard this result, so
        // nothing visible happens.
        return false;
    }
}

/*
 * Button that opens a gallery app when clicked. It tries known gallery packages in a fixed order
 * and launches the first one installed by its explicit class name. For the photos app it views the
 * last saved file as a JPEG if that path is non-empty. If none of them is installed, it asks any
 * viewer to show the public Pictures directory.
 */
package com.mivovan.eyester;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.mivovan.prefs.StringPreference;

import java.io.File;

public class GalleryOpener extends FilterButton implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection scanner = null;
    String filePath;
    StringPreference lastSavedFile;

    public GalleryOpener(Eyester eyester, String name, int size) {
        super(eyester, name, size);
        lastSavedFile = (StringPreference)eyester.getRegistry().getPreference("camera_lastSavedFile");
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which
     * leaves installed false.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = activity.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) { }
        return installed;
    }

    @Override
    public void onClick(View v) {
        try {
            Intent intent = new Intent();

            if (isPackageInstalled("com.sec.android.gallery3d")) {
                intent.setClassName("com.sec.android.gallery3d", "com.sec.android.gallery3d.app.Gallery");
            } else if (isPackageInstalled("com.google.android.gallery3d")) {
                intent.setClassName("com.google.android.gallery3d", "com.android.gallery3d.app.Gallery");
            } else if (isPackageInstalled("com.android.gallery3d")) {
                intent.setClassName("com.android.gallery3d", "com.android.gallery3d.app.Gallery");
            } else if (isPackageInstalled("com.htc.album")) {
                intent.setClassName("com.htc.album","com.htc.album.AlbumMain.ActivityMainCarousel");
            } else if (isPackageInstalled("com.cooliris.media")) {
                intent.setClassName("com.cooliris.media", "com.cooliris.media.Gallery");
            } else if (isPackageInstalled("com.google.android.apps.photos")) {
                File file = new File(lastSavedFile.getValue());
                intent.setAction(Intent.ACTION_VIEW);
                if (lastSavedFile.getValue().length() > 0)
                    intent.setDataAndType(Uri.fromFile(file), "image/jpeg");
                intent.setClassName("com.google.android.apps.photos", "com.google.android.apps.photos.viewintents.ViewIntentHandlerActivity");
            } else {
                // With no known gallery installed, the intent views the public Pictures directory.
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)), "image/*");
            }

            // If no activity can handle the intent, the click does nothing.
            activity.startActivity(intent);
        } catch(ActivityNotFoundException e) { }
    }

    // MediaScannerConnectionClient callbacks: scan the file once connected, then view the
    // scanned image and disconnect.

    @Override
    public void onMediaScannerConnected() {
        // scanner and filePath must already be set by whoever opened the connection; a null
        // scanner here throws.
        scanner.scanFile(filePath, "image/*");
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // A null uri means the scan produced no entry, so no viewer is started, but the connection
        // is still closed and dropped.
        if (uri != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                activity.startActivity(intent);
            } catch(ActivityNotFoundException e) { }
        }
        scanner.disconnect();
        scanner = null;
    }
}

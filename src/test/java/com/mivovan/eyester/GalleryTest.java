/*
 * Checks where the gallery button, button 1 of the strip, sends the user as gallery packages are
 * installed one by one. With none it opens a plain view of the public Pictures folder. With Google
 * Photos it opens that app on the last saved file. Once the gallery3d package is also present, it
 * opens that package's Gallery activity.
 */
package com.mivovan.eyester;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * Registers a bare package of that name with Robolectric's package manager, which is enough
     * for the opener to find it.
     */
    private static void install(App app, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void theGalleryButtonOpensTheFirstGalleryInstalledOrThePicturesFolder() {
        App app = new App();
        GalleryOpener gallery = (GalleryOpener) app.activity.swipeView.buttonStrip.getChildAt(1);

        gallery.performClick();
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)), view.getData());

        // Setting the last saved file changes the intent's data from the Pictures folder to that
        // file.
        app.pref("camera_lastSavedFile").setValue("/sdcard/Pictures/Eyester/eyester-1.jpg");
        install(app, "com.google.android.apps.photos");
        gallery.performClick();
        Intent photos = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.photos", photos.getComponent().getPackageName());
        assertEquals(Uri.fromFile(new File("/sdcard/Pictures/Eyester/eyester-1.jpg")), photos.getData());

        // With both packages present, the gallery3d package is chosen.
        install(app, "com.android.gallery3d");
        gallery.performClick();
        assertEquals("com.android.gallery3d.app.Gallery",
                shadowOf(app.activity).getNextStartedActivity().getComponent().getClassName());
        app.close();
    }
}

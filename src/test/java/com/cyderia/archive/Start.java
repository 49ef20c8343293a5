/*
 * The steps run in a fixed order. The picture property and the permission are set, and Host.phone
 * is called, before the activity is built, so MainActivity's setup already sees them. The printed
 * texts and the PNG are then taken from the window as setup left it.
 */
package com.cyderia.archive;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, run by README's command: the host's part alone. It gives the phone a camera picture
 * (-Dcamera.picture, or a drawn page in target/page.jpg), the camera permission, a device id,
 * Myket's billing service and the licence server (stand-ins in stubs/host), launches MainActivity
 * as a phone would, prints the texts on its screen and writes target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        if (System.getProperty("camera.picture") == null) {
            // A 900×1200 dark grey frame around a white sheet from (80,60) to (820,1140). The
            // sheet is ruled with 14px black bars from x 140 to 760, starting at y=160 and every
            // 60px up to 1060, so there are sixteen bars.
            Bitmap page = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.DKGRAY);
            Canvas paper = new Canvas(page);
            Paint ink = new Paint();
            ink.setColor(Color.WHITE);
            paper.drawRect(80, 60, 820, 1140, ink);
            ink.setColor(Color.BLACK);
            for (int y = 160; y < 1080; y += 60) paper.drawRect(140, y, 760, y + 14, ink);
            // The path is relative to the working directory, so target must already exist there or
            // the write throws.
            try (FileOutputStream output = new FileOutputStream("target/page.jpg")) {
                page.compress(Bitmap.CompressFormat.JPEG, 90, output);
            }
            System.setProperty("camera.picture", "target/page.jpg");
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Host.phone();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        System.out.println(Screen.texts(root));
        // Takes the decor view's laid-out size. A window that was not laid out would give a zero
        // size, and createBitmap throws on that.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream output = new FileOutputStream("target/launch.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}

/*
 * Stand-in for the phone's back camera, which Robolectric lacks: one back-facing camera whose
 * takePicture hands the JPEG callback the bytes of the image file named by the system property
 * "camera.picture", so a run scans the picture it is given.
 */
package com.cyderia.archive.host;

import android.hardware.Camera;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    @RealObject private Camera camera;

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int id, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Every id gets the same fixed answer and the id argument is ignored, whereas a real
        // Camera reports each device's own facing and orientation.
        info.orientation = 90;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        try {
            byte[] picture = Files.readAllBytes(Paths.get(System.getProperty("camera.picture")));
            if (jpeg != null) jpeg.onPictureTaken(picture, camera);
        } catch (Exception e) {
            throw new RuntimeException("camera.picture names no readable picture", e);
        }
    }
}

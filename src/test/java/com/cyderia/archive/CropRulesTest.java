package com.cyderia.archive;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropRulesTest {
    Bitmap cropped(int width, int height, boolean full) {
        CropView crop = new CropView(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        if (full) crop.full();
        return crop.cropped();
    }

    @Test
    public void croppedSizeFollowsTheQuadWithinItsCapAndFloor() {
        Bitmap inset = cropped(100, 50, false);
        assertEquals(96, inset.getWidth());
        assertEquals(48, inset.getHeight());
        Bitmap capped = cropped(4000, 3000, true);
        assertEquals(3200, capped.getWidth());
        assertEquals(2400, capped.getHeight());
        Bitmap floored = cropped(10, 40, true);
        assertEquals(16, floored.getWidth());
        assertEquals(40, floored.getHeight());
    }

    @Test
    public void wheelClampsAndRoundsBeforeTellingItsListener() {
        float[] heard = new float[1];
        AngleWheelView wheel = new AngleWheelView(RuntimeEnvironment.getApplication(), value -> heard[0] = value);
        wheel.setAngle(3.27f);
        assertEquals(3.3f, heard[0], 0f);
        wheel.setAngle(20f);
        assertEquals(15f, heard[0], 0f);
        wheel.setAngle(-15.04f);
        assertEquals(-15f, heard[0], 0f);
    }
}

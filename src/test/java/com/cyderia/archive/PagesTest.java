/*
 * Runs the page flow end to end under Robolectric. A white 400×300 JPEG in a temp file is named by
 * the camera.picture property, and the shadowed camera hands those bytes back when ScanActivity's
 * shutter fires. Each test starts on a freshly created document. The scan helper walks from the
 * add-page button through ScanActivity's result to the crop screen. The tests check the saved
 * page's size and status, the refusal of a sixth page under the five-page trial, and a restored
 * page claiming a trial slot when it is opened.
 */
package com.cyderia.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    MainActivity main;
    long doc;

    @Before
    public void phone() throws Exception {
        File picture = File.createTempFile("page", ".jpg");
        Bitmap paper = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        paper.eraseColor(Color.WHITE);
        try (FileOutputStream output = new FileOutputStream(picture)) {
            paper.compress(Bitmap.CompressFormat.JPEG, 90, output);
        }
        // Set before the activity is built, so every picture taken in this test is this file.
        System.setProperty("camera.picture", picture.getPath());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Granted after setup but before any scan starts ScanActivity.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        doc = main.store.create("قرارداد", "حقوقی", "");
        main.showDoc(doc);
    }

    /** Add page, the shutter in ScanActivity, and the crop screen it returns to. */
    CropView scan() {
        Screen.click(main, "افزودن صفحه");
        // Only the intent is taken from the request. ScanActivity is built from it by hand because
        // Robolectric doesn't launch started activities.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
        scanner.shutter.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The result is delivered with null data, so reaching the crop screen proves main needs no
        // data intent.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        Screen.idle();
        CropView crop = Screen.find(main.getWindow().getDecorView(), CropView.class, null);
        crop.draw(new Canvas(Bitmap.createBitmap(crop.getWidth(), crop.getHeight(), Bitmap.Config.ARGB_8888)));
        return crop;
    }

    @Test
    public void scanCropStraightenAndSaveAPage() {
        CropView crop = scan();
        File raw = main.capture;
        // Drag the top-left corner out to the plane's corner, then turn the page 3.5° on the wheel.
        float scale = Math.min((crop.getWidth() - 32f) / 400f, (crop.getHeight() - 32f) / 300f);
        float x = (crop.getWidth() - 400 * scale) / 2f + .02f * 400 * scale, y = (crop.getHeight() - 300 * scale) / 2f + .02f * 300 * scale;
        long now = SystemClock.uptimeMillis();
        crop.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A 30px drag is more than the corner's .02 margin (8×scale px across, 6×scale down) for
        // any scale under 3.75, so the drag goes past the picture's edge.
        crop.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x - 30, y - 30, 0));
        crop.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x - 30, y - 30, 0));
        Screen.find(main.getWindow().getDecorView(), AngleWheelView.class, null).setAngle(3.5f);
        Bitmap expected = crop.cropped();
        // The top edge now spans .98 of the turned plane, longer than the untouched .96 and than the unturned 400px.
        double plane = 400 * Math.cos(Math.toRadians(3.5)) + 300 * Math.sin(Math.toRadians(3.5));
        assertTrue(expected.getWidth() + " of " + plane, expected.getWidth() > .97 * plane);
        Screen.click(main, "ذخیره");
        List<Store.Page> pages = main.store.pages(doc);
        assertEquals(1, pages.size());
        // A newly saved page starts as pending, and the row label checked at the end shows the
        // same state.
        assertEquals("pending", pages.get(0).status);
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        jpeg.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pages.get(0).file, jpeg);
        assertEquals("image/jpeg", jpeg.outMimeType);
        // The stored JPEG has exactly the size of cropped(), so the crop is written without
        // scaling.
        assertEquals(expected.getWidth(), jpeg.outWidth);
        assertEquals(expected.getHeight(), jpeg.outHeight);
        // The raw camera file must be gone once the page is saved.
        assertFalse(raw.exists());
        assertTrue(Screen.texts(main.getWindow().getDecorView()).contains("صفحه 1 • در انتظار"));
    }

    @Test
    public void theSixthPageIsRefusedWhileUnlicensed() {
        // Fills all five trial slots directly, without the camera.
        for (int i = 0; i < 5; i++) main.store.trialPage(doc, "old" + i + ".jpg");
        // Counted before the scan, so after the refused save nothing new may remain in the files
        // directory.
        int files = main.getFilesDir().list().length;
        scan();
        Screen.click(main, "ذخیره");
        assertEquals(5, main.store.pages(doc).size());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("سهمیه آزمایشی پنج صفحه تمام شده"));
        assertEquals(files, main.getFilesDir().list().length);
    }

    @Test
    public void aRestoredPageClaimsASlotThenItsTextIsSaved() {
        // store.page adds a page that holds no trial slot. The file itself is never written.
        main.store.page(doc, new File(main.getFilesDir(), "restored.jpg").getPath());
        main.showDoc(doc);
        Screen.click(main, "صفحه 1");
        // Opening the page is what claims its slot.
        assertEquals(1, main.store.trialUsed());
        Screen.find(main.getWindow().getDecorView(), EditText.class, null).setText("اجاره‌نامه");
        Screen.click(main, "ذخیره متن");
        // Saving the text clears the document's pending count and turns the row to ready.
        assertEquals(0, main.store.doc(doc).pending);
        assertTrue(Screen.texts(main.getWindow().getDecorView()).contains("صفحه 1 • آماده"));
        assertEquals("اجاره‌نامه", main.store.pages(doc).get(0).text);
    }
}

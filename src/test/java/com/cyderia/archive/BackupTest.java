package com.cyderia.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** The picker's part: the user picks this file. */
    void pick(String action, File file) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Screen.idle();
    }

    @Test
    public void exportThenRestoreBringsDocumentsPagesAndTextBack() throws Exception {
        long lease = main.store.create("اجاره", "حقوقی", "خانه");
        main.store.text(main.store.page(lease, "one.jpg"), "صفحه نخست", "ready");
        main.store.text(main.store.page(lease, "two.jpg"), "امضای دوم", "pending");
        long bill = main.store.create("قبض", "مالی", "برق");
        main.store.text(main.store.page(bill, "bill.jpg"), "مبلغ", "ready");
        File backup = File.createTempFile("backup", ".json");
        Screen.click(main, "منو");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pick(Intent.ACTION_CREATE_DOCUMENT, backup);
        assertEquals("پشتیبان ذخیره شد.", ShadowToast.getTextOfLatestToast());

        main.store.getWritableDatabase().execSQL("DELETE FROM docs");
        Screen.click(main, "بازیابی");
        pick(Intent.ACTION_OPEN_DOCUMENT, backup);
        assertEquals(2, main.list.getChildCount());
        Store.Doc restored = main.store.docs().stream().filter(d -> d.title.equals("اجاره")).findFirst().get();
        List<Store.Page> pages = main.store.pages(restored.id);
        assertEquals("one.jpg", pages.get(0).file);
        assertEquals("امضای دوم", pages.get(1).text);
        assertEquals("pending", pages.get(1).status);
        main.search.setText("امضاي");
        assertEquals(1, main.list.getChildCount());
        assertTrue(Screen.texts(main.list).startsWith("اجاره\n"));
    }

    @Test
    public void aFileThatIsNotASnapshotAddsNothing() throws Exception {
        File broken = File.createTempFile("broken", ".json");
        Files.write(broken.toPath(), "[{\"title\":\"a\",\"category\":\"b\",\"tags\":\"c\",\"pages\":[{\"file\":\"f.jpg\"}]}]".getBytes(StandardCharsets.UTF_8));
        Screen.click(main, "بازیابی");
        pick(Intent.ACTION_OPEN_DOCUMENT, broken);
        assertEquals(0, main.store.docs().size());
        assertEquals("این فایل پشتیبان بایگانی نیست؛ چیزی افزوده نشد.", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Drives the MyketClient of a set-up MainActivity under Robolectric. The code method must read
 * RESPONSE_CODE from a billing answer. The confirm method must turn away a receipt for another
 * product or package with a toast and leave the archive_pending preferences empty.
 */
package com.cyderia.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyketClientTest {
    final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void codeReadsTheResponseCode() {
        Bundle answer = new Bundle();
        assertEquals(-1, main.myket.code(null));
        // An empty bundle gives 0, the same as an OK code. Null gives -1, and so does a code
        // stored as a String.
        assertEquals(0, main.myket.code(answer));
        answer.putInt("RESPONSE_CODE", 7);
        assertEquals(7, main.myket.code(answer));
        answer.putString("RESPONSE_CODE", "0");
        assertEquals(-1, main.myket.code(answer));
    }

    @Test
    public void confirmRefusesAnotherProductOrPackageBeforeKeepingIt() {
        // Each receipt is right except for one field: the first names another product, the second
        // another package.
        for (String receipt : new String[]{
                "{\"productId\":\"other_sku\",\"packageName\":\"com.cyderia.archive\",\"purchaseState\":0}",
                "{\"productId\":\"hs_archive_lifetime\",\"packageName\":\"com.example.other\",\"purchaseState\":0}"}) {
            main.myket.confirm(receipt, "sig");
            assertEquals("رسید معتبر نیست.", ShadowToast.getTextOfLatestToast());
            assertTrue(main.getSharedPreferences("archive_pending", Context.MODE_PRIVATE).getAll().isEmpty());
        }
    }
}

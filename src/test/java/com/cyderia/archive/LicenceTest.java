package com.cyderia.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    static final String REFUSED = "مجوز یا خرید تأیید نشد؛ کد و وضعیت خرید را بررسی کنید.";
    MainActivity main;

    @Before
    public void phone() throws Exception {
        Host.phone();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.click(main, "منو");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Screen.idle();
    }

    @Test
    public void aSiteCodeIsRefusedByTheServerAndTheAppStaysUnlicensed() throws Exception {
        Screen.find(main.activation.getWindow().getDecorView(), EditText.class, null).setText("hsa-1234-abcd");
        Screen.click(main.activation.getWindow().getDecorView(), "فعال‌سازی با کد");
        Screen.await(REFUSED, main.activationState::getText);
        assertFalse(ArchiveLicense.isPro(main));
        assertEquals("صفحه‌های رایگان: 0 از 5", main.status.getText().toString());
    }

    @Test
    public void buyingStopsAtTheRefusedReadyCheckBeforeAnyPayment() throws Exception {
        Screen.click(main.activation.getWindow().getDecorView(), "خرید از مایکت");
        Screen.await(REFUSED, main.activationState::getText);
        assertFalse(main.myket.busy);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(main.activation, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void restoreConfirmsAKeptReceiptAgainWithoutAskingMyket() throws Exception {
        String receipt = "{\"productId\":\"hs_archive_lifetime\",\"packageName\":\"com.cyderia.archive\",\"purchaseState\":0}";
        main.getSharedPreferences("archive_pending", Context.MODE_PRIVATE).edit().putString("receipt", receipt).putString("signature", "sig").commit();
        Screen.click(main.activation.getWindow().getDecorView(), "بازیابی خرید");
        Screen.await(REFUSED, main.activationState::getText);
        assertFalse(main.myket.bound);
        assertEquals(receipt, main.getSharedPreferences("archive_pending", Context.MODE_PRIVATE).getString("receipt", null));
    }

    @Test
    public void anUnfinishedPurchaseShowsMyketClientsMessage() {
        main.activation.dismiss();
        main.onActivityResult(MyketClient.REQUEST, Activity.RESULT_CANCELED, null);
        Screen.idle();
        assertEquals("پرداخت کامل نشد؛ اگر مبلغ کسر شده بازیابی خرید را بزنید.", ShadowToast.getTextOfLatestToast());
    }
}

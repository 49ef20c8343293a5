package com.cyderia.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void createTwoDocumentsAndEditOne() {
        Screen.click(main, "اسکن");
        fill("قرارداد", "حقوقی", "اجاره");
        main.onBackPressed();
        Screen.click(main, "اسکن");
        fill("قبض", "مالی", "برق");
        main.onBackPressed();
        Screen.click(main, "قبض");
        Screen.click(main, "ویرایش");
        fill("قبض آب", "مالی", "آب ۱۴۰۳");
        main.onBackPressed();
        String home = Screen.texts(main.list);
        assertEquals(2, main.list.getChildCount());
        assertTrue(home, home.contains("قرارداد\nحقوقی • اجاره\n"));
        assertTrue(home, home.contains("قبض آب\nمالی • آب ۱۴۰۳\n"));
        assertFalse(home, home.contains("برق"));
    }

    @Test
    public void searchFoldsLetterFormsAndDigitsOverPageText() {
        long invoice = main.store.create("فاکتور", "مالی", "");
        main.store.text(main.store.page(invoice, "a.jpg"), "شرکت کیمیا شماره 1403", "ready");
        main.store.create("نامه", "اداری", "");
        main.refresh();
        main.search.setText("كيميا ۱۴۰۳");
        assertEquals(1, main.list.getChildCount());
        assertTrue(Screen.texts(main.list).startsWith("فاکتور\n"));
        main.search.setText("بیمه");
        assertEquals(0, main.list.getChildCount());
        main.search.setText("");
        assertEquals(2, main.list.getChildCount());
    }

    void fill(String... values) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        LinearLayout form = (LinearLayout) Screen.find(dialog.getWindow().getDecorView(), EditText.class, null).getParent();
        for (int i = 0; i < values.length; i++) ((EditText) form.getChildAt(i)).setText(values[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }
}

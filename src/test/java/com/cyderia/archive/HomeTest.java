package com.cyderia.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void homeListsDocumentsWithCountsAndTheFreePagesUsed() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        long first = main.store.create("قرارداد", "حقوقی", "اجاره");
        main.store.trialPage(first, "a.jpg");
        main.store.trialPage(first, "b.jpg");
        main.store.create("قبض", "مالی", "برق");
        main.refresh();
        assertEquals(2, main.list.getChildCount());
        String rows = Screen.texts(main.list);
        assertTrue(rows, rows.contains("قرارداد\nحقوقی • اجاره\n2 صفحه • 2 در انتظار"));
        assertTrue(rows, rows.contains("قبض\nمالی • برق\n0 صفحه • 0 در انتظار"));
        assertEquals("صفحه‌های رایگان: 2 از 5", main.status.getText().toString());
    }
}

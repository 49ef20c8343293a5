/*
 * Tests Store's five-page trial quota on the app database. trialPage claims a slot as it adds a
 * page and throws IllegalStateException once five slots are used. page adds a page without a slot.
 * authorizeRestoredPage claims a slot once, does nothing for a page that already holds one, and
 * throws when no slot is left. A hand-built schema-one database must come up with its existing
 * pages counted as used and authorized.
 */
package com.cyderia.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreQuotaTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void restoredPagesClaimSlotsOnceUntilTheQuotaEnds() {
        Store store = new Store(context);
        long doc = store.create("t", "c", "g");
        long trial = store.trialPage(doc, "a.jpg");
        // A page that trialPage already counted claims nothing more, so trialUsed stays 1.
        store.authorizeRestoredPage(trial);
        assertEquals(1, store.trialUsed());
        long restored = store.page(doc, "b.jpg");
        assertFalse(store.trialAuthorized(restored));
        store.authorizeRestoredPage(restored);
        // The repeated call is a no-op: trialUsed goes from 1 to 2, not to 3.
        store.authorizeRestoredPage(restored);
        assertTrue(store.trialAuthorized(restored));
        assertEquals(2, store.trialUsed());
        // These three make five slots used, so the late page finds none left.
        for (int i = 0; i < 3; i++) store.trialPage(doc, "more.jpg");
        long late = store.page(doc, "c.jpg");
        try {
            store.authorizeRestoredPage(late);
            fail();
        } catch (IllegalStateException refused) {
            assertFalse(store.trialAuthorized(late));
        }
        try {
            store.trialPage(doc, "sixth.jpg");
            fail();
        } catch (IllegalStateException refused) {
            // The refused page is not kept. The six rows are a, b, the three "more" pages and c.
            assertEquals(6, store.pages(doc).size());
        }
        assertEquals(5, store.trialUsed());
    }

    @Test
    public void upgradeFromSchemaOneCountsExistingPagesAsUsedAndAuthorized() {
        // Uses the same file name Store opens and is written before Store is built, so Store's
        // first open finds version 1.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("archive.db"), null);
        old.execSQL("CREATE TABLE docs(id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT NOT NULL,category TEXT NOT NULL,tags TEXT NOT NULL,created INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE pages(id INTEGER PRIMARY KEY AUTOINCREMENT,doc INTEGER NOT NULL,file TEXT NOT NULL,text TEXT NOT NULL DEFAULT '',normalized TEXT NOT NULL DEFAULT '',status TEXT NOT NULL DEFAULT 'pending',position INTEGER NOT NULL)");
        old.execSQL("INSERT INTO docs VALUES(1,'t','c','g',0)");
        for (int i = 1; i <= 3; i++) old.execSQL("INSERT INTO pages(doc,file,position) VALUES(1,'p.jpg'," + i + ")");
        old.setVersion(1);
        old.close();
        Store store = new Store(context);
        assertEquals(3, store.trialUsed());
        // AUTOINCREMENT gave the three pages ids 1 to 3, so 3 is the last old page.
        assertTrue(store.trialAuthorized(3));
        store.trialPage(1, "four.jpg");
        store.trialPage(1, "five.jpg");
        try {
            // Three upgraded pages plus two new ones make five, so the sixth is refused and not
            // stored.
            store.trialPage(1, "six.jpg");
            fail();
        } catch (IllegalStateException refused) {
            assertEquals(5, store.pages(1).size());
        }
    }
}

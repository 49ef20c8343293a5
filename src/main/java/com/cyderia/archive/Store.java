/*
 * Keeps the archive in SQLite: documents, their pages with text and status, and a trial quota of
 * five pages. Pages belong to a document and go with it through a cascading foreign key, which
 * onConfigure enables on each connection. The quota is a single-row counter in trial_usage plus
 * trial_pages, which lists the authorized pages. trialPage and authorizeRestoredPage raise the
 * counter and record the page in one transaction. text() saves a normalized copy beside each
 * page's text, and snapshot() exports documents and pages as JSON.
 */
package com.cyderia.archive;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class Store extends SQLiteOpenHelper {
    /**
     * count and pending are not columns; docs() fills them from subqueries.
     */
    static class Doc {
        long id; String title, category, tags; long created; int count, pending;
    }

    static class Page {
        /**
         * pos starts at 1 within a document; the normalized text column is not loaded here.
         */
        long id, doc; String file, text, status; int pos;
    }

    Store(Context c) {
        // Version 2 adds the trial tables, and onUpgrade handles only the move from version 1.
        super(c, "archive.db", null, 2);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // SQLite leaves foreign keys off per connection, so without this the cascades on pages and
        // trial_pages would not run.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE docs(id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT NOT NULL,category TEXT NOT NULL,tags TEXT NOT NULL,created INTEGER NOT NULL)");
        d.execSQL("CREATE TABLE pages(id INTEGER PRIMARY KEY AUTOINCREMENT,doc INTEGER NOT NULL,file TEXT NOT NULL,text TEXT NOT NULL DEFAULT '',normalized TEXT NOT NULL DEFAULT '',status TEXT NOT NULL DEFAULT 'pending',position INTEGER NOT NULL,FOREIGN KEY(doc) REFERENCES docs(id) ON DELETE CASCADE)");
        d.execSQL("CREATE INDEX pages_doc ON pages(doc,position)");
        // CHECK(id=1) allows a single counter row, which starts at 0.
        d.execSQL("CREATE TABLE trial_usage(id INTEGER PRIMARY KEY CHECK(id=1),pages INTEGER NOT NULL)");
        d.execSQL("INSERT INTO trial_usage(id,pages) VALUES(1,0)");
        // Deleting a page drops its row here, but the counter in trial_usage is not lowered.
        d.execSQL("CREATE TABLE trial_pages(page INTEGER PRIMARY KEY REFERENCES pages(id) ON DELETE CASCADE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase d, int old, int version) {
        // Any other version pair throws rather than leaving the schema half-built.
        if (old != 1 || version != 2) throw new IllegalStateException("Unsupported migration");
        d.execSQL("CREATE TABLE IF NOT EXISTS trial_usage(id INTEGER PRIMARY KEY CHECK(id=1),pages INTEGER NOT NULL)");
        // Existing pages count as used. With three pages the counter starts at 3; with eight it
        // starts at 8, already past the limit, so no slot can be claimed. OR IGNORE keeps any row
        // already present.
        d.execSQL("INSERT OR IGNORE INTO trial_usage(id,pages) SELECT 1,COUNT(*) FROM pages");
        d.execSQL("CREATE TABLE IF NOT EXISTS trial_pages(page INTEGER PRIMARY KEY REFERENCES pages(id) ON DELETE CASCADE)");
        // Every page that existed before the upgrade is marked authorized.
        d.execSQL("INSERT OR IGNORE INTO trial_pages(page) SELECT id FROM pages");
    }

    long create(String title, String category, String tags) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("category", category);
        v.put("tags", tags);
        v.put("created", System.currentTimeMillis());
        return getWritableDatabase().insertOrThrow("docs", null, v);
    }

    void edit(long doc, String title, String category, String tags) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("category", category);
        v.put("tags", tags);
        getWritableDatabase().update("docs", v, "id=?", new String[]{doc + ""});
    }

    long page(long doc, String file) {
        // The next position is one past the highest in this document, so a first page gets 1.
        // Positions carry no unique constraint, so pages() also sorts by id.
        Cursor q = getReadableDatabase().rawQuery("SELECT COALESCE(MAX(position),0)+1 FROM pages WHERE doc=?", new String[]{doc + ""});
        q.moveToFirst();
        int pos = q.getInt(0);
        q.close();
        ContentValues v = new ContentValues();
        v.put("doc", doc);
        v.put("file", file);
        v.put("position", pos);
        return getWritableDatabase().insertOrThrow("pages", null, v);
    }

    int trialUsed() {
        try (Cursor q = getReadableDatabase().rawQuery("SELECT pages FROM trial_usage WHERE id=1", null)) {
            // A missing counter row is reported as 5, the whole quota used.
            return q.moveToFirst() ? q.getInt(0) : 5;
        }
    }

    // Claims one trial slot and adds the page in the same transaction; fails once five pages are used.
    long trialPage(long doc, String file) {
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransaction();
        try {
            // The WHERE makes check and increment a single statement. At 4 it updates one row and
            // the counter becomes 5; at 5 it updates none, and the throw rolls the transaction
            // back.
            try (SQLiteStatement claim = d.compileStatement("UPDATE trial_usage SET pages=pages+1 WHERE id=1 AND pages<?")) {
                claim.bindLong(1, 5L);
                if (claim.executeUpdateDelete() != 1) {
                    throw new IllegalStateException("سهمیه آزمایشی پنج صفحه تمام شده؛ از بخش فعال\u200cسازی نسخه کامل را تهیه کنید.");
                }
            }
            // page() runs on this helper's database, so its insert joins the transaction, and if
            // it throws the claimed slot is rolled back too.
            long page = page(doc, file);
            d.execSQL("INSERT INTO trial_pages(page) VALUES(?)", new Object[]{page});
            d.setTransactionSuccessful();
            return page;
        } finally {
            d.endTransaction();
        }
    }

    boolean trialAuthorized(long page) {
        try (Cursor q = getReadableDatabase().rawQuery(
                "SELECT 1 FROM trial_pages WHERE page=?", new String[]{page + ""})) {
            return q.moveToFirst();
        }
    }

    /**
     * Repeated calls for one page claim at most one slot. An already authorized page costs
     * nothing; otherwise it takes a slot like trialPage, and an exhausted quota throws and rolls
     * back.
     */
    void authorizeRestoredPage(long page) {
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransaction();
        try {
            if (!trialAuthorized(page)) {
                try (SQLiteStatement claim = d.compileStatement("UPDATE trial_usage SET pages=pages+1 WHERE id=1 AND pages<?")) {
                    claim.bindLong(1, 5L);
                    if (claim.executeUpdateDelete() != 1) {
                        throw new IllegalStateException("سهمیه آزمایشی پایان یافته؛ برای خواندن متن صفحه جدید، نسخه کامل را فعال کنید.");
                    }
                }
                d.execSQL("INSERT INTO trial_pages(page) VALUES(?)", new Object[]{page});
            }
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
    }

    void text(long page, String text, String status) {
        ContentValues v = new ContentValues();
        v.put("text", text);
        // Storing the normalized copy lets searches compare against it directly, as
        // SearchText.matches expects its haystack.
        v.put("normalized", SearchText.norm(text));
        v.put("status", status);
        getWritableDatabase().update("pages", v, "id=?", new String[]{page + ""});
    }

    List<Doc> docs() {
        ArrayList<Doc> r = new ArrayList<>();
        // pending counts every page whose status is not 'ready', including the default 'pending'.
        // Newest documents come first.
        try (Cursor q = getReadableDatabase().rawQuery("SELECT d.*, (SELECT COUNT(*) FROM pages WHERE doc=d.id),(SELECT COUNT(*) FROM pages WHERE doc=d.id AND status!='ready') FROM docs d ORDER BY created DESC", null)) {
            while (q.moveToNext()) {
                Doc d = new Doc();
                d.id = q.getLong(0);
                d.title = q.getString(1);
                d.category = q.getString(2);
                d.tags = q.getString(3);
                d.created = q.getLong(4);
                d.count = q.getInt(5);
                d.pending = q.getInt(6);
                r.add(d);
            }
        }
        return r;
    }

    /**
     * Runs the full docs() query and scans it, returning null for an unknown id.
     */
    Doc doc(long id) {
        for (Doc d : docs()) if (d.id == id) return d;
        return null;
    }

    List<Page> pages(long doc) {
        ArrayList<Page> r = new ArrayList<>();
        try (Cursor q = getReadableDatabase().rawQuery("SELECT id,doc,file,text,status,position FROM pages WHERE doc=? ORDER BY position,id", new String[]{doc + ""})) {
            while (q.moveToNext()) {
                Page p = new Page();
                p.id = q.getLong(0);
                p.doc = q.getLong(1);
                p.file = q.getString(2);
                p.text = q.getString(3);
                p.status = q.getString(4);
                p.pos = q.getInt(5);
                r.add(p);
            }
        }
        return r;
    }

    /**
     * Ids, positions and normalized text are left out, so page order is carried by array order.
     * Any JSONException from put propagates to the caller.
     */
    JSONArray snapshot() throws Exception {
        JSONArray root = new JSONArray();
        for (Doc d : docs()) {
            JSONObject o = new JSONObject();
            o.put("title", d.title);
            o.put("category", d.category);
            o.put("tags", d.tags);
            o.put("created", d.created);
            JSONArray ps = new JSONArray();
            for (Page p : pages(d.id)) {
                JSONObject q = new JSONObject();
                q.put("file", p.file);
                q.put("text", p.text);
                q.put("status", p.status);
                ps.put(q);
            }
            o.put("pages", ps);
            root.put(o);
        }
        return root;
    }
}

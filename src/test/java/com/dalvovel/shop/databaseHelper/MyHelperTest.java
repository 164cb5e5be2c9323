/*
 * Checks that MyHelper ignores the name and version it is given: opening with "other.db" and 3
 * yields unipluginCg.db at version 1. The database holds a printUUid table whose _id column
 * rejects duplicates and whose UUID reads back.
 */
package com.dalvovel.shop.databaseHelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyHelperTest {

    @Test
    public void opensUnipluginDbWithPrintUuidTable() {
        SQLiteDatabase db = new MyHelper(RuntimeEnvironment.getApplication(), "other.db", null, 3).getWritableDatabase();
        assertTrue(db.getPath().endsWith("unipluginCg.db"));
        assertEquals(1, db.getVersion());
        ContentValues row = new ContentValues();
        row.put("UUID", "00001101-0000-1000-8000-00805F9B34FB");
        row.put("_id", "printer");
        db.insertOrThrow("printUUid", null, row);
        // SQLiteDatabase.insert returns -1 on a constraint failure, so the second row with the
        // same _id is refused.
        assertEquals(-1, db.insert("printUUid", null, row));
        try (Cursor cursor = db.query("printUUid", new String[]{"UUID"}, "_id = ?", new String[]{"printer"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("00001101-0000-1000-8000-00805F9B34FB", cursor.getString(0));
        }
    }
}

/*
 * Checks that the record store finds a saved pair of ad id and log extra again, and finds no other
 * pair. Reflection points AdConfigHolder at the Robolectric application. It also clears the
 * store's singleton, so getInstance builds a fresh store on this test's context.
 */
package com.ss.android.downloadlib.database;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ss.android.downloadlib.addownload.AdConfigHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

    @Test
    public void clickStoreSavesAndFindsItsRecordByAdIdAndLogValue() throws Exception {
        Field context = AdConfigHolder.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, RuntimeEnvironment.getApplication());
        Field instance = RecordStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The stored value is read from the log extra under the table's own column name.
        JSONObject logExtra = new JSONObject();
        JSONObject other = new JSONObject();
        // Every column name gets the same value, so the test holds whichever column the store
        // reads. The other log extra differs only in that value.
        for (String column : DatabaseHelper.tableColumns) {
            logExtra.put(column, "request-1");
            other.put(column, "request-2");
        }
        RecordStore store = RecordStore.getInstance();

        assertFalse(store.hasRecord(901, logExtra.toString()));
        store.saveRecord(901, logExtra.toString());

        assertTrue(store.hasRecord(901, logExtra.toString()));
        assertFalse(store.hasRecord(902, logExtra.toString()));
        assertFalse(store.hasRecord(901, other.toString()));
    }
}

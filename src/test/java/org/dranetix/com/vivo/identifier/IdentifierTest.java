/*
 * Tests the vendor identifier client and its content-provider helper. identify registers a binder
 * for bindService and runs ServiceIdentifier.getIdentifier on a worker thread. It idles the main
 * looper only while the worker is in a timed wait, so the connection is delivered while the client
 * blocks for it. The provider test swaps cursors on the shadow resolver and counts the insert and
 * delete statements the helper issues.
 */
package org.dranetix.com.vivo.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;

import org.dranetix.aidl.IdProvider;
import org.dranetix.client.ServiceIdentifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class IdentifierTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Binds through a fresh ServiceIdentifier on a worker thread while the main looper delivers the connection. */
    private String identify(IBinder service, String appId) throws Exception {
        // Any bind from the app is answered with this binder under this component name.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("vendor", "Service"), service);
        ServiceIdentifier identifier = new ServiceIdentifier(null);
        // getIdentifier waits for the connection, so it runs on a worker while this thread drives
        // the looper.
        FutureTask<String> task = new FutureTask<>(() -> identifier.getIdentifier(app, appId));
        Thread worker = new Thread(task);
        worker.start();
        while (!task.isDone()) {
            // Deliver the connection once the worker waits for it.
            if (worker.getState() == Thread.State.TIMED_WAITING) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(5);
        }
        return task.get();
    }

    @Test
    public void identifierIsReadThroughABoundService() throws Exception {
        String[] asked = new String[3];
        // A service in another process: answers transaction 1 through the proxy.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Only code 1 is answered, with no exception and "id-" plus the third string
                // argument.
                if (code != 1) {
                    return false;
                }
                // An int and a string come before the three string arguments and are skipped.
                data.readInt();
                data.readString();
                for (int i = 0; i < 3; i++) {
                    asked[i] = data.readString();
                }
                reply.writeNoException();
                reply.writeString("id-" + asked[2]);
                return true;
            }
        };
        assertEquals("id-app1", identify(remote, "app1"));
        // The first argument is the calling app's package name; the third, the app id, is echoed
        // back.
        assertEquals(app.getPackageName(), asked[0]);
        // A service in this process is used directly, without a proxy.
        IdProvider.IdProviderStub local = new IdProvider.IdProviderStub() {
            @Override
            public String queryId(String pkg, String sig, String appId) {
                return pkg + "/" + appId;
            }

            @Override
            public IBinder asBinder() {
                return this;
            }

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return this;
            }
        };
        assertEquals(app.getPackageName() + "/app2", identify(local, "app2"));
        // Called directly on the test thread instead of through identify, getIdentifier throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new ServiceIdentifier(null).getIdentifier(app, "x"));
    }

    @Test
    public void vendorServiceIsAvailableOnlyWhenInstalled() throws Exception {
        ServiceIdentifier identifier = new ServiceIdentifier(null);
        // False before the bound package is installed. identify is run only to learn which
        // component the client binds.
        assertFalse(identifier.isServiceAvailable(app));
        identify(new Binder(), "a");
        Intent bound = shadowOf(app).getNextStartedService();
        PackageInfo info = new PackageInfo();
        info.packageName = bound.getComponent().getPackageName();
        // Installing a package with the bound intent's package name and version code 1 turns the
        // check true.
        info.setLongVersionCode(1);
        shadowOf(app.getPackageManager()).installPackage(info);
        assertTrue(identifier.isServiceAvailable(app));
    }

    /** One row whose every column holds the value. */
    static class OneValueCursor extends BaseCursor {
        private final String value;
        private boolean read;

        OneValueCursor(String value) {
            this.value = value;
        }

        @Override
        public boolean moveToNext() {
            // True on the first call only: the assignment sets read and yields true, and after
            // that !read is false.
            return !read && (read = true);
        }

        @Override
        public int getColumnIndex(String name) {
            // Every column maps to index 0 and getString ignores the index, so any column read
            // gives the value.
            return 0;
        }

        @Override
        public String getString(int column) {
            return value;
        }

        @Override
        public void close() {
        }
    }

    @Test
    public void vendorProviderIsQueriedWrittenAndCleared() {
        DataBaseOperation op = new DataBaseOperation(app);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // With no cursor set on the resolver, the query yields null.
        assertNull(op.queryValue(0, null));
        resolver.setCursor(new OneValueCursor("v1"));
        assertEquals("v1", op.queryValue(0, null));
        resolver.setCursor(new OneValueCursor("v2"));
        assertEquals("v2", op.queryValue(4, "com.example"));
        assertNull(op.queryValue(6, "com.example"));

        ContentValues row = new ContentValues();
        row.put("k", "v");
        // Keys 7 and 6 insert and key 0 does not; the first two calls leave one insert statement,
        // and an empty array returns false.
        assertTrue(op.insertValues(7, "com.example", new ContentValues[]{row}));
        assertFalse(op.insertValues(0, "com.example", new ContentValues[]{row}));
        assertEquals(1, resolver.getInsertStatements().size());
        assertTrue(op.insertValues(6, "com.example", new ContentValues[]{row}));
        assertFalse(op.insertValues(6, "com.example", new ContentValues[0]));

        // Key 6 deletes and key 7 does not, leaving one delete statement.
        assertTrue(op.deleteValues(6, "com.example", "a", "b"));
        assertFalse(op.deleteValues(7, "com.example", "a", "b"));
        assertEquals(1, resolver.getDeleteStatements().size());
    }
}

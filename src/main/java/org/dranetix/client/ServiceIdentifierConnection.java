package org.dranetix.client;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.dranetix.aidl.IdProvider;

/**
 * Hands the bound identifier service to its ServiceIdentifier and wakes the caller waiting on its
 * lock.
 */
public class ServiceIdentifierConnection implements ServiceConnection {
    private final ServiceIdentifier owner;

    public ServiceIdentifierConnection(ServiceIdentifier owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        owner.service = IdProvider.IdProviderStub.asInterface(binder);
        synchronized (owner.lock) {
            owner.lock.notify();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.service = null;
    }
}

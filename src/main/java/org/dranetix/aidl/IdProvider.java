/*
 * Declares a Binder interface with one call that takes three strings and returns a string, plus
 * the stub and proxy that connect callers to it. asInterface returns the local object when the
 * binder lives in this process and otherwise wraps the binder in IdProviderProxy. The proxy writes
 * an interface token and the three arguments into a parcel, sends transaction code 1, and reads
 * back an exception status and then the string. Both sides build the interface descriptor at run
 * time by XOR-ing a short table with a key.
 */
package org.dranetix.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 接口层
 */
public interface IdProvider extends IInterface {
    /**
     * Takes three strings and returns one string; when the implementation is remote, a failed
     * Binder call throws RemoteException.
     */
    String queryId(String paramString1, String paramString2, String paramString3) throws RemoteException;

    abstract class IdProviderStub extends Binder implements IdProvider {
        /**
         * Holds 25 encoded chars; decodeMethod(0, 25, key) turns the whole table into the
         * descriptor string that asInterface looks up.
         */
        private static short[] decodedBytes = {
                1095, 1099, 1097, 1034, 1100, 1089, 1117, 1104, 1093, 1108, 1034, 1099, 1108, 1089,
                1098, 1101, 1088, 1034, 1133, 1131, 1108, 1089, 1098, 1133, 1120
        };

        /**
         * Returns null for a null binder; otherwise returns either the same-process object or a
         * new proxy, so each call on a remote binder creates a fresh proxy instance.
         */
        public static IdProvider asInterface(IBinder paramIBinder) {
            if (paramIBinder == null) {
                return null;
            }
            // queryLocalInterface returns an object only when one was attached to this binder in
            // the same process under this exact descriptor, so this string must match the token
            // the proxy writes.
            IInterface iInterface = paramIBinder.queryLocalInterface(IdProviderStub.decodeMethod(0, 25, 1060));
            if ((iInterface != null) && (iInterface instanceof IdProvider)) {
                return (IdProvider) iInterface;
            }
            // A remote binder, or a local object of another type, is wrapped so that calls go
            // through Parcel marshalling.
            return new IdProviderProxy(paramIBinder);
        }

        /**
         * Builds a string of to - from chars, each the table entry at from + i XOR-ed with xor and
         * cut to a char; for example (0, 25, k) yields 25 chars. If to < from, the array size is
         * negative and an exception is thrown, and indices outside the table throw
         * ArrayIndexOutOfBoundsException.
         */
        private static String decodeMethod(int from, int to, int xor) {
            int length = to - from;
            char[] decodedChars = new char[length];
            for (int i = 0; i < length; i++) {
                decodedChars[i] = (char) (decodedBytes[from + i] ^ xor);
            }
            return new String(decodedChars);
        }

        public static class IdProviderProxy
                implements IdProvider {
            /**
             * A separate table for the proxy, decoded with its own key; its result must equal the
             * stub's descriptor for the remote side to accept the token.
             */
            private static short[] decodedBytes = {
                    8091, 8087, 8085, 8150, 8080, 8093, 8065, 8076, 8089, 8072, 8150, 8087, 8072,
                    8093, 8086, 8081, 8092, 8150, 8113, 8119, 8072, 8093, 8086, 8113, 8124
            };
            /**
             * The remote binder that every queryId call is sent through; asBinder returns this
             * same object.
             */
            public IBinder binder;

            public IdProviderProxy(IBinder paramIBinder) {
                this.binder = paramIBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            public String queryId(String paramString1, String paramString2, String paramString3) throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {
                    // The interface token goes first so that the receiving side can check the
                    // descriptor before it reads the arguments.
                    localParcel1.writeInterfaceToken(
                            IdProviderProxy.decodeMethod(0, 25, 8184));
                    // The three strings are written in parameter order, and the receiving side
                    // must read them back in that same order.
                    localParcel1.writeString(paramString1);
                    localParcel1.writeString(paramString2);
                    localParcel1.writeString(paramString3);
                    // Flags 0 make this a synchronous call, so the thread blocks until the remote
                    // side replies or the call fails.
                    this.binder.transact(1, localParcel1, localParcel2, 0);
                    // Rethrows any exception the remote side wrote into the reply before the
                    // result string is read.
                    localParcel2.readException();
                    return localParcel2.readString();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            private static String decodeMethod(int from, int to, int xor) {
                int length = to - from;
                char[] decodedChars = new char[length];
                for (int i = 0; i < length; i++) {
                    decodedChars[i] = (char) (decodedBytes[from + i] ^ xor);
                }
                return new String(decodedChars);
            }
        }
    }
}

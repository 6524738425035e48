package com.zallalor.timber;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The music service's binder interface, in the shape aidl generates. It has no calls yet: the
 * music service is a later issue.
 */
public interface ITimberService extends IInterface {

    abstract class Stub extends Binder implements ITimberService {

        private static final String DESCRIPTOR = "com.zallalor.timber.ITimberService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITimberService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITimberService) {
                return (ITimberService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ITimberService {

            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}

package com.zallalor.timber;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The music service's binder interface, in the shape aidl generates. The service runs in the app's
 * own process, so its binder is always the local Stub.
 */
public interface ITimberService extends IInterface {

    void open(long[] list, int position);

    boolean isPlaying();

    void play();

    void pause();

    void next();

    void prev();

    long position();

    long duration();

    void seek(long position);

    String getTrackName();

    String getArtistName();

    abstract class Stub extends Binder implements ITimberService {

        private static final String DESCRIPTOR = "com.zallalor.timber.ITimberService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITimberService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (ITimberService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

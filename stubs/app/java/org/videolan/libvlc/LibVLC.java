// Stand-in for libvlc's LibVLC (a native media engine, not runnable here): only the handle that Media takes.
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {

    public LibVLC(Context context) {
    }
}

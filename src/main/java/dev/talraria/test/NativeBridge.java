/*
 * Native calls go through here. ensureInitialized runs the native initializer once with the
 * application context, under the class lock. The flag is set only after initialize returns, so if
 * initialize throws, the next call tries again.
 */
package dev.talraria.test;

import android.content.Context;

/** Loads the pdcn_cli JNI library and initializes it once. */
final class NativeBridge {
    static {
        System.loadLibrary("pdcn_cli");
    }

    private static boolean initialized;

    private NativeBridge() {}

    static synchronized void ensureInitialized(Context context) {
        if (!initialized) {
            initialize(context.getApplicationContext());
            initialized = true;
        }
    }

    static native String run(String home, String scope, String arguments);

    static native void initialize(Context context);
}

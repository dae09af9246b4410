package dev.talraria.test;

import android.net.Uri;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Runs MainActivity's welcome import with the captured arguments on whichever thread calls call(),
 * and returns its result unchanged.
 */
public final class ImportWelcomeCallable implements Callable {
    public final MainActivity activity;
    public final Long id;
    public final Uri uri;
    public final Consumer callback;
    public final String label;

    public ImportWelcomeCallable(MainActivity activity, Long id, Uri uri, Consumer callback, String label) {
        this.activity = activity;
        this.id = id;
        this.uri = uri;
        this.callback = callback;
        this.label = label;
    }

    @Override
    public final Object call() throws Exception {
        return this.activity._lambda$importWelcome$1$dev_talraria_test_MainActivity(this.id, this.uri, this.callback, this.label);
    }
}

/*
 * Wraps a pending welcome import as a Callable for an executor: the constructor captures all five
 * arguments, and call() forwards them unchanged to the activity's importWelcomeInBackground and
 * returns its outcome.
 */
package dev.talraria.test;

import android.net.Uri;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

public final class ImportWelcomeCallable implements Callable<MainActivity.WelcomeOutcome> {
    public final MainActivity activity;
    public final Long sharedGeneration;
    public final Uri uri;
    public final Consumer<Runnable> callback;
    public final String scope;

    public ImportWelcomeCallable(MainActivity activity, Long sharedGeneration, Uri uri, Consumer<Runnable> callback, String scope) {
        this.activity = activity;
        this.sharedGeneration = sharedGeneration;
        this.uri = uri;
        this.callback = callback;
        this.scope = scope;
    }

    @Override
    public final MainActivity.WelcomeOutcome call() throws Exception {
        return this.activity.importWelcomeInBackground(this.sharedGeneration, this.uri, this.callback, this.scope);
    }
}

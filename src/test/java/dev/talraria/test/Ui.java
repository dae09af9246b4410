/*
 * Test helpers that drive the app's real screens under Robolectric. Each action (tap, type,
 * positive, choose, pick) ends with settle, so a caller can check the screen on the very next
 * line. settle runs the app's two static executors, found by reflection, and then the main looper.
 * find and search walk the window's view tree depth first, matching a text exactly or an edit
 * field's hint. serve and receive stand in for outside documents by registering content URIs with
 * Robolectric's shadow content resolver.
 */
package dev.talraria.test;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app's screens as a user would: waits for its background work, finds and taps texts. */
final class Ui {
    private Ui() {}

    /** Lets both activities' background executors and the main looper run until nothing is left. */
    static void settle() {
        // Eight rounds let work hop back and forth: an executor task may post to the main looper,
        // and that may submit more executor work. Work still chaining after eight rounds is left
        // pending.
        for (int round = 0; round < 8; round++) {
            drain(MessengerActivity.class, "NATIVE");
            drain(MainActivity.class, "WORKER");
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * The field must be static, because it is read with get(null), and must hold an
     * ExecutorService. Submitting a no-op and waiting on it returns after earlier tasks only if
     * the executor runs tasks one at a time, in order. Any failure here becomes an AssertionError,
     * so the test fails.
     */
    private static void drain(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            ((ExecutorService) field.get(null)).submit(() -> { }).get();
        } catch (Exception exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * The decor view is the window's top view, so searches cover the whole window, not only the
     * content view.
     */
    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The newest dialog still showing, or null. */
    static android.app.Dialog dialog() {
        // Robolectric keeps the last dialog that was shown even after it is dismissed, hence the
        // isShowing check.
        android.app.Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    static View dialogRoot() {
        android.app.Dialog dialog = dialog();
        assertNotNull("no dialog is showing", dialog);
        return dialog.getWindow().getDecorView();
    }

    static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        collect(view, result);
        return result;
    }

    private static void collect(View view, List<String> result) {
        // A view that is not VISIBLE (INVISIBLE or GONE) is skipped together with everything
        // inside it.
        if (view.getVisibility() != View.VISIBLE) return;
        // Texts come in depth-first order, a parent's before its children's, and empty texts are
        // left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), result);
        }
    }

    static <T extends View> T find(View view, String text) {
        View found = search(view, text);
        assertNotNull("no view shows \"" + text + "\" among " + texts(view), found);
        // The cast is not checked here, so a wrong target type fails with ClassCastException at
        // the caller.
        @SuppressWarnings("unchecked") T cast = (T) found;
        return cast;
    }

    private static View search(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // The match is exact, not a substring; the first match in depth-first order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        // An edit field also matches by its hint, which lets type find an empty field.
        if (view instanceof android.widget.EditText && text.equals(String.valueOf(((TextView) view).getHint()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = search(group.getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean shows(View view, String text) {
        return search(view, text) != null;
    }

    /**
     * Unlike shows, this matches substrings and looks only at shown texts, never at hints.
     */
    static boolean showsPart(View view, String part) {
        for (String text : texts(view)) if (text.contains(part)) return true;
        return false;
    }

    /** Taps the view that shows the text (or its clickable row) and lets the work it starts finish. */
    static void tap(View root, String text) {
        View view = find(root, text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    static void type(View root, String hint, String value) {
        TextView field = find(root, hint);
        // setText fires the field's text watchers, as typing would.
        field.setText(value);
        settle();
    }

    static void positive() {
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Picks the entry with this label from the showing dialog's item list. */
    static void choose(String label) {
        AlertDialog dialog = (AlertDialog) dialog();
        assertNotNull("no dialog is showing", dialog);
        android.widget.ListAdapter items = dialog.getListView().getAdapter();
        for (int index = 0; index < items.getCount(); index++) {
            // For an adapter of strings, String.valueOf(item) gives the row's label.
            if (label.equals(String.valueOf(items.getItem(index)))) {
                shadowOf(dialog).clickOnItem(index);
                settle();
                return;
            }
        }
        throw new AssertionError("no item \"" + label + "\"");
    }

    /** Serves bytes at a content URI, as a document picker or a sharing app would. */
    static Uri serve(String name, byte[] bytes) {
        Uri uri = Uri.parse("content://dev.talraria.test.documents/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
            .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** Hands the activity's pending document picker this result, as the picker would. */
    static void pick(Activity activity, String action, Uri result) {
        // This takes the oldest intent started for a result that has not yet been taken.
        android.content.Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        org.junit.Assert.assertEquals(action, picker.getAction());
        // The result reaches onActivityResult with the request code of that intent.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new android.content.Intent().setData(result));
        settle();
    }

    /** Receives what the app writes to a content URI chosen in a save dialog. */
    static Uri receive(String name, ByteArrayOutputStream sink) {
        Uri uri = Uri.parse("content://dev.talraria.test.documents/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(uri, sink);
        // Reads of the URI see what the app has written so far, because toByteArray is called each
        // time the URI is opened.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
            .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(sink.toByteArray()));
        return uri;
    }
}

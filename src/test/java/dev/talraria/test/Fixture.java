package dev.talraria.test;

import static org.junit.Assert.assertFalse;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the activities as Android does and sets up groups through the pdcn_cli stand-in. */
final class Fixture {
    private Fixture() {}

    static String home() throws Exception {
        return RuntimeEnvironment.getApplication().getNoBackupFilesDir().getCanonicalPath();
    }

    /** Runs one pdcn_cli command for a local group, as the app's own calls do. */
    static JSONObject cli(String scope, String... words) throws Exception {
        NativeBridge.ensureInitialized(RuntimeEnvironment.getApplication());
        JSONObject result = new JSONObject(NativeBridge.run(home(), scope, new org.json.JSONArray(Arrays.asList(words)).toString()));
        assertFalse(result.toString(), result.has("error"));
        return result;
    }

    /** Starts the launcher activity from the package manager's launch intent. */
    static MessengerActivity messenger() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("dev.talraria.test");
        return start(MessengerActivity.class, launch);
    }

    static <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        Ui.settle();
        return activity;
    }

    static MessengerData data() {
        return new MessengerData(RuntimeEnvironment.getApplication());
    }

    /** Starts the launcher with this group as the last one used, so that it reopens. */
    static MessengerActivity open(String scope) {
        new LastActiveGroup(RuntimeEnvironment.getApplication()::getNoBackupFilesDir).save(scope);
        return messenger();
    }

    /** Picks an entry of the open chat's "⋯" menu. */
    static void menu(android.app.Activity activity, String item) {
        Ui.tap(Ui.root(activity), "⋯");
        Ui.choose(item);
    }

    static MainActivity files(String scope) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (scope != null) intent.putExtra(MainActivity.EXTRA_SCOPE, scope);
        return start(MainActivity.class, intent);
    }

    static void create(String scope, String title) throws Exception {
        cli(scope, "create", "--relay", "wss://relay.one", "--relay", "wss://relay.two", "--", title);
    }

    /** Adds joiner as a member of owner's group through the file workflow; returns its member id. */
    static String join(String owner, String joiner) throws Exception {
        File exchange = new File(home(), "fixture");
        exchange.mkdirs();
        String ticket = new File(exchange, joiner + "-ticket.json").getPath();
        String request = new File(exchange, joiner + "-request.json").getPath();
        String welcome = new File(exchange, joiner + "-welcome.json").getPath();
        cli(owner, "issue-private-invite", "--valid-for-seconds", "600", "--max-uses", "1", "--output", ticket);
        String issuer = new JSONObject(new String(Files.readAllBytes(new File(ticket).toPath())))
            .getJSONObject("invitation").getString("issuer");
        cli(joiner, "prepare-private-join", "--invite", ticket, "--issuer", issuer, "--output", request);
        cli(owner, "approve-private-join", request, "--output", welcome);
        cli(joiner, "accept-private-join", welcome);
        return new JSONObject(new String(Files.readAllBytes(new File(request).toPath())))
            .getJSONObject("request").getString("member_id");
    }
}

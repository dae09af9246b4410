/*
 * Stand-in for the native pdcn_cli library (a group-messaging engine that talks to relays), which
 * can't be had here. libpdcn_cli.so, built from ../pdcn_cli.c, hands NativeBridge's run and
 * initialize to this class. State is plain JSON files: each local group of a device under
 * <home>/pdcn, and what the relays carry under the relay directory (the system property
 * pdcn.relays, by default <home>/relays). Relays are never contacted over a network.
 *
 * From a shell: java pdcn.PdcnCli HOME SCOPE COMMAND [WORDS...] prints the command's result.
 */
package pdcn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PdcnCli {
    static final String EXPIRED = "the private invitation has expired";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path home;
    private final String scope;
    private final Path relays;
    private final Map<String, List<String>> options = new HashMap<>();
    private final List<String> words = new ArrayList<>();
    private final List<String> positional = new ArrayList<>();

    private PdcnCli(String home, String scope) {
        this.home = Paths.get(home);
        this.scope = scope;
        String shared = System.getProperty("pdcn.relays");
        this.relays = shared == null || shared.isEmpty() ? this.home.resolve("relays") : Paths.get(shared);
    }

    /** Called once per process by NativeBridge; the stand-in keeps nothing in memory. */
    public static void initialize(Object context) {
    }

    public static synchronized String run(String home, String scope, String argumentsJson) {
        try {
            if (home == null || !Files.isDirectory(Paths.get(home))) throw new Failure("home is not a directory");
            if (scope == null || !scope.matches("[a-z0-9-]{1,48}")) throw new Failure("invalid scope");
            JSONArray arguments = new JSONArray(argumentsJson);
            if (arguments.length() == 0) throw new Failure("no command");
            PdcnCli cli = new PdcnCli(home, scope);
            for (int index = 1; index < arguments.length(); index++) cli.words.add(arguments.getString(index));
            return cli.execute(arguments.getString(0)).toString();
        } catch (Failure failure) {
            return error(failure.getMessage());
        } catch (Exception exception) {
            return error(String.valueOf(exception));
        }
    }

    public static void main(String[] argv) {
        if (argv.length < 3) {
            System.err.println("usage: java pdcn.PdcnCli HOME SCOPE COMMAND [WORDS...]");
            System.exit(2);
        }
        String result = run(argv[0], argv[1], new JSONArray(Arrays.asList(argv).subList(2, argv.length)).toString());
        System.out.println(result);
        if (result.startsWith("{\"error\"")) System.exit(1);
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("error", message).toString();
        } catch (JSONException impossible) {
            return "{\"error\":\"failure\"}";
        }
    }

    private static final class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    private JSONObject execute(String command) throws Exception {
        switch (command) {
            case "list-local-groups": return listLocalGroups();
            case "describe-local-group": return describe();
            case "create": return create();
            case "send": return send();
            case "messages-report": return messages();
            case "sync-report": return sync();
            case "members-report": return members();
            case "remove-member": return remove();
            case "issue-private-invite": return issueInvite();
            case "list-private-invites": return listInvites(false);
            case "list-revocable-private-invites": return listInvites(true);
            case "revoke-private-invite": return revoke();
            case "inspect-private-invite": return inspect();
            case "prepare-private-join": return prepare();
            case "send-assisted-request": return sendRequest();
            case "list-assisted-requests": return listRequests();
            case "approve-private-join": return approve();
            case "send-assisted-welcome": return sendWelcome();
            case "poll-assisted-welcome": return pollWelcome();
            case "accept-private-join": return acceptWelcome();
            default: throw new Failure("unknown command: " + command);
        }
    }

    // ---- arguments ----

    /** Reads the words as options (those named, "--notify-relays" taking no value) and positionals. */
    private void parse(int positionals, String... allowed) throws Failure {
        List<String> names = Arrays.asList(allowed);
        for (int index = 0; index < words.size(); index++) {
            String word = words.get(index);
            if (word.equals("--")) {
                positional.addAll(words.subList(index + 1, words.size()));
                break;
            }
            if (!word.startsWith("--")) {
                positional.add(word);
                continue;
            }
            if (!names.contains(word)) throw new Failure("unexpected option " + word);
            String value = "true";
            if (!word.equals("--notify-relays")) {
                if (index + 1 >= words.size()) throw new Failure("missing value for " + word);
                value = words.get(++index);
            }
            options.computeIfAbsent(word, key -> new ArrayList<>()).add(value);
        }
        if (positional.size() != positionals) throw new Failure("expected " + positionals + " argument(s)");
    }

    private String option(String name) {
        List<String> values = options.get(name);
        return values == null ? null : values.get(values.size() - 1);
    }

    private String required(String name) throws Failure {
        String value = option(name);
        if (value == null) throw new Failure("missing " + name);
        return value;
    }

    private int number(String name, int fallback, int min, int max) throws Failure {
        String value = option(name);
        if (value == null) return fallback;
        try {
            int parsed = Integer.parseInt(value);
            if (parsed >= min && parsed <= max) return parsed;
        } catch (NumberFormatException ignored) {
        }
        throw new Failure("invalid " + name);
    }

    // ---- storage ----

    private Path localFile(String name) {
        return home.resolve("pdcn").resolve(name + ".json");
    }

    private JSONObject local() throws Exception {
        Path file = localFile(scope);
        if (!Files.isRegularFile(file)) throw new Failure("unknown local group: " + scope);
        return read(file);
    }

    private Path groupFile(String groupId) throws Failure {
        if (groupId == null || !groupId.matches("([0-9a-f]{2})+")) throw new Failure("invalid group id");
        return relays.resolve(groupId + ".json");
    }

    private JSONObject group(String groupId) throws Exception {
        Path file = groupFile(groupId);
        if (!Files.isRegularFile(file)) throw new Failure("the relays do not carry that group");
        return read(file);
    }

    private static JSONObject read(Path file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    private static void write(Path file, JSONObject value) throws IOException {
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(temporary, value.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
    }

    private void save(JSONObject local, JSONObject group) throws Exception {
        write(localFile(scope), local);
        if (group != null) write(groupFile(group.getString("group_id")), group);
    }

    private static JSONObject readFile(String path, String key) throws Exception {
        Path file = Paths.get(path);
        if (!Files.isRegularFile(file)) throw new Failure("cannot read " + path);
        JSONObject value = read(file).optJSONObject(key);
        if (value == null) throw new Failure("not a " + key + " file");
        return value;
    }

    private static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte item : value) text.append(String.format("%02x", item & 0xff));
        return text.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static boolean contains(JSONArray values, String value) {
        for (int index = 0; index < values.length(); index++) if (value.equals(values.optString(index))) return true;
        return false;
    }

    private static JSONArray without(JSONArray values, String value) {
        JSONArray result = new JSONArray();
        for (int index = 0; index < values.length(); index++) if (!value.equals(values.optString(index))) result.put(values.opt(index));
        return result;
    }

    // ---- membership ----

    /** "Member" while on the roster, "Removed" once taken off it, "Pending" before joining. */
    private static String membership(JSONObject local, JSONObject group) throws JSONException {
        if (!"active".equals(local.getString("state"))) return "Pending";
        return contains(group.getJSONArray("members"), local.getString("member_id")) ? "Member" : "Removed";
    }

    private JSONObject member(JSONObject local, JSONObject group) throws Exception {
        if (!"Member".equals(membership(local, group))) throw new Failure("not a member of this group");
        return group;
    }

    private JSONObject owned(JSONObject local) throws Exception {
        if (!"owner".equals(local.getString("role"))) throw new Failure("only the group owner can do this");
        return member(local, group(local.getString("group_id")));
    }

    /** Publishes an event to the group on the relays and records it as sent by this scope. */
    private static void publish(JSONObject local, JSONObject group, JSONObject event) throws JSONException {
        event.put("message_id_hex", hex(32))
            .put("sender", local.getString("member_id"))
            .put("recorded_at", now())
            .put("source_epoch", group.getInt("epoch"));
        group.getJSONArray("events").put(event);
        keep(local, event, event.optBoolean("system") ? "system" : "sent", false);
    }

    private static void publishSystem(JSONObject local, JSONObject group, String type) throws JSONException {
        publish(local, group, new JSONObject()
            .put("system", true)
            .put("plaintext", new JSONObject().put("system_type", type).toString())
            .put("tags", new JSONArray()));
    }

    private static void keep(JSONObject local, JSONObject event, String direction, boolean shared) throws JSONException {
        JSONArray messages = local.getJSONArray("messages");
        JSONObject message = new JSONObject(event.toString())
            .put("direction", direction)
            .put("shared_history", shared)
            .put("received_at", now())
            .put("insert_order", messages.length());
        message.remove("system");
        messages.put(message);
    }

    /** Pulls the group's events this scope has not seen yet; returns how many arrived. */
    private static int pull(JSONObject local, JSONObject group, boolean shared) throws JSONException {
        JSONArray events = group.getJSONArray("events");
        int received = 0;
        for (int index = local.optInt("cursor"); index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            if (event.getString("sender").equals(local.getString("member_id"))) continue;
            keep(local, event, event.optBoolean("system") ? "system" : "received", shared);
            received++;
        }
        local.put("cursor", events.length());
        return received;
    }

    private static void join(JSONObject local, JSONObject group) throws JSONException {
        local.put("state", "active").put("group_name", group.getString("name")).put("ack", true);
        local.remove("request");
        pull(local, group, true);
    }

    // ---- groups, chat, sync and members ----

    private JSONObject listLocalGroups() throws Exception {
        parse(0);
        JSONArray groups = new JSONArray();
        Path directory = home.resolve("pdcn");
        if (Files.isDirectory(directory)) {
            try (Stream<Path> files = Files.list(directory)) {
                files.map(file -> file.getFileName().toString())
                    .filter(name -> name.endsWith(".json"))
                    .map(name -> name.substring(0, name.length() - 5))
                    .sorted()
                    .forEach(groups::put);
            }
        }
        return new JSONObject().put("groups", groups);
    }

    private JSONObject describe() throws Exception {
        parse(0);
        JSONObject local = local();
        String state = local.getString("state");
        if ("active".equals(state) && "Removed".equals(membership(local, group(local.getString("group_id"))))) {
            state = "removed";
        }
        return new JSONObject()
            .put("role", local.getString("role"))
            .put("state", state)
            .put("relays", local.getJSONArray("relays"))
            .put("group_name", local.opt("group_name") == null ? JSONObject.NULL : local.get("group_name"));
    }

    private JSONObject create() throws Exception {
        parse(1, "--relay");
        if (Files.exists(localFile(scope))) throw new Failure("this scope already holds a group");
        String title = positional.get(0);
        if (title.trim().isEmpty()) throw new Failure("a group needs a name");
        String groupId = hex(16);
        String self = hex(32);
        JSONArray relayList = new JSONArray(options.getOrDefault("--relay", new ArrayList<>()));
        JSONObject group = new JSONObject()
            .put("group_id", groupId).put("name", title).put("owner", self).put("relays", relayList)
            .put("epoch", 0).put("members", new JSONArray().put(self)).put("events", new JSONArray())
            .put("invites", new JSONObject()).put("requests", new JSONArray()).put("welcomes", new JSONArray());
        JSONObject local = new JSONObject()
            .put("member_id", self).put("role", "owner").put("state", "active").put("group_id", groupId)
            .put("group_name", title).put("relays", relayList).put("messages", new JSONArray()).put("cursor", 0);
        save(local, group);
        return new JSONObject().put("group_id", groupId);
    }

    private JSONObject send() throws Exception {
        parse(1, "--profile-file");
        JSONObject local = local();
        JSONObject group = member(local, group(local.getString("group_id")));
        JSONArray tags = new JSONArray();
        String profileFile = option("--profile-file");
        if (profileFile != null) {
            JSONObject profile = read(Paths.get(profileFile));
            JSONArray tag = new JSONArray().put("pdcn-profile-v1").put(profile.getString("displayName"));
            if (profile.has("avatar")) tag.put(profile.getString("avatar"));
            tags.put(tag);
        }
        publish(local, group, new JSONObject()
            .put("kind", 9).put("plaintext", positional.get(0)).put("tags", tags));
        save(local, group);
        return new JSONObject().put("summary", new JSONObject().put("accept_disposition", "published"));
    }

    private JSONObject messages() throws Exception {
        parse(0, "--limit");
        int limit = number("--limit", 30, 1, 10_000);
        JSONObject local = local();
        String membership = membership(local, group(local.getString("group_id")));
        JSONArray all = local.getJSONArray("messages");
        JSONArray shown = new JSONArray();
        if ("Member".equals(membership)) {
            for (int index = Math.max(0, all.length() - limit); index < all.length(); index++) shown.put(all.get(index));
        }
        return new JSONObject()
            .put("self_membership", membership)
            .put("group_id", local.getString("group_id"))
            .put("messages", shown);
    }

    private JSONObject sync() throws Exception {
        parse(0);
        JSONObject local = local();
        JSONObject group = group(local.getString("group_id"));
        String membership = membership(local, group);
        if ("Pending".equals(membership)) throw new Failure("this scope has not joined its group yet");
        JSONObject report = new JSONObject().put("self_membership", membership).put("sync_status", "complete");
        JSONArray connections = new JSONArray();
        JSONArray relayList = local.getJSONArray("relays");
        for (int index = 0; index < relayList.length(); index++) {
            connections.put(new JSONObject()
                .put("url", relayList.getString(index))
                .put("status", "connected")
                .put("last_attempt_unix", now()));
        }
        report.put("relay_connections", connections);
        if (!"Member".equals(membership)) return report.put("messages_received", 0);
        report.put("messages_received", pull(local, group, false));
        if (local.optBoolean("ack")) {
            report.put("join_ack", "published");
            local.put("ack", false);
        }
        save(local, null);
        return report;
    }

    private JSONObject members() throws Exception {
        parse(0);
        JSONObject local = local();
        JSONObject group = group(local.getString("group_id"));
        String membership = membership(local, group);
        JSONArray members = new JSONArray();
        if ("Member".equals(membership)) {
            JSONArray roster = group.getJSONArray("members");
            for (int index = 0; index < roster.length(); index++) {
                members.put(new JSONObject()
                    .put("member_id_hex", roster.getString(index))
                    .put("local", roster.getString(index).equals(local.getString("member_id"))));
            }
        }
        return new JSONObject()
            .put("group_id", group.getString("group_id"))
            .put("self_membership", membership)
            .put("members", members);
    }

    private JSONObject remove() throws Exception {
        parse(1);
        JSONObject local = local();
        JSONObject group = owned(local);
        String target = positional.get(0);
        JSONArray roster = group.getJSONArray("members");
        if (target.equals(local.getString("member_id")) || !contains(roster, target)) {
            throw new Failure("not a member that can be removed");
        }
        group.put("members", without(roster, target)).put("epoch", group.getInt("epoch") + 1);
        publishSystem(local, group, "member_removed");
        save(local, group);
        return new JSONObject().put("removal", "confirmed");
    }

    // ---- invitations, join requests and Welcomes ----

    private static String status(JSONObject invite) throws JSONException {
        if (invite.optBoolean("revoked")) return "revoked";
        if (invite.getInt("used_uses") >= invite.getInt("max_uses")) return "full";
        return now() >= invite.getLong("expires_at") ? "expired" : "active";
    }

    private static JSONObject inviteOf(JSONObject group, String inviteId) throws Exception {
        JSONObject invite = group.getJSONObject("invites").optJSONObject(inviteId);
        if (invite == null) throw new Failure("unknown invitation");
        return invite;
    }

    private static JSONObject details(JSONObject invite) throws JSONException {
        return new JSONObject()
            .put("invite_id", invite.getString("invite_id"))
            .put("expires_at", invite.getLong("expires_at"))
            .put("max_uses", invite.getInt("max_uses"))
            .put("used_uses", invite.getInt("used_uses"));
    }

    private JSONObject issueInvite() throws Exception {
        parse(0, "--valid-for-seconds", "--max-uses", "--output");
        int seconds = number("--valid-for-seconds", -1, 1, Integer.MAX_VALUE);
        int uses = number("--max-uses", -1, 1, 20);
        if (seconds < 0 || uses < 0) throw new Failure("missing --valid-for-seconds or --max-uses");
        String output = required("--output");
        JSONObject local = local();
        JSONObject group = owned(local);
        JSONObject invite = new JSONObject()
            .put("invite_id", hex(32)).put("expires_at", now() + seconds)
            .put("max_uses", uses).put("used_uses", 0).put("revoked", false);
        group.getJSONObject("invites").put(invite.getString("invite_id"), invite);
        JSONObject ticket = new JSONObject().put("invitation", new JSONObject()
            .put("group_name", group.getString("name"))
            .put("issuer", local.getString("member_id"))
            .put("group_id", group.getString("group_id"))
            .put("invite_id", invite.getString("invite_id"))
            .put("expires_at", invite.getLong("expires_at")));
        Files.write(Paths.get(output), ticket.toString().getBytes(StandardCharsets.UTF_8));
        save(local, group);
        return details(invite);
    }

    private JSONObject listInvites(boolean revocableOnly) throws Exception {
        parse(0);
        JSONObject group = owned(local());
        JSONObject invites = group.getJSONObject("invites");
        List<JSONObject> all = new ArrayList<>();
        for (Iterator<String> keys = invites.keys(); keys.hasNext(); ) all.add(invites.getJSONObject(keys.next()));
        all.sort((left, right) -> Long.compare(right.optLong("expires_at"), left.optLong("expires_at")));
        JSONArray listed = new JSONArray();
        for (JSONObject invite : all) {
            String status = status(invite);
            if (revocableOnly) {
                if ("active".equals(status)) listed.put(new JSONObject().put("invite_id", invite.getString("invite_id")));
            } else if (listed.length() < 50) {
                listed.put(details(invite).put("status", status).put("revocable", "active".equals(status)));
            }
        }
        JSONObject result = new JSONObject().put("invites", listed);
        return revocableOnly ? result : result.put("truncated", all.size() > listed.length());
    }

    private JSONObject revoke() throws Exception {
        parse(1, "--notify-relays");
        JSONObject local = local();
        JSONObject group = owned(local);
        JSONObject invite = inviteOf(group, positional.get(0));
        if (!"active".equals(status(invite))) throw new Failure("the invitation is not active");
        invite.put("revoked", true);
        save(local, group);
        return new JSONObject().put("revoked", invite.getString("invite_id"));
    }

    /** Reads a ticket file; an expired ticket is refused. */
    private static JSONObject ticket(String path) throws Exception {
        JSONObject invitation = readFile(path, "invitation");
        for (String key : new String[] {"group_name", "issuer", "group_id", "invite_id"}) {
            if (invitation.optString(key).isEmpty()) throw new Failure("the invitation lacks " + key);
        }
        if (now() >= invitation.getLong("expires_at")) throw new Failure(EXPIRED);
        return invitation;
    }

    private JSONObject inspect() throws Exception {
        parse(1);
        JSONObject invitation = ticket(positional.get(0));
        return new JSONObject()
            .put("issuer", invitation.getString("issuer"))
            .put("group_name", invitation.getString("group_name"));
    }

    private JSONObject prepare() throws Exception {
        parse(0, "--invite", "--issuer", "--relay", "--output");
        JSONObject invitation = ticket(required("--invite"));
        if (!invitation.getString("issuer").equals(required("--issuer"))) {
            throw new Failure("the issuer does not match the invitation");
        }
        String output = required("--output");
        if (Files.exists(localFile(scope))) throw new Failure("this scope already holds a group");
        JSONObject group = group(invitation.getString("group_id"));
        List<String> given = options.get("--relay");
        JSONObject request = new JSONObject()
            .put("request_id", hex(32))
            .put("invite_id", invitation.getString("invite_id"))
            .put("group_id", group.getString("group_id"))
            .put("member_id", hex(32));
        String text = new JSONObject().put("request", request).toString();
        Files.write(Paths.get(output), text.getBytes(StandardCharsets.UTF_8));
        JSONObject local = new JSONObject()
            .put("member_id", request.getString("member_id")).put("role", "member").put("state", "pending")
            .put("group_id", group.getString("group_id"))
            .put("relays", given == null ? group.getJSONArray("relays") : new JSONArray(given))
            .put("messages", new JSONArray()).put("cursor", 0)
            .put("request", new JSONObject().put("text", text).put("request_id", request.getString("request_id"))
                .put("invite_id", request.getString("invite_id")));
        save(local, null);
        return new JSONObject().put("request_id", request.getString("request_id"));
    }

    private JSONObject pendingRequest(JSONObject local) throws Failure {
        JSONObject request = local.optJSONObject("request");
        if (!"pending".equals(local.optString("state")) || request == null) throw new Failure("no prepared join request");
        return request;
    }

    private JSONObject sendRequest() throws Exception {
        parse(0, "--display-name");
        String name = required("--display-name");
        JSONObject local = local();
        JSONObject request = pendingRequest(local);
        JSONObject group = group(local.getString("group_id"));
        JSONObject invite = inviteOf(group, request.getString("invite_id"));
        if ("expired".equals(status(invite))) return new JSONObject().put("status", "expired");
        JSONArray requests = group.getJSONArray("requests");
        for (int index = 0; index < requests.length(); index++) {
            if (requests.getJSONObject(index).getString("requestId").equals(request.getString("request_id"))) {
                return new JSONObject().put("status", "sent");
            }
        }
        requests.put(new JSONObject()
            .put("requestId", request.getString("request_id"))
            .put("inviteId", request.getString("invite_id"))
            .put("request", request.getString("text"))
            .put("displayName", name)
            .put("approved", false));
        write(groupFile(group.getString("group_id")), group);
        return new JSONObject().put("status", "sent");
    }

    private JSONObject listRequests() throws Exception {
        parse(1);
        JSONObject group = owned(local());
        String inviteId = positional.get(0);
        inviteOf(group, inviteId);
        JSONArray requests = group.getJSONArray("requests");
        JSONArray open = new JSONArray();
        for (int index = 0; index < requests.length(); index++) {
            JSONObject item = requests.getJSONObject(index);
            if (inviteId.equals(item.getString("inviteId")) && !item.getBoolean("approved")) {
                JSONObject copy = new JSONObject(item.toString());
                copy.remove("approved");
                open.put(copy);
            }
        }
        return new JSONObject().put("requests", open);
    }

    private JSONObject approve() throws Exception {
        parse(1, "--output");
        JSONObject local = local();
        JSONObject group = owned(local);
        JSONObject request = readFile(positional.get(0), "request");
        if (!group.getString("group_id").equals(request.optString("group_id"))) {
            throw new Failure("the request is for another group");
        }
        JSONObject invite = inviteOf(group, request.getString("invite_id"));
        String status = status(invite);
        if ("expired".equals(status)) throw new Failure(EXPIRED);
        if (!"active".equals(status)) throw new Failure("the private invitation is " + status);
        String joiner = request.getString("member_id");
        if (!joiner.matches("[0-9a-f]{64}") || contains(group.getJSONArray("members"), joiner)) {
            throw new Failure("the requester cannot be added");
        }
        group.getJSONArray("members").put(joiner);
        group.put("epoch", group.getInt("epoch") + 1);
        invite.put("used_uses", invite.getInt("used_uses") + 1);
        publishSystem(local, group, "member_added");
        JSONArray requests = group.getJSONArray("requests");
        for (int index = 0; index < requests.length(); index++) {
            JSONObject item = requests.getJSONObject(index);
            if (item.getString("requestId").equals(request.getString("request_id"))) item.put("approved", true);
        }
        JSONObject welcome = new JSONObject()
            .put("group_id", group.getString("group_id"))
            .put("group_name", group.getString("name"))
            .put("invite_id", invite.getString("invite_id"))
            .put("request_id", request.getString("request_id"))
            .put("member_id", joiner);
        group.getJSONArray("welcomes").put(new JSONObject(welcome.toString()).put("published", false));
        String output = option("--output");
        if (output != null) {
            Files.write(Paths.get(output), new JSONObject().put("welcome", welcome).toString()
                .getBytes(StandardCharsets.UTF_8));
        }
        save(local, group);
        return new JSONObject()
            .put("invite_id", invite.getString("invite_id"))
            .put("request_id", request.getString("request_id"));
    }

    private JSONObject sendWelcome() throws Exception {
        parse(1, "--request-id");
        JSONObject local = local();
        JSONObject group = owned(local);
        String requestId = option("--request-id");
        JSONArray welcomes = group.getJSONArray("welcomes");
        int sent = 0;
        for (int index = 0; index < welcomes.length(); index++) {
            JSONObject welcome = welcomes.getJSONObject(index);
            if (welcome.getString("invite_id").equals(positional.get(0))
                && (requestId == null || requestId.equals(welcome.getString("request_id")))) {
                welcome.put("published", true);
                sent++;
            }
        }
        if (sent == 0) throw new Failure("no approved request under that invitation");
        save(local, group);
        return new JSONObject().put("status", "sent");
    }

    private JSONObject pollWelcome() throws Exception {
        parse(0);
        JSONObject local = local();
        JSONObject request = pendingRequest(local);
        JSONObject group = group(local.getString("group_id"));
        JSONArray welcomes = group.getJSONArray("welcomes");
        for (int index = 0; index < welcomes.length(); index++) {
            JSONObject welcome = welcomes.getJSONObject(index);
            if (welcome.getString("request_id").equals(request.getString("request_id"))) {
                // An approval already counts against the invitation, so it waits for its Welcome.
                if (!welcome.getBoolean("published")) return new JSONObject().put("status", "waiting");
                join(local, group);
                save(local, null);
                return new JSONObject().put("status", "joined");
            }
        }
        String status = status(inviteOf(group, request.getString("invite_id")));
        return new JSONObject().put("status", "active".equals(status) ? "waiting" : status);
    }

    private JSONObject acceptWelcome() throws Exception {
        parse(1);
        JSONObject welcome = readFile(positional.get(0), "welcome");
        JSONObject local = local();
        pendingRequest(local);
        JSONObject group = group(local.getString("group_id"));
        if (!welcome.optString("member_id").equals(local.getString("member_id"))
            || !welcome.optString("group_id").equals(group.getString("group_id"))
            || !contains(group.getJSONArray("members"), local.getString("member_id"))) {
            throw new Failure("this Welcome is not for this scope");
        }
        join(local, group);
        save(local, null);
        return new JSONObject().put("joined", group.getString("group_id"));
    }
}

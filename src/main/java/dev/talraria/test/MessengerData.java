/*
 * Runs group-messenger operations through a native command bridge and keeps per-group local state
 * beside it. Each operation encodes its arguments as a JSON array, runs it through NativeBridge
 * against the app's no-backup directory and a group scope, and decodes the JSON reply, which fails
 * on a null reply, a non-object where an object is needed, or an "error" field. Local metadata for
 * a group (title, nickname, avatar, invite fingerprint, join flags, pending welcomes) lives in
 * SharedPreferences under "profile-" plus the scope. Files that native commands read or write are
 * staged under exchange/<scope> and deleted when the Stage closes. A joiner goes through apply and
 * then repeated advanceAdmission calls; an owner goes through inbox and approve, and welcomes that
 * could not be sent are retried one per call in round-robin order.
 */
package dev.talraria.test;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class MessengerData {
    /**
     * Scope for commands that belong to no group: listing local groups and previewing an
     * invitation. preview also passes it to stage(), which throws unless LastActiveGroup.isValid
     * accepts it.
     */
    static final String BOOT_SCOPE = "android-test";
    static final List<String> DEFAULT_RELAYS = Collections.unmodifiableList(Arrays.asList(
        "wss://relay.eu.whitenoise.chat",
        "wss://relay.us.whitenoise.chat",
        "wss://nos.lol"
    ));
    /**
     * 1 MiB (1,048,576 bytes). It caps staged files read back by read() and the UTF-8 size of
     * request payloads accepted by inbox.
     */
    private static final int LOCAL_LIMIT = 1024 * 1024;
    /**
     * Exactly 64 lowercase hex characters; uppercase is rejected. It checks issuers, invite ids,
     * request ids, member actors and welcome keys, and it matches the shape of fingerprint()
     * output.
     */
    private static final Pattern HEX = Pattern.compile("[0-9a-f]{64}");

    /**
     * Immutable snapshot built by group(scope) from the native description merged with stored
     * metadata; a new one is built after every change.
     */
    static final class Group {
        final String scope;
        final String title;
        final String nickname;
        final String avatar;
        final boolean owner;
        final boolean active;
        final boolean departed;
        final boolean assisted;
        final List<String> relays;
        final JoinProgress verifiedAdmission;

        Group(
            String scope,
            String title,
            String nickname,
            String avatar,
            boolean owner,
            boolean active,
            boolean departed,
            boolean assisted,
            List<String> relays,
            JoinProgress verifiedAdmission
        ) {
            this.scope = scope;
            this.title = title;
            this.nickname = nickname;
            this.avatar = avatar;
            this.owner = owner;
            this.active = active;
            this.departed = departed;
            this.assisted = assisted;
            // The list is wrapped, not copied, so the caller must not change it afterwards.
            this.relays = Collections.unmodifiableList(relays);
            this.verifiedAdmission = verifiedAdmission;
        }

        /**
         * Compares every field; verifiedAdmission uses ==, which is exact for enum constants.
         */
        boolean sameView(Group other) {
            return other != null
                && scope.equals(other.scope)
                && title.equals(other.title)
                && nickname.equals(other.nickname)
                && avatar.equals(other.avatar)
                && owner == other.owner
                && active == other.active
                && departed == other.departed
                && assisted == other.assisted
                && relays.equals(other.relays)
                && verifiedAdmission == other.verifiedAdmission;
        }
    }

    /**
     * Join outcomes returned by advanceAdmission. Only EXPIRED, FULL and REVOKED have a wire
     * string, and only those are persisted under "verifiedJoinStatus".
     */
    enum JoinProgress {
        WAITING(null),
        PENDING(null),
        UNAVAILABLE(null),
        JOINED(null),
        EXPIRED("expired"),
        FULL("full"),
        REVOKED("revoked");

        final String wire;

        JoinProgress(String wire) {
            this.wire = wire;
        }

        /**
         * EXPIRED is left out on purpose by the code path: advanceAdmission still polls an expired
         * join once more, so a welcome that is already waiting can still turn it into JOINED.
         */
        boolean isTerminal() {
            return this == FULL || this == REVOKED;
        }

        /**
         * Accepts stored metadata or a native status. Any other value, including null, non-strings
         * and "waiting", maps to WAITING, so this never yields PENDING, UNAVAILABLE or JOINED.
         */
        static JoinProgress verifiedLinkStatus(Object value) {
            if ("expired".equals(value)) {
                return EXPIRED;
            }
            if ("full".equals(value)) {
                return FULL;
            }
            if ("revoked".equals(value)) {
                return REVOKED;
            }
            return WAITING;
        }
    }

    /**
     * Built only by inviteDetails, which guarantees a 64-hex id, a positive expiry, a limit of 1
     * to 20 and a used count between 0 and the limit.
     */
    static final class Invite {
        final String id;
        final long expires;
        final int limit;
        final int used;
        final String status;
        final boolean revocable;

        Invite(
            String id,
            long expires,
            int limit,
            int used,
            String status,
            boolean revocable
        ) {
            this.id = id;
            this.expires = expires;
            this.limit = limit;
            this.used = used;
            this.status = status;
            this.revocable = revocable;
        }
    }

    /**
     * truncated is copied straight from the "truncated" field of the list-private-invites report.
     */
    static final class InviteHistory {
        final List<Invite> invites;
        final boolean truncated;

        InviteHistory(List<Invite> invites, boolean truncated) {
            this.invites = Collections.unmodifiableList(invites);
            this.truncated = truncated;
        }
    }

    static final class IssuedInvite {
        final Invite details;
        final String link;

        IssuedInvite(Invite details, String link) {
            this.details = details;
            this.link = link;
        }
    }

    static final class Application {
        final String invite;
        final String id;
        final String request;
        final String nickname;

        Application(String invite, String id, String request, String nickname) {
            this.invite = invite;
            this.id = id;
            this.request = request;
            this.nickname = nickname;
        }
    }

    /**
     * Thrown by decode when a reply carries "error". expired is true only for the exact text "the
     * private invitation has expired". Being separate from plain IOException lets inbox, approve
     * and retryWelcome catch native errors alone while other failures propagate.
     */
    static final class NativeFailure extends IOException {
        final boolean expired;

        NativeFailure(boolean expired) {
            this.expired = expired;
        }
    }

    /**
     * One pending welcome taken from the "welcomes" metadata object. key is the JSON key it came
     * from, so it can be removed later. request is null for a bare-invite key whose value is not a
     * 64-hex request id.
     */
    private static final class Delivery {
        final String key;
        final String invite;
        final String request;

        Delivery(String key, String invite, String request) {
            this.key = key;
            this.invite = invite;
            this.request = request;
        }

        /**
         * The key is invite + ":" + request; with two 64-hex ids that is 129 characters with ':'
         * at index 64, which is exactly the form deliveries() parses back.
         */
        static Delivery current(String invite, String request) {
            return new Delivery(invite + ":" + request, invite, request);
        }

        /**
         * A null request matches every request of the same invite, so one bare-invite entry hides
         * all of that invite's requests in inbox.
         */
        boolean matches(String otherInvite, String otherRequest) {
            return invite.equals(otherInvite)
                && (request == null || request.equals(otherRequest));
        }
    }

    /**
     * Scratch files for native commands. The random UUID prefix per instance keeps concurrent
     * stages in the same scope directory from overwriting each other. close deletes only the three
     * names this class uses and ignores deletion errors.
     */
    private static final class Stage implements AutoCloseable {
        private final String prefix = "messenger-" + UUID.randomUUID() + "-";
        private final Path directory;

        Stage(Path directory) {
            this.directory = directory;
        }

        Path path(String name) {
            return directory.resolve(prefix + name);
        }

        /**
         * Creates or truncates the file and returns its path, which callers pass to the native
         * command as an argument.
         */
        Path write(String name, String contents) throws IOException {
            return Files.write(path(name), contents.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void close() {
            String[] names = {"invitation.json", "request.json", "profile.json"};
            for (String name : names) {
                try {
                    Files.deleteIfExists(path(name));
                } catch (IOException ignored) {
                }
            }
        }
    }

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Per-scope round-robin start positions for inbox (pollOffsets) and retryWelcome
     * (deliveryOffsets). They are held in memory only and restart at 0 with each new
     * MessengerData.
     */
    private final Map<String, Integer> pollOffsets = new HashMap<>();
    private final Map<String, Integer> deliveryOffsets = new HashMap<>();

    MessengerData(Context context) {
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("messenger", Context.MODE_PRIVATE);
    }

    boolean english() {
        return prefs.getBoolean("english", false);
    }

    void english(boolean value) {
        prefs.edit().putBoolean("english", value).apply();
    }

    boolean automatic() {
        return prefs.getBoolean("automatic", true);
    }

    void automatic(boolean value) {
        prefs.edit().putBoolean("automatic", value).apply();
    }

    String preferred() {
        return new LastActiveGroup(context::getNoBackupFilesDir).load();
    }

    void remember(String scope) {
        new LastActiveGroup(context::getNoBackupFilesDir).save(scope);
    }

    /**
     * Canonical no-backup directory. It is the root passed to every native run and the base of the
     * exchange directories.
     */
    private Path home() throws IOException {
        return context.getNoBackupFilesDir()
            .getCanonicalFile()
            .toPath();
    }

    /**
     * Initializes the native bridge before every call, then runs it and decodes the reply. Callers
     * get either a decoded JSON value or an exception.
     */
    private Object command(String scope, String... arguments) throws Exception {
        NativeBridge.ensureInitialized(context);
        return decode(NativeBridge.run(home().toString(), scope, arguments(arguments)));
    }

    /**
     * For example, ("create", "--", "Team") becomes ["create","--","Team"].
     */
    private static String arguments(String... arguments) {
        return new JSONArray(Arrays.asList(arguments)).toString();
    }

    /**
     * The top-level reply may be any JSON value. Only an object with an "error" key becomes a
     * NativeFailure. A null reply and malformed JSON both throw.
     */
    private static Object decode(String response) throws Exception {
        if (response == null) {
            throw new IOException();
        }
        Object decoded = new JSONTokener(response).nextValue();
        if (decoded instanceof JSONObject) {
            JSONObject object = (JSONObject) decoded;
            if (object.has("error")) {
                throw new NativeFailure(
                    "the private invitation has expired".equals(object.optString("error"))
                );
            }
        }
        return decoded;
    }

    /**
     * Wraps command() for the many operations whose reply must be a JSON object; an array or
     * scalar reply becomes an IOException.
     */
    private JSONObject object(String scope, String... arguments) throws Exception {
        Object decoded = command(scope, arguments);
        if (!(decoded instanceof JSONObject)) {
            throw new IOException();
        }
        return (JSONObject) decoded;
    }

    /**
     * NOFOLLOW_LINKS makes a symbolic link count as "not a file", even when it points at a regular
     * file.
     */
    private static boolean file(Path file) {
        return Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Checks type and size before reading, so a file over LOCAL_LIMIT is never loaded into memory.
     */
    private static String read(Path file) throws Exception {
        if (!file(file) || Files.size(file) > LOCAL_LIMIT) {
            throw new IOException();
        }
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /**
     * Scopes that fail LastActiveGroup.isValid are skipped, and a group whose describe or metadata
     * fails is silently left out. One broken group therefore cannot empty the list, but it also
     * disappears from it without notice.
     */
    List<Group> groups() throws Exception {
        JSONArray scopes = object(BOOT_SCOPE, "list-local-groups").getJSONArray("groups");
        List<Group> result = new ArrayList<>();
        for (int index = 0; index < scopes.length(); index++) {
            String scope = scopes.optString(index, "");
            if (LastActiveGroup.isValid(scope)) {
                try {
                    result.add(group(scope));
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Native data supplies role, state and relays, while metadata supplies nickname, avatar,
     * assisted and the persisted join status. active is true only for state "active" and departed
     * only for "removed"; any other state leaves both false.
     */
    Group group(String scope) throws Exception {
        if (!LastActiveGroup.isValid(scope)) {
            throw new IOException();
        }
        JSONObject description = object(scope, "describe-local-group");
        JSONObject metadata = metadata(scope);
        boolean owner = "owner".equals(description.optString("role"));
        String state = description.optString("state");
        boolean active = "active".equals(state);
        JSONArray relays = description.optJSONArray("relays");
        List<String> values = new ArrayList<>();
        if (relays != null) {
            for (int index = 0; index < relays.length(); index++) {
                values.add(relays.getString(index));
            }
        }
        // A null or empty native name falls back to the stored title, and then to the scope
        // itself. For example, group_name null with metadata {} gives title == scope.
        String nativeTitle = description.isNull("group_name")
            ? ""
            : description.optString("group_name", "");
        String title = nativeTitle.isEmpty()
            ? metadata.optString("title", scope)
            : nativeTitle;
        return new Group(
            scope,
            title,
            metadata.optString("nickname", ""),
            metadata.optString("avatar", ""),
            owner,
            active,
            "removed".equals(state),
            metadata.optBoolean("assisted"),
            values,
            JoinProgress.verifiedLinkStatus(metadata.opt("verifiedJoinStatus"))
        );
    }

    /**
     * A missing entry reads as an empty object; corrupt stored JSON throws JSONException to the
     * caller.
     */
    private JSONObject metadata(String scope) throws Exception {
        return new JSONObject(prefs.getString("profile-" + scope, "{}"));
    }

    /**
     * commit() writes synchronously and reports failure, which is turned into IOException here.
     * The two settings above use apply(), which does neither.
     */
    private void saveMetadata(String scope, JSONObject metadata) throws IOException {
        if (!prefs.edit().putString("profile-" + scope, metadata.toString()).commit()) {
            throw new IOException();
        }
    }

    /**
     * Trims the value and then accepts 1 to 32 code points, so " Ana " gives "Ana". Characters
     * outside the 16-bit range count once, not twice. It returns null for anything rejected
     * instead of throwing.
     */
    static String nickname(String value) {
        String text = value.trim();
        if (text.isEmpty() || text.codePointCount(0, text.length()) > 32) {
            return null;
        }
        int index = 0;
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            // Reject control characters and bidirectional formatting marks.
            if (Character.isISOControl(codePoint)
                || codePoint == 0x061C
                || codePoint == 0x200E
                || codePoint == 0x200F
                || (codePoint >= 0x2028 && codePoint <= 0x202E)
                || (codePoint >= 0x2066 && codePoint <= 0x2069)) {
                return null;
            }
            // charCount is 2 for a surrogate pair, so supplementary characters are tested whole
            // and their halves are never tested alone.
            index += Character.charCount(codePoint);
        }
        return text;
    }

    /**
     * "g-" followed by the 32 hex digits of a random UUID with its dashes removed.
     */
    private static String newScope() {
        return "g-" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The native group is created first and the metadata saved afterwards. If saveMetadata fails,
     * the native group exists with no stored title or profile. "--" ends the options, so a title
     * beginning with "--" is taken as the title.
     */
    Group create(
        String title,
        String nickname,
        String avatar,
        List<String> relays
    ) throws Exception {
        String scope = newScope();
        List<String> commands = new ArrayList<>();
        commands.add("create");
        addRelays(commands, relays);
        commands.add("--");
        commands.add(title);
        object(scope, commands.toArray(new String[0]));
        saveMetadata(scope, new JSONObject()
            .put("title", title)
            .put("nickname", nickname)
            .put("avatar", avatar));
        return group(scope);
    }

    /**
     * Changes only local profile fields; the native title and state are untouched. The group is
     * then re-read, so the returned snapshot reflects storage.
     */
    Group update(Group group, String nickname, String avatar) throws Exception {
        JSONObject metadata = metadata(group.scope)
            .put("nickname", nickname)
            .put("avatar", avatar);
        saveMetadata(group.scope, metadata);
        return group(group.scope);
    }

    /**
     * Each relay becomes a "--relay <url>" pair, so two relays add four arguments.
     */
    private static void addRelays(List<String> commands, List<String> relays) {
        for (String relay : relays) {
            commands.add("--relay");
            commands.add(relay);
        }
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 ticket, always 64 characters. It is stored as "invite" so
     * apply can recognise a ticket it has already used.
     */
    private static String fingerprint(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256")
            .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder(64);
        for (byte item : bytes) {
            result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return result.toString();
    }

    /**
     * Idempotent per ticket: a group already holding this fingerprint is returned without any
     * native call. Otherwise it stages the ticket, inspects it, checks the issuer and title, and
     * prepares a join request. Then it saves metadata with assisted=true, which advanceAdmission
     * relies on. The staged files are deleted before the final group() read.
     */
    Group apply(InvitationLink link, String nickname, String avatar) throws Exception {
        String fingerprint = fingerprint(link.ticket);
        for (Group group : groups()) {
            if (fingerprint.equals(metadata(group.scope).optString("invite"))) {
                return group;
            }
        }

        String scope = newScope();
        try (Stage stage = stage(scope)) {
            Path ticket = stage.write("invitation.json", link.ticket);
            JSONObject preview = object(
                scope,
                "inspect-private-invite",
                ticket.toString()
            );
            String issuer = preview.getString("issuer");
            String title = preview.getString("group_name");
            // The issuer must be 64-hex and the title 1 to 80 code points; anything else aborts
            // before a request is prepared.
            if (!HEX.matcher(issuer).matches()
                || title.isEmpty()
                || title.codePointCount(0, title.length()) > 80) {
                throw new IOException();
            }

            Path request = stage.path("request.json");
            List<String> commands = new ArrayList<>(Arrays.asList(
                "prepare-private-join",
                "--invite",
                ticket.toString(),
                "--issuer",
                issuer,
                "--output",
                request.toString()
            ));
            addRelays(commands, link.relays);
            object(scope, commands.toArray(new String[0]));
            saveMetadata(scope, new JSONObject()
                .put("title", title)
                .put("nickname", nickname)
                .put("avatar", avatar)
                .put("invite", fingerprint)
                .put("assisted", true));
        }
        return group(scope);
    }

    /**
     * Inspects a ticket under the boot scope without creating a group or metadata, and returns the
     * name unvalidated.
     */
    String preview(InvitationLink link) throws Exception {
        try (Stage stage = stage(BOOT_SCOPE)) {
            Path ticket = stage.write("invitation.json", link.ticket);
            return object(
                BOOT_SCOPE,
                "inspect-private-invite",
                ticket.toString()
            ).getString("group_name");
        }
    }

    /**
     * Moves a pending join forward. An active group returns JOINED at once, and a persisted FULL
     * or REVOKED returns with no native call. Otherwise the request is sent once (the "sent" flag)
     * unless the join has expired, and then a welcome is always polled. LinkageError is caught so
     * that a native library that cannot load gives UNAVAILABLE instead of crashing.
     */
    JoinProgress advanceAdmission(Group group) throws Exception {
        if (group.active) {
            return JoinProgress.JOINED;
        }
        JSONObject metadata = metadata(group.scope);
        JoinProgress terminal = JoinProgress.verifiedLinkStatus(metadata.opt("verifiedJoinStatus"));
        if (terminal.isTerminal()) {
            return terminal;
        }

        JoinProgress result = JoinProgress.WAITING;
        // The send step's outcome is kept in result only for the "waiting" poll case. A successful
        // send leaves it WAITING, "pending" gives PENDING, and any other or failed reply gives
        // UNAVAILABLE.
        if (terminal != JoinProgress.EXPIRED && !metadata.optBoolean("sent")) {
            try {
                JSONObject report = object(
                    group.scope,
                    "send-assisted-request",
                    "--display-name",
                    group.nickname
                );
                Object status = report.opt("status");
                if ("sent".equals(status)) {
                    // metadata is changed in place and reused by saveVerifiedJoinStatus below, so
                    // the "sent" flag and a later status are saved together.
                    saveMetadata(group.scope, metadata.put("sent", true));
                } else if ("expired".equals(status)) {
                    terminal = saveVerifiedJoinStatus(group.scope, metadata, JoinProgress.EXPIRED);
                } else if ("pending".equals(status)) {
                    result = JoinProgress.PENDING;
                } else {
                    result = JoinProgress.UNAVAILABLE;
                }
            } catch (Exception | LinkageError exception) {
                result = JoinProgress.UNAVAILABLE;
            }
        }

        // A "joined" status counts only if a fresh group() read shows the group active. Otherwise
        // "joined" maps to WAITING, is not "waiting", and gives UNAVAILABLE. For example, send
        // "pending" followed by poll "waiting" gives PENDING, while poll "full" gives FULL and
        // persists it.
        try {
            JSONObject report = object(group.scope, "poll-assisted-welcome");
            Object status = report.opt("status");
            if ("joined".equals(status) && group(group.scope).active) {
                return JoinProgress.JOINED;
            }
            JoinProgress verifiedStatus = JoinProgress.verifiedLinkStatus(status);
            if (verifiedStatus != JoinProgress.WAITING) {
                return saveVerifiedJoinStatus(group.scope, metadata, verifiedStatus);
            }
            if (terminal == JoinProgress.EXPIRED) {
                return terminal;
            }
            if ("waiting".equals(status)) {
                return result;
            }
            return JoinProgress.UNAVAILABLE;
        } catch (Exception | LinkageError exception) {
            return terminal == JoinProgress.EXPIRED
                ? terminal
                : JoinProgress.UNAVAILABLE;
        }
    }

    /**
     * Writes only when the stored value differs and swallows save errors. The status is therefore
     * returned even if it was not persisted, and the next call may work it out again.
     */
    private JoinProgress saveVerifiedJoinStatus(
        String scope,
        JSONObject metadata,
        JoinProgress status
    ) {
        try {
            if (!status.wire.equals(metadata.opt("verifiedJoinStatus"))) {
                saveMetadata(scope, metadata.put("verifiedJoinStatus", status.wire));
            }
        } catch (Exception ignored) {
        }
        return status;
    }

    /**
     * The native command writes the invitation into the staged file, which is read back (at most 1
     * MiB) and turned into a link with the group's relays. The reply must confirm max_uses equal
     * to uses and zero uses spent. uses outside 1 to 20 fails inside inviteDetails after the
     * invite has already been issued.
     */
    IssuedInvite invite(Group group, int seconds, int uses) throws Exception {
        try (Stage stage = stage(group.scope)) {
            Path output = stage.path("invitation.json");
            JSONObject issued = object(
                group.scope,
                "issue-private-invite",
                "--valid-for-seconds",
                Integer.toString(seconds),
                "--max-uses",
                Integer.toString(uses),
                "--output",
                output.toString()
            );
            Invite parsed = inviteDetails(issued, "active", true);
            if (parsed.limit != uses || parsed.used != 0) {
                throw new IOException();
            }
            return new IssuedInvite(
                parsed,
                InvitationLink.create(read(output), group.relays)
            );
        }
    }

    /**
     * One entry with an unknown status, or with any missing field, fails the whole history rather
     * than being skipped.
     */
    InviteHistory invitations(Group group) throws Exception {
        JSONObject report = object(group.scope, "list-private-invites");
        JSONArray values = report.getJSONArray("invites");
        List<Invite> invites = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            JSONObject item = values.getJSONObject(index);
            String status = item.getString("status");
            if (!Arrays.asList("active", "full", "expired", "revoked").contains(status)) {
                throw new IOException();
            }
            invites.add(inviteDetails(item, status, item.getBoolean("revocable")));
        }
        return new InviteHistory(invites, report.getBoolean("truncated"));
    }

    /**
     * Refuses non-revocable invites or malformed ids before any native call. The reply must name
     * the same id in "revoked", otherwise the revocation is treated as failed.
     */
    void revoke(Group group, Invite invite) throws Exception {
        if (!invite.revocable || !HEX.matcher(invite.id).matches()) {
            throw new IOException();
        }
        JSONObject result = object(
            group.scope,
            "revoke-private-invite",
            invite.id,
            "--notify-relays"
        );
        if (!invite.id.equals(result.optString("revoked"))) {
            throw new IOException();
        }
    }

    /**
     * Every field is required, and getInt and getLong throw on absent or non-numeric values. The
     * bounds: expires greater than 0 and at most 9_223_372_036_854_775, limit from 1 to 20, used
     * from 0 to limit.
     */
    private static Invite inviteDetails(
        JSONObject object,
        String status,
        boolean revocable
    ) throws Exception {
        String id = object.getString("invite_id");
        long expires = object.getLong("expires_at");
        int limit = object.getInt("max_uses");
        int used = object.getInt("used_uses");
        if (!HEX.matcher(id).matches()
            || expires <= 0
            || expires > 9_223_372_036_854_775L
            || limit < 1
            || limit > 20
            || used < 0
            || used > limit) {
            throw new IOException();
        }
        return new Invite(id, expires, limit, used, status, revocable);
    }

    /**
     * First retries one pending welcome, then polls at most 3 revocable invites per call, rotating
     * the start position. With 5 invites and offset 0 it polls 0, 1, 2 and stores 3; the next call
     * polls 3, 4, 0 and stores 1. Requests must belong to the invite, have a hex id, not be
     * awaiting a welcome, and be non-empty within LOCAL_LIMIT, with at most 64 in total.
     */
    List<Application> inbox(Group group) throws Exception {
        JSONObject metadata = metadata(group.scope);
        JSONObject welcomes = metadata.optJSONObject("welcomes");
        retryWelcome(group, metadata, welcomes);
        // Computed after retryWelcome, which removes delivered keys from this same welcomes
        // object, so a just-delivered request shows up again as an application.
        List<Delivery> deliveries = deliveries(welcomes);
        JSONArray invites = object(group.scope, "list-revocable-private-invites")
            .getJSONArray("invites");
        List<Application> values = new ArrayList<>();
        // An empty list returns before the offset is read or stored.
        if (invites.length() == 0) {
            return values;
        }

        int offset = pollOffsets.getOrDefault(group.scope, 0);
        int count = Math.min(3, invites.length());
        NativeFailure lastFailure = null;
        int successful = 0;
        for (int index = 0; index < count; index++) {
            String invite = invites.getJSONObject(
                (offset + index) % invites.length()
            ).optString("invite_id");
            // Malformed ids still use up one of the three slots in this round.
            if (!HEX.matcher(invite).matches()) {
                continue;
            }
            try {
                JSONArray requests = object(
                    group.scope,
                    "list-assisted-requests",
                    invite
                ).getJSONArray("requests");
                successful++;
                for (int requestIndex = 0;
                    requestIndex < requests.length() && values.size() < 64;
                    requestIndex++) {
                    JSONObject item = requests.getJSONObject(requestIndex);
                    String id = item.optString("requestId");
                    String request = item.optString("request");
                    if (invite.equals(item.optString("inviteId"))
                        && HEX.matcher(id).matches()
                        && deliveries.stream().noneMatch(
                            delivery -> delivery.matches(invite, id)
                        )
                        && !request.isEmpty()
                        && request.getBytes(StandardCharsets.UTF_8).length <= LOCAL_LIMIT) {
                        values.add(new Application(
                            invite,
                            id,
                            request,
                            item.optString("displayName", "")
                        ));
                    }
                }
            } catch (NativeFailure failure) {
                lastFailure = failure;
            }
        }
        pollOffsets.put(group.scope, (offset + count) % invites.length());
        if (successful == 0 && lastFailure != null) {
            throw lastFailure;
        }
        return values;
    }

    /**
     * The native approval must echo both the invite and the request id. The welcome is then
     * recorded as pending and saved before sending, so a failed send stays in "welcomes" for
     * retryWelcome. The return value tells whether the welcome went out now; a NativeFailure gives
     * false and other errors propagate.
     */
    boolean approve(Group group, Application application) throws Exception {
        try (Stage stage = stage(group.scope)) {
            Path request = stage.write("request.json", application.request);
            JSONObject result = object(
                group.scope,
                "approve-private-join",
                request.toString()
            );
            if (!application.invite.equals(result.optString("invite_id"))
                || !application.id.equals(result.optString("request_id"))) {
                throw new IOException();
            }
        }

        JSONObject metadata = metadata(group.scope);
        JSONObject welcomes = metadata.optJSONObject("welcomes");
        if (welcomes == null) {
            welcomes = new JSONObject();
        }
        Delivery delivery = Delivery.current(application.invite, application.id);
        welcomes.put(delivery.key, true);
        saveMetadata(group.scope, metadata.put("welcomes", welcomes));
        try {
            return deliver(group, delivery, metadata, welcomes);
        } catch (NativeFailure ignored) {
            return false;
        }
    }

    /**
     * A bare-invite entry (request null) is sent without --request-id. Only a "sent" status
     * removes entries; on "sent", every entry with the same invite and request is dropped, in
     * either key form, and the object is saved. Any other status leaves the entry for a later
     * retry.
     */
    private boolean deliver(
        Group group,
        Delivery delivery,
        JSONObject metadata,
        JSONObject welcomes
    ) throws Exception {
        String[] arguments = delivery.request == null
            ? new String[] {"send-assisted-welcome", delivery.invite}
            : new String[] {
                "send-assisted-welcome",
                delivery.invite,
                "--request-id",
                delivery.request
            };
        String status = object(group.scope, arguments).optString("status");
        if (!"sent".equals(status)) {
            return false;
        }
        for (Delivery complete : deliveries(welcomes)) {
            if (complete.invite.equals(delivery.invite)
                && Objects.equals(complete.request, delivery.request)) {
                welcomes.remove(complete.key);
            }
        }
        saveMetadata(group.scope, metadata.put("welcomes", welcomes));
        return true;
    }

    /**
     * limit is passed through unchecked; range checking is left to the native command.
     */
    JSONObject history(Group group, int limit) throws Exception {
        return object(group.scope, "messages-report", "--limit", Integer.toString(limit));
    }

    JSONObject sync(Group group) throws Exception {
        return object(group.scope, "sync-report");
    }

    /**
     * Public entry point for owners only; the call inside inbox makes no owner check.
     */
    void retryWelcome(Group group) throws Exception {
        if (!group.owner) {
            return;
        }
        JSONObject metadata = metadata(group.scope);
        retryWelcome(group, metadata, metadata.optJSONObject("welcomes"));
    }

    /**
     * Attempts one delivery per call. The stored offset is reduced modulo the current size,
     * because entries may have been removed since. For example, 3 pending and stored offset 4
     * gives index 1 and stores 2. NativeFailure is ignored, but other exceptions propagate.
     */
    private void retryWelcome(
        Group group,
        JSONObject metadata,
        JSONObject welcomes
    ) throws Exception {
        List<Delivery> pending = deliveries(welcomes);
        if (pending.isEmpty()) {
            return;
        }
        int index = deliveryOffsets.getOrDefault(group.scope, 0) % pending.size();
        deliveryOffsets.put(group.scope, (index + 1) % pending.size());
        try {
            deliver(group, pending.get(index), metadata, welcomes);
        } catch (NativeFailure ignored) {
        }
    }

    /**
     * Two key forms are recognised: a bare 64-hex invite whose string value is used as the request
     * id only if it is itself 64-hex, or the 129-character "invite:request" form. Any other key is
     * ignored. Sorting by key keeps round-robin indexes stable while the set is unchanged.
     */
    private static List<Delivery> deliveries(JSONObject welcomes) {
        List<Delivery> result = new ArrayList<>();
        if (welcomes == null) {
            return result;
        }
        Iterator<String> iterator = welcomes.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            int separator = key.indexOf(':');
            if (separator < 0 && HEX.matcher(key).matches()) {
                String value = welcomes.optString(key);
                result.add(new Delivery(
                    key,
                    key,
                    HEX.matcher(value).matches() ? value : null
                ));
            } else if (separator == 64 && key.length() == 129) {
                String invite = key.substring(0, separator);
                String request = key.substring(separator + 1);
                if (HEX.matcher(invite).matches() && HEX.matcher(request).matches()) {
                    result.add(new Delivery(key, invite, request));
                }
            }
        }
        result.sort((left, right) -> left.key.compareTo(right.key));
        return result;
    }

    JSONObject members(Group group) throws Exception {
        return object(group.scope, "members-report");
    }

    /**
     * actor must be 64-hex before it reaches the native command.
     */
    JSONObject remove(Group group, String actor) throws Exception {
        if (!HEX.matcher(actor).matches()) {
            throw new IOException();
        }
        return object(group.scope, "remove-member", actor);
    }

    /**
     * With no nickname the text is sent alone. Otherwise a staged profile.json carries displayName
     * and, when set, avatar. Staging errors give FAILED because nothing was sent.
     */
    ChatMessageDisplay.SendStatus send(Group group, String text) {
        if (group.nickname.isEmpty()) {
            return sendCommand(group, "send", "--", text);
        }
        try (Stage stage = stage(group.scope)) {
            JSONObject profile = new JSONObject()
                .put("displayName", group.nickname);
            if (!group.avatar.isEmpty()) {
                profile.put("avatar", group.avatar);
            }
            return sendCommand(
                group,
                "send",
                "--profile-file",
                stage.write("profile.json", profile.toString()).toString(),
                "--",
                text
            );
        } catch (Exception exception) {
            return ChatMessageDisplay.SendStatus.FAILED;
        }
    }

    /**
     * Failures before the native run give FAILED, since the message cannot have gone out. Any
     * failure from the run onward, NativeFailure included, gives UNKNOWN. A reply without a
     * summary object passes null to ChatMessageDisplay.sendStatus.
     */
    private ChatMessageDisplay.SendStatus sendCommand(Group group, String... arguments) {
        String directory;
        String encoded;
        try {
            NativeBridge.ensureInitialized(context);
            directory = home().toString();
            encoded = arguments(arguments);
        } catch (Exception | LinkageError exception) {
            return ChatMessageDisplay.SendStatus.FAILED;
        }
        try {
            Object decoded = decode(NativeBridge.run(directory, group.scope, encoded));
            JSONObject summary = decoded instanceof JSONObject
                ? ((JSONObject) decoded).optJSONObject("summary")
                : null;
            return ChatMessageDisplay.sendStatus(summary == null
                ? null
                : summary.opt("accept_disposition"));
        } catch (Exception | LinkageError exception) {
            return ChatMessageDisplay.SendStatus.UNKNOWN;
        }
    }

    /**
     * The scope must pass LastActiveGroup.isValid before it is used as a directory name under
     * home()/exchange. The directories are created if missing.
     */
    private Stage stage(String scope) throws IOException {
        if (!LastActiveGroup.isValid(scope)) {
            throw new IOException();
        }
        return new Stage(Files.createDirectories(home()
            .resolve("exchange")
            .resolve(scope)));
    }
}

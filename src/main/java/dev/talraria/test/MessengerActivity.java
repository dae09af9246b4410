/*
 * Builds the whole messenger UI in code: a group list, a chat screen per group, a join-status
 * screen for groups not yet active, and dialogs for creating, joining, inviting, approving,
 * removing members and editing the per-group profile. Every blocking call into MessengerData goes
 * through work(), which sets the busy flag, runs the call on one shared background thread and
 * hands the result back on the UI thread; most entry points return early while busy. render()
 * discards the content view and rebuilds it from the fields, so cached view references last only
 * until the next render. While resumed, a main-thread timer polls every 20 seconds, and at most
 * one dialog is tracked in modal at a time.
 */
package dev.talraria.test;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps per-group state in maps keyed by the group's scope string, so it survives render()
 * rebuilding the views and Group objects being swapped for updated copies.
 */
public final class MessengerActivity extends Activity {
    /**
     * Poll interval in milliseconds for pulse(), 20 seconds between ticks.
     */
    private static final long POLL_MS = 20_000L;
    /**
     * Request code for the image picker; onActivityResult ignores results carrying any other code.
     */
    private static final int PICK_AVATAR = 20;
    /**
     * Colors are 32-bit ARGB literals with a fully opaque alpha byte.
     */
    private static final int PAPER = 0xfff3f8f7;
    private static final int ACCENT = 0xff076b60;
    private static final int INK = 0xff152d35;
    private static final int MUTED = 0xff536b70;
    private static final int LINE = 0xffdce8e5;
    private static final int INCOMING = 0xffedf3f2;
    private static final int OUTGOING = 0xffd4eee5;
    /**
     * Static, so one worker thread serves every instance of the activity in submission order: a
     * native call, a sync and an avatar decode never overlap, and a task queued by a destroyed
     * instance still runs before the next one.
     */
    private static final ExecutorService NATIVE = Executors.newSingleThreadExecutor();

    /**
     * Main-thread handler used both for the poll and for the join dialog's delayed link check;
     * onDestroy clears everything posted to it.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Stored once because removeCallbacks matches by instance, and evaluating this::pulse again
     * could yield a different Runnable that would not cancel the posted one.
     */
    private final Runnable pulse = this::pulse;
    /**
     * Per-scope composer text plus the unsent and unconfirmed copies used by the recovery buttons.
     */
    private final ComposerDrafts drafts = new ComposerDrafts();
    /**
     * Number of messages requested per scope; missing means 30, and readHistory raises it by 30 up
     * to 120.
     */
    private final Map<String, Integer> limits = new HashMap<>();
    /**
     * Last message array per scope; a present key means history was loaded once, which later reads
     * use to keep the scroll position and members() uses to find nicknames.
     */
    private final Map<String, JSONArray> history = new HashMap<>();
    /**
     * Latest join progress seen for each scope; takes precedence over the group's own
     * verifiedAdmission value.
     */
    private final Map<String, MessengerData.JoinProgress> admission = new HashMap<>();
    private MessengerData data;
    /**
     * Never edited in place: put() and loadGroups() assign a new list, so iterating a previous
     * reference stays consistent.
     */
    private List<MessengerData.Group> groups = Collections.emptyList();
    /**
     * Null means the group list is shown; otherwise render() draws the chat or the join-status
     * screen for this group.
     */
    private MessengerData.Group selected;
    /**
     * Launch or new intent not yet handled; openIncoming consumes it only when resumed and idle,
     * so it can wait across several operations.
     */
    private Intent pendingIntent;
    /**
     * True until the first loadGroups result arrives, when the preferred group may be opened.
     */
    private boolean startup = true;
    private boolean resumed;
    /**
     * True while a work() operation runs; it disables Send and makes most actions return without
     * doing anything.
     */
    private boolean busy;
    /**
     * The view fields below point into the current screen only; render() nulls them, and they stay
     * null when that screen lacks them.
     */
    private LinearLayout root;
    private EditText draft;
    private TextView sendButton;
    private TextView unsentButton;
    private TextView uncertainButton;
    private TextView status;
    private LinearLayout messageRows;
    private ScrollView messageScroll;
    /**
     * The dialog currently shown through show(); cleared by its dismiss listener or by
     * dismissModal.
     */
    private AlertDialog modal;
    /**
     * Form waiting for the image picker; while non-null a second picker cannot be started.
     */
    private ProfileForm photoTarget;

    /**
     * Window setup runs before the first render; the group list appears empty until onResume loads
     * groups.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(PAPER);
        getWindow().setNavigationBarColor(0xffffffff);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        data = new MessengerData(this);
        // Only a fresh launch takes the starting intent; when state is restored the intent was
        // already handled, so nothing is pending.
        pendingIntent = state == null ? getIntent() : null;
        render();
    }

    /**
     * A new intent replaces any older pending one; if the activity is paused or busy, openIncoming
     * leaves it pending for the next work() completion or loadGroups result.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent rather than the launch one.
        setIntent(intent);
        pendingIntent = intent;
        openIncoming();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Groups are reloaded only when idle with no dialog; loadGroups also handles the pending
        // intent once the list is known.
        if (!busy && modal == null) loadGroups();
        schedulePulse();
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Stops the poll; resumed=false also stops pulse and openIncoming from acting until the
        // next onResume.
        timer.removeCallbacks(pulse);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A null token removes every callback, including the join dialog's delayed link checks.
        timer.removeCallbacksAndMessages(null);
        // Dismissing here keeps the dialog window from outliving the activity.
        if (modal != null) modal.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In a chat, back returns to the group list by clearing the selection; only on the list
        // does the system handle back.
        if (selected == null) super.onBackPressed();
        else {
            selected = null;
            render();
        }
    }

    /**
     * Picks the string at each call from the current language setting, so a render after the
     * toggle switches every label.
     */
    private String t(String chinese, String english) {
        return data.english() ? english : chinese;
    }

    private void schedulePulse() {
        // Removing first guarantees at most one pending pulse, however often this is called.
        timer.removeCallbacks(pulse);
        if (resumed) timer.postDelayed(pulse, POLL_MS);
    }

    private void pulse() {
        // Acts only when resumed, idle, with no dialog, a chat open and automatic sync on; an
        // active group is synced, while an assisted group still joining has its admission checked.
        if (resumed && !busy && modal == null && selected != null && data.automatic()) {
            if (selected.active) sync(false);
            else if (selected.assisted && !selected.departed) checkAdmission(false);
        }
        // Rescheduled on every tick, even when nothing ran, so polling resumes when the conditions
        // hold again.
        schedulePulse();
    }

    /**
     * Compares scopes rather than identity, because background callbacks hold the Group they
     * started with while selected may have been replaced by an updated copy.
     */
    private boolean current(MessengerData.Group group) {
        return selected != null && selected.scope.equals(group.scope);
    }

    /**
     * Linear search; returns null for a missing scope and also for a null scope, since
     * equals(null) is false.
     */
    private MessengerData.Group find(String scope) {
        for (MessengerData.Group group : groups) if (group.scope.equals(scope)) return group;
        return null;
    }

    /**
     * Copy-on-write update: the entry with the same scope is replaced in place, otherwise the
     * group is appended. With [A, B], put(B2) gives [A, B2] and put(C) gives [A, B, C].
     */
    private void put(MessengerData.Group group) {
        List<MessengerData.Group> replacement = new ArrayList<>(groups);
        for (int index = 0; index < replacement.size(); index++) {
            if (replacement.get(index).scope.equals(group.scope)) {
                replacement.set(index, group);
                groups = replacement;
                return;
            }
        }
        replacement.add(group);
        groups = replacement;
    }

    private void loadGroups() {
        // The local group list is read on the worker thread; the callback reconciles the selection
        // with the new list.
        work(null, t("无法读取本机群聊。", "Could not open local groups."), data::groups, loaded -> {
            // Old selection kept to decide whether the open screen must be rebuilt.
            MessengerData.Group before = selected;
            groups = loaded;
            // By default the same scope stays selected, so an open chat survives the reload.
            String wanted = selected == null ? null : selected.scope;
            // Only on the first load: unless the app was opened with a VIEW or SEND intent, the
            // scope from data.preferred() is opened instead.
            if (startup) {
                startup = false;
                String action = pendingIntent == null ? null : pendingIntent.getAction();
                boolean deliberateIncoming = Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action);
                if (!deliberateIncoming) wanted = data.preferred();
            }
            // A scope that is no longer in the list leaves nothing selected, so the group list is
            // shown.
            selected = find(wanted);
            // The list screen is always redrawn to show the new groups; an open chat is rebuilt
            // only when sameView reports a difference, which keeps its draft and scroll position
            // otherwise.
            if (selected == null || !selected.sameView(before)) render();
            // Handled after the list is in place so a link can be matched against known groups.
            if (pendingIntent != null) openIncoming();
            // First history read for an active chat without cached messages; later reads come from
            // sync or explicit loads.
            if (selected != null && selected.active && !history.containsKey(selected.scope)) readHistory(false);
        });
    }

    /**
     * Opening a group: only active groups are remembered, and the follow-up load depends on state,
     * either history for an active group or a join check for an assisted one still joining.
     */
    private void choose(MessengerData.Group group) {
        selected = group;
        if (group.active) data.remember(group.scope);
        render();
        if (group.active) readHistory(false);
        else if (group.assisted && !group.departed) checkAdmission(false);
    }

    private void render() {
        // References are cleared before rebuilding so helpers that check for null, such as
        // updateSend, drawHistory and showStatus, do nothing for views the new screen lacks.
        draft = null;
        sendButton = null;
        unsentButton = null;
        uncertainButton = null;
        status = null;
        messageRows = null;
        messageScroll = null;
        root = column();
        root.setBackgroundColor(PAPER);
        // With SOFT_INPUT_ADJUST_RESIZE the system insets include the keyboard, so padding the
        // root by them keeps the composer above it and the header below the status bar.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(root);
        // A freshly set content view needs insets requested again, or the padding would stay zero
        // until the next inset change.
        root.requestApplyInsets();
        // Which of the two screens is built depends only on whether a group is selected.
        if (selected == null) renderGroups();
        else renderChat();
    }

    private void renderGroups() {
        LinearLayout header = row(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(20), dp(14), dp(12), dp(12));
        header.addView(avatar("PDCN", "brand", null, 42));
        TextView brand = label("PDCN", 24, INK);
        brand.setTypeface(Typeface.DEFAULT_BOLD);
        brand.setPadding(dp(12), 0, 0, 0);
        header.addView(brand, weighted(1));
        // The toggle shows the other language's name; flipping the setting and re-rendering
        // redraws every label through t().
        header.addView(action(data.english() ? "中文" : "English", false, () -> {
            data.english(!data.english());
            render();
        }));
        root.addView(header);

        LinearLayout actions = row(Gravity.CENTER_VERTICAL);
        actions.setPadding(dp(16), dp(6), dp(16), dp(14));
        actions.addView(action(t("新建群聊", "New group"), true, this::createDialog), weighted(1));
        // A fixed 10dp spacer between the two weighted buttons.
        actions.addView(new View(this), new LinearLayout.LayoutParams(dp(10), 1));
        actions.addView(action(t("加入群聊", "Join a group"), false, this::joinDialog), weighted(1));
        root.addView(actions);

        status = statusView();
        root.addView(status);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout list = column();
        list.setPadding(dp(12), dp(2), dp(12), dp(20));
        scroll.addView(list);
        // Height 0 with weight 1 lets the list take whatever space the header, actions and status
        // leave.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        if (groups.isEmpty()) {
            TextView empty = label(t("还没有群聊。创建一个，或打开朋友发来的邀请链接。",
                    "No groups yet. Create one, or open a friend's invitation link."), 16, MUTED);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(36), dp(50), dp(36), dp(24));
            list.addView(empty);
        }
        // Rows follow the order of the groups list; tapping one opens it through choose().
        for (MessengerData.Group group : groups) {
            LinearLayout entry = row(Gravity.CENTER_VERTICAL);
            entry.setPadding(dp(14), dp(11), dp(12), dp(11));
            entry.setBackground(box(0xffffffff, 13, LINE));
            entry.addView(avatar(group.title, group.scope, null, 44));
            LinearLayout named = column();
            named.setPadding(dp(13), 0, 0, 0);
            TextView title = label(group.title, 17, INK);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            named.addView(title);
            named.addView(label(role(group), 13, MUTED));
            entry.addView(named, weighted(1));
            entry.addView(label("›", 22, MUTED));
            entry.setOnClickListener(view -> choose(group));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            params.bottomMargin = dp(7);
            list.addView(entry, params);
        }
        // File and QR invitations are handed to MainActivity through legacy(null), outside this
        // screen.
        TextView legacy = action(t("使用邀请文件或二维码图片", "Use an invitation file or QR image"), false,
                () -> legacy(null));
        legacy.setTextSize(13);
        list.addView(legacy);
    }

    /**
     * Checks departed first because a departed group also has active false; in the other order a
     * left group would read as waiting to join.
     */
    private String role(MessengerData.Group group) {
        if (group.departed) return t("已离开", "Left group");
        if (!group.active) return t("等待入群", "Waiting to join");
        return t(group.owner ? "群主" : "普通成员", group.owner ? "Owner" : "Member");
    }

    private void renderChat() {
        MessengerData.Group group = selected;
        LinearLayout header = row(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(0xffffffff);
        header.setPadding(dp(8), dp(7), dp(8), dp(7));
        TextView back = action("‹", false, this::onBackPressed);
        back.setContentDescription(t("返回群聊列表", "Back to groups"));
        back.setTextSize(24);
        header.addView(back);
        header.addView(avatar(group.title, group.scope, null, 36));
        LinearLayout named = column();
        named.setPadding(dp(10), 0, dp(4), 0);
        TextView title = label(group.title, 18, INK);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        named.addView(title);
        named.addView(label(role(group), 12, MUTED));
        header.addView(named, weighted(1));
        // The members button appears only for active groups.
        if (group.active) header.addView(action(t("成员", "Members"), false, this::members));
        TextView menu = action("⋯", false, this::chatMenu);
        menu.setContentDescription(t("群聊菜单", "Group menu"));
        header.addView(menu);
        root.addView(header);

        // Groups not yet active get the join-status body instead of messages and composer, so
        // every composer field stays null.
        if (!group.active) {
            renderAdmission(group);
            return;
        }

        messageScroll = new ScrollView(this);
        messageScroll.setFillViewport(true);
        messageRows = column();
        messageRows.setPadding(dp(12), dp(10), dp(12), dp(12));
        messageScroll.addView(messageRows);
        root.addView(messageScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout bar = row(Gravity.BOTTOM);
        bar.setPadding(dp(10), dp(8), dp(10), dp(8));
        bar.setBackgroundColor(0xffffffff);
        // Tapping your own avatar opens the per-group profile editor.
        View myAvatar = avatar(displayName(group), group.scope, group.avatar, 34);
        myAvatar.setContentDescription(t("编辑群内资料", "Edit group profile"));
        myAvatar.setOnClickListener(view -> profileDialog());
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(34), dp(34));
        avatarParams.setMargins(0, 0, dp(8), dp(7));
        bar.addView(myAvatar, avatarParams);
        draft = input(t("输入消息", "Write a message"), false);
        draft.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        draft.setSingleLine(false);
        draft.setMinLines(1);
        draft.setMaxLines(4);
        // The saved draft is set before the watcher is attached, so restoring it does not write it
        // back into drafts.
        draft.setText(drafts.text(group.scope));
        // Each edit is saved per scope at once, so switching groups or re-rendering never loses
        // typed text.
        watch(draft, text -> {
            drafts.update(group.scope, text);
            updateSend();
        });
        bar.addView(draft, weighted(1));
        sendButton = action(t("发送", "Send"), true, this::send);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        buttonParams.leftMargin = dp(8);
        bar.addView(sendButton, buttonParams);
        root.addView(bar);
        // On the chat screen the status line is INVISIBLE rather than GONE when empty, so its
        // reserved 22dp keeps the composer from jumping as messages come and go.
        status = statusView();
        status.setMinHeight(dp(22));
        status.setVisibility(View.INVISIBLE);
        root.addView(status);

        // Both recovery buttons start visible; updateRecovery hides them unless drafts holds text
        // for this scope.
        unsentButton = action(t("恢复未发送的消息", "Restore unsent message"), false,
                () -> restoreUnsent(group));
        uncertainButton = action(t("核对待确认的消息", "Review unconfirmed message"), false,
                () -> reviewUncertain(group));
        root.addView(unsentButton);
        root.addView(uncertainButton);
        updateSend();
        updateRecovery(group);
        // Draws the cached messages at once; with nothing cached yet drawHistory shows the empty
        // placeholder until readHistory completes.
        drawHistory(history.get(group.scope), false);
    }

    /**
     * Wording is chosen in priority order: left the group, then non-assisted (file workflow), then
     * the latest join progress for assisted groups.
     */
    private void renderAdmission(MessengerData.Group group) {
        LinearLayout body = column();
        body.setGravity(Gravity.CENTER);
        body.setPadding(dp(28), dp(12), dp(28), dp(12));
        root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        body.addView(avatar(group.title, group.scope, null, 66));
        // A progress value stored by completeAdmission overrides the value saved on the group.
        MessengerData.JoinProgress progress = admission.getOrDefault(group.scope, group.verifiedAdmission);
        String heading = t("等待群主确认", "Waiting for the group owner");
        String explanation = t("群主同意后，应用会自动完成入群。",
                "The app will finish joining after the owner approves.");
        if (group.departed) {
            heading = t("你已离开这个群聊", "You have left this group");
            explanation = t("如需重新加入，请向群主索取新邀请。",
                    "Ask the group owner for a new invitation to rejoin.");
        } else if (!group.assisted) {
            explanation = t("继续旧版邀请流程，导入群主交给你的 Welcome 文件。",
                    "Use the file workflow to import the Welcome you received.");
        } else {
            switch (progress) {
                // WAITING keeps the default heading and explanation set above.
                case WAITING -> { }
                case PENDING -> {
                    heading = t("申请等待发送", "Request pending");
                    explanation = t("申请保存在本机，将在中继可用后重试。",
                            "Your request is stored locally and will retry when a relay is available.");
                }
                case REVOKED -> {
                    heading = t("邀请已被撤销", "Invitation revoked");
                    explanation = t("请向群主索取新邀请。", "Ask the owner for a new invitation.");
                }
                case EXPIRED -> {
                    heading = t("邀请已过期", "Invitation expired");
                    explanation = t("如果群主已确认，仍可接收入群结果。也可以向群主索取新邀请。",
                            "An earlier approval can still arrive. You can also ask the owner for a new invitation.");
                }
                case FULL -> {
                    heading = t("邀请名额已用完", "Invitation is full");
                    explanation = t("请向群主索取新邀请。", "Ask the owner for a new invitation.");
                }
                case UNAVAILABLE -> {
                    heading = t("入群申请", "Join request");
                    explanation = t("暂时无法确认入群进度，请稍后查看。",
                            "The join status is unavailable. Check again later.");
                }
            }
        }
        TextView title = label(heading, 21, INK);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(15), 0, dp(7));
        body.addView(title);
        TextView detail = label(explanation, 15, MUTED);
        detail.setGravity(Gravity.CENTER);
        detail.setPadding(0, 0, 0, dp(14));
        body.addView(detail);
        // The action button is offered only while progress can still change: assisted groups check
        // status, others continue through the file workflow.
        if (!group.departed && !progress.isTerminal()) {
            body.addView(group.assisted
                    ? action(t("查看进度", "Check status"), true, () -> checkAdmission(true))
                    : action(t("继续文件入群", "Continue with files"), true, () -> legacy(null)));
        }
        // A new invitation is offered for an expired invite or any terminal state; it is the
        // filled primary button only when the state is terminal.
        if (!group.departed && (progress == MessengerData.JoinProgress.EXPIRED || progress.isTerminal())) {
            body.addView(action(t("使用新邀请", "Use a new invitation"), progress.isTerminal(),
                    this::joinDialog));
        }
        // Here the status line sits inside the centered body, under the buttons.
        status = statusView();
        body.addView(status);
    }

    private void drawHistory(JSONArray messages, boolean preserve) {
        // Returns unless the chat screen with its message list is showing.
        if (messageRows == null || messageScroll == null || selected == null) return;
        MessengerData.Group group = selected;
        ScrollView scroll = messageScroll;
        int oldHeight = messageRows.getHeight();
        int oldOffset = scroll.getScrollY();
        // Within 60dp of the bottom counts as following the conversation. At density 1, content
        // 2000 tall, offset 1200 and viewport 760 leave 40 below, so new content scrolls to the
        // end.
        boolean atBottom = oldHeight - oldOffset - scroll.getHeight() < dp(60);
        messageRows.removeAllViews();
        // The load-earlier button appears only when the result filled the current limit, so more
        // may exist, and the limit is still under 120. With limit 30, 30 messages show it and 25
        // do not.
        if (messages != null && messages.length() >= limits.getOrDefault(group.scope, 30)
                && limits.getOrDefault(group.scope, 30) < 120) {
            messageRows.addView(action(t("查看更早的消息", "Load earlier messages"), false,
                    () -> readHistory(true)));
        }
        List<JSONObject> visible = new ArrayList<>();
        if (messages != null) {
            for (int index = 0; index < messages.length(); index++) {
                JSONObject item = messages.optJSONObject(index);
                // Skips invalidated entries, entries whose plaintext is not a string, and
                // member-join notices.
                if (item != null && !item.optBoolean("invalidated")
                        && item.opt("plaintext") instanceof String text
                        && !ChatMessageDisplay.isMemberJoinNotice(item.opt("direction"), text)) visible.add(item);
            }
        }
        // Ordered by recorded_at, falling back to received_at when it is missing, with
        // insert_order breaking ties between equal times.
        visible.sort(
                Comparator.comparingLong((JSONObject item) -> item.optLong("recorded_at", item.optLong("received_at")))
                        .thenComparingLong(item -> item.optLong("insert_order")));
        if (visible.isEmpty()) {
            TextView empty = label(t("还没有消息。", "No messages yet."), 15, MUTED);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(28), 0, dp(16));
            messageRows.addView(empty);
        } else for (JSONObject message : visible) messageRows.addView(message(group, message));
        // Posted so it runs after layout, when the new content height is known.
        messageScroll.post(() -> {
            // A render in between replaced the scroll view; the captured one is detached, so
            // nothing is scrolled.
            if (scroll != messageScroll) return;
            // When older messages were added above and the reader was not at the bottom, the
            // offset moves by the growth to keep the same text in view: old height 2000, offset
            // 300, new height 2900 scrolls to 1200.
            if (preserve && !atBottom) {
                int grew = messageRows.getHeight() - oldHeight;
                scroll.scrollTo(0, Math.max(0, oldOffset + grew));
            } else {
                // Otherwise jumps to the end; Math.max keeps the offset at zero when content is
                // shorter than the viewport.
                scroll.scrollTo(0, Math.max(0, messageRows.getHeight() - scroll.getHeight()));
            }
        });
    }

    /**
     * Builds one chat row: system entries become a centered notice, other entries a bubble with
     * avatar, name, time and publication note.
     */
    private View message(MessengerData.Group group, JSONObject item) {
        String direction = item.optString("direction");
        String text = item.optString("plaintext");
        // System entries show only a generic notice; groupActivityType separates member removal
        // from other activity.
        if ("system".equals(direction)) {
            TextView notice = label(
                    "member_removed".equals(ChatMessageDisplay.groupActivityType(text))
                            ? t("有成员被移出群聊", "A member was removed")
                            : t("群聊状态已更新", "Group activity"), 12, MUTED);
            notice.setGravity(Gravity.CENTER);
            notice.setPadding(0, dp(8), 0, dp(8));
            return notice;
        }
        boolean outgoing = "sent".equals(direction);
        String sender = item.optString("sender", "");
        // Incoming senders default to the first 8 characters of their id until a profile name is
        // found.
        String name = outgoing ? displayName(group) : shortName(sender);
        String picture = outgoing ? group.avatar : null;
        // Incoming kind 9 messages may carry the sender's profile, either as a profile tag or as a
        // nickname prefix in the text.
        if (!outgoing && item.optInt("kind", -1) == 9) {
            JSONArray tags = item.optJSONArray("tags");
            JSONArray profile = null;
            boolean duplicateProfile = false;
            // Each matching tag overwrites profile, and any second match sets duplicateProfile,
            // which stays true because profile is never cleared.
            if (tags != null) for (int index = 0; index < tags.length(); index++) {
                JSONArray tag = tags.optJSONArray(index);
                if (tag != null && "pdcn-profile-v1".equals(tag.optString(0))) {
                    // Only the presence of an earlier match matters here, not its contents.
                    duplicateProfile = profile != null;
                    profile = tag;
                }
            }
            // The tag is used only when it is the single profile tag, has at most 3 elements and
            // its nickname passes MessengerData.nickname; element 2 is the optional picture, null
            // when absent.
            if (!duplicateProfile && profile != null && profile.length() <= 3
                    && MessengerData.nickname(profile.optString(1)) != null) {
                name = profile.optString(1);
                picture = profile.optString(2, null);
            } else if (text.startsWith("\u2063\u2063\u3010")) {
                // Older clients prefix the text with the sender's nickname in brackets on its own line.
                int end = text.indexOf('\n');
                // end > 4 requires at least one character between the three-character prefix and
                // the closing bracket. For the prefix, then "Al", the bracket and a newline, end
                // is 6, the name is substring(3, 5) = "Al" and the text resumes at index 7.
                if (end > 4 && text.charAt(end - 1) == '\u3011') {
                    // An invalid nickname leaves both name and text unchanged, prefix included.
                    String parsed = MessengerData.nickname(text.substring(3, end - 1));
                    if (parsed != null) {
                        name = parsed;
                        text = text.substring(end + 1);
                    }
                }
            }
        }
        // The avatar color key is the group scope for your own messages and the sender id for
        // others.
        View avatar = avatar(name, outgoing ? group.scope : sender, picture, 30);
        LinearLayout line = row((outgoing ? Gravity.RIGHT : Gravity.LEFT) | Gravity.BOTTOM);
        line.setPadding(0, dp(7), 0, dp(6));
        // The same avatar view is added once, left of the bubble for incoming and right for
        // outgoing.
        if (!outgoing) line.addView(avatar, avatarMargins(false));
        LinearLayout bubbles = column();
        bubbles.setGravity(outgoing ? Gravity.RIGHT : Gravity.LEFT);
        TextView bubble = label(text, 16, INK);
        bubble.setTextIsSelectable(true);
        // Bubbles are capped at 70% of the screen width in pixels.
        bubble.setMaxWidth(getResources().getDisplayMetrics().widthPixels * 7 / 10);
        bubble.setPadding(dp(12), dp(9), dp(12), dp(9));
        bubble.setBackground(box(outgoing ? OUTGOING : INCOMING, 15, 0));
        bubbles.addView(bubble);
        // Timestamps are seconds, with received_at used when recorded_at is missing, as in the
        // sort.
        String recorded = messageTime(item.optLong("recorded_at", item.optLong("received_at")));
        // publicationStatus returns marker strings compared against two fixed values below; any
        // other value adds nothing to the caption.
        String annotation = ChatMessageDisplay.publicationStatus(
                item.opt("direction"), item.opt("kind"), item.opt("message_id_hex"), item.opt("source_epoch"));
        String caption = name + (recorded.isEmpty() ? "" : " · " + recorded);
        if (ChatMessageDisplay.isSharedHistory(item.opt("shared_history")))
            caption += " · " + t("共享的入群前消息", "Shared from before you joined");
        if ("发布已确认".equals(annotation)) caption += " · " + t("已发布到中继", "Published to a relay");
        TextView meta = label("暂无发布确认".equals(annotation)
                ? caption + " · " + t("发布待确认", "Publication unconfirmed") : caption, 11, MUTED);
        meta.setPadding(dp(3), dp(3), dp(3), 0);
        bubbles.addView(meta);
        line.addView(bubbles);
        if (outgoing) line.addView(avatar, avatarMargins(true));
        return line;
    }

    private String messageTime(long timestamp) {
        // Accepts positive second counts up to 4,000,000,000; anything else gives an empty string,
        // so the caption shows only the name.
        if (timestamp <= 0 || timestamp > 4_000_000_000L) return "";
        return DateFormat.getTimeInstance(DateFormat.SHORT, data.english() ? Locale.ENGLISH : Locale.CHINA)
                .format(new Date(timestamp * 1000));
    }

    /**
     * Places the 7dp gap on the side facing the bubble; the 14dp bottom margin lines the avatar up
     * with the bubble above its caption.
     */
    private LinearLayout.LayoutParams avatarMargins(boolean outgoing) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(30), dp(30));
        params.setMargins(outgoing ? dp(7) : 0, 0, outgoing ? 0 : dp(7), dp(14));
        return params;
    }

    /**
     * Default failure text for user-visible loads; completeSend passes null to stay silent.
     */
    private void readHistory(boolean showOlder) {
        readHistory(showOlder, t("无法读取本机消息。", "Could not read local messages."));
    }

    private void readHistory(boolean showOlder, String failure) {
        MessengerData.Group group = selected;
        // Skipped while busy; the poll or a later call reloads.
        if (group == null || !group.active || busy) return;
        // Limit arithmetic: loading older adds 30 and caps at 120, so repeated taps go 30, 60, 90,
        // 120, 120.
        int next = limits.getOrDefault(group.scope, 30);
        if (showOlder) next = Math.min(120, next + 30);
        // Final copy for the lambda, since next is reassigned.
        int count = next;
        work(showOlder ? t("正在读取较早消息…", "Loading older messages…") : null,
                failure, () -> data.history(group, count),
                result -> {
                    // Ignored if the user moved to another group meanwhile.
                    if (!current(group)) return;
                    // The raised limit is stored only on success, so a failed load does not skip a
                    // step.
                    limits.put(group.scope, count);
                    // Keeps the scroll position for older loads and refreshes; only the first load
                    // of a chat jumps to the bottom.
                    applyHistory(group, result, showOlder || history.containsKey(group.scope));
                });
    }

    private void sync(boolean explicit) {
        MessengerData.Group group = selected;
        // Same guards as readHistory; a skipped poll just waits for the next tick.
        if (group == null || !group.active || busy) return;
        int visible = limits.getOrDefault(group.scope, 30);
        // Polls pass explicit=false, so they show no progress text and report no failure text.
        work(explicit ? t("正在同步…", "Syncing…") : null,
                explicit ? t("暂时无法同步。", "Could not sync right now.") : null, () -> {
                    boolean incomplete;
                    try {
                        JSONObject synced = data.sync(group);
                        // A departed membership returns the sync result unchanged so applyHistory
                        // switches the screen to the left-group state.
                        if (departed(synced.optString("self_membership"))) return synced;
                        // Any sync_status other than "complete" is reported as incomplete, as is a
                        // thrown sync below.
                        incomplete = !"complete".equals(synced.opt("sync_status"));
                        // retryWelcome failures are ignored so they never block the history read.
                        try {
                            data.retryWelcome(group);
                        } catch (Exception | LinkageError exception) {
                            // Best effort; local history is still read below.
                        }
                    } catch (Exception | LinkageError exception) {
                        incomplete = true;
                    }
                    JSONObject result;
                    try {
                        // History is read even when sync failed, with the limit already on screen.
                        result = data.history(group, visible);
                    } catch (Exception | LinkageError exception) {
                        // A failed read yields a marker object with no messages, which
                        // applyHistory ignores, keeping the cached messages.
                        result = new JSONObject().put("historyUnavailable", true);
                    }
                    result.put("incomplete", incomplete);
                    return result;
                }, result -> {
                    if (!current(group)) return;
                    applyHistory(group, result, true);
                    // The two notes are joined and trimmed, so with neither flag set the status is
                    // cleared; after applyHistory marks the group as left, selected.active is
                    // false and nothing is shown.
                    if (explicit && selected.active) showStatus(((result.optBoolean("incomplete")
                            ? t("中继同步未完成。", "Relay sync is incomplete.") : "") + " "
                            + (result.optBoolean("historyUnavailable")
                                    ? t("暂时无法刷新本机消息。", "Could not refresh local messages.") : ""))
                            .trim());
                });
    }

    /**
     * Any of these three membership values means this device is no longer in the group.
     */
    private static boolean departed(String membership) {
        return "Removed".equals(membership) || "Left".equals(membership) || "DeviceRemoved".equals(membership);
    }

    /**
     * Applies a sync, history or roster result: a departed membership turns the group into a left,
     * inactive copy; other results update the message list.
     */
    private void applyHistory(MessengerData.Group group, JSONObject data, boolean preserve) {
        // The copy keeps identity and profile, sets active false and departed true, and resets
        // progress to WAITING; the cached messages and draft for the scope are dropped.
        if (departed(data.optString("self_membership"))) {
            MessengerData.Group left = new MessengerData.Group(
                    group.scope, group.title, group.nickname, group.avatar, group.owner, false, true,
                    group.assisted, group.relays, MessengerData.JoinProgress.WAITING);
            history.remove(group.scope);
            drafts.remove(group.scope);
            put(left);
            selected = left;
            // render() now shows the join-status screen with the left-group wording.
            render();
            return;
        }
        JSONArray messages = data.optJSONArray("messages");
        // Results without messages, or where the membership is not exactly "Member", leave the
        // cached history untouched.
        if (messages == null || !"Member".equals(data.optString("self_membership"))) return;
        history.put(group.scope, messages);
        drawHistory(messages, preserve);
    }

    private void send() {
        MessengerData.Group group = selected;
        // Sending requires an active chat with a composer and no running operation.
        if (group == null || !group.active || draft == null || busy) return;
        String text = draft.getText().toString();
        // Whitespace-only text is not sent, matching updateSend's disabled Send button.
        if (text.trim().isEmpty()) return;
        // The limit is 16 KiB of UTF-8, not characters: 6000 Chinese characters at 3 bytes each
        // are 18000 bytes and are refused.
        if (text.getBytes(StandardCharsets.UTF_8).length > 16 * 1024) {
            showStatus(t("消息太长。", "The message is too long."));
            return;
        }
        // Clearing fires the watcher, which stores an empty draft; afterClear then records the
        // sent text so it can be restored if sending fails.
        draft.getText().clear();
        ComposerDrafts.Submission submission = drafts.afterClear(group.scope, text);
        // An exception means the outcome is unknown, so the failure path reports UNKNOWN instead
        // of FAILED; the null failure text leaves status to completeSend.
        work(t("正在发送…", "Sending…"), null, () -> data.send(group, text),
                delivery -> completeSend(group, submission, delivery),
                () -> completeSend(group, submission, ChatMessageDisplay.SendStatus.UNKNOWN));
    }

    /**
     * Called on the UI thread with busy already cleared, so the history reload at the end can
     * start a new operation.
     */
    private void completeSend(MessengerData.Group group, ComposerDrafts.Submission submission,
                              ChatMessageDisplay.SendStatus delivery) {
        // Drafts bookkeeping happens before the screen check, so a failed or uncertain text is
        // kept even if the user left the chat.
        boolean restore = delivery == ChatMessageDisplay.SendStatus.FAILED && drafts.failed(submission);
        if (delivery == ChatMessageDisplay.SendStatus.UNKNOWN) drafts.uncertain(submission);
        // Nothing on screen changes if another group or screen is showing.
        if (!current(group) || draft == null) return;
        // A failed send appends the saved text after anything typed since.
        if (restore) draft.getText().append(drafts.text(group.scope));
        updateRecovery(group);
        // Each outcome gets its own status; FAILED returns early, so no history reload follows.
        switch (delivery) {
            case CONFIRMED -> showStatus(t("已发布到中继。", "Published to a relay."));
            case PENDING -> showStatus(t("已保存，等待中继可用。", "Saved locally. Waiting for a relay."));
            case ACCEPTED_UNKNOWN -> showStatus(t("已保存，发布结果待确认。",
                    "Saved locally. Publication is unconfirmed."));
            case FAILED -> {
                showStatus(t("发送失败，发送内容已保留。", "Sending failed. Your text was kept."));
                return;
            }
            default -> showStatus(t("暂时无法确认是否发送。请先同步。",
                    "Could not confirm the send. Sync first."));
        }
        // A silent reload so the sent message appears; failures show nothing.
        readHistory(false, null);
    }

    /**
     * Called only while this group's chat screen exists, so both buttons are non-null.
     */
    private void updateRecovery(MessengerData.Group group) {
        unsentButton.setVisibility(drafts.hasUnsent(group.scope) ? View.VISIBLE : View.GONE);
        uncertainButton.setVisibility(drafts.uncertainText(group.scope).isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void restoreUnsent(MessengerData.Group group) {
        if (!current(group) || draft == null) return;
        // Appends whatever drafts.takeUnsent returns for this scope.
        restoreText(group, drafts.takeUnsent(group.scope));
    }

    /**
     * Shows the unconfirmed text for manual checking before it may be put back into the composer.
     */
    private void reviewUncertain(MessengerData.Group group) {
        if (!current(group) || draft == null) return;
        LinearLayout body = dialogBody();
        TextView advice = label(t("请先同步并核对聊天记录。确认没有这条消息后，可以把它放回输入框。",
                "Sync and check the chat first. If the message is absent, you can restore it to the composer."),
                14, MUTED);
        body.addView(advice);
        TextView pending = label(drafts.uncertainText(group.scope), 16, INK);
        pending.setTextIsSelectable(true);
        body.addView(pending);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(t("发送结果待确认", "Send result unconfirmed"))
                .setView(dialogScroll(body))
                .setNegativeButton(t("关闭", "Close"), null)
                .setPositiveButton(t("放回输入框", "Restore to composer"), (value, which) -> {
                    // Rechecked at tap time because the user may have switched screens while the
                    // dialog was open.
                    if (current(group) && draft != null) restoreText(group, drafts.takeUncertain(group.scope));
                }).create();
        show(dialog);
    }

    /**
     * An empty restore changes nothing but still refreshes the recovery buttons.
     */
    private void restoreText(MessengerData.Group group, String restored) {
        if (!restored.isEmpty()) {
            // Separates restored text with a blank line: draft "hi" plus "hello" becomes
            // "hi\n\nhello".
            if (draft.length() > 0) draft.getText().append("\n\n");
            draft.getText().append(restored);
        }
        updateRecovery(group);
    }

    private void updateSend() {
        if (sendButton == null || draft == null) return;
        // Disabled while busy or when the draft is only whitespace; dimmed to 55% opacity when
        // disabled.
        sendButton.setEnabled(!busy && !draft.getText().toString().trim().isEmpty());
        sendButton.setAlpha(sendButton.isEnabled() ? 1 : 0.55f);
    }

    /**
     * An empty group nickname shows the localized word for me.
     */
    private String displayName(MessengerData.Group group) {
        return group.nickname.isEmpty() ? t("我", "Me") : group.nickname;
    }

    private String shortName(String value) {
        // Ids are cut to their first 8 characters; an empty id shows the localized word for
        // member.
        return value.isEmpty() ? t("成员", "Member") : value.substring(0, Math.min(8, value.length()));
    }

    /**
     * The two parallel lists keep each label and its action at the same index, so the tapped index
     * picks the right action.
     */
    private void chatMenu() {
        MessengerData.Group group = selected;
        if (group == null) return;
        List<String> choices = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Sync and profile need an active group; invitation and request tools also require
        // ownership.
        if (group.active) {
            menuItem(choices, actions, t("立即同步", "Sync now"), () -> sync(true));
            menuItem(choices, actions, t("编辑群内资料", "Edit group profile"), this::profileDialog);
        }
        if (group.owner && group.active) {
            menuItem(choices, actions, t("邀请新成员", "Invite members"), this::inviteDialog);
            menuItem(choices, actions, t("管理邀请", "Manage invitations"), this::inviteHistory);
            menuItem(choices, actions, t("入群申请", "Join requests"), this::inbox);
        }
        // The toggle is always offered; flipping it re-arms the timer, and pulse itself checks the
        // setting on each tick.
        menuItem(choices, actions, data.automatic()
                        ? t("暂停自动同步", "Pause automatic sync")
                        : t("开启自动同步", "Turn on automatic sync"), () -> {
            data.automatic(!data.automatic());
            schedulePulse();
            showStatus(data.automatic() ? t("自动同步已开启。", "Automatic sync is on.")
                    : t("已暂停自动同步。", "Automatic sync paused."));
        });
        menuItem(choices, actions, t("旧版文件操作", "Manual file options"), () -> legacy(null));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(group.title)
                .setItems(choices.toArray(new String[0]), (value, index) -> {
                    // The menu is dismissed first so the chosen action may show its own dialog.
                    value.dismiss();
                    actions.get(index).run();
                }).setNegativeButton(t("关闭", "Close"), null).create();
        show(dialog);
    }

    private static void menuItem(List<String> labels, List<Runnable> actions, String label, Runnable action) {
        labels.add(label);
        actions.add(action);
    }

    /**
     * Group creation: the name field is placed above the profile fields, and relay settings stay
     * hidden until the toggle is tapped.
     */
    private void createDialog() {
        // An empty avatar string means no picture.
        ProfileForm form = new ProfileForm("");
        EditText name = input(t("群名称", "Group name"), false);
        form.body.addView(name, 0);
        EditText relays = input(t("每行一个中继地址", "One relay per line"), false);
        relays.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Prefilled with MessengerData.DEFAULT_RELAYS, one per line.
        relays.setText(TextUtils.join("\n", MessengerData.DEFAULT_RELAYS));
        relays.setVisibility(View.GONE);
        form.body.addView(action(t("中继设置", "Relay settings"), false, () -> relays.setVisibility(
                relays.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE)));
        form.body.addView(relays);
        form.dialog = formDialog(t("新建群聊", "New group"), form.body, t("创建", "Create"), () -> {
            String title = name.getText().toString().trim();
            String nickname = MessengerData.nickname(form.nickname.getText().toString());
            // The title needs 1 to 80 code points, so an emoji counts once; MessengerData.nickname
            // returns null for an invalid nickname.
            if (title.isEmpty() || title.codePointCount(0, title.length()) > 80 || nickname == null) {
                form.error.setText(t("请填写群名称和 1–32 个字符的昵称。",
                        "Enter a group name and a nickname of 1–32 characters."));
                return;
            }
            List<String> relayUrls = new ArrayList<>();
            // Splits on any whitespace and drops blanks and repeats while keeping order: "a\nb a"
            // gives [a, b].
            for (String value : relays.getText().toString().split("\\s+"))
                if (!value.isEmpty() && !relayUrls.contains(value)) relayUrls.add(value);
            // Between 1 and 8 distinct relays are accepted.
            if (relayUrls.isEmpty() || relayUrls.size() > 8) {
                form.error.setText(t("请选择 1–8 个中继。", "Enter 1–8 relays."));
                return;
            }
            // The form closes before the operation starts; on success the new group is added and
            // opened.
            dismissModal();
            work(t("正在创建群聊…", "Creating group…"), t("暂时无法创建群聊。", "Could not create the group."),
                    () -> data.create(title, nickname, form.avatar, relayUrls), created -> {
                        put(created);
                        choose(created);
                    });
        });
    }

    /**
     * The link field is marked sensitive, so its text is neither saved with view state nor offered
     * to autofill.
     */
    private void joinDialog() {
        LinearLayout body = dialogBody();
        TextView help = label(t("打开群主私下发给你的邀请链接。",
                "Open the invitation link the owner shared with you."), 15, MUTED);
        body.addView(help);
        EditText link = input(t("粘贴邀请链接", "Paste invitation link"), true);
        link.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        link.setSingleLine(false);
        link.setMaxLines(3);
        // Pasted input is capped at 128 × 1024 characters.
        link.setFilters(new InputFilter[] {new InputFilter.LengthFilter(128 * 1024)});
        TextView error = label("", 13, MUTED);
        body.addView(link);
        body.addView(error);
        body.addView(action(t("使用文件或二维码图片", "Use a file or QR image"), false, () -> {
            dismissModal();
            legacy(null);
        }));
        // reportInvalid is false on the automatic path, so half-typed links do not show an error;
        // a valid link closes the dialog and starts the invitation.
        Consumer<Boolean> submit = reportInvalid -> {
            String value = link.getText().toString();
            InvitationLink parsed;
            try {
                parsed = InvitationLink.parse(value);
            } catch (IllegalArgumentException exception) {
                if (reportInvalid) error.setText(t("请输入有效的 PDCN 邀请链接。",
                        "Enter a valid PDCN invitation link."));
                return;
            }
            dismissModal();
            startInvitation(value, parsed);
        };
        AlertDialog dialog = formDialog(t("加入群聊", "Join a group"), body, t("继续", "Continue"),
                () -> submit.accept(true));
        // A token unique to this dialog, so each edit cancels only its own pending check and
        // leaves the poll alone.
        Object token = new Object();
        // A pasted link is opened automatically once typing settles.
        watch(link, value -> {
            // Each edit clears the error and cancels the previous check; only text containing the
            // invite marker schedules a new one.
            timer.removeCallbacksAndMessages(token);
            error.setText("");
            if (!value.contains("#pdcn-invite=")) return;
            // The check runs 300 ms after the last edit.
            timer.postAtTime(() -> {
                // Still requires a resumed, idle activity, this same dialog shown and the text
                // unchanged before opening it.
                if (resumed && !busy && modal == dialog && value.contentEquals(link.getText()))
                    submit.accept(false);
            }, token, SystemClock.uptimeMillis() + 300);
        });
    }

    /**
     * Links carrying both a group name and an embedded issuer are verified with preview and then
     * asked for a nickname; others go to the file workflow.
     */
    private void startInvitation(String encoded, InvitationLink link) {
        if (link.groupName() != null && link.embeddedIssuer() != null) {
            work(t("正在核对邀请…", "Verifying invitation…"),
                    t("无法核对这份邀请。", "Could not verify this invitation."),
                    () -> data.preview(link), title -> showNickname(link, title));
        } else {
            show(new AlertDialog.Builder(this)
                    .setTitle(t("旧版邀请", "Older invitation"))
                    .setMessage(t("此链接需要通过文件方式核对邀请者和完成入群。",
                            "This link uses the file workflow to verify its inviter and finish joining."))
                    .setPositiveButton(t("继续", "Continue"), (value, which) -> {
                        value.dismiss();
                        // The raw link is forwarded as plain shared text, the same form legacy()
                        // copies from incoming SEND intents.
                        Intent legacy = new Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, encoded);
                        legacy(legacy);
                    }).setNegativeButton(t("取消", "Cancel"), null).create());
        }
    }

    private void showNickname(InvitationLink link, String title) {
        ProfileForm form = new ProfileForm("");
        TextView note = label(t("此昵称和头像仅用于这个群聊。", "This name and picture are only for this group."),
                14, MUTED);
        form.body.addView(note, 0);
        // The title returned by preview becomes the dialog title; on success the new group is
        // stored and opened.
        form.dialog = formDialog(title, form.body, t("申请加入", "Request to join"), () -> {
            String nickname = MessengerData.nickname(form.nickname.getText().toString());
            if (nickname == null) {
                form.error.setText(t("请填写 1–32 个字符的昵称。", "Enter a nickname of 1–32 characters."));
                return;
            }
            dismissModal();
            work(t("正在准备入群申请…", "Preparing request…"), t("无法申请加入。", "Could not request to join."),
                    () -> data.apply(link, nickname, form.avatar), group -> {
                        put(group);
                        choose(group);
                    });
        });
    }

    /**
     * Only assisted groups that are not yet active, not departed and not in a terminal state are
     * checked.
     */
    private void checkAdmission(boolean explicit) {
        MessengerData.Group group = selected;
        if (group == null || group.active || group.departed || !group.assisted || busy
                || admission.getOrDefault(group.scope, group.verifiedAdmission).isTerminal()) return;
        // Failure is recorded as UNAVAILABLE with no failure text; only explicit checks show
        // progress text.
        work(explicit ? t("正在查看入群进度…", "Checking join status…") : null, null,
                () -> data.advanceAdmission(group), progress -> completeAdmission(group, progress),
                () -> completeAdmission(group, MessengerData.JoinProgress.UNAVAILABLE));
    }

    /**
     * Stores the latest progress and updates the screen only when something visible changed.
     */
    private void completeAdmission(MessengerData.Group group, MessengerData.JoinProgress progress) {
        MessengerData.JoinProgress previous = admission.getOrDefault(group.scope, group.verifiedAdmission);
        // UNAVAILABLE does not overwrite EXPIRED, so the expired explanation and new-invitation
        // button stay.
        if (progress == MessengerData.JoinProgress.UNAVAILABLE
                && previous == MessengerData.JoinProgress.EXPIRED) return;
        // Stored even when another screen shows, so the group's screen is right when reopened.
        admission.put(group.scope, progress);
        if (!current(group)) return;
        // A completed join reloads groups so the now-active group replaces the pending one; other
        // changes only redraw.
        if (progress == MessengerData.JoinProgress.JOINED) loadGroups();
        else if (progress != previous) render();
    }

    private void profileDialog() {
        MessengerData.Group group = selected;
        if (group == null || !group.active) return;
        // Prefilled from the group; setting the nickname fires the watcher, which refreshes the
        // preview.
        ProfileForm form = new ProfileForm(group.avatar);
        form.nickname.setText(group.nickname);
        form.refresh();
        form.dialog = formDialog(t("编辑群内资料", "Edit group profile"), form.body,
                t("保存资料", "Save profile"), () -> {
                    String nickname = MessengerData.nickname(form.nickname.getText().toString());
                    if (nickname == null) {
                        form.error.setText(t("请填写 1–32 个字符的昵称。", "Enter a nickname of 1–32 characters."));
                        return;
                    }
                    dismissModal();
                    // Saved without progress text; the updated group replaces the old one and, if
                    // still open, is rendered.
                    work(null, t("无法保存资料。", "Could not save profile."),
                            () -> data.update(group, nickname, form.avatar), updated -> {
                                put(updated);
                                if (current(group)) {
                                    selected = updated;
                                    render();
                                }
                            });
                });
    }

    private void inviteDialog() {
        MessengerData.Group group = selected;
        if (group == null || !group.owner || !group.active || busy) return;
        // Durations in seconds, matching labels by index: 900 is 15 minutes, 3600 one hour, 86400
        // a day, 259200 three days, 604800 seven days.
        int[] durations = { 900, 3600, 86_400, 259_200, 604_800 };
        String[] labels = {
            t("15 分钟", "15 minutes"), t("1 小时", "1 hour"), t("24 小时", "24 hours"),
            t("3 天", "3 days"), t("7 天", "7 days")
        };
        LinearLayout body = dialogBody();
        TextView spinnerLabel = label(t("有效期", "Valid for"), 15, INK);
        Spinner expiry = new Spinner(this, Spinner.MODE_DROPDOWN);
        expiry.setId(View.generateViewId());
        spinnerLabel.setLabelFor(expiry.getId());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expiry.setAdapter(adapter);
        // Index 2 makes 24 hours the default.
        expiry.setSelection(2);
        expiry.setMinimumHeight(dp(48));
        body.addView(spinnerLabel);
        body.addView(expiry, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView capacityLabel = label(t("可批准人数", "People who can join"), 15, INK);
        capacityLabel.setPadding(0, dp(10), 0, dp(6));
        // Generated ids let setLabelFor tie each label to its field for accessibility.
        EditText capacity = input(t("1 到 20", "1 to 20"), false);
        capacity.setId(View.generateViewId());
        capacityLabel.setLabelFor(capacity.getId());
        capacity.setInputType(InputType.TYPE_CLASS_NUMBER);
        // At most two digits; starts at 1.
        capacity.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
        capacity.setText("1");
        body.addView(capacityLabel);
        body.addView(capacity);
        TextView review = label(t("每人提交申请后，仍需你逐一同意。",
                "Each person still needs your approval."), 13, MUTED);
        review.setPadding(0, dp(8), 0, dp(3));
        body.addView(review);
        TextView error = label("", 13, 0xff9b2626);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(error);
        formDialog(t("邀请新成员", "Invite members"), body, t("生成邀请链接", "Create invitation link"), () -> {
            String value = capacity.getText().toString().trim();
            // Unparseable text leaves 0, which the range check rejects, as it does 21 to 99: "25"
            // shows the error.
            int joins = 0;
            try {
                joins = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
            }
            if (joins < 1 || joins > 20) {
                error.setText(t("请输入 1 到 20 之间的整数。", "Enter a whole number from 1 to 20."));
                return;
            }
            // The spinner position picks the duration from the array above.
            int seconds = durations[expiry.getSelectedItemPosition()];
            dismissModal();
            int allowed = joins;
            work(t("正在生成邀请…", "Creating invitation…"), t("无法生成邀请。", "Could not create invitation."),
                    () -> data.invite(group, seconds, allowed), invite -> {
                        // The link is shown only if the group is still open.
                        if (current(group)) shareInvite(invite);
                    });
        });
    }

    /**
     * Shows expiry and usage with share and copy buttons; both recheck expiry at tap time because
     * the dialog may stay open past it.
     */
    private void shareInvite(MessengerData.IssuedInvite invite) {
        LinearLayout body = dialogBody();
        TextView details = label(inviteDetails(invite.details), 14, MUTED);
        details.setPadding(0, 0, 0, dp(10));
        body.addView(details);
        body.addView(label(t("私下分享这个链接。受邀者申请后，你会在「入群申请」中看到对方。",
                "Share this link privately. When your guest applies, you will see them in Join requests."),
                15, MUTED));
        TextView feedback = label("", 13, MUTED);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The chooser lets the user pick a target app; with no app available, the failure is
        // reported inline.
        body.addView(action(t("分享邀请链接", "Share invitation link"), true, () -> {
            if (!canShare(invite.details, feedback)) return;
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, invite.link);
            try {
                startActivity(Intent.createChooser(share, t("私下分享邀请", "Share invitation privately")));
            } catch (ActivityNotFoundException exception) {
                feedback.setText(t("没有可用的分享应用。", "No sharing app is available."));
            }
        }));
        body.addView(action(t("复制邀请链接", "Copy invitation link"), false, () -> {
            if (!canShare(invite.details, feedback)) return;
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData data = ClipData.newPlainText("PDCN", invite.link);
                // From Android 13, EXTRA_IS_SENSITIVE asks the system to hide the copied link in
                // clipboard previews.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    PersistableBundle flags = new PersistableBundle();
                    flags.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                    data.getDescription().setExtras(flags);
                }
                clipboard.setPrimaryClip(data);
                feedback.setText(t("已复制邀请链接。", "Invitation link copied."));
            }
        }));
        body.addView(feedback);
        show(new AlertDialog.Builder(this).setTitle(t("私密邀请", "Private invitation"))
                .setView(dialogScroll(body)).setNegativeButton(t("关闭", "Close"), null).create());
    }

    /**
     * expires is in seconds while currentTimeMillis is milliseconds, hence the factor of 1000; at
     * or past expiry sharing is refused with a message.
     */
    private boolean canShare(MessengerData.Invite invite, TextView feedback) {
        if (System.currentTimeMillis() < invite.expires * 1_000L) return true;
        feedback.setText(t("邀请已过期，请生成新链接。", "This invitation expired. Create a new link."));
        return false;
    }

    private String inviteDetails(MessengerData.Invite invite) {
        String expires = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT, data.english() ? Locale.ENGLISH : Locale.CHINA)
                .format(new Date(invite.expires * 1_000L));
        // Usage reads as used over limit, for example "1 / 3".
        String usage = invite.used + " / " + invite.limit;
        return t("到期 " + expires + " · 已使用 " + usage, "Expires " + expires + " · " + usage + " used");
    }

    /**
     * The invitation list is loaded in the background and shown in a dialog; only owners of active
     * groups reach it.
     */
    private void inviteHistory() {
        MessengerData.Group group = selected;
        if (group == null || !group.owner || !group.active || busy) return;
        work(t("正在读取邀请…", "Loading invitations…"), t("无法读取邀请。", "Could not load invitations."),
                () -> data.invitations(group), history -> showInviteHistory(group, history));
    }

    private void showInviteHistory(MessengerData.Group group, MessengerData.InviteHistory history) {
        if (!current(group)) return;
        LinearLayout body = dialogBody();
        if (history.invites.isEmpty()) body.addView(label(t("还没有邀请。", "No invitations yet."), 15, MUTED));
        for (MessengerData.Invite invite : history.invites) {
            LinearLayout line = row(Gravity.CENTER_VERTICAL);
            line.setPadding(0, dp(9), 0, dp(9));
            LinearLayout details = column();
            // Known status strings get their own label; any other value reads as revoked.
            String status = switch (invite.status) {
                case "active" -> t("可使用", "Active");
                case "full" -> t("名额已满", "Full");
                case "expired" -> t("已过期", "Expired");
                default -> t("已撤销", "Revoked");
            };
            TextView title = label(status + " · " + invite.id.substring(0, 8), 15, INK);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setPadding(0, 0, 0, dp(4));
            details.addView(title);
            details.addView(label(inviteDetails(invite), 13, MUTED));
            line.addView(details, weighted(1));
            // A revoke button appears only where invite.revocable allows it.
            if (invite.revocable)
                line.addView(action(t("撤销", "Revoke"), false, () -> revokeInvite(group, invite)));
            body.addView(line);
        }
        // truncated means the list holds only the most recent invitations.
        if (history.truncated)
            body.addView(label(t("仅显示最近的邀请。", "Only the latest invitations are shown."), 13, MUTED));
        show(new AlertDialog.Builder(this).setTitle(t("管理邀请", "Manage invitations"))
                .setView(dialogScroll(body))
                .setNeutralButton(t("刷新", "Refresh"), (value, which) -> {
                    value.dismiss();
                    inviteHistory();
                })
                .setNegativeButton(t("关闭", "Close"), null).create());
    }

    private void revokeInvite(MessengerData.Group group, MessengerData.Invite invite) {
        // Closes the invitation list first, so the confirmation replaces it as the modal.
        dismissModal();
        AlertDialog confirm = new AlertDialog.Builder(this)
                .setTitle(t("撤销此邀请？", "Revoke this invitation?"))
                .setMessage(t("撤销后，这个链接不能批准新的入群申请。",
                        "This link will no longer allow new approvals."))
                .setNegativeButton(t("取消", "Cancel"), null)
                .setPositiveButton(t("撤销", "Revoke"), (value, which) -> {
                    value.dismiss();
                    if (!current(group)) return;
                    // Revocation and the reload run in one background call, so the reopened list
                    // already shows the revoked state.
                    work(t("正在撤销邀请…", "Revoking invitation…"), t("无法撤销邀请。", "Could not revoke invitation."),
                            () -> {
                                data.revoke(group, invite);
                                return data.invitations(group);
                            }, history -> showInviteHistory(group, history));
                }).create();
        show(confirm);
    }

    /**
     * Pending join requests are loaded for owners of active groups and shown with an Approve
     * button each.
     */
    private void inbox() {
        MessengerData.Group group = selected;
        if (group == null || !group.owner || !group.active || busy) return;
        work(t("正在查看入群申请…", "Checking join requests…"),
                t("暂时无法查看入群申请。", "Could not check join requests."),
                () -> data.inbox(group), applications -> showInbox(group, applications));
    }

    private void showInbox(MessengerData.Group group, List<MessengerData.Application> applications) {
        if (!current(group)) return;
        LinearLayout body = dialogBody();
        if (applications.isEmpty()) body.addView(label(t("暂无新的入群申请。", "No new join requests."), 15, MUTED));
        for (MessengerData.Application application : applications) {
            // An empty nickname is shown as a generic applicant label.
            String name = application.nickname.isEmpty()
                    ? t("申请加入的成员", "Applicant") : application.nickname;
            LinearLayout line = row(Gravity.CENTER_VERTICAL);
            line.setPadding(0, dp(8), 0, dp(8));
            line.addView(avatar(name, application.id, null, 36));
            TextView label = label(name, 16, INK);
            label.setPadding(dp(9), 0, dp(5), 0);
            line.addView(label, weighted(1));
            // The displayed name is passed on for the confirmation dialog.
            line.addView(action(t("同意加入", "Approve"), true, () -> approve(group, application, name)));
            body.addView(line);
        }
        show(new AlertDialog.Builder(this).setTitle(t("入群申请", "Join requests"))
                .setView(dialogScroll(body))
                .setNeutralButton(t("刷新", "Refresh"), (value, which) -> {
                    value.dismiss();
                    inbox();
                })
                .setNegativeButton(t("关闭", "Close"), null).create());
    }

    private void approve(MessengerData.Group group, MessengerData.Application application, String name) {
        // Replaces the requests dialog with the confirmation.
        dismissModal();
        AlertDialog confirm = new AlertDialog.Builder(this)
                .setTitle(t("同意加入？", "Approve member?"))
                .setMessage(name)
                .setNegativeButton(t("取消", "Cancel"), null)
                .setPositiveButton(t("同意加入", "Approve"), (value, which) -> {
                    value.dismiss();
                    if (!current(group)) return;
                    // The boolean result separates a delivered approval from one still waiting to
                    // be delivered.
                    work(t("正在同意入群…", "Approving request…"),
                            t("无法批准这份申请。", "Could not approve this request."),
                            () -> data.approve(group, application),
                            delivered -> showStatus(delivered
                                    ? t("已同意加入。", "Member approved.")
                                    : t("已批准，正在等待投递确认。",
                                    "Approved. Waiting to deliver confirmation.")));
                }).create();
        show(confirm);
    }

    /**
     * Loads the roster for an active group; showMembers handles the result.
     */
    private void members() {
        MessengerData.Group group = selected;
        if (group == null || !group.active || busy) return;
        work(t("正在读取成员…", "Loading members…"), t("无法读取成员。", "Could not read members."),
                () -> data.members(group), roster -> showMembers(group, roster));
    }

    private void showMembers(MessengerData.Group group, JSONObject roster) {
        if (!current(group)) return;
        // A roster that reports this device as departed switches the screen the same way a sync
        // does.
        if (departed(roster.optString("self_membership"))) {
            applyHistory(group, roster, false);
            return;
        }
        JSONArray members = roster.optJSONArray("members");
        if (members == null) {
            showStatus(t("无法读取成员。", "Could not read members."));
            return;
        }
        LinearLayout body = dialogBody();
        // The English line uses the singular only for exactly one member.
        body.addView(label(t("共 " + members.length() + " 名成员", members.length() + (members.length() == 1 ? " member" : " members")), 14, MUTED));
        // Nicknames come only from cached messages, so members who have not posted a profile show
        // a shortened id.
        Map<String, String> names = namesFromHistory(group);
        for (int index = 0; index < members.length(); index++) {
            JSONObject member = members.optJSONObject(index);
            if (member == null) continue;
            String id = member.optString("member_id_hex");
            boolean local = member.optBoolean("local");
            // Your own row uses your group nickname with a marker.
            String name = local ? displayName(group) + t("（我）", " (me)") : names.getOrDefault(id, shortName(id));
            LinearLayout line = row(Gravity.CENTER_VERTICAL);
            line.setPadding(0, dp(8), 0, dp(8));
            line.addView(avatar(name, id, local ? group.avatar : null, 36));
            TextView label = label(name, 16, INK);
            label.setPadding(dp(9), 0, dp(4), 0);
            line.addView(label, weighted(1));
            // Owners can remove others only when the id is exactly 64 lowercase hex characters.
            if (group.owner && !local && id.matches("[0-9a-f]{64}"))
                line.addView(action(t("移除", "Remove"), false, () -> remove(group, id, name)));
            body.addView(line);
        }
        show(new AlertDialog.Builder(this).setTitle(t("群聊成员", "Members"))
                .setView(dialogScroll(body)).setNegativeButton(t("关闭", "Close"), null).create());
    }

    /**
     * Maps sender id to the nickname from kind 9 profile tags in the cached messages; later
     * entries in array order overwrite earlier ones.
     */
    private Map<String, String> namesFromHistory(MessengerData.Group group) {
        Map<String, String> names = new HashMap<>();
        JSONArray messages = history.get(group.scope);
        if (messages == null) return names;
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            // Invalidated messages and other kinds are skipped.
            if (message == null || message.optBoolean("invalidated") || message.optInt("kind") != 9) continue;
            JSONArray tags = message.optJSONArray("tags");
            if (tags == null) continue;
            JSONArray profile = null;
            boolean duplicateProfile = false;
            for (int tagIndex = 0; tagIndex < tags.length(); tagIndex++) {
                JSONArray tag = tags.optJSONArray(tagIndex);
                if (tag != null && "pdcn-profile-v1".equals(tag.optString(0))) {
                    // Unlike message(), the scan stops at the second profile tag; either way that
                    // message contributes no name.
                    if (profile != null) {
                        duplicateProfile = true;
                        break;
                    }
                    profile = tag;
                }
            }
            // Same acceptance rule as message(): at most 3 elements and a nickname accepted by
            // MessengerData.nickname.
            String name = profile != null && profile.length() <= 3
                    ? MessengerData.nickname(profile.optString(1)) : null;
            if (!duplicateProfile && name != null)
                names.put(message.optString("sender"), name);
        }
        return names;
    }

    /**
     * Confirmation replaces the members dialog; the outcome separates a confirmed removal from a
     * pending one.
     */
    private void remove(MessengerData.Group group, String target, String name) {
        dismissModal();
        AlertDialog confirm = new AlertDialog.Builder(this)
                .setTitle(t("移除此成员？", "Remove this member?"))
                .setMessage(name)
                .setNegativeButton(t("取消", "Cancel"), null)
                .setPositiveButton(t("移除", "Remove"), (value, which) -> {
                    value.dismiss();
                    if (!current(group)) return;
                    work(t("正在提交成员变更…", "Submitting membership change…"),
                            t("无法移除成员。", "Could not remove member."),
                            () -> data.remove(group, target),
                            outcome -> showStatus("confirmed".equals(outcome.optString("removal"))
                                    ? t("成员已移除。", "Member removed.") : t("成员移除等待确认。", "Removal is pending.")));
                }).create();
        show(confirm);
    }

    private void openIncoming() {
        // Waits while paused or busy; the intent stays pending for a later call.
        if (!resumed || busy || pendingIntent == null) return;
        Intent incoming = pendingIntent;
        // Consumed before handling so a failing intent is not retried on every call.
        pendingIntent = null;
        String action = incoming.getAction();
        String link = null;
        try {
            // VIEW carries the link as data; SEND with plain text carries it as the text extra.
            if (Intent.ACTION_VIEW.equals(action)) link = incoming.getDataString();
            else if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(incoming.getType())) {
                CharSequence text = incoming.getCharSequenceExtra(Intent.EXTRA_TEXT);
                if (text != null) link = text.toString();
            } else if (Intent.ACTION_SEND.equals(action)
                    && ("application/json".equals(incoming.getType()) || "image/png".equals(incoming.getType()))) {
                // Shared JSON or PNG files go straight to the file workflow.
                legacy(incoming);
                return;
            }
        } catch (RuntimeException exception) {
            // Any runtime exception while reading the intent drops it without a message.
            return;
        }
        // Text that InvitationLink.parse rejects is reported in the status line.
        if (link != null) {
            try {
                startInvitation(link, InvitationLink.parse(link));
            } catch (IllegalArgumentException exception) {
                showStatus(t("没有可用的 PDCN 邀请链接。", "No valid PDCN invitation link."));
            }
        }
    }

    /**
     * Opens MainActivity for the file workflow, passing the selected scope and, for a SEND intent,
     * its type and payload.
     */
    private void legacy(Intent incoming) {
        Intent intent = new Intent(this, MainActivity.class);
        if (selected != null) intent.putExtra(MainActivity.EXTRA_SCOPE, selected.scope);
        if (incoming != null && Intent.ACTION_SEND.equals(incoming.getAction())) {
            intent.setAction(Intent.ACTION_SEND);
            intent.setType(incoming.getType());
            if ("text/plain".equals(incoming.getType()))
                intent.putExtra(Intent.EXTRA_TEXT, incoming.getCharSequenceExtra(Intent.EXTRA_TEXT));
            else {
                Object stream = incoming.getParcelableExtra(Intent.EXTRA_STREAM);
                // Only content URIs go into EXTRA_STREAM and new clip data; for anything else the
                // original clip data is forwarded as is.
                if (stream instanceof Uri uri && "content".equals(uri.getScheme())) {
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setClipData(ClipData.newRawUri("PDCN", uri));
                } else intent.setClipData(incoming.getClipData());
                // Read permission lets MainActivity open the forwarded URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        startActivity(intent);
    }

    /**
     * Overload for callers that need no extra failure handling.
     */
    private <T> void work(String pending, String failure, Callable<T> operation, Consumer<T> success) {
        work(pending, failure, operation, success, () -> { });
    }

    /**
     * Runs operation on the worker thread, then on the UI thread clears busy and calls success or
     * failed; pending is shown while it runs, failure shown on error.
     */
    private <T> void work(String pending, String failure, Callable<T> operation, Consumer<T> success,
                          Runnable failed) {
        // While another operation runs the call is dropped and neither callback runs.
        if (busy) return;
        busy = true;
        updateSend();
        // Captures the status view so that, if a render replaces it meanwhile, the new screen's
        // status is not cleared.
        TextView messageView = status;
        if (pending != null) showStatus(pending);
        // LinkageError is caught together with exceptions, so a failure loading native code is
        // reported as a normal failure.
        NATIVE.execute(() -> {
            T result = null;
            Throwable error = null;
            try {
                result = operation.call();
            } catch (Exception | LinkageError exception) {
                error = exception;
            }
            T output = result;
            Throwable thrown = error;
            runOnUiThread(() -> {
                // Results that arrive after the activity is finishing or destroyed are dropped.
                if (isFinishing() || isDestroyed()) return;
                // busy is cleared before the callbacks, so they may start another operation.
                busy = false;
                updateSend();
                if (thrown == null) {
                    if (pending != null && messageView == status) showStatus("");
                    success.accept(output);
                } else {
                    // An expired-invitation failure overrides the caller's failure text.
                    if (thrown instanceof MessengerData.NativeFailure reason && reason.expired)
                        showStatus(t("邀请已过期，请向群主索取新邀请。",
                                "This invitation expired. Ask the owner for a new one."));
                    else if (failure != null) showStatus(failure);
                    failed.run();
                }
                // Runs after every operation because incoming intents wait while busy.
                openIncoming();
            });
        });
    }

    /**
     * Shows or hides the status line; an empty value hides it.
     */
    private void showStatus(String value) {
        if (status == null) return;
        status.setText(value);
        // Any click handler from an earlier status is removed.
        status.setOnClickListener(null);
        status.setClickable(false);
        // Empty text uses INVISIBLE on the chat screen to keep its reserved height, and GONE
        // elsewhere.
        status.setVisibility(value.isEmpty() ? (draft == null ? View.GONE : View.INVISIBLE) : View.VISIBLE);
    }

    /**
     * The positive button gets a null listener and is replaced after show(), so run() controls
     * when the dialog closes.
     */
    private AlertDialog formDialog(String title, LinearLayout body, String confirm, Runnable run) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(dialogScroll(body))
                .setNegativeButton(t("取消", "Cancel"), null).setPositiveButton(confirm, null).create();
        show(dialog);
        // Replaces the default listener so the dialog stays open when validation fails.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Ignored while busy, so a second tap cannot start a parallel operation.
            if (!busy) run.run();
        });
        return dialog;
    }

    private void show(AlertDialog dialog) {
        if (isFinishing() || isDestroyed()) return;
        // Showing a dialog always closes the previous one.
        dismissModal();
        modal = dialog;
        // Clears modal only if it still points at this dialog; dismissModal already cleared it,
        // and a newer dialog may have taken its place.
        dialog.setOnDismissListener(value -> {
            if (modal == dialog) modal = null;
        });
        dialog.show();
        // The dialog has its own window, so FLAG_SECURE is set on it too.
        if (dialog.getWindow() != null) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    private void dismissModal() {
        AlertDialog previous = modal;
        // Cleared before dismissing so the dismiss listener sees a mismatch and leaves modal
        // alone.
        modal = null;
        if (previous != null) previous.dismiss();
    }

    /**
     * Nickname and avatar fields shared by the create, join and profile dialogs; avatar holds the
     * encoded thumbnail, or an empty string for none.
     */
    private final class ProfileForm {
        final LinearLayout body = dialogBody();
        final EditText nickname = input(t("群内昵称", "Your name in this group"), false);
        final FrameLayout preview = new FrameLayout(MessengerActivity.this);
        final TextView error = label("", 13, MUTED);
        String avatar;
        /**
         * True while the picked image is being decoded; the picker and the positive button are
         * disabled meanwhile.
         */
        boolean reading;
        /**
         * Null until formDialog returns, so refresh() skips the button until then.
         */
        AlertDialog dialog;
        final TextView pick;
        final TextView clear;

        /**
         * Field initializers run first; pick and clear are assigned here before the first
         * refresh() uses them.
         */
        ProfileForm(String avatar) {
            this.avatar = avatar;
            body.addView(nickname);
            LinearLayout row = row(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(8), 0, dp(8));
            row.addView(preview, new LinearLayout.LayoutParams(dp(40), dp(40)));
            pick = action(t("选择头像", "Choose picture"), false, () -> choosePhoto(this));
            row.addView(pick, weighted(1));
            clear = action(t("移除", "Remove"), false, () -> {
                this.avatar = "";
                refresh();
            });
            row.addView(clear);
            body.addView(row);
            body.addView(error);
            watch(nickname, value -> refresh());
            // Draws the initial preview for the given avatar.
            refresh();
        }

        void refresh() {
            preview.removeAllViews();
            String value = nickname.getText().toString();
            // The typed nickname is both the initial and the color key, so the preview changes as
            // the user types.
            preview.addView(MessengerActivity.this.avatar(value, value, avatar, 40),
                    new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // Remove is shown only when a picture is set.
            clear.setVisibility(avatar.isEmpty() ? View.GONE : View.VISIBLE);
            pick.setEnabled(!reading);
            if (dialog != null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!reading);
        }
    }

    /**
     * Opens the system document picker for this form; ignored unless the form's dialog is showing
     * and no other pick is pending.
     */
    private void choosePhoto(ProfileForm form) {
        if (form.dialog == null || !form.dialog.isShowing() || photoTarget != null) return;
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/jpeg", "image/png", "image/webp"});
        // Set before starting so onActivityResult knows which form to fill.
        photoTarget = form;
        try {
            startActivityForResult(request, PICK_AVATAR);
        } catch (ActivityNotFoundException exception) {
            // Cleared again on failure so a later pick is allowed.
            photoTarget = null;
            form.error.setText(t("找不到图片选择器。", "No image picker is available."));
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Other request codes are left to the superclass.
        if (request != PICK_AVATAR) return;
        ProfileForm form = photoTarget;
        // Cleared for every result, cancelled ones too, so the next pick is allowed.
        photoTarget = null;
        if (form == null || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri source = data.getData();
        // The form is locked before decoding starts.
        form.reading = true;
        form.refresh();
        // Decoding shares the worker thread with work(), so it waits behind any running operation
        // without setting busy.
        NATIVE.execute(() -> {
            boolean ok = true;
            String encoded = null;
            try {
                encoded = MessengerAvatar.thumbnail(getContentResolver(), source);
            } catch (Exception exception) {
                ok = false;
            }
            String thumbnail = encoded;
            boolean decoded = ok;
            runOnUiThread(() -> {
                // A result for a closed dialog is discarded.
                if (form.dialog == null || !form.dialog.isShowing()) return;
                form.reading = false;
                if (decoded) {
                    form.error.setText("");
                    form.avatar = thumbnail;
                    form.refresh();
                } else {
                    form.error.setText(t("请选择 10 MB 以下的 JPG、PNG 或 WebP 图片。",
                            "Choose a JPG, PNG or WebP image under 10 MB."));
                    form.refresh();
                }
            });
        });
    }

    /**
     * Wraps a dialog body so long content scrolls.
     */
    private ScrollView dialogScroll(LinearLayout body) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        return scroll;
    }

    /**
     * Common padding for every dialog body.
     */
    private LinearLayout dialogBody() {
        LinearLayout body = column();
        body.setPadding(dp(22), dp(10), dp(22), dp(8));
        return body;
    }

    /**
     * Starts hidden; the polite live region makes accessibility services read new status text
     * without interrupting.
     */
    private TextView statusView() {
        TextView view = label("", 13, MUTED);
        view.setPadding(dp(16), dp(1), dp(16), dp(6));
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        view.setVisibility(View.GONE);
        return view;
    }

    /**
     * Only afterTextChanged is used; it reports the full text after each edit.
     */
    private void watch(EditText field, Consumer<String> action) {
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable value) {
                action.accept(value.toString());
            }
        });
    }

    /**
     * Shared text field style; single-line unless the caller changes it.
     */
    private EditText input(String hint, boolean sensitive) {
        EditText field = new EditText(this);
        field.setTextSize(16);
        field.setTextColor(INK);
        field.setHintTextColor(MUTED);
        field.setHint(hint);
        field.setBackground(box(0xffffffff, 12, LINE));
        field.setPadding(dp(12), dp(10), dp(12), dp(10));
        field.setMinHeight(dp(46));
        field.setSingleLine(true);
        // Sensitive fields keep their text out of saved view state and autofill.
        if (sensitive) {
            field.setSaveEnabled(false);
            field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        return field;
    }

    /**
     * Circle of size dp in a color derived from key, showing the decoded image or, when image
     * gives no bitmap, the initial of name.
     */
    private View avatar(String name, String key, String image, int size) {
        FrameLayout circle = new FrameLayout(this);
        int pixels = dp(size);
        circle.setLayoutParams(new LinearLayout.LayoutParams(pixels, pixels));
        // A corner radius of size dp is at least half the side, so the box is fully round.
        circle.setBackground(box(MessengerAvatar.color(key), size, 0));
        // Clips the image to the round background.
        circle.setClipToOutline(true);
        Bitmap bitmap = MessengerAvatar.render(image);
        if (bitmap != null) {
            ImageView view = new ImageView(this);
            view.setImageBitmap(bitmap);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            circle.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        } else {
            // The initial's size follows the circle: size 44 gives 21sp.
            TextView label = label(MessengerAvatar.initial(name), size / 2 - 1, ACCENT);
            label.setTypeface(Typeface.DEFAULT_BOLD);
            label.setGravity(Gravity.CENTER);
            circle.addView(label, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        return circle;
    }

    /**
     * Text-based button; filled uses the accent background with white text, otherwise transparent
     * with a thin border.
     */
    private TextView action(String text, boolean filled, Runnable action) {
        TextView view = label(text, 14, filled ? 0xffffffff : ACCENT);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(44));
        view.setPadding(dp(10), dp(6), dp(10), dp(6));
        // A fill of 0 is fully transparent.
        view.setBackground(box(filled ? ACCENT : 0, 12, filled ? 0 : LINE));
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(value -> action.run());
        // Announced as a button by accessibility services.
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                                                          AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Button");
            }
        });
        return view;
    }

    private TextView label(String text, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        // Without font padding, text sits tight in its box and sizes stay predictable.
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * A stroke of 0 means no border, so a fully transparent border cannot be requested.
     */
    private GradientDrawable box(int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        // Border width is always 1dp.
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Horizontal layout whose children align by the given gravity.
     */
    private LinearLayout row(int alignment) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(alignment);
        return layout;
    }

    /**
     * Width 0 with a weight shares the row's leftover space among weighted children.
     */
    private LinearLayout.LayoutParams weighted(float weight) {
        return new LinearLayout.LayoutParams(0, WRAP_CONTENT, weight);
    }

    /**
     * Converts dp to pixels and rounds: at density 2.75, 7dp is 19.25 and becomes 19 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

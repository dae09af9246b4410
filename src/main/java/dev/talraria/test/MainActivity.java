/*
 * Builds a single-screen Android UI in code for joining a private group and chatting in it, and
 * sends every group operation to a native command runner that takes a JSON array of arguments and
 * returns JSON. Button handlers read input on the UI thread, then `work` runs the blocking part on
 * one shared single-thread executor and posts the result back only if the group name is unchanged
 * and the activity is still alive. Counters (group, invite-interaction, welcome-lifecycle, share,
 * history-expansion revisions) and identity tokens (auto-sync generation, group-picker and members
 * requests) are captured before async work and compared afterwards, so stale results are dropped.
 * Joining runs from an invitation file, link or QR image, through generating and exporting a join
 * request, to importing a Welcome file. Sync, send and read then act per group, with drafts,
 * history limits, relay snapshots and join-ack states kept in per-group maps.
 */
package dev.talraria.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Runs all UI and state changes on the main thread. The fields marked volatile are the ones that
 * worker-thread lambdas also read to decide whether their result is still wanted.
 */
public final class MainActivity extends Activity {
  /**
   * Extra read from the launching intent in onCreate. A valid value becomes the initial group name
   * on a fresh launch, and it also stops the saved last-active group from being restored over it.
   */
  static final String EXTRA_SCOPE = "dev.talraria.test.manual.SCOPE";
  private static final String DEFAULT_GROUP = "android-test";
  /**
   * File names inside the per-group exchange directory. The ticket file holds an imported
   * invitation and the request file holds the generated join request. While either exists,
   * decodeInvitationImage refuses to read a new QR invitation for that group.
   */
  private static final String TICKET_FILE = "invitation.json";
  private static final String REQUEST_FILE = "pdcn-request.json";
  /**
   * 1 MiB (1024 × 1024 bytes). copyArtifact accepts exactly this many bytes and throws on the
   * first read that pushes the running total past it.
   */
  private static final int ARTIFACT_LIMIT = 1_048_576;
  /**
   * Serves as both the default history limit and the size of each "load more" step. With the
   * maximum of 120, a group goes 30 → 60 → 90 → 120, so it allows three expansions.
   */
  private static final int HISTORY_STEP = 30;
  private static final int MAX_HISTORY_LIMIT = 120;
  /**
   * Only lowercase hex digits match. readMembers also requires an even length, so "0a1b" passes
   * while "0a1" or "0A1B" fails.
   */
  private static final Pattern GROUP_ID_HEX = Pattern.compile("[0-9a-f]+");
  /**
   * A member id must be exactly 64 lowercase hex characters.
   */
  private static final Pattern MEMBER_ID_HEX = Pattern.compile("[0-9a-f]{64}");
  /**
   * Each tick reschedules itself before it tries to sync. A tick that is skipped because the
   * screen is busy therefore still leads to another attempt 30 s later.
   */
  private static final long AUTO_SYNC_INTERVAL_MS = 30_000L;
  private static final String HISTORY_DENIED = "你的身份已不在这个群。";
  private static final String SHARE_REQUEST_LABEL = "分享已导出的入群请求";
  /**
   * sharedDocumentUri masks an incoming share's flags with these four flags and accepts it only
   * when the result is exactly the read grant. A share that also grants write, persistable or
   * prefix access is rejected.
   */
  private static final int URI_GRANT_FLAGS =
      Intent.FLAG_GRANT_READ_URI_PERMISSION
          | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
          | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
          | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
  private static final String SHARED_WELCOME_NOTICE =
      "已接收分享的 Welcome。请选择本机群组，再点「导入分享的 Welcome」核验并入群。";
  private static final String SHARED_WELCOME_UNAVAILABLE = "分享的 Welcome 已无法读取。请重新分享或手动选择文件。";
  private static final String JOINED_NOTICE = "已入群。请同步群聊，向群主发送入群回执。";
  private static final String HISTORY_EXPANDING = "正在读取更多本机消息…";
  private static final String INVITE_QR_READING = "正在读取图片中的邀请二维码…";
  private static final String INVITE_QR_OCCUPIED =
      "此群已有待处理的邀请或入群请求。请先完成当前流程，或使用另一个本机群组。";
  private static final String INVITE_QR_UNAVAILABLE = "无法从图片读取 PDCN 邀请二维码。";
  private static final String SHARED_INVITATION_IMAGE_UNAVAILABLE =
      "分享的二维码图片已无法读取。请重新分享图片，或手动选择图片。";
  private static final String SHARED_INVITATION_IMAGE_NOTICE =
      "已接收分享的 PNG 图片。请选择本机群组，再点「读取分享的二维码」。";
  private static final String SHARED_LINK_NOTICE =
      "已填入分享的邀请链接。请选择本机群组，再点「加载邀请链接」。";
  private static final String HISTORY_UNAVAILABLE = "无法读取本机消息。";
  /**
   * These request codes are passed to startActivityForResult and also stored in pickerAction,
   * where 0 means no picker is pending. onActivityResult matches on both.
   */
  private static final int OPEN_TICKET = 1;
  private static final int SAVE_REQUEST = 2;
  private static final int OPEN_WELCOME = 3;
  private static final int OPEN_INVITE_QR = 4;
  /**
   * One static worker shared by every instance of the activity, so it outlives recreation. Tasks
   * run strictly in submission order: a slow native command delays every later load, sync or file
   * operation queued behind it.
   */
  private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

  /**
   * Reassigned several times in onCreate. The field/button/text helpers append to whatever
   * container it holds at that moment. After onCreate it stays on the scrolling container, which
   * historyTextTop measures against.
   */
  private LinearLayout content;
  private ScrollView scroll;
  private EditText group;
  private EditText invitationLink;
  private EditText issuer;
  private EditText relays;
  private EditText draft;
  private TextView status;
  private TextView messages;
  private TextView joinAckStatus;
  private Button sendButton;
  private Button readMessagesButton;
  private Button autoSyncButton;
  private Button membersButton;
  private Button loadMoreMessagesButton;
  private Button shareRequestButton;
  private LinearLayout sharedWelcomeSection;
  private Button importSharedWelcomeButton;
  private Button cancelSharedWelcomeButton;
  private LinearLayout sharedInvitationImageSection;
  private Button readSharedInvitationImageButton;
  private Button cancelSharedInvitationImageButton;

  /**
   * Holds every EditText and Button made through the helpers. setBusy enables or disables all of
   * them at once.
   */
  private final List<View> controls = new ArrayList<>();
  private final Handler autoSyncHandler = new Handler(Looper.getMainLooper());
  /**
   * A single Runnable instance, so that removeCallbacks in scheduleAutoSyncTick and
   * invalidateAutoSync removes the tick that was posted earlier.
   */
  private final Runnable autoSyncTick = this::runAutoSyncTick;
  /**
   * True while a work() task or a document picker is outstanding. Most entry points return early
   * while it is set.
   */
  private boolean busy;
  /**
   * Incremented on every edit of the group field. Async work captures it and discards its result
   * if the value has moved, which means the user switched groups meanwhile.
   */
  private long groupRevision;
  /**
   * Bumped in onPause. A Welcome import captures it at start, and presentWelcomeResult drops any
   * result whose captured value no longer matches.
   */
  private long welcomeLifecycleRevision;
  /**
   * Describes the pending document picker: its request code, the group it was opened for, and the
   * groupRevision at that time. A revision of -1 marks a picker restored after recreation whose
   * group had changed before the save.
   */
  private int pickerAction;
  private String pickerGroup;
  private long pickerGroupRevision;
  /**
   * Set only after the request is exported to a content URI for the then-current group. It drives
   * visibility of the share button and is cleared whenever the file at that URI may have changed.
   */
  private ExportedRequest exportedRequest;
  /**
   * Bumped on group change, pause and destroy. A share verification that started under an older
   * value is abandoned without opening the chooser.
   */
  private volatile long requestShareGeneration;
  /**
   * Content URI of a Welcome file received by share and waiting for the user to pick a group and
   * import it. Non-null shows the shared-Welcome buttons.
   */
  private Uri stagedWelcomeUri;
  private volatile long sharedWelcomeGeneration;
  private Uri stagedInvitationImageUri;
  /**
   * Non-null while a QR-image read is in progress, from opening the picker or tapping the
   * shared-image button until finishInvitationImage or cancelInvitationImage.
   */
  private volatile InvitationImageSelection invitationImageSelection;
  /**
   * Bumped by any edit to the invite fields or the draft, by section toggles and by staging or
   * cancelling shares. QR reads and Welcome presentations captured under an older value are
   * dropped.
   */
  private volatile long inviteInteractionRevision;
  private Button inviteSectionToggle;
  private LinearLayout inviteSection;
  /**
   * Once the user has toggled the section or typed in an invite field, restoring the last-active
   * group no longer collapses the invite section.
   */
  private boolean inviteSectionInteracted;
  private boolean activityResumed;
  /**
   * Work that finished while the activity was paused and must be shown or started in onResume.
   * onActivityResult runs before onResume, so picker results often land here.
   */
  private Runnable pendingWelcomePresentation;
  private Runnable pendingInvitationImageRead;
  private String autoSyncGroup;
  /**
   * Identity token for auto-sync. invalidateAutoSync replaces it with a new object, and
   * commandIfCurrent compares it by reference, so a sync already running for an older token stops
   * at its next check.
   */
  private volatile Object autoSyncGeneration = new Object();
  /**
   * Set while showDraft writes the draft field from code, so the draft watcher does not treat that
   * write as a user edit and store it back into drafts.
   */
  private boolean renderingDraft;
  /**
   * Latest relay snapshot per group, plus the groups whose last sync failed or reported no relay
   * data. showRelayStatus describes the current group from both.
   */
  private final Map<String, RelayStatusSnapshot> relaySnapshots = new HashMap<>();
  private final Set<String> unavailableRelaySnapshots = new HashSet<>();
  /**
   * Group whose draft the message field currently shows. It is null when the group name is
   * invalid.
   */
  private String draftGroup;
  private final Map<String, Draft> drafts = new HashMap<>();
  /**
   * Per-group history limit. It is stored only after a successful expansion and falls back to
   * HISTORY_STEP.
   */
  private final Map<String, Integer> historyLimits = new HashMap<>();
  /**
   * Groups in which the local identity was reported removed or left. recordWelcomeAccepted is the
   * only place that removes an entry.
   */
  private final Set<String> departedGroups = new HashSet<>();
  private final Map<String, JoinAckState> joinAcks = new HashMap<>();
  /**
   * Persists the last group used, under the no-backup files directory. The directory is supplied
   * lazily because the activity context is not ready when fields are initialised.
   */
  private final LastActiveGroup lastActiveGroup =
      new LastActiveGroup(this::getNoBackupFilesDir);
  /**
   * Set while the last-active group is being loaded on the worker. Any user action that picks or
   * uses a group clears it, so the late restore does not overwrite the user's choice.
   */
  private boolean restoreGroupPending;
  /**
   * Set by any edit of the invite fields and cleared only when a join request is prepared with
   * those fields unchanged. While set with issuer or relays filled, finishWelcomeHandoff leaves
   * the invite section open.
   */
  private boolean inviteDetailsPending;
  /**
   * Marks that the user is on the link path. prepareRequest then requires a link loaded for the
   * same group instead of falling back to an imported ticket file.
   */
  private boolean linkSelected;
  /**
   * True when the link field was filled from a share or a QR image rather than typed. A group
   * change keeps such a link, so the user can choose a group and then load it.
   */
  private boolean sharedInvitationPending;
  /**
   * Parsed invitation and the group it was loaded for. prepareRequest uses it only when that group
   * is the current one.
   */
  private InvitationLink loadedLink;
  private String loadedLinkGroup;
  /**
   * Identity token of a group-list load in flight. Clearing it makes the worker's answer be
   * ignored.
   */
  private Object localGroupPickerRequest;
  private AlertDialog localGroupPickerDialog;
  private volatile Object membersRequest;
  private AlertDialog membersDialog;
  private AlertDialog relayStatusDialog;
  /**
   * Bumped for each "load more" and by invalidateHistoryExpansion. A worker or pre-draw callback
   * holding an older value does nothing.
   */
  private volatile long historyExpansionRevision;
  /**
   * The history currently shown, kept with message offsets so an expansion can keep the same
   * message on screen.
   */
  private HistoryText visibleHistory;
  /**
   * Status text to put back if a history expansion is abandoned while the "expanding" message is
   * still showing.
   */
  private CharSequence previousHistoryStatus;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // FLAG_SECURE keeps the window content out of screenshots and non-secure displays. The dialogs
    // below set the same flag on their own windows.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setFitsSystemWindows(true);

    // This first container sits above the scroll view and receives only the heading and status
    // line, so the status stays visible while the rest scrolls.
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(20), 0, dp(20), dp(12));
    root.addView(content);

    heading("PDCN 手机联测", 24);
    status = text("请先导入邀请文件或加载群主私下交给你的邀请链接。", 15);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    // From here on, content is the scrolling container. It is focusable in touch mode, so focus
    // can rest on it instead of a field, and restoreLastActiveGroup treats "content is focused" as
    // "the user has not moved into a field".
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(20), 0, dp(20), dp(24));
    content.setFocusableInTouchMode(true);
    scroll.addView(content);
    root.addView(scroll, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);

    group = field("本机群组名称", "小写字母、数字或连字符", 1, false);
    // The group text is set here, before the group watcher is attached further down. This first
    // value therefore does not bump groupRevision or trigger the group-change side effects.
    String initialGroup = getIntent().getStringExtra(EXTRA_SCOPE);
    boolean externalGroup = LastActiveGroup.isValid(initialGroup);
    group.setText(
        savedInstanceState == null
            ? (externalGroup ? initialGroup : DEFAULT_GROUP)
            : savedInstanceState.getString("group", DEFAULT_GROUP));
    button("选择本机群组", this::openLocalGroupPicker);
    inviteSectionToggle = button("收起邀请与入群", this::toggleInviteSection);
    // The helpers add to content, so content is pointed at the collapsible invite section, then at
    // the nested shared-image section, back to the invite section, then at the shared-Welcome
    // section, and finally restored so the chat controls land after the invite section.
    LinearLayout previousContent = content;
    inviteSection = new LinearLayout(this);
    inviteSection.setOrientation(LinearLayout.VERTICAL);
    previousContent.addView(inviteSection);
    content = inviteSection;
    button("导入邀请文件", () -> pickForCurrentGroup(OPEN_TICKET));
    button("从图片读取邀请二维码", this::pickInvitationImage);
    sharedInvitationImageSection = new LinearLayout(this);
    sharedInvitationImageSection.setOrientation(LinearLayout.VERTICAL);
    inviteSection.addView(sharedInvitationImageSection);
    content = sharedInvitationImageSection;
    readSharedInvitationImageButton =
        button("读取分享的二维码", this::readSharedInvitationImage);
    cancelSharedInvitationImageButton =
        button("取消分享的二维码图片", this::cancelSharedInvitationImage);
    content = inviteSection;
    invitationLink = field("邀请链接", "粘贴完整的 PDCN 邀请链接", 1, false);
    invitationLink.setInputType(
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    button("加载邀请链接", this::loadInvitationLink);
    issuer = field("邀请者公钥", "填写已另行核对的公钥", 1, false);
    relays = field("中继地址", "每行填一个 wss:// 地址", 2, false);
    button("生成并导出入群请求", this::prepareRequest);
    button("重新导出入群请求", this::reexportRequest);
    shareRequestButton = button(SHARE_REQUEST_LABEL, this::shareExportedRequest);
    button("导入 Welcome 并入群", () -> pickForCurrentGroup(OPEN_WELCOME));
    sharedWelcomeSection = new LinearLayout(this);
    sharedWelcomeSection.setOrientation(LinearLayout.VERTICAL);
    inviteSection.addView(sharedWelcomeSection);
    content = sharedWelcomeSection;
    importSharedWelcomeButton = button("导入分享的 Welcome", this::importSharedWelcome);
    cancelSharedWelcomeButton = button("取消分享的 Welcome", this::cancelSharedWelcome);
    content = previousContent;

    heading("群聊", 19);
    button("同步群聊", this::sync);
    readMessagesButton = button("读取本机消息", this::readMessages);
    joinAckStatus = text("", 14);
    joinAckStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    autoSyncButton = button("开启自动同步", this::toggleAutoSync);
    button("中继状态", this::showRelayStatus);
    draft = field("消息", "写一条测试消息", 2, true);
    sendButton = button("发送消息", this::send);
    membersButton = button("本机成员", this::openMembers);
    loadMoreMessagesButton = button("读取更多本机消息", this::loadMoreMessages);
    messages = text("", 16);
    messages.setTextIsSelectable(true);

    // On every change the draft watcher closes the group picker. It closes the members dialog only
    // for user edits, because showDraft also changes the text.
    draft.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            cancelLocalGroupPicker();
            if (!renderingDraft) {
              cancelMembers();
            }
          }

          @Override
          public void afterTextChanged(Editable editable) {
            if (renderingDraft) {
              return;
            }
            // User edits are stored per group as a new Draft object. send compares Draft identity
            // to tell whether the text was edited after submission.
            inviteInteractionRevision++;
            // Without a valid, non-departed group there is nowhere to keep a draft. Typed text is
            // wiped through showDraft, which sets renderingDraft, so this watcher returns at once
            // on the nested change.
            if (draftGroup == null || departedGroups.contains(draftGroup)) {
              if (editable.length() > 0) {
                showDraft(null);
              }
              return;
            }
            // An emptied field removes the group's draft instead of storing an empty one.
            if (editable.length() == 0) {
              drafts.remove(draftGroup);
            } else {
              drafts.put(draftGroup, new Draft(editable.toString()));
            }
          }
        });
    // draftGroup starts null, so this first bind always shows the stored draft (none yet) and
    // refreshes the chat controls for the initial group.
    bindDraft(normalizedGroup(group.getText()));

    // One watcher shared by the link, issuer and relay fields. Any edit counts as invite
    // interaction, so pending QR reads and Welcome presentations become stale and open dialogs
    // close.
    TextWatcher inviteFieldWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        inviteSectionInteracted = true;
        inviteInteractionRevision++;
        inviteDetailsPending = true;
        cancelLocalGroupPicker();
        cancelMembers();
        cancelInvitationImage();
      }

      @Override
      public void afterTextChanged(Editable editable) {}
    };
    for (EditText field : Arrays.asList(invitationLink, issuer, relays)) {
      field.addTextChangedListener(inviteFieldWatcher);
    }
    // Every change to the link clears sharedInvitationPending, which is why stageInvitationLink
    // sets that flag after writing the text. Typing over a loaded link discards the parsed link
    // and the fields filled from it.
    invitationLink.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        sharedInvitationPending = false;
        if (sequence.length() > 0 && loadedLink != null) {
          loadedLink = null;
          loadedLinkGroup = null;
          issuer.setText("");
          relays.setText("");
          status.setText("请加载新输入的邀请链接。");
        }
      }

      @Override
      public void afterTextChanged(Editable editable) {}
    });

    // A group switch invalidates everything tied to the old group: the history expansion, the QR
    // read, share and Welcome generations, open dialogs, a stale exported request and auto-sync.
    // It then shows the new group's draft and clears the history view.
    group.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            groupRevision++;
            invalidateHistoryExpansion();
            cancelInvitationImage();
            requestShareGeneration++;
            sharedWelcomeGeneration++;
            cancelLocalGroupPicker();
            cancelMembers();
            String scope = normalizedGroup(s);
            if (exportedRequest != null && !exportedRequest.scope.equals(scope)) {
              exportedRequest = null;
            }
            String previousDraftGroup = draftGroup;
            if (autoSyncGroup != null && !autoSyncGroup.equals(scope)) {
              stopAutoSync();
            }
            bindDraft(scope);
            showHistory(null);
            if (relayStatusDialog != null) {
              relayStatusDialog.dismiss();
            }
            // On the link path a typed link is dropped because it was loaded for the previous
            // group. A shared or QR-derived link is kept so it can be loaded for the newly chosen
            // group. Issuer and relays are always cleared.
            if (linkSelected || invitationLink.length() > 0) {
              linkSelected = true;
              if (!sharedInvitationPending) {
                forgetInvitationLink();
              }
              issuer.setText("");
              relays.setText("");
              status.setText(
                  sharedInvitationPending
                      ? SHARED_LINK_NOTICE
                      : "已切换本机群组，请重新加载邀请链接或导入邀请文件。");
            } else {
              status.setText(
                  stagedInvitationImageUri == null
                      ? "请为当前本机群组选择操作。"
                      : SHARED_INVITATION_IMAGE_NOTICE);
            }
            // Switching into a group already known as departed shows the departure notice, and
            // also opens the invite section so the user can rejoin. The previous-group check keeps
            // a re-entry of the same name from reopening it.
            if (showDepartureIfKnown(scope) && !Objects.equals(previousDraftGroup, scope)) {
              setInviteSectionExpanded(true);
            }
          }

          @Override
          public void afterTextChanged(Editable s) {}
        });

    // Restores picker state so onActivityResult can still match the result after recreation.
    // groupRevision is still 0 here, so "current" maps to 0 and "not current" to -1, which never
    // equals a real revision.
    if (savedInstanceState != null) {
      pickerAction = savedInstanceState.getInt("picker-action", 0);
      pickerGroup = savedInstanceState.getString("picker-group");
      pickerGroupRevision =
          savedInstanceState.getBoolean("picker-selection-current", true)
              ? groupRevision
              : -1L;
      linkSelected = savedInstanceState.getBoolean("link-selected", false);
      setInviteSectionExpanded(
          pickerAction != 0
              || linkSelected
              || savedInstanceState.getBoolean("invite-expanded", true));
      // While a restored picker is pending, the screen stays busy until its result arrives.
      if (pickerAction != 0) {
        setBusy(true);
        status.setText("等待选择文件…");
      } else if (linkSelected) {
        status.setText("请重新加载邀请链接或导入邀请文件。");
      }
    }
    // Focus is put on the container, not a field. This keeps the keyboard closed and satisfies the
    // focus check in restoreLastActiveGroup.
    content.requestFocus();
    // A recreated activity gets the same intent back. It is passed as not fresh, so the share is
    // not staged a second time.
    handleIncomingShare(getIntent(), savedInstanceState == null);
    // The last-active group is restored only on a fresh launch where nothing else has chosen a
    // group or staged shared content.
    if (savedInstanceState == null
        && !externalGroup
        && !sharedInvitationPending
        && stagedWelcomeUri == null
        && stagedInvitationImageUri == null) {
      restoreLastActiveGroup();
    }
  }

  private void toggleInviteSection() {
    inviteSectionInteracted = true;
    inviteInteractionRevision++;
    // Flips the section by its current visibility and marks the section as user-controlled, so a
    // later group restore does not collapse it.
    setInviteSectionExpanded(inviteSection.getVisibility() != View.VISIBLE);
  }

  /**
   * No-op when the visibility already matches, so callers may ask to expand or collapse freely.
   */
  private void setInviteSectionExpanded(boolean expanded) {
    int visibility = expanded ? View.VISIBLE : View.GONE;
    if (inviteSection.getVisibility() == visibility) {
      return;
    }
    // Before a section with a focused field is hidden, focus moves to the container and the
    // keyboard is dismissed. The window token is read before focus moves.
    if (!expanded) {
      View focused = inviteSection.findFocus();
      if (focused != null) {
        IBinder token = focused.getWindowToken();
        content.requestFocus();
        InputMethodManager input = getSystemService(InputMethodManager.class);
        if (input != null && token != null) {
          input.hideSoftInputFromWindow(token, 0);
        }
      }
    }
    inviteSection.setVisibility(visibility);
    inviteSectionToggle.setText(expanded ? "收起邀请与入群" : "展开邀请与入群");
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleIncomingShare(intent, true);
  }

  /**
   * Stages at most one shared item (PNG image, Welcome JSON or invitation text) and only when the
   * screen is idle with no invite work in progress. Any other share is dropped.
   */
  private void handleIncomingShare(Intent intent, boolean freshIntent) {
    if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) {
      return;
    }
    try {
      // The finally block below still runs on this early return. A share that arrives while the
      // screen is busy is therefore discarded and cleared, not queued.
      if (!freshIntent
          || isFinishing()
          || isDestroyed()
          || busy
          || pickerAction != 0
          || localGroupPickerRequest != null
          || localGroupPickerDialog != null
          || relayStatusDialog != null
          || membersRequest != null
          || membersDialog != null
          || loadedLink != null
          || invitationLink.length() != 0
          || stagedWelcomeUri != null
          || stagedInvitationImageUri != null) {
        return;
      }
      // A PNG is staged only when no link, issuer, relays or Welcome are in use and no QR read is
      // running. Otherwise it is ignored without a message.
      if ("image/png".equals(intent.getType())) {
        if (invitationInputsAvailable() && invitationImageSelection == null) {
          stageSharedInvitationImage(intent);
        }
        return;
      }
      // A shared Welcome is only staged here. Importing waits until the user has chosen the group
      // and taps the shared-Welcome button.
      if ("application/json".equals(intent.getType())) {
        Uri uri = sharedDocumentUri(intent);
        if (uri == null) {
          status.setText("无法接收分享的 Welcome。请分享一个可读取的 Welcome JSON 文件。");
          return;
        }
        restoreGroupPending = false;
        stagedWelcomeUri = uri;
        sharedWelcomeGeneration++;
        inviteInteractionRevision++;
        setInviteSectionExpanded(true);
        updateSharedWelcomeControls();
        status.setText(SHARED_WELCOME_NOTICE);
        return;
      }
      // Any type other than the two above reaches this point. sharedInvitationText returns null
      // unless the type is text/plain and the text parses as an invitation link.
      String invitation = sharedInvitationText(intent);
      if (invitation == null) {
        status.setText("未能填入分享内容。请分享完整的 PDCN 邀请链接。");
        return;
      }
      stageInvitationLink(invitation, SHARED_LINK_NOTICE);
    } finally {
      // Strips the extras, clip data, data and type and resets the action to MAIN. Neither
      // getIntent() after recreation nor this call again can process the same share twice.
      intent.replaceExtras((Bundle) null);
      intent.setClipData(null);
      intent.setDataAndType(null, null);
      intent.setAction(Intent.ACTION_MAIN);
    }
  }

  /**
   * The link text is written before the flags are set, because the link watcher clears
   * sharedInvitationPending on every change.
   */
  private void stageInvitationLink(String invitation, String notice) {
    restoreGroupPending = false;
    setInviteSectionExpanded(true);
    invitationLink.setText(invitation);
    sharedInvitationPending = true;
    linkSelected = true;
    status.setText(notice);
  }

  /**
   * Only records the image URI and shows its buttons. The image is read later, after a group is
   * chosen, through readSharedInvitationImage.
   */
  private void stageSharedInvitationImage(Intent intent) {
    Uri uri = sharedDocumentUri(intent);
    if (uri == null) {
      status.setText("无法接收分享的二维码图片。请分享一张可读取的 PNG 图片。");
      return;
    }
    restoreGroupPending = false;
    stagedInvitationImageUri = uri;
    inviteInteractionRevision++;
    setInviteSectionExpanded(true);
    updateSharedInvitationImageControls();
    status.setText(SHARED_INVITATION_IMAGE_NOTICE);
  }

  /**
   * Accepts only a single content URI passed in EXTRA_STREAM with exactly the read grant, no data
   * URI and no text or HTML extras. Any clip data must hold that same URI and nothing else. The
   * grant is then checked for this process. A RuntimeException from reading the intent means
   * rejection.
   */
  private Uri sharedDocumentUri(Intent intent) {
    try {
      if ((intent.getFlags() & URI_GRANT_FLAGS) != Intent.FLAG_GRANT_READ_URI_PERMISSION
          || intent.getData() != null
          || intent.hasExtra(Intent.EXTRA_TEXT)
          || intent.hasExtra(Intent.EXTRA_HTML_TEXT)) {
        return null;
      }
      Parcelable value = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (!(value instanceof Uri)) {
        return null;
      }
      Uri uri = (Uri) value;
      String authority = uri.getAuthority();
      if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
          || authority == null
          || authority.isEmpty()) {
        return null;
      }
      ClipData clip = intent.getClipData();
      if (clip != null) {
        if (clip.getItemCount() != 1) {
          return null;
        }
        ClipData.Item item = clip.getItemAt(0);
        if (!uri.equals(item.getUri())
            || item.getText() != null
            || item.getHtmlText() != null
            || item.getIntent() != null) {
          return null;
        }
      }
      return hasSharedReadPermission(uri) ? uri : null;
    } catch (RuntimeException invalidIntent) {
      return null;
    }
  }

  /**
   * Checks whether this process currently holds read permission for the URI. The worker calls it
   * again right before reading, because a granted URI can stop being readable while it waits.
   */
  private boolean hasSharedReadPermission(Uri uri) {
    return checkUriPermission(
            uri,
            android.os.Process.myPid(),
            android.os.Process.myUid(),
            Intent.FLAG_GRANT_READ_URI_PERMISSION)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Accepts plain text up to 131,072 characters with no stream, data or HTML. Any clip data must
   * be one text item equal to the extra. The text must parse as an invitation link, since a parse
   * failure (a RuntimeException) yields null.
   */
  private static String sharedInvitationText(Intent intent) {
    if (!"text/plain".equals(intent.getType())) {
      return null;
    }
    try {
      if (intent.getData() != null
          || intent.hasExtra(Intent.EXTRA_STREAM)
          || intent.hasExtra(Intent.EXTRA_HTML_TEXT)) {
        return null;
      }
      CharSequence extra = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
      if (extra == null || extra.length() > 131_072) {
        return null;
      }
      String value = extra.toString();
      ClipData clip = intent.getClipData();
      if (clip != null) {
        if (clip.getItemCount() != 1) {
          return null;
        }
        ClipData.Item item = clip.getItemAt(0);
        CharSequence itemText = item.getText();
        if (item.getUri() != null
            || item.getIntent() != null
            || item.getHtmlText() != null
            || itemText == null
            || itemText.length() > 131_072
            || !value.contentEquals(itemText)) {
          return null;
        }
      }
      InvitationLink.parse(value);
      return value;
    } catch (RuntimeException invalidIntent) {
      return null;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Many controls are enabled only while resumed, so they are refreshed here. Deferred Welcome
    // results and image reads queued while paused run next, and auto-sync restarts.
    activityResumed = true;
    updateAutoSyncControl();
    updateShareRequestControl();
    updateSharedWelcomeControls();
    updateSharedInvitationImageControls();
    updateMembersControl();
    updateHistoryControl();
    // Each deferred task is read and cleared before it runs, so it runs once even if it queues
    // itself again.
    Runnable presentation = pendingWelcomePresentation;
    pendingWelcomePresentation = null;
    if (presentation != null) {
      presentation.run();
    }
    Runnable imageRead = pendingInvitationImageRead;
    pendingInvitationImageRead = null;
    if (imageRead != null) {
      imageRead.run();
    }
    scheduleAutoSyncTick();
  }

  @Override
  protected void onPause() {
    activityResumed = false;
    // Opening the image picker pauses this activity, so an image selection survives a pause only
    // while its picker is the pending one. Any other pause cancels it.
    if (pickerAction != OPEN_INVITE_QR) {
      cancelInvitationImage();
    }
    // A pause abandons history expansion, Welcome presentations, share checks and auto-sync ticks.
    // Controls are refreshed because activityResumed is now false.
    invalidateHistoryExpansion();
    welcomeLifecycleRevision++;
    pendingWelcomePresentation = null;
    requestShareGeneration++;
    sharedWelcomeGeneration++;
    invalidateAutoSync();
    updateAutoSyncControl();
    updateShareRequestControl();
    updateSharedWelcomeControls();
    updateSharedInvitationImageControls();
    cancelLocalGroupPicker();
    cancelMembers();
    updateHistoryControl();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Clears every staged URI, exported request, pending presentation and dialog, so work that
    // finishes later finds nothing to act on.
    activityResumed = false;
    cancelInvitationImage();
    historyExpansionRevision++;
    pendingWelcomePresentation = null;
    requestShareGeneration++;
    sharedWelcomeGeneration++;
    exportedRequest = null;
    stagedWelcomeUri = null;
    stagedInvitationImageUri = null;
    stopAutoSync();
    cancelLocalGroupPicker();
    cancelMembers();
    if (relayStatusDialog != null) {
      relayStatusDialog.dismiss();
    }
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("group", group.getText().toString());
    // An image-picker request is never saved: the selection it needs lives only in memory. After
    // recreation its result arrives with pickerAction 0 and onActivityResult ignores it.
    boolean imagePicking = pickerAction == OPEN_INVITE_QR;
    outState.putInt("picker-action", imagePicking ? 0 : pickerAction);
    outState.putString("picker-group", imagePicking ? null : pickerGroup);
    outState.putBoolean(
        "picker-selection-current", !imagePicking && pickerGroupRevision == groupRevision);
    // Link path state is saved, but the link text itself is not, because fields have state saving
    // disabled. After recreation the user is asked to reload the link.
    outState.putBoolean(
        "link-selected", linkSelected || invitationLink.length() > 0);
    outState.putBoolean("invite-expanded", inviteSection.getVisibility() == View.VISIBLE);
  }

  /**
   * Loads the saved group on the worker, then applies it only if nothing has happened meanwhile:
   * restore still pending, same group revision, no picker, focus still on the container, and every
   * invite field and the draft empty.
   */
  private void restoreLastActiveGroup() {
    long revision = groupRevision;
    restoreGroupPending = true;
    WORKER.execute(
        () -> {
          String stored = lastActiveGroup.load();
          runOnUiThread(
              () -> {
                boolean stillPending = restoreGroupPending;
                restoreGroupPending = false;
                if (!stillPending
                    || stored == null
                    || isFinishing()
                    || isDestroyed()
                    || revision != groupRevision
                    || pickerAction != 0
                    || !content.isFocused()
                    || invitationLink.length() != 0
                    || issuer.length() != 0
                    || relays.length() != 0
                    || draft.length() != 0) {
                  return;
                }
                // Setting the text runs the full group-change path. The invite section is
                // collapsed afterwards unless the user has already toggled it.
                group.setText(stored);
                if (!inviteSectionInteracted) {
                  setInviteSectionExpanded(false);
                }
                status.setText("已恢复上次使用的本机群组。可读取本机消息。");
              });
        });
  }

  /**
   * Fetches the saved group names on the worker and shows them in a dialog. The request token and
   * group revision are captured so an answer is dropped if the picker was cancelled or the group
   * changed.
   */
  private void openLocalGroupPicker() {
    long revision = groupRevision;
    if (!canUseLocalGroupPicker(revision)
        || localGroupPickerRequest != null
        || localGroupPickerDialog != null) {
      return;
    }
    cancelMembers();
    restoreGroupPending = false;
    Object request = new Object();
    localGroupPickerRequest = request;
    WORKER.execute(
        () -> {
          String[] groups;
          try {
            groups = readLocalGroupAliases();
          } catch (Exception | LinkageError localGroupFailure) {
            groups = null;
          }
          final String[] availableGroups = groups;
          onLiveUiThread(() -> showLocalGroupPicker(request, revision, availableGroups));
        });
  }

  /**
   * Runs the list command under DEFAULT_GROUP. If any entry is missing, not a string or not a
   * valid group name, the whole list is rejected with an IOException.
   */
  private String[] readLocalGroupAliases() throws Exception {
    JSONObject report = (JSONObject) command(DEFAULT_GROUP, "list-local-groups");
    JSONArray groups = report.optJSONArray("groups");
    if (groups == null) {
      throw new IOException();
    }
    String[] values = new String[groups.length()];
    for (int index = 0; index < values.length; index++) {
      Object alias = groups.opt(index);
      if (!(alias instanceof String) || !LastActiveGroup.isValid((String) alias)) {
        throw new IOException();
      }
      values[index] = (String) alias;
    }
    return values;
  }

  private void showLocalGroupPicker(
      Object request, long revision, String[] aliases) {
    // Only the request that is still registered may show a dialog. The token is cleared first, so
    // a later tap can start a new request.
    if (localGroupPickerRequest != request) {
      return;
    }
    localGroupPickerRequest = null;
    if (!canUseLocalGroupPicker(revision)) {
      return;
    }
    AlertDialog.Builder builder =
        new AlertDialog.Builder(this).setTitle("选择本机群组");
    if (aliases == null) {
      builder.setMessage("无法读取本机群组。");
    } else if (aliases.length == 0) {
      builder.setMessage("没有已保存的本机群组。");
    } else {
      builder.setItems(
          aliases,
          (dialog, which) -> {
            // A tap counts only if this dialog is still the registered one and the screen state
            // still allows picking. An unchanged name is not set again, so it does not bump the
            // group revision.
            if (localGroupPickerDialog != dialog
                || !canUseLocalGroupPicker(revision)) {
              return;
            }
            String selected = aliases[which];
            if (!selected.equals(normalizedGroup(group.getText()))) {
              group.setText(selected);
            }
          });
    }
    AlertDialog dialog =
        builder.setPositiveButton("关闭", null).create();
    Window window = dialog.getWindow();
    if (window != null) {
      window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
    // The dismiss listener clears the field only when it still refers to this dialog, so it cannot
    // wipe a newer dialog registered after it.
    dialog.setOnDismissListener(
        ignored -> {
          if (localGroupPickerDialog == dialog) {
            localGroupPickerDialog = null;
          }
        });
    localGroupPickerDialog = dialog;
    dialog.show();
  }

  private boolean canUseLocalGroupPicker(long revision) {
    return activityResumed
        && !isFinishing()
        && !isDestroyed()
        && !busy
        && pickerAction == 0
        && groupRevision == revision;
  }

  /**
   * Both fields are nulled before dismissing, so the dismiss listener sees a different dialog and
   * leaves them alone.
   */
  private void cancelLocalGroupPicker() {
    localGroupPickerRequest = null;
    AlertDialog dialog = localGroupPickerDialog;
    localGroupPickerDialog = null;
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  private void pickForCurrentGroup(int action) {
    String scope = currentGroup();
    if (scope == null) {
      return;
    }
    openPicker(action, scope);
  }

  /**
   * SAVE_REQUEST opens a create-document picker for JSON named after REQUEST_FILE. OPEN_INVITE_QR
   * opens local images only. The other actions open any file type. The action doubles as the
   * request code.
   */
  private void openPicker(int action, String scope) {
    setInviteSectionExpanded(true);
    Intent intent =
        new Intent(
            action == SAVE_REQUEST
                ? Intent.ACTION_CREATE_DOCUMENT
                : Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType(
        action == SAVE_REQUEST
            ? "application/json"
            : action == OPEN_INVITE_QR ? "image/*" : "*/*");
    if (action == SAVE_REQUEST) {
      intent.putExtra(Intent.EXTRA_TITLE, REQUEST_FILE);
    } else if (action == OPEN_INVITE_QR) {
      intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
    }
    // Picker state is recorded before launching, so a result delivered after recreation still
    // matches it.
    pickerAction = action;
    pickerGroup = scope;
    pickerGroupRevision = groupRevision;
    setBusy(true);
    status.setText("等待选择文件…");
    try {
      startActivityForResult(intent, action);
    } catch (ActivityNotFoundException noDocumentPicker) {
      clearPicker();
      if (action == OPEN_INVITE_QR) {
        cancelInvitationImage();
      }
      status.setText("手机没有可用的系统文件选择器。");
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Ignores results that do not match the pending picker, such as an image result after
    // recreation, where pickerAction was saved as 0.
    if (requestCode != pickerAction || pickerGroup == null) {
      return;
    }
    String scope = pickerGroup;
    // The result is current only if the group was not switched since the picker opened and the
    // bound draft group is still that group. For example, a restored picker with revision -1 is
    // never current.
    boolean currentRequest =
        pickerGroupRevision == groupRevision && scope.equals(draftGroup);
    // The picker is cleared before dispatch, so the work started below can set busy again.
    clearPicker();
    Uri uri = data == null ? null : data.getData();
    if (requestCode == OPEN_INVITE_QR) {
      receiveInvitationImage(resultCode, uri);
    } else if (resultCode != RESULT_OK || uri == null) {
      // A cancelled ticket pick always reports. A cancelled save or Welcome pick reports only when
      // still current, so it does not overwrite the status of another group.
      if (currentRequest || requestCode == OPEN_TICKET) {
        status.setText(
            requestCode == SAVE_REQUEST
                ? "已保留入群请求，可再次选择导出。"
                : "已取消选择文件。");
      }
    } else if (requestCode == OPEN_TICKET) {
      importTicket(scope, uri);
    } else if (requestCode == SAVE_REQUEST) {
      exportRequest(scope, uri, currentRequest);
    } else if (requestCode == OPEN_WELCOME) {
      importWelcome(scope, uri, null, currentRequest);
    }
  }

  /**
   * Requires an idle screen and a valid group. Refuses with INVITE_QR_OCCUPIED when invite fields
   * are in use or a shared image is already staged. The current status is saved so a cancelled
   * read can restore it.
   */
  private void pickInvitationImage() {
    if (!activityResumed
        || busy
        || pickerAction != 0
        || localGroupPickerRequest != null
        || localGroupPickerDialog != null
        || membersRequest != null
        || membersDialog != null
        || relayStatusDialog != null) {
      return;
    }
    String scope = currentGroup();
    if (scope == null) {
      return;
    }
    if (!invitationInputsAvailable() || stagedInvitationImageUri != null) {
      status.setText(INVITE_QR_OCCUPIED);
      return;
    }
    invitationImageSelection =
        new InvitationImageSelection(
            scope,
            groupRevision,
            inviteInteractionRevision,
            status.getText(),
            null);
    openPicker(OPEN_INVITE_QR, scope);
  }

  /**
   * Reads the staged shared image directly, without a picker. The selection keeps the URI so later
   * checks can tell whether it is still the staged one.
   */
  private void readSharedInvitationImage() {
    Uri uri = stagedInvitationImageUri;
    if (uri == null
        || !activityResumed
        || busy
        || pickerAction != 0
        || localGroupPickerRequest != null
        || localGroupPickerDialog != null
        || membersRequest != null
        || membersDialog != null
        || relayStatusDialog != null) {
      return;
    }
    String scope = currentGroup();
    if (scope == null) {
      return;
    }
    if (!invitationInputsAvailable()) {
      status.setText(INVITE_QR_OCCUPIED);
      return;
    }
    InvitationImageSelection selection =
        new InvitationImageSelection(
            scope,
            groupRevision,
            inviteInteractionRevision,
            status.getText(),
            uri);
    invitationImageSelection = selection;
    readInvitationImage(selection, uri);
  }

  /**
   * Ignored while busy or picking, because a read or picker may still refer to the staged URI.
   */
  private void cancelSharedInvitationImage() {
    if (stagedInvitationImageUri == null || busy || pickerAction != 0) {
      return;
    }
    clearSharedInvitationImage();
    status.setText("已取消分享的二维码图片。");
  }

  private void clearSharedInvitationImage() {
    stagedInvitationImageUri = null;
    inviteInteractionRevision++;
    updateSharedInvitationImageControls();
  }

  /**
   * True only when no link is loaded or typed, no Welcome is staged, and issuer and relays are
   * empty. This is the precondition for reading a QR invitation.
   */
  private boolean invitationInputsAvailable() {
    return loadedLink == null
        && stagedWelcomeUri == null
        && invitationLink.length() == 0
        && issuer.length() == 0
        && relays.length() == 0;
  }

  /**
   * A selection stays current while it is the registered one, no invite interaction has happened,
   * the activity is alive, the group and its revision are unchanged, no picker is pending and the
   * invite inputs are still free. For a shared image, the staged URI must still be the same
   * object.
   */
  private boolean isCurrentInvitationImage(InvitationImageSelection selection) {
    return selection != null
        && isInvitationImageWorkCurrent(selection)
        && !isFinishing()
        && !isDestroyed()
        && selection.scope.equals(draftGroup)
        && pickerAction == 0
        && selection.scopeRevision == groupRevision
        && invitationInputsAvailable()
        && (selection.sharedUri == null || selection.sharedUri == stagedInvitationImageUri);
  }

  /**
   * Called from onActivityResult, often before onResume. Only content URIs with an authority are
   * read, and reading waits for onResume if the activity is not yet resumed.
   */
  private void receiveInvitationImage(int resultCode, Uri uri) {
    InvitationImageSelection selection = invitationImageSelection;
    if (!isCurrentInvitationImage(selection)) {
      cancelInvitationImage();
      return;
    }
    if (resultCode != RESULT_OK || uri == null) {
      cancelInvitationImage();
      status.setText("已取消选择图片。");
      return;
    }
    if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
        || uri.getAuthority() == null
        || uri.getAuthority().isEmpty()) {
      cancelInvitationImage();
      status.setText(INVITE_QR_UNAVAILABLE);
      return;
    }
    if (activityResumed) {
      readInvitationImage(selection, uri);
    } else {
      pendingInvitationImageRead = () -> readInvitationImage(selection, uri);
    }
  }

  /**
   * Re-checks everything because a deferred read may run long after the pick. A stale request
   * cancels its own selection only when that selection is still the registered one.
   */
  private void readInvitationImage(InvitationImageSelection selection, Uri uri) {
    if (!activityResumed || busy || !isCurrentInvitationImage(selection)) {
      if (invitationImageSelection == selection) {
        cancelInvitationImage();
      }
      return;
    }
    work(
        selection.scope,
        INVITE_QR_READING,
        () -> decodeInvitationImage(selection, uri),
        invitation -> finishInvitationImage(selection, invitation, false),
        () -> finishInvitationImage(selection, null, true));
  }

  private boolean isInvitationImageWorkCurrent(InvitationImageSelection selection) {
    return selection == invitationImageSelection
        && selection.editorRevision == inviteInteractionRevision;
  }

  /**
   * Runs on the worker. Null means "don't fill a link", and finishInvitationImage shows that as
   * occupied when the selection is still current. The image is not read if this group already has
   * a ticket or request file.
   */
  private String decodeInvitationImage(InvitationImageSelection selection, Uri uri)
      throws IOException {
    if (!isInvitationImageWorkCurrent(selection)) {
      return null;
    }
    Path directory =
        getNoBackupFilesDir()
            .getCanonicalFile()
            .toPath()
            .resolve("exchange")
            .resolve(selection.scope);
    if (Files.notExists(directory.resolve(TICKET_FILE), LinkOption.NOFOLLOW_LINKS)
        && Files.notExists(directory.resolve(REQUEST_FILE), LinkOption.NOFOLLOW_LINKS)) {
      // Selection and shared-URI permission are checked before opening, after opening and after
      // decoding, so work that went stale midway returns nothing.
      if (!canReadInvitationImage(selection)) {
        return null;
      }
      try (InputStream input = getContentResolver().openInputStream(uri)) {
        if (!canReadInvitationImage(selection)) {
          return null;
        }
        String invitation = InvitationQrImage.read(input);
        return canReadInvitationImage(selection) ? invitation : null;
      } catch (SecurityException unreadableSharedImage) {
        if (selection.sharedUri == null) {
          throw unreadableSharedImage;
        }
        onLiveUiThread(() -> showUnavailableSharedInvitationImage(selection));
      }
    }
    return null;
  }

  private boolean canReadInvitationImage(InvitationImageSelection selection) {
    if (!isInvitationImageWorkCurrent(selection)) {
      return false;
    }
    // Picked images carry no shared URI and need no permission check. A shared image whose grant
    // is gone triggers the unavailable notice.
    if (selection.sharedUri == null || hasSharedReadPermission(selection.sharedUri)) {
      return true;
    }
    onLiveUiThread(() -> showUnavailableSharedInvitationImage(selection));
    return false;
  }

  private void showUnavailableSharedInvitationImage(InvitationImageSelection selection) {
    if (activityResumed && isCurrentInvitationImage(selection)) {
      cancelInvitationImage();
      clearSharedInvitationImage();
      status.setText(SHARED_INVITATION_IMAGE_UNAVAILABLE);
    }
  }

  /**
   * Decides whether the result is current before cancelling, because cancelling clears
   * invitationImageSelection, which the currency check depends on.
   */
  private void finishInvitationImage(
      InvitationImageSelection selection, String invitation, boolean unreadable) {
    boolean current = activityResumed && isCurrentInvitationImage(selection);
    if (selection == invitationImageSelection) {
      cancelInvitationImage();
    }
    if (!current) {
      return;
    }
    if (unreadable) {
      status.setText(INVITE_QR_UNAVAILABLE);
    } else if (invitation == null) {
      status.setText(INVITE_QR_OCCUPIED);
    } else {
      // A staged shared image is consumed once its link is filled in. Staging the link then
      // expands the section and marks the link as shared, so a group change keeps it.
      if (selection.sharedUri != null) {
        clearSharedInvitationImage();
      }
      stageInvitationLink(invitation, "已填入图片中的邀请链接。请点「加载邀请链接」，再另行核对邀请者公钥。");
    }
  }

  /**
   * Clears the selection and any deferred read. The status saved before the read is restored only
   * if the status still shows the reading or waiting text, so a newer message is not overwritten.
   */
  private void cancelInvitationImage() {
    InvitationImageSelection selection = invitationImageSelection;
    invitationImageSelection = null;
    pendingInvitationImageRead = null;
    if (selection != null
        && (pickerAction == 0 || pickerAction == OPEN_INVITE_QR)
        && (INVITE_QR_READING.contentEquals(status.getText())
            || "等待选择文件…".contentEquals(status.getText()))) {
      status.setText(selection.previousStatus);
    }
  }

  private void clearPicker() {
    pickerAction = 0;
    pickerGroup = null;
    setBusy(false);
  }

  /**
   * The flags and parsed link are cleared before the text, so the link watcher sees no loaded link
   * and leaves the status untouched.
   */
  private void forgetInvitationLink() {
    sharedInvitationPending = false;
    loadedLink = null;
    loadedLinkGroup = null;
    invitationLink.setText("");
  }

  private void loadInvitationLink() {
    String scope = currentGroup();
    if (scope == null) {
      return;
    }
    // The raw text is read before forgetInvitationLink empties the field. On a parse error the
    // field stays empty and the exception's message becomes the status.
    String rawLink = invitationLink.getText().toString();
    linkSelected = true;
    forgetInvitationLink();
    issuer.setText("");
    relays.setText("");
    try {
      loadedLink = InvitationLink.parse(rawLink);
    } catch (IllegalArgumentException invalidLink) {
      status.setText(invalidLink.getMessage());
      return;
    }
    loadedLinkGroup = scope;
    // Relays are prefilled from the link. The issuer is left blank for the user to fill with a key
    // checked elsewhere.
    relays.setText(String.join("\n", loadedLink.relays));
    status.setText("邀请链接已加载。请填写已另行核对的邀请者公钥，再生成入群请求。");
  }

  /**
   * Copies the chosen file into a private temp file, then atomically renames it over any previous
   * ticket. The finally delete removes the temp copy only if the move failed, because after a move
   * it no longer exists.
   */
  private void importTicket(String scope, Uri uri) {
    work(
        scope,
        "正在导入邀请…",
        "无法读取邀请文件。",
        () -> {
          Path directory = exchangeDirectory(scope);
          // Once a join request exists for this name, a new ticket is refused, so the request and
          // ticket cannot come from different invitations.
          if (Files.isRegularFile(directory.resolve(REQUEST_FILE))) {
            throw new DisplayFailure("该名称已有入群请求。要使用新邀请，请换一个本机群组名称。");
          }
          Path incoming = importDocument(directory, uri);
          try {
            Files.move(
                incoming,
                directory.resolve(TICKET_FILE),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
          } finally {
            Files.deleteIfExists(incoming);
          }
          return "邀请已导入。请填写已核对的邀请者公钥和中继地址，再导出入群请求。";
        },
        message -> {
          // Importing a ticket file leaves the link path, so any typed or loaded link and the
          // fields it filled are cleared.
          if (linkSelected || invitationLink.length() > 0) {
            forgetInvitationLink();
            issuer.setText("");
            relays.setText("");
          }
          linkSelected = false;
          status.setText(message);
        });
  }

  /**
   * Generates the join request through the native command from either a loaded link or an imported
   * ticket, then opens the save picker. An existing request is not regenerated on the ticket path
   * but is offered for export again.
   */
  private void prepareRequest() {
    String scope = currentGroup();
    if (scope == null) {
      return;
    }
    if (invitationLink.length() > 0) {
      status.setText("请先加载输入的邀请链接。");
      return;
    }
    // A loaded link counts only for the group it was loaded under. On the link path with no
    // matching link, generation is refused.
    InvitationLink link = scope.equals(loadedLinkGroup) ? loadedLink : null;
    if (linkSelected && link == null) {
      status.setText("请先为此群组加载有效的邀请链接，或导入邀请文件。");
      return;
    }
    String inviter = issuer.getText().toString().trim();
    String allRelays = relays.getText().toString().trim();
    // Captured so that success clears inviteDetailsPending only if the invite fields were not
    // edited while the command ran.
    long interactionSnapshot = inviteInteractionRevision;
    Callable<Boolean> prepare =
        () -> {
          Path directory = exchangeDirectory(scope);
          Path request = directory.resolve(REQUEST_FILE);
          // On the link path an existing request is an error. On the ticket path the callable
          // returns false and the existing request is exported again.
          if (Files.isRegularFile(request)) {
            if (link != null) {
              throw new DisplayFailure("此名称已有入群请求。请另选本机群组名称，或重新导出原请求。");
            }
            return false;
          }
          Path ticket = directory.resolve(TICKET_FILE);
          if (link == null && !Files.isRegularFile(ticket)) {
            throw new DisplayFailure("请先导入邀请文件或加载邀请链接。");
          }
          if (inviter.isEmpty() || allRelays.isEmpty()) {
            throw new DisplayFailure("请填写已核对的邀请者公钥和中继地址。");
          }
          Path ticketForCommand = ticket;
          // The link's ticket text is written to a private temp file for the command. The finally
          // below deletes it whether the command succeeds or fails.
          if (link != null) {
            ticketForCommand = privateArtifact(directory, "link-invitation-");
          }
          try {
            if (link != null) {
              Files.write(ticketForCommand, link.ticket.getBytes(StandardCharsets.UTF_8));
            }
            List<String> arguments = new ArrayList<>(
                Arrays.asList(
                    "prepare-private-join",
                    "--invite",
                    ticketForCommand.toString(),
                    "--issuer",
                    inviter));
            for (String relay : allRelays.split("\\s+")) {
              arguments.add("--relay");
              arguments.add(relay);
            }
            arguments.add("--output");
            arguments.add(request.toString());
            command(scope, arguments.toArray(new String[0]));
            // The command's success alone is not enough: the request file must exist afterwards.
            if (!Files.isRegularFile(request)) {
              throw new IOException();
            }
            // After a successful ticket-based generation the ticket is removed. Only the request
            // remains, and importTicket refuses new tickets from then on.
            if (link == null) {
              Files.deleteIfExists(
                  directory.resolve(TICKET_FILE));
            }
            return true;
          } finally {
            if (link != null) {
              Files.deleteIfExists(ticketForCommand);
            }
          }
        };
    work(
        scope,
        "正在生成入群请求…",
        "无法生成入群请求。请核对邀请、公钥和中继地址。",
        prepare,
        ready -> {
          boolean inputsUnchanged = interactionSnapshot == inviteInteractionRevision;
          if (link != null) {
            forgetInvitationLink();
            linkSelected = false;
          }
          if (ready && inputsUnchanged) {
            inviteDetailsPending = false;
          }
          // finishWork has already cleared busy. openPicker sets it again for the save picker.
          openPicker(SAVE_REQUEST, scope);
        });
  }

  private void reexportRequest() {
    String scope = currentGroup();
    if (scope == null) {
      return;
    }
    work(
        scope,
        "正在读取入群请求…",
        "无法读取本机入群请求。",
        () -> {
          Path request = exchangeDirectory(scope).resolve(REQUEST_FILE);
          if (!Files.isRegularFile(request)) {
            throw new DisplayFailure("此本机群组还没有已生成的入群请求。");
          }
          return scope;
        },
        readyScope -> openPicker(SAVE_REQUEST, readyScope));
  }

  /**
   * Copies the request to the chosen URI. When the export is current and the URI is a content URI,
   * it hashes the bytes while copying so a later share can check the file is unchanged.
   */
  private void exportRequest(String scope, Uri uri, boolean currentRequest) {
    // Saving over the URI of the previous export changes that file, so its recorded size and hash
    // are discarded first.
    if (exportedRequest != null && exportedRequest.uri.equals(uri)) {
      exportedRequest = null;
      updateShareRequestControl();
    }
    String authority = uri.getAuthority();
    boolean shareableUri =
        currentRequest
            && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
            && authority != null
            && !authority.isEmpty();
    work(
        scope,
        currentRequest ? "正在导出入群请求…" : null,
        "无法保存文件。入群请求仍在本机，可再次导出。",
        () -> {
          Path request = exchangeDirectory(scope).resolve(REQUEST_FILE);
          // DigestInputStream feeds every byte read into the SHA-256 digest, so the fingerprint
          // covers exactly the bytes written. "wt" opens the target truncated, so a longer earlier
          // file leaves no trailing bytes.
          MessageDigest digest = shareableUri ? MessageDigest.getInstance("SHA-256") : null;
          try (InputStream input = Files.newInputStream(request);
              OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
            if (output == null) {
              throw new IOException();
            }
            InputStream source =
                digest == null ? input : new DigestInputStream(input, digest);
            int length = copyArtifact(source, output);
            // A non-shareable or empty export records nothing, and the share button stays hidden.
            return digest == null || length <= 0
                ? null
                : new ExportedRequest(scope, uri, length, digest.digest());
          }
        },
        exported -> {
          if (currentRequest) {
            exportedRequest = exported;
            updateShareRequestControl();
          }
          status.setText("入群请求已保存。请把文件私下发回群主。");
        });
  }

  /**
   * Before sharing, re-reads the exported URI on the worker and compares size and hash. The
   * chooser opens only if the group, share generation and idle state are unchanged when the check
   * returns.
   */
  private void shareExportedRequest() {
    if (!activityResumed || busy || pickerAction != 0) {
      return;
    }
    String scope = currentGroup();
    ExportedRequest request = exportedRequest;
    if (request == null || !request.scope.equals(scope)) {
      return;
    }
    long shareGeneration = requestShareGeneration;
    work(
        scope,
        null,
        () ->
            requestShareGeneration == shareGeneration
                ? isUnchangedRequest(request)
                : null,
        unchanged -> {
          // Null means the generation changed before the check ran. A different exportedRequest
          // means a newer export replaced it. Neither case changes the status.
          if (exportedRequest != request || unchanged == null) {
            return;
          }
          if (!unchanged) {
            forgetUnshareableRequest(request);
          } else if (activityResumed
              && requestShareGeneration == shareGeneration
              && pickerAction == 0) {
            openRequestShareChooser(request);
          }
        },
        () -> forgetUnshareableRequest(request));
  }

  /**
   * Reads the URI in 8 KiB chunks and stops as soon as more bytes than recorded arrive. It then
   * requires the exact size and a matching SHA-256, compared with MessageDigest.isEqual.
   */
  private boolean isUnchangedRequest(ExportedRequest request) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = getContentResolver().openInputStream(request.uri)) {
      if (input == null) {
        return false;
      }
      int read;
      int total = 0;
      byte[] buffer = new byte[8192];
      while ((read = input.read(buffer)) != -1) {
        total += read;
        if (total > request.size) {
          return false;
        }
        digest.update(buffer, 0, read);
      }
      return total == request.size
          && MessageDigest.isEqual(digest.digest(), request.fingerprint);
    }
  }

  private void openRequestShareChooser(ExportedRequest request) {
    // The URI goes into EXTRA_STREAM and also into clip data on both the share intent and the
    // chooser, so the read grant reaches the app the user picks.
    ClipData clip = ClipData.newRawUri(REQUEST_FILE, request.uri);
    Intent share =
        new Intent(Intent.ACTION_SEND)
            .setType("application/json")
            .putExtra(Intent.EXTRA_STREAM, request.uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    share.setClipData(clip);
    Intent chooser = Intent.createChooser(share, SHARE_REQUEST_LABEL);
    chooser.setClipData(clip);
    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      startActivity(chooser);
    } catch (ActivityNotFoundException noShareTarget) {
      status.setText("手机没有可用的文件分享方式。");
    } catch (SecurityException sharedFileUnavailable) {
      forgetUnshareableRequest(request);
    }
  }

  /**
   * Acts only if the given request is still the recorded one, so a late failure cannot erase a
   * newer export.
   */
  private void forgetUnshareableRequest(ExportedRequest request) {
    if (exportedRequest == request) {
      exportedRequest = null;
      updateShareRequestControl();
      status.setText("已导出的入群请求无法读取或已变更。请重新导出。");
    }
  }

  /**
   * Imports the staged Welcome under the current group. Passing the current generation makes the
   * import abandon itself if the share is cancelled or replaced meanwhile.
   */
  private void importSharedWelcome() {
    if (!activityResumed || busy || pickerAction != 0 || stagedWelcomeUri == null) {
      return;
    }
    String scope = currentGroup();
    if (scope == null) {
      return;
    }
    importWelcome(
        scope,
        stagedWelcomeUri,
        sharedWelcomeGeneration,
        true);
  }

  private void cancelSharedWelcome() {
    if (stagedWelcomeUri == null || busy || pickerAction != 0) {
      return;
    }
    inviteInteractionRevision++;
    clearSharedWelcome();
    status.setText("已取消分享的 Welcome。");
  }

  private void clearSharedWelcome() {
    stagedWelcomeUri = null;
    sharedWelcomeGeneration++;
    updateSharedWelcomeControls();
  }

  /**
   * A null generation marks a Welcome picked by the user, which never goes stale this way. A
   * shared one is current only while its generation is unchanged.
   */
  private boolean isCurrentSharedWelcome(Long generation) {
    return generation == null || generation == sharedWelcomeGeneration;
  }

  /**
   * revision is -1 for an import that is not user-initiated. groupRevision never goes negative, so
   * presentWelcomeResult always drops its result: the join still runs, but nothing is shown.
   */
  private void importWelcome(
      String scope, Uri uri, Long sharedGeneration, boolean userInitiated) {
    long revision = userInitiated ? groupRevision : -1L;
    long lifecycle = welcomeLifecycleRevision;
    long inviteInteraction = inviteInteractionRevision;
    Consumer<Runnable> presentation =
        update -> presentWelcomeResult(revision, lifecycle, inviteInteraction, update);
    // Only a user-initiated picked Welcome shows the "verifying" status. Shared imports and
    // non-current picks run with the status unchanged.
    work(
        scope,
        sharedGeneration == null && userInitiated ? "正在核验 Welcome…" : null,
        new ImportWelcomeCallable(this, sharedGeneration, uri, presentation, scope),
        outcome -> {
          if (outcome == null) {
            return;
          }
          presentation.accept(
              () -> {
                status.setText(outcome.notice);
                if (outcome.joined) {
                  showJoinAckStatus();
                  finishWelcomeHandoff();
                }
              });
        },
        () -> {
          if (!isCurrentSharedWelcome(sharedGeneration)) {
            return;
          }
          presentation.accept(() -> status.setText("无法用这个 Welcome 入群。请核对文件和本机群组名称。"));
        });
  }

  /** Background body of importWelcome; ImportWelcomeCallable runs it on the worker. */
  WelcomeOutcome importWelcomeInBackground(
      Long sharedGeneration, Uri uri, Consumer<Runnable> presentation, String scope)
      throws Exception {
    // Generation checks between each step stop a cancelled shared import before reading, before
    // copying and before the join command.
    if (!isCurrentSharedWelcome(sharedGeneration)) {
      return null;
    }
    // A shared Welcome whose grant has lapsed is unstaged on the UI thread. That happens only if
    // it is still the staged URI and generation, so a newer share is left alone.
    if (sharedGeneration != null && !hasSharedReadPermission(uri)) {
      onLiveUiThread(
          () -> {
            if (stagedWelcomeUri == uri && isCurrentSharedWelcome(sharedGeneration)) {
              clearSharedWelcome();
              presentation.accept(
                  () -> status.setText(SHARED_WELCOME_UNAVAILABLE));
            }
          });
      return null;
    }
    Path directory = exchangeDirectory(scope);
    if (!isCurrentSharedWelcome(sharedGeneration)) {
      return null;
    }
    Path incoming;
    // A DisplayFailure here means the copy went past the size limit. It becomes a not-joined
    // outcome carrying the limit message instead of a failure.
    try {
      incoming = importDocument(directory, uri);
    } catch (DisplayFailure invalidWelcome) {
      return new WelcomeOutcome(false, invalidWelcome.getMessage());
    }
    if (!isCurrentSharedWelcome(sharedGeneration)) {
      Files.deleteIfExists(incoming);
      return null;
    }
    try {
      // The join counts as successful only if the command returns a non-empty string under
      // "joined". Anything else deletes the temp copy and rethrows, which ends in work's failure
      // display.
      Object joined =
          ((JSONObject) command(scope, "accept-private-join", incoming.toString())).opt("joined");
      if (!(joined instanceof String) || ((String) joined).isEmpty()) {
        throw new IOException();
      }
    } catch (Exception | Error failure) {
      Files.deleteIfExists(incoming);
      throw failure;
    }
    try {
      Files.deleteIfExists(incoming);
    } catch (IOException leftoverCopy) {
      // The join already succeeded; a leftover temporary copy is not reported.
    }
    // The group is saved as last-active only after a successful join. The UI step then clears any
    // departure for the group and unstages the shared Welcome if it is still the one imported.
    lastActiveGroup.save(scope);
    onLiveUiThread(
        () -> {
          recordWelcomeAccepted(scope);
          if (sharedGeneration != null && stagedWelcomeUri == uri) {
            clearSharedWelcome();
          }
        });
    return new WelcomeOutcome(true, JOINED_NOTICE);
  }

  /**
   * Shows a Welcome result only if the group, lifecycle and invite-interaction revisions captured
   * at start still match. If the activity is paused, the same check is re-run from onResume.
   */
  private void presentWelcomeResult(
      long revision, long lifecycle, long inviteInteraction, Runnable presentation) {
    if (revision != groupRevision
        || lifecycle != welcomeLifecycleRevision
        || inviteInteraction != inviteInteractionRevision) {
      return;
    }
    if (activityResumed) {
      presentation.run();
    } else {
      pendingWelcomePresentation = () -> presentWelcomeResult(
          revision, lifecycle, inviteInteraction, presentation);
    }
  }

  /**
   * Collapses the invite section after a join only when no invite work is left: no picker, staged
   * shares, link or pending issuer/relay edits. It scrolls to the top unless the user is typing a
   * message.
   */
  private void finishWelcomeHandoff() {
    if (inviteSection.getVisibility() != View.VISIBLE
        || pickerAction != 0
        || stagedWelcomeUri != null
        || stagedInvitationImageUri != null
        || linkSelected
        || loadedLink != null
        || invitationLink.length() > 0
        || (inviteDetailsPending && (issuer.length() > 0 || relays.length() > 0))) {
      return;
    }
    setInviteSectionExpanded(false);
    if (!draft.hasFocus()) {
      scroll.smoothScrollTo(0, 0);
    }
  }

  private void sync() {
    String scope = currentGroup();
    if (scope != null) {
      sync(scope, null);
    }
  }

  /**
   * Auto-sync binds to the group shown when it is enabled. A tap while it is on turns it off, even
   * when enabling would not be allowed.
   */
  private void toggleAutoSync() {
    if (autoSyncGroup != null) {
      stopAutoSync();
      return;
    }
    if (!canEnableAutoSync()) {
      return;
    }
    restoreGroupPending = false;
    autoSyncGroup = draftGroup;
    updateAutoSyncControl();
    scheduleAutoSyncTick();
  }

  private boolean canEnableAutoSync() {
    return activityResumed
        && !busy
        && pickerAction == 0
        && draftGroup != null
        && !departedGroups.contains(draftGroup);
  }

  private void updateAutoSyncControl() {
    boolean enabled = autoSyncGroup != null;
    autoSyncButton.setText(enabled ? "关闭自动同步" : "开启自动同步");
    // While auto-sync is on, the button stays enabled so it can always be turned off.
    autoSyncButton.setEnabled(enabled || canEnableAutoSync());
  }

  /**
   * Replacing the token stops any running automatic sync at its next check. Removing the posted
   * tick stops future ones.
   */
  private void invalidateAutoSync() {
    autoSyncGeneration = new Object();
    autoSyncHandler.removeCallbacks(autoSyncTick);
  }

  private void stopAutoSync() {
    autoSyncGroup = null;
    invalidateAutoSync();
    updateAutoSyncControl();
  }

  /**
   * Removes before posting, so at most one tick is ever queued. Nothing is posted while paused,
   * and onResume reschedules.
   */
  private void scheduleAutoSyncTick() {
    autoSyncHandler.removeCallbacks(autoSyncTick);
    if (activityResumed && autoSyncGroup != null) {
      autoSyncHandler.postDelayed(autoSyncTick, AUTO_SYNC_INTERVAL_MS);
    }
  }

  /**
   * Stops auto-sync if the user has moved to another group or the group is departed. Otherwise it
   * reschedules first, then syncs only when no work, picker or dialog is active, so a busy moment
   * just skips a tick.
   */
  private void runAutoSyncTick() {
    String scope = autoSyncGroup;
    if (!activityResumed || scope == null || isFinishing() || isDestroyed()) {
      return;
    }
    if (!scope.equals(draftGroup) || departedGroups.contains(scope)) {
      stopAutoSync();
      return;
    }
    scheduleAutoSyncTick();
    if (!busy
        && pickerAction == 0
        && localGroupPickerRequest == null
        && localGroupPickerDialog == null
        && relayStatusDialog == null
        && membersRequest == null
        && membersDialog == null) {
      sync(scope, autoSyncGeneration);
    }
  }

  /**
   * Runs the sync report and then reloads history in the same worker task. A non-null
   * automaticGeneration marks an auto-sync, which shows no "syncing" status and is abandoned once
   * its token is replaced.
   */
  private void sync(String scope, Object automaticGeneration) {
    // A group already marked departed still runs the report so a lasting departure is confirmed.
    // Its result is then discarded (null) instead of being shown.
    boolean appliedDeparture = departedGroups.contains(scope);
    int historyLimit = historyLimit(scope);
    work(
        scope,
        automaticGeneration == null ? "正在同步…" : null,
        () -> {
        Object value;
        try {
          value = commandIfCurrent(scope, automaticGeneration, "sync-report");
        } catch (AutoSyncCanceled stale) {
          return null;
        }
        JSONObject report = (JSONObject) value;
        Object membership = report.opt("self_membership");
        throwIfDeparted(scope, membership);
        if (appliedDeparture) {
          return null;
        }
        Object status = report.opt("sync_status");
        boolean partial = "partial".equals(status);
        // Any sync_status other than "partial" or "complete" is treated as failure.
        if (!partial && !"complete".equals(status)) {
          throw new IOException();
        }
        String notice =
            (partial ? "同步未完成" : "同步完成")
                + "，收到 "
                + report.getInt("messages_received")
                + " 条消息。";
        if ("Member".equals(membership)) {
          lastActiveGroup.save(scope);
        }
        RelayStatusSnapshot relaySnapshot =
            RelayStatusSnapshot.fromSync(
                report.optJSONArray("relay_connections"),
                System.currentTimeMillis(),
                partial);
        if (relaySnapshot != null) {
          notice +=
              " 中继已连接 "
                  + relaySnapshot.connected
                  + "/"
                  + relaySnapshot.total
                  + "。";
        }
        // Join-ack progress is taken only from a complete sync by a current member. A partial sync
        // could report an older state.
        JoinAckState joinAck =
            partial || !"Member".equals(membership) ? null : JoinAckState.fromSync(report);
        return new SyncResult(
            readAfterChatAction(scope, notice, automaticGeneration, historyLimit),
            relaySnapshot,
            joinAck);
        },
        result -> {
          if (showDepartureIfKnown(scope) || result == null) {
            return;
          }
          if (result.relaySnapshot == null) {
            unavailableRelaySnapshots.add(scope);
          } else {
            relaySnapshots.put(scope, result.relaySnapshot);
            unavailableRelaySnapshots.remove(scope);
          }
          if (result.joinAck != null) {
            JoinAckState current = joinAcks.get(scope);
            // The state only moves forward in declaration order (WAITING_FOR_SYNC, PENDING,
            // PUBLISHED). For example, a later PENDING does not replace a stored PUBLISHED.
            if (current == null || result.joinAck.compareTo(current) > 0) {
              joinAcks.put(scope, result.joinAck);
              showJoinAckStatus();
            }
          }
          showChatResult(result.chat);
        },
        () -> {
          // A failed sync marks the relay status as unavailable, unless the failure turned out to
          // be a departure, which shows its own notice.
          if (!showDepartureIfKnown(scope)) {
            unavailableRelaySnapshots.add(scope);
            status.setText("同步未完成。请确认已入群和手机网络可用，再试一次。");
          }
        });
  }

  private void showRelayStatus() {
    String scope = currentGroup();
    if (scope == null) {
      return;
    }
    cancelMembers();
    String message =
        RelayStatusSnapshot.describe(
            relaySnapshots.get(scope), unavailableRelaySnapshots.contains(scope));
    AlertDialog dialog =
        new AlertDialog.Builder(this)
            .setTitle("中继状态")
            .setMessage(message)
            .setPositiveButton("关闭", null)
            .create();
    Window window = dialog.getWindow();
    if (window != null) {
      window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
    dialog.setOnDismissListener(
        ignored -> {
          if (relayStatusDialog == dialog) {
            relayStatusDialog = null;
          }
        });
    relayStatusDialog = dialog;
    dialog.show();
  }

  /**
   * Opens from draftGroup, the group whose chat is shown. Member lookup runs on the worker under a
   * request token, and the dialog appears only if nothing changed and no other dialog or work took
   * over.
   */
  private void openMembers() {
    String scope = draftGroup;
    long revision = groupRevision;
    if (!canShowMembers(scope, revision)
        || membersRequest != null
        || membersDialog != null) {
      return;
    }
    restoreGroupPending = false;
    Object request = new Object();
    membersRequest = request;
    updateMembersControl();
    WORKER.execute(
        () -> {
          // Checked on the worker too: a cancel may arrive while the task waits in the queue, and
          // the native call is then skipped.
          if (membersRequest != request) {
            return;
          }
          String text;
          try {
            text = readMembers(scope);
          } catch (HistoryDenied departed) {
            onLiveUiThread(() -> recordDeparture(scope));
            return;
          } catch (Exception | LinkageError unavailable) {
            text = "无法读取本机成员。";
          }
          String finalText = text;
          onLiveUiThread(() -> showMembers(request, scope, revision, finalText));
        });
  }

  /**
   * Validates the report strictly: an even-length lowercase hex group id, a members array,
   * "Member" status, unique 64-hex ids, a boolean local flag and at most one local member. Any
   * violation is an IOException. The text is a count line followed by one id per paragraph, with
   * the local one prefixed.
   */
  private String readMembers(String scope) throws Exception {
    JSONObject report = (JSONObject) command(scope, "members-report");
    Object groupId = report.opt("group_id");
    JSONArray members = report.optJSONArray("members");
    if (!(groupId instanceof String)) {
      throw new IOException();
    }
    String groupIdHex = (String) groupId;
    if (groupIdHex.length() % 2 != 0
        || !GROUP_ID_HEX.matcher(groupIdHex).matches()
        || members == null) {
      throw new IOException();
    }
    Object membership = report.opt("self_membership");
    // A non-member with an empty member list may have departed, in which case a HistoryDenied is
    // thrown. Every other non-member report is a plain failure.
    if (!"Member".equals(membership)) {
      if (members.length() == 0) {
        throwIfDeparted(scope, membership);
      }
      throw new IOException();
    }
    StringBuilder text =
        new StringBuilder("共 ").append(members.length()).append(" 名成员");
    Set<String> seen = new HashSet<>();
    boolean containsSelf = false;
    for (int index = 0; index < members.length(); index++) {
      JSONObject member = members.optJSONObject(index);
      Object value = member == null ? null : member.opt("member_id_hex");
      Object local = member == null ? null : member.opt("local");
      if (!(value instanceof String)
          || !MEMBER_ID_HEX.matcher((String) value).matches()
          || !seen.add((String) value)
          || !(local instanceof Boolean)) {
        throw new IOException();
      }
      text.append("\n\n");
      if (Boolean.TRUE.equals(local)) {
        if (containsSelf) {
          throw new IOException();
        }
        containsSelf = true;
        text.append("本机 · ");
      }
      text.append(value);
    }
    return text.toString();
  }

  private boolean canShowMembers(String scope, long revision) {
    return activityResumed
        && !isFinishing()
        && !isDestroyed()
        && !busy
        && pickerAction == 0
        && scope != null
        && scope.equals(draftGroup)
        && revision == groupRevision
        && !departedGroups.contains(scope)
        && localGroupPickerRequest == null
        && localGroupPickerDialog == null
        && relayStatusDialog == null;
  }

  private void showMembers(
      Object request, String scope, long revision, String text) {
    // A stale request shows nothing. The token is cleared before the state check, so the members
    // button can be enabled again.
    if (membersRequest != request) {
      return;
    }
    membersRequest = null;
    if (!canShowMembers(scope, revision)) {
      updateMembersControl();
      return;
    }
    AlertDialog dialog =
        new AlertDialog.Builder(this)
            .setTitle("本机成员")
            .setMessage(text)
            .setPositiveButton("关闭", null)
            .create();
    Window window = dialog.getWindow();
    if (window != null) {
      window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
    dialog.setOnDismissListener(
        ignored -> {
          if (membersDialog == dialog) {
            membersDialog = null;
            updateMembersControl();
          }
        });
    membersDialog = dialog;
    updateMembersControl();
    dialog.show();
  }

  private void cancelMembers() {
    membersRequest = null;
    AlertDialog dialog = membersDialog;
    membersDialog = null;
    if (dialog != null) {
      dialog.dismiss();
    }
    updateMembersControl();
  }

  /**
   * Sends the stored Draft for the group, not the field text. The draft is discarded on the UI
   * thread only for a known accepted disposition and only if that same Draft is still stored, so
   * text typed during sending survives.
   */
  private void send() {
    String scope = currentGroup();
    if (scope == null || showDepartureIfKnown(scope)) {
      return;
    }
    Draft pending = drafts.get(scope);
    if (pending == null || pending.text.trim().isEmpty()) {
      status.setText("请先填写消息。");
      return;
    }
    int historyLimit = historyLimit(scope);
    work(
        scope,
        "正在发送…",
        "发送操作未完成。请先同步并查看本机消息。",
        () -> {
          JSONObject result =
              (JSONObject)
                  command(
                      scope,
                      "send",
                      "--",
                      pending.text);
          String disposition =
              result.getJSONObject("summary").optString("accept_disposition");
          if ("published".equals(disposition)
              || "accepted_pending".equals(disposition)
              || "completion_unknown".equals(disposition)) {
            lastActiveGroup.save(scope);
            onLiveUiThread(() -> discardSubmittedDraft(scope, pending));
          }
          // A missing or unrecognised disposition falls to the default notice. Only
          // "completion_unknown" among such values also clears the draft.
          String notice =
              switch (disposition) {
                case "published" -> "消息已发布到中继。";
                case "accepted_pending" -> "消息已进入发送队列，等待同步。";
                default -> "消息已提交，发送结果待确认。请先同步。";
              };
          return readAfterChatAction(scope, notice, null, historyLimit);
        },
        this::showChatResult);
  }

  /**
   * The draft field is rewritten only when the group actually changes. Controls and the join-ack
   * label are refreshed every time.
   */
  private void bindDraft(String scope) {
    if (!Objects.equals(draftGroup, scope)) {
      draftGroup = scope;
      showDraft(drafts.get(scope));
    }
    updateChatControls();
    showJoinAckStatus();
  }

  private void showJoinAckStatus() {
    JoinAckState state = joinAcks.get(draftGroup);
    joinAckStatus.setText(state == null ? "" : state.label);
    joinAckStatus.setVisibility(state == null ? View.GONE : View.VISIBLE);
  }

  /**
   * renderingDraft is reset in finally, so an exception cannot leave the watcher ignoring user
   * edits.
   */
  private void showDraft(Draft submitted) {
    renderingDraft = true;
    try {
      draft.setText(submitted == null ? "" : submitted.text);
    } finally {
      renderingDraft = false;
    }
  }

  private void discardSubmittedDraft(String scope, Draft submitted) {
    if (drafts.get(scope) == submitted) {
      discardDraft(scope);
    }
  }

  private void discardDraft(String scope) {
    drafts.remove(scope);
    if (scope.equals(draftGroup)) {
      showDraft(null);
    }
  }

  private void readMessages() {
    String scope = currentGroup();
    if (scope == null || showDepartureIfKnown(scope)) {
      return;
    }
    int historyLimit = historyLimit(scope);
    work(
        scope,
        "正在读取本机消息…",
        "无法读取本机消息。",
        () -> {
          HistoryText body = loadMessages(scope, null, historyLimit);
          lastActiveGroup.save(scope);
          return body;
        },
        body -> {
          status.setText(
              body.text.length() == 0 ? "本机没有消息。" : "本机消息 · " + scope);
          showHistory(body);
        });
  }

  /**
   * Raises this group's limit by HISTORY_STEP and reloads. The new limit is stored only if the
   * load succeeds and is still current, so a failed or abandoned expansion can be retried at the
   * same step.
   */
  private void loadMoreMessages() {
    if (!activityResumed || busy || pickerAction != 0) {
      return;
    }
    String scope = currentGroup();
    if (scope == null || showDepartureIfKnown(scope)) {
      return;
    }
    int current = historyLimit(scope);
    if (current >= MAX_HISTORY_LIMIT) {
      return;
    }
    int requested = current + HISTORY_STEP;
    // The pre-incremented value identifies this expansion. Any later expansion, group change or
    // pause makes it stale.
    long revision = ++historyExpansionRevision;
    previousHistoryStatus = status.getText();
    work(
        scope,
        HISTORY_EXPANDING,
        () -> {
          if (historyExpansionRevision != revision) {
            return null;
          }
          return loadMessages(scope, null, requested);
        },
        body -> {
          if (body == null || !isCurrentHistoryExpansion(revision)) {
            return;
          }
          previousHistoryStatus = null;
          showExpandedHistory(body, revision);
          historyLimits.put(scope, requested);
          updateHistoryControl();
          status.setText("已读取本机消息。");
        },
        () -> {
          if (!isCurrentHistoryExpansion(revision)) {
            return;
          }
          previousHistoryStatus = null;
          status.setText(HISTORY_UNAVAILABLE);
        });
  }

  /**
   * Also called with a null draftGroup. HashMap accepts null keys, so this returns the default of
   * 30.
   */
  private int historyLimit(String scope) {
    return historyLimits.getOrDefault(scope, HISTORY_STEP);
  }

  private boolean isCurrentHistoryExpansion(long revision) {
    return revision == historyExpansionRevision
        && activityResumed
        && !isFinishing()
        && !isDestroyed();
  }

  /**
   * Abandons any running expansion. If the status still shows the "expanding" text, the status
   * saved before it is put back.
   */
  private void invalidateHistoryExpansion() {
    historyExpansionRevision++;
    if (previousHistoryStatus != null
        && HISTORY_EXPANDING.contentEquals(status.getText())) {
      status.setText(previousHistoryStatus);
    }
    previousHistoryStatus = null;
  }

  /**
   * Runs the messages report, adding "--limit" only when the limit differs from the default 30,
   * and builds styled text. starts maps each message id to the offset of its first character in
   * the result. For messages "hi" and "yo" the body is "hi\n\nyo" with starts at 0 and 4.
   */
  private HistoryText loadMessages(String scope, Object automaticGeneration, int limit)
      throws Exception {
    JSONObject report =
        (JSONObject)
            commandIfCurrent(
                scope,
                automaticGeneration,
                limit == HISTORY_STEP
                    ? new String[] {"messages-report"}
                    : new String[] {"messages-report", "--limit", Integer.toString(limit)});
    Object membership = report.opt("self_membership");
    JSONArray messages = report.optJSONArray("messages");
    // An empty list may mean the identity departed, so the membership is checked before the
    // generic member test.
    if (messages != null && messages.length() == 0) {
      throwIfDeparted(scope, membership);
    }
    if (!"Member".equals(membership) || messages == null) {
      throw new IOException();
    }
    SpannableStringBuilder body = new SpannableStringBuilder();
    Map<String, Integer> starts = new LinkedHashMap<>();
    for (int index = 0; index < messages.length(); index++) {
      JSONObject item = messages.getJSONObject(index);
      Object text = item.opt("plaintext");
      // Invalidated entries, entries without string text and member-join notices are left out, so
      // starts only maps messages that appear in the text.
      if (Boolean.TRUE.equals(item.opt("invalidated"))
          || !(text instanceof String)
          || ChatMessageDisplay.isMemberJoinNotice(item.opt("direction"), text)) {
        continue;
      }
      if (body.length() > 0) {
        body.append("\n\n");
      }
      Object id = item.opt("message_id_hex");
      if (id instanceof String && !((String) id).isEmpty()) {
        starts.putIfAbsent((String) id, body.length());
      }
      body.append((String) text);
      String publicationStatus =
          ChatMessageDisplay.publicationStatus(
              item.opt("direction"),
              item.opt("kind"),
              id,
              item.opt("source_epoch"));
      boolean sharedHistory = ChatMessageDisplay.isSharedHistory(item.opt("shared_history"));
      // Shared-history and publication labels go on one extra line, joined by a separator when
      // both apply, and drawn at 80% text size.
      if (sharedHistory || !publicationStatus.isEmpty()) {
        body.append('\n');
        int statusStart = body.length();
        if (sharedHistory) {
          body.append("共享的入群前消息");
        }
        if (sharedHistory && !publicationStatus.isEmpty()) {
          body.append(" · ");
        }
        body.append(publicationStatus);
        body.setSpan(
            new RelativeSizeSpan(0.80f),
            statusStart,
            body.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    return new HistoryText(body, starts);
  }

  private void showHistory(HistoryText body) {
    visibleHistory = body;
    messages.setText(body == null ? "" : body.text);
  }

  /**
   * Replaces the history while keeping the message at the top of the viewport in place. It skips
   * the anchoring when nothing was shown, no layout exists yet or the viewport top lies outside
   * the text.
   */
  private void showExpandedHistory(HistoryText body, long revision) {
    Layout layout = messages.getLayout();
    int originalOffset = scroll.getScrollY() - historyTextTop();
    if (visibleHistory == null
        || layout == null
        || originalOffset < 0
        || originalOffset >= layout.getHeight()) {
      showHistory(body);
      return;
    }
    // Finds the first visible line, its character offset in the new text (via findIn) and how far
    // into that line the viewport starts. These values are needed after the new text is laid out.
    int line = layout.getLineForVertical(originalOffset);
    int anchor = visibleHistory.findIn(body, layout.getLineStart(line));
    int lineOffset = originalOffset - layout.getLineTop(line);
    int originalHeight = layout.getHeight();
    int originalScroll = scroll.getScrollY();
    View originalFocus = scroll.findFocus();
    showHistory(body);
    ViewTreeObserver observer = scroll.getViewTreeObserver();
    if (!observer.isAlive()) {
      return;
    }
    // Keeps the previously visible message in place once the longer history is laid out.
    observer.addOnPreDrawListener(
        new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            ViewTreeObserver drawObserver =
                observer.isAlive() ? observer : scroll.getViewTreeObserver();
            if (drawObserver.isAlive()) {
              drawObserver.removeOnPreDrawListener(this);
            }
            // The scroll is not adjusted if the expansion went stale, the history was replaced
            // again, or the user scrolled or moved focus since the text was set.
            if (!isCurrentHistoryExpansion(revision)
                || visibleHistory != body
                || scroll.getScrollY() != originalScroll
                || scroll.findFocus() != originalFocus) {
              return true;
            }
            Layout expandedLayout = messages.getLayout();
            if (expandedLayout == null) {
              return true;
            }
            int scrollY;
            // With no anchor, the scroll keeps its distance from the bottom by moving down by the
            // growth in height. With an anchor, it puts the anchored line at the same offset from
            // the viewport top as before.
            if (anchor < 0) {
              scrollY =
                  originalScroll
                      + Math.max(0, expandedLayout.getHeight() - originalHeight);
            } else {
              scrollY =
                  historyTextTop()
                      + expandedLayout.getLineTop(
                          expandedLayout.getLineForOffset(anchor))
                      + lineOffset;
            }
            scroll.scrollTo(scroll.getScrollX(), scrollY);
            return true;
          }
        });
  }

  /**
   * Top of the first text line measured in the scroll view's content coordinates. It adds the
   * container's offset, the messages view's offset and that view's top padding.
   */
  private int historyTextTop() {
    return content.getTop() + messages.getTop() + messages.getTotalPaddingTop();
  }

  /**
   * Reloads history after a sync or send without failing the action. A stale auto-sync or read
   * error keeps the action's notice with no new body, and the error adds a note. Only a departure
   * is passed on.
   */
  private ChatResult readAfterChatAction(
      String scope, String notice, Object automaticGeneration, int limit) throws HistoryDenied {
    try {
      HistoryText body = loadMessages(scope, automaticGeneration, limit);
      return new ChatResult(notice, body);
    } catch (AutoSyncCanceled stale) {
      return new ChatResult(notice, null);
    } catch (HistoryDenied departed) {
      throw departed;
    } catch (Exception | LinkageError refreshFailure) {
      return new ChatResult(notice + " 无法读取本机消息。", null);
    }
  }

  /**
   * Each of the three departure states forgets the group as last-active before signalling, so it
   * is not restored on the next launch.
   */
  private void throwIfDeparted(String scope, Object membership) throws HistoryDenied {
    if ("Removed".equals(membership)
        || "Left".equals(membership)
        || "DeviceRemoved".equals(membership)) {
      lastActiveGroup.forget(scope);
      throw new HistoryDenied();
    }
  }

  private void showChatResult(ChatResult result) {
    status.setText(result.notice);
    if (result.body != null) {
      showHistory(result.body);
    }
  }

  /**
   * Returns whether the group is departed. The history is cleared and the departure notice shown
   * only when it is the displayed group.
   */
  private boolean showDepartureIfKnown(String scope) {
    if (!departedGroups.contains(scope)) {
      return false;
    }
    if (scope.equals(draftGroup)) {
      showHistory(null);
      status.setText(HISTORY_DENIED);
    }
    return true;
  }

  /**
   * Drops every per-group record (draft, relay data, join-ack, history limit), and for the
   * displayed group also closes its dialogs and refreshes controls. The invite section opens only
   * on the first departure of the displayed group.
   */
  private void recordDeparture(String scope) {
    boolean newlyDeparted = departedGroups.add(scope);
    if (scope.equals(autoSyncGroup)) {
      stopAutoSync();
    }
    discardDraft(scope);
    relaySnapshots.remove(scope);
    unavailableRelaySnapshots.remove(scope);
    joinAcks.remove(scope);
    historyLimits.remove(scope);
    if (scope.equals(draftGroup)) {
      invalidateHistoryExpansion();
      cancelMembers();
      showJoinAckStatus();
      updateChatControls();
      if (relayStatusDialog != null) {
        relayStatusDialog.dismiss();
      }
    }
    if (showDepartureIfKnown(scope) && newlyDeparted && scope.equals(draftGroup)) {
      setInviteSectionExpanded(true);
    }
  }

  /**
   * A new join starts the join-ack display at "waiting for sync" unless a state is already stored,
   * and clears a recorded departure so the chat controls work again.
   */
  private void recordWelcomeAccepted(String scope) {
    joinAcks.putIfAbsent(scope, JoinAckState.WAITING_FOR_SYNC);
    if (departedGroups.remove(scope) && scope.equals(draftGroup)) {
      updateChatControls();
    }
  }

  private Object command(String scope, String... arguments) throws Exception {
    return commandIfCurrent(scope, null, arguments);
  }

  /**
   * Runs a native command under the given group's data and returns the parsed JSON. The auto-sync
   * token is checked both before and after initialisation, right before the blocking call. Any
   * object with an "error" key becomes an IOException without its details.
   */
  private Object commandIfCurrent(
      String scope, Object automaticGeneration, String... arguments) throws Exception {
    requireCurrentAutomaticGeneration(automaticGeneration);
    NativeBridge.ensureInitialized(getApplicationContext());
    File data = getNoBackupFilesDir().getCanonicalFile();
    String operations = new JSONArray(Arrays.asList(arguments)).toString();
    requireCurrentAutomaticGeneration(automaticGeneration);
    String output = NativeBridge.run(data.getPath(), scope, operations);
    Object value = new JSONTokener(output).nextValue();
    if (value instanceof JSONObject && ((JSONObject) value).has("error")) {
      throw new IOException();
    }
    return value;
  }

  private void requireCurrentAutomaticGeneration(Object automaticGeneration)
      throws AutoSyncCanceled {
    if (automaticGeneration != null && automaticGeneration != autoSyncGeneration) {
      throw new AutoSyncCanceled();
    }
  }

  /**
   * Creates the group's exchange directory under the no-backup files directory. Directories
   * created by this call get owner-only rwx permissions.
   */
  private Path exchangeDirectory(String scope) throws IOException {
    Path root = getNoBackupFilesDir().getCanonicalFile().toPath();
    return Files.createDirectories(
        root.resolve("exchange").resolve(scope),
        PosixFilePermissions.asFileAttribute(
            PosixFilePermissions.fromString("rwx------")));
  }

  /**
   * Temp files are created with owner-only read and write, inside the group's exchange directory.
   */
  private Path privateArtifact(Path directory, String prefix) throws IOException {
    return Files.createTempFile(
        directory,
        prefix,
        ".json",
        PosixFilePermissions.asFileAttribute(
            PosixFilePermissions.fromString("rw-------")));
  }

  /**
   * Copies a content URI into a new private temp file and returns its path. On any failure,
   * including the size limit or a null stream, the partial copy is deleted before rethrowing.
   */
  private Path importDocument(Path directory, Uri sourceUri) throws Exception {
    Path incoming = privateArtifact(directory, "incoming-");
    try (InputStream input = getContentResolver().openInputStream(sourceUri);
        OutputStream output = Files.newOutputStream(incoming)) {
      if (input == null) {
        throw new IOException();
      }
      copyArtifact(input, output);
      return incoming;
    } catch (Exception failure) {
      Files.deleteIfExists(incoming);
      throw failure;
    }
  }

  /**
   * Copies in 8 KiB chunks and returns the byte count. The check runs before each write, so a
   * chunk that crosses the limit is never written. A 1,048,576-byte file passes and one byte more
   * fails.
   */
  private static int copyArtifact(InputStream input, OutputStream output) throws Exception {
    byte[] buffer = new byte[8192];
    int read;
    int total = 0;
    while ((read = input.read(buffer)) != -1) {
      total += read;
      if (total > ARTIFACT_LIMIT) {
        throw new DisplayFailure("所选文件超过 1 MB。请使用群主交给你的入群文件。");
      }
      output.write(buffer, 0, read);
    }
    return total;
  }

  private <T> void work(
      String scope,
      String beginningMessage,
      String failureMessage,
      Callable<T> callable,
      Consumer<T> display) {
    // Shorthand for work whose failure display is one fixed status message.
    work(scope, beginningMessage, callable, display, () -> status.setText(failureMessage));
  }

  /**
   * Marks the screen busy and optionally sets a starting status, then runs the callable on the
   * worker. Results pass through finishWork, which always clears busy but shows output only for
   * the same group and revision.
   */
  private <T> void work(
      String scope,
      String beginningMessage,
      Callable<T> callable,
      Consumer<T> display,
      Runnable failureDisplay) {
    long revision = groupRevision;
    setBusy(true);
    if (beginningMessage != null) {
      status.setText(beginningMessage);
    }
    WORKER.execute(
        () -> {
          try {
            T value = callable.call();
            finishWork(scope, revision, () -> display.accept(value));
          } catch (HistoryDenied departed) {
            onLiveUiThread(
                () -> {
                  recordDeparture(scope);
                  setBusy(false);
                });
          } catch (DisplayFailure failure) {
            finishWork(scope, revision, () -> status.setText(failure.getMessage()));
          } catch (Exception | LinkageError failure) {
            finishWork(scope, revision, failureDisplay);
          }
        });
  }

  private void finishWork(String scope, long revision, Runnable display) {
    onLiveUiThread(
        () -> {
          setBusy(false);
          // The display also requires that the field still holds the same group name. Busy is
          // cleared first, so the display step may start new work, such as opening a picker.
          if (revision == groupRevision && scope.equals(normalizedGroup(group.getText()))) {
            display.run();
          }
        });
  }

  /**
   * Updates posted from the worker are dropped once the activity is finishing or destroyed,
   * because their views may be gone.
   */
  private void onLiveUiThread(Runnable update) {
    runOnUiThread(
        () -> {
          if (!isFinishing() && !isDestroyed()) {
            update.run();
          }
        });
  }

  /**
   * Entering busy closes the members dialog. The chat, share and history controls have their own
   * rules, so they are refreshed after the blanket enable or disable.
   */
  private void setBusy(boolean value) {
    busy = value;
    if (busy) {
      cancelMembers();
    }
    for (View control : controls) {
      control.setEnabled(!value);
    }
    updateChatControls();
  }

  private void updateChatControls() {
    // Writing needs a valid, non-departed group. Reading stays enabled for an invalid name because
    // readMessages reports that problem itself.
    boolean canWrite =
        !busy && !departedGroups.contains(draftGroup) && draftGroup != null;
    draft.setEnabled(canWrite);
    sendButton.setEnabled(canWrite);
    readMessagesButton.setEnabled(!busy && !departedGroups.contains(draftGroup));
    updateAutoSyncControl();
    updateShareRequestControl();
    updateSharedWelcomeControls();
    updateSharedInvitationImageControls();
    updateMembersControl();
    updateHistoryControl();
  }

  private void updateHistoryControl() {
    boolean atLimit = historyLimit(draftGroup) >= MAX_HISTORY_LIMIT;
    loadMoreMessagesButton.setEnabled(
        activityResumed
            && !busy
            && pickerAction == 0
            && draftGroup != null
            && !departedGroups.contains(draftGroup)
            && !atLimit);
    String expectedText =
        atLimit ? "已达到本机消息读取上限（120 条）" : "读取更多本机消息";
    // Sets the label only when it differs, so routine refreshes do not reset the button's text.
    if (!expectedText.contentEquals(loadMoreMessagesButton.getText())) {
      loadMoreMessagesButton.setText(expectedText);
    }
  }

  private void updateMembersControl() {
    membersButton.setEnabled(
        activityResumed
            && !busy
            && pickerAction == 0
            && draftGroup != null
            && !departedGroups.contains(draftGroup)
            && membersRequest == null
            && membersDialog == null);
  }

  /**
   * The share button is visible only for the group the request was exported from, and enabled only
   * when idle and resumed.
   */
  private void updateShareRequestControl() {
    boolean available =
        exportedRequest != null && exportedRequest.scope.equals(draftGroup);
    shareRequestButton.setVisibility(available ? View.VISIBLE : View.GONE);
    shareRequestButton.setEnabled(available && !busy && activityResumed);
  }

  private void updateSharedWelcomeControls() {
    boolean available = stagedWelcomeUri != null;
    boolean importable =
        available && activityResumed && !busy && pickerAction == 0;
    sharedWelcomeSection.setVisibility(available ? View.VISIBLE : View.GONE);
    importSharedWelcomeButton.setEnabled(importable && draftGroup != null);
    cancelSharedWelcomeButton.setEnabled(importable);
  }

  private void updateSharedInvitationImageControls() {
    boolean available = stagedInvitationImageUri != null;
    boolean readable =
        available && activityResumed && !busy && pickerAction == 0;
    sharedInvitationImageSection.setVisibility(available ? View.VISIBLE : View.GONE);
    readSharedInvitationImageButton.setEnabled(readable && draftGroup != null);
    cancelSharedInvitationImageButton.setEnabled(readable);
  }

  /**
   * Resolves the group for a user action. It also cancels a pending last-group restore and the
   * group picker, and reports an invalid name in the status.
   */
  private String currentGroup() {
    restoreGroupPending = false;
    cancelLocalGroupPicker();
    String scope = normalizedGroup(group.getText());
    if (scope == null) {
      status.setText("本机群组名称需用 1 到 48 个小写字母、数字或连字符。");
    }
    return scope;
  }

  /**
   * Trims surrounding spaces before validation, so " chat " and "chat" name the same group.
   */
  private static String normalizedGroup(CharSequence value) {
    String scope = value.toString().trim();
    return LastActiveGroup.isValid(scope) ? scope : null;
  }

  private EditText field(String label, String hint, int lines, boolean capitalize) {
    TextView labelView = text(label, 14);
    EditText field = new EditText(this);
    field.setId(View.generateViewId());
    labelView.setLabelFor(field.getId());
    field.setHint(hint);
    field.setTextSize(16);
    // Fields do not save their own state, are excluded from autofill and ask the keyboard not to
    // learn from input. The link path therefore has to be rebuilt after recreation.
    field.setSaveEnabled(false);
    field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    field.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
    field.setSingleLine(lines == 1);
    field.setMinLines(lines);
    int capitalization =
        capitalize
            ? InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    int multiline = lines > 1 ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0;
    field.setInputType(InputType.TYPE_CLASS_TEXT | capitalization | multiline);
    content.addView(field);
    controls.add(field);
    return field;
  }

  private Button button(String label, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setOnClickListener(ignored -> action.run());
    content.addView(button);
    controls.add(button);
    return button;
  }

  private void heading(String label, int sp) {
    TextView view = text(label, sp);
    view.setTypeface(null, Typeface.BOLD);
    view.setPadding(0, dp(12), 0, dp(4));
  }

  private TextView text(String label, int sp) {
    TextView view = new TextView(this);
    view.setText(label);
    view.setTextSize(sp);
    content.addView(view);
    return view;
  }

  /**
   * Converts dp to pixels with rounding. For example, 20 at density 2.75 gives 55.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * An immutable wrapper whose identity matters: send and discardSubmittedDraft compare references
   * to tell the submitted draft from one typed later.
   */
  private static final class Draft {
    final String text;

    Draft(String text) {
      this.text = text;
    }
  }

  /**
   * Snapshot taken when a QR-image read begins: the group and its revision, the invite-interaction
   * revision, the status to restore on cancel, and the staged URI, or null for a picked image.
   */
  private static final class InvitationImageSelection {
    final String scope;
    final long scopeRevision;
    final long editorRevision;
    final CharSequence previousStatus;
    final Uri sharedUri;

    InvitationImageSelection(
        String scope,
        long scopeRevision,
        long editorRevision,
        CharSequence previousStatus,
        Uri sharedUri) {
      this.scope = scope;
      this.scopeRevision = scopeRevision;
      this.editorRevision = editorRevision;
      this.previousStatus = previousStatus;
      this.sharedUri = sharedUri;
    }
  }

  /**
   * An IOException subtype, so catch blocks must list it before a generic catch to handle
   * departures separately.
   */
  private static final class HistoryDenied extends IOException {}

  /**
   * Thrown when an automatic sync's token is no longer current. The caller then ends the sync
   * quietly.
   */
  private static final class AutoSyncCanceled extends Exception {
  }

  /**
   * Failure whose message is shown to the user as-is by work.
   */
  private static final class DisplayFailure extends Exception {
    DisplayFailure(String message) {
      super(message);
    }
  }

  /**
   * Size and SHA-256 of the bytes written to the export URI. isUnchangedRequest compares them
   * against the URI's current content before sharing.
   */
  private static final class ExportedRequest {
    final String scope;
    final Uri uri;
    final int size;
    final byte[] fingerprint;

    ExportedRequest(
        String scope, Uri uri, int size, byte[] fingerprint) {
      this.scope = scope;
      this.uri = uri;
      this.size = size;
      this.fingerprint = fingerprint;
    }
  }

  /**
   * Join-ack stages in display order. sync keeps the furthest stage reached by comparing
   * declaration order.
   */
  private enum JoinAckState {
    WAITING_FOR_SYNC("入群回执：等待首次同步"),
    PENDING("入群回执：等待发布"),
    PUBLISHED("入群回执：已发布到中继");

    final String label;

    JoinAckState(String label) {
      this.label = label;
    }

    /**
     * Returns a state only when messages_received is a non-negative integer and join_ack is
     * "pending" or "published". Anything else yields null and leaves the stored state unchanged.
     */
    static JoinAckState fromSync(JSONObject report) {
      Object count = report.opt("messages_received");
      if (!(count instanceof Integer) && !(count instanceof Long)) {
        return null;
      }
      long received = ((Number) count).longValue();
      if (received < 0) {
        return null;
      }
      Object status = report.opt("join_ack");
      if ("pending".equals(status)) {
        return PENDING;
      }
      if ("published".equals(status)) {
        return PUBLISHED;
      }
      return null;
    }
  }

  /**
   * Result of a Welcome import: whether the group was joined, and the status text to show.
   */
  static final class WelcomeOutcome {
    final boolean joined;
    final String notice;

    WelcomeOutcome(boolean joined, String notice) {
      this.joined = joined;
      this.notice = notice;
    }
  }

  /**
   * Message text plus the offset where each message id starts, in insertion order, so findIn can
   * walk the starts in ascending order.
   */
  private static final class HistoryText {
    final CharSequence text;
    final Map<String, Integer> starts;

    HistoryText(CharSequence text, Map<String, Integer> starts) {
      this.text = text;
      this.starts = starts;
    }

    /**
     * Maps an offset in this text to the same spot in an updated text through the last message
     * starting at or before it. With starts m1=0, m2=10 and offset 13, the anchor is m2. If m2 now
     * starts at 40, the result is 43, capped at the new length. It returns -1 when no message
     * precedes the offset or the message is gone.
     */
    int findIn(HistoryText updated, int offset) {
      Map.Entry<String, Integer> anchor = null;
      for (Map.Entry<String, Integer> start : starts.entrySet()) {
        if (start.getValue() > offset) {
          break;
        }
        anchor = start;
      }
      Integer updatedStart = anchor == null ? null : updated.starts.get(anchor.getKey());
      return updatedStart == null
          ? -1
          : Math.min(
              updatedStart + (offset - anchor.getValue()),
              updated.text.length());
    }
  }

  /**
   * Notice and optional history to show after a sync or send. A null body leaves the current
   * history in place.
   */
  private static final class ChatResult {
    final String notice;
    final HistoryText body;

    ChatResult(String notice, HistoryText body) {
      this.notice = notice;
      this.body = body;
    }
  }

  /**
   * Everything one sync produced. A null relay snapshot marks relays as unavailable, and a null
   * joinAck leaves the stored stage unchanged.
   */
  private static final class SyncResult {
    final ChatResult chat;
    final RelayStatusSnapshot relaySnapshot;
    final JoinAckState joinAck;

    SyncResult(
        ChatResult chat, RelayStatusSnapshot relaySnapshot, JoinAckState joinAck) {
      this.chat = chat;
      this.relaySnapshot = relaySnapshot;
      this.joinAck = joinAck;
    }
  }

}

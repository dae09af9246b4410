/*
 * Keeps per-scope composer state in memory: the visible text plus two recovery buffers, one for
 * texts whose send failed and one for texts whose outcome is unknown. afterClear snapshots the
 * Draft object and its revision. failed later restores the text only if nothing was typed since
 * and the composer is empty, and otherwise parks the text in the unsent buffer. Identity checks on
 * the Draft make submissions taken before remove() inert.
 */
package dev.talraria.test;

import java.util.HashMap;
import java.util.Map;

/** Scope-qualified unsent chat text and conservative in-memory recovery slices. */
final class ComposerDrafts {

    private static final class Draft {
        /**
         * Incremented by every update, including one that sets the same text, so any edit after a
         * snapshot is detectable.
         */
        long revision;
        String text = "";
        String unsent = "";
        String uncertain = "";
    }

    /** Opaque proof of one clear submission. */
    static final class Submission {
        private final String scope;
        private final Draft draft;
        private final long revision;
        private final String text;

        private Submission(String scope, Draft draft, long revision, String text) {
            this.scope = scope;
            this.draft = draft;
            this.revision = revision;
            this.text = text;
        }
    }

    private final Map<String, Draft> groups = new HashMap<>();

    String text(String scope) {
        Draft draft = groups.get(scope);
        return draft == null ? "" : draft.text;
    }
    void update(String scope, String text) {
        Draft draft = groups.computeIfAbsent(scope, key -> new Draft());
        draft.text = text;
        draft.revision++;
    }

    /** Records the cleared text against the draft's current revision. */
    Submission afterClear(String scope, String clearedText) {
        Draft draft = groups.computeIfAbsent(scope, key -> new Draft());
        return new Submission(scope, draft, draft.revision, clearedText);
    }

    /** Returns true only when text can be restored into the visible composer. */
    boolean failed(Submission submission) {
        Draft draft = groups.get(submission.scope);
        if (draft != submission.draft) return false;
        // Example: the snapshot is taken at revision 3; if the user then typed, the revision is 4
        // and the text goes to unsent instead of overwriting. Restoring calls update, which bumps
        // the revision again.
        if (draft.revision == submission.revision && draft.text.isEmpty()) {
            update(submission.scope, submission.text);
            return true;
        }
        // Several failed texts are joined by a blank line, oldest first.
        draft.unsent = draft.unsent.isEmpty()
            ? submission.text : draft.unsent + "\n\n" + submission.text;
        return false;
    }

    boolean hasUnsent(String scope) {
        Draft draft = groups.get(scope);
        return draft != null && !draft.unsent.isEmpty();
    }

    String takeUnsent(String scope) {
        Draft draft = groups.get(scope);
        if (draft == null) return "";
        String value = draft.unsent;
        draft.unsent = "";
        return value;
    }

    void uncertain(Submission submission) {
        Draft draft = groups.get(submission.scope);
        // Skipped when the scope was removed or recreated after the snapshot.
        if (draft == submission.draft) draft.uncertain = append(draft.uncertain, submission.text);
    }

    String uncertainText(String scope) {
        Draft draft = groups.get(scope);
        return draft == null ? "" : draft.uncertain;
    }

    String takeUncertain(String scope) {
        Draft draft = groups.get(scope);
        if (draft == null) return "";
        String value = draft.uncertain;
        draft.uncertain = "";
        return value;
    }

    private static String append(String first, String second) {
        return first.isEmpty() ? second : first + "\n\n" + second;
    }

    void remove(String scope) {
        groups.remove(scope);
    }
}

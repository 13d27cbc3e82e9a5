package telretra.editor.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

import telretra.common.terminal.Marker;
import telretra.common.terminal.ProgramCompiler;
import telretra.common.terminal.TextImport;
import telretra.editor.text.PieceTable;
import telretra.editor.text.TextPosition;
import telretra.i18n.MessageKey;
import telretra.lang.blocks.BlockChange;
import telretra.lang.edit.CompletionItem;
import telretra.lang.edit.CompletionList;
import telretra.lang.edit.Hover;
import telretra.lang.edit.Location;
import telretra.lang.edit.Position;
import telretra.lang.edit.Range;
import telretra.lang.edit.SignatureHelp;

/**
 * One file's editing state: the text on a piece table, the carets (the first is the main one,
 * each with its own selection), undo and redo, folds, find and replace, diagnostics and the
 * completion popup.
 */
public final class EditorModel {

    /** The editing services of a workspace, handed out per file. */
    public interface CompletionProvider {
        FileServices forFile(String path);

        void fileChanged(String path, String text);

        void fileRemoved(String path);
    }

    /** The language services for one file, each given the file's current text. */
    public interface FileServices {
        CompletionList complete(String text, Position at);

        Optional<Hover> hover(String text, Position at);

        Optional<Location> definition(String text, Position at);

        Optional<SignatureHelp> signatureHelp(String text, Position at);

        /** The stretches that can fold: function bodies. */
        List<Range> foldingRanges(String text);
    }

    /** The selected text {@code [start, end)}. */
    public record Selection(int start, int end) {}

    /** The open completion popup and its highlighted row. */
    public record Completion(CompletionList list, int selected) {
        public CompletionItem selectedItem() {
            // The index is always within the items: a popup opens only with items, and popupKey
            // clamps moves.
            return list.items().get(selected);
        }
    }

    /** The lines that fold and the ones folded, by their first line. */
    public final class Folds {
        /** Whether a fold starts on the line. */
        public boolean isFoldable(int line) {
            return foldable.containsKey(line);
        }

        public boolean isFolded(int line) {
            return folded.containsKey(line);
        }
    }

    /** One indentation step. */
    static final String INDENT = "    ";
    /** How many lines a page key moves. */
    private static final int PAGE = 20;
    private static final String BRACKETS = "([{)]}";

    /** A caret, the end of its selection that moves, and the column up and down aim at. */
    private static final class Caret {
        int offset;
        int anchor;
        /**
         * A goal of -1 means no remembered column. The first vertical move sets it, and other
         * moves and edits clear it.
         */
        int goal = -1;

        Caret(int offset, int anchor) {
            this.offset = offset;
            this.anchor = anchor;
        }

        int start() {
            return Math.min(offset, anchor);
        }

        int end() {
            return Math.max(offset, anchor);
        }
    }

    /** A change to the text: at {@code offset}, {@code removed} gave way to {@code inserted}. */
    private record Change(int offset, String removed, String inserted) {}

    /** One undoable step: its changes in order, and the carets before and after. */
    private static final class Step {
        final List<Change> changes = new ArrayList<>();
        /**
         * Each entry is {offset, anchor} of one caret, in the carets' order, the main caret first.
         */
        final List<int[]> before;
        List<int[]> after = List.of();
        final boolean typing;

        Step(List<int[]> before, boolean typing) {
            this.before = before;
            this.typing = typing;
        }
    }

    private final PieceTable buffer;
    private final FileServices services;
    private final LockedWords locked;
    private final String path;
    private final Folds folds = new Folds();
    private final List<Caret> carets = new ArrayList<>();
    private final Deque<Step> undo = new ArrayDeque<>();
    private final Deque<Step> redo = new ArrayDeque<>();
    /**
     * Non-null only while edit runs its body; replace records into it.
     */
    private @Nullable List<Change> recording;
    /** Whether the last command typed text, so the next typed character joins its undo step. */
    private boolean typing;
    private String saved;
    private List<Marker> diagnostics = List.of();
    /** Foldable ranges and folded ones, first line to last line. */
    private final TreeMap<Integer, Integer> foldable = new TreeMap<>();
    private final TreeMap<Integer, Integer> folded = new TreeMap<>();
    /**
     * The caches below are null when stale and rebuilt on next use.
     */
    private @Nullable List<Integer> visible;
    private @Nullable List<Highlighter.StyledSpan> spans;
    private @Nullable Completion completion;
    private String findQuery = "";
    private List<Integer> matches = List.of();
    private @Nullable String signatureText;
    /**
     * The signature help is cached by text and caret offset, so repeated queries at the same place
     * do not call the services.
     */
    private int signatureAt = -1;
    private @Nullable SignatureHelp signature;
    private Consumer<String> onDocLink = docKey -> { };
    private Runnable onLockedSummary = () -> { };

    public EditorModel(String text, FileServices perFile, LockedWords locked, String path) {
        this.buffer = new PieceTable(text);
        this.services = perFile;
        this.locked = locked;
        this.path = path;
        this.saved = text;
        carets.add(new Caret(0, 0));
    }

    // --- text -----------------------------------------------------------------------------------

    public String text() {
        return buffer.text();
    }

    public PieceTable buffer() {
        return buffer;
    }

    public boolean isDirty() {
        return !buffer.text().equals(saved);
    }

    /** The text now matches the file on disk. */
    void markSaved() {
        saved = buffer.text();
    }

    /** Takes the text from disk: the history is dropped, since it no longer leads here. */
    void adopt(String text) {
        // This replace runs outside edit, so nothing is recorded; the old steps are dropped since
        // their offsets no longer match the text.
        replace(0, buffer.length(), text);
        saved = text;
        undo.clear();
        redo.clear();
        clampCarets();
        textChanged();
    }

    /** Replaces the whole text, as one undoable step. */
    public void replaceAll(String text) {
        edit(false, () -> replace(0, buffer.length(), text));
        // Carets may lie past the new end, so they are clamped after the step.
        clampCarets();
    }

    /** Types a character at every caret, over its selection. */
    public void type(char c) {
        edit(true, () -> eachCaret(caret -> insert(caret, String.valueOf(c))));
        // Typing only refreshes a popup that is already open; it never opens one.
        if (completion != null) {
            if (Highlighter.isWordPart(c)) {
                openCompletion();
            } else {
                completion = null;
            }
        }
    }

    /** Applies a decoded key; the clipboard, find and replace are the screen's. */
    public void apply(KeyCommand command, boolean shift) {
        Completion popup = completion;
        // An open popup sees the key first, and keys it takes do no editing.
        if (popup != null && popupKey(popup, command)) {
            return;
        }
        switch (command) {
            case LEFT, RIGHT, UP, DOWN, WORD_LEFT, WORD_RIGHT, HOME, END, PAGE_UP, PAGE_DOWN,
                    DOCUMENT_START, DOCUMENT_END -> move(command, shift);
            case BACKSPACE -> edit(false, () -> eachCaret(this::backspace));
            case DELETE -> edit(false, () -> eachCaret(caret -> {
                if (caret.start() == caret.end() && caret.offset < buffer.length()) {
                    // With no selection, one character ahead is selected and removed; at the end
                    // of the text nothing is removed.
                    caret.anchor = caret.offset + 1;
                }
                insert(caret, "");
            }));
            case ENTER -> edit(false, () -> eachCaret(this::newline));
            case TAB -> edit(false, () -> eachCaret(caret -> {
                if (spansLines(caret)) {
                    indentLines(caret, true);
                } else {
                    int column = buffer.positionAt(caret.start()).column();
                    // This moves to the next indentation stop: column 6 gets 2 spaces to reach 8,
                    // and column 8 gets 4.
                    insert(caret, " ".repeat(INDENT.length() - column % INDENT.length()));
                }
            }));
            case UNINDENT -> edit(false, () -> eachCaret(caret -> indentLines(caret, false)));
            case ESCAPE -> {
                if (carets.size() > 1) {
                    // Escape drops the extra carets first; a second Escape clears the main
                    // selection.
                    carets.subList(1, carets.size()).clear();
                } else {
                    carets.getFirst().anchor = carets.getFirst().offset;
                }
            }
            case SELECT_ALL -> {
                carets.clear();
                // A single caret at the end with its anchor at 0 selects the whole text.
                carets.add(new Caret(buffer.length(), 0));
            }
            case UNDO -> history(undo, redo, true);
            case REDO -> history(redo, undo, false);
            case COMPLETE -> openCompletion();
            case COMMENT -> edit(false, () -> eachCaret(this::toggleComment));
            case FOLD -> toggleFold(caret().line());
            case CARET_ABOVE, CARET_BELOW -> addCaret(command == KeyCommand.CARET_BELOW);
            default -> { }
        }
        // Any key command ends a typing run, so the next typed character starts a new undo step.
        typing = false;
        caretMoved();
    }

    /** The popup's keys; true when the popup took the key. */
    private boolean popupKey(Completion popup, KeyCommand command) {
        int count = popup.list().items().size();
        switch (command) {
            case UP, DOWN, PAGE_UP, PAGE_DOWN -> {
                int step = switch (command) {
                    case UP -> -1;
                    case DOWN -> 1;
                    case PAGE_UP -> -8;
                    default -> 8;
                };
                // Clamped to the items, which number at least one while a popup is open.
                completion = new Completion(popup.list(), Math.clamp(popup.selected() + step, 0, count - 1));
                return true;
            }
            case ENTER, TAB -> {
                accept(popup);
                return true;
            }
            case ESCAPE -> {
                completion = null;
                return true;
            }
            case BACKSPACE -> {
                edit(false, () -> eachCaret(this::backspace));
                // The popup is refreshed for the shorter word and closes when nothing matches.
                openCompletion();
                return true;
            }
            default -> {
                completion = null;
                // Any other key closes the popup and is then handled as usual.
                return false;
            }
        }
    }

    /** Applies a block edit's text edits, made against the current text, as one step. */
    public Optional<TextImport.Refused> apply(List<BlockChange.Edit> edits, int focusStart) {
        // Every text is normalised before any is applied, so a refusal leaves the text untouched.
        List<BlockChange.Edit> normal = new ArrayList<>();
        for (BlockChange.Edit change : edits) {
            TextImport.Result result = TextImport.normalise(change.text());
            if (result instanceof TextImport.Refused refused) {
                return Optional.of(refused);
            }
            normal.add(new BlockChange.Edit(change.start(), change.end(), ((TextImport.Text) result).text()));
        }
        edit(false, () -> {
            // Applied last to first, so with edits in ascending order none is moved by those
            // before it.
            for (BlockChange.Edit change : normal.reversed()) {
                replace(change.start(), change.end(), change.text());
            }
            carets.clear();
            // The result is one caret with no selection, kept inside the new text.
            carets.add(new Caret(Math.clamp(focusStart, 0, buffer.length()), 0));
            carets.getFirst().anchor = carets.getFirst().offset;
        });
        caretMoved();
        return Optional.empty();
    }

    /** Pastes outside text at every caret. */
    public Optional<TextImport.Refused> paste(String raw) {
        return imported(raw, text -> edit(false, () -> eachCaret(caret -> insert(caret, text))));
    }

    /**
     * Inserts a snippet at the caret: a line break keeps the caret line's indentation, a tab adds
     * a step, and {@code $0} marks where the caret goes.
     */
    public Optional<TextImport.Refused> insertSnippet(String snippet) {
        return imported(snippet, text -> edit(false, () -> {
            Caret caret = carets.getFirst();
            // Later snippet lines take the caret line's indentation.
            snippetAt(caret, "", text, indentOf(buffer.positionAt(caret.start()).line()));
        }));
    }

    /** Inserts a snippet as a statement of its own: on the caret line when blank, else on a new line below. */
    public Optional<TextImport.Refused> insertStatement(String snippet) {
        return imported(snippet, text -> edit(false, () -> {
            collapseToMain();
            Caret caret = carets.getFirst();
            int line = buffer.positionAt(caret.offset).line();
            if (buffer.line(line).isBlank()) {
                // A blank line keeps the indentation typed on it, else takes the line above's.
                String indent = !buffer.line(line).isEmpty() ? buffer.line(line)
                        : indentOf(line - 1) + (opens(line - 1) ? INDENT : "");
                // The whole blank line is selected, so its whitespace is replaced by the indent
                // and the snippet.
                caret.anchor = buffer.lineStart(line);
                caret.offset = buffer.lineEnd(line);
                snippetAt(caret, indent, text, indent);
            } else {
                caret.offset = caret.anchor = buffer.lineEnd(line);
                String indent = indentOf(line) + (opens(line) ? INDENT : "");
                snippetAt(caret, "\n" + indent, text, indent);
            }
        }));
    }

    /** Inserts a snippet at the top level: before the function the caret is in, else at its line. */
    public Optional<TextImport.Refused> insertTopLevel(String snippet) {
        return imported(snippet, text -> edit(false, () -> {
            collapseToMain();
            int line = caret().line();
            for (Range body : services.foldingRanges(text())) {
                if (body.start().line() <= line && line <= body.end().line()) {
                    line = body.start().line();
                    // When the body's first line begins with the brace, the function's header is
                    // on the line above, so the insert goes before it.
                    if (line > 0 && buffer.line(line).strip().startsWith("{")) {
                        line--;
                    }
                    break;
                }
            }
            Caret caret = carets.getFirst();
            int start = buffer.lineStart(line);
            caret.offset = caret.anchor = start;
            // Two line breaks go in first and the snippet goes before them, so a blank line
            // separates it from what followed.
            insert(caret, "\n\n");
            caret.offset = caret.anchor = start;
            snippetAt(caret, "", text, "");
        }));
    }

    private Optional<TextImport.Refused> imported(String raw, Consumer<String> insert) {
        TextImport.Result result = TextImport.normalise(raw);
        if (result instanceof TextImport.Refused refused) {
            return Optional.of(refused);
        }
        // The popup closes before the text goes in.
        completion = null;
        insert.accept(((TextImport.Text) result).text());
        typing = false;
        caretMoved();
        return Optional.empty();
    }

    /** The selected text of every caret, one per line; a caret without a selection copies its line. */
    public String copy() {
        List<String> parts = new ArrayList<>();
        for (Caret caret : sortedCarets()) {
            if (caret.start() == caret.end()) {
                int line = buffer.positionAt(caret.offset).line();
                parts.add(buffer.line(line) + "\n");
            } else {
                parts.add(buffer.text().substring(caret.start(), caret.end()));
            }
        }
        // Whole-line copies already end in a line break, so they join with nothing; otherwise
        // several selections join with "\n". Only the first part is checked.
        return String.join(parts.size() > 1 && !parts.getFirst().endsWith("\n") ? "\n" : "", parts);
    }

    /** Removes what {@link #copy} copies. */
    public void cut() {
        edit(false, () -> eachCaret(caret -> {
            if (caret.start() == caret.end()) {
                int line = buffer.positionAt(caret.offset).line();
                caret.anchor = buffer.lineStart(line);
                // The cut takes the line with its line break; on the last line it stops at the
                // line end, and the break before the line stays.
                caret.offset = line + 1 < buffer.lineCount() ? buffer.lineStart(line + 1) : buffer.lineEnd(line);
            }
            insert(caret, "");
        }));
        caretMoved();
    }

    // --- carets ---------------------------------------------------------------------------------

    public TextPosition caret() {
        return buffer.positionAt(carets.getFirst().offset);
    }

    public int caretOffset() {
        return carets.getFirst().offset;
    }

    /** Puts the main caret at a place, the others gone; {@code extend} keeps the selection's anchor. */
    public void moveCaret(TextPosition at, boolean extend) {
        // The place is clamped into the text.
        int line = Math.clamp(at.line(), 0, buffer.lineCount() - 1);
        int offset = buffer.lineStart(line) + Math.clamp(at.column(), 0, buffer.line(line).length());
        Caret main = carets.getFirst();
        carets.clear();
        // With extend, the old main caret's anchor is kept, so the selection grows from it.
        carets.add(new Caret(offset, extend ? main.anchor : offset));
        completion = null;
        typing = false;
        caretMoved();
    }

    public Optional<Selection> selection() {
        Caret main = carets.getFirst();
        return main.start() == main.end() ? Optional.empty() : Optional.of(new Selection(main.start(), main.end()));
    }

    /** The places of the carets besides the main one. */
    public List<TextPosition> extraCarets() {
        return carets.subList(1, carets.size()).stream().map(caret -> buffer.positionAt(caret.offset)).toList();
    }

    public boolean hasExtraCarets() {
        return carets.size() > 1;
    }

    /** The columns of every caret on the line. */
    public List<Integer> caretColumns(int line) {
        List<Integer> columns = new ArrayList<>();
        for (Caret caret : carets) {
            TextPosition at = buffer.positionAt(caret.offset);
            if (at.line() == line) {
                columns.add(at.column());
            }
        }
        return columns;
    }

    /** The bracket matching the one at the caret, else the one just before it. */
    public OptionalInt matchingBracket() {
        String text = buffer.text();
        int caret = caretOffset();
        // The caret checks the bracket after it before the one before it.
        for (int at : new int[] {caret, caret - 1}) {
            if (at >= 0 && at < text.length() && BRACKETS.indexOf(text.charAt(at)) >= 0) {
                return partner(text, at);
            }
        }
        return OptionalInt.empty();
    }

    private static OptionalInt partner(String text, int at) {
        int kind = BRACKETS.indexOf(text.charAt(at));
        // BRACKETS holds the openers at 0 to 2 and their closers at 3 to 5 in the same order, so
        // kind % 3 pairs them.
        char open = BRACKETS.charAt(kind % 3);
        char close = BRACKETS.charAt(kind % 3 + 3);
        int step = kind < 3 ? 1 : -1;
        int depth = 0;
        for (int i = at; i >= 0 && i < text.length(); i += step) {
            char c = text.charAt(i);
            if (c == open || c == close) {
                // The walk starts on the bracket itself, so depth first becomes 1; the partner is
                // where it returns to 0. An unmatched bracket gives empty.
                depth += (c == open) == (step > 0) ? 1 : -1;
                if (depth == 0) {
                    return OptionalInt.of(i);
                }
            }
        }
        return OptionalInt.empty();
    }

    // --- find -----------------------------------------------------------------------------------

    /** Every place the text holds the query, by its start; the query is kept for {@link #findNext}. */
    public List<Integer> find(String query) {
        findQuery = query;
        matches = occurrences(query);
        return matches;
    }

    private List<Integer> occurrences(String query) {
        List<Integer> found = new ArrayList<>();
        if (query.isEmpty()) {
            return found;
        }
        String text = buffer.text();
        // The search resumes after each match, so matches never overlap: "aa" in "aaaa" is found
        // at 0 and 2.
        for (int at = text.indexOf(query); at >= 0; at = text.indexOf(query, at + query.length())) {
            found.add(at);
        }
        return found;
    }

    /** Selects the next match after the caret, going round to the first. */
    public void findNext() {
        // Matches are recounted, since the text may have changed since find.
        matches = occurrences(findQuery);
        if (matches.isEmpty()) {
            return;
        }
        int from = carets.getFirst().end();
        // Past the last match, the search wraps to the first.
        int at = matches.stream().filter(match -> match >= from).findFirst().orElse(matches.getFirst());
        carets.clear();
        carets.add(new Caret(at + findQuery.length(), at));
        caretMoved();
    }

    public int matchCount() {
        return matches.size();
    }

    /**
     * Replaces the selected match, or the next one, and selects the one after; or every match
     * as one step. The number replaced.
     */
    public int replace(String query, String with, boolean all) {
        findQuery = query;
        List<Integer> found = occurrences(query);
        if (found.isEmpty()) {
            matches = found;
            return 0;
        }
        if (all) {
            edit(false, () -> {
                // Replaced last to first, so earlier match offsets stay valid.
                for (int at : found.reversed()) {
                    replace(at, at + query.length(), with);
                }
            });
            clampCarets();
            matches = List.of();
            caretMoved();
            return found.size();
        }
        Caret main = carets.getFirst();
        int from = main.start();
        // A selection that is exactly a match is replaced; otherwise the first match at or after
        // the selection start is, wrapping to the first.
        int at = found.contains(from) && main.end() - from == query.length() ? from
                : found.stream().filter(match -> match >= from).findFirst().orElse(found.getFirst());
        edit(false, () -> {
            carets.clear();
            carets.add(new Caret(at + query.length(), at));
            insert(carets.getFirst(), with);
        });
        // Selects the next match after the inserted text.
        findNext();
        return 1;
    }

    // --- diagnostics and folds ------------------------------------------------------------------

    public void setDiagnostics(List<Marker> markers) {
        // The list is kept as given, not copied.
        diagnostics = markers;
    }

    /** The markers last set: the same list until new ones come. */
    public List<Marker> diagnostics() {
        return diagnostics;
    }

    public List<Marker> diagnosticsOnLine(int line) {
        return diagnostics.stream().filter(marker -> marker.line() == line).toList();
    }

    /** Puts the caret on the first error; false when there is none. */
    public boolean focusFirstError() {
        Optional<Marker> first = diagnostics.stream().filter(Marker::error)
                .min(Comparator.comparingInt(Marker::line).thenComparingInt(Marker::column));
        first.ifPresent(marker -> moveCaret(new TextPosition(marker.line(), marker.column()), false));
        return first.isPresent();
    }

    /** Asks the services again which lines fold; folds that no longer fold open. */
    public void refreshFolds() {
        foldable.clear();
        for (Range range : services.foldingRanges(buffer.text())) {
            // Single-line ranges are skipped, since they have nothing to hide.
            if (range.end().line() > range.start().line()) {
                foldable.put(range.start().line(), range.end().line());
            }
        }
        folded.keySet().retainAll(foldable.keySet());
        // Kept folds take the new end line of their range.
        folded.replaceAll((start, end) -> foldable.get(start));
        visible = null;
    }

    public Folds folds() {
        return folds;
    }

    /** Folds or unfolds the fold starting on the line, else the innermost one around it. */
    public void toggleFold(int line) {
        Integer start = foldable.containsKey(line) ? Integer.valueOf(line) : null;
        if (start == null) {
            // The iteration runs in ascending order, so the last enclosing range found is the
            // innermost.
            for (Map.Entry<Integer, Integer> range : foldable.headMap(line, true).entrySet()) {
                if (range.getValue() >= line) {
                    start = range.getKey();
                }
            }
        }
        if (start == null) {
            return;
        }
        if (folded.remove(start) == null) {
            folded.put(start, foldable.get(start));
            // The caret may not hide: it goes to the fold's first line.
            int caretLine = caret().line();
            // A caret inside the fold below its first line moves to the end of that first line.
            if (caretLine > start && caretLine <= folded.get(start)) {
                moveCaret(new TextPosition(start, buffer.line(start).length()), false);
            }
        }
        visible = null;
    }

    /** The lines shown, in order: all but the ones inside folds. */
    public List<Integer> visibleLines() {
        List<Integer> lines = visible;
        if (lines == null) {
            lines = new ArrayList<>();
            int count = buffer.lineCount();
            for (int line = 0; line < count; line++) {
                lines.add(line);
                Integer end = folded.get(line);
                if (end != null) {
                    // This skips to the fold's end, clamped to the last line; Math.max keeps the
                    // loop from going back.
                    line = Math.max(line, Math.min(end, count - 1));
                }
            }
            lines = List.copyOf(lines);
            visible = lines;
        }
        return lines;
    }

    // --- language -------------------------------------------------------------------------------

    /** The styled spans touching the line, locked words marked, in text offsets. */
    public List<Highlighter.StyledSpan> spansOnLine(int line) {
        List<Highlighter.StyledSpan> all = spans();
        int start = buffer.lineStart(line);
        int end = buffer.lineEnd(line);
        int low = 0;
        int high = all.size();
        while (low < high) {
            // Binary search for the first span ending after the line start; this relies on spans
            // being in text order.
            int middle = (low + high) >>> 1;
            if (all.get(middle).end() <= start) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        int last = low;
        // The spans taken run until the first one starting at or after the line end.
        while (last < all.size() && all.get(last).start() < end) {
            last++;
        }
        return all.subList(low, last);
    }

    private List<Highlighter.StyledSpan> spans() {
        List<Highlighter.StyledSpan> all = spans;
        if (all == null) {
            String text = buffer.text();
            all = new ArrayList<>();
            for (Highlighter.StyledSpan span : Highlighter.highlight(text)) {
                boolean word = span.style() == Highlighter.Style.KEYWORD || span.style() == Highlighter.Style.IDENTIFIER;
                // Only keywords and identifiers are checked against the locked words.
                all.add(word && locked.unlockOf(text.substring(span.start(), span.end())).isPresent()
                        ? new Highlighter.StyledSpan(span.start(), span.end(), Highlighter.Style.LOCKED)
                        : span);
            }
            spans = all;
        }
        return all;
    }

    public LockedWords locked() {
        return locked;
    }

    public Optional<Hover> hover(TextPosition at) {
        return services.hover(buffer.text(), new Position(at.line(), at.column()));
    }

    /** Where the name at the place is defined; a definition in this file takes the caret there. */
    public Optional<Location> goToDefinition(TextPosition at) {
        Optional<Location> found = services.definition(buffer.text(), new Position(at.line(), at.column()));
        // Only a definition in this same file moves the caret; others are returned for the caller.
        found.filter(location -> location.path().equals(path)).ifPresent(location -> moveCaret(
                new TextPosition(location.range().start().line(), location.range().start().character()), false));
        return found;
    }

    /** The help for the call the caret is in, when its callee's signature is known. */
    public Optional<SignatureHelp> signature() {
        return signatureHelp().filter(help -> !help.isMissing());
    }

    /** Whether the caret is in a call whose callee has no known signature. */
    public boolean signatureMissing() {
        return signatureHelp().filter(SignatureHelp::isMissing).isPresent();
    }

    private Optional<SignatureHelp> signatureHelp() {
        String text = buffer.text();
        int at = caretOffset();
        if (!text.equals(signatureText) || at != signatureAt) {
            TextPosition caret = caret();
            signature = services.signatureHelp(text, new Position(caret.line(), caret.column())).orElse(null);
            signatureText = text;
            signatureAt = at;
        }
        return Optional.ofNullable(signature);
    }

    public Optional<Completion> completion() {
        return Optional.ofNullable(completion);
    }

    public boolean hasPopup() {
        return completion != null;
    }

    /** Opens the documentation of the highlighted completion. */
    public void openDocLink() {
        Completion popup = completion;
        if (popup != null) {
            popup.selectedItem().documentation().ifPresent(onDocLink);
        }
    }

    /** The summary a documentation key has in the language, if the catalogue holds one. */
    public Optional<String> documentation(String docKey, String localeCode) {
        if (!MessageKey.isValid(docKey)) {
            return Optional.empty();
        }
        return ProgramCompiler.messages(ProgramCompiler.localeOf(localeCode)).format(new MessageKey(docKey), Map.of());
    }

    public void setOnDocLink(Consumer<String> onDocLink) {
        this.onDocLink = onDocLink;
    }

    public void setOnLockedSummary(Runnable onLockedSummary) {
        this.onLockedSummary = onLockedSummary;
    }

    private void openCompletion() {
        TextPosition caret = caret();
        CompletionList list = services.complete(buffer.text(), new Position(caret.line(), caret.column()));
        // An empty list opens no popup, so an open popup always has a selected item.
        completion = list.isEmpty() ? null : new Completion(list, 0);
    }

    private void accept(Completion popup) {
        completion = null;
        CompletionItem item = popup.selectedItem();
        // The locked summary item runs its callback and inserts nothing.
        if (item.isLockedSummary()) {
            onLockedSummary.run();
            return;
        }
        Range range = popup.list().replaceRange();
        edit(false, () -> {
            collapseToMain();
            Caret caret = carets.getFirst();
            // The selection runs from the replace range's start to the caret; Math.max covers a
            // caret before that start.
            caret.anchor = buffer.offsetOf(new TextPosition(range.start().line(), range.start().character()));
            caret.offset = Math.max(caret.anchor, caret.offset);
            String body = item.body();
            if (body == null) {
                insert(caret, item.label());
            } else {
                snippetAt(caret, "", body, indentOf(range.start().line()));
            }
        });
        typing = false;
        caretMoved();
    }

    // --- editing --------------------------------------------------------------------------------

    /** Runs edits as one undoable step; typing joins the step of the typing before it. */
    private void edit(boolean typed, Runnable body) {
        List<int[]> before = caretState();
        List<Change> changes = new ArrayList<>();
        // The finally block clears recording even when the body throws, so later replaces outside
        // a step are not recorded.
        recording = changes;
        try {
            body.run();
        } finally {
            recording = null;
        }
        // A command that changed nothing adds no undo step and leaves the typing run as it was.
        if (changes.isEmpty()) {
            return;
        }
        Step last = undo.peek();
        Step step;
        // A typed character joins the last step only if the previous command typed too. The merged
        // step keeps its first caret state and takes the new one as after.
        if (typed && typing && last != null && last.typing) {
            step = last;
        } else {
            step = new Step(before, typed);
            undo.push(step);
        }
        step.changes.addAll(changes);
        step.after = caretState();
        // Any new change ends the redo history.
        redo.clear();
        typing = typed;
        for (Caret caret : carets) {
            caret.goal = -1;
        }
        textChanged();
    }

    private void history(Deque<Step> from, Deque<Step> to, boolean back) {
        Step step = from.poll();
        if (step == null) {
            return;
        }
        if (back) {
            // Undo runs the step's changes last to first, each putting back the removed text over
            // the inserted text.
            for (Change change : step.changes.reversed()) {
                replace(change.offset(), change.offset() + change.inserted().length(), change.removed());
            }
        } else {
            for (Change change : step.changes) {
                replace(change.offset(), change.offset() + change.removed().length(), change.inserted());
            }
        }
        to.push(step);
        restore(back ? step.before : step.after);
        completion = null;
        textChanged();
    }

    /** The one place the text changes: the buffer, the undo recording, and the fold lines. */
    private void replace(int start, int end, String text) {
        String removed = buffer.text().substring(start, end);
        // A no-op replace records nothing, so edit sees no change.
        if (removed.equals(text)) {
            return;
        }
        // The line is read before the text changes.
        int line = buffer.positionAt(start).line();
        int removedLines = lineBreaks(removed);
        buffer.delete(start, end - start);
        buffer.insert(start, text);
        if (recording != null) {
            recording.add(new Change(start, removed, text));
        }
        shiftFolds(line, removedLines, lineBreaks(text));
    }

    /** Moves the folds below an edit by the lines it added; a fold whose start line the edit took goes. */
    private void shiftFolds(int line, int removed, int added) {
        if (removed == 0 && added == 0) {
            return;
        }
        for (TreeMap<Integer, Integer> ranges : List.of(foldable, folded)) {
            TreeMap<Integer, Integer> moved = new TreeMap<>();
            ranges.forEach((start, end) -> {
                if (start < line || start == line && removed == 0) {
                    moved.put(start, end >= line ? Math.max(start, end - removed + added) : end);
                } else if (start > line + removed) {
                    moved.put(start - removed + added, end - removed + added);
                }
            });
            ranges.clear();
            ranges.putAll(moved);
        }
        visible = null;
    }

    private static int lineBreaks(String text) {
        return (int) text.chars().filter(c -> c == '\n').count();
    }

    /** Replaces the caret's selection by text, the caret after it. */
    private void insert(Caret caret, String text) {
        int start = caret.start();
        replace(start, caret.end(), text);
        // The caret ends after the inserted text, with no selection.
        caret.offset = caret.anchor = start + text.length();
    }

    /** Runs an edit at every caret, first to last, each caret shifted by the edits before it. */
    private void eachCaret(Consumer<Caret> edit) {
        int delta = 0;
        // Carets run in text order, each shifted by the length change the earlier edits made.
        for (Caret caret : sortedCarets()) {
            caret.offset += delta;
            caret.anchor += delta;
            int before = buffer.length();
            edit.accept(caret);
            delta += buffer.length() - before;
        }
        // Edits can bring carets together, so duplicates are merged afterwards.
        mergeCarets();
    }

    private void backspace(Caret caret) {
        if (caret.start() == caret.end() && caret.offset > 0) {
            TextPosition at = buffer.positionAt(caret.offset);
            String before = buffer.line(at.line()).substring(0, at.column());
            // In leading spaces, one step back to the indentation stop before.
            int back = !before.isEmpty() && before.isBlank() && before.indexOf('\t') < 0
                    ? (at.column() - 1) % INDENT.length() + 1 : 1;
            caret.anchor = caret.offset - back;
        }
        insert(caret, "");
    }

    private void newline(Caret caret) {
        int line = buffer.positionAt(caret.start()).line();
        String indent = indentOf(line);
        String text = buffer.text();
        String before = text.substring(buffer.lineStart(line), caret.start()).stripTrailing();
        boolean opens = before.endsWith("{");
        int after = caret.end();
        // When a "{" before the caret meets a "}" right after it, the "}" goes on its own line:
        // "{|}" becomes "{", an indented caret line, then "}".
        boolean closes = opens && after < text.length() && text.charAt(after) == '}';
        insert(caret, "\n" + indent + (opens ? INDENT : ""));
        if (closes) {
            int at = caret.offset;
            insert(caret, "\n" + indent);
            caret.offset = caret.anchor = at;
        }
    }

    private boolean spansLines(Caret caret) {
        return buffer.positionAt(caret.start()).line() != buffer.positionAt(caret.end()).line();
    }

    /** Adds or takes one indentation step at every line the caret's selection touches. */
    private void indentLines(Caret caret, boolean in) {
        int first = buffer.positionAt(caret.start()).line();
        int last = buffer.positionAt(caret.end()).line();
        int anchor = caret.anchor;
        int offset = caret.offset;
        // Lines run last to first, so the starts of earlier lines stay valid.
        for (int line = last; line >= first; line--) {
            int start = buffer.lineStart(line);
            int removed = 0;
            if (in) {
                replace(start, start, INDENT);
            } else {
                String text = buffer.line(line);
                // Unindent removes up to four leading spaces; tabs are not touched.
                while (removed < INDENT.length() && removed < text.length() && text.charAt(removed) == ' ') {
                    removed++;
                }
                replace(start, start + removed, "");
            }
            int delta = in ? INDENT.length() : -removed;
            anchor = shifted(anchor, start, delta);
            offset = shifted(offset, start, delta);
        }
        caret.anchor = anchor;
        caret.offset = offset;
    }

    private static int shifted(int offset, int at, int delta) {
        // Offsets before the line start stay; offsets inside removed spaces fall back to the line
        // start.
        return offset < at ? offset : Math.max(at, offset + delta);
    }

    /** Comments the lines the caret touches out with {@code //}, or back in when all are. */
    private void toggleComment(Caret caret) {
        int first = buffer.positionAt(caret.start()).line();
        int last = buffer.positionAt(caret.end()).line();
        boolean commented = true;
        int column = Integer.MAX_VALUE;
        for (int line = first; line <= last; line++) {
            String text = buffer.line(line);
            if (!text.isBlank()) {
                int indent = text.length() - text.stripLeading().length();
                column = Math.min(column, indent);
                // Blank lines are ignored; the block counts as commented only if every other line
                // starts with "//" after its indentation.
                commented &= text.startsWith("//", indent);
            }
        }
        // An all-blank range is left as it is.
        if (column == Integer.MAX_VALUE) {
            return;
        }
        for (int line = last; line >= first; line--) {
            String text = buffer.line(line);
            int start = buffer.lineStart(line);
            if (text.isBlank()) {
                continue;
            }
            if (commented) {
                int at = text.indexOf("//");
                // Removes "// " or "//" at the first "//" on the line.
                int length = text.startsWith("// ", at) ? 3 : 2;
                replace(start + at, start + at + length, "");
            } else {
                // The marker goes at the shallowest indentation, so the markers line up.
                replace(start + column, start + column, "// ");
            }
        }
        // The caret is only kept inside the text, not moved with the inserted or removed markers.
        caret.offset = caret.anchor = Math.min(caret.offset, buffer.length());
    }

    /** Inserts {@code prefix} and then a snippet, its lines at {@code indent}; the caret goes to {@code $0}. */
    private void snippetAt(Caret caret, String prefix, String body, String indent) {
        int start = caret.start();
        int mark = body.indexOf("$0");
        String text = snippetText(body, indent);
        insert(caret, prefix + text);
        // The caret lands after the text before $0, laid out at the same indentation. With
        // "f(\t$0)" at indent "  ", the caret lands 6 characters in, after "f(    ".
        caret.offset = caret.anchor = start + prefix.length()
                + (mark < 0 ? text.length() : snippetText(body.substring(0, mark), indent).length());
    }

    /** The snippet's text at an indentation, {@code $0} taken out. */
    private static String snippetText(String body, String indent) {
        StringBuilder out = new StringBuilder();
        String[] lines = body.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (i > 0) {
                out.append('\n').append(indent);
            }
            int tabs = 0;
            // Leading tabs become one INDENT each; tabs later in the line are replaced as well.
            while (tabs < line.length() && line.charAt(tabs) == '\t') {
                tabs++;
            }
            out.append(INDENT.repeat(tabs)).append(line.substring(tabs).replace("\t", INDENT));
        }
        // $0 is removed only after laying out, so the caret offset computed from the text before
        // it matches.
        return out.toString().replace("$0", "");
    }

    private String indentOf(int line) {
        if (line < 0) {
            return "";
        }
        String text = buffer.line(line);
        return text.substring(0, text.length() - text.stripLeading().length());
    }

    /** Whether the line ends by opening a brace. */
    private boolean opens(int line) {
        return line >= 0 && buffer.line(line).stripTrailing().endsWith("{");
    }

    // --- caret movement -------------------------------------------------------------------------

    private void move(KeyCommand command, boolean shift) {
        for (Caret caret : carets) {
            // Left or right with a selection collapses it to that edge instead of moving.
            if (!shift && caret.start() != caret.end() && (command == KeyCommand.LEFT || command == KeyCommand.RIGHT)) {
                caret.offset = caret.anchor = command == KeyCommand.LEFT ? caret.start() : caret.end();
                caret.goal = -1;
                continue;
            }
            int target = target(caret, command);
            caret.offset = target;
            if (!shift) {
                caret.anchor = target;
            }
        }
        mergeCarets();
    }

    private int target(Caret caret, KeyCommand command) {
        String text = buffer.text();
        int offset = caret.offset;
        TextPosition at = buffer.positionAt(offset);
        switch (command) {
            case UP, DOWN, PAGE_UP, PAGE_DOWN -> {
                // The goal column is kept across vertical moves, so passing a short line does not
                // lose the column.
                if (caret.goal < 0) {
                    caret.goal = at.column();
                }
                int rows = command == KeyCommand.UP || command == KeyCommand.DOWN ? 1 : PAGE;
                int step = command == KeyCommand.UP || command == KeyCommand.PAGE_UP ? -rows : rows;
                List<Integer> lines = visibleLines();
                // Moves count shown lines, so folded lines are skipped; a line not among them
                // counts as row 0.
                int row = Math.max(0, java.util.Collections.binarySearch(lines, at.line()));
                int line = lines.get(Math.clamp(row + step, 0, lines.size() - 1));
                return buffer.lineStart(line) + Math.min(caret.goal, buffer.line(line).length());
            }
            default -> caret.goal = -1;
        }
        return switch (command) {
            case LEFT -> Math.max(0, offset - 1);
            case RIGHT -> Math.min(text.length(), offset + 1);
            case WORD_LEFT -> {
                int i = offset;
                while (i > 0 && !Highlighter.isWordPart(text.charAt(i - 1))) {
                    i--;
                }
                while (i > 0 && Highlighter.isWordPart(text.charAt(i - 1))) {
                    i--;
                }
                yield i;
            }
            case WORD_RIGHT -> {
                int i = offset;
                while (i < text.length() && !Highlighter.isWordPart(text.charAt(i))) {
                    i++;
                }
                while (i < text.length() && Highlighter.isWordPart(text.charAt(i))) {
                    i++;
                }
                yield i;
            }
            case HOME -> {
                // First to the line's first character, then to its start.
                int first = buffer.lineStart(at.line()) + indentOf(at.line()).length();
                // Home goes first to the indentation, and a second press goes to the line start.
                yield offset == first ? buffer.lineStart(at.line()) : first;
            }
            case END -> buffer.lineEnd(at.line());
            case DOCUMENT_START -> 0;
            case DOCUMENT_END -> text.length();
            default -> offset;
        };
    }

    /** Adds a caret on the line above the topmost caret, or below the lowest, at the main caret's column. */
    private void addCaret(boolean below) {
        List<Caret> sorted = sortedCarets();
        Caret edge = below ? sorted.getLast() : sorted.getFirst();
        int line = buffer.positionAt(edge.offset).line() + (below ? 1 : -1);
        if (line < 0 || line >= buffer.lineCount()) {
            return;
        }
        Caret main = carets.getFirst();
        if (main.goal < 0) {
            // New carets take the main caret's goal column.
            main.goal = caret().column();
        }
        int offset = buffer.lineStart(line) + Math.min(main.goal, buffer.line(line).length());
        carets.add(new Caret(offset, offset));
        mergeCarets();
    }

    private List<Caret> sortedCarets() {
        List<Caret> sorted = new ArrayList<>(carets);
        sorted.sort(Comparator.comparingInt(Caret::start));
        return sorted;
    }

    /** Drops carets that landed on or inside another's selection, keeping the main one first. */
    private void mergeCarets() {
        // Runs backwards so removals do not shift the indices still to check; index 0, the main
        // caret, is never removed.
        for (int i = carets.size() - 1; i > 0; i--) {
            Caret caret = carets.get(i);
            for (int j = 0; j < i; j++) {
                Caret other = carets.get(j);
                boolean overlaps = caret.offset == other.offset
                        || caret.start() < other.end() && other.start() < caret.end();
                if (overlaps) {
                    carets.remove(i);
                    break;
                }
            }
        }
    }

    private void collapseToMain() {
        carets.subList(1, carets.size()).clear();
    }

    private void clampCarets() {
        for (Caret caret : carets) {
            caret.offset = Math.min(caret.offset, buffer.length());
            caret.anchor = Math.min(caret.anchor, buffer.length());
        }
        mergeCarets();
    }

    private List<int[]> caretState() {
        return carets.stream().map(caret -> new int[] {caret.offset, caret.anchor}).toList();
    }

    private void restore(List<int[]> state) {
        carets.clear();
        for (int[] caret : state) {
            // Saved states may lie past the current end, so they are clamped.
            carets.add(new Caret(Math.min(caret[0], buffer.length()), Math.min(caret[1], buffer.length())));
        }
        caretMoved();
    }

    /** Opens a fold the main caret went into. */
    private void caretMoved() {
        int line = caret().line();
        // lowerEntry finds only a fold starting before the line, so a caret on a fold's first line
        // leaves the fold closed.
        Map.Entry<Integer, Integer> around = folded.lowerEntry(line);
        if (around != null && around.getValue() >= line) {
            folded.remove(around.getKey());
            visible = null;
        }
    }

    private void textChanged() {
        spans = null;
        visible = null;
    }
}

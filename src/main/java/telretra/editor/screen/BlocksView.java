package telretra.editor.screen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import org.jspecify.annotations.Nullable;

import telretra.common.terminal.Marker;
import telretra.common.terminal.TextImport;
import telretra.editor.blocks.BlockLayout;
import telretra.editor.blocks.BlockSelection;
import telretra.editor.blocks.Callee;
import telretra.editor.blocks.FieldEditor;
import telretra.editor.model.KeyCommand;
import telretra.editor.model.PaletteRow;
import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockChange;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockEdit;
import telretra.lang.blocks.BlockKind;
import telretra.lang.blocks.BlockPath;
import telretra.lang.blocks.Field;
import telretra.lang.blocks.FieldRole;
import telretra.lang.blocks.Palette;
import telretra.lang.blocks.PaletteCategory;
import telretra.lang.blocks.PaletteEntry;
import telretra.lang.blocks.Projector;
import telretra.lang.blocks.Slot;
import telretra.lang.blocks.SlotShape;
import telretra.lang.edit.LibraryIndexes;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.profile.LanguageProfile;

/**
 * One file's blocks as the editor edits them, with no drawing: the layout, the selection, the
 * open field and context menu, a drag, and the palette column. Every change comes back as a
 * {@link BlockEdit} for the screen to apply to the text.
 */
final class BlocksView {

    /** Where the pointer is while it drags. */
    enum Zone { OUTSIDE, PALETTE, BLOCKS }

    /** The context menu's entries; the lower-cased names form {@code ui.telretra.editor.blocks.menu.<name>}. */
    enum Action { DUPLICATE, DELETE, COMMENT, BREAKPOINT, HELP, SHOW_C }

    /** A place a block can go: a path whose last index may be one past its slot's last block. */
    record Place(BlockPath at, SlotShape shape) {}

    /** What the keyboard is on, to tell whether a key moved it. */
    record Focus(@Nullable BlockPath first, int count, @Nullable Place place) {}

    /** A closed field: whether the blocks changed under it, and its edit when the text changed. */
    record FieldResult(boolean stale, Optional<BlockEdit> edit) {}

    /**
     * A palette row: a category's header, one of its entries, a library code row, or the count of
     * its locked entries.
     */
    record Row(boolean header, PaletteCategory category, @Nullable PaletteEntry entry, @Nullable PaletteRow code,
            int locked) {}

    /** What a drag carries: selected blocks, or a palette entry. */
    record Drag(@Nullable BlockPath first, int count, @Nullable PaletteEntry entry) {}

    /** What the palette's rows depend on. */
    private record RowsKey(BlockDocument document, @Nullable PaletteCategory open, boolean fitting, Focus focus,
            List<PaletteRow> library) {}

    /** Pointer travel, in pixels, that turns a press into a drag. */
    private static final int DRAG_START = 4;
    private static final List<String> COMPARISONS = List.of("==", "!=", "<", "<=", ">", ">=");
    private static final List<String> ARITHMETIC = List.of("+", "-", "*", "/", "%");
    private static final List<String> LOGIC = List.of("&&", "||");
    private static final List<String> ASSIGNMENTS = List.of("=", "+=", "-=", "*=", "/=", "%=");
    private static final Set<FieldRole> EDITABLE = EnumSet.of(FieldRole.NAME, FieldRole.LITERAL, FieldRole.OPERATOR);

    private final Palette palette;
    private final LanguageProfile profile;
    private final Function<String, Optional<Callee>> callees;
    private final Supplier<List<PaletteEntry>> live;
    private final Supplier<List<PaletteRow>> library;
    private final BlockLayout layout;
    private final Selection selection = new Selection();
    private BlockDocument document;
    private int[] lineStarts = {0};
    private List<Marker> markers = List.of();
    private Map<BlockPath, Marker> marked = Map.of();
    private int stopLine = -1;
    private Set<Integer> breakpoints = Set.of();

    private @Nullable FieldEditor field;
    private @Nullable BlockPath fieldBlock;
    private int fieldIndex = -1;
    private @Nullable BlockDocument fieldDocument;
    private int nextField;

    private List<Action> menu = List.of();
    private int menuRow;
    private int menuX;
    private int menuY;

    private boolean pressing;
    private boolean pressedSelected;
    private int pressX;
    private int pressY;
    private int pointerX;
    private int pointerY;
    private Zone zone = Zone.OUTSIDE;
    private @Nullable Drag dragging;

    private @Nullable PaletteCategory open;
    private boolean fitting;
    private int row;
    private int paletteTop;
    private @Nullable RowsKey rowsKey;
    private List<Row> rows = List.of();
    /** The width the panel last drew the blocks in, which tells a clipped row. */
    int viewWidth;

    BlocksView(Palette palette, LanguageProfile profile, BlockDocument document,
            Function<String, Optional<String>> pattern, Function<String, Optional<Callee>> callees,
            Supplier<List<PaletteEntry>> live, Supplier<List<PaletteRow>> library, ToIntFunction<String> textWidth,
            int rowHeight) {
        this.palette = palette;
        this.profile = profile;
        this.callees = callees;
        this.live = live;
        this.library = library;
        this.layout = new BlockLayout(document, pattern, callees, textWidth, rowHeight);
        setDocument(document);
    }

    /** A palette entry's label: its catalogue pattern, a call's own sentence, else its code. */
    static String label(PaletteEntry entry, Function<String, Optional<String>> pattern,
            Function<String, Optional<Callee>> callees) {
        // An entry with a key is labelled by its catalogue pattern. Without one, a call's sentence
        // shows its placeholders as an ellipsis.
        if (!entry.key().isEmpty()) {
            return pattern.apply(entry.key()).orElse(entry.code());
        }
        return Callee.of(entry.block(), callees)
                .map(Callee::sentence)
                .filter(sentence -> !sentence.isEmpty())
                .map(sentence -> Palette.PLACEHOLDER.matcher(sentence).replaceAll("\u2026"))
                .orElse(entry.code());
    }

    // --- document -------------------------------------------------------------------------------

    BlockDocument document() {
        return document;
    }

    BlockLayout layout() {
        return layout;
    }

    Function<String, Optional<Callee>> callees() {
        return callees;
    }

    /** Shows a new projection of the file; the selection stays where its path still leads. */
    void project(BlockDocument projected) {
        setDocument(projected);
        // A selection whose path no longer resolves is dropped. One that still resolves is
        // shortened so it does not run past its list of siblings.
        if (selection.first != null && projected.resolve(selection.first).isEmpty()) {
            selection.clear();
        }
        if (selection.first != null) {
            selection.count = Math.min(selection.count, siblings(selection.first).size() - selection.first.index());
        }
    }

    private void setDocument(BlockDocument projected) {
        document = projected;
        layout.setDocument(projected);
        String text = projected.text();
        // Offset of each line's first character: text "a\nbc\n" gives {0, 2, 5}.
        List<Integer> starts = new ArrayList<>(List.of(0));
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            starts.add(i + 1);
        }
        lineStarts = starts.stream().mapToInt(Integer::intValue).toArray();
        // Line starts and block paths both change with the text, so the markers are mapped again
        // against the new document.
        setMarkers(markers);
    }

    /** The text changed by a block edit: the blocks are projected again and the edit's block selected. */
    void applied(BlockEdit edit, BlockChange change) {
        BlockPath kept = selection.first;
        // The view projects the changed text itself. The open field is dropped because its paths
        // may no longer hold.
        setDocument(Projector.project(document.path(), change.applyTo(document.text()), StandardHeaders::new));
        field = null;
        // After a field replacement the selected path is kept when it still resolves; other edits
        // select the block at the change's focus.
        if (edit instanceof BlockEdit.ReplaceField && kept != null && document.resolve(kept).isPresent()) {
            selection.select(kept, 1);
        } else {
            selection.followCaret(document, change.focusStart());
        }
    }

    void setMarkers(List<Marker> markers) {
        this.markers = markers;
        Map<BlockPath, Marker> byBlock = new HashMap<>();
        for (Marker marker : markers) {
            // A marker on a line past the end of the text is skipped, since that line has no start
            // offset.
            if (marker.line() < lineStarts.length) {
                // An error replaces a warning on the same block, but an earlier marker of equal
                // severity stays. Markers whose offset falls in no block are dropped.
                rowAt(document, lineStarts[marker.line()] + marker.column()).ifPresent(path -> byBlock.merge(path, marker,
                        (old, added) -> old.error() || !added.error() ? old : added));
            }
        }
        marked = byBlock;
    }

    /** The diagnostic shown on a block, an error first. */
    @Nullable Marker marker(BlockPath path) {
        return marked.get(path);
    }

    /** Whether the block uses a feature or calls a library function the profile does not allow yet. */
    boolean locked(BlockPath path) {
        return document.resolve(path).map(this::locked).orElse(false);
    }

    private boolean locked(Block block) {
        if (block.features().stream().anyMatch(feature -> !profile.allows(feature))) {
            return true;
        }
        Optional<Field> name = block.field(FieldRole.NAME);
        // A call is locked only when its name is a standard library function the profile does not
        // allow; other calls never lock on their name.
        return Callee.of(block, callees).isPresent() && name.isPresent()
                && LibraryIndexes.standard().find(name.get().text()).isPresent()
                && !profile.allowsFunction(name.get().text());
    }

    /** The debugger's stop line and the breakpoint lines, 0-based, in this file. */
    void setDebugLines(int stopLine0, Set<Integer> breakpoints0) {
        stopLine = stopLine0;
        breakpoints = Set.copyOf(breakpoints0);
    }

    int stopLine() {
        return stopLine;
    }

    Set<Integer> breakpoints() {
        return breakpoints;
    }

    /** The 0-based line a block starts on. */
    int lineOf(BlockPath path) {
        int start = document.resolve(path).map(Block::start).orElse(-1);
        int line = Arrays.binarySearch(lineStarts, start);
        return line >= 0 ? line : -line - 2;
    }

    // --- selection ------------------------------------------------------------------------------

    /** The selected blocks, or the empty place the keyboard is on. */
    final class Selection implements BlockSelection {
        private @Nullable BlockPath first;
        private int count;
        private @Nullable Place place;

        @Override
        public BlockDocument document() {
            return document;
        }

        @Override
        public Optional<BlockPath> first() {
            return Optional.ofNullable(first);
        }

        @Override
        public int count() {
            // count reads 0 while nothing is selected, whatever the field holds.
            return first == null ? 0 : count;
        }

        /** The empty place the keyboard is on, where the palette inserts. */
        Optional<Place> slot() {
            return Optional.ofNullable(place);
        }

        /** Selects the innermost block on a row that holds the caret. */
        void followCaret(BlockDocument in, int caretOffset) {
            Optional<BlockPath> at = rowAt(in, caretOffset);
            if (at.isPresent()) {
                select(at.get(), 1);
            } else {
                clear();
            }
        }

        String copyText() {
            if (first == null) {
                return "";
            }
            List<Block> blocks = siblings(first);
            // The copy runs from the first block's start to the last block's end, so any text
            // between the blocks comes along.
            return document.text().substring(blocks.get(first.index()).start(),
                    blocks.get(first.index() + count - 1).end());
        }

        /** Inserts pasted code after the selection, or at the place. */
        Optional<BlockEdit> paste(TextImport.Text text) {
            // Blank pasted text inserts nothing; other text is stripped of surrounding whitespace
            // first.
            return text.text().isBlank() ? Optional.empty()
                    : Optional.of(new BlockEdit.Insert(insertionPlace().at(), text.text().strip()));
        }

        Optional<BlockEdit> delete() {
            return first == null ? Optional.empty() : Optional.of(new BlockEdit.Delete(first, count));
        }

        void select(BlockPath path, int blocks) {
            first = path;
            count = blocks;
            place = null;
            nextField = 0;
        }

        void clear() {
            first = null;
            count = 0;
            place = null;
        }
    }

    Selection selection() {
        return selection;
    }

    Focus focus() {
        return new Focus(selection.first, selection.count(), selection.place);
    }

    /** Moves the selection by a key; deleting keys give the edit. */
    Optional<BlockEdit> key(KeyCommand command, boolean shift) {
        List<BlockPath> rows = rowPaths();
        BlockPath first = selection.first;
        switch (command) {
            case UP, DOWN -> {
                boolean down = command == KeyCommand.DOWN;
                if (first == null) {
                    if (!rows.isEmpty()) {
                        selection.select(down ? rows.getFirst() : rows.getLast(), 1);
                    }
                } else if (shift) {
                    // Shift grows or shrinks the run by one, never below one block nor past the
                    // last sibling.
                    int count = Math.clamp(selection.count + (down ? 1 : -1), 1,
                            siblings(first).size() - first.index());
                    selection.select(first, count);
                } else {
                    // Moving down starts from the run's last block; if that block is not among the
                    // rows, the run's first block is used instead.
                    int at = rows.indexOf(down ? sibling(first, first.index() + selection.count - 1) : first);
                    at = at < 0 ? rows.indexOf(first) : at;
                    selection.select(rows.get(Math.clamp(at + (down ? 1 : -1), 0, rows.size() - 1)), 1);
                }
            }
            case LEFT -> {
                Place place = selection.place;
                BlockPath from = place != null ? place.at() : first;
                // Left goes to the enclosing block; at the top level it does nothing.
                if (from != null && !from.isTop()) {
                    selection.select(from.parent(), 1);
                }
            }
            case RIGHT -> {
                if (first != null) {
                    enter(first);
                }
            }
            case HOME, DOCUMENT_START -> rows.stream().findFirst().ifPresent(path -> selection.select(path, 1));
            case END, DOCUMENT_END -> {
                if (!rows.isEmpty()) {
                    selection.select(rows.getLast(), 1);
                }
            }
            case SELECT_ALL -> {
                if (first != null) {
                    selection.select(sibling(first, 0), siblings(first).size());
                }
            }
            case ESCAPE -> selection.clear();
            case BACKSPACE, DELETE -> {
                return selection.delete();
            }
            default -> { }
        }
        return Optional.empty();
    }

    /** Goes into the block's first body: its first block, or the empty place there. */
    private void enter(BlockPath path) {
        Block block = document.resolve(path).orElseThrow();
        for (int slot = 0; slot < block.slots().size(); slot++) {
            Slot body = block.slots().get(slot);
            if (body.shape().isVertical()) {
                if (body.isEmpty()) {
                    selection.clear();
                    // The place is set after clear(), since select and clear both reset it.
                    selection.place = new Place(path.child(slot, 0), body.shape());
                } else {
                    selection.select(path.child(slot, 0), 1);
                }
                return;
            }
        }
    }

    /** A context menu action's edit; the actions that edit nothing are the screen's. */
    Optional<BlockEdit> edit(Action action) {
        BlockPath first = selection.first;
        if (first == null) {
            return Optional.empty();
        }
        return switch (action) {
            // The copy goes right after the selected run, at index first + count of the same slot.
            case DUPLICATE -> Optional.of(new BlockEdit.Insert(sibling(first, first.index() + selection.count),
                    selection.copyText()));
            case DELETE -> selection.delete();
            case COMMENT -> Optional.of(new BlockEdit.Replace(first, selection.count, comment(first)));
            default -> Optional.empty();
        };
    }

    /** The selected blocks' code commented out line by line, or back in when all are comments. */
    private String comment(BlockPath first) {
        List<Block> blocks = siblings(first).subList(first.index(), first.index() + selection.count);
        String code = selection.copyText();
        if (blocks.stream().allMatch(block -> block.kind() == BlockKind.COMMENT)) {
            // Each line loses its indentation and a leading "//" with at most one following
            // whitespace character; lines without it keep their stripped text.
            return code.lines().map(line -> line.strip().replaceFirst("^//\\s?", "")).reduce((a, b) -> a + "\n" + b)
                    .orElse("");
        }
        // Indentation is not kept: every line becomes "// " plus its stripped text, joined with
        // newlines.
        return code.lines().map(line -> "// " + line.strip()).reduce((a, b) -> a + "\n" + b).orElse("");
    }

    // --- field editing --------------------------------------------------------------------------

    @Nullable FieldEditor field() {
        return field;
    }

    /**
     * Opens the next editable field of the selected block's row (a name, a literal or an
     * operator, in the block or the values on its row); false when it has none.
     */
    boolean editSelection() {
        BlockPath first = selection.first;
        if (first == null) {
            return false;
        }
        List<BlockPath> owners = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        collectFields(first, document.resolve(first).orElseThrow(), owners, indexes);
        if (owners.isEmpty()) {
            return false;
        }
        // Each call opens the next field and wraps: with three fields and nextField 4, the field
        // at 1 opens. A new selection resets nextField to 0.
        int at = nextField % owners.size();
        nextField = at + 1;
        fieldBlock = owners.get(at);
        fieldIndex = indexes.get(at);
        // Kept so closeField can tell whether the blocks were projected again while the field was
        // open. It is compared by identity, and every projection sets a new document.
        fieldDocument = document;
        Field edited = document.resolve(fieldBlock).orElseThrow().fields().get(fieldIndex);
        field = new FieldEditor(edited.text(), choices(edited));
        return true;
    }

    /**
     * The block's own fields come first in field order, then those of blocks in its value slots,
     * depth first. Vertical bodies are skipped, so only fields on the block's row are collected.
     */
    private static void collectFields(BlockPath path, Block block, List<BlockPath> owners, List<Integer> indexes) {
        for (int i = 0; i < block.fields().size(); i++) {
            if (EDITABLE.contains(block.fields().get(i).role())) {
                owners.add(path);
                indexes.add(i);
            }
        }
        for (int slot = 0; slot < block.slots().size(); slot++) {
            Slot inner = block.slots().get(slot);
            if (!inner.shape().isVertical()) {
                for (int index = 0; index < inner.blocks().size(); index++) {
                    collectFields(path.child(slot, index), inner.blocks().get(index), owners, indexes);
                }
            }
        }
    }

    /** The dropdown of an operator: the others of its kind. */
    private static List<String> choices(Field field) {
        if (field.role() != FieldRole.OPERATOR) {
            return List.of();
        }
        for (List<String> family : List.of(COMPARISONS, ARITHMETIC, LOGIC, ASSIGNMENTS)) {
            if (family.contains(field.text())) {
                return family;
            }
        }
        return List.of();
    }

    /** Closes the field; its edit when committed with a changed text on unchanged blocks. */
    FieldResult closeField(boolean commit) {
        FieldEditor editor = field;
        BlockPath block = fieldBlock;
        field = null;
        if (editor == null || block == null || !commit) {
            return new FieldResult(false, Optional.empty());
        }
        if (fieldDocument != document) {
            return new FieldResult(true, Optional.empty());
        }
        String before = document.resolve(block).orElseThrow().fields().get(fieldIndex).text();
        // A blank text, or one equal to the field's current text, gives no edit.
        return new FieldResult(false, editor.text().equals(before) || editor.text().isBlank() ? Optional.empty()
                : Optional.of(new BlockEdit.ReplaceField(block, fieldIndex, editor.text())));
    }

    // --- context menu ---------------------------------------------------------------------------

    /** The open menu's actions; empty while it is closed. */
    List<Action> menu() {
        return menu;
    }

    /** Opens the menu at a point of the panel when a block is selected. */
    void openMenu(int x, int y) {
        // Opening the menu ends any press or drag; with nothing selected the menu stays closed.
        pressing = false;
        dragging = null;
        if (selection.first != null) {
            menu = List.of(Action.values());
            menuRow = 0;
            menuX = x;
            menuY = y;
        }
    }

    void moveMenu(int step) {
        // Math.max keeps the upper bound at 0 when the menu is empty, where Math.clamp would
        // otherwise throw.
        menuRow = Math.clamp(menuRow + step, 0, Math.max(0, menu.size() - 1));
    }

    void selectMenu(int index) {
        menuRow = Math.clamp(index, 0, Math.max(0, menu.size() - 1));
    }

    int menuRow() {
        return menuRow;
    }

    int menuX() {
        return menuX;
    }

    int menuY() {
        return menuY;
    }

    /** Closes the menu, giving its highlighted action when it is to run. */
    Optional<Action> closeMenu(boolean run) {
        // Closing always empties the menu; an action comes back only when run and the menu was
        // open.
        Optional<Action> chosen = run && !menu.isEmpty() ? Optional.of(menu.get(menuRow)) : Optional.empty();
        menu = List.of();
        return chosen;
    }

    // --- pointer --------------------------------------------------------------------------------

    /** A press at a point of the panel selects the block there; Alt adds to the selection. */
    void press(int x, int y, boolean alt) {
        pressing = true;
        dragging = null;
        pressX = pointerX = x;
        pressY = pointerY = y;
        zone = Zone.BLOCKS;
        Optional<BlockPath> hit = rowAtPoint(x, y);
        BlockPath first = selection.first;
        pressedSelected = hit.isPresent() && selection.count() == 1 && hit.get().equals(first);
        if (hit.isEmpty()) {
            selection.clear();
        } else if (alt && first != null && sibling(first, 0).equals(sibling(hit.get(), 0))) {
            int from = Math.min(first.index(), hit.get().index());
            int to = Math.max(first.index() + selection.count - 1, hit.get().index());
            selection.select(sibling(first, from), to - from + 1);
        } else if (!pressedSelected) {
            selection.select(hit.get(), 1);
        }
    }

    /** Follows the pointer; far enough from a press on blocks, they start to drag. */
    void drag(int x, int y, Zone over) {
        pointerX = x;
        pointerY = y;
        zone = over;
        if (pressing && dragging == null && selection.first != null
                && Math.abs(x - pressX) + Math.abs(y - pressY) >= DRAG_START) {
            dragging = new Drag(selection.first, selection.count, null);
        }
    }

    /** Ends a press: a drop moves, inserts or (over the palette) deletes; a click on the selection edits it. */
    Optional<BlockEdit> release() {
        Drag drag = dragging;
        // A click is a press that never turned into a drag and landed on the sole selected block.
        boolean clicked = pressing && drag == null && pressedSelected;
        pressing = false;
        dragging = null;
        if (drag == null) {
            if (clicked) {
                editSelection();
            }
            return Optional.empty();
        }
        // Blocks dropped on the palette are deleted. A palette entry dropped back there has no
        // first path and falls through to no edit.
        if (zone == Zone.PALETTE && drag.first() != null) {
            return Optional.of(new BlockEdit.Delete(drag.first(), drag.count()));
        }
        if (zone != Zone.BLOCKS) {
            return Optional.empty();
        }
        Place target = dropPlace();
        PaletteEntry entry = drag.entry();
        if (entry != null) {
            return Optional.of(new BlockEdit.Insert(target.at(), entry.code()));
        }
        BlockPath first = drag.first();
        // Dropping at the run's own first index changes nothing; a drop one past it still yields a
        // move.
        if (first == null || target.at().equals(first)) {
            return Optional.empty();
        }
        return Optional.of(new BlockEdit.Move(first, drag.count(), target.at()));
    }

    void cancel() {
        pressing = false;
        dragging = null;
    }

    boolean pressing() {
        return pressing;
    }

    @Nullable Drag dragging() {
        return dragging;
    }

    int pointerX() {
        return pointerX;
    }

    int pointerY() {
        return pointerY;
    }

    /** Starts dragging a palette entry. */
    void dragFromPalette(PaletteEntry entry) {
        pressing = true;
        dragging = new Drag(null, 0, entry);
        zone = Zone.PALETTE;
    }

    /** Where a drop at the pointer goes: before the row's block in its upper half, else after it. */
    private Place dropPlace() {
        Optional<BlockLayout.Placed> over = placedAt(pointerX, pointerY);
        if (over.isEmpty()) {
            // Over no row, a drop goes after the last top-level item.
            return new Place(BlockPath.of(document.items().size()), document.shape());
        }
        BlockLayout.Placed placed = over.get();
        BlockPath path = placed.path();
        // Example: a row at y 40 of height 20 has its middle at 50. A pointer at content y 45
        // drops before the block, and one at 50 or below drops after it.
        int middle = placed.y() + placed.height() / 2;
        int index = contentY(pointerY) < middle ? path.index() : path.index() + 1;
        return new Place(sibling(path, index), shapeOf(path));
    }

    // --- palette --------------------------------------------------------------------------------

    /**
     * The palette's rows: each category's header, and the open category's entries; made again
     * only when what they show changed, since the live entries ask the completions.
     */
    List<Row> rows() {
        // The library rows are fetched on every call and compared by value. The live entries are
        // not part of the key, so they are asked for again only when something in the key changed.
        // Focus is in the key because the fitting rows depend on the insertion place.
        RowsKey key = new RowsKey(document, open, fitting, focus(), library.get());
        if (!key.equals(rowsKey)) {
            rowsKey = key;
            rows = makeRows();
        }
        return rows;
    }

    private List<Row> makeRows() {
        List<Row> rows = new ArrayList<>();
        Optional<SlotShape> fits = fitting ? Optional.of(insertionPlace().shape()) : Optional.empty();
        List<PaletteEntry> entries = new ArrayList<>(palette.entries());
        entries.addAll(live.get());
        for (PaletteCategory category : PaletteCategory.values()) {
            List<PaletteEntry> shown = new ArrayList<>();
            int locked = 0;
            Set<String> codes = new LinkedHashSet<>();
            for (PaletteEntry entry : entries) {
                // && binds tighter than ||, so an entry is skipped for another category, for a
                // code already taken in this category, or for a kind that does not fit. The first
                // entry with a code wins, and palette entries come before live ones.
                if (entry.category() != category || !codes.add(entry.code())
                        || fits.isPresent() && !fits.get().fits(entry.block().kind())) {
                    continue;
                }
                if (entry.features().stream().allMatch(profile::allows)) {
                    shown.add(entry);
                } else {
                    locked++;
                }
            }
            // Library code rows appear only under functions and never while fitting; rows with no
            // snippet are left out.
            List<PaletteRow> codeRows = category == PaletteCategory.FUNCTIONS && fits.isEmpty()
                    ? library.get().stream().filter(code -> !code.snippet().isEmpty()).toList() : List.of();
            // While fitting, a category with nothing shown is hidden, even when it has locked
            // entries.
            if (fits.isPresent() && shown.isEmpty()) {
                continue;
            }
            rows.add(new Row(true, category, null, null, 0));
            // Fitting expands every remaining category, not only the open one.
            if (fits.isPresent() || category == open) {
                shown.forEach(entry -> rows.add(new Row(false, category, entry, null, 0)));
                codeRows.forEach(code -> rows.add(new Row(false, category, null, code, 0)));
                if (locked > 0) {
                    rows.add(new Row(false, category, null, null, locked));
                }
            }
        }
        // The list is never empty, so rows().size() - 1 is never negative in the clamps below.
        if (rows.isEmpty()) {
            rows.add(new Row(true, PaletteCategory.values()[0], null, null, 0));
        }
        return rows;
    }

    int row() {
        // The stored row may lie past the end after the rows shrink, so it is clamped on each
        // read.
        return Math.clamp(row, 0, rows().size() - 1);
    }

    void selectRow(int index) {
        row = Math.clamp(index, 0, rows().size() - 1);
    }

    void moveRow(int step) {
        selectRow(row() + step);
    }

    /** Scrolls the palette rows, keeping {@code visible} of them in the column. */
    void wheelRows(int delta, int visible) {
        // The top never goes below 0 nor past the last full column; with fewer rows than visible
        // it stays 0.
        paletteTop = Math.clamp(paletteTop + delta, 0, Math.max(0, rows().size() - visible));
    }

    /** The first palette row shown, moved to keep the selected row in a column of {@code visible} rows. */
    int paletteTop(int visible) {
        int at = row();
        // Keeps the selected row within the column: with row 12 and 5 visible rows, the top stays
        // between 8 and 12.
        paletteTop = Math.clamp(paletteTop, Math.max(0, at - visible + 1), at);
        return paletteTop;
    }

    @Nullable PaletteCategory open() {
        return open;
    }

    /** Opens a category and puts the palette's selection on its header. */
    void openCategory(PaletteCategory category) {
        // Fitting is turned off first so the rows searched are the full palette.
        fitting = false;
        open = category;
        List<Row> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).header() && rows.get(i).category() == category) {
                row = i;
            }
        }
    }

    void toggleCategory(int index) {
        Row header = rows().get(index);
        // Pressing the header of the open category closes it; any other header opens its category.
        setCategoryOpen(index, open != header.category());
    }

    void setCategoryOpen(int index, boolean opened) {
        PaletteCategory category = rows().get(Math.clamp(index, 0, rows().size() - 1)).category();
        if (opened) {
            openCategory(category);
        } else if (open == category) {
            open = null;
            selectCategoryHeader(category);
        }
    }

    private void selectCategoryHeader(PaletteCategory category) {
        List<Row> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).header() && rows.get(i).category() == category) {
                row = i;
            }
        }
    }

    /** How many of a category's entries the player may take. */
    long count(PaletteCategory category) {
        // Unlike the rows, entries sharing a code are each counted and fitting is ignored.
        List<PaletteEntry> entries = new ArrayList<>(palette.entries(category));
        live.get().stream().filter(entry -> entry.category() == category).forEach(entries::add);
        return entries.stream().filter(entry -> entry.features().stream().allMatch(profile::allows)).count();
    }

    /** Narrows the palette to the entries that fit where an insertion goes, the first one selected. */
    void fitPalette() {
        fitting = true;
        List<Row> rows = rows();
        // With no entry in the rows, the selection rests on the first header.
        row = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).entry() != null) {
                row = i;
                break;
            }
        }
    }

    void unfit() {
        fitting = false;
        row = 0;
    }

    boolean fitting() {
        return fitting;
    }

    /** The entry's block placed after the selection, or at the selected place. */
    Optional<BlockEdit> insertion(PaletteEntry entry) {
        fitting = false;
        return Optional.of(new BlockEdit.Insert(insertionPlace().at(), entry.code()));
    }

    /** A library code row goes at the top level, before the item holding the selection. */
    BlockEdit insertion(PaletteRow code) {
        BlockPath first = selection.first;
        Place place = selection.place;
        BlockPath near = first != null ? first : place != null ? place.at() : null;
        // The item index is the first step of the path, so the code goes before the whole
        // top-level item, or after all items when nothing is selected. "$0" in the snippet is
        // removed.
        int item = near == null ? document.items().size() : near.steps().getFirst();
        return new BlockEdit.Insert(BlockPath.of(item), code.snippet().replace("$0", ""));
    }

    private Place insertionPlace() {
        Place place = selection.place;
        if (place != null) {
            return place;
        }
        BlockPath first = selection.first;
        if (first != null) {
            // Without a place, an insertion goes right after the selected run; with nothing
            // selected, at the end of the file.
            return new Place(sibling(first, first.index() + selection.count), shapeOf(first));
        }
        return new Place(BlockPath.of(document.items().size()), document.shape());
    }

    // --- geometry -------------------------------------------------------------------------------

    /** The blocks on rows, in reading order. */
    private List<BlockPath> rowPaths() {
        // A block spanning several placed rows appears once, at its first row.
        Set<BlockPath> paths = new LinkedHashSet<>();
        layout.placed().forEach(placed -> paths.add(placed.path()));
        return List.copyOf(paths);
    }

    Optional<BlockLayout.Placed> placedAt(int x, int y) {
        int contentX = contentX(x);
        int contentY = contentY(y);
        // The first placed row containing the point wins.
        return layout.placed().stream().filter(placed -> placed.contains(contentX, contentY)).findFirst();
    }

    private Optional<BlockPath> rowAtPoint(int x, int y) {
        return placedAt(x, y).map(BlockLayout.Placed::path);
    }

    /** A panel x in content units, before zoom and scroll. */
    int contentX(int x) {
        // Zoom is a percentage: with scroll 50 and zoom 200, panel x 150 becomes (150 + 50) * 100
        // / 200 = 100. The division truncates.
        return (x + layout.scrollX()) * 100 / layout.zoom();
    }

    int contentY(int y) {
        return (y + layout.scrollY()) * 100 / layout.zoom();
    }

    /** The innermost block that stands on rows of its own and holds the offset. */
    private static Optional<BlockPath> rowAt(BlockDocument in, int offset) {
        // Block ranges are half-open, but a body's end offset still counts as inside it. Only
        // vertical bodies are entered, so an offset in a value slot stays with the block whose row
        // holds it.
        BlockPath found = null;
        List<Block> blocks = in.items();
        BlockPath parent = null;
        int slotIndex = -1;
        search:
        while (true) {
            for (int i = 0; i < blocks.size(); i++) {
                Block block = blocks.get(i);
                if (block.start() <= offset && offset < block.end()) {
                    found = parent == null ? BlockPath.of(i) : parent.child(slotIndex, i);
                    for (int s = 0; s < block.slots().size(); s++) {
                        Slot slot = block.slots().get(s);
                        if (slot.shape().isVertical() && slot.start() <= offset && offset <= slot.end()) {
                            parent = found;
                            slotIndex = s;
                            blocks = slot.blocks();
                            continue search;
                        }
                    }
                    break search;
                }
            }
            // No block at this level holds the offset, so the block found one level up is the
            // answer, or none at the top level.
            break;
        }
        return Optional.ofNullable(found);
    }

    private List<Block> siblings(BlockPath path) {
        if (path.isTop()) {
            return document.items();
        }
        // A path whose parent no longer resolves has no siblings.
        return document.resolve(path.parent()).map(parent -> parent.slots().get(path.slot()).blocks())
                .orElse(List.of());
    }

    private SlotShape shapeOf(BlockPath path) {
        if (path.isTop()) {
            return document.shape();
        }
        return document.resolve(path.parent()).map(parent -> parent.slots().get(path.slot()).shape())
                .orElse(document.shape());
    }

    private static BlockPath sibling(BlockPath path, int index) {
        // The index may be one past the slot's last block, giving a place to insert rather than a
        // block.
        return path.isTop() ? BlockPath.of(index) : path.parent().child(path.slot(), index);
    }
}

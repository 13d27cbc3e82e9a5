package telretra.editor.blocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockKind;
import telretra.lang.blocks.Field;
import telretra.lang.blocks.FieldRole;
import telretra.lang.blocks.Palette;
import telretra.lang.blocks.Slot;
import telretra.lang.blocks.SlotRole;
import telretra.lang.edit.Comments;

/**
 * A block&#39;s English sentence: its fields and slots in source order, split into rows at its
 * vertical slot bodies, each row read as tokens from its catalogue pattern and spoken as plain
 * words. Pure and headless: no Minecraft types, no rendering state.
 */
final class Sentence {
    /** Trailing digits, a placeholder&#39;s ordinal. */
    private static final Pattern NUMBER = Pattern.compile("[0-9]+$");

    /** An identifier-like word of the glue text between parts. */
    private static final Pattern WORD = Pattern.compile("(?<![A-Za-z0-9_])[A-Za-z_][A-Za-z0-9_]*");

    private static final Pattern SPACES = Pattern.compile("\\s+");

    /** A sentence part: one of a block&#39;s fields or slots, sorted into source order. */
    record Part(boolean slot, int index) {}

    /**
     * A row of the sentence: the catalogue key for its connective words (empty when the row has
     * no words of its own), the source span it owns, the parts it holds, and the index of the
     * vertical slot whose body closes it or -1 when it closes the block.
     */
    record Row(String key, int start, int end, List<Part> parts, int body) {}

    /** What one piece of a row is. */
    enum Kind {
        /** Connective words of the pattern, carrying no span of the block. */
        WORD,
        /** The row&#39;s glued words from the text, not said aloud. */
        HINT,
        /** One of the block&#39;s fields. */
        FIELD,
        /** One of the block&#39;s slots, or one entry of an arguments slot. */
        SLOT
    }

    /**
     * One piece of a row. A word or hint carries its text; a field or slot carries the index of
     * the part it stands for, and {@link #entry} the parameter it binds in an arguments slot, or
     * -1. {@link #said} is whether the piece is spoken.
     */
    record Token(Kind kind, String text, int index, boolean said, int entry) {}

    private Sentence() {}

    /** Every field and slot of the block in their span order, fields before slots at a tie. */
    static List<Part> parts(Block block) {
        var all = new ArrayList<Part>();
        for (var f = 0; f < block.fields().size(); f++) all.add(new Part(false, f));
        for (var s = 0; s < block.slots().size(); s++) all.add(new Part(true, s));
        // Sorting by start then end puts a field and a slot that start together in order of
        // length, shorter first; the sort is stable, so an exact tie keeps fields, added first,
        // ahead of slots.
        all.sort(Comparator.comparingInt((Part p) -> start(block, p)).thenComparingInt(p -> end(block, p)));
        return List.copyOf(all);
    }

    /**
     * The block&#39;s rows, one ending at each vertical slot body, and a final row for whatever
     * remains, which always exists when no body split the block.
     */
    static List<Row> rows(Block block) {
        var rows = new ArrayList<Row>();
        var row = new ArrayList<Part>();
        var start = block.start();
        for (var part : parts(block)) {
            var body = part.slot() ? block.slots().get(part.index()) : null;
            if (body != null && body.shape().isVertical()) {
                // The row ends where the body begins, and the next row starts after the body, so
                // the body's own text belongs to no row of this block.
                rows.add(new Row(key(block, rows.size(), body.role()), start, body.start(),
                        List.copyOf(row), part.index()));
                row.clear();
                start = body.end();
            } else {
                row.add(part);
            }
        }
        // A block with no vertical body still yields one row spanning the whole block; a block
        // ending in a body yields no trailing row unless parts follow it.
        if (!row.isEmpty() || rows.isEmpty())
            rows.add(new Row(key(block, rows.size(), null), start, block.end(), List.copyOf(row), -1));
        return List.copyOf(rows);
    }

    /** The catalogue key of a row; an IF names its rows by the body below them, its last row none. */
    private static String key(Block block, int row, @Nullable SlotRole body) {
        var keys = Palette.sentenceKeys(block.kind());
        if (block.kind() == BlockKind.IF)
            return body == null ? "" : keys.get(row == 0 ? 0 : body == SlotRole.ELSE ? 2 : 1);
        // Rows beyond the catalogue's keys get the empty key and are skipped by say and pattern.
        return row < keys.size() ? keys.get(row) : "";
    }

    /**
     * The callee&#39;s sentence when the block is a call with a non-empty one, else the pattern
     * its key names in the catalogue; empty for a row without a key.
     */
    static Optional<String> pattern(Block block, Row row, Function<String, Optional<String>> catalog,
            Function<String, Optional<Callee>> callees) {
        if (row.key().isEmpty()) return Optional.empty();
        // An empty callee sentence falls back to the catalogue, so a call without a sentence still
        // reads by its key.
        var called = Callee.of(block, callees).map(Callee::sentence)
                .filter(s -> !s.isEmpty());
        return called.isPresent() ? called : catalog.apply(row.key());
    }

    /**
     * A row&#39;s pieces in sentence order: the pattern&#39;s words and the parts its placeholders
     * name, said; an arguments slot as one token per callee parameter it binds; then the glued
     * words of the text as a hint, and every part no placeholder named, unsaid.
     */
    static List<Token> tokens(Block block, Row row, String text, Function<String, Optional<String>> catalog,
            Function<String, Optional<Callee>> callees) {
        var tokens = new ArrayList<Token>();
        var named = new boolean[row.parts().size()];
        var pattern = pattern(block, row, catalog, callees);
        // Parameters bind only when the row is actually read with the callee's own sentence; a
        // catalogue pattern leaves them empty and the arguments slot is named whole.
        var parameters = Callee.of(block, callees).filter(c -> pattern.isPresent() && pattern.get().equals(c.sentence()))
                .map(Callee::parameters).orElse(List.of());
        // Only the first arguments part of the row can bind parameters; slotted is a row index,
        // arg the block's slot index.
        var slotted = parameters.isEmpty() ? -1 : nth(block, row, "arguments", 1);
        var arg = slotted < 0 ? -1 : row.parts().get(slotted).index();
        // One flag per entry of the arguments slot, bound to parameters by position.
        var bound = new boolean[arg < 0 ? 0 : block.slots().get(arg).blocks().size()];
        var any = false;
        if (pattern.isPresent()) {
            var at = 0;
            var placeholder = Palette.PLACEHOLDER.matcher(pattern.get());
            while (placeholder.find()) {
                word(tokens, pattern.get().substring(at, placeholder.start()));
                var id = placeholder.group(1);
                var role = NUMBER.matcher(id).replaceFirst("");
                // The ordinal is the trailing digits, for example "field2" gives role "field" and
                // n "2"; with no digits the first part of that role is meant.
                var n = id.substring(role.length());
                // The parameter lookup uses the whole placeholder id, digits included, before any
                // role match.
                var parameter = parameters.indexOf(id);
                if (parameter >= 0) {
                    // A parameter with no entry, already bound, or whose slot is named whole is skipped.
                    if (parameter < bound.length && !bound[parameter] && !named[slotted]) {
                        bound[parameter] = true;
                        any = true;
                        tokens.add(new Token(Kind.SLOT, "", arg, true, parameter));
                    }
                } else {
                    // A placeholder naming no part of the row adds nothing.
                    var part = nth(block, row, role, n.isEmpty() ? 1 : Integer.parseInt(n));
                    // Once any entry is bound, a placeholder naming the arguments slot whole is
                    // ignored, so the slot is never spoken twice.
                    if (part >= 0 && !named[part] && (part != slotted || !any)) {
                        named[part] = true;
                        tokens.add(token(row.parts().get(part), true));
                    }
                }
                at = placeholder.end();
            }
            word(tokens, pattern.get().substring(at));
        }
        var hint = String.join(" ", glueWords(block, row, text));
        if (!hint.isEmpty()) tokens.add(new Token(Kind.HINT, hint, -1, false, -1));
        for (var p = 0; p < named.length; p++) {
            if (!named[p]) {
                // A partly bound arguments slot is listed entry by entry; a slot with no bound
                // entry falls through and is listed whole.
                if (p == slotted && any) {
                    // Entries no parameter bound follow unsaid.
                    for (var b = 0; b < bound.length; b++)
                        if (!bound[b]) tokens.add(new Token(Kind.SLOT, "", arg, false, b));
                } else {
                    tokens.add(token(row.parts().get(p), false));
                }
            }
        }
        return List.copyOf(tokens);
    }

    /**
     * The block&#39;s sentence as plain words: every keyed row&#39;s said pieces in order, rows
     * joined by commas; an empty slot reads as {@code empty}.
     */
    static String say(Block block, String text, Function<String, Optional<String>> catalog,
            Function<String, Optional<Callee>> callees, String empty) {
        var sentence = new ArrayList<String>();
        for (var row : rows(block)) {
            if (row.key().isEmpty()) continue;
            if (pattern(block, row, catalog, callees).isEmpty()) {
                // No pattern: the row is said as written.
                sentence.add(collapse(text.substring(row.start(), row.end())));
                continue;
            }
            var spoken = new StringBuilder();
            for (var token : tokens(block, row, text, catalog, callees))
                if (token.said()) spoken.append(' ').append(piece(block, token, text, catalog, callees, empty));
            sentence.add(collapse(spoken.toString()));
        }
        return String.join(", ", sentence);
    }

    /**
     * A said token&#39;s words. A slot reads as its text, but a declaration in it, as a
     * {@code for} loop&#39;s, reads as its own sentence, as it does in a body.
     */
    static String piece(Block block, Token token, String text, Function<String, Optional<String>> catalog,
            Function<String, Optional<Callee>> callees, String empty) {
        return switch (token.kind()) {
            case WORD, HINT -> token.text();
            case FIELD -> block.fields().get(token.index()).text();
            case SLOT -> {
                var blocks = block.slots().get(token.index()).blocks();
                yield token.entry() < 0 && blocks.size() == 1 && blocks.getFirst().kind() == BlockKind.VARIABLE
                        ? say(blocks.getFirst(), text, catalog, callees, empty)
                        : slotText(block.slots().get(token.index()), token.entry(), text, empty);
            }
        };
    }

    /** The slot&#39;s text, or one entry&#39;s, collapsed; {@code empty} when nothing remains. */
    static String slotText(Slot slot, int entry, String text, String empty) {
        // Entry -1 reads the whole slot; any other value must be a valid index into the slot's
        // blocks.
        var content = collapse(entry < 0 ? text.substring(slot.start(), slot.end())
                : text.substring(slot.blocks().get(entry).start(), slot.blocks().get(entry).end()));
        return content.isEmpty() ? empty : content;
    }

    /** Folds any run of whitespace to one space, however the block spreads its text over lines. */
    static String collapse(String text) {
        return SPACES.matcher(text.strip()).replaceAll(" ");
    }

    /** Adds pattern words as a said WORD token, none when the stripped run is empty. */
    private static void word(List<Token> tokens, String words) {
        var stripped = words.strip();
        if (!stripped.isEmpty()) tokens.add(new Token(Kind.WORD, stripped, -1, true, -1));
    }

    private static Token token(Part part, boolean said) {
        return new Token(part.slot() ? Kind.SLOT : Kind.FIELD, "", part.index(), said, -1);
    }

    /** The row index of the nth part whose lowercased role is {@code role}, or -1 when none stands. */
    private static int nth(Block block, Row row, String role, int n) {
        var seen = 0;
        for (var p = 0; p < row.parts().size(); p++) {
            var part = row.parts().get(p);
            var name = part.slot() ? block.slots().get(part.index()).role().name()
                    : block.fields().get(part.index()).role().name();
            // Role names are compared lowercased with the root locale, so placeholders must be
            // lowercase to match.
            if (name.toLowerCase(Locale.ROOT).equals(role) && ++seen == n) return p;
        }
        return -1;
    }

    /** The words of the row&#39;s text that lie between the block&#39;s parts, outside comments. */
    private static List<String> glueWords(Block block, Row row, String text) {
        var glue = new ArrayList<String>();
        var at = row.start();
        for (var part : parts(block)) {
            // Parts are in span order, so the first part starting past the row ends the scan;
            // parts before the row only advance the cursor.
            if (start(block, part) >= row.end()) break;
            if (start(block, part) > at) scanWords(text, at, start(block, part), glue);
            // The max keeps a nested or overlapping part from moving the cursor backwards.
            at = Math.max(at, end(block, part));
        }
        if (at < row.end()) scanWords(text, at, row.end(), glue);
        return glue;
    }

    /** Banks the text&#39;s words outside its comments &mdash; a word inside one banks nothing. */
    private static void scanWords(String text, int from, int to, List<String> words) {
        var glue = text.substring(from, to);
        var comments = Comments.scan(glue);
        var at = 0;
        // One pass more than there are comments scans the text after the last comment.
        for (var c = 0; c <= comments.size(); c++) {
            var comment = c < comments.size();
            // The lookbehind keeps a word from starting inside another word or number, such as the
            // "x" of "0x1".
            var run = WORD.matcher(glue).region(at, comment ? comments.start(c) : glue.length());
            while (run.find()) words.add(run.group());
            at = comment ? comments.end(c) : at;
        }
    }

    private static int start(Block block, Part part) {
        return part.slot() ? block.slots().get(part.index()).start() : field(block, part).start();
    }

    private static int end(Block block, Part part) {
        return part.slot() ? block.slots().get(part.index()).end() : field(block, part).end();
    }

    private static Field field(Block block, Part part) {
        return block.fields().get(part.index());
    }

    /** Whether a cursor rests on the part: every slot, every field but groups. */
    static boolean focusable(Block block, Part part) {
        return part.slot() || field(block, part).role() != FieldRole.GROUP;
    }
}

package telretra.editor.blocks;

import java.util.Optional;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.editor.model.Announcer;
import telretra.editor.model.Translator;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockPath;

/** What the narrator says as the player works on blocks: each block read as its sentence. */
public final class BlockNarration {

    private static final String PREFIX = "ui.telretra.editor.blocks.narration.";
    private static final String EMPTY_KEY = "ui.telretra.blocks.empty";

    /**
     * Only static announcements; never instantiated.
     */
    private BlockNarration() {
    }

    /** Blocks were deleted; one is read out, several are counted. */
    public static <T> void deleted(Announcer<T> announcer, Translator<T> translate, BlockDocument before,
            BlockPath first, int count, Function<String, Optional<String>> catalog,
            Function<String, Optional<Callee>> callees) {
        // A single block is read from the document as it was before the delete, where the block
        // still exists.
        announcer.say(Announcer.Priority.INFO, count == 1
                ? translate.translate(PREFIX + "deleted", sentence(before, first, catalog, callees))
                : translate.translate(PREFIX + "deleted_many", count));
    }

    /** Blocks were placed at {@code at}; one is read out, several are counted. */
    public static <T> void placed(Announcer<T> announcer, Translator<T> translate, BlockDocument document,
            BlockPath at, int count, Function<String, Optional<String>> catalog,
            Function<String, Optional<Callee>> callees) {
        announcer.say(Announcer.Priority.INFO, count == 1
                ? translate.translate(PREFIX + "placed", sentence(document, at, catalog, callees))
                : translate.translate(PREFIX + "placed_many", count, sentence(document, at, catalog, callees)));
    }

    /** The selection, then whether its block is locked and the diagnostic on it. */
    public static <T> void selected(Announcer<T> announcer, Translator<T> translate, BlockSelection selection,
            Function<String, Optional<String>> catalog, Function<String, Optional<Callee>> callees, boolean locked,
            @Nullable String diagnostic) {
        BlockPath first = selection.first().orElse(null);
        // Nothing is said when nothing is selected.
        if (first == null) {
            return;
        }
        String sentence = sentence(selection.document(), first, catalog, callees);
        announcer.say(Announcer.Priority.FOCUS, selection.count() == 1
                ? translate.translate(PREFIX + "selected", sentence)
                : translate.translate(PREFIX + "selected_many", selection.count(), sentence));
        // Locked state and diagnostic follow as separate announcements at the same FOCUS priority,
        // after the selection.
        if (locked) {
            announcer.say(Announcer.Priority.FOCUS, translate.translate(PREFIX + "locked"));
        }
        if (diagnostic != null) {
            announcer.say(Announcer.Priority.FOCUS, translate.translate(PREFIX + "diagnostic", diagnostic));
        }
    }

    /** The dropdown's highlighted choice. */
    public static <T> void choice(Announcer<T> announcer, Translator<T> translate, String text) {
        announcer.say(Announcer.Priority.FOCUS, translate.translate(PREFIX + "choice", text));
    }

    /** A field opened for editing, with its text. */
    public static <T> void editing(Announcer<T> announcer, Translator<T> translate, String text) {
        announcer.say(Announcer.Priority.FOCUS, translate.translate(PREFIX + "editing", text));
    }

    /** The block's sentence; empty when the path leads nowhere. */
    static String sentence(BlockDocument document, BlockPath path, Function<String, Optional<String>> catalog,
            Function<String, Optional<Callee>> callees) {
        // A catalogue without the empty key gives "" for empty slots.
        String empty = catalog.apply(EMPTY_KEY).orElse("");
        // A path that resolves to no block gives "" rather than failing.
        return document.resolve(path)
                .map(block -> Sentence.say(block, document.text(), catalog, callees, empty))
                .orElse("");
    }
}

package telretra.editor.blocks;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import telretra.i18n.MessageKey;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockKind;
import telretra.lang.blocks.Field;
import telretra.lang.blocks.FieldRole;
import telretra.lang.blocks.Palette;
import telretra.lang.blocks.PaletteEntry;
import telretra.lang.edit.LibraryFunction;
import telretra.lang.edit.LibraryIndex;

/**
 * How a call of a function reads: its own sentence, whose placeholders name its parameters, and
 * the parameters in order, which bind the call's arguments by position.
 *
 * @param sentence the sentence, or empty when the function has none and its call reads the
 *                 usual way
 */
public record Callee(String sentence, List<String> parameters) {

    /** The catalogue key of a library function's sentence. */
    private static final String KEY = "blocks.call.";

    /**
     * Unmodifiable, so the parameter order used for binding cannot change.
     */
    public Callee {
        parameters = List.copyOf(parameters);
    }

    /** The callee of a call block, found by the name it calls; empty for any other block. */
    public static Optional<Callee> of(Block block, Function<String, Optional<Callee>> callees) {
        // Only call blocks have a callee.
        if (block.kind() != BlockKind.CALL && block.kind() != BlockKind.CALL_STATEMENT) {
            return Optional.empty();
        }
        // A call with no NAME field, or a name the lookup does not know, has no callee.
        return block.field(FieldRole.NAME).flatMap(name -> callees.apply(name.text()));
    }

    /**
     * The callees of the library functions the palette offers calls of, their sentences from the
     * bundled catalogues in the language ({@code blocks.call.<name>}), their parameters from the
     * library's declarations.
     */
    public static Function<String, Optional<Callee>> library(Palette palette, LibraryIndex index, String language) {
        Messages messages = Messages.builtin(locale(language));
        Map<String, Callee> callees = new HashMap<>();
        for (PaletteEntry entry : palette.entries()) {
            Optional<String> name = entry.block().field(FieldRole.NAME).map(Field::text);
            // Only call statements in the palette are considered, and names the index cannot find
            // are skipped. The entry is keyed by the name the index gives.
            if (entry.block().kind() == BlockKind.CALL_STATEMENT && name.isPresent()) {
                index.find(name.get()).ifPresent(function -> callees.put(function.name(), callee(function, messages)));
            }
        }
        // The map is built once here; the returned lookup only reads it.
        return name -> Optional.ofNullable(callees.get(name));
    }

    private static TelretraLocale locale(String language) {
        try {
            // A language that does not parse falls back to EN_US.
            return new TelretraLocale(language);
        } catch (IllegalArgumentException e) {
            return TelretraLocale.EN_US;
        }
    }

    private static Callee callee(LibraryFunction function, Messages messages) {
        List<String> parameters = parameters(function.signature());
        // Each parameter formats as its own placeholder, so the sentence keeps them for binding.
        Map<String, String> placeholders = new HashMap<>();
        parameters.forEach(parameter -> placeholders.put(parameter, "{" + parameter + "}"));
        String key = KEY + function.name();
        // An invalid key or a missing catalogue entry gives "", so the call reads the usual way.
        String sentence = MessageKey.isValid(key) ? messages.format(new MessageKey(key), placeholders).orElse("") : "";
        return new Callee(sentence, parameters);
    }

    /** The parameter names of a declaration such as {@code void bot_say(const char *text)}. */
    static List<String> parameters(String signature) {
        int open = signature.indexOf('(');
        int close = signature.lastIndexOf(')');
        // Without a '(' followed by a ')', the signature has no parameters.
        String inside = open < 0 || close < open ? "" : signature.substring(open + 1, close).strip();
        if (inside.isEmpty() || inside.equals("void")) {
            return List.of();
        }
        return Arrays.stream(inside.split(","))
                .map(parameter -> parameter.strip().replaceAll(".*[^A-Za-z0-9_]", ""))
                .filter(name -> !name.isEmpty() && !name.equals("..."))
                .toList();
    }
}

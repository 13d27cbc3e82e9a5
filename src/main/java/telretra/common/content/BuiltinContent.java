package telretra.common.content;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.content.ContentId;
import telretra.content.model.AutomatonDefinition;
import telretra.content.pack.ContentPack;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;

/**
 * The built-in pack {@code resourcepacks/telretra-core}, on either side. It is loaded on first
 * use and kept; a pack never located or failing to load reads as absent.
 */
public final class BuiltinContent {

    private static volatile @Nullable Path root;
    private static volatile @Nullable ContentPack pack;
    /** Whether loading was tried since the root was located. */
    private static volatile boolean tried;

    private BuiltinContent() {
    }

    /** Names the pack's root folder; the next {@link #pack()} loads it afresh. */
    public static synchronized void locate(Path location) {
        // Synchronized with load, so a load in progress finishes before the state is reset.
        root = location;
        pack = null;
        tried = false;
    }

    public static Optional<Path> root() {
        return Optional.ofNullable(root);
    }

    public static Optional<ContentPack> pack() {
        // This read is unlocked, and load checks again under the lock. pack is written before the
        // volatile tried, so a reader that sees tried also sees pack.
        if (!tried) {
            load();
        }
        return Optional.ofNullable(pack);
    }

    private static synchronized void load() {
        Path at = root;
        // While no root is located, tried stays false and each pack() call takes the lock again.
        if (tried || at == null) {
            return;
        }
        try {
            pack = ContentPack.load(at);
        } catch (IOException e) {
            TelretraMod.LOGGER.error("The built-in pack at {} does not load: {}", at, e.getMessage());
        }
        // Failure still marks the pack as tried, so a broken pack is not reloaded until locate
        // runs again.
        tried = true;
    }

    /** The bot type's definition, or empty when the pack lacks it. */
    public static Optional<AutomatonDefinition> automaton(ContentId id) {
        // A definition the pack lacks maps to null, which Optional.map turns into empty.
        return pack().map(loaded -> loaded.automata().get(id));
    }

    /** The pack's catalogues in the language, then in English; the bundled ones without a pack. */
    public static Messages messages(TelretraLocale locale) {
        return pack().map(loaded -> messages(List.of(loaded), locale)).orElseGet(() -> Messages.builtin(locale));
    }

    /** The catalogues of {@code packs}, the last pack first, in the language and then in English. */
    static Messages messages(List<ContentPack> packs, TelretraLocale locale) {
        List<Map<String, String>> catalogues = new ArrayList<>();
        // For packs [A, B] in German, the order is B-de, A-de, B-en, A-en. When the locale is
        // English, the English catalogues appear twice.
        for (TelretraLocale language : List.of(locale, TelretraLocale.EN_US)) {
            for (ContentPack each : packs.reversed()) {
                catalogues.add(each.catalogue(language));
            }
        }
        return new Messages(locale, catalogues);
    }
}

package telretra.common.i18n;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

import telretra.common.TelretraMod;
import telretra.common.content.LoadedContent;
import telretra.common.terminal.ProgramCompiler;
import telretra.compat.locale.ClientLocale;
import telretra.compat.text.Texts;
import telretra.compat.world.Levels;
import telretra.i18n.MessageKey;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;

/**
 * {@link Messages} rendered as {@link MutableComponent} for the logic side,
 * which must print a string no client ever reads - console output, a shell
 * log.
 */
public final class ComponentMessages {

    /** Keys already warned about, so a missing one warns once and not per print. */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private final Messages messages;

    private ComponentMessages(Messages messages) {
        this.messages = messages;
    }

    /** The lookup over the given catalogues. */
    public static ComponentMessages of(Messages messages) {
        return new ComponentMessages(messages);
    }

    /** One language only. */
    public static ComponentMessages of(TelretraLocale locale) {
        return of(ProgramCompiler.messages(locale));
    }

    /** The player's own language, read from their client. */
    public static ComponentMessages forPlayer(ServerPlayer player) {
        return of(LoadedContent.of(Levels.of(player).getServer()).messages(locale(player)));
    }

    /** The locale the player's client reported. */
    public static TelretraLocale locale(ServerPlayer player) {
        return ProgramCompiler.localeOf(ClientLocale.of(player));
    }

    /**
     * True when the key is a vanilla one: such a key has no ICU placeholders,
     * and translating it is the client's job - resolve those at the print site
     * with {@code Texts.translatable}.
     */
    public static boolean isVanillaKey(MessageKey key) {
        return key.isVanilla();
    }

    public TelretraLocale locale() {
        return messages.locale();
    }

    /**
     * The formatted string - the single resolution point: {@link #literal}
     * renders it.
     *
     * <p>A vanilla key, a key the catalogue lacks, or arguments that do not
     * fit their placeholders resolve to the key itself, never a crash of
     * whatever was printing: the raw identifier is ugly but identifiable, and
     * the warning names what broke.</p>
     */
    public String text(MessageKey key, Map<String, ?> arguments) {
        if (isVanillaKey(key)) {
            // A vanilla key is never handed to the ICU formatter; printing the raw key keeps the
            // line visible while the warning points to the right call.
            warnOnce(key, "is a vanilla %s key, not an ICU one: use Texts.translatable");
            return key.value();
        }

        final Optional<String> text;
        try {
            // The try covers only the format call, so an IllegalArgumentException raised elsewhere
            // is never mistaken for a bad argument list.
            text = messages.format(key, arguments);
        } catch (IllegalArgumentException e) {
            warnOnce(key, "does not fit its arguments: " + e.getMessage());
            return key.value();
        }
        // An empty Optional means no catalogue holds the key, which differs from arguments that
        // failed to fit; each case gets its own warning text.
        if (text.isEmpty()) {
            warnOnce(key, "is missing from every catalogue");
            return key.value();
        }
        return text.get();
    }

    /**
     * The string, as a literal component, never translated. Trailing
     * whitespace is stripped here, where the component is built, not in
     * {@link #text}.
     */
    public MutableComponent literal(MessageKey key, Map<String, ?> arguments) {
        // Stripping here rather than in text keeps the plain string exact for any caller comparing
        // or embedding it.
        return Texts.literal(text(key, arguments).stripTrailing());
    }

    /** The keys warned about so far, read-only. */
    static Set<String> warned() {
        return Collections.unmodifiableSet(WARNED);
    }

    /** Once per key for the JVM's life, so one broken entry is one line of log. */
    private static void warnOnce(MessageKey key, String reason) {
        // The set is keyed by the raw key string and lives for the JVM, so after a reload a key
        // that is still broken stays silent.
        if (WARNED.add(key.value())) {
            TelretraMod.LOGGER.warn("Message key {} {}; rendered as the key", key, reason);
        }
    }
}

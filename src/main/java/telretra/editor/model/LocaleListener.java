package telretra.editor.model;

import java.util.Optional;

import telretra.common.terminal.ProgramCompiler;
import telretra.i18n.TelretraLocale;

/** Notices when the game's language comes to mean another locale for the editor. */
public final class LocaleListener {

    private TelretraLocale current;

    public LocaleListener(TelretraLocale initial) {
        this.current = initial;
    }

    /** The new locale when the game language maps to another one than last time; empty otherwise. */
    public Optional<TelretraLocale> changed(String mcLanguage) {
        // Different game languages that map to the same locale report no change.
        TelretraLocale next = ProgramCompiler.localeOf(mcLanguage);
        if (next.equals(current)) {
            return Optional.empty();
        }
        // Updated only on a change, so each new locale is reported once.
        current = next;
        return Optional.of(next);
    }
}

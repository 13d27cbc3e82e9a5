package telretra.editor.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import telretra.lang.edit.KeywordFeatures;
import telretra.lang.edit.LibraryFunction;
import telretra.lang.edit.LibraryIndexes;
import telretra.lang.lex.Keyword;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.profile.LanguageProfile;

/** The keywords and library functions a profile does not allow yet, each with what unlocks it. */
public final class LockedWords {

    private static final String KEY_PREFIX = "ui.telretra.editor.locked.";

    /**
     * What unlocks a word, as a translatable key and its one argument: a reference such as
     * {@code chapter:act1.ch3} gives the key {@code ui.telretra.editor.locked.chapter} and the
     * argument {@code act1.ch3}.
     */
    public record Unlock(String key, Object argument) {

        static Unlock of(String reference) {
            // Split at the first colon. Without one, the key is "none" and the whole reference is
            // the argument: "none" gives ui.telretra.editor.locked.none with argument "none".
            int colon = reference.indexOf(':');
            return colon < 0
                    ? new Unlock(KEY_PREFIX + "none", reference)
                    : new Unlock(KEY_PREFIX + reference.substring(0, colon), reference.substring(colon + 1));
        }
    }

    private final Map<String, Unlock> words;

    private LockedWords(Map<String, Unlock> words) {
        this.words = Map.copyOf(words);
    }

    public static LockedWords of(LanguageProfile profile) {
        Map<String, Unlock> words = new HashMap<>();
        for (Keyword keyword : Keyword.values()) {
            Optional<LanguageFeature> feature = KeywordFeatures.featureOf(keyword);
            if (feature.isPresent() && !profile.allows(feature.get())) {
                Unlock unlock = Unlock.of(profile.unlockOf(feature.get())
                        .orElse("act:" + feature.get().stage().number()));
                words.put(keyword.spelling(), unlock);
            }
        }
        for (LibraryFunction function : LibraryIndexes.standard().functions()) {
            // Locked when either the function or its header is not allowed.
            if (!profile.allowsFunction(function.name()) || !profile.allowsHeader(function.header())) {
                // The function's own unlock wins over its header's, then "none". Function entries
                // come after keywords, so one with a keyword's spelling replaces it.
                words.put(function.name(), Unlock.of(profile.functionUnlockOf(function.name())
                        .or(() -> Optional.ofNullable(profile.headerUnlocks().get(function.header())))
                        .orElse("none")));
            }
        }
        return new LockedWords(words);
    }

    /** What unlocks the word; empty for a word the profile allows. */
    public Optional<Unlock> unlockOf(String word) {
        return Optional.ofNullable(words.get(word));
    }
}

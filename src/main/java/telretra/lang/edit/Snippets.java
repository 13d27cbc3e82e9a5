package telretra.lang.edit;

import java.util.List;

import telretra.lang.profile.LanguageFeature;

/**
 * The statement templates completion offers at the start of a statement. A body is C text in which a line break
 * starts a new line at the statement's indentation, a tab adds one indentation step, and {@code $0} marks where the
 * caret goes.
 */
final class Snippets {

    /** One template, offered when the profile allows its feature. */
    record Snippet(String label, String detail, String body, LanguageFeature feature) {
    }

    /**
     * Each body holds exactly one $0. Indentation is written as \n and \t, as the class comment
     * defines, never as spaces. The do while body puts the caret in the block and leaves the
     * condition empty.
     */
    static final List<Snippet> ALL = List.of(
        new Snippet("if", "if (...) { }", "if ($0) {\n\t\n}", LanguageFeature.IF_STATEMENT),
        new Snippet("if else", "if (...) { } else { }", "if ($0) {\n\t\n} else {\n\t\n}", LanguageFeature.ELSE_CLAUSE),
        new Snippet("while", "while (...) { }", "while ($0) {\n\t\n}", LanguageFeature.WHILE_STATEMENT),
        new Snippet("for", "for (int i = 0; i < ...; i++) { }", "for (int i = 0; i < $0; i++) {\n\t\n}",
            LanguageFeature.FOR_STATEMENT),
        new Snippet("do while", "do { } while (...);", "do {\n\t$0\n} while ();", LanguageFeature.DO_STATEMENT),
        new Snippet("switch", "switch (...) { case ...: }", "switch ($0) {\ncase 0:\n\tbreak;\ndefault:\n\tbreak;\n}",
            LanguageFeature.SWITCH_STATEMENT));

    private Snippets() {
        // not constructible
    }
}

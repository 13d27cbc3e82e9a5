/*
 * Maps each C23 punctuator to its spelling and, for six of them, a digraph; a lookup table filled
 * once at class initialization lets `of` find a constant from either spelling.
 */
package telretra.lang.lex;

import java.util.HashMap;
import java.util.Map;

/// The punctuators of C23. The digraphs are other spellings of the same constants.
public enum Punctuator {
    LEFT_BRACKET("[", "<:"),
    RIGHT_BRACKET("]", ":>"),
    LEFT_PAREN("("),
    RIGHT_PAREN(")"),
    LEFT_BRACE("{", "<%"),
    RIGHT_BRACE("}", "%>"),
    DOT("."),
    ARROW("->"),
    PLUS_PLUS("++"),
    MINUS_MINUS("--"),
    AMPERSAND("&"),
    STAR("*"),
    PLUS("+"),
    MINUS("-"),
    TILDE("~"),
    EXCLAMATION("!"),
    SLASH("/"),
    PERCENT("%"),
    LESS_LESS("<<"),
    GREATER_GREATER(">>"),
    LESS("<"),
    GREATER(">"),
    LESS_EQUAL("<="),
    GREATER_EQUAL(">="),
    EQUAL_EQUAL("=="),
    EXCLAMATION_EQUAL("!="),
    CARET("^"),
    PIPE("|"),
    AMPERSAND_AMPERSAND("&&"),
    PIPE_PIPE("||"),
    QUESTION("?"),
    COLON(":"),
    COLON_COLON("::"),
    SEMICOLON(";"),
    ELLIPSIS("..."),
    EQUAL("="),
    STAR_EQUAL("*="),
    SLASH_EQUAL("/="),
    PERCENT_EQUAL("%="),
    PLUS_EQUAL("+="),
    MINUS_EQUAL("-="),
    LESS_LESS_EQUAL("<<="),
    GREATER_GREATER_EQUAL(">>="),
    AMPERSAND_EQUAL("&="),
    CARET_EQUAL("^="),
    PIPE_EQUAL("|="),
    COMMA(","),
    HASH("#", "%:"),
    HASH_HASH("##", "%:%:");

    /**
     * Holds every spelling and every digraph as keys; none repeats across constants, so no entry
     * overwrites another.
     */
    private static final Map<String, Punctuator> BY_SPELLING = new HashMap<>();

    static {
        // Runs after all constants exist, because enum constants are built before the other static
        // initializers.
        for (Punctuator punctuator : values()) {
            BY_SPELLING.put(punctuator.spelling, punctuator);
            if (punctuator.digraph != null) {
                BY_SPELLING.put(punctuator.digraph, punctuator);
            }
        }
    }

    private final String spelling;
    /**
     * Null for constants built with the one-argument constructor.
     */
    private final String digraph;

    Punctuator(String spelling) {
        this(spelling, null);
    }

    Punctuator(String spelling, String digraph) {
        this.spelling = spelling;
        this.digraph = digraph;
    }

    public String spelling() {
        return spelling;
    }

    /// The punctuator spelled exactly so, digraphs included; null when none is.
    static Punctuator of(String text) {
        // Exact match only: "%:%:" gives HASH_HASH, while a longer text such as "<<=x" gives null.
        return BY_SPELLING.get(text);
    }
}

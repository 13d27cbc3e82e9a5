/*
 * Maps an identifier's text to a C keyword constant through one static table filled when the enum
 * is initialised. Each constant keeps a main spelling and, for some, one underscore alternate.
 * Both spellings are keys for the same constant, so lookup treats them alike, while spelling()
 * returns only the main one.
 */
package telretra.lang.lex;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/// The keywords of C23. The older underscore spellings (`_Bool`, `_Alignas`, ...) are the same
/// constants as their C23 names.
public enum Keyword {
    ALIGNAS("alignas", "_Alignas"),
    ALIGNOF("alignof", "_Alignof"),
    AUTO("auto"),
    BOOL("bool", "_Bool"),
    BREAK("break"),
    CASE("case"),
    CHAR("char"),
    CONST("const"),
    CONSTEXPR("constexpr"),
    CONTINUE("continue"),
    DEFAULT("default"),
    DO("do"),
    DOUBLE("double"),
    ELSE("else"),
    ENUM("enum"),
    EXTERN("extern"),
    FALSE("false"),
    FLOAT("float"),
    FOR("for"),
    GOTO("goto"),
    IF("if"),
    INLINE("inline"),
    INT("int"),
    LONG("long"),
    NULLPTR("nullptr"),
    REGISTER("register"),
    RESTRICT("restrict"),
    RETURN("return"),
    SHORT("short"),
    SIGNED("signed"),
    SIZEOF("sizeof"),
    STATIC("static"),
    STATIC_ASSERT("static_assert", "_Static_assert"),
    STRUCT("struct"),
    SWITCH("switch"),
    THREAD_LOCAL("thread_local", "_Thread_local"),
    TRUE("true"),
    TYPEDEF("typedef"),
    TYPEOF("typeof"),
    TYPEOF_UNQUAL("typeof_unqual"),
    UNION("union"),
    UNSIGNED("unsigned"),
    VOID("void"),
    VOLATILE("volatile"),
    WHILE("while"),
    ATOMIC("_Atomic"),
    BIT_INT("_BitInt"),
    COMPLEX("_Complex"),
    DECIMAL128("_Decimal128"),
    DECIMAL32("_Decimal32"),
    DECIMAL64("_Decimal64"),
    GENERIC("_Generic"),
    IMAGINARY("_Imaginary"),
    NORETURN("_Noreturn");

    /**
     * Filled once by the static block below. It holds every main spelling and every alternate, so
     * it has more entries than there are constants.
     */
    private static final Map<String, Keyword> BY_SPELLING = new HashMap<>();

    static {
        for (Keyword keyword : values()) {
            BY_SPELLING.put(keyword.spelling, keyword);
            // Single-spelling constants carry a null alternate, and this check keeps null out of
            // the keys.
            if (keyword.alternate != null) {
                BY_SPELLING.put(keyword.alternate, keyword);
            }
        }
    }

    private final String spelling;
    private final String alternate;

    Keyword(String spelling) {
        this(spelling, null);
    }

    Keyword(String spelling, String alternate) {
        this.spelling = spelling;
        this.alternate = alternate;
    }

    public String spelling() {
        return spelling;
    }

    /// The keyword an identifier's text spells, under either of its spellings.
    public static Optional<Keyword> lookup(String text) {
        // Matching is exact and case-sensitive, so "Int" or "BOOL" gives empty. Any text that is
        // no keyword gives an empty Optional, never null.
        return Optional.ofNullable(BY_SPELLING.get(text));
    }
}

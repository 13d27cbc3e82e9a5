/*
 * Pairs each primitive type keyword a PrimitiveTypeSpecifier can hold with the lexer Keyword it is
 * written as, so keyword() maps an AST value back to its token kind.
 */
package telretra.lang.ast;

import telretra.lang.lex.Keyword;

/** The keywords of {@link PrimitiveTypeSpecifier}. */
public enum PrimitiveTypeKeyword {
    VOID(Keyword.VOID),
    CHAR(Keyword.CHAR),
    SHORT(Keyword.SHORT),
    INT(Keyword.INT),
    LONG(Keyword.LONG),
    FLOAT(Keyword.FLOAT),
    DOUBLE(Keyword.DOUBLE),
    SIGNED(Keyword.SIGNED),
    UNSIGNED(Keyword.UNSIGNED),
    BOOL(Keyword.BOOL),
    COMPLEX(Keyword.COMPLEX),
    DECIMAL32(Keyword.DECIMAL32),
    DECIMAL64(Keyword.DECIMAL64),
    DECIMAL128(Keyword.DECIMAL128);

    private final Keyword keyword;

    PrimitiveTypeKeyword(final Keyword keyword) {
        this.keyword = keyword;
    }

    /**
     * Returns the lexer keyword passed in for this constant, fixed when the enum loads.
     */
    public Keyword keyword() {
        return this.keyword;
    }
}

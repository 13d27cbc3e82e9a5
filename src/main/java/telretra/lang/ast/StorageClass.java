/*
 * Pairs each storage class specifier with the lexer Keyword it is written as; keyword() returns
 * that token kind, set once per constant when the enum loads.
 */
package telretra.lang.ast;

import telretra.lang.lex.Keyword;

/** The storage class specifiers. */
public enum StorageClass {
    TYPEDEF(Keyword.TYPEDEF),
    EXTERN(Keyword.EXTERN),
    STATIC(Keyword.STATIC),
    THREAD_LOCAL(Keyword.THREAD_LOCAL),
    AUTO(Keyword.AUTO),
    REGISTER(Keyword.REGISTER),
    CONSTEXPR(Keyword.CONSTEXPR);

    private final Keyword keyword;

    StorageClass(final Keyword keyword) {
        this.keyword = keyword;
    }

    public Keyword keyword() {
        return this.keyword;
    }
}

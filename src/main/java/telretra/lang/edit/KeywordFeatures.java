/*
 * Holds a fixed table from each keyword completion may offer to the language feature a profile
 * must unlock before it is offered. offerable() walks the table's keys, and featureOf() looks one
 * keyword up. Several keywords share one feature: CASE and DEFAULT both need CASE_LABEL, and BOOL,
 * TRUE and FALSE all need BOOL_TYPE.
 */
package telretra.lang.edit;

import static telretra.lang.profile.LanguageFeature.*;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import telretra.lang.lex.Keyword;
import telretra.lang.profile.LanguageFeature;

/** The keywords completion offers, each with the language feature that unlocks it. */
public final class KeywordFeatures {

    /**
     * Copying into an EnumMap makes iteration follow the Keyword enum's declaration order,
     * whatever order the entries are written in here. The order of Map.ofEntries itself is
     * unspecified. Map.ofEntries also rejects a repeated keyword when the class initialises, so
     * each keyword has exactly one feature.
     */
    private static final Map<Keyword, LanguageFeature> FEATURES = new EnumMap<>(Map.ofEntries(
        Map.entry(Keyword.AUTO, AUTO_TYPE),
        Map.entry(Keyword.BOOL, BOOL_TYPE),
        Map.entry(Keyword.BREAK, BREAK_STATEMENT),
        Map.entry(Keyword.CASE, CASE_LABEL),
        Map.entry(Keyword.CHAR, CHAR_TYPE),
        Map.entry(Keyword.CONST, CONST_QUALIFIER),
        Map.entry(Keyword.CONTINUE, CONTINUE_STATEMENT),
        Map.entry(Keyword.DEFAULT, CASE_LABEL),
        Map.entry(Keyword.DO, DO_STATEMENT),
        Map.entry(Keyword.DOUBLE, DOUBLE_TYPE),
        Map.entry(Keyword.ELSE, ELSE_CLAUSE),
        Map.entry(Keyword.ENUM, ENUM_TYPE),
        Map.entry(Keyword.EXTERN, EXTERN_STORAGE),
        Map.entry(Keyword.FALSE, BOOL_TYPE),
        Map.entry(Keyword.FLOAT, FLOAT_TYPE),
        Map.entry(Keyword.FOR, FOR_STATEMENT),
        Map.entry(Keyword.IF, IF_STATEMENT),
        Map.entry(Keyword.INT, INT_TYPE),
        Map.entry(Keyword.LONG, LONG_TYPE),
        Map.entry(Keyword.NULLPTR, NULLPTR_CONSTANT),
        Map.entry(Keyword.RETURN, RETURN_STATEMENT),
        Map.entry(Keyword.SHORT, SHORT_TYPE),
        Map.entry(Keyword.SIGNED, SIGNED_TYPE),
        Map.entry(Keyword.SIZEOF, SIZEOF_OPERATOR),
        Map.entry(Keyword.STATIC, STATIC_STORAGE),
        Map.entry(Keyword.STATIC_ASSERT, STATIC_ASSERT_DECLARATION),
        Map.entry(Keyword.STRUCT, STRUCT_TYPE),
        Map.entry(Keyword.SWITCH, SWITCH_STATEMENT),
        Map.entry(Keyword.TRUE, BOOL_TYPE),
        Map.entry(Keyword.TYPEDEF, TYPEDEF_DECLARATION),
        Map.entry(Keyword.TYPEOF, TYPEOF_SPECIFIER),
        Map.entry(Keyword.UNION, UNION_TYPE),
        Map.entry(Keyword.UNSIGNED, UNSIGNED_TYPE),
        Map.entry(Keyword.VOID, VOID_TYPE),
        Map.entry(Keyword.WHILE, WHILE_STATEMENT)));

    private KeywordFeatures() {
        // not constructible
    }

    /** The keywords offered, in declaration order; each has a {@link #featureOf feature}. */
    static Iterable<Keyword> offerable() {
        // Every key maps to a non-null feature, so featureOf() returns a present value for every
        // keyword this yields.
        return FEATURES.keySet();
    }

    /** The feature a keyword belongs to; empty for keywords the tutorial never teaches. */
    public static Optional<LanguageFeature> featureOf(Keyword keyword) {
        // A keyword missing from the table gives an empty Optional, so callers never see null.
        return Optional.ofNullable(FEATURES.get(keyword));
    }
}

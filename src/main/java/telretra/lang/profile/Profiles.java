/*
 * Turns per-chapter tables of language features, headers and library functions into the standard
 * tutorial profiles, one per chapter of each act, plus a sandbox profile that has everything. The
 * first pass of buildChapters fills one base builder with an unlock provenance for every feature
 * and API function, then with the chapter that names each item. The second pass builds the
 * profiles in act and chapter order, each one extending the profile built before it, so each
 * profile is cumulative. The public per-chapter constants and act lists are slices of that one
 * ordered list, so the tables' order decides which profile each constant gets.
 */
package telretra.lang.profile;

import static telretra.lang.profile.LanguageFeature.*;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.api.ApiFunctions;

/// The chapters of the tutorial, and the standard profiles for each
/// act.
///
/// Chapters are defined as data and expanded into cumulative
/// profiles, each chapter extending the one before it.
public final class Profiles {

    /**
     * Act 1 table in tutorial order; the ACT1_CH constants pick profiles by position in this list,
     * so inserting or reordering entries changes what each constant refers to.
     */
    private static final List<Chapter> ACT1_CHAPTERS = List.of(
            new Chapter(1, Set.of(
                    FUNCTION_DEFINITION,
                    RETURN_STATEMENT,
                    INT_TYPE,
                    VOID_TYPE,
                    FUNCTION_CALL,
                    STRING_LITERAL,
                    INCLUDE_DIRECTIVE),
                    List.of("stdio.h", "telretra/bot.h", "telretra/blocks.h"),
                    List.of("printf", "puts", "putchar",
                            "bot_move_forward", "bot_turn_left",
                            "bot_turn_right", "bot_dig", "bot_place",
                            "bot_say", "bot_wait")),

            new Chapter(2, Set.of(
                    VARIABLE_DECLARATION,
                    ASSIGNMENT,
                    ARITHMETIC_OPERATOR,
                    REMAINDER_OPERATOR,
                    COMPOUND_ASSIGNMENT,
                    INCREMENT_DECREMENT,
                    CHAR_TYPE,
                    SHORT_TYPE,
                    LONG_TYPE,
                    LONG_LONG_TYPE,
                    UNSIGNED_TYPE,
                    SIGNED_TYPE,
                    FLOAT_TYPE,
                    DOUBLE_TYPE,
                    LONG_DOUBLE_TYPE,
                    BOOL_TYPE,
                    CHARACTER_CONSTANT,
                    FLOATING_CONSTANT,
                    DIGIT_SEPARATOR,
                    CONST_QUALIFIER,
                    OBJECT_LIKE_MACRO),
                    List.of("stdbool.h"),
                    List.of("bot_facing", "bot_read_int")),

            new Chapter(3, Set.of(
                    IF_STATEMENT,
                    ELSE_CLAUSE,
                    COMPARISON_OPERATOR,
                    LOGICAL_OPERATOR,
                    SWITCH_STATEMENT,
                    CASE_LABEL,
                    BREAK_STATEMENT,
                    CONDITIONAL_OPERATOR,
                    ATTRIBUTE),
                    List.of(),
                    List.of("bot_look", "bot_inspect", "bot_use")),

            new Chapter(4, Set.of(
                    FOR_STATEMENT,
                    WHILE_STATEMENT,
                    DO_STATEMENT,
                    CONTINUE_STATEMENT,
                    COMMA_OPERATOR),
                    List.of(),
                    List.of()),

            new Chapter(5, Set.of(
                    FUNCTION_PROTOTYPE,
                    PARAMETER),
                    List.of(),
                    List.of()),

            new Chapter(6, Set.of(
                    ARRAY_1D,
                    ARRAY_MULTIDIMENSIONAL,
                    INITIALIZER_LIST,
                    SUBSCRIPT_EXPRESSION),
                    List.of("telretra/world.h"),
                    List.of("world_block_at")),

            new Chapter(7, Set.of(),
                    List.of("string.h"),
                    List.of("strlen", "strcmp", "strncmp", "strcpy",
                            "strncpy", "strcat", "strncat")),

            new Chapter(8, Set.of(
                    BITWISE_OPERATOR,
                    SHIFT_OPERATOR,
                    BINARY_LITERAL),
                    List.of("limits.h", "stdint.h"),
                    List.of()));

    /**
     * Act 2 table; chapters with empty sets and lists still yield their own profile that adds
     * nothing to the one before it, which keeps positions in line with chapter numbers.
     */
    private static final List<Chapter> ACT2_CHAPTERS = List.of(
            new Chapter(1, Set.of(
                    POINTER_TYPE,
                    ADDRESS_OF_OPERATOR,
                    DEREFERENCE_OPERATOR,
                    NULLPTR_CONSTANT,
                    SIZEOF_OPERATOR),
                    List.of("stddef.h"),
                    List.of("scanf", "getchar", "bot_position")),

            new Chapter(2, Set.of(), List.of(), List.of()),

            new Chapter(3, Set.of(
                    STRUCT_TYPE,
                    MEMBER_ACCESS,
                    TYPEDEF_DECLARATION,
                    ENUM_TYPE,
                    ENUM_FIXED_UNDERLYING_TYPE,
                    UNION_TYPE),
                    List.of(),
                    List.of()),

            new Chapter(4, Set.of(), List.of(), List.of()),

            new Chapter(5, Set.of(), List.of(), List.of()),

            new Chapter(6, Set.of(),
                    List.of("time.h"),
                    List.of("clock")),

            new Chapter(7, Set.of(
                    STATIC_ASSERT_DECLARATION),
                    List.of("assert.h"),
                    List.of()),

            new Chapter(8, Set.of(
                    EMBED_DIRECTIVE),
                    List.of("errno.h"),
                    List.of()),

            new Chapter(9, Set.of(
                    EXTERN_STORAGE,
                    STATIC_STORAGE,
                    FUNCTION_LIKE_MACRO,
                    VARIADIC_MACRO,
                    CONDITIONAL_COMPILATION,
                    PRAGMA_DIRECTIVE,
                    FUNCTION_POINTER_TYPE,
                    TYPEOF_SPECIFIER,
                    AUTO_TYPE,
                    SEPARATE_COMPILATION),
                    List.of(),
                    List.of()));

    /**
     * Element act - 1 holds that act's chapters; it must be declared before CHAPTER_LIST, because
     * static fields initialize in textual order and buildChapters reads ACTS.
     */
    private static final List<List<Chapter>> ACTS = List.of(
            ACT1_CHAPTERS, ACT2_CHAPTERS);

    /**
     * Holds all act 1 profiles, then all act 2 profiles, 8 + 9 = 17 in all.
     */
    private static final List<LanguageProfile> CHAPTER_LIST = buildChapters();
    /**
     * The first ACT1_CHAPTERS.size() entries, 8 here, copied so the public list does not depend on
     * the backing list.
     */
    private static final List<LanguageProfile> ACT1_LIST = List.copyOf(
            CHAPTER_LIST.subList(0, ACT1_CHAPTERS.size()));
    /**
     * Entries from index 8 to the end, the 9 act 2 profiles.
     */
    private static final List<LanguageProfile> ACT2_LIST = List.copyOf(
            CHAPTER_LIST.subList(ACT1_CHAPTERS.size(), CHAPTER_LIST.size()));

    /**
     * Index i is chapter i + 1; a table shorter than the constants makes class initialization fail
     * with an index error.
     */
    public static final LanguageProfile ACT1_CH1 = ACT1_LIST.get(0);
    public static final LanguageProfile ACT1_CH2 = ACT1_LIST.get(1);
    public static final LanguageProfile ACT1_CH3 = ACT1_LIST.get(2);
    public static final LanguageProfile ACT1_CH4 = ACT1_LIST.get(3);
    public static final LanguageProfile ACT1_CH5 = ACT1_LIST.get(4);
    public static final LanguageProfile ACT1_CH6 = ACT1_LIST.get(5);
    public static final LanguageProfile ACT1_CH7 = ACT1_LIST.get(6);
    public static final LanguageProfile ACT1_CH8 = ACT1_LIST.get(7);

    public static final List<LanguageProfile> ACT1 = ACT1_LIST;

    public static final LanguageProfile ACT2_CH1 = ACT2_LIST.get(0);
    public static final LanguageProfile ACT2_CH2 = ACT2_LIST.get(1);
    public static final LanguageProfile ACT2_CH3 = ACT2_LIST.get(2);
    public static final LanguageProfile ACT2_CH4 = ACT2_LIST.get(3);
    public static final LanguageProfile ACT2_CH5 = ACT2_LIST.get(4);
    public static final LanguageProfile ACT2_CH6 = ACT2_LIST.get(5);
    public static final LanguageProfile ACT2_CH7 = ACT2_LIST.get(6);
    public static final LanguageProfile ACT2_CH8 = ACT2_LIST.get(7);
    public static final LanguageProfile ACT2_CH9 = ACT2_LIST.get(8);

    public static final List<LanguageProfile> ACT2 = ACT2_LIST;

    /**
     * Kept out of CHAPTER_LIST; byId checks it separately.
     */
    public static final LanguageProfile SANDBOX = LanguageProfile.everything();

    private Profiles() {
    }

    /// The id of chapter `chapter` of act 1.
    ///
    /// ## Parameters
    /// - `chapter`: the chapter number of the id
    ///
    /// ## Returns
    /// the id of that chapter
    public static String chapterId(int chapter) {
        // For example chapterId(3) gives "act1.ch3".
        return chapterId(1, chapter);
    }

    /// The id of chapter `chapter` of act `act`.
    ///
    /// ## Parameters
    /// - `act`: the act number of the id
    /// - `chapter`: the chapter number of the id
    ///
    /// ## Returns
    /// the id of that chapter
    public static String chapterId(int act, int chapter) {
        // Not validated against the tables; chapterId(2, 9) gives "act2.ch9".
        return "act" + act + ".ch" + chapter;
    }

    /// The provenance of unlocks granted by chapter `chapterId`.
    ///
    /// ## Parameters
    /// - `chapterId`: the id of the chapter to reference
    ///
    /// ## Returns
    /// a chapter reference (`chapter:` + `chapterId`)
    public static String chapterReference(String chapterId) {
        // For example "chapter:act1.ch4".
        return "chapter:" + chapterId;
    }

    /// The provenance of unlocks granted by act `act`.
    ///
    /// ## Parameters
    /// - `act`: the act number to reference
    ///
    /// ## Returns
    /// an act reference (`act:` + `act`)
    public static String actReference(int act) {
        // For example actReference(2) gives "act:2".
        return "act:" + act;
    }

    /// Looks up a standard profile by its id, including the sandbox.
    ///
    /// ## Parameters
    /// - `id`: the id of the profile to lookup
    ///
    /// ## Returns
    /// the profile bound to `id` if there is one
    public static Optional<LanguageProfile> byId(String id) {
        // Checked first because the sandbox is not in CHAPTER_LIST.
        if (SANDBOX.id().equals(id)) {
            return Optional.of(SANDBOX);
        }
        // Linear scan of the chapter profiles, returning the first whose id equals the argument,
        // or empty if none does.
        return CHAPTER_LIST.stream()
                .filter((profile) -> profile.id().equals(id))
                .findFirst();
    }

    private static List<LanguageProfile> buildChapters() {
        // This builder is both the accumulator for provenance and, later, the builder of the first
        // chapter profile.
        var base = LanguageProfile.builder(chapterId(1, 1));
        for (LanguageFeature feature : LanguageFeature.values()) {
            // Every feature gets a provenance from its stage's number, e.g. a stage numbered 2
            // gives "act:2", before any chapter-level entry is recorded.
            base.unlock(feature, actReference(feature.stage().number()));
        }
        for (ApiFunctionInfo function : ApiFunctions.ALL) {
            // Every API function is recorded with the unlock value its own info carries.
            base.unlockFunction(
                    function.name(), function.unlock());
        }

        // Records, for each item a chapter lists, a reference to that chapter; this runs before
        // any profile is built, so the base already carries it when the first profile is built
        // from it and the later profiles extend from there.
        for (int act = 1; act <= ACTS.size(); act++) {
            for (Chapter chapter : ACTS.get(act - 1)) {
                // For example act 2 chapter 3 gives "chapter:act2.ch3".
                String reference = chapterReference(
                        chapterId(act, chapter.number()));
                for (LanguageFeature feature : chapter.features()) {
                    base.unlock(feature, reference);
                }
                for (String header : chapter.headers()) {
                    base.unlockHeader(header, reference);
                }
                for (String function : chapter.functions()) {
                    base.unlockFunction(function, reference);
                }
            }
        }

        // Second pass, in the same act and chapter order as the first.
        var chapters = new ArrayList<LanguageProfile>();
        for (int act = 1; act <= ACTS.size(); act++) {
            for (Chapter chapter : ACTS.get(act - 1)) {
                // The first chapter builds from base itself; each later one extends the last
                // profile built, so act2.ch1 extends act1.ch8 and gathers everything unlocked
                // before it.
                var builder = chapters.isEmpty()
                        ? base
                        : LanguageProfile.extending(
                                chapterId(act, chapter.number()),
                                chapters.getLast());
                // Only act 1 chapter 4 gets this alternative pairing of ARRAY_1D with
                // VARIABLE_DECLARATION, set on that chapter's builder before it is built.
                if (act == 1 && chapter.number() == 4) {
                    builder.alternative(
                            ARRAY_1D, VARIABLE_DECLARATION);
                }
                // Adds just this chapter's own items; earlier ones come through the extended
                // profile.
                chapters.add(builder
                        .features(chapter.features())
                        .headers(chapter.headers())
                        .functions(chapter.functions())
                        .build());
            }
        }
        // Returned unmodifiable, so the slices taken from it cannot be altered by callers.
        return List.copyOf(chapters);
    }

    /**
     * One table entry: the chapter number used for its id, plus the features, headers and
     * functions it introduces.
     */
    private record Chapter(
        int number,
        Set<LanguageFeature> features,
        List<String> headers,
        List<String> functions) {

        /**
         * The empty case is split out because EnumSet.copyOf throws IllegalArgumentException on an
         * empty collection that is not itself an EnumSet, as Set.of() is not; the header and
         * function lists are stored as given.
         */
        private Chapter {
            features = features.isEmpty()
                    ? EnumSet.noneOf(LanguageFeature.class)
                    : EnumSet.copyOf(features);
        }
    }
}

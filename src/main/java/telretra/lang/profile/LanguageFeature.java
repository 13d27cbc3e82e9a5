package telretra.lang.profile;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/// A construct of the language that a profile can lock: a statement, type, operator, literal form
/// or preprocessor directive.
///
/// Each feature has a stable id, the one content packs name it by, and the stage (act) of the
/// tutorial that teaches it.
public enum LanguageFeature {
    // Act 1
    FUNCTION_DEFINITION("c-function", Stage.ACT_1),
    RETURN_STATEMENT("c-return", Stage.ACT_1),
    INT_TYPE("c-int", Stage.ACT_1),
    VOID_TYPE("c-void", Stage.ACT_1),
    FUNCTION_CALL("c-call", Stage.ACT_1),
    STRING_LITERAL("c-string", Stage.ACT_1),
    INCLUDE_DIRECTIVE("c-include", Stage.ACT_1),
    VARIABLE_DECLARATION("c-variable", Stage.ACT_1),
    ASSIGNMENT("c-assign", Stage.ACT_1),
    ARITHMETIC_OPERATOR("c-arithmetic", Stage.ACT_1),
    REMAINDER_OPERATOR("c-remainder", Stage.ACT_1),
    COMPOUND_ASSIGNMENT("c-compound-assign", Stage.ACT_1),
    INCREMENT_DECREMENT("c-increment", Stage.ACT_1),
    CHAR_TYPE("c-char", Stage.ACT_1),
    SHORT_TYPE("c-short", Stage.ACT_1),
    LONG_TYPE("c-long", Stage.ACT_1),
    LONG_LONG_TYPE("c-long-long", Stage.ACT_1),
    UNSIGNED_TYPE("c-unsigned", Stage.ACT_1),
    SIGNED_TYPE("c-signed", Stage.ACT_1),
    FLOAT_TYPE("c-float", Stage.ACT_1),
    DOUBLE_TYPE("c-double", Stage.ACT_1),
    LONG_DOUBLE_TYPE("c-long-double", Stage.ACT_1),
    BOOL_TYPE("c-bool", Stage.ACT_1),
    CHARACTER_CONSTANT("c-char-constant", Stage.ACT_1),
    FLOATING_CONSTANT("c-float-constant", Stage.ACT_1),
    DIGIT_SEPARATOR("c-digit-separator", Stage.ACT_1),
    CONST_QUALIFIER("c-const", Stage.ACT_1),
    OBJECT_LIKE_MACRO("c-object-macro", Stage.ACT_1),
    IF_STATEMENT("c-if", Stage.ACT_1),
    ELSE_CLAUSE("c-else", Stage.ACT_1),
    COMPARISON_OPERATOR("c-compare", Stage.ACT_1),
    LOGICAL_OPERATOR("c-logical", Stage.ACT_1),
    SWITCH_STATEMENT("c-switch", Stage.ACT_1),
    CASE_LABEL("c-case", Stage.ACT_1),
    BREAK_STATEMENT("c-break", Stage.ACT_1),
    CONDITIONAL_OPERATOR("c-conditional", Stage.ACT_1),
    ATTRIBUTE("c-attribute", Stage.ACT_1),
    FOR_STATEMENT("c-for", Stage.ACT_1),
    WHILE_STATEMENT("c-while", Stage.ACT_1),
    DO_STATEMENT("c-do", Stage.ACT_1),
    CONTINUE_STATEMENT("c-continue", Stage.ACT_1),
    COMMA_OPERATOR("c-comma", Stage.ACT_1),
    FUNCTION_PROTOTYPE("c-prototype", Stage.ACT_1),
    PARAMETER("c-parameter", Stage.ACT_1),
    ARRAY_1D("c-array", Stage.ACT_1),
    ARRAY_MULTIDIMENSIONAL("c-array-multi", Stage.ACT_1),
    INITIALIZER_LIST("c-initializer-list", Stage.ACT_1),
    SUBSCRIPT_EXPRESSION("c-subscript", Stage.ACT_1),
    BITWISE_OPERATOR("c-bitwise", Stage.ACT_1),
    SHIFT_OPERATOR("c-shift", Stage.ACT_1),
    BINARY_LITERAL("c-binary-literal", Stage.ACT_1),
    // Act 2
    POINTER_TYPE("c-pointer", Stage.ACT_2),
    ADDRESS_OF_OPERATOR("c-address-of", Stage.ACT_2),
    DEREFERENCE_OPERATOR("c-dereference", Stage.ACT_2),
    NULLPTR_CONSTANT("c-nullptr", Stage.ACT_2),
    SIZEOF_OPERATOR("c-sizeof", Stage.ACT_2),
    STRUCT_TYPE("c-struct", Stage.ACT_2),
    MEMBER_ACCESS("c-member-access", Stage.ACT_2),
    TYPEDEF_DECLARATION("c-typedef", Stage.ACT_2),
    ENUM_TYPE("c-enum", Stage.ACT_2),
    ENUM_FIXED_UNDERLYING_TYPE("c-enum-fixed-type", Stage.ACT_2),
    UNION_TYPE("c-union", Stage.ACT_2),
    STATIC_ASSERT_DECLARATION("c-static-assert", Stage.ACT_2),
    EMBED_DIRECTIVE("c-embed", Stage.ACT_2),
    EXTERN_STORAGE("c-extern", Stage.ACT_2),
    STATIC_STORAGE("c-static", Stage.ACT_2),
    FUNCTION_LIKE_MACRO("c-function-macro", Stage.ACT_2),
    VARIADIC_MACRO("c-variadic-macro", Stage.ACT_2),
    CONDITIONAL_COMPILATION("c-conditional-compilation", Stage.ACT_2),
    PRAGMA_DIRECTIVE("c-pragma", Stage.ACT_2),
    FUNCTION_POINTER_TYPE("c-function-pointer", Stage.ACT_2),
    TYPEOF_SPECIFIER("c-typeof", Stage.ACT_2),
    AUTO_TYPE("c-auto", Stage.ACT_2),
    SEPARATE_COMPILATION("c-separate-compilation", Stage.ACT_2);

    /**
     * Collectors.toUnmodifiableMap throws IllegalStateException on a duplicate key, so two
     * constants sharing an id make the enum fail to initialise. Every id must be unique.
     */
    private static final Map<String, LanguageFeature> BY_ID = Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(LanguageFeature::id, Function.identity()));

    /**
     * Content packs name features by this id, so it must not change; renaming the constant itself
     * is harmless.
     */
    private final String id;
    private final Stage stage;

    LanguageFeature(String id, Stage stage) {
        this.id = id;
        this.stage = stage;
    }

    /// The stable id content packs name this feature by.
    public String id() {
        return id;
    }

    /// The act of the tutorial that teaches this feature; where it unlocks when no chapter says.
    public Stage stage() {
        return stage;
    }

    /// The feature with this id, or empty for an unknown (or null) id.
    public static Optional<LanguageFeature> byId(String id) {
        // The null check is needed: the map from toUnmodifiableMap throws NullPointerException on
        // get(null) rather than returning null.
        return id == null ? Optional.empty() : Optional.ofNullable(BY_ID.get(id));
    }

    /// An act of the tutorial.
    public enum Stage {
        ACT_1,
        ACT_2;

        /// The act number, counted from 1.
        public int number() {
            // The number follows declaration order, ACT_1 is 1 and ACT_2 is 2. Inserting a stage
            // before an existing one renumbers every later one.
            return ordinal() + 1;
        }
    }
}

package telretra.lang.diag;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/// A localizable piece of a diagnostic's message, passed as one of its arguments: what was
/// expected, the context, the construct. Its text may use the diagnostic's other arguments.
public enum Phrase {
    AGGREGATE_VARIADIC_ARGUMENT,
    ARRAY,
    ARRAY_STRUCT_OR_UNION,
    ATOMIC_TYPE,
    ATTRIBUTE,
    BIT_FIELD,
    BIT_FIELD_WIDTH,
    BRACED_INITIALIZER,
    CASE_LABEL,
    CONSTEXPR_INITIALIZER,
    DECLARATION,
    DECLARATOR,
    DESIGNATOR,
    EMPTY_ENUM,
    EMPTY_STRUCT,
    EMPTY_UNION,
    END_OF_INPUT,
    ENUMERATOR,
    EXTERNAL_DECLARATION,
    FLEXIBLE_ARRAY_MEMBER,
    GOTO_STATEMENT,
    INITIALIZER,
    INTEGER,
    INTEGER_CONSTANT_EXPRESSION,
    INTEGER_TYPE,
    LABEL,
    MEMBER_ACCESS,
    NON_ARRAY_NON_FUNCTION_RETURN_TYPE,
    NULL_POINTER_CONSTANT,
    OBJECT_TYPE,
    POINTER_TO_OBJECT_TYPE,
    POSITIVE_INTEGER_CONSTANT,
    POSITIVE_WIDTH_FOR_NAMED_BIT_FIELD,
    STATEMENT,
    STRUCT_OR_UNION,
    TWO_VALUES,
    TYPE_NAME,
    VALUES_OF_ONE_INTEGER_TYPE,
    VALUE_OF_LONG_OR_UNSIGNED_LONG,
    VALUE_OF_TYPE,
    VALUE_REPRESENTABLE_IN,
    VARIABLE_LENGTH_ARRAY,
    VARIABLY_MODIFIED_MEMBER,
    WIDE_BIT_INT,
    // What the expression checks expect and find.
    ARGUMENT,
    ARITHMETIC_OR_POINTER_TYPE,
    ARITHMETIC_TYPE,
    ARRAY_OR_POINTER,
    ASSIGNMENT,
    FUNCTION,
    GENERIC_ASSOCIATION,
    LVALUE,
    MATCHING_OPERANDS,
    MODIFIABLE_LVALUE,
    OBJECT_OR_FUNCTION,
    POINTER,
    SCALAR_TYPE,
    SCALAR_TYPE_OR_VOID,
    TYPE_NAMED,
    VALUE_CONVERTIBLE_TO;

    /// The stable id, written into snapshots, and the message key of the phrase's text.
    public String id() {
        // The id comes from the name, e.g. INTEGER_TYPE gives phrase.integer_type. Renaming a
        // constant changes the id in snapshots, which byId would then not find.
        return "phrase." + name().toLowerCase(Locale.ROOT);
    }

    public static Optional<Phrase> byId(String id) {
        // A linear scan; an unknown id gives empty.
        return Arrays.stream(values()).filter(phrase -> phrase.id().equals(id)).findFirst();
    }
}

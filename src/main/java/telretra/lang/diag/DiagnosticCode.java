package telretra.lang.diag;

import java.util.Arrays;
import java.util.Optional;

/// Every diagnostic of the compiler, the linker and the machine. An id is `E` (an error) or `W`
/// (a warning) and four digits: 1xxx lexing, 2xxx parsing, 3xxx meaning, 4xxx running, 5xxx
/// linking and loading. Ids are stored in snapshots and sent to clients: they never change.
public enum DiagnosticCode {
    /**
     * Each constant's name also makes its message key (diag.<name in lower case>), so renaming one
     * needs the messages renamed too.
     */
    EMPTY_CHARACTER_CONSTANT("E1001"),
    CHARACTER_CONSTANT_OUT_OF_RANGE("E1002"),
    MULTI_CHARACTER_CONSTANT("W1001"),
    UNTERMINATED_COMMENT("E1003"),
    UNTERMINATED_LITERAL("E1004"),
    INVALID_ESCAPE_SEQUENCE("E1005"),
    ESCAPE_SEQUENCE_OUT_OF_RANGE("E1006"),
    INVALID_UNIVERSAL_CHARACTER("E1007"),
    INCOMPATIBLE_STRING_PREFIXES("E1008"),
    UNKNOWN_DIRECTIVE("E1101"),
    MALFORMED_DIRECTIVE("E1102"),
    INCLUDE_NOT_FOUND("E1103"),
    INCLUDE_TOO_DEEP("E1104"),
    ERROR_DIRECTIVE("E1105"),
    UNTERMINATED_CONDITIONAL("E1106"),
    UNMATCHED_CONDITIONAL("E1107"),
    CONDITIONAL_AFTER_ELSE("E1108"),
    MACRO_ARGUMENT_COUNT("E1109"),
    UNTERMINATED_MACRO_INVOCATION("E1110"),
    INVALID_TOKEN_PASTE("E1111"),
    STRINGIFY_WITHOUT_PARAMETER("E1112"),
    INVALID_CONDITION("E1113"),
    DIVISION_BY_ZERO_IN_CONDITION("E1114"),
    WARNING_DIRECTIVE("W1101"),
    MACRO_REDEFINED("W1102"),

    /**
     * 2xxx: parsing.
     */
    NESTING_TOO_DEEP("E2001"),
    UNEXPECTED_TOKEN("E2002"),
    EXPECTED_TOKEN("E2003"),
    EXPECTED_EXPRESSION("E2004"),
    EXPECTED_IDENTIFIER("E2005"),

    /**
     * 3xxx: meaning.
     */
    UNKNOWN_TYPE_NAME("E3001"),
    CONFLICTING_DECLARATION("E3002"),
    TYPE_MISMATCH("E3003"),
    INCOMPLETE_TYPE("E3004"),
    INVALID_STORAGE_CLASS_COMBINATION("E3005"),
    INVALID_TYPE_SPECIFIER_COMBINATION("E3006"),
    NOT_A_CONSTANT_EXPRESSION("E3007"),
    CONSTANT_EXPRESSION_OVERFLOW("E3008"),
    OBJECT_TOO_LARGE("E3009"),
    EXCESS_INITIALIZERS("E3010"),
    OVERRIDDEN_INITIALIZER("E3011"),
    NO_SUCH_MEMBER("E3012"),
    JUMP_OUTSIDE_LOOP("E3013"),
    LABEL_OUTSIDE_SWITCH("E3014"),
    DUPLICATE_CASE_LABEL("E3015"),
    DUPLICATE_DEFAULT_LABEL("E3016"),
    UNDEFINED_LABEL("E3017"),
    RETURN_VALUE_IN_VOID_FUNCTION("E3018"),
    RETURN_WITHOUT_VALUE("E3019"),
    UNSUPPORTED_CONSTRUCT("E3020"),
    UNDECLARED_IDENTIFIER("E3021"),
    ARGUMENT_COUNT("E3022"),
    STATIC_ASSERTION_FAILED("E3023"),
    INVALID_CONSTANT("E3024"),
    /// A feature, header or function that the player's language profile does not grant yet.
    LOCKED_CONSTRUCT("E3025"),
    UNUSED_VARIABLE("W3001"),
    DISCARDED_RESULT("W3002"),
    MISSING_RETURN("W3003"),

    /**
     * 4xxx: running.
     */
    NO_PROGRESS_LOOP("E4001"),
    DIVISION_BY_ZERO("E4101"),
    SIGNED_OVERFLOW("E4102"),
    NULL_POINTER_ACCESS("E4103"),
    OUT_OF_BOUNDS_ACCESS("E4104"),
    STACK_OVERFLOW("E4105"),
    INVALID_FUNCTION_POINTER("E4106"),
    TRAP("E4107"),
    UNREACHABLE_CODE("E4108"),
    /// The machine stopped on a fault it did not describe.
    UNKNOWN_FAULT("E4118"),

    /**
     * 5xxx: linking and loading.
     */
    NO_MAIN_FUNCTION("E5001"),
    UNDEFINED_FUNCTION("E5002"),
    MULTIPLE_DEFINITION("E5003"),
    PROGRAM_TOO_LARGE("E5004");

    private final String id;

    DiagnosticCode(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /// The severity every diagnostic of this code has.
    public Severity severity() {
        // Only the id's first letter decides: W is a warning, anything else an error.
        return id.charAt(0) == 'W' ? Severity.WARNING : Severity.ERROR;
    }

    public static Optional<DiagnosticCode> byId(String id) {
        // A linear scan that returns the first match, so ids must be unique. An id no code has
        // gives empty.
        return Arrays.stream(values()).filter(code -> code.id.equals(id)).findFirst();
    }
}

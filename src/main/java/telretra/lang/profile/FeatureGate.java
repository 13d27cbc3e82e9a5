package telretra.lang.profile;

import static telretra.lang.profile.LanguageFeature.*;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.*;
import telretra.lang.preprocess.DirectiveUse;
import telretra.lang.preprocess.MacroDefinition;
import telretra.lang.preprocess.MacroInvocation;
import telretra.lang.source.Span;

/// Finds the language features a unit uses in the player's own sources: the constructs of its
/// syntax tree, and the directives its preprocessor ran.
///
/// The tokens of a macro's replacement list stand at the span of the invocation, its argument
/// tokens at their own, so a construct made of replacement tokens shares an edge of the
/// invocation's span, which no construct of arguments alone does. Such a construct is the
/// macro's, not the player's, when the macro is defined outside the player's sources (a bundled
/// header or the preprocessor options): `assert(x > 0)` uses a comparison, but not the
/// conditional operator and the call that `assert` expands to. A construct from a macro the
/// player defined is the player's, at the invocation.
///
/// `#include` lines are not among the directives (the preprocessor lists them in `includes()`):
/// whoever gates `INCLUDE_DIRECTIVE` does so from those, along with the headers they name.
public final class FeatureGate {

    private FeatureGate() {
    }

    /// The features of the constructs in `unit` that stand in a player source.
    public static List<FeatureUsage> playerUsages(TranslationUnit unit, List<MacroInvocation> invocations,
            IntPredicate playerSource) {
        var usages = new Usages(invocations, playerSource);
        var pending = new ArrayDeque<AstNode>();
        pending.push(unit);
        // Parents come before their children, which the array chains rely on.
        while (!pending.isEmpty()) {
            AstNode node = pending.pop();
            usages.construct(node);
            // Pushing the children in reverse makes them pop in their listed order. Each node is
            // therefore handled before any of its descendants.
            for (AstNode child : node.children().reversed()) {
                pending.push(child);
            }
        }
        return usages.found;
    }

    /// The features of the directives written in a player source; each usage starts at its
    /// directive's line start (or its `_Pragma`).
    public static List<FeatureUsage> playerUsages(List<DirectiveUse> directives, List<MacroInvocation> invocations,
            IntPredicate playerSource) {
        var usages = new Usages(invocations, playerSource);
        for (DirectiveUse use : directives) {
            LanguageFeature feature = switch (use.name()) {
                // A define that names no macro adds no usage, since add skips a null feature.
                case "define" -> use.defined() == null ? null : macro(use.defined());
                case "undef" -> OBJECT_LIKE_MACRO;
                case "if", "ifdef", "ifndef", "elif", "elifdef", "elifndef", "else", "endif" -> CONDITIONAL_COMPILATION;
                case "pragma" -> PRAGMA_DIRECTIVE;
                case "embed" -> EMBED_DIRECTIVE;
                // Other directive names add no usage.
                default -> null;
            };
            usages.add(feature, use.span());
        }
        return usages.found;
    }

    private static LanguageFeature macro(MacroDefinition macro) {
        // Variadic is checked first, because a variadic macro is also function-like.
        if (macro.variadic()) {
            return VARIADIC_MACRO;
        }
        return macro.isFunctionLike() ? FUNCTION_LIKE_MACRO : OBJECT_LIKE_MACRO;
    }

    /// The usages found so far, and what decides that a span is the player's.
    private static final class Usages {

        private final List<FeatureUsage> found = new ArrayList<>();
        private final IntPredicate playerSource;
        /// For invocations of macros defined outside the player's sources: the farthest end of
        /// those starting at each place, and the earliest start of those ending at each place.
        private final Map<Long, Integer> foreignEnds = new HashMap<>();
        private final Map<Long, Integer> foreignStarts = new HashMap<>();
        /// Array declarators already counted as a dimension of an enclosing one.
        private final Set<AstNode> dimensions = Collections.newSetFromMap(new IdentityHashMap<>());

        Usages(List<MacroInvocation> invocations, IntPredicate playerSource) {
            this.playerSource = playerSource;
            for (MacroInvocation invocation : invocations) {
                MacroDefinition macro = invocation.macro();
                Span span = invocation.invocation();
                // A macro is foreign if it is builtin, has no span (it came from the options), or
                // was defined outside the player's sources. When several foreign invocations share
                // an edge, merge keeps the widest one.
                if (macro.builtin() || macro.span().isNone() || !playerSource.test(macro.span().sourceId())) {
                    foreignEnds.merge(key(span.sourceId(), span.start()), span.end(), Math::max);
                    foreignStarts.merge(key(span.sourceId(), span.end()), span.start(), Math::min);
                }
            }
        }

        void add(@Nullable LanguageFeature feature, Span span) {
            // A usage is kept only if it has a feature, a real span in a player source, and is not
            // a foreign macro's expansion.
            if (feature != null && !span.isNone() && playerSource.test(span.sourceId()) && !expanded(span)) {
                found.add(new FeatureUsage(feature, span));
            }
        }

        /// Whether the span lies in a foreign invocation and touches one of its edges: argument
        /// tokens never do (the macro's name and the closing parenthesis stand there).
        private boolean expanded(Span span) {
            Integer end = foreignEnds.get(key(span.sourceId(), span.start()));
            Integer start = foreignStarts.get(key(span.sourceId(), span.end()));
            // Say a foreign invocation starts at 10 and ends at 25. A construct from 10 to 22
            // starts at an invocation start that reaches past 22, so it is expanded. An argument
            // comparison from 17 to 22 touches neither edge, so it stays the player's.
            return end != null && end >= span.end() || start != null && start <= span.start();
        }

        private static long key(int sourceId, int offset) {
            // The source id fills the high 32 bits and the offset the low ones; for example,
            // source 3 at offset 17 gives 3·2³² + 17. This needs a non-negative offset, because a
            // negative int widens with its high bits set.
            return (long) sourceId << 32 | offset;
        }

        void construct(AstNode node) {
            switch (node) {
                case FunctionDefinition definition -> add(FUNCTION_DEFINITION, definition.span());
                case SimpleDeclaration declaration -> declaration(declaration);
                case StaticAssertDeclaration assertion -> add(STATIC_ASSERT_DECLARATION, assertion.span());
                case DeclarationSpecifiers specifiers -> primitives(specifiers.specifiers());
                case SpecifierQualifierList specifiers -> primitives(specifiers.specifiers());
                case StorageClassSpecifier storage -> add(switch (storage.storageClass()) {
                    case TYPEDEF -> TYPEDEF_DECLARATION;
                    case EXTERN -> EXTERN_STORAGE;
                    case STATIC -> STATIC_STORAGE;
                    case AUTO -> AUTO_TYPE;
                    // These storage classes map to no feature, so nothing is recorded for them.
                    case THREAD_LOCAL, REGISTER, CONSTEXPR -> null;
                }, storage.span());
                // Only const is counted; other qualifiers fall to the default case.
                case TypeQualifier qualifier when qualifier.keyword() == TypeQualifierKeyword.CONST ->
                        add(CONST_QUALIFIER, qualifier.span());
                case StructOrUnionSpecifier record ->
                        add(record.kind() == StructOrUnion.STRUCT ? STRUCT_TYPE : UNION_TYPE, record.span());
                case EnumSpecifier enumeration -> {
                    add(ENUM_TYPE, enumeration.span());
                    // The fixed underlying type is a second usage at its own span, on top of
                    // ENUM_TYPE.
                    if (enumeration.underlyingType() != null) {
                        add(ENUM_FIXED_UNDERLYING_TYPE, enumeration.underlyingType().span());
                    }
                }
                case TypeofSpecifier typeof -> add(TYPEOF_SPECIFIER, typeof.span());
                case AttributeSpecifier attribute -> add(ATTRIBUTE, attribute.span());
                case ParameterTypeList list -> parameters(list);
                case PointerDeclarator pointer -> add(POINTER_TYPE, pointer.span());
                case PointerAbstractDeclarator pointer -> add(POINTER_TYPE, pointer.span());
                case ArrayDeclarator array -> array(array, array.element());
                case ArrayAbstractDeclarator array -> array(array, array.element());
                // This matches only a declarator like `(*f)(int)`, whose inner part is a pointer
                // once parentheses are stripped. Plain function declarators record nothing here.
                case FunctionDeclarator function when unparenthesized(function.inner()) instanceof PointerDeclarator ->
                        add(FUNCTION_POINTER_TYPE, function.span());
                case FunctionAbstractDeclarator function
                        when unparenthesized(function.inner()) instanceof PointerAbstractDeclarator ->
                        add(FUNCTION_POINTER_TYPE, function.span());
                case BracedInitializer braced -> add(INITIALIZER_LIST, braced.span());
                case ReturnStatement statement -> add(RETURN_STATEMENT, statement.span());
                case IfStatement statement -> {
                    add(IF_STATEMENT, statement.span());
                    Statement otherwise = statement.elseBranch();
                    if (otherwise != null) {
                        // From the end of the then branch, so the `else` keyword is inside.
                        Span then = statement.thenBranch().span();
                        // A span cannot cross sources. When the two branches lie in different
                        // sources, the else branch's own span is used.
                        add(ELSE_CLAUSE, then.sourceId() == otherwise.span().sourceId()
                                ? new Span(then.sourceId(), then.end(), otherwise.span().end()) : otherwise.span());
                    }
                }
                case SwitchStatement statement -> add(SWITCH_STATEMENT, statement.span());
                case CaseLabel label -> add(CASE_LABEL, label.span());
                case DefaultLabel label -> add(CASE_LABEL, label.span());
                case BreakStatement statement -> add(BREAK_STATEMENT, statement.span());
                case ContinueStatement statement -> add(CONTINUE_STATEMENT, statement.span());
                case ForStatement statement -> add(FOR_STATEMENT, statement.span());
                case WhileStatement statement -> add(WHILE_STATEMENT, statement.span());
                case DoStatement statement -> add(DO_STATEMENT, statement.span());
                case CallExpression call -> add(FUNCTION_CALL, call.span());
                case StringLiteral literal -> add(STRING_LITERAL, literal.span());
                case AssignmentExpression assignment -> {
                    var operator = assignment.operator().binaryOperator();
                    // A compound assignment also counts the operator it applies. For example, `x
                    // %= 3` gives COMPOUND_ASSIGNMENT and REMAINDER_OPERATOR, both at the
                    // assignment's span.
                    add(operator.isEmpty() ? ASSIGNMENT : COMPOUND_ASSIGNMENT, assignment.span());
                    operator.ifPresent(binary -> add(operator(binary), assignment.span()));
                }
                case BinaryExpression binary -> add(operator(binary.operator()), binary.span());
                case UnaryExpression unary -> add(switch (unary.operator()) {
                    case ADDRESS_OF -> ADDRESS_OF_OPERATOR;
                    case DEREFERENCE -> DEREFERENCE_OPERATOR;
                    case PLUS, MINUS -> ARITHMETIC_OPERATOR;
                    case BITWISE_NOT -> BITWISE_OPERATOR;
                    case LOGICAL_NOT -> LOGICAL_OPERATOR;
                }, unary.span());
                case PrefixIncrementExpression increment -> add(INCREMENT_DECREMENT, increment.span());
                case PostfixIncrementExpression increment -> add(INCREMENT_DECREMENT, increment.span());
                case ConditionalExpression conditional -> add(CONDITIONAL_OPERATOR, conditional.span());
                case CommaExpression comma -> add(COMMA_OPERATOR, comma.span());
                case SubscriptExpression subscript -> add(SUBSCRIPT_EXPRESSION, subscript.span());
                case MemberExpression member -> add(MEMBER_ACCESS, member.span());
                case SizeofExpression sizeof -> add(SIZEOF_OPERATOR, sizeof.span());
                case SizeofTypeExpression sizeof -> add(SIZEOF_OPERATOR, sizeof.span());
                case CharacterConstant constant -> add(CHARACTER_CONSTANT, constant.span());
                case FloatingConstant constant -> {
                    add(FLOATING_CONSTANT, constant.span());
                    separators(constant.token().text(), constant.span());
                }
                case IntegerConstant constant -> {
                    String text = constant.token().text();
                    // Only the binary prefix is a feature. Other integer constants record nothing
                    // but their separators.
                    if (text.startsWith("0b") || text.startsWith("0B")) {
                        add(BINARY_LITERAL, constant.span());
                    }
                    separators(text, constant.span());
                }
                // Every predefined constant other than nullptr counts as BOOL_TYPE.
                case PredefinedConstant constant ->
                        add(constant.kind() == PredefinedConstantKind.NULLPTR ? NULLPTR_CONSTANT : BOOL_TYPE,
                                constant.span());
                // Nodes of other kinds record nothing, but the walk still visits their children.
                default -> {
                }
            }
        }

        /// Each declarator declares a variable or a function, unless the declaration is a typedef.
        private void declaration(SimpleDeclaration declaration) {
            for (DeclarationSpecifier specifier : declaration.specifiers().specifiers()) {
                // A typedef anywhere among the specifiers stops its declarators counting as
                // variables or prototypes. The typedef itself is counted at its
                // StorageClassSpecifier.
                if (specifier instanceof StorageClassSpecifier storage && storage.storageClass() == StorageClass.TYPEDEF) {
                    return;
                }
            }
            for (InitDeclarator declarator : declaration.declarators()) {
                add(declarator.declarator().declaredFunction() != null ? FUNCTION_PROTOTYPE : VARIABLE_DECLARATION,
                        declarator.span());
            }
        }

        /// The type keywords of one specifier list; `long long` and `long double` are features
        /// of their own.
        private void primitives(List<DeclarationSpecifier> specifiers) {
            // The keywords long and double wait until the whole list is seen, because their
            // combination decides the feature. `unsigned long long` gives UNSIGNED_TYPE and one
            // LONG_LONG_TYPE spanning both longs. `long int` gives LONG_TYPE and INT_TYPE. A third
            // long replaces the second.
            @Nullable Span firstLong = null;
            @Nullable Span secondLong = null;
            @Nullable Span floating = null;
            for (DeclarationSpecifier specifier : specifiers) {
                if (!(specifier instanceof PrimitiveTypeSpecifier primitive)) {
                    continue;
                }
                Span span = primitive.span();
                switch (primitive.keyword()) {
                    case LONG -> {
                        if (firstLong == null) {
                            firstLong = span;
                        } else {
                            secondLong = span;
                        }
                    }
                    case DOUBLE -> floating = span;
                    case VOID -> add(VOID_TYPE, span);
                    case CHAR -> add(CHAR_TYPE, span);
                    case SHORT -> add(SHORT_TYPE, span);
                    case INT -> add(INT_TYPE, span);
                    case FLOAT -> add(FLOAT_TYPE, span);
                    case SIGNED -> add(SIGNED_TYPE, span);
                    case UNSIGNED -> add(UNSIGNED_TYPE, span);
                    case BOOL -> add(BOOL_TYPE, span);
                    // These keywords record nothing.
                    case COMPLEX, DECIMAL32, DECIMAL64, DECIMAL128 -> {
                    }
                }
            }
            if (firstLong == null) {
                if (floating != null) {
                    add(DOUBLE_TYPE, floating);
                }
            } else if (secondLong != null) {
                add(LONG_LONG_TYPE, join(firstLong, secondLong));
            } else if (floating != null) {
                add(LONG_DOUBLE_TYPE, join(firstLong, floating));
            } else {
                add(LONG_TYPE, firstLong);
            }
        }

        /// Every parameter but the lone `void` of an empty list.
        private void parameters(ParameterTypeList list) {
            List<ParameterDeclaration> parameters = list.parameters();
            // `(void)` means no parameters: one parameter whose only specifier is void and that
            // has no declarator. `void *p` has a declarator and counts. An empty list adds
            // nothing.
            if (parameters.size() == 1 && parameters.getFirst().declarator() == null
                    && parameters.getFirst().abstractDeclarator() == null
                    && parameters.getFirst().specifiers().specifiers().size() == 1
                    && parameters.getFirst().specifiers().specifiers().getFirst()
                            instanceof PrimitiveTypeSpecifier primitive && primitive.keyword() == PrimitiveTypeKeyword.VOID) {
                return;
            }
            for (ParameterDeclaration parameter : parameters) {
                add(PARAMETER, parameter.span());
            }
        }

        /// One array, counted once with all its dimensions at its outermost declarator.
        private void array(AstNode array, @Nullable AstNode element) {
            // An inner dimension was already marked by its outer declarator, which the preorder
            // walk handles first.
            if (dimensions.contains(array)) {
                return;
            }
            boolean multidimensional = false;
            // For `a[2][3]` the outer declarator's element is `a[2]`. That element is marked, and
            // one ARRAY_MULTIDIMENSIONAL is recorded at the outer span. Parentheses between
            // dimensions are seen through.
            for (AstNode inner = unparenthesized(element); inner instanceof ArrayDeclarator
                    || inner instanceof ArrayAbstractDeclarator; ) {
                dimensions.add(inner);
                multidimensional = true;
                inner = unparenthesized(inner instanceof ArrayDeclarator nested ? nested.element()
                        : ((ArrayAbstractDeclarator) inner).element());
            }
            add(multidimensional ? ARRAY_MULTIDIMENSIONAL : ARRAY_1D, array.span());
        }

        private void separators(String text, Span span) {
            // An apostrophe inside a numeric constant's text is a digit separator, as in `1'000`.
            if (text.indexOf('\'') >= 0) {
                add(DIGIT_SEPARATOR, span);
            }
        }
    }

    private static LanguageFeature operator(BinaryOperator operator) {
        return switch (operator) {
            case MULTIPLY, DIVIDE, ADD, SUBTRACT -> ARITHMETIC_OPERATOR;
            case REMAINDER -> REMAINDER_OPERATOR;
            case SHIFT_LEFT, SHIFT_RIGHT -> SHIFT_OPERATOR;
            case LESS, GREATER, LESS_EQUAL, GREATER_EQUAL, EQUAL, NOT_EQUAL -> COMPARISON_OPERATOR;
            case BITWISE_AND, BITWISE_XOR, BITWISE_OR -> BITWISE_OPERATOR;
            case LOGICAL_AND, LOGICAL_OR -> LOGICAL_OPERATOR;
        };
    }

    /**
     * Strips any depth of parentheses; null gives null.
     */
    private static @Nullable AstNode unparenthesized(@Nullable AstNode declarator) {
        AstNode current = declarator;
        while (true) {
            if (current instanceof ParenthesizedDeclarator group) {
                current = group.inner();
            } else if (current instanceof ParenthesizedAbstractDeclarator group) {
                current = group.inner();
            } else {
                return current;
            }
        }
    }

    /// Both spans and what lies between; `first` alone when they lie in different sources.
    private static Span join(Span first, Span second) {
        // For example, 4 to 8 joined with 9 to 13 gives 4 to 13.
        return first.sourceId() != second.sourceId() ? first
                : new Span(first.sourceId(), Math.min(first.start(), second.start()), Math.max(first.end(), second.end()));
    }
}

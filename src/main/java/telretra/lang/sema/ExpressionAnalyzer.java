/*
 * Dispatches each expression node by its form to one handler, which first analyses or
 * value-converts its operands, checks their types against the operator, records the conversion
 * targets in the shared tables and folds constants through the ConstantFolder. Results are cached
 * in the analysis tables, so a node is computed once and later queries only read. Two identity
 * sets of nodes hold local state: one marks nodes whose error was already reported, to keep
 * dependent nodes quiet, and one makes integerConstant report a node at most once. Address
 * constants are built from symbol uses, member paths, string indices, generic choices and
 * converted types that the operand handlers recorded earlier, so operands must be analysed before
 * their parent asks for its address.
 */
package telretra.lang.sema;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AlignofExpression;
import telretra.lang.ast.AssignmentExpression;
import telretra.lang.ast.BinaryExpression;
import telretra.lang.ast.BinaryOperator;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.CastExpression;
import telretra.lang.ast.CharacterConstant;
import telretra.lang.ast.CommaExpression;
import telretra.lang.ast.CompoundLiteral;
import telretra.lang.ast.ConditionalExpression;
import telretra.lang.ast.Expression;
import telretra.lang.ast.FloatingConstant;
import telretra.lang.ast.GenericAssociation;
import telretra.lang.ast.GenericSelection;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IncrementOperator;
import telretra.lang.ast.IntegerConstant;
import telretra.lang.ast.MemberAccessOperator;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.PostfixIncrementExpression;
import telretra.lang.ast.PredefinedConstant;
import telretra.lang.ast.PrefixIncrementExpression;
import telretra.lang.ast.SizeofExpression;
import telretra.lang.ast.SizeofTypeExpression;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.SubscriptExpression;
import telretra.lang.ast.UnaryExpression;
import telretra.lang.ast.UnaryOperator;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.CharacterLiteral;
import telretra.lang.lex.EncodingPrefix;
import telretra.lang.lex.IntegerLiteral;
import telretra.lang.lex.IntegerTypeCandidate;
import telretra.lang.source.Span;
import telretra.lang.types.ArrayType;
import telretra.lang.types.BitIntType;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.FloatingType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.IntegerKind;
import telretra.lang.types.IntegerType;
import telretra.lang.types.NullptrType;
import telretra.lang.types.PointerType;
import telretra.lang.types.Qualifiers;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.VoidType;

/**
 * Type-checks expressions and records what lowering reads of them: each expression's own type,
 * value category and folded constant ({@link #analyze}, once per node), and the type its value is
 * converted to where it is used ({@link Analysis#recordConverted}).
 *
 * <p>An expression whose error was reported is marked broken; the expressions built on it take a
 * recovery type without reporting again.
 */
final class ExpressionAnalyzer {

    /** An analysed expression and the type of its value after the value conversion. */
    record Value(CType type, ExpressionInfo info) {
    }

    /** Whether a value may be assigned to a type, and its constant converted to that type. */
    record Assignment(boolean valid, @Nullable ConstantValue constant) {
    }

    private final Analysis analysis;
    private final DataLayout layout;
    /**
     * Holds each node whose error has been reported and each node that inherited one; checks
     * against this set are what keep a single mistake from producing a chain of reports.
     */
    private final Set<Expression> broken = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Nodes for which integerConstant has already reported; Set.add answering false is what
     * suppresses the second report.
     */
    private final Set<Expression> constantChecked = Collections.newSetFromMap(new IdentityHashMap<>());

    ExpressionAnalyzer(Analysis analysis) {
        this.analysis = analysis;
        this.layout = analysis.layout;
    }

    /**
     * True for the three character kinds only: plain, signed and unsigned char.
     */
    static boolean isCharacterKind(IntegerKind kind) {
        return kind == IntegerKind.CHAR || kind == IntegerKind.SIGNED_CHAR || kind == IntegerKind.UNSIGNED_CHAR;
    }

    // --------------------------------------------- Entry points

    /** Analyses {@code expression} without converting its value; a second call only returns the result. */
    ExpressionInfo analyze(Expression expression) {
        // The result is stored only after compute returns, so the operands compute visits are
        // cached before their parent.
        ExpressionInfo info = analysis.tables.expressions.get(expression);
        if (info == null) {
            info = compute(expression);
            analysis.tables.expressions.put(expression, info);
        }
        return info;
    }

    /** Analyses {@code expression} for its value: lvalue conversion, array and function decay. */
    Value value(Expression expression) {
        ExpressionInfo info = analyze(expression);
        return new Value(convertValue(expression), info);
    }

    /** Records the value conversion of an analysed expression, unless a conversion is recorded. */
    CType convertValue(Expression expression) {
        // Conversions.valueType gives the type after lvalue conversion and array or function
        // decay; it is computed on every call even when nothing new is recorded.
        ExpressionInfo info = analyze(expression);
        CType type = Conversions.valueType(info.type());
        // Only the first conversion is recorded here; an operator that later records a more
        // specific target (a promoted or common type) overwrites it, and one that recorded first
        // is left alone.
        if (!analysis.tables.converted.containsKey(expression)) {
            CType own = info.type();
            // An lvalue of incomplete type cannot be read, but arrays, void and function types are
            // left out of this check; the node is then marked broken so no dependent expression
            // reports again.
            if (info.isLvalue() && !own.isComplete() && !own.isArray() && !own.isVoid() && !own.isFunction()
                    && !broken.contains(expression)) {
                analysis.report(DiagnosticCode.INCOMPLETE_TYPE, expression.span(), "type", Analysis.spell(own));
                broken.add(expression);
            }
            analysis.recordConverted(expression, type);
        }
        return type;
    }

    /** A value that must be scalar: a condition. */
    Value scalar(Expression expression, String context) {
        Value value = value(expression);
        // No report for a node already broken; the message spells the operand's own type rather
        // than its converted one.
        if (!value.type().isScalar() && !broken.contains(expression)) {
            analysis.report(DiagnosticCode.TYPE_MISMATCH, expression.span(), "context", context,
                    "expected", Phrase.SCALAR_TYPE, "actual", Analysis.spell(value.info().type()));
        }
        return value;
    }

    /** The folded value of an expression after its value conversion, reporting nothing. */
    @Nullable ConstantValue valueConstant(Expression expression) {
        // Called for its side effect: the conversion is recorded for this use as for any other
        // value use.
        convertValue(expression);
        return analyze(expression).constant();
    }

    /** The value of an integer constant expression; reports (once) and answers null when it is not one. */
    @Nullable IntegerValue integerConstant(Expression expression) {
        // Both tests are needed: a floating constant such as 1.5 fails the type test and gets
        // TYPE_MISMATCH, while an int variable has an integer type but no folded IntegerValue and
        // gets NOT_A_CONSTANT_EXPRESSION.
        Value value = value(expression);
        if (value.type().isInteger() && value.info().constant() instanceof IntegerValue integer) {
            return integer;
        }
        // The second call for the same node returns null silently because constantChecked.add
        // answers false.
        if (!broken.contains(expression) && constantChecked.add(expression)) {
            if (value.type().isInteger()) {
                analysis.report(DiagnosticCode.NOT_A_CONSTANT_EXPRESSION, expression.span());
            } else {
                analysis.report(DiagnosticCode.TYPE_MISMATCH, expression.span(), "expected",
                        Phrase.INTEGER_CONSTANT_EXPRESSION, "actual", Analysis.spell(value.info().type()));
            }
        }
        return null;
    }

    /** Checks a returned value against the return type. */
    void assign(CType target, Expression expression, String context) {
        // The validity and converted constant are dropped; only the report and the recorded
        // conversion matter to the caller.
        assignment(target, expression, context);
    }

    /** Checks an initializer value against the initialized object's type. */
    Assignment assignChecked(CType target, Expression expression, Phrase context) {
        return assignment(target, expression, context);
    }

    /** The span of the member {@code name} of {@code tag}, for a suggestion; none when there is none. */
    Span similarMemberSpan(TagDeclaration tag, @Nullable String name) {
        if (name == null) {
            return Span.NONE;
        }
        // Answers Span.NONE when the tag has no member by that name.
        return tag.findMember(name).map(TagDeclaration.Member::span).orElse(Span.NONE);
    }

    /** Reports that {@code record} has no member {@code name}, suggesting one spelt nearly alike. */
    void noSuchMember(TagDeclaration tag, Identifier name, CType record) {
        List<String> candidates = new ArrayList<>();
        // Collects the candidate names from the tag; Similarity.closest may answer null, in which
        // case reportWithSimilar omits the note.
        MemberPath.collectNames(tag, candidates);
        String similar = Similarity.closest(name.name(), candidates);
        analysis.reportWithSimilar(DiagnosticCode.NO_SUCH_MEMBER, name.span(), "similar_member", similar,
                similarMemberSpan(tag, similar),
                List.of("name", name.name(), "type", Analysis.spell(record.unqualified())));
    }

    // --------------------------------------------- Assignment (C 6.5.16.1)

    /**
     * Converts the value of {@code expression} as if by assignment to {@code target}; a value that
     * cannot be assigned is reported in {@code context} (a String or a Phrase, with {@code extra}
     * arguments for its text).
     */
    private Assignment assignment(CType target, Expression expression, Object context, Object... extra) {
        // value() runs first so the operand is analysed and its value conversion recorded even
        // when the result is invalid.
        Value value = value(expression);
        // Top-level qualifiers of the target are dropped, so a const int parameter accepts an int
        // argument.
        CType type = target.unqualified();
        // A broken operand was already reported; it is rejected without a second message.
        if (broken.contains(expression)) {
            return new Assignment(false, null);
        }
        if (!assignable(type, value)) {
            // A mutable list so the caller's extra arguments, such as the argument index and
            // function name from call, can be appended.
            List<Object> arguments = new ArrayList<>(List.of("context", context, "expected", Phrase.VALUE_OF_TYPE,
                    "type", Analysis.spell(type), "actual", Analysis.spell(value.info().type())));
            arguments.addAll(List.of(extra));
            analysis.report(DiagnosticCode.TYPE_MISMATCH, expression.span(), arguments.toArray());
            return new Assignment(false, null);
        }
        // Overwrites the plain value type convertValue recorded, so lowering converts the value to
        // the target type.
        analysis.recordConverted(expression, type);
        ConstantValue constant = value.info().constant();
        // A constant operand yields its value converted by the folder to the target type; a
        // non-constant operand yields null.
        return new Assignment(true, constant == null ? null : analysis.constants.convert(constant, type));
    }

    private boolean assignable(CType target, Value value) {
        // The order of the checks matters: any arithmetic pair is accepted first, so bool from int
        // passes there and the bool branch only adds pointers and nullptr.
        CType source = value.type();
        if (target.isArithmetic() && source.isArithmetic()) {
            return true;
        }
        if (target instanceof IntegerType integer && integer.isBool()) {
            return source.isPointer() || source instanceof NullptrType;
        }
        if (target.isRecord()) {
            // Structures and unions need a compatible source type; no conversion between different
            // record types is allowed.
            return target.isCompatibleWith(source);
        }
        if (target instanceof PointerType pointer) {
            // A pointer target accepts a null pointer constant of any kind, or another pointer
            // that passes pointerAssignable.
            return isNullPointerConstant(value.info())
                    || source instanceof PointerType other && pointerAssignable(pointer, other);
        }
        if (target instanceof NullptrType) {
            return source instanceof NullptrType || isNullPointerConstant(value.info());
        }
        // Any other target, such as an array or function type, is never assignable.
        return false;
    }

    /** The target's pointee has every qualifier of the source's, and the pointees agree or one is void. */
    private static boolean pointerAssignable(PointerType target, PointerType source) {
        CType to = target.pointee();
        CType from = source.pointee();
        // The union equals the target's qualifiers only when the source adds none, e.g. int * to
        // const int * passes ({const} both ways), while const int * to int * fails ({const}
        // against {}).
        if (!to.qualifiers().union(from.qualifiers()).equals(to.qualifiers())) {
            return false;
        }
        // && binds tighter than ||: a void pointee on either side matches any non-function
        // pointee; otherwise the unqualified pointees must be compatible.
        return to.isVoid() && !from.isFunction() || from.isVoid() && !to.isFunction()
                || to.unqualified().isCompatibleWith(from.unqualified());
    }

    /** An integer constant 0, {@code (void *)0} or {@code nullptr}. */
    private static boolean isNullPointerConstant(ExpressionInfo info) {
        return switch (info.constant()) {
            // An IntegerValue can also carry a pointer type (offsetAddress builds them), and those
            // do not count as null pointer constants.
            case IntegerValue integer -> integer.isZero() && integer.type().isInteger();
            // A null pointer value counts only when it is nullptr or a pointer to void under any
            // qualifiers, so (int *)0 does not.
            case NullPointerValue pointer -> pointer.type() instanceof NullptrType
                    || pointer.type() instanceof PointerType p && p.pointee().unqualified().isVoid();
            case null, default -> false;
        };
    }

    // --------------------------------------------- Dispatch

    private ExpressionInfo compute(Expression expression) {
        return switch (expression) {
            case IdentifierExpression identifier -> identifier(identifier);
            // Returns the wrapped node's result unchanged, so parentheses keep lvalue-ness,
            // bit-field status and any constant.
            case ParenthesizedExpression parenthesized -> inherit(parenthesized, parenthesized.expression());
            case IntegerConstant constant -> integerLiteral(constant);
            case FloatingConstant constant -> floatingLiteral(constant);
            case CharacterConstant constant -> characterLiteral(constant);
            case PredefinedConstant constant -> switch (constant.kind()) {
                case TRUE -> ExpressionInfo.rvalue(IntegerType.BOOL, IntegerValue.of(1, IntegerType.BOOL));
                case FALSE -> ExpressionInfo.rvalue(IntegerType.BOOL, IntegerValue.of(0, IntegerType.BOOL));
                case NULLPTR -> ExpressionInfo.rvalue(NullptrType.NULLPTR, new NullPointerValue(NullptrType.NULLPTR));
            };
            case StringLiteral literal -> string(literal);
            case UnaryExpression unary -> unary(unary);
            case PrefixIncrementExpression prefix -> increment(prefix, prefix.operand(), prefix.operator());
            case PostfixIncrementExpression postfix -> increment(postfix, postfix.operand(), postfix.operator());
            case BinaryExpression binary -> binary(binary);
            case AssignmentExpression assignment -> assignmentExpression(assignment);
            case CastExpression cast -> cast(cast);
            case ConditionalExpression conditional -> conditional(conditional);
            case CommaExpression comma -> {
                // The left operand is analysed for its diagnostics and recorded conversion; its
                // value is discarded.
                value(comma.left());
                yield inheritValue(comma, comma.right());
            }
            case CallExpression call -> call(call);
            case SubscriptExpression subscript -> subscript(subscript);
            case MemberExpression member -> member(member);
            case SizeofExpression sizeof -> {
                // Analysed without value conversion, so an array operand keeps its array type and
                // sizeof measures the whole array rather than a pointer.
                ExpressionInfo operand = analyze(sizeof.operand());
                if (operand.isBitField()) {
                    analysis.report(DiagnosticCode.TYPE_MISMATCH, sizeof.operand().span(), "context", "sizeof",
                            "expected", Phrase.OBJECT_TYPE, "actual", Phrase.BIT_FIELD);
                }
                // A broken operand is passed on so sizeOrAlignment answers 1 without a further
                // report.
                yield sizeOrAlignment(operand.type(), sizeof.operand().span(), true,
                        broken.contains(sizeof.operand()));
            }
            case SizeofTypeExpression sizeof ->
                    sizeOrAlignment(analysis.types.resolve(sizeof.typeName()), sizeof.typeName().span(), true, false);
            case AlignofExpression alignof ->
                    sizeOrAlignment(analysis.types.resolve(alignof.typeName()), alignof.typeName().span(), false,
                            false);
            case GenericSelection generic -> generic(generic);
            case CompoundLiteral literal -> compoundLiteral(literal);
        };
    }

    private ExpressionInfo broken(Expression expression, CType type) {
        // The recovery result is an rvalue with no constant, so nothing built on it folds.
        broken.add(expression);
        return ExpressionInfo.rvalue(type, null);
    }

    private boolean anyBroken(Expression... expressions) {
        for (Expression expression : expressions) {
            if (broken.contains(expression)) {
                return true;
            }
        }
        return false;
    }

    /** A parenthesized expression or a selection is what it wraps. */
    private ExpressionInfo inherit(Expression outer, Expression inner) {
        // The same ExpressionInfo object is returned, so the outer node shares category, bit-field
        // flag and constant with the inner one.
        ExpressionInfo info = analyze(inner);
        if (broken.contains(inner)) {
            broken.add(outer);
        }
        return info;
    }

    /** The value of {@code inner}, not an lvalue and with no constant (a comma's right operand). */
    private ExpressionInfo inheritValue(Expression outer, Expression inner) {
        Value value = value(inner);
        if (broken.contains(inner)) {
            broken.add(outer);
        }
        // Unlike inherit, the result is an rvalue without a constant, so a comma expression can be
        // neither assigned to nor folded.
        return ExpressionInfo.rvalue(value.type(), null);
    }

    private void mismatch(Span span, String context, Phrase expected, Object actual) {
        analysis.report(DiagnosticCode.TYPE_MISMATCH, span, "context", context, "expected", expected, "actual", actual);
    }

    private ExpressionInfo operandMismatch(BinaryExpression binary, String context, Phrase expected, Value left,
            Value right) {
        // The actual text joins both operand types, e.g. "int * and double"; the binary node then
        // gets int as its recovery type.
        mismatch(binary.span(), context, expected,
                Analysis.spell(left.info().type()) + " and " + Analysis.spell(right.info().type()));
        return broken(binary, IntegerType.INT);
    }

    /** The pointer type of an operand's value; null when the operand is broken or (reported) no pointer. */
    private @Nullable PointerType pointerValue(Expression operand, String context) {
        // value() decays arrays and functions, so an array operand passes here as a pointer to its
        // element.
        Value value = value(operand);
        if (broken.contains(operand)) {
            return null;
        }
        if (value.type() instanceof PointerType pointer) {
            return pointer;
        }
        mismatch(operand.span(), context, Phrase.POINTER, Analysis.spell(value.info().type()));
        return null;
    }

    private @Nullable ConstantValue convert(@Nullable ConstantValue constant, CType type) {
        // Null stays null, so callers can pass an operand's constant without checking it first.
        return constant == null ? null : analysis.constants.convert(constant, type);
    }

    // --------------------------------------------- Primary expressions

    private ExpressionInfo identifier(IdentifierExpression identifier) {
        // A name that does not resolve gives null, which the case null branch below handles.
        Symbol symbol = analysis.scope().lookup(identifier.name()).orElse(null);
        switch (symbol) {
            case VariableSymbol variable -> {
                // The use is recorded so markAddressTaken and addressConstant can later find the
                // symbol behind this node.
                analysis.tables.uses.put(identifier, variable);
                variable.markUsed();
                ConstantValue constant = null;
                // A constexpr variable carries its stored constant; a static array instead carries
                // the address of its first element, so its decayed value is an address constant,
                // while an automatic array gets none.
                if (variable.isConstexpr()) {
                    constant = variable.constantValue().orElse(null);
                } else if (variable.type() instanceof ArrayType array
                        && variable.storageDuration() == StorageDuration.STATIC) {
                    constant = AddressValue.ofObject(variable, 0, PointerType.to(array.element()));
                }
                return new ExpressionInfo(variable.type(), ValueCategory.LVALUE, false, constant);
            }
            case FunctionSymbol function -> {
                analysis.tables.uses.put(identifier, function);
                // A function designator carries its own address, typed pointer to the function
                // type, for use after decay.
                return new ExpressionInfo(function.type(), ValueCategory.FUNCTION_DESIGNATOR, false,
                        AddressValue.ofFunction(function, PointerType.to(function.type())));
            }
            case EnumConstantSymbol constant -> {
                analysis.tables.uses.put(identifier, constant);
                // The reference's type comes from TypeResolver, not the symbol's enum type, and
                // the value is built in that type.
                CType type = analysis.types.enumConstantType(constant);
                return ExpressionInfo.rvalue(type, new IntegerValue(constant.value(), type));
            }
            case TypedefSymbol typedef -> {
                // A typedef name is a type, not a value; the node is broken with int as recovery
                // type.
                analysis.report(DiagnosticCode.TYPE_MISMATCH, identifier.span(), "expected", Phrase.OBJECT_OR_FUNCTION,
                        "actual", Phrase.TYPE_NAMED, "name", typedef.name());
                return broken(identifier, IntegerType.INT);
            }
            case null, default -> {
                undeclared(identifier);
                return broken(identifier, IntegerType.INT);
            }
        }
    }

    /** Reports an undeclared name, suggesting a visible one spelt nearly alike. */
    private void undeclared(IdentifierExpression identifier) {
        List<String> names = new ArrayList<>();
        Map<String, Span> spans = new HashMap<>();
        // Scopes are visited from the current one outward, so putIfAbsent keeps the span of the
        // innermost declaration of each name and keeps names free of duplicates; typedef names are
        // never offered.
        for (Scope scope = analysis.scope(); scope != null; scope = scope.parent().orElse(null)) {
            for (Symbol symbol : scope.symbols()) {
                if (!(symbol instanceof TypedefSymbol) && spans.putIfAbsent(symbol.name(), symbol.span()) == null) {
                    names.add(symbol.name());
                }
            }
        }
        String similar = Similarity.closest(identifier.name(), names);
        analysis.reportWithSimilar(DiagnosticCode.UNDECLARED_IDENTIFIER, identifier.span(), "similar_name", similar,
                similar == null ? Span.NONE : spans.get(similar), List.of("name", identifier.name()));
    }

    /** The first type of the constant's candidate list (C 6.4.4.1) that holds its value. */
    private ExpressionInfo integerLiteral(IntegerConstant constant) {
        // A literal the lexer's parser rejects is reported and becomes int 0, marked broken so
        // dependants stay quiet.
        String text = constant.token().text();
        IntegerLiteral literal = IntegerLiteral.parse(text).orElse(null);
        if (literal == null) {
            analysis.report(DiagnosticCode.INVALID_CONSTANT, constant.span(), "literal", text);
            broken.add(constant);
            return ExpressionInfo.rvalue(IntegerType.INT, IntegerValue.of(0, IntegerType.INT));
        }
        BigInteger value = literal.value();
        CType type = IntegerType.INT;
        // The candidates are tried in order and the first type that fits the value wins, e.g. an
        // unsuffixed literal whose value does not fit int moves on to the next type in its list.
        for (IntegerTypeCandidate candidate : IntegerTypeCandidate.candidatesFor(literal.radix(), literal.suffix())) {
            type = switch (candidate) {
                case INT -> IntegerType.INT;
                case UNSIGNED_INT -> IntegerType.UNSIGNED_INT;
                case LONG -> IntegerType.LONG;
                case UNSIGNED_LONG -> IntegerType.UNSIGNED_LONG;
                case LONG_LONG -> IntegerType.LONG_LONG;
                case UNSIGNED_LONG_LONG -> IntegerType.UNSIGNED_LONG_LONG;
                case BIT_PRECISE -> {
                    boolean unsigned = literal.suffix().isUnsigned();
                    // An unsigned bit-precise type needs the value's bit length (at least 1), a
                    // signed one a sign bit more (at least 2): value 5 has bit length 3, giving
                    // width 3 unsigned or 4 signed, and 0 gives 1 or 2.
                    int width = unsigned ? Math.max(1, value.bitLength()) : Math.max(2, value.bitLength() + 1);
                    // The width is capped at 128; a larger value then fails the fits test below.
                    yield new BitIntType(Math.min(width, 128), !unsigned, Qualifiers.NONE);
                }
            };
            if (analysis.constants.fits(value, type)) {
                return ExpressionInfo.rvalue(type, new IntegerValue(value, type));
            }
        }
        // When no candidate fits, the last type tried (int if the list is empty) is reported and
        // the value is wrapped into it.
        analysis.report(DiagnosticCode.CONSTANT_EXPRESSION_OVERFLOW, constant.span(), "type", Analysis.spell(type),
                "value", value.toString());
        return ExpressionInfo.rvalue(type, analysis.constants.wrap(value, type));
    }

    private ExpressionInfo floatingLiteral(FloatingConstant constant) {
        String text = constant.token().text();
        // Digit separators are removed before parsing.
        String digits = text.replace("'", "");
        CType type = FloatingType.DOUBLE;
        // A trailing f or l in either case chooses float or long double and is stripped from the
        // digits.
        char suffix = Character.toLowerCase(digits.charAt(digits.length() - 1));
        if (suffix == 'f' || suffix == 'l') {
            type = suffix == 'f' ? FloatingType.FLOAT : FloatingType.LONG_DOUBLE;
            digits = digits.substring(0, digits.length() - 1);
        }
        // Double.parseDouble would accept a trailing d, D, f or F, so the remaining text must end
        // in a digit or a dot; e.g. "1.0fl" still ends in f after the l is stripped and is
        // rejected through the catch below.
        char last = digits.isEmpty() ? ' ' : digits.charAt(digits.length() - 1);
        try {
            if (!Character.isDigit(last) && last != '.') {
                throw new NumberFormatException(text);
            }
            // All three types are parsed through Double.parseDouble, so the folded value carries
            // double precision.
            return ExpressionInfo.rvalue(type, analysis.constants.floating(Double.parseDouble(digits), type));
        } catch (NumberFormatException e) {
            analysis.report(DiagnosticCode.INVALID_CONSTANT, constant.span(), "literal", text);
            broken.add(constant);
            return ExpressionInfo.rvalue(type, analysis.constants.floating(0, type));
        }
    }

    private ExpressionInfo characterLiteral(CharacterConstant constant) {
        CharacterLiteral literal = CharacterLiteral.parse(constant.token(), analysis.sink);
        // An unprefixed character constant has type int, whereas characterType maps the same
        // prefix to char for string elements.
        CType type = literal.prefix() == EncodingPrefix.NONE ? IntegerType.INT : characterType(literal.prefix());
        // The parsed code value is wrapped into the chosen type by the folder.
        return ExpressionInfo.rvalue(type, analysis.constants.wrap(BigInteger.valueOf(literal.value()), type));
    }

    /** The element type of a literal with {@code prefix}. */
    private CType characterType(EncodingPrefix prefix) {
        // Used both for prefixed character constants and for the elements of string literals of
        // each prefix.
        return switch (prefix) {
            case NONE -> IntegerType.CHAR;
            case UTF8 -> IntegerType.UNSIGNED_CHAR;
            case UTF16 -> layout.char16Type();
            case UTF32 -> layout.char32Type();
            case WIDE -> layout.wideCharacterType();
        };
    }

    /** A string literal: an array lvalue, its value interned once per distinct value. */
    private ExpressionInfo string(StringLiteral literal) {
        // Adjacent string tokens are joined into one value before it is pooled.
        var value = telretra.lang.lex.StringLiteral.concatenate(literal.tokens(), analysis.sink);
        List<telretra.lang.lex.StringLiteral> pool = analysis.tables.stringConstants;
        // indexOf compares values with equals, so two literals with equal contents share one pool
        // entry and index.
        int index = pool.indexOf(value);
        if (index < 0) {
            index = pool.size();
            pool.add(value);
        }
        analysis.tables.stringIndices.put(literal, index);
        CType element = characterType(value.prefix());
        // The node is an array lvalue whose constant is the address of its first element, typed
        // pointer to the element type.
        return new ExpressionInfo(ArrayType.of(element, value.length()), ValueCategory.LVALUE, false,
                AddressValue.ofString(index, 0, PointerType.to(element)));
    }

    // --------------------------------------------- Unary operators

    private ExpressionInfo unary(UnaryExpression unary) {
        Expression operand = unary.operand();
        String context = quoted(unary.operator());
        switch (unary.operator()) {
            case ADDRESS_OF -> {
                return addressOf(unary);
            }
            case DEREFERENCE -> {
                // The operand goes through value(), so dereferencing an array or function
                // designator works after decay.
                PointerType pointer = pointerValue(operand, context);
                if (pointer == null) {
                    return broken(unary, IntegerType.INT);
                }
                CType pointee = pointer.pointee();
                // A pointee of function type gives a function designator; every other pointee
                // gives an lvalue, and no constant is folded.
                return new ExpressionInfo(pointee,
                        pointee.isFunction() ? ValueCategory.FUNCTION_DESIGNATOR : ValueCategory.LVALUE, false, null);
            }
            case LOGICAL_NOT -> {
                // The operand must be scalar; the result is always int, folded only when the
                // operand is constant.
                Value value = scalar(operand, context);
                ConstantValue constant = value.info().constant();
                return ExpressionInfo.rvalue(IntegerType.INT, constant == null ? null
                        : analysis.constants.unary(UnaryOperator.LOGICAL_NOT, constant, IntegerType.INT, unary.span()));
            }
            default -> {
                Value value = value(operand);
                if (broken.contains(operand)) {
                    return broken(unary, IntegerType.INT);
                }
                // What reaches this branch is unary plus, minus or ~; ~ needs an integer operand,
                // the other two any arithmetic one.
                boolean integerOnly = unary.operator() == UnaryOperator.BITWISE_NOT;
                if (integerOnly ? !value.type().isInteger() : !value.type().isArithmetic()) {
                    mismatch(operand.span(), context, integerOnly ? Phrase.INTEGER_TYPE : Phrase.ARITHMETIC_TYPE,
                            Analysis.spell(value.info().type()));
                    return broken(unary, IntegerType.INT);
                }
                // The operand is promoted and its constant converted before folding, e.g. minus
                // applied to a char operand gives an int result computed from the operand's value
                // as int.
                CType type = layout.promote(value.type());
                analysis.recordConverted(operand, type);
                ConstantValue constant = convert(value.info().constant(), type);
                return ExpressionInfo.rvalue(type, constant == null ? null
                        : analysis.constants.unary(unary.operator(), constant, type, unary.span()));
            }
        }
    }

    private ExpressionInfo addressOf(UnaryExpression unary) {
        Expression operand = unary.operand();
        // analyze, not value, because the operand must not decay: & of an array yields a pointer
        // to the whole array type.
        ExpressionInfo info = analyze(operand);
        if (broken.contains(operand)) {
            return broken(unary, PointerType.to(info.type()));
        }
        if (info.isBitField()) {
            mismatch(operand.span(), "'&'", Phrase.LVALUE, Phrase.BIT_FIELD);
            return broken(unary, PointerType.to(info.type()));
        }
        // Function designators and lvalues pass; only rvalues are rejected here.
        if (info.category() == ValueCategory.RVALUE) {
            analysis.report(DiagnosticCode.TYPE_MISMATCH, operand.span(), "context", "'&'", "expected", Phrase.LVALUE,
                    "actual", Phrase.VALUE_OF_TYPE, "type", Analysis.spell(info.type()));
            return broken(unary, PointerType.to(info.type()));
        }
        // Marked before the address constant is computed; the result stays an rvalue whether or
        // not a constant is found.
        markAddressTaken(operand);
        CType type = PointerType.to(info.type());
        return ExpressionInfo.rvalue(type, addressConstant(operand, type));
    }

    /** Marks the variable whose storage the designated object lies in, if any. */
    private void markAddressTaken(Expression designator) {
        switch (designator) {
            case IdentifierExpression identifier -> {
                if (analysis.tables.uses.get(identifier) instanceof VariableSymbol variable) {
                    variable.markAddressTaken();
                }
            }
            case ParenthesizedExpression parenthesized -> markAddressTaken(parenthesized.expression());
            // A dot member lies inside its object's storage, so the object is followed; an arrow
            // member lies wherever its pointer points and falls to the default case.
            case MemberExpression member when member.operator() == MemberAccessOperator.DOT ->
                    markAddressTaken(member.object());
            // The operand with array type is the storage; p[1] on a pointer p follows the index,
            // which usually matches nothing, while i[a] with an array a follows a.
            case SubscriptExpression subscript -> markAddressTaken(
                    analyze(subscript.array()).type().isArray() ? subscript.array() : subscript.index());
            case GenericSelection generic -> {
                Expression choice = analysis.tables.genericChoices.get(generic);
                if (choice != null) {
                    markAddressTaken(choice);
                }
            }
            default -> {
            }
        }
    }

    /**
     * The address of a designated object or function as a constant: an object of static storage,
     * a function, a string literal or a static compound literal, plus a constant member or element
     * offset.
     */
    private @Nullable ConstantValue addressConstant(Expression designator, CType type) {
        // Answers null for anything without a link-time address, such as an automatic variable or
        // a non-constant offset.
        return switch (designator) {
            case ParenthesizedExpression parenthesized -> addressConstant(parenthesized.expression(), type);
            case IdentifierExpression identifier -> switch (analysis.tables.uses.get(identifier)) {
                case VariableSymbol variable when variable.storageDuration() == StorageDuration.STATIC ->
                        AddressValue.ofObject(variable, 0, type);
                case FunctionSymbol function -> AddressValue.ofFunction(function, type);
                case null, default -> null;
            };
            case StringLiteral literal -> AddressValue.ofString(analysis.tables.stringIndices.get(literal), 0, type);
            // Reads the symbol compoundLiteral recorded for this node; only static storage gives
            // an address.
            case CompoundLiteral literal -> analysis.tables.declarations.get(literal) instanceof VariableSymbol variable
                    && variable.storageDuration() == StorageDuration.STATIC ? AddressValue.ofObject(variable, 0, type)
                    : null;
            case MemberExpression member -> {
                // The path recorded by member(); bit-fields have no byte address, so they give
                // none.
                MemberPath path = analysis.tables.members.get(member);
                if (path == null || path.member().isBitField()) {
                    yield null;
                }
                // With dot the base is the address of the containing object; with arrow it is the
                // pointer operand's own constant; e.g. a member at offset 8 of a static object s
                // gives the address of s plus 8.
                ConstantValue base = member.operator() == MemberAccessOperator.DOT
                        ? addressConstant(member.object(), type) : analyze(member.object()).constant();
                yield offsetAddress(base, path.offset(), type);
            }
            case SubscriptExpression subscript -> {
                // subscript() recorded a pointer conversion only for the operand it used as the
                // pointer, which is how i[a] is told apart from a[i] here.
                boolean arrayFirst = analysis.tables.converted.get(subscript.array()) instanceof PointerType;
                Expression pointer = arrayFirst ? subscript.array() : subscript.index();
                Expression index = arrayFirst ? subscript.index() : subscript.array();
                if (analysis.tables.converted.get(pointer) instanceof PointerType base
                        && analyze(index).constant() instanceof IntegerValue offset
                        && Conversions.hasConstantSize(base.pointee()) && base.pointee().isComplete()) {
                    // The byte offset is index times element size, e.g. element 3 of a static
                    // array with 4-byte elements sits 12 bytes past its start.
                    yield offsetAddress(analyze(pointer).constant(), offset.longValue() * layout.sizeOf(base.pointee()),
                            type);
                }
                yield null;
            }
            // &*p keeps whatever constant p itself has.
            case UnaryExpression unary when unary.operator() == UnaryOperator.DEREFERENCE ->
                    offsetAddress(analyze(unary.operand()).constant(), 0, type);
            case GenericSelection generic -> {
                Expression choice = analysis.tables.genericChoices.get(generic);
                yield choice == null ? null : addressConstant(choice, type);
            }
            default -> null;
        };
    }

    /**
     * A constant pointer moved by {@code delta} bytes. From a null pointer the result is the
     * integer address {@code delta} (as {@code offsetof} computes it).
     */
    private static @Nullable ConstantValue offsetAddress(@Nullable ConstantValue base, long delta, CType type) {
        return switch (base) {
            case AddressValue address -> address.plus(delta, type);
            // From a null pointer a zero move stays a null pointer, while a non-zero one becomes
            // the integer address, e.g. &((struct s *)0)->m with m at offset 8 gives 8 with the
            // pointer type.
            case NullPointerValue ignored -> delta == 0 ? new NullPointerValue(type) : IntegerValue.of(delta, type);
            // Integer addresses typed as pointers simply add the delta.
            case IntegerValue integer when integer.type().isPointer() ->
                    IntegerValue.of(integer.longValue() + delta, type);
            case null, default -> null;
        };
    }

    private ExpressionInfo increment(Expression expression, Expression operand, IncrementOperator operator) {
        // analyze, not value, so an array operand reaches modifiable with its array type and is
        // rejected there.
        ExpressionInfo info = analyze(operand);
        CType type = info.type().unqualified();
        String context = operator == IncrementOperator.INCREMENT ? "'++'" : "'--'";
        // The recovery type is the operand's unqualified type, and a bad operand is reported once
        // by modifiable.
        if (broken.contains(operand) || !modifiable(operand, info, context)) {
            return broken(expression, type);
        }
        if (type instanceof PointerType pointer) {
            if (!checkPointee(pointer, operand.span(), context)) {
                return broken(expression, type);
            }
        } else if (!type.isArithmetic()) {
            mismatch(operand.span(), context, Phrase.ARITHMETIC_OR_POINTER_TYPE, Analysis.spell(info.type()));
            return broken(expression, type);
        }
        // The result is never a constant and never an lvalue.
        return ExpressionInfo.rvalue(type, null);
    }

    /** Whether the operand may be assigned; reports it when not. */
    private boolean modifiable(Expression target, ExpressionInfo info, String context) {
        CType type = info.type();
        Object actual = null;
        // Anything that is not an lvalue, function designators included, is reported as a value of
        // its type.
        if (info.category() != ValueCategory.LVALUE) {
            actual = Phrase.VALUE_OF_TYPE;
        } else if (type.isArray() || type.qualifiers().isConst() || !type.isComplete() || hasConstMember(type)) {
            actual = Analysis.spell(type);
        }
        if (actual == null) {
            return true;
        }
        analysis.report(DiagnosticCode.TYPE_MISMATCH, target.span(), "context", context,
                "expected", Phrase.MODIFIABLE_LVALUE, "actual", actual, "type", Analysis.spell(type));
        return false;
    }

    private static boolean hasConstMember(CType type) {
        TagDeclaration tag = Conversions.recordTag(type);
        if (tag == null) {
            return false;
        }
        for (TagDeclaration.Member member : tag.members()) {
            // An array member is judged by its element type.
            CType memberType = member.type() instanceof ArrayType array ? array.element() : member.type();
            if (memberType.qualifiers().isConst() || hasConstMember(memberType)) {
                return true;
            }
        }
        return false;
    }

    /** Pointer arithmetic needs a pointer to a complete object type. */
    private boolean checkPointee(PointerType pointer, Span span, String context) {
        CType pointee = pointer.pointee();
        // Both incomplete pointees (such as void) and function pointees are rejected, since
        // neither has a size to step by.
        if (pointee.isComplete() && !pointee.isFunction()) {
            return true;
        }
        mismatch(span, context, Phrase.POINTER_TO_OBJECT_TYPE, Analysis.spell(pointer));
        return false;
    }

    // --------------------------------------------- Binary operators

    private ExpressionInfo binary(BinaryExpression binary) {
        BinaryOperator operator = binary.operator();
        String context = quoted(operator);
        // && and || check each operand as a scalar on its own instead of bringing both to a common
        // type.
        if (operator == BinaryOperator.LOGICAL_AND || operator == BinaryOperator.LOGICAL_OR) {
            return logical(binary, context);
        }
        Value left = value(binary.left());
        Value right = value(binary.right());
        // A broken operand was already reported, so the operator stays silent.
        if (anyBroken(binary.left(), binary.right())) {
            return broken(binary, IntegerType.INT);
        }
        CType leftType = left.type();
        CType rightType = right.type();
        boolean arithmetic = leftType.isArithmetic() && rightType.isArithmetic();
        return switch (operator) {
            case MULTIPLY, DIVIDE -> arithmetic ? usual(binary, left, right, true)
                    : operandMismatch(binary, context, Phrase.ARITHMETIC_TYPE, left, right);
            case REMAINDER, BITWISE_AND, BITWISE_XOR, BITWISE_OR -> leftType.isInteger() && rightType.isInteger()
                    ? usual(binary, left, right, true)
                    : operandMismatch(binary, context, Phrase.INTEGER_TYPE, left, right);
            case ADD, SUBTRACT -> additive(binary, context, left, right);
            // Each shift operand is promoted on its own and the result has the left operand's
            // promoted type, e.g. a char shifted by a long gives int, with the count recorded as
            // long.
            case SHIFT_LEFT, SHIFT_RIGHT -> {
                if (!leftType.isInteger() || !rightType.isInteger()) {
                    yield operandMismatch(binary, context, Phrase.INTEGER_TYPE, left, right);
                }
                CType promoted = layout.promote(leftType);
                CType count = layout.promote(rightType);
                analysis.recordConverted(binary.left(), promoted);
                analysis.recordConverted(binary.right(), count);
                yield ExpressionInfo.rvalue(promoted, fold(binary, left, promoted, right, count, promoted));
            }
            // What remains are the six relational and equality operators.
            default -> comparison(binary, context, left, right);
        };
    }

    /** Both operands to their common arithmetic type, the result of that type (or int for a comparison). */
    private ExpressionInfo usual(BinaryExpression binary, Value left, Value right, boolean resultIsCommon) {
        // Both operands are recorded with the common type; e.g. 1 + 2.0 converts 1 to double and
        // folds to the double 3.0.
        CType common = layout.usualArithmeticConversions(left.type(), right.type());
        analysis.recordConverted(binary.left(), common);
        analysis.recordConverted(binary.right(), common);
        CType result = resultIsCommon ? common : IntegerType.INT;
        return ExpressionInfo.rvalue(result, fold(binary, left, common, right, common, result));
    }

    /** The operator applied to both constants, each converted to its operand type first. */
    private @Nullable ConstantValue fold(BinaryExpression binary, Value left, CType leftType, Value right,
            CType rightType, CType result) {
        // Each constant is converted to its operand's recorded type before folding; if either is
        // missing there is no constant.
        ConstantValue a = convert(left.info().constant(), leftType);
        ConstantValue b = convert(right.info().constant(), rightType);
        return a == null || b == null ? null
                : analysis.constants.binary(binary.operator(), a, b, result, binary.span());
    }

    private ExpressionInfo additive(BinaryExpression binary, String context, Value left, Value right) {
        CType leftType = left.type();
        CType rightType = right.type();
        // The sign turns the pointer offset into a subtraction for '-'.
        int sign = binary.operator() == BinaryOperator.ADD ? 1 : -1;
        if (leftType.isArithmetic() && rightType.isArithmetic()) {
            return usual(binary, left, right, true);
        }
        if (leftType instanceof PointerType pointer && rightType.isInteger()) {
            return pointerOffset(binary, binary.left(), pointer, left, binary.right(), right, sign, context);
        }
        // integer + pointer is accepted only for addition; integer - pointer falls through to the
        // mismatch at the end.
        if (sign > 0 && rightType instanceof PointerType pointer && leftType.isInteger()) {
            return pointerOffset(binary, binary.right(), pointer, right, binary.left(), left, sign, context);
        }
        // Pointer minus pointer needs compatible pointees and a complete object pointee; the
        // result has the pointer difference type and is never folded.
        if (sign < 0 && leftType instanceof PointerType a && rightType instanceof PointerType b) {
            if (!a.pointee().unqualified().isCompatibleWith(b.pointee().unqualified())) {
                return operandMismatch(binary, context, Phrase.MATCHING_OPERANDS, left, right);
            }
            if (!checkPointee(a, binary.left().span(), context)) {
                return broken(binary, layout.pointerDifferenceType());
            }
            analysis.recordConverted(binary.left(), a);
            analysis.recordConverted(binary.right(), b);
            return ExpressionInfo.rvalue(layout.pointerDifferenceType(), null);
        }
        return operandMismatch(binary, context, Phrase.MATCHING_OPERANDS, left, right);
    }

    private ExpressionInfo pointerOffset(BinaryExpression binary, Expression pointerOperand, PointerType pointer,
            Value pointerValue, Expression indexOperand, Value indexValue, int sign, String context) {
        if (!checkPointee(pointer, pointerOperand.span(), context)) {
            return broken(binary, pointer);
        }
        // The index is promoted and recorded so lowering scales it from that type.
        CType indexType = layout.promote(indexValue.type());
        analysis.recordConverted(pointerOperand, pointer);
        analysis.recordConverted(indexOperand, indexType);
        ConstantValue constant = null;
        // Folding needs a constant index and a pointee of constant size: a static int array plus 2
        // with 4-byte int moves its address by 8, and p - 1 by -4.
        if (convert(indexValue.info().constant(), indexType) instanceof IntegerValue index
                && Conversions.hasConstantSize(pointer.pointee())) {
            constant = offsetAddress(pointerValue.info().constant(),
                    sign * index.longValue() * layout.sizeOf(pointer.pointee()), pointer);
        }
        // The result keeps the pointer operand's type, qualifiers of its pointee included.
        return ExpressionInfo.rvalue(pointer, constant);
    }

    private ExpressionInfo comparison(BinaryExpression binary, String context, Value left, Value right) {
        CType leftType = left.type();
        CType rightType = right.type();
        // Arithmetic operands take the common type, but the comparison's result is int.
        if (leftType.isArithmetic() && rightType.isArithmetic()) {
            return usual(binary, left, right, false);
        }
        boolean equality = binary.operator() == BinaryOperator.EQUAL || binary.operator() == BinaryOperator.NOT_EQUAL;
        CType leftTarget = null;
        CType rightTarget = null;
        if (leftType instanceof PointerType a && rightType instanceof PointerType b) {
            CType p = a.pointee().unqualified();
            CType q = b.pointee().unqualified();
            // Relational operators need compatible pointees; equality also allows a void pointer
            // against any non-function pointer.
            if (p.isCompatibleWith(q) || equality && (p.isVoid() && !q.isFunction() || q.isVoid() && !p.isFunction())) {
                leftTarget = leftType;
                rightTarget = rightType;
            }
        }
        // A null pointer constant compares with any pointer, a function pointer included.
        if (leftTarget == null && equality) {
            boolean leftNull = leftType instanceof NullptrType || isNullPointerConstant(left.info());
            boolean rightNull = rightType instanceof NullptrType || isNullPointerConstant(right.info());
            // The null operand is converted to the pointer side's type, e.g. in p == 0 the 0 is
            // recorded as converted to p's type.
            if ((leftType.isPointer() || leftType instanceof NullptrType) && rightNull) {
                leftTarget = leftType;
                rightTarget = leftType;
            } else if ((rightType.isPointer() || rightType instanceof NullptrType) && leftNull) {
                leftTarget = rightType;
                rightTarget = rightType;
            }
        }
        if (leftTarget == null) {
            return operandMismatch(binary, context, Phrase.MATCHING_OPERANDS, left, right);
        }
        analysis.recordConverted(binary.left(), leftTarget);
        analysis.recordConverted(binary.right(), rightTarget);
        // Both sides fold in their recorded target types and give 0 or 1 as int.
        return ExpressionInfo.rvalue(IntegerType.INT, fold(binary, left, leftTarget, right, rightTarget,
                IntegerType.INT));
    }

    /** {@code &&} and {@code ||}: scalar operands, an int result, folded as far as the left operand decides. */
    private ExpressionInfo logical(BinaryExpression binary, String context) {
        // The right operand is analysed even when the left one decides the result, so its
        // diagnostics and conversions are always recorded.
        Value left = scalar(binary.left(), context);
        Value right = scalar(binary.right(), context);
        if (anyBroken(binary.left(), binary.right())) {
            return broken(binary, IntegerType.INT);
        }
        boolean and = binary.operator() == BinaryOperator.LOGICAL_AND;
        ConstantValue first = left.info().constant();
        ConstantValue second = right.info().constant();
        Boolean result = null;
        // A left operand that decides the result folds at once: 0 && x gives 0 and 1 || x gives 1
        // even when x is not constant.
        if (first != null && first.isZero() == and) {
            result = !and;
        } else if (first != null && second != null) {
            // Otherwise both operands must be constant and the right one decides, e.g. 1 && 0
            // gives 0.
            result = !second.isZero();
        }
        return ExpressionInfo.rvalue(IntegerType.INT, result == null ? null : IntegerValue.of(result ? 1 : 0,
                IntegerType.INT));
    }

    // --------------------------------------------- Assignment, cast, conditional

    private ExpressionInfo assignmentExpression(AssignmentExpression assignment) {
        Expression target = assignment.target();
        Expression value = assignment.value();
        // The target is analysed without value conversion, because it must stay an lvalue to be
        // assigned.
        ExpressionInfo info = analyze(target);
        CType type = info.type().unqualified();
        BinaryOperator operator = assignment.operator().binaryOperator().orElse(null);
        String context = operator == null ? "'='" : "'" + spelling(operator) + "='";
        // A bad target still has its value analysed so the value's own diagnostics and tables are
        // filled.
        if (broken.contains(target) || !modifiable(target, info, context)) {
            value(value);
            return broken(assignment, type);
        }
        if (operator == null) {
            // Simple assignment uses the same rules as initialization and argument passing; the
            // result is an rvalue of the target type with no constant.
            if (!assignment(type, value, Phrase.ASSIGNMENT).valid()) {
                broken.add(assignment);
            }
            return ExpressionInfo.rvalue(type, null);
        }
        Value right = value(value);
        if (broken.contains(value)) {
            return broken(assignment, type);
        }
        CType valueType = right.type();
        CType converted = switch (operator) {
            // For += and -= on a pointer the integer value is promoted; for arithmetic targets
            // both sides take the common type.
            case ADD, SUBTRACT -> type instanceof PointerType pointer && valueType.isInteger()
                    ? (checkPointee(pointer, target.span(), context) ? layout.promote(valueType) : valueType)
                    : type.isArithmetic() && valueType.isArithmetic()
                    ? layout.usualArithmeticConversions(type, valueType) : null;
            case MULTIPLY, DIVIDE -> type.isArithmetic() && valueType.isArithmetic()
                    ? layout.usualArithmeticConversions(type, valueType) : null;
            // A shift-assignment promotes only the count; the target keeps its own type.
            case SHIFT_LEFT, SHIFT_RIGHT -> type.isInteger() && valueType.isInteger()
                    ? layout.promote(valueType) : null;
            // The remaining compound operators (%=, &=, ^=, |=) need integer operands on both
            // sides.
            default -> type.isInteger() && valueType.isInteger()
                    ? layout.usualArithmeticConversions(type, valueType) : null;
        };
        if (converted == null) {
            mismatch(assignment.span(), context, Phrase.MATCHING_OPERANDS,
                    Analysis.spell(info.type()) + " and " + Analysis.spell(right.info().type()));
            return broken(assignment, type);
        }
        // Only the right operand's conversion is recorded; the target's entry is left as it was.
        analysis.recordConverted(value, converted);
        return ExpressionInfo.rvalue(type, null);
    }

    /** A cast converts its operand's value to the named type; its result is not an lvalue. */
    private ExpressionInfo cast(CastExpression cast) {
        // Qualifiers on the named type are dropped, so the cast result is never const.
        CType target = analysis.types.resolve(cast.typeName()).unqualified();
        Value value = value(cast.operand());
        if (broken.contains(cast.operand())) {
            return broken(cast, target);
        }
        if (target.isVoid()) {
            // A cast to void discards the value: the result has no constant and no conversion of
            // the operand is recorded beyond its value conversion.
            return ExpressionInfo.rvalue(VoidType.VOID, null);
        }
        CType source = value.type();
        if (!target.isScalar()) {
            mismatch(cast.typeName().span(), "cast", Phrase.SCALAR_TYPE_OR_VOID, Analysis.spell(target));
            return broken(cast, target);
        }
        // A scalar source is required; floating and pointer types never convert into each other;
        // only nullptr converts to nullptr_t; nullptr reaches an integer type only as bool, so
        // (bool)nullptr passes while (int)nullptr is rejected.
        boolean allowed = source.isScalar()
                && !(source.isFloating() && (target.isPointer() || target instanceof NullptrType))
                && !(target.isFloating() && (source.isPointer() || source instanceof NullptrType))
                && (!(target instanceof NullptrType) || source instanceof NullptrType)
                && (!(source instanceof NullptrType) || !target.isInteger() || target.equals(IntegerType.BOOL));
        if (!allowed) {
            analysis.report(DiagnosticCode.TYPE_MISMATCH, cast.operand().span(), "context", "cast",
                    "expected", Phrase.VALUE_CONVERTIBLE_TO, "type", Analysis.spell(target),
                    "actual", Analysis.spell(value.info().type()));
            return broken(cast, target);
        }
        analysis.recordConverted(cast.operand(), target);
        // The operand's constant is converted to the target type, so casts of constants still
        // fold.
        return ExpressionInfo.rvalue(target, convert(value.info().constant(), target));
    }

    private ExpressionInfo conditional(ConditionalExpression conditional) {
        // All three operands are analysed before any check, so each one's diagnostics appear even
        // when another is broken.
        Value condition = scalar(conditional.condition(), "'?:'");
        Value first = value(conditional.thenExpression());
        Value second = value(conditional.elseExpression());
        if (anyBroken(conditional.condition(), conditional.thenExpression(), conditional.elseExpression())) {
            return broken(conditional, first.type());
        }
        CType a = first.type();
        CType b = second.type();
        CType result = null;
        // The branches try in order: arithmetic common type, two voids, compatible records or two
        // nullptrs, a composite pointer, then a pointer or nullptr against a null pointer
        // constant.
        if (a.isArithmetic() && b.isArithmetic()) {
            result = layout.usualArithmeticConversions(a, b);
        } else if (a.isVoid() && b.isVoid() || a.isRecord() && a.isCompatibleWith(b)
                || a instanceof NullptrType && b instanceof NullptrType) {
            result = a;
        } else if (a instanceof PointerType p && b instanceof PointerType q) {
            result = compositePointer(p, q);
        } else if ((a.isPointer() || a instanceof NullptrType) && isNullPointerConstant(second.info())) {
            result = a;
        } else if ((b.isPointer() || b instanceof NullptrType) && isNullPointerConstant(first.info())) {
            result = b;
        }
        if (result == null) {
            mismatch(conditional.span(), "'?:'", Phrase.MATCHING_OPERANDS,
                    Analysis.spell(first.info().type()) + " and " + Analysis.spell(second.info().type()));
            return broken(conditional, a);
        }
        analysis.recordConverted(conditional.thenExpression(), result);
        analysis.recordConverted(conditional.elseExpression(), result);
        // A constant condition selects one branch, whose constant is converted to the result type,
        // e.g. 1 ? 2 : 3.0 folds to the double 2.0; the other branch need not be constant.
        ConstantValue chosen = condition.info().constant();
        ConstantValue constant = chosen == null ? null
                : convert((chosen.isZero() ? second : first).info().constant(), result);
        return ExpressionInfo.rvalue(result, constant);
    }

    /** The type both pointer branches convert to: the qualifiers of both on a compatible or void pointee. */
    private static @Nullable CType compositePointer(PointerType p, PointerType q) {
        CType a = p.pointee();
        CType b = q.pointee();
        // Qualifiers of both pointees are combined, e.g. const int * and volatile int * give const
        // volatile int *, and int * with void * gives void *.
        Qualifiers qualifiers = a.qualifiers().union(b.qualifiers());
        if (a.isVoid() || b.isVoid()) {
            return PointerType.to(VoidType.VOID.qualified(qualifiers));
        }
        return a.unqualified().isCompatibleWith(b.unqualified())
                ? PointerType.to(a.unqualified().qualified(qualifiers)) : null;
    }

    // --------------------------------------------- Postfix expressions

    private ExpressionInfo call(CallExpression call) {
        // The callee is value-converted, so a function designator decays and a direct call and a
        // call through a pointer take the same path.
        Value callee = value(call.callee());
        FunctionType function = callee.type() instanceof PointerType pointer
                && pointer.pointee() instanceof FunctionType type ? type : null;
        if (function == null) {
            // The arguments are still analysed when the callee is not callable, so their own
            // errors are reported.
            call.arguments().forEach(this::value);
            if (!broken.contains(call.callee())) {
                mismatch(call.callee().span(), "call", Phrase.FUNCTION, Analysis.spell(callee.info().type()));
            }
            return broken(call, IntegerType.INT);
        }
        Expression bare = call.callee();
        // Parentheses around the callee are stripped so (f)(x) still reports the name f; other
        // callees are named by their type.
        while (bare instanceof ParenthesizedExpression parenthesized) {
            bare = parenthesized.expression();
        }
        String name = bare instanceof IdentifierExpression identifier ? identifier.name()
                : Analysis.spell(callee.type());
        List<FunctionType.Parameter> parameters = function.parameters();
        List<Expression> arguments = call.arguments();
        // Too few arguments is always reported; too many only when the function is not variadic;
        // checking continues either way.
        if (arguments.size() < parameters.size() || arguments.size() > parameters.size() && !function.isVariadic()) {
            analysis.report(DiagnosticCode.ARGUMENT_COUNT, call.span(), "name", name, "expected", parameters.size(),
                    "actual", arguments.size(), "variadic", function.isVariadic());
        }
        for (int i = 0; i < arguments.size(); i++) {
            Expression argument = arguments.get(i);
            if (i < parameters.size()) {
                // A named parameter's argument is converted as if by assignment and reported with
                // a 1-based index.
                assignment(parameters.get(i).type(), argument, Phrase.ARGUMENT, "index", i + 1, "name", name);
            } else {
                CType type = value(argument).type();
                // Arguments matched only by the ellipsis take the default promotions: float
                // becomes double, other floating types stay, and integers are promoted by the
                // layout.
                analysis.recordConverted(argument, type.isFloating()
                        ? (type.unqualified().equals(FloatingType.FLOAT) ? FloatingType.DOUBLE : type)
                        : layout.promote(type));
            }
        }
        // The result is an rvalue of the unqualified return type and is never folded.
        return ExpressionInfo.rvalue(function.returnType().unqualified(), null);
    }

    private ExpressionInfo subscript(SubscriptExpression subscript) {
        Value array = value(subscript.array());
        Value index = value(subscript.index());
        if (anyBroken(subscript.array(), subscript.index())) {
            return broken(subscript, IntegerType.INT);
        }
        // Whichever operand decayed to a pointer is the pointer side, so both a[i] and i[a] work.
        boolean arrayFirst = array.type().isPointer();
        Expression pointerOperand = arrayFirst ? subscript.array() : subscript.index();
        Expression indexOperand = arrayFirst ? subscript.index() : subscript.array();
        Value pointerValue = arrayFirst ? array : index;
        Value indexValue = arrayFirst ? index : array;
        if (!(pointerValue.type() instanceof PointerType pointer)) {
            mismatch(subscript.array().span(), "'[]'", Phrase.ARRAY_OR_POINTER, Analysis.spell(array.info().type()));
            return broken(subscript, IntegerType.INT);
        }
        if (!indexValue.type().isInteger()) {
            mismatch(indexOperand.span(), "'[]'", Phrase.INTEGER_TYPE, Analysis.spell(indexValue.info().type()));
            // A bad index keeps the pointee as recovery type, since the pointer side was valid.
            return broken(subscript, pointer.pointee());
        }
        if (!checkPointee(pointer, pointerOperand.span(), "'[]'")) {
            return broken(subscript, IntegerType.INT);
        }
        // The pointer side is recorded as converted to a pointer type, which addressConstant
        // relies on to tell the operands apart.
        analysis.recordConverted(pointerOperand, pointer);
        analysis.recordConverted(indexOperand, layout.promote(indexValue.type()));
        // The element is an lvalue; an element that is itself an array, as in a[i] on a
        // two-dimensional array, carries its decayed address when that is constant.
        return new ExpressionInfo(pointer.pointee(), ValueCategory.LVALUE, false,
                decayedAddress(subscript, pointer.pointee()));
    }

    /** An array inside a static object decays to an address constant. */
    private @Nullable ConstantValue decayedAddress(Expression designator, CType type) {
        // Only array types decay; any other type gets no constant here.
        return type instanceof ArrayType array ? addressConstant(designator, PointerType.to(array.element())) : null;
    }

    private ExpressionInfo member(MemberExpression member) {
        boolean arrow = member.operator() == MemberAccessOperator.ARROW;
        String context = arrow ? "'->'" : "'.'";
        Expression object = member.object();
        CType record;
        ValueCategory category;
        if (arrow) {
            // The arrow's object is value-converted and must be a pointer; the member is then
            // always an lvalue.
            PointerType pointer = pointerValue(object, context);
            if (pointer == null) {
                return broken(member, IntegerType.INT);
            }
            record = pointer.pointee();
            category = ValueCategory.LVALUE;
        } else {
            // A dot member keeps its object's category, so a member of an rvalue structure is
            // itself an rvalue.
            ExpressionInfo info = analyze(object);
            if (broken.contains(object)) {
                return broken(member, IntegerType.INT);
            }
            record = info.type();
            category = info.category();
        }
        TagDeclaration tag = Conversions.recordTag(record);
        if (tag == null) {
            mismatch(object.span(), context, Phrase.STRUCT_OR_UNION, Analysis.spell(record));
            return broken(member, IntegerType.INT);
        }
        if (!tag.isComplete()) {
            analysis.report(DiagnosticCode.INCOMPLETE_TYPE, object.span(), "type", Analysis.spell(record));
            return broken(member, IntegerType.INT);
        }
        String name = member.member().name();
        // The path is looked up with the layout so it carries the member's offset.
        MemberPath path = MemberPath.find(layout, tag, name);
        if (path == null) {
            noSuchMember(tag, member.member(), record);
            return broken(member, IntegerType.INT);
        }
        // Stored before decayedAddress runs, because addressConstant reads this entry for the same
        // node.
        analysis.tables.members.put(member, path);
        // The member inherits its object's qualifiers, e.g. any member of a const structure is
        // const.
        CType type = path.member().type().qualified(record.qualifiers());
        return new ExpressionInfo(type, category, path.member().isBitField(), decayedAddress(member, type));
    }

    // --------------------------------------------- sizeof, alignof, _Generic, compound literals

    private ExpressionInfo sizeOrAlignment(CType type, Span span, boolean size, boolean operandBroken) {
        CType sizeType = layout.sizeType();
        // Every error branch falls through with 1, so the expression still folds and later sizes
        // do not report again.
        long result = 1;
        if (operandBroken) {
            result = 1;
        } else if (type.isFunction()) {
            mismatch(span, size ? "sizeof" : "alignof", Phrase.OBJECT_TYPE, Analysis.spell(type));
        } else if (!type.isComplete() && !(!size && type.isArray())) {
            analysis.report(DiagnosticCode.INCOMPLETE_TYPE, span, "type", Analysis.spell(type));
        } else if (!size) {
            result = layout.alignmentOf(type instanceof ArrayType array ? array.element() : type);
        } else if (!Conversions.hasConstantSize(type)) {
            // A size that is not a compile-time constant yields a size-type value with no
            // constant.
            return ExpressionInfo.rvalue(sizeType, null);
        } else {
            result = layout.sizeOf(type);
        }
        return ExpressionInfo.rvalue(sizeType, IntegerValue.of(result, sizeType));
    }

    /** Chooses the association whose type is compatible with the controlling value's type. */
    private ExpressionInfo generic(GenericSelection generic) {
        Expression controlling = generic.controllingExpression();
        // The controlling expression is analysed but only its value type is compared, e.g. an
        // array operand is matched as a pointer to its element.
        CType type = Conversions.valueType(analyze(controlling).type());
        Expression chosen = null;
        Expression fallback = null;
        for (GenericAssociation association : generic.associations()) {
            // Every association's result is analysed, chosen or not, so errors in unchosen
            // branches are reported too.
            analyze(association.result());
            if (association.typeName() == null) {
                fallback = association.result();
                continue;
            }
            CType candidate = analysis.types.resolve(association.typeName());
            // Association types that are incomplete, function or variably modified are reported
            // and never chosen.
            if (!candidate.isComplete() || candidate.isFunction() || Conversions.isVariablyModified(candidate)) {
                mismatch(association.typeName().span(), "_Generic", Phrase.OBJECT_TYPE, Analysis.spell(candidate));
            } else if (chosen == null && type.isCompatibleWith(candidate)) {
                chosen = association.result();
            }
        }
        chosen = chosen != null ? chosen : fallback;
        if (chosen == null) {
            if (!broken.contains(controlling)) {
                mismatch(controlling.span(), "_Generic", Phrase.GENERIC_ASSOCIATION, Analysis.spell(type));
            }
            return broken(generic, IntegerType.INT);
        }
        // Recorded before inherit so markAddressTaken and addressConstant can follow the selection
        // to the chosen expression.
        analysis.tables.genericChoices.put(generic, chosen);
        return inherit(generic, chosen);
    }

    /** An unnamed object: static at file scope or with {@code static}, automatic in a block. */
    private ExpressionInfo compoundLiteral(CompoundLiteral literal) {
        CType type = analysis.types.resolve(literal.typeName());
        // Outside any function body the literal always has static storage; static or thread_local
        // inside a block still require the static specifier, since thread storage is chosen only
        // when the object is already static.
        boolean isStatic = !analysis.inFunction();
        boolean constexpr = false;
        boolean threadLocal = false;
        for (StorageClassSpecifier specifier : literal.storageClassSpecifiers()) {
            isStatic |= specifier.storageClass() == StorageClass.STATIC;
            constexpr |= specifier.storageClass() == StorageClass.CONSTEXPR;
            threadLocal |= specifier.storageClass() == StorageClass.THREAD_LOCAL;
        }
        StorageDuration storage = !isStatic ? StorageDuration.AUTOMATIC
                : threadLocal ? StorageDuration.THREAD : StorageDuration.STATIC;
        if (constexpr) {
            // A constexpr literal's type becomes const before the symbol and initializer are
            // built.
            type = type.qualified(Qualifiers.CONST);
        }
        // The object is an unnamed, defined variable with no linkage and no attributes.
        VariableSymbol symbol = analysis.newVariable("", type, storage, Linkage.NONE, literal.span(), true, constexpr,
                false, Set.of());
        Initialization initialization = analysis.initializers.analyze(type, literal.initializer(),
                isStatic || constexpr, constexpr, literal.span());
        // The initializer can complete the type, e.g. an array of unknown size initialised with
        // three elements gets three elements.
        symbol.completeType(initialization.type());
        analysis.tables.initializations.put(literal, initialization);
        // addressConstant reads this entry to give a static compound literal an address.
        analysis.tables.declarations.put(literal, symbol);
        // Only a static array gets the address of its first element as constant; thread and
        // automatic storage get none.
        ConstantValue constant = initialization.type() instanceof ArrayType array
                && storage == StorageDuration.STATIC ? AddressValue.ofObject(symbol, 0, PointerType.to(array.element()))
                : null;
        return new ExpressionInfo(initialization.type(), ValueCategory.LVALUE, false, constant);
    }

    // --------------------------------------------- Operator spellings

    private static String quoted(UnaryOperator operator) {
        // The quoted spellings name the operator in diagnostics.
        return switch (operator) {
            case ADDRESS_OF -> "'&'";
            case DEREFERENCE -> "'*'";
            case PLUS -> "'+'";
            case MINUS -> "'-'";
            case BITWISE_NOT -> "'~'";
            case LOGICAL_NOT -> "'!'";
        };
    }

    private static String quoted(BinaryOperator operator) {
        return "'" + spelling(operator) + "'";
    }

    /**
     * Unquoted, so compound assignment can build contexts such as '+=' from it.
     */
    private static String spelling(BinaryOperator operator) {
        return switch (operator) {
            case MULTIPLY -> "*";
            case DIVIDE -> "/";
            case REMAINDER -> "%";
            case ADD -> "+";
            case SUBTRACT -> "-";
            case SHIFT_LEFT -> "<<";
            case SHIFT_RIGHT -> ">>";
            case LESS -> "<";
            case GREATER -> ">";
            case LESS_EQUAL -> "<=";
            case GREATER_EQUAL -> ">=";
            case EQUAL -> "==";
            case NOT_EQUAL -> "!=";
            case BITWISE_AND -> "&";
            case BITWISE_XOR -> "^";
            case BITWISE_OR -> "|";
            case LOGICAL_AND -> "&&";
            case LOGICAL_OR -> "||";
        };
    }
}

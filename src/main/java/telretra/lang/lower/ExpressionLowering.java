/*
 * Turns C expression trees, already typed and folded by the semantic model, into instructions on
 * the enclosing function's IR builder. The package-level entry points value, condition, discard,
 * address, aggregate and initializeMemory dispatch on the syntax form to private helpers, which
 * call back into each other recursively. Scalar results travel as Val pairs of a register and the
 * C type it holds, and the register -1 stands for no value. Lvalues become places, either a
 * register or an address plus a byte offset, so load, store and addressOf handle variables,
 * dereferences, subscripts and members the same way. Short-circuit operators, conditionals, traps
 * and noreturn calls create blocks, terminate the current block and switch the builder, so each
 * helper emits into whichever block is current when it is called.
 */
package telretra.lang.lower;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AlignofExpression;
import telretra.lang.ast.AssignmentExpression;
import telretra.lang.ast.BinaryExpression;
import telretra.lang.ast.BinaryOperator;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.CastExpression;
import telretra.lang.ast.CommaExpression;
import telretra.lang.ast.CompoundLiteral;
import telretra.lang.ast.ConditionalExpression;
import telretra.lang.ast.Constant;
import telretra.lang.ast.Expression;
import telretra.lang.ast.GenericSelection;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IncrementOperator;
import telretra.lang.ast.MemberAccessOperator;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.PostfixIncrementExpression;
import telretra.lang.ast.PrefixIncrementExpression;
import telretra.lang.ast.SizeofExpression;
import telretra.lang.ast.SizeofTypeExpression;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.SubscriptExpression;
import telretra.lang.ast.UnaryExpression;
import telretra.lang.ast.UnaryOperator;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.Phrase;
import telretra.lang.ir.IrBinaryOp;
import telretra.lang.ir.IrConversion;
import telretra.lang.ir.IrFunctionBuilder;
import telretra.lang.ir.IrInstruction;
import telretra.lang.ir.IrMemoryType;
import telretra.lang.ir.IrTerminator;
import telretra.lang.ir.IrType;
import telretra.lang.ir.IrUnaryOp;
import telretra.lang.sema.AddressValue;
import telretra.lang.sema.ConstantValue;
import telretra.lang.sema.FloatingValue;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.InitialValue;
import telretra.lang.sema.InitialWrite;
import telretra.lang.sema.Initialization;
import telretra.lang.sema.IntegerValue;
import telretra.lang.sema.MemberPath;
import telretra.lang.sema.NullPointerValue;
import telretra.lang.sema.SemanticModel;
import telretra.lang.sema.Symbol;
import telretra.lang.sema.VariableSymbol;
import telretra.lang.source.Span;
import telretra.lang.types.ArrayType;
import telretra.lang.types.CType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.IntegerType;
import telretra.lang.types.NullptrType;
import telretra.lang.types.PointerType;
import telretra.lang.types.VoidType;

/**
 * Lowering of expressions to SIR.
 *
 * <p>A value yields a virtual-register handle for its converted value. An
 * aggregate expression is materialized in memory instead; {@link #aggregate}
 * yields the memory address. Lvalues yield a {@link Place}, and arrays,
 * functions and aggregates decay to addresses.
 *
 * <p>A variadic call spills its extra arguments to eight-byte slots in an
 * anonymous local and appends the slot count and the local's address as
 * trailing arguments.
 */
final class ExpressionLowering {

    /**
     * The converted result of one expression: a virtual-register handle, or a
     * memory address for an aggregate, and the type the register represents.
     */
    private record Val(int register, CType type) {}

    /**
     * These fields alias the owning FunctionLowering's state, which is read once at construction.
     * Instructions emitted here go to the same function builder, and temporaries come from the
     * same numbering as the rest of that function's lowering.
     */
    private final FunctionLowering function;
    private final ModuleLowering module;
    private final SemanticModel model;
    private final Representation representation;
    private final IrFunctionBuilder fn;
    private final ScalarConversions conversions;
    // The anonymous local holding each compound literal's storage.
    private final IdentityHashMap<CompoundLiteral, Integer> literalLocals = new IdentityHashMap<>();

    /**
     * Builds its own ScalarConversions over the same function, so conversion instructions also
     * land in the shared builder. The function's builder, model and representation must already be
     * set, because they are copied into fields here.
     */
    ExpressionLowering(FunctionLowering function) {
        this.function = function;
        this.module = function.module;
        this.model = function.model;
        this.representation = function.representation;
        this.fn = function.fn;
        this.conversions = new ScalarConversions(function);
    }

    /**
     * Lowers {@code expression} for its value, converted to its converted type,
     * yielding the register holding the converted value.
     */
    int value(Expression expression) {
        // The converted type picks the path. A void type yields -1, a record yields its storage
        // address with no conversion, and any other type is lowered raw and then converted. For
        // example, a char variable whose converted type is int loads as char and is then converted
        // to int.
        CType target = model.convertedType(expression).unqualified();
        if (target.isVoid()) {
            evaluateVoid(expression);
            return -1;
        }
        if (target.isRecord()) {
            return aggregate(expression);
        }
        // rvalue reports the type its register actually holds, which can differ from target, for
        // example before promotion. convert bridges the two types and emits nothing extra only
        // when that helper decides no change is needed.
        Val raw = rvalue(expression);
        return conversions.convert(raw.register(), raw.type(), target, expression.span());
    }

    /**
     * Lowers {@code expression} as a controlling condition, yielding the register
     * holding a truth integer. A floating-point condition compares against zero;
     * integer and pointer conditions pass through.
     */
    int condition(Expression expression) {
        int register = value(expression);
        CType type = model.convertedType(expression).unqualified();
        // Non-floating conditions return the value register without normalizing it to 0 or 1. A
        // caller that needs strict truth values must normalize it itself, as logical does for its
        // right operand with nonZero.
        if (!type.isFloating()) {
            return register;
        }
        // Compares with NE against a zero constant of the same register type. So 0.5 gives 1, and
        // -0.0 compares equal to zero under IEEE rules and gives 0.
        IrType irType = representation.registerType(type);
        int zero = function.temporary();
        fn.emit(new IrInstruction.Const(zero, irType, 0, expression.span()));
        int result = function.temporary();
        fn.emit(new IrInstruction.Binary(
                result, IrBinaryOp.NE, irType, register, zero, expression.span()));
        return result;
    }

    /**
     * Lowers {@code expression} for its side effects and discards its result,
     * whether void, aggregate or scalar.
     */
    void discard(Expression expression) {
        // Dispatches on the written type from typeOf, so void and record expressions are routed
        // before value's conversion step. A scalar result is still computed and converted, but its
        // register is then left unused.
        CType type = model.typeOf(expression).unqualified();
        if (type.isVoid()) {
            evaluateVoid(expression);
        } else if (type.isRecord()) {
            aggregate(expression);
        } else {
            value(expression);
        }
    }

    /** Evaluates a void-typed expression's side effects, producing no value. */
    private void evaluateVoid(Expression expression) {
        // Handles only the forms that can carry void type. Any other shape reaching here throws.
        // The results of the conditional and call helpers are ignored, since for void they hold
        // register -1.
        switch (expression) {
            case ParenthesizedExpression parenthesized -> evaluateVoid(parenthesized.expression());
            case CommaExpression comma -> {
                discard(comma.left());
                discard(comma.right());
            }
            // A cast to void evaluates its operand for side effects through discard, which again
            // picks the void, record or scalar path from the operand's own type.
            case CastExpression cast -> discard(cast.operand());
            case ConditionalExpression conditional -> conditional(conditional);
            case CallExpression call -> call(call);
            case GenericSelection generic -> discard(model.genericChoiceOf(generic));
            case UnaryExpression unary when unary.operator() == UnaryOperator.DEREFERENCE ->
                    // Dereferencing a void pointer evaluates only the pointer.
                    value(unary.operand());
            default -> throw new IllegalStateException("Unexpected void expression " + expression);
        }
    }

    /**
     * Lowers {@code expression} for the address of the entity it designates,
     * yielding the address register. A function designator yields its function
     * address.
     */
    int address(Expression expression) {
        // Function designators are checked before place because place accepts only identifiers
        // bound to variables and throws "Not an object" for a function name. Stripping parentheses
        // and generic selections first means (f) and a generic that selects f also count as
        // designators.
        Expression bare = unparen(expression);
        if (bare instanceof IdentifierExpression identifier
                && model.symbolOf(identifier).orElse(null) instanceof FunctionSymbol callee) {
            return functionAddress(callee, expression.span());
        }
        // Every other form becomes a place and then its address. A register-resident place throws
        // inside addressOf, so this works only for objects living in memory.
        return addressOf(place(expression), expression.span());
    }

    /**
     * Lowers {@code expression} for an aggregate result, yielding the address of
     * the aggregate's storage. Calls, assignments and conditionals yield the
     * address they produce; other forms delegate to {@link #address}.
     */
    int aggregate(Expression expression) {
        // Calls, assignments and conditionals produce a fresh aggregate with no lvalue storage of
        // their own, so they are handled directly. A comma discards its left operand before
        // lowering the right, which keeps source evaluation order.
        return switch (expression) {
            case ParenthesizedExpression parenthesized -> aggregate(parenthesized.expression());
            case CallExpression call -> call(call).register();
            case AssignmentExpression assignment -> assignment(assignment).register();
            case ConditionalExpression conditional -> conditional(conditional).register();
            case CommaExpression comma -> {
                discard(comma.left());
                yield aggregate(comma.right());
            }
            case GenericSelection generic -> aggregate(model.genericChoiceOf(generic));
            // Identifiers, dereferences, members, subscripts, string and compound literals reach
            // address through this default arm. They yield the address of their place, or throw
            // for an object that lives only in a register.
            default -> address(expression);
        };
    }

    private Val rvalue(Expression expression) {
        // The type here is after decay and lvalue conversion. It is used only to decide whether a
        // folded constant may be materialized.
        CType type = valueTypeOf(expression);
        // A constant expression uses its folded value; no operand is evaluated.
        Optional<ConstantValue> constant = model.constantValue(expression);
        // Records are excluded even when the model has a folded value. A register constant cannot
        // stand for aggregate storage, so a record falls through to the storage-based arms below.
        if (constant.isPresent() && !type.isRecord()) {
            return materialize(constant.get(), expression.span());
        }
        return switch (expression) {
            case IdentifierExpression identifier -> identifier(identifier, expression.span());
            case ParenthesizedExpression parenthesized -> rvalue(parenthesized.expression());
            // Literal constants, sizeof and alignof have no run-time evaluation here. Reaching
            // these arms means the model gave no folded value for them, and lowering stops with an
            // exception.
            case Constant literal -> throw new IllegalStateException(
                    "Constant without a folded value: " + literal);
            // A string literal is an array lvalue in the string pool, so fromPlace yields the
            // decayed address of the pooled constant rather than loading any bytes.
            case StringLiteral literal ->
                    fromPlace(place(literal), literal, literal.span());
            case UnaryExpression unary -> unary(unary);
            case PrefixIncrementExpression prefix ->
                    increment(prefix.operand(), prefix.operator(), true, prefix.span());
            case PostfixIncrementExpression postfix -> increment(
                    postfix.operand(), postfix.operator(), false, postfix.span());
            case BinaryExpression binary -> binary(binary);
            case AssignmentExpression assignment -> assignment(assignment);
            case CastExpression cast -> cast(cast);
            case ConditionalExpression conditional -> conditional(conditional);
            // The left operand is evaluated only for side effects. The comma's value is entirely
            // the right operand's rvalue, including its reported type.
            case CommaExpression comma -> {
                discard(comma.left());
                yield rvalue(comma.right());
            }
            case CallExpression call -> call(call);
            // Subscripts and members go through place. A scalar element is loaded from its
            // computed address, and an array or record element decays to that address instead.
            case SubscriptExpression subscript ->
                    fromPlace(place(subscript), subscript, subscript.span());
            case MemberExpression member ->
                    fromPlace(place(member), member, member.span());
            case SizeofExpression sizeof -> throw new IllegalStateException(
                    "sizeof without a constant value: " + sizeof);
            case SizeofTypeExpression sizeof -> throw new IllegalStateException(
                    "sizeof without a constant value: " + sizeof);
            case AlignofExpression alignof -> throw new IllegalStateException(
                    "alignof without a constant value: " + alignof);
            case GenericSelection generic -> rvalue(model.genericChoiceOf(generic));
            case CompoundLiteral literal -> fromPlace(place(literal), literal, literal.span());
        };
    }

    /**
     * The converted type of {@code expression}: lvalue conversion plus array and
     * function decay.
     */
    private CType valueTypeOf(Expression expression) {
        // Reads the written type from the model and applies valueType, so callers see the type a
        // value of this expression actually has once it is in a register.
        return valueType(model.typeOf(expression));
    }

    /** Lvalue conversion plus array and function decay, on a type directly. */
    private static CType valueType(CType type) {
        // For example, int[3] becomes pointer to int, a function type becomes pointer to that
        // function type, and const int becomes int. Only the default arm strips qualifiers.
        return switch (type) {
            case ArrayType array -> PointerType.to(array.element());
            case FunctionType functionType -> PointerType.to(functionType);
            default -> type.unqualified();
        };
    }

    /** Strips outer parentheses and resolved generic selections. */
    private Expression unparen(Expression expression) {
        // Strips layers in any mix and depth. For example, a parenthesized generic selection whose
        // chosen expression is itself parenthesized is unwrapped to the inner expression in three
        // steps.
        Expression current = expression;
        while (true) {
            if (current instanceof ParenthesizedExpression parenthesized) {
                current = parenthesized.expression();
            } else if (current instanceof GenericSelection generic) {
                current = model.genericChoiceOf(generic);
            } else {
                return current;
            }
        }
    }

    /** Materializes a folded constant value as a {@code const} instruction. */
    private Val materialize(ConstantValue constant, Span span) {
        // One temporary is allocated up front and used by every case, either as the constant's
        // destination or as the base of an address before any offset is added.
        int result = function.temporary();
        switch (constant) {
            case IntegerValue integer -> {
                CType type = integer.type().unqualified();
                IrType irType = representation.registerType(type);
                // An i32-shaped constant is stored sign-extended to 64 bits.
                long bits = irType == IrType.I32 ? (int) integer.longValue() : integer.longValue();
                // An I32 register type keeps only the low 32 bits, sign-extended. For example, an
                // unsigned int constant 4294967295 narrows to int -1, so the constant carries the
                // bits of -1. An I64 register keeps the long value unchanged.
                fn.emit(new IrInstruction.Const(result, irType, bits, span));
                return new Val(result, type);
            }
            case FloatingValue floating -> {
                CType type = floating.type().unqualified();
                // A single-precision type emits an f32 constant rounded from the stored double
                // value. Any other floating type emits the double as an f64 constant.
                if (ScalarConversions.isSingle(type)) {
                    fn.emit(IrInstruction.Const.f32(result, (float) floating.value(), span));
                } else {
                    fn.emit(IrInstruction.Const.f64(result, floating.value(), span));
                }
                return new Val(result, type);
            }
            case NullPointerValue nullPointer -> {
                // A null pointer constant is an i64 zero, typed with the null constant's own type,
                // so nullptr and a null pointer to a specific type differ only in the Val type.
                fn.emit(IrInstruction.Const.i64(result, 0, span));
                return new Val(result, nullPointer.type().unqualified());
            }
            case AddressValue address -> {
                Symbol symbol = address.symbol();
                // The address kind chooses the base instruction: a global's index, a string pool
                // index, or a function address index. The symbol is required only for the global
                // and function kinds, and a missing one throws.
                switch (address.kind()) {
                    case GLOBAL -> fn.emit(new IrInstruction.GlobalAddress(
                            result, module.globalIndex((VariableSymbol) requireSymbol(symbol)), span));
                    case STRING_CONSTANT -> fn.emit(new IrInstruction.StringAddress(
                            result, address.stringConstantIndex(), span));
                    case FUNCTION -> fn.emit(new IrInstruction.FunctionAddress(
                            result, module.functionAddressIndex((FunctionSymbol) requireSymbol(symbol), span),
                            span));
                }
                // For a folded address such as the third element of an int array, with offset 12,
                // the base address is emitted and 12 is added by offsetBy. An offset of zero
                // reuses the base register directly.
                int located = result;
                if (address.offset() != 0) {
                    located = offsetBy(result, address.offset(), span);
                }
                return new Val(located, address.type().unqualified());
            }
        }
    }

    /** The symbol of a materialized address constant. */
    private static Symbol requireSymbol(@Nullable Symbol symbol) {
        // Throws rather than passing null on to the global or function index lookup.
        if (symbol == null) {
            throw new IllegalStateException("Address constant without a symbol");
        }
        return symbol;
    }

    private Val identifier(IdentifierExpression identifier, Span span) {
        // A variable resolves to the place of its home. For a register home, the load returns the
        // variable's register itself, so reading such a variable emits no instruction.
        Symbol symbol = model.symbolOf(identifier).orElse(null);
        return switch (symbol) {
            case VariableSymbol variable ->
                    fromPlace(placeOf(function.homeOf(variable), span), identifier, span);
            // A function name used as a value is its address, typed as a pointer to the function's
            // type, which matches what valueType gives a function type.
            case FunctionSymbol callee -> new Val(
                    functionAddress(callee, span), PointerType.to(callee.type()));
            // The null case is reached when the model resolved no symbol for the identifier.
            case null -> throw new IllegalStateException(
                    "Unresolved identifier " + identifier.name());
            default -> throw new IllegalStateException("Identifier without a value: " + symbol);
        };
    }

    /** The address of a function, as an integer handle. */
    private int functionAddress(FunctionSymbol callee, Span span) {
        // Emits a fresh FunctionAddress each time with a new temporary. Nothing is cached between
        // uses of the same function.
        int result = function.temporary();
        fn.emit(new IrInstruction.FunctionAddress(
                result, module.functionAddressIndex(callee, span), span));
        return result;
    }

    /**
     * The converted value of the object at {@code place}: a scalar loads; an
     * array, function or aggregate decays to its address.
     */
    private Val fromPlace(Place place, Expression expression, Span span) {
        // Decides on the written type before decay. For example, an int member is loaded, while a
        // struct or array member yields its address, typed with valueType of the written type.
        CType written = model.typeOf(expression).unqualified();
        if (written.isArray() || written.isRecord() || written.isFunction()) {
            return new Val(addressOf(place, span), valueType(written));
        }
        return new Val(load(place, span), written);
    }

    /** The place of an lvalue expression. */
    private Place place(Expression expression) {
        Span span = expression.span();
        return switch (expression) {
            case IdentifierExpression identifier -> {
                // Only variables have places. A function or other symbol under this identifier
                // throws, which is why address checks for function designators first.
                if (model.symbolOf(identifier).orElse(null) instanceof VariableSymbol variable) {
                    yield placeOf(function.homeOf(variable), span);
                }
                throw new IllegalStateException("Not an object: " + identifier.name());
            }
            case ParenthesizedExpression parenthesized -> place(parenthesized.expression());
            // A dereference's place is the pointer operand's value at offset 0, typed as the
            // pointee from typeOf of the unary expression. No load happens until a caller reads
            // the place.
            case UnaryExpression unary when unary.operator() == UnaryOperator.DEREFERENCE ->
                    new Place.InMemory(value(unary.operand()), 0, model.typeOf(unary).unqualified());
            case SubscriptExpression subscript -> new Place.InMemory(
                    elementAddress(subscript), 0, model.typeOf(subscript).unqualified());
            case MemberExpression member -> memberPlace(member);
            case StringLiteral literal -> {
                int address = function.temporary();
                // Each lowering of the same literal emits a fresh StringAddress for its pool
                // index, and the place is typed with the literal's array type.
                fn.emit(new IrInstruction.StringAddress(address, model.stringConstantIndexOf(literal), span));
                yield new Place.InMemory(address, 0, model.typeOf(literal).unqualified());
            }
            case CompoundLiteral literal ->
                    new Place.InMemory(compoundLiteral(literal), 0, model.typeOf(literal).unqualified());
            case GenericSelection generic -> place(model.genericChoiceOf(generic));
            // Aggregate-valued calls, assignments, conditionals and commas become memory places at
            // their result address. This lets member access on a call result, or on an assigned
            // struct, reach member offsets through memberPlace.
            case CallExpression call -> aggregatePlace(call);
            case AssignmentExpression assignment -> aggregatePlace(assignment);
            case ConditionalExpression conditional -> aggregatePlace(conditional);
            case CommaExpression comma -> aggregatePlace(comma);
            default -> throw new IllegalStateException("Not an lvalue: " + expression);
        };
    }

    /**
     * The place of an aggregate-valued expression: the address returned by
     * {@link #aggregate} (a call result, an aggregate-valued assignment or
     * conditional), in memory.
     */
    private Place aggregatePlace(Expression expression) {
        // Only record-typed forms qualify here. A scalar call or assignment result is not an
        // lvalue and throws.
        CType type = model.typeOf(expression).unqualified();
        if (!type.isRecord()) {
            throw new IllegalStateException("Not an lvalue: " + expression);
        }
        return new Place.InMemory(aggregate(expression), 0, type);
    }

    /**
     * Register homes stay register places. Frame and global homes emit an address instruction on
     * every use, so repeated uses of a variable in memory recompute its address each time.
     */
    private Place placeOf(Home home, Span span) {
        return switch (home) {
            case Home.InRegister register ->
                    new Place.InRegister(register.register(), register.type());
            case Home.InFrame frame -> {
                int address = function.temporary();
                fn.emit(new IrInstruction.LocalAddress(address, frame.local(), span));
                yield new Place.InMemory(address, 0, frame.type());
            }
            case Home.InGlobal global -> {
                int address = function.temporary();
                fn.emit(new IrInstruction.GlobalAddress(address, global.global(), span));
                yield new Place.InMemory(address, 0, global.type());
            }
        };
    }

    /** The address of a memory place, as an integer handle. */
    private int addressOf(Place place, Span span) {
        return switch (place) {
            // A zero offset returns the place's address register as is. An offset of 8, for
            // example, emits a constant and an add through offsetBy.
            case Place.InMemory memory -> memory.offset() == 0
                    ? memory.address()
                    : offsetBy(memory.address(), memory.offset(), span);
            // Throws, so callers may ask only for the address of memory places.
            case Place.InRegister register ->
                    throw new IllegalStateException("Address of a register-resident object");
        };
    }

    /** Loads the value stored at a place; a register place reads the register itself. */
    private int load(Place place, Span span) {
        return switch (place) {
            // Returns the variable's own register without copying it. A later store to the same
            // place redefines that register, which is why increment snapshots the old value.
            case Place.InRegister register -> register.register();
            case Place.InMemory memory -> {
                CType type = memory.type();
                int result = function.temporary();
                // The memory type and the signedness of narrow loads both come from representation
                // for the C type. The place's byte offset is folded into the load instead of being
                // added separately.
                fn.emit(new IrInstruction.Load(result, representation.memoryType(type),
                        representation.loadsSigned(type), memory.address(), memory.offset(), span));
                yield result;
            }
        };
    }

    /** Stores a register value to a place. */
    private void store(Place place, int value, Span span) {
        switch (place) {
            // A register place is assigned by moving into the variable's own register, using the
            // register type of the variable's C type.
            case Place.InRegister register ->
                    fn.emit(new IrInstruction.Move(
                            register.register(), representation.registerType(register.type()),
                            value, span));
            // The store folds the place's offset into the instruction and uses the memory type of
            // the place's C type.
            case Place.InMemory memory -> fn.emit(new IrInstruction.Store(
                    representation.memoryType(memory.type()), memory.address(), value,
                    memory.offset(), span));
        }
    }

    /**
     * The address of an array subscript. Either operand may be the pointer; the
     * other is the index, scaled by the element size and added to it.
     */
    private int elementAddress(SubscriptExpression subscript) {
        // Uses converted types, so an array operand counts as a pointer after decay. When the
        // array side is not a pointer, the operands swap, which handles the index-first form. For
        // int a[5], a[2] has pointer a, index 2 and size 4, giving a plus 8.
        boolean arrayIsPointer = model.convertedType(subscript.array()).unqualified().isPointer();
        Expression pointerExpression = arrayIsPointer ? subscript.array() : subscript.index();
        Expression indexExpression = arrayIsPointer ? subscript.index() : subscript.array();
        // The pointer side is evaluated before the index side, whichever of the two was written
        // first.
        int pointer = value(pointerExpression);
        int index = value(indexExpression);
        CType indexType = model.convertedType(indexExpression);
        // The subscript expression's own type is the element type, so its size is the scaling
        // factor for the index.
        long elementSize = representation.sizeOf(model.typeOf(subscript));
        return pointerOffset(pointer, index, indexType, elementSize, 1, subscript.span());
    }

    private Place memberPlace(MemberExpression member) {
        // The member's byte offset comes from the model's path. Math.toIntExact throws
        // ArithmeticException if that offset does not fit in an int.
        MemberPath path = model.memberOf(member);
        CType type = model.typeOf(member).unqualified();
        int offset = Math.toIntExact(path.offset());
        // For arrow access, the object's value is the struct pointer, and the member offset is
        // applied to that pointer.
        if (member.operator() == MemberAccessOperator.ARROW) {
            return new Place.InMemory(value(member.object()), offset, type);
        }
        // For dot access, the code recurses into the object's place and adds offsets. For example,
        // s.a.b with a at 8 and b at 4 becomes s's address with offset 12, using a single address
        // computation.
        Place object = place(member.object());
        if (object instanceof Place.InMemory memory) {
            return new Place.InMemory(memory.address(), memory.offset() + offset, type);
        }
        throw new IllegalStateException("Member access on a register-resident object");
    }

    /**
     * A compound literal's address. Static storage is a direct reference to the
     * module global; automatic storage is an anonymous local initialized at the
     * literal's position.
     */
    private int compoundLiteral(CompoundLiteral literal) {
        Span span = literal.span();
        // A compound literal with static storage refers directly to its module global. No
        // initialization is emitted at this point.
        Symbol symbol = model.symbolOf(literal).orElse(null);
        if (symbol instanceof VariableSymbol variable && variable.hasStaticStorage()) {
            int address = function.temporary();
            fn.emit(new IrInstruction.GlobalAddress(address, module.globalIndex(variable), span));
            return address;
        }
        // An automatic compound literal must have an initialization from the model, otherwise
        // lowering throws.
        Initialization initialization = model.initializationOf(literal).orElseThrow(
                () -> new IllegalStateException("Compound literal without initializer"));
        // Lowering the same literal node more than once reuses one frame local rather than adding
        // another. The initialization below still runs on each lowering.
        Integer local = literalLocals.get(literal);
        if (local == null) {
            CType type = initialization.type();
            // The local's size comes from the initialization and its alignment from the
            // representation of the literal's type.
            local = function.addTemporaryLocal(
                    "literal", type, initialization.size(), representation.alignmentOf(type));
            literalLocals.put(literal, local);
        }
        int address = function.temporary();
        fn.emit(new IrInstruction.LocalAddress(address, local, span));
        // The contents are written each time this code runs, so the literal is re-initialized at
        // its position in the code.
        initializeMemory(address, initialization, span);
        return address;
    }

    /**
     * Initializes the memory at {@code address} per {@code initialization}: a
     * zero-filled initialization first fills the whole extent with zeros, then
     * the in-order writes store at their offsets.
     */
    void initializeMemory(int address, Initialization initialization, Span span) {
        // Math.toIntExact throws ArithmeticException if the extent does not fit in an int.
        int size = Math.toIntExact(initialization.size());
        // The value -1 means no zero register exists yet. When one is created here, it is passed
        // to each write so string writes can reuse it.
        int zero = -1;
        // A zero-filled initialization with size 0 emits nothing here.
        if (initialization.zeroFilled() && size > 0) {
            zero = function.temporary();
            fn.emit(IrInstruction.Const.i32(zero, 0, span));
            fn.emit(new IrInstruction.MemoryFill(address, zero, size, span));
        }
        // Writes are emitted in their listed order, so a later write overwrites any earlier bytes
        // it overlaps.
        for (InitialWrite write : initialization.writes()) {
            // Temporaries made for one write are released after it, so a long initializer does not
            // grow the temporary count. The zero register was allocated before the mark and
            // survives, but a zero created inside initialWrite does not carry over to the next
            // write.
            int mark = function.temporaryMark();
            initialWrite(address, initialization, write, zero, span);
            function.releaseTemporaries(mark);
        }
    }

    private void initialWrite(
            int address, Initialization initialization, InitialWrite write, int zeroIn, Span span) {
        int zero = zeroIn;
        // Math.toIntExact throws ArithmeticException if the write offset does not fit in an int.
        int offset = Math.toIntExact(write.offset());
        CType type = write.type().unqualified();
        switch (write.value()) {
            case InitialValue.StringValue string -> {
                // bytes is copiedUnits times the unit size. For example, 3 copied units with a
                // 4-byte unit copy 12 bytes.
                int unit = StaticData.unitSize(string.literal().prefix());
                int bytes = Math.toIntExact(string.copiedUnits() * unit);
                // A zero offset writes directly at address. Otherwise one add computes the target,
                // and both the fill and the copy use it.
                int target = offset == 0 ? address : offsetBy(address, offset, span);
                // A char array longer than its string zero-fills the remainder;
                // a zero-filled object already covers it.
                if (!initialization.zeroFilled() && bytes < write.size()) {
                    // A zero register is created only when none was passed in. For example, a
                    // 10-byte write that copies 4 bytes fills all 10 bytes first and then copies
                    // 4. The fill must come first or it would erase the copied bytes.
                    if (zero == -1) {
                        zero = function.temporary();
                        fn.emit(IrInstruction.Const.i32(zero, 0, span));
                    }
                    fn.emit(new IrInstruction.MemoryFill(
                            target, zero, Math.toIntExact(write.size()), span));
                }
                // When no bytes are copied, no string address or copy is emitted, and any needed
                // zeros come only from the fill.
                if (bytes > 0) {
                    int source = function.temporary();
                    // The literal is found by its position in the model's string pool. A literal
                    // missing from the pool throws.
                    int index = model.stringConstants().indexOf(string.literal());
                    if (index < 0) {
                        throw new IllegalStateException("String initializer not in the pool");
                    }
                    fn.emit(new IrInstruction.StringAddress(source, index, span));
                    fn.emit(new IrInstruction.MemoryCopy(target, source, bytes, span));
                }
            }
            case InitialValue.ExpressionValue expression -> {
                Span at = expression.expression().span();
                // A record member is copied from its aggregate source, write.size bytes long, to
                // the target address.
                if (type.isRecord()) {
                    int source = aggregate(expression.expression());
                    int target = offset == 0 ? address : offsetBy(address, offset, at);
                    fn.emit(new IrInstruction.MemoryCopy(
                            target, source, Math.toIntExact(write.size()), at));
                } else {
                    // A scalar is lowered to its converted type and stored with the write type's
                    // memory type. The offset is folded into the store instead of using an add.
                    int result = value(expression.expression());
                    fn.emit(new IrInstruction.Store(
                            representation.memoryType(type), address, result, offset, at));
                }
            }
        }
    }

    private Val unary(UnaryExpression unary) {
        Span span = unary.span();
        Expression operand = unary.operand();
        return switch (unary.operator()) {
            // Taking an address emits only what address needs. The Val is typed with the pointer
            // type from valueTypeOf.
            case ADDRESS_OF -> new Val(address(operand), valueTypeOf(unary));
            case DEREFERENCE -> {
                // The pointer is evaluated even when the pointee is void, so its side effects
                // still happen.
                int pointer = value(operand);
                CType pointee = model.typeOf(unary).unqualified();
                yield pointee.isVoid()
                        // Dereferencing a void pointer yields no value.
                        ? new Val(-1, VoidType.VOID)
                        : fromPlace(new Place.InMemory(pointer, 0, pointee), unary, span);
            }
            // Unary plus emits nothing beyond evaluating the operand to its converted type. The
            // Val is typed with the unary expression's type.
            case PLUS -> new Val(value(operand), valueTypeOf(unary));
            case MINUS -> {
                // Unary minus wraps within the converted result type.
                CType type = valueTypeOf(unary);
                int register = value(operand);
                yield new Val(negate(register, type, span), type);
            }
            case BITWISE_NOT -> {
                // For example, an int holding 5 becomes -6 after NOT. The result is then wrapped
                // to the type's shape.
                CType type = valueTypeOf(unary);
                int register = value(operand);
                int result = function.temporary();
                fn.emit(new IrInstruction.Unary(
                        result, IrUnaryOp.NOT, representation.registerType(type), register, span));
                yield new Val(conversions.wrap(result, representation.shape(type), span), type);
            }
            case LOGICAL_NOT -> {
                // Compares against zero in the operand's converted register type, so pointer and
                // floating operands compare in their own types. The result is 0 or 1, typed int.
                int register = value(operand);
                CType type = model.convertedType(operand).unqualified();
                yield new Val(isZero(register, type, span), IntegerType.INT);
            }
        };
    }

    /** Negates {@code register}, wrapping within the converted result type. */
    private int negate(int register, CType type, Span span) {
        IrType irType = representation.registerType(type);
        // Floating negation is a single NEG with no wrapping step.
        if (type.isFloating()) {
            int result = function.temporary();
            fn.emit(new IrInstruction.Unary(result, IrUnaryOp.NEG, irType, register, span));
            return result;
        }
        Representation.IntegerShape shape = representation.shape(type);
        // Unsigned shapes negate as a wrapping 64-bit subtraction from zero,
        // then narrow back to the shape.
        if (!shape.signed()) {
            // For example, an unsigned int 5 widens to 5. Subtracting it from 0 wraps to 2^64 - 5,
            // and narrowing truncates that to the 32-bit pattern of 4294967291.
            int zero = function.temporary();
            fn.emit(IrInstruction.Const.i64(zero, 0, span));
            int wide = conversions.widenToI64(register, shape, span);
            int difference = function.temporary();
            fn.emit(new IrInstruction.Binary(
                    difference, IrBinaryOp.SUB_U, IrType.I64, zero, wide, span));
            return narrow(difference, shape, span);
        }
        // Signed shapes negate in their own register type and then wrap to the shape.
        int result = function.temporary();
        fn.emit(new IrInstruction.Unary(result, IrUnaryOp.NEG, irType, register, span));
        return conversions.wrap(result, shape, span);
    }

    /**
     * Narrows a 64-bit result to the result type's shape: for a 32-bit register
     * a truncation precedes the wrap; 64-bit register shapes wrap directly.
     */
    private int narrow(int wide, Representation.IntegerShape shape, Span span) {
        // A 32-bit shape such as unsigned int is truncated and then wrapped. Shapes held in a
        // 64-bit register are only wrapped.
        if (shape.registerBits() == 32) {
            int result = function.temporary();
            fn.emit(new IrInstruction.Convert(result, IrConversion.TRUNC_I32, wide, span));
            return conversions.wrap(result, shape, span);
        }
        return conversions.wrap(wide, shape, span);
    }

    /** Tests a value against zero, producing 0 or 1. */
    private int isZero(int register, CType type, Span span) {
        // The EQ counterpart of nonZero gives 1 for a zero value and 0 otherwise, in the value's
        // register type.
        IrType irType = representation.registerType(type);
        int zero = function.temporary();
        fn.emit(new IrInstruction.Const(zero, irType, 0, span));
        int result = function.temporary();
        fn.emit(new IrInstruction.Binary(
                result, IrBinaryOp.EQ, irType, register, zero, span));
        return result;
    }

    /**
     * Lowers an increment or decrement of the operand's unqualified type:
     * pointer operands step by the pointee size in bytes, floating operands by
     * one in their own type, and integer operands in their promoted type,
     * converted back to the operand type.
     */
    private Val increment(Expression operand, IncrementOperator operator, boolean prefix, Span span) {
        // The place is computed once, so side effects in the operand expression, such as a
        // subscript's index, happen only once.
        Place place = place(operand);
        CType type = model.typeOf(operand).unqualified();
        int old = load(place, span);
        if (place instanceof Place.InRegister register) {
            // Snapshot the register before the store redefines it.
            int copy = function.temporary();
            fn.emit(new IrInstruction.Move(
                    copy, representation.registerType(register.type()), old, span));
            old = copy;
        }
        // The operator gives a step of +1 or -1. Pointer, floating and integer operands each apply
        // it in their own way below.
        int sign = operator == IncrementOperator.INCREMENT ? 1 : -1;
        int updated;
        if (type instanceof PointerType pointer) {
            // For example, decrementing a double pointer offsets by -8, which offsetBy emits as a
            // subtraction of 8.
            updated = offsetBy(old, sign * representation.sizeOf(pointer.pointee()), span);
        } else if (type.isFloating()) {
            // The constant 1 matches the operand's register type, so a float adds an f32 one and
            // other floating types add an f64 one.
            IrType irType = representation.registerType(type);
            int one = function.temporary();
            if (irType == IrType.F32) {
                fn.emit(IrInstruction.Const.f32(one, 1.0F, span));
            } else {
                fn.emit(IrInstruction.Const.f64(one, 1.0, span));
            }
            updated = function.temporary();
            fn.emit(new IrInstruction.Binary(
                    updated, sign > 0 ? IrBinaryOp.ADD : IrBinaryOp.SUB, irType, old, one, span));
        } else {
            // For example, an unsigned char holding 255 promotes to int, and 255 + 1 gives 256
            // there. The result is then converted back to unsigned char by conversions.
            CType promoted = representation.layout().promote(type);
            int operandValue = conversions.convert(old, type, promoted, span);
            int one = function.temporary();
            fn.emit(new IrInstruction.Const(one, representation.registerType(promoted), 1, span));
            int sum = arithmetic(sign > 0 ? BinaryOperator.ADD : BinaryOperator.SUBTRACT,
                    promoted, operandValue, one, span);
            updated = conversions.convert(sum, promoted, type, span);
        }
        // The store follows the computation. A prefix form yields the new value, and a postfix
        // form yields the snapshot of the old one.
        store(place, updated, span);
        return new Val(prefix ? updated : old, type);
    }

    private Val binary(BinaryExpression binary) {
        Span span = binary.span();
        BinaryOperator operator = binary.operator();
        // resultType is the expression's type after decay. The arithmetic arms below report it
        // while computing in an operand's type.
        CType resultType = valueTypeOf(binary);
        return switch (operator) {
            case LOGICAL_AND, LOGICAL_OR -> logical(binary);
            // Comparisons evaluate left then right and compare in the left operand's converted
            // type. The result is typed int.
            case LESS, GREATER, LESS_EQUAL, GREATER_EQUAL, EQUAL, NOT_EQUAL -> {
                int left = value(binary.left());
                int right = value(binary.right());
                CType operandType = model.convertedType(binary.left()).unqualified();
                yield new Val(compare(operator, operandType, left, right, span), IntegerType.INT);
            }
            case ADD, SUBTRACT -> {
                CType leftType = model.convertedType(binary.left()).unqualified();
                CType rightType = model.convertedType(binary.right()).unqualified();
                boolean leftPointer = leftType.isPointer();
                boolean rightPointer = rightType.isPointer();
                // Two pointer operands become an element count through pointerDifference.
                if (leftPointer && rightPointer) {
                    yield pointerDifference(binary, (PointerType) leftType, span);
                }
                // With no pointer operands, the operation runs in the left operand's converted
                // type.
                if (!leftPointer && !rightPointer) {
                    int left = value(binary.left());
                    int right = value(binary.right());
                    yield new Val(arithmetic(operator, leftType, left, right, span), resultType);
                }
                // Pointer plus/minus integer; the integer may be on either side.
                Expression pointerExpression = leftPointer ? binary.left() : binary.right();
                Expression indexExpression = leftPointer ? binary.right() : binary.left();
                PointerType pointerType = (PointerType) (leftPointer ? leftType : rightType);
                // The pointer operand is evaluated first, so with the integer written first, as in
                // 3 + p, p is still evaluated before 3.
                int pointer = value(pointerExpression);
                int index = value(indexExpression);
                // For example, p + 3 with p an int pointer adds 3 times 4, which is 12 bytes. p -
                // 2 uses sign -1 and subtracts 8.
                long elementSize = representation.sizeOf(pointerType.pointee());
                int sign = operator == BinaryOperator.ADD ? 1 : -1;
                yield new Val(pointerOffset(pointer, index, model.convertedType(indexExpression),
                        elementSize, sign, span), resultType);
            }
            // The shift count is converted to the left operand's register type
            // before the shift.
            case SHIFT_LEFT, SHIFT_RIGHT -> {
                // The shift count is not brought to a common type with the left operand. Only its
                // register width is adjusted to match by shiftCount.
                CType leftType = model.convertedType(binary.left()).unqualified();
                int left = value(binary.left());
                int count = shiftCount(binary.right(), leftType, span);
                yield new Val(arithmetic(operator, leftType, left, count, span), resultType);
            }
            default -> {
                // Multiply, divide, remainder and bitwise operators all run in the left operand's
                // converted type.
                CType common = model.convertedType(binary.left()).unqualified();
                int left = value(binary.left());
                int right = value(binary.right());
                yield new Val(arithmetic(operator, common, left, right, span), resultType);
            }
        };
    }

    /**
     * An integer shift-count operand converted to the shifted type's register
     * type: a 32-bit count sign-extends to 64 bits and a 64-bit count truncates
     * to 32 bits; a matching register passes through.
     */
    private int shiftCount(Expression countExpression, CType shiftedType, Span span) {
        // For example, shifting a long by an int count sign-extends the I32 count to I64. Shifting
        // an int by a long count truncates it to I32.
        int count = value(countExpression);
        IrType countType = representation.registerType(model.convertedType(countExpression));
        IrType wanted = representation.registerType(shiftedType);
        if (countType == wanted) {
            return count;
        }
        int result = function.temporary();
        fn.emit(new IrInstruction.Convert(
                result, wanted == IrType.I64 ? IrConversion.SEXT_I32 : IrConversion.TRUNC_I32,
                count, span));
        return result;
    }

    /** Subtracts two pointers of the same type to an integer count of elements. */
    private Val pointerDifference(BinaryExpression binary, PointerType pointerType, Span span) {
        // The two pointers are subtracted as raw 64-bit values before any scaling.
        int left = value(binary.left());
        int right = value(binary.right());
        int difference = function.temporary();
        fn.emit(new IrInstruction.Binary(
                difference, IrBinaryOp.SUB_U, IrType.I64, left, right, span));
        long elementSize = representation.sizeOf(pointerType.pointee());
        // For example, two int pointers 12 bytes apart give 12 / 4, which is 3. A pointee size of
        // 1 skips the division. The result is typed with the layout's pointer difference type.
        if (elementSize == 1) {
            return new Val(difference, representation.layout().pointerDifferenceType());
        }
        int size = function.temporary();
        fn.emit(IrInstruction.Const.i64(size, elementSize, span));
        int result = function.temporary();
        // A signed division keeps negative differences. For example, -12 / 4 gives -3, because the
        // SUB_U bits of a negative difference are read as signed by DIV_S.
        fn.emit(new IrInstruction.Binary(
                result, IrBinaryOp.DIV_S, IrType.I64, difference, size, span));
        return new Val(result, representation.layout().pointerDifferenceType());
    }

    /**
     * Steps {@code pointer} by {@code index} elements of {@code elementSize}
     * bytes; a negative sign subtracts.
     */
    private int pointerOffset(
            int pointer, int index, CType indexType, long elementSize, int sign, Span span) {
        // The index type's shape decides between signed and unsigned multiply and add. For
        // example, an int index of -2 on an int pointer widens to -2, is multiplied by 4 to give
        // -8, and is then added.
        Representation.IntegerShape shape = representation.shape(indexType);
        boolean unsigned = !shape.signed();
        int wide = conversions.widenToI64(index, shape, span);
        int scaled = wide;
        // An element size of 1 skips the multiply and uses the widened index directly.
        if (elementSize != 1) {
            int size = function.temporary();
            fn.emit(IrInstruction.Const.i64(size, elementSize, span));
            scaled = function.temporary();
            fn.emit(new IrInstruction.Binary(scaled,
                    unsigned ? IrBinaryOp.MUL_U : IrBinaryOp.MUL, IrType.I64, wide, size, span));
        }
        int result = function.temporary();
        IrBinaryOp op = sign > 0
                ? (unsigned ? IrBinaryOp.ADD_U : IrBinaryOp.ADD)
                : (unsigned ? IrBinaryOp.SUB_U : IrBinaryOp.SUB);
        fn.emit(new IrInstruction.Binary(result, op, IrType.I64, pointer, scaled, span));
        return result;
    }

    /** Moves an address by a byte offset. */
    private int offsetBy(int address, long offset, Span span) {
        // The offset's magnitude goes into the constant and its sign picks the operation. For
        // example, an offset of -8 emits a constant 8 and a SUB.
        int constant = function.temporary();
        fn.emit(IrInstruction.Const.i64(constant, Math.abs(offset), span));
        int result = function.temporary();
        fn.emit(new IrInstruction.Binary(result,
                offset < 0 ? IrBinaryOp.SUB : IrBinaryOp.ADD, IrType.I64, address, constant, span));
        return result;
    }

    /** Applies an arithmetic operator; integer results wrap to the type's shape. */
    private int arithmetic(BinaryOperator operator, CType type, int left, int right, Span span) {
        IrType irType = representation.registerType(type);
        // Floating operands support only add, subtract, multiply and divide. Any other operator
        // throws.
        if (type.isFloating()) {
            IrBinaryOp op = switch (operator) {
                case ADD -> IrBinaryOp.ADD;
                case SUBTRACT -> IrBinaryOp.SUB;
                case MULTIPLY -> IrBinaryOp.MUL;
                case DIVIDE -> IrBinaryOp.DIV;
                default -> throw new IllegalStateException(operator + " on a floating type");
            };
            int result = function.temporary();
            fn.emit(new IrInstruction.Binary(result, op, irType, left, right, span));
            return result;
        }
        Representation.IntegerShape shape = representation.shape(type);
        IrBinaryOp op = switch (operator) {
            case ADD -> IrBinaryOp.ADD;
            case SUBTRACT -> IrBinaryOp.SUB;
            case MULTIPLY -> IrBinaryOp.MUL;
            case SHIFT_LEFT -> IrBinaryOp.SHL;
            // Signed right shift is arithmetic, unsigned is logical.
            case SHIFT_RIGHT -> shape.signed() ? IrBinaryOp.SHR_S : IrBinaryOp.SHR_U;
            // Remainder, right shift and division choose signed or unsigned forms from the shape.
            // The other operators have a single form.
            case REMAINDER -> shape.signed() ? IrBinaryOp.REM_S : IrBinaryOp.REM_U;
            case BITWISE_AND -> IrBinaryOp.AND;
            case BITWISE_OR -> IrBinaryOp.OR;
            case BITWISE_XOR -> IrBinaryOp.XOR;
            case DIVIDE -> shape.signed() ? IrBinaryOp.DIV_S : IrBinaryOp.DIV_U;
            default -> throw new IllegalStateException(operator + " is not arithmetic");
        };
        // Unsigned add, subtract and multiply compute as wrapping 64-bit
        // operations on widened operands, then narrow back to the shape.
        if (!shape.signed()) {
            // For example, unsigned int 4000000000 + 500000000 gives 4500000000 in 64 bits.
            // Narrowing then truncates it to 205032704.
            IrBinaryOp unsignedOp = switch (op) {
                case ADD -> IrBinaryOp.ADD_U;
                case SUB -> IrBinaryOp.SUB_U;
                case MUL -> IrBinaryOp.MUL_U;
                default -> null;
            };
            if (unsignedOp != null) {
                int wideLeft = conversions.widenToI64(left, shape, span);
                int wideRight = conversions.widenToI64(right, shape, span);
                int wide = function.temporary();
                fn.emit(new IrInstruction.Binary(
                        wide, unsignedOp, IrType.I64, wideLeft, wideRight, span));
                return narrow(wide, shape, span);
            }
        }
        // Signed operations, and unsigned division, remainder, shift and bitwise operations, run
        // in the native register type and are then wrapped to the shape.
        int result = function.temporary();
        fn.emit(new IrInstruction.Binary(result, op, irType, left, right, span));
        return conversions.wrap(result, shape, span);
    }

    private int compare(
            BinaryOperator operator, CType type, int left, int right, Span span) {
        IrType irType = representation.registerType(type);
        // Only integer types with a signed shape compare as signed. Pointers fall to the unsigned
        // opcodes, and floating types use LT and LE.
        boolean signed = type.isInteger() && representation.shape(type).signed();
        boolean floating = type.isFloating();
        IrBinaryOp op;
        int first = left;
        int second = right;
        switch (operator) {
            case LESS -> op = floating ? IrBinaryOp.LT : (signed ? IrBinaryOp.LT_S : IrBinaryOp.LT_U);
            // Greater-than swaps its operands: a > b becomes b < a. Greater-or-equal does the same
            // with LE, so only the less-than opcodes are needed.
            case GREATER -> {
                op = floating ? IrBinaryOp.LT : (signed ? IrBinaryOp.LT_S : IrBinaryOp.LT_U);
                first = right;
                second = left;
            }
            case LESS_EQUAL -> op = floating ? IrBinaryOp.LE : (signed ? IrBinaryOp.LE_S : IrBinaryOp.LE_U);
            case GREATER_EQUAL -> {
                op = floating ? IrBinaryOp.LE : (signed ? IrBinaryOp.LE_S : IrBinaryOp.LE_U);
                first = right;
                second = left;
            }
            // Equality uses the same EQ and NE opcodes for integer, pointer and floating types, in
            // the operand register type.
            case EQUAL -> op = IrBinaryOp.EQ;
            case NOT_EQUAL -> op = IrBinaryOp.NE;
            default -> throw new IllegalStateException(operator + " is not a comparison");
        }
        int result = function.temporary();
        fn.emit(new IrInstruction.Binary(result, op, irType, first, second, span));
        return result;
    }

    private Val logical(BinaryExpression binary) {
        Span span = binary.span();
        boolean isAnd = binary.operator() == BinaryOperator.LOGICAL_AND;
        // Allocated before the branches, so both paths define the same register, which is then
        // read in the join block.
        int result = function.temporary();
        int rightBlock = fn.newBlock();
        int shortBlock = fn.newBlock();
        int join = fn.newBlock();
        // The left condition may itself create blocks, so the branch is emitted from whichever
        // block is current after lowering it.
        int left = condition(binary.left());
        // For &&, a true left operand goes on to the right operand and a false one takes the short
        // path. For ||, true takes the short path and false goes on to the right operand.
        fn.terminate(isAnd
                ? new IrTerminator.Branch(left, rightBlock, shortBlock, span)
                : new IrTerminator.Branch(left, shortBlock, rightBlock, span));
        fn.switchTo(rightBlock);
        int right = value(binary.right());
        // The right operand is normalized to 0 or 1 with nonZero on its converted type. The left
        // operand is used only to steer the branch.
        int truth = nonZero(right, model.convertedType(binary.right()).unqualified(), span);
        fn.emit(new IrInstruction.Move(result, IrType.I32, truth, span));
        fn.terminate(new IrTerminator.Jump(join, span));
        fn.switchTo(shortBlock);
        // The short-circuit result: 0 for &&, 1 for ||.
        fn.emit(IrInstruction.Const.i32(result, isAnd ? 0 : 1, span));
        fn.terminate(new IrTerminator.Jump(join, span));
        fn.switchTo(join);
        return new Val(result, IntegerType.INT);
    }

    /** Normalizes a value to C truth (0 or 1). */
    private int nonZero(int register, CType type, Span span) {
        // Compares with NE against a zero constant of the value's register type, which turns any
        // nonzero integer, pointer or floating value into 1.
        IrType irType = representation.registerType(type);
        int zero = function.temporary();
        fn.emit(new IrInstruction.Const(zero, irType, 0, span));
        int result = function.temporary();
        fn.emit(new IrInstruction.Binary(
                result, IrBinaryOp.NE, irType, register, zero, span));
        return result;
    }

    private Val assignment(AssignmentExpression assignment) {
        Span span = assignment.span();
        // The target's unqualified type decides between an aggregate copy, a pointer step and
        // arithmetic.
        CType targetType = model.typeOf(assignment.target()).unqualified();
        // An absent binary operator means plain assignment. Compound operators carry the
        // arithmetic operator they apply.
        BinaryOperator operator = assignment.operator().binaryOperator().orElse(null);
        if (operator == null) {
            if (targetType.isRecord()) {
                // Struct assignment copies the object storage.
                int source = aggregate(assignment.value());
                // The right side is evaluated before the target's place is computed. The
                // expression yields the destination address, so chained struct assignments copy
                // from it.
                Place target = place(assignment.target());
                int destination = addressOf(target, span);
                fn.emit(new IrInstruction.MemoryCopy(
                        destination, source, Math.toIntExact(representation.sizeOf(targetType)), span));
                return new Val(destination, targetType);
            }
            // The value is computed before the target's place. The stored register is also the
            // expression's result, so nothing is reloaded.
            int value = value(assignment.value());
            Place target = place(assignment.target());
            store(target, value, span);
            return new Val(value, targetType);
        }
        // The target place is computed and loaded once. For example, a[i++] += 1 increments i a
        // single time.
        Place target = place(assignment.target());
        int old = load(target, span);
        int updated;
        // Compound assignment on a pointer steps by whole elements. ADD moves forward, and any
        // other operator moves backward.
        if (targetType instanceof PointerType pointer) {
            int index = value(assignment.value());
            updated = pointerOffset(old, index, model.convertedType(assignment.value()),
                    representation.sizeOf(pointer.pointee()),
                    operator == BinaryOperator.ADD ? 1 : -1, span);
        } else if (operator == BinaryOperator.SHIFT_LEFT
                || operator == BinaryOperator.SHIFT_RIGHT) {
            // Shift compound assignment operates on the promoted left type; the
            // count may be any integer (no usual arithmetic conversions).
            CType promoted = representation.layout().promote(targetType);
            int operand = conversions.convert(old, targetType, promoted, span);
            int count = shiftCount(assignment.value(), promoted, span);
            int shifted = arithmetic(operator, promoted, operand, count, span);
            updated = conversions.convert(shifted, promoted, targetType, span);
        } else {
            // For example, if the value's converted type is double, a char target is converted to
            // double, added to, and converted back to char.
            CType common = model.convertedType(assignment.value()).unqualified();
            int operand = conversions.convert(old, targetType, common, span);
            // The old value is loaded before the right side is evaluated, so the right side's side
            // effects happen after that read.
            int value = value(assignment.value());
            int computed = arithmetic(operator, common, operand, value, span);
            updated = conversions.convert(computed, common, targetType, span);
        }
        store(target, updated, span);
        return new Val(updated, targetType);
    }

    private Val cast(CastExpression cast) {
        // A cast to void discards its operand and yields -1. Otherwise the operand's value is
        // typed as the cast's target, and value() converts from that type to the cast's converted
        // type.
        CType target = model.typeOf(cast).unqualified();
        if (target.isVoid()) {
            discard(cast.operand());
            return new Val(-1, VoidType.VOID);
        }
        return new Val(value(cast.operand()), target);
    }

    private Val conditional(ConditionalExpression conditional) {
        Span span = conditional.span();
        CType type = model.typeOf(conditional).unqualified();
        int thenBlock = fn.newBlock();
        int elseBlock = fn.newBlock();
        int join = fn.newBlock();
        // A void conditional has no result register. A record conditional's register holds the
        // chosen operand's address, so its register type is I64.
        int result = type.isVoid() ? -1 : function.temporary();
        IrType irType = type.isRecord() ? IrType.I64
                : type.isVoid() ? null : representation.registerType(type);
        // The three blocks are created first. The condition is then lowered in the current block,
        // which ends with the branch.
        int condition = condition(conditional.condition());
        fn.terminate(new IrTerminator.Branch(condition, thenBlock, elseBlock, span));
        fn.switchTo(thenBlock);
        // Each branch moves its value into the shared result and jumps to the join block, where
        // the result is read.
        branch(conditional.thenExpression(), type, result, irType, span);
        fn.terminate(new IrTerminator.Jump(join, span));
        fn.switchTo(elseBlock);
        branch(conditional.elseExpression(), type, result, irType, span);
        fn.terminate(new IrTerminator.Jump(join, span));
        fn.switchTo(join);
        return new Val(result, type);
    }

    /** Evaluates one conditional branch into the shared result. */
    private void branch(
            Expression expression, CType type, int result, @Nullable IrType irType, Span span) {
        if (type.isVoid()) {
            discard(expression);
            return;
        }
        // Reached only if a non-void type somehow lacks a register type, which conditional never
        // allows.
        if (irType == null) {
            throw new IllegalStateException("Conditional branch without a register type");
        }
        // A record branch moves its aggregate's address. Any other branch moves its converted
        // value.
        int value = type.isRecord() ? aggregate(expression) : value(expression);
        fn.emit(new IrInstruction.Move(result, irType, value, span));
    }

    private Val call(CallExpression call) {
        Span span = call.span();
        // Stripping parentheses and generic selections lets (f)(x) be recognized as a direct call.
        Expression callee = unparen(call.callee());
        FunctionSymbol direct = null;
        if (callee instanceof IdentifierExpression identifier
                && model.symbolOf(identifier).orElse(null) instanceof FunctionSymbol named) {
            direct = named;
        }
        // A builtin among the undefined functions lowers to a terminator and
        // yields no value.
        if (direct != null && !module.isDefined(direct) && intrinsic(direct, call)) {
            return new Val(-1, VoidType.VOID);
        }
        // Stays -1 for direct calls. For indirect calls it is set to the callee's value before any
        // argument is evaluated.
        int calleeRegister = -1;
        FunctionType type;
        if (direct != null) {
            type = direct.type();
        } else {
            // An indirect callee must have pointer-to-function type after conversion, otherwise
            // lowering throws.
            CType pointer = model.convertedType(call.callee()).unqualified();
            if (pointer instanceof PointerType p && p.pointee() instanceof FunctionType f) {
                type = f;
            } else {
                throw new IllegalStateException("Call through " + pointer);
            }
            calleeRegister = value(call.callee());
        }
        CType returnType = type.returnType().unqualified();
        List<Integer> arguments = new ArrayList<>();
        int resultAddress = -1;
        if (returnType.isRecord()) {
            // The hidden result pointer, always the first argument: the address
            // of an anonymous temporary local of the result type.
            int local = function.addTemporaryLocal(
                    "result", returnType,
                    representation.sizeOf(returnType), representation.alignmentOf(returnType));
            resultAddress = function.temporary();
            fn.emit(new IrInstruction.LocalAddress(resultAddress, local, span));
            arguments.add(resultAddress);
        }
        List<FunctionType.Parameter> parameters = type.parameters();
        // Arguments past the declared parameters are collected, with their
        // converted types, for the variadic argument area.
        List<Integer> variadicValues = new ArrayList<>();
        List<CType> variadicTypes = new ArrayList<>();
        // Arguments are evaluated left to right. Declared parameters are passed in order, after
        // the hidden result pointer when there is one.
        for (int index = 0; index < call.arguments().size(); index++) {
            Expression argument = call.arguments().get(index);
            if (index < parameters.size()) {
                CType parameterType = parameters.get(index).type().unqualified();
                // Each record argument gets its own fresh local per call, and its storage is
                // copied in before the address is passed.
                if (parameterType.isRecord()) {
                    // The aggregate passes by value: the caller copies the
                    // argument into an anonymous local and passes its address.
                    int source = aggregate(argument);
                    int copy = function.addTemporaryLocal(
                            "arg", parameterType,
                            representation.sizeOf(parameterType), representation.alignmentOf(parameterType));
                    int copyAddress = function.temporary();
                    fn.emit(new IrInstruction.LocalAddress(copyAddress, copy, argument.span()));
                    fn.emit(new IrInstruction.MemoryCopy(copyAddress, source,
                            Math.toIntExact(representation.sizeOf(parameterType)), argument.span()));
                    arguments.add(copyAddress);
                } else {
                    // Scalar arguments are passed as their value converted to the argument's
                    // converted type.
                    arguments.add(value(argument));
                }
            } else {
                // Arguments past the declared parameters are lowered to their converted types now.
                // They are stored in the variadic area only if the callee type is variadic.
                variadicValues.add(value(argument));
                variadicTypes.add(model.convertedType(argument).unqualified());
            }
        }
        if (type.isVariadic()) {
            spillVariadicArguments(variadicValues, variadicTypes, arguments, span);
        }
        // Void and record returns keep destination -1 and a null result type, since a record
        // result is written through the hidden pointer.
        int destination = -1;
        IrType resultType = null;
        if (!returnType.isVoid() && !returnType.isRecord()) {
            destination = function.temporary();
            resultType = representation.registerType(returnType);
        }
        // Defined direct callees use a Call by function index, undefined ones use a Syscall by
        // syscall index, and pointer callees use an IndirectCall through calleeRegister.
        if (direct != null && module.isDefined(direct)) {
            fn.emit(new IrInstruction.Call(
                    destination, resultType, module.functionIndex(direct), arguments, span));
        } else if (direct != null) {
            fn.emit(new IrInstruction.Syscall(
                    destination, resultType, module.syscallIndex(direct), arguments, span));
        } else {
            fn.emit(new IrInstruction.IndirectCall(
                    destination, resultType, calleeRegister, arguments, span));
        }
        // Only direct callees are checked for noreturn. The fresh block has no predecessor from
        // this call, so later code lands in an unreachable block.
        if (direct != null && direct.isNoreturn()) {
            // A noreturn call ends its block; following code goes into a
            // fresh block.
            fn.terminate(new IrTerminator.Unreachable(span));
            fn.switchTo(fn.newBlock());
        }
        // A void call yields register -1.
        return returnType.isRecord()
                ? new Val(resultAddress, returnType)
                : new Val(destination, returnType);
    }

    /**
     * Lowers a call to a declared-but-undefined function when it names a known
     * builtin. Returns whether the call was handled.
     */
    private boolean intrinsic(FunctionSymbol callee, CallExpression call) {
        Span span = call.span();
        if (callee.name().equals("__telretra_trap")) {
            int reason = 0;
            // When the first argument folds to an integer, no argument is evaluated at all,
            // including any after it. Otherwise every argument is discarded and the reason stays
            // 0.
            if (!call.arguments().isEmpty()
                    && model.constantValue(call.arguments().getFirst()).orElse(null)
                    instanceof IntegerValue value) {
                // The reason is the low 32 bits of the constant, clamped at zero. For example, -3
                // gives 0 and 7 gives 7.
                reason = Math.max(0, (int) value.longValue());
            } else {
                // Argument effects precede the terminator.
                for (Expression argument : call.arguments()) {
                    discard(argument);
                }
            }
            // A fresh block follows the trap so that later emission has a current block.
            fn.terminate(new IrTerminator.Trap(reason, span));
            fn.switchTo(fn.newBlock());
            return true;
        }
        if (callee.name().equals("__telretra_unreachable")) {
            // Argument effects precede the terminator.
            for (Expression argument : call.arguments()) {
                discard(argument);
            }
            fn.terminate(new IrTerminator.Unreachable(span));
            fn.switchTo(fn.newBlock());
            return true;
        }
        // Any other name falls through to the ordinary call path, which reaches the Syscall form
        // because the callee is undefined.
        return false;
    }

    /**
     * Spills the variadic values into one 8-byte, 8-aligned slot each, in order
     * from offset zero, and appends the slot count and slot pointer as the
     * trailing arguments. Floating values store as doubles, integers widen to
     * 64 bits, pointers store as they are; other types are diagnosed as
     * unsupported.
     */
    private void spillVariadicArguments(
            List<Integer> values, List<CType> types, List<Integer> arguments, Span span) {
        int count = values.size();
        int base = function.temporary();
        // With no extra arguments, no local is allocated and the slot pointer is an i64 zero.
        if (count == 0) {
            // An empty argument area passes a null slot pointer.
            fn.emit(IrInstruction.Const.i64(base, 0, span));
        } else {
            // The local holds 8 bytes per slot with 8-byte alignment. For example, three extra
            // arguments get a 24-byte area at offsets 0, 8 and 16.
            int local = function.addTemporaryLocal(
                    "va", ArrayType.of(IntegerType.LONG_LONG, count), 8L * count, 8);
            fn.emit(new IrInstruction.LocalAddress(base, local, span));
            for (int slot = 0; slot < count; slot++) {
                // The base and value registers were allocated before this mark, so only the
                // widening temporaries of each slot are released.
                int mark = function.temporaryMark();
                CType type = types.get(slot);
                int value = values.get(slot);
                if (type.isFloating()) {
                    // Floating values are stored with the F64 memory type at byte offset 8 times
                    // the slot index.
                    fn.emit(new IrInstruction.Store(IrMemoryType.F64, base, value, 8 * slot, span));
                } else if (type.isInteger()) {
                    Representation.IntegerShape shape = representation.shape(type);
                    // Integers are widened to 64 bits according to their shape before the store,
                    // so each slot holds a full i64.
                    int wide = conversions.widenToI64(value, shape, span);
                    fn.emit(new IrInstruction.Store(IrMemoryType.I64, base, wide, 8 * slot, span));
                } else if (type.isPointer() || type instanceof NullptrType) {
                    fn.emit(new IrInstruction.Store(IrMemoryType.I64, base, value, 8 * slot, span));
                } else {
                    // The diagnostic leaves this slot unwritten, and lowering continues with the
                    // next slot.
                    module.sink.report(DiagnosticCode.UNSUPPORTED_CONSTRUCT, span,
                            "construct", Phrase.AGGREGATE_VARIADIC_ARGUMENT);
                }
                function.releaseTemporaries(mark);
            }
        }
        // The count is an i32 constant. It is appended before the base, so the slot pointer is
        // always the last argument.
        int countRegister = function.temporary();
        fn.emit(IrInstruction.Const.i32(countRegister, count, span));
        arguments.add(countRegister);
        arguments.add(base);
    }
}

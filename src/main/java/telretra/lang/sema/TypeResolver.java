/*
 * Turns parsed C declaration syntax into semantic types. Specifier sequences are folded into one
 * qualified base type plus storage-class and function-specifier flags. Declarators then wrap that
 * base link by link with pointer, array and function types, and each link hands the wrapped type
 * to its inner declarator. Struct, union and enum specifiers create or reuse tag declarations in
 * the current scope, complete them with members or enumerators, and record each specifier node
 * against its tag in the analysis tables. Errors are reported through the shared analysis and
 * replaced by recovery types such as int. The defining set is the only state kept between calls,
 * and it is consulted while an enclosing definition's members are resolved.
 */
package telretra.lang.sema;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AbstractDeclarator;
import telretra.lang.ast.AlignmentSpecifier;
import telretra.lang.ast.ArrayAbstractDeclarator;
import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.AssignmentExpression;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.AtomicTypeSpecifier;
import telretra.lang.ast.Attribute;
import telretra.lang.ast.AttributeSpecifier;
import telretra.lang.ast.BitIntTypeSpecifier;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.DeclarationSpecifier;
import telretra.lang.ast.DeclarationSpecifiers;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.EnumSpecifier;
import telretra.lang.ast.EnumTypeSpecifier;
import telretra.lang.ast.Enumerator;
import telretra.lang.ast.Expression;
import telretra.lang.ast.FunctionAbstractDeclarator;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionSpecifier;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.MemberDeclaration;
import telretra.lang.ast.MemberDeclarator;
import telretra.lang.ast.ParameterDeclaration;
import telretra.lang.ast.ParameterTypeList;
import telretra.lang.ast.ParenthesizedAbstractDeclarator;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.PointerAbstractDeclarator;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.PostfixIncrementExpression;
import telretra.lang.ast.PrefixIncrementExpression;
import telretra.lang.ast.PrimitiveTypeKeyword;
import telretra.lang.ast.PrimitiveTypeSpecifier;
import telretra.lang.ast.SimpleMemberDeclaration;
import telretra.lang.ast.SizeofExpression;
import telretra.lang.ast.SpecifierQualifierList;
import telretra.lang.ast.StaticAssertDeclaration;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.ast.StructOrUnion;
import telretra.lang.ast.StructOrUnionSpecifier;
import telretra.lang.ast.TypeName;
import telretra.lang.ast.TypeQualifier;
import telretra.lang.ast.TypeSpecifier;
import telretra.lang.ast.TypedefName;
import telretra.lang.ast.TypeofSpecifier;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Keyword;
import telretra.lang.source.Span;
import telretra.lang.types.ArrayType;
import telretra.lang.types.BitIntType;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.EnumType;
import telretra.lang.types.FloatingType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.IntegerType;
import telretra.lang.types.PointerType;
import telretra.lang.types.Qualifiers;
import telretra.lang.types.StructType;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.UnionType;
import telretra.lang.types.VoidType;

/** Resolves declaration specifiers and declarators to CType values. */
final class TypeResolver {

    /**
     * Deepest chain of declarator modifiers (pointer, array, function) that is resolved; a deeper
     * declarator is reported as too deep and skipped.
     */
    static final int MAXIMUM_TYPE_DEPTH = 512;

    /**
     * Supplies the scope stack, tables, data layout, diagnostics and expression analyser that
     * every step below uses; the resolver itself keeps no scope.
     */
    private final Analysis analysis;

    TypeResolver(Analysis analysis) {
        this.analysis = analysis;
    }

    /**
     * The result of resolving a declaration-specifier sequence.
     *
     * @param type base type before declarator modifiers
     * @param hasTypeSpecifier whether any token actually specified a type
     * @param storageClass the first storage-class specifier, if any
     * @param isThreadLocal {@code thread_local} present
     * @param isConstexpr {@code constexpr} present
     * @param isInline {@code inline} present
     * @param isNoreturn {@code _Noreturn} present
     * @param attributes standard attributes from the leading and trailing attribute specifiers
     */
    record Specifiers(CType type, boolean hasTypeSpecifier, @Nullable StorageClass storageClass, boolean isThreadLocal,
            boolean isConstexpr, boolean isInline, boolean isNoreturn, Set<StandardAttribute> attributes, Span span) {
        /**
         * Only the stored storage class counts, and that is the first ordinary one written, so
         * `static typedef int T;` does not count as a typedef here.
         */
        boolean isTypedef() {
            return storageClass == StorageClass.TYPEDEF;
        }
    }

    /** A declarator applied to a base type. */
    record Declared(@Nullable Identifier name, CType type, List<VariableSymbol> parameters, Set<StandardAttribute> attributes) {
        /**
         * Tests the final declared type: `int *f(void)` declares a function, while `int
         * (*f)(void)` declares a pointer to a function and gives false.
         */
        boolean isFunction() {
            return type instanceof FunctionType;
        }
    }

    // Tags whose member lists are currently being resolved. A definition must not reuse such a tag,
    // while it may reuse one that is merely incomplete; a completion flag alone cannot tell them apart.
    private final Set<TagDeclaration> defining = Collections.newSetFromMap(new IdentityHashMap<>());

    // --------------------------------------------- Declaration specifiers

    Specifiers resolve(DeclarationSpecifiers specifiers, List<AttributeSpecifier> leading) {
        // Both entry points share the private resolver below and differ only in which node
        // supplies the specifier list, trailing attributes and span.
        return resolve(specifiers.specifiers(), leading, specifiers.attributes(), specifiers.span());
    }

    Specifiers resolve(SpecifierQualifierList list, List<AttributeSpecifier> leading) {
        return resolve(list.specifiers(), leading, list.attributes(), list.span());
    }

    /**
     * Makes one pass that sorts every specifier into flags, accumulated qualifiers, primitive
     * keywords or other type specifiers, and then combines the type specifiers. Qualifiers are
     * merged by union, so a repeated `const` has no extra effect. restrict is checked only once
     * the base type is known, because a typedef can supply the pointer it needs.
     */
    private Specifiers resolve(List<? extends DeclarationSpecifier> specifiers, List<AttributeSpecifier> leading,
            List<AttributeSpecifier> trailing, Span span) {
        List<PrimitiveTypeKeyword> primitives = new ArrayList<>();
        List<TypeSpecifier> others = new ArrayList<>();
        Qualifiers qualifiers = Qualifiers.NONE;
        StorageClass storageClass = null;
        boolean threadLocal = false;
        boolean constexpr = false;
        boolean inline = false;
        boolean noreturn = false;
        for (DeclarationSpecifier specifier : specifiers) {
            switch (specifier) {
                case StorageClassSpecifier storage -> {
                    switch (storage.storageClass()) {
                        case THREAD_LOCAL -> threadLocal = true;
                        case CONSTEXPR -> constexpr = true;
                        // Only the first storage class written is kept, so `static extern` keeps
                        // STATIC. thread_local and constexpr are separate flags because they may
                        // appear together with a storage class.
                        default -> storageClass = storageClass == null ? storage.storageClass() : storageClass;
                    }
                }
                case FunctionSpecifier function -> {
                    switch (function.keyword()) {
                        case INLINE -> inline = true;
                        case NORETURN -> noreturn = true;
                        // Any other function-specifier keyword is accepted without effect.
                        default -> {
                        }
                    }
                }
                case TypeQualifier qualifier -> qualifiers = qualifiers.union(qualifiersOf(qualifier));
                case AlignmentSpecifier alignment -> {
                    // alignas is reported as unsupported, but its operand is still analysed so
                    // that errors inside the expression or type name are reported and the type
                    // name is recorded.
                    analysis.unsupported(alignment.span(), Keyword.ALIGNAS);
                    if (alignment.expression() != null) {
                        analysis.expressions.integerConstant(alignment.expression()); // constancy check
                    }
                    if (alignment.typeName() != null) {
                        // The resolved type is discarded; the call still records the type name and
                        // reports its errors.
                        resolve(alignment.typeName());
                    }
                }
                case PrimitiveTypeSpecifier primitive -> primitives.add(primitive.keyword());
                // This case must stay after the PrimitiveTypeSpecifier case, since the more
                // general TypeSpecifier pattern placed first would dominate it.
                case TypeSpecifier other -> others.add(other);
            }
        }
        // Computed before baseType, which substitutes int when no specifier is written, so callers
        // can tell an implicit int from a written one.
        boolean hasTypeSpecifier = !primitives.isEmpty() || !others.isEmpty();
        CType type = baseType(primitives, others, span);
        // Example: `restrict int x` is reported and restrict is dropped. `typedef int *P; restrict
        // P p;` keeps restrict because the base is already a pointer to an object.
        qualifiers = checkRestrict(type, qualifiers, span);
        // The set from attributes is a mutable EnumSet, so the trailing attributes can be added to
        // it in place; duplicates collapse.
        Set<StandardAttribute> attributes = attributes(leading);
        attributes.addAll(attributes(trailing));
        return new Specifiers(type.qualified(qualifiers), hasTypeSpecifier, storageClass, threadLocal, constexpr,
                inline, noreturn, attributes, span);
    }

    /** Combine the type specifiers into one type; without any, the type is {@code int}. */
    private CType baseType(List<PrimitiveTypeKeyword> primitives, List<TypeSpecifier> others, Span span) {
        // With only primitive keywords, they decide the type; with no type specifier at all, the
        // type is int.
        if (others.isEmpty()) {
            return primitives.isEmpty() ? IntegerType.INT : primitiveType(primitives, span);
        }
        // Among the primitive keywords only unsigned is consulted here, and it only sets _BitInt
        // signedness: `unsigned _BitInt(8)` gives an unsigned 8-bit type. Other primitive keywords
        // written next to a tag or typedef name do not change the result.
        boolean unsigned = primitives.contains(PrimitiveTypeKeyword.UNSIGNED);
        CType first = typeOfSpecifier(others.getFirst(), unsigned);
        // Only the first non-primitive specifier gives the type; the rest are still resolved.
        for (TypeSpecifier extra : others.subList(1, others.size())) {
            // Resolved only for the side effects: a second struct or enum definition still
            // declares its tag, defines its members and reports its errors.
            typeOfSpecifier(extra, unsigned);
        }
        return first;
    }

    /**
     * Passing false marks the tag specifier as part of a larger declaration, so a named tag may be
     * found in an enclosing scope.
     */
    private CType typeOfSpecifier(TypeSpecifier other, boolean unsigned) {
        return switch (other) {
            case StructOrUnionSpecifier structOrUnion -> resolveStructOrUnion(structOrUnion, false);
            case EnumSpecifier enumSpecifier -> resolveEnum(enumSpecifier, false);
            case TypedefName name -> typedefType(name);
            case TypeofSpecifier typeof -> typeofType(typeof);
            case AtomicTypeSpecifier atomic -> {
                analysis.unsupported(atomic.span(), Phrase.ATOMIC_TYPE);
                yield resolve(atomic.typeName());
            }
            case BitIntTypeSpecifier bitInt -> bitIntType(bitInt, !unsigned);
            // A primitive never reaches here: resolve collects every primitive keyword separately.
            case PrimitiveTypeSpecifier primitive -> IntegerType.INT;
        };
    }

    /** The type named by a list of primitive type keywords. */
    private CType primitiveType(List<PrimitiveTypeKeyword> keywords, Span span) {
        // Records each keyword as a flag or a count, then picks the type by precedence: float,
        // double, char, short, the count of long, and finally int. Example: `unsigned long long`
        // gives longs = 2 and unsigned, so UNSIGNED_LONG_LONG. `long double` gives LONG_DOUBLE,
        // and `long float` gives FLOAT because float is tested first.
        int longs = 0;
        boolean signed = false;
        boolean unsigned = false;
        boolean isChar = false;
        boolean isShort = false;
        boolean isFloat = false;
        boolean isDouble = false;
        boolean isComplex = false;
        for (PrimitiveTypeKeyword keyword : keywords) {
            switch (keyword) {
                // void, bool and the decimal types return at once and ignore any keywords still
                // left in the list.
                case VOID -> { return VoidType.VOID; }
                case BOOL -> { return IntegerType.BOOL; }
                case DECIMAL32, DECIMAL64, DECIMAL128 -> {
                    analysis.unsupported(span, keyword.keyword());
                    // After the report, a decimal floating type falls back to double.
                    return FloatingType.DOUBLE;
                }
                case CHAR -> isChar = true;
                case SHORT -> isShort = true;
                case LONG -> longs++;
                case FLOAT -> isFloat = true;
                case DOUBLE -> isDouble = true;
                case SIGNED -> signed = true;
                case UNSIGNED -> unsigned = true;
                case COMPLEX -> isComplex = true;
                // Keywords without their own case, such as a plain int, only confirm the default.
                default -> { /* implied; nothing to record */ }
            }
        }
        if (isComplex) {
            // _Complex is reported but not modelled, so `double _Complex` resolves to double.
            analysis.unsupported(span, Keyword.COMPLEX);
        }
        if (isFloat) {
            return FloatingType.FLOAT;
        }
        if (isDouble) {
            return longs > 0 ? FloatingType.LONG_DOUBLE : FloatingType.DOUBLE;
        }
        if (isChar) {
            // Plain char stays distinct from signed char. For the other integer types signed is
            // already the default and needs no branch.
            return unsigned ? IntegerType.UNSIGNED_CHAR : (signed ? IntegerType.SIGNED_CHAR : IntegerType.CHAR);
        }
        if (isShort) {
            return unsigned ? IntegerType.UNSIGNED_SHORT : IntegerType.SHORT;
        }
        // Any count of two or more long keywords is treated as long long.
        if (longs >= 2) {
            return unsigned ? IntegerType.UNSIGNED_LONG_LONG : IntegerType.LONG_LONG;
        }
        if (longs == 1) {
            return unsigned ? IntegerType.UNSIGNED_LONG : IntegerType.LONG;
        }
        return unsigned ? IntegerType.UNSIGNED_INT : IntegerType.INT;
    }

    private CType typedefType(TypedefName name) {
        // Searches every visible scope, innermost first.
        Symbol symbol = analysis.scope().lookup(name.name()).orElse(null);
        if (symbol instanceof TypedefSymbol typedef) {
            return typedef.type();
        }
        // Built-in name for the layout's maximal-alignment type when no declaration provides it.
        if (symbol == null && name.name().equals("__telretra_max_align_t")) {
            return analysis.layout.maxAlignType();
        }
        // A name bound to something other than a typedef is reported; a name with no symbol at all
        // gets no report here.
        if (symbol != null) {
            analysis.report(DiagnosticCode.UNKNOWN_TYPE_NAME, name.span(), "name", name.name());
        }
        return IntegerType.INT; // recovery
    }

    /**
     * The expression form takes the analysed expression's type, and the type-name form takes the
     * resolved type; with neither, the result is int. The unqualified form then strips qualifiers,
     * so it turns `const int` into int.
     */
    private CType typeofType(TypeofSpecifier typeof) {
        Expression expression = typeof.expression();
        TypeName typeName = typeof.typeName();
        CType type;
        if (expression != null) {
            type = analysis.expressions.analyze(expression).type();
        } else if (typeName != null) {
            type = resolve(typeName);
        } else {
            type = IntegerType.INT;
        }
        return typeof.unqualified() ? type.unqualified() : type;
    }

    private CType bitIntType(BitIntTypeSpecifier specifier, boolean signed) {
        // A non-constant width yields null and recovers as 32 bits.
        IntegerValue width = analysis.expressions.integerConstant(specifier.width());
        // A signed _BitInt needs a sign bit and at least one value bit, so its minimum is 2; the
        // unsigned minimum is 1.
        int minimum = signed ? 2 : 1;
        if (width == null) {
            return new BitIntType(32, signed, Qualifiers.NONE);
        }
        BigInteger bits = width.value();
        // Example: `_BitInt(1)` is reported and becomes 2 bits, and `unsigned _BitInt(0)` becomes
        // 1 bit.
        if (bits.compareTo(BigInteger.valueOf(minimum)) < 0) {
            analysis.report(DiagnosticCode.INVALID_TYPE_SPECIFIER_COMBINATION, specifier.span(),
                    "specifiers", "_BitInt(" + bits + ")");
            return new BitIntType(minimum, signed, Qualifiers.NONE);
        }
        // Widths above 64 are reported as unsupported but still kept: `_BitInt(100)` stays 100
        // bits, while `unsigned _BitInt(200)` is cut to 128.
        if (bits.compareTo(BigInteger.valueOf(64)) > 0) {
            analysis.unsupported(specifier.span(), Phrase.WIDE_BIT_INT);
            // Taking the minimum before intValue keeps a huge written width from being truncated
            // by the int conversion.
            int clamped = bits.min(BigInteger.valueOf(128)).intValue();
            return new BitIntType(clamped, signed, Qualifiers.NONE);
        }
        return new BitIntType(bits.intValue(), signed, Qualifiers.NONE);
    }

    /** The {@link Qualifiers} one written type qualifier contributes. */
    static Qualifiers qualifiersOf(TypeQualifier qualifier) {
        // The switch is exhaustive over the four keywords. Each result sets exactly one flag, and
        // the constructor's flag order is const, volatile, restrict, atomic.
        return switch (qualifier.keyword()) {
            case CONST -> Qualifiers.CONST;
            case VOLATILE -> new Qualifiers(false, true, false, false);
            case RESTRICT -> new Qualifiers(false, false, true, false);
            case ATOMIC -> new Qualifiers(false, false, false, true);
        };
    }

    /**
     * Folds the qualifiers by union; an empty list gives NONE.
     */
    static Qualifiers qualifiersOf(List<TypeQualifier> qualifiers) {
        Qualifiers result = Qualifiers.NONE;
        for (TypeQualifier qualifier : qualifiers) {
            result = result.union(qualifiersOf(qualifier));
        }
        return result;
    }

    /**
     * {@code restrict} applies only to a pointer to an object type; anywhere else it is reported and
     * dropped from the qualifiers.
     */
    private Qualifiers checkRestrict(CType qualified, Qualifiers qualifiers, Span span) {
        // Example: `int *restrict p` passes unchanged. `restrict int x` and `void (*restrict
        // f)(void)` report TYPE_MISMATCH, and the result keeps const, volatile and atomic but
        // drops restrict.
        if (!qualifiers.isRestrict()) {
            return qualifiers;
        }
        if (qualified.unqualified() instanceof PointerType pointer && !pointer.pointee().isFunction()) {
            return qualifiers;
        }
        analysis.report(DiagnosticCode.TYPE_MISMATCH, span, "context", "restrict", "expected",
                Phrase.POINTER_TO_OBJECT_TYPE, "actual", Analysis.spell(qualified.unqualified()));
        return new Qualifiers(qualifiers.isConst(), qualifiers.isVolatile(), false, qualifiers.isAtomic());
    }

    /**
     * Qualifiers written after a `*` belong to the new pointer. Only restrict on a pointer to a
     * function needs checking; the throwaway pointer type exists only so checkRestrict sees a
     * pointer shape and names it in the message.
     */
    private Qualifiers pointerQualifiers(List<TypeQualifier> qualifiers, CType pointee, Span span) {
        Qualifiers result = qualifiersOf(qualifiers);
        if (result.isRestrict() && pointee.isFunction()) {
            return checkRestrict(new PointerType(pointee, Qualifiers.NONE), result, span);
        }
        return result;
    }

    /**
     * Walk a declarator without building its type, still analysing its array sizes and parameter
     * lists. Used once {@link #MAXIMUM_TYPE_DEPTH} is reached.
     */
    private void analyzeSkipped(Declarator declarator) {
        // Follows inner links until it reaches the identifier. Array sizes are still evaluated and
        // parameter lists still resolved, so their nested declarations and errors are not lost
        // even though no type is built.
        Declarator current = declarator;
        while (true) {
            switch (current) {
                case IdentifierDeclarator id -> {
                    return;
                }
                case ParenthesizedDeclarator p -> current = p.inner();
                case PointerDeclarator p -> current = p.inner();
                case ArrayDeclarator a -> {
                    if (a.size() != null) {
                        analysis.expressions.value(a.size());
                    }
                    current = a.element();
                }
                case FunctionDeclarator f -> {
                    // The int return type is a placeholder. A null scope makes functionType open
                    // its own prototype scope, so the parameter names stay out of the enclosing
                    // scope.
                    functionType(IntegerType.INT, f.parameters(), f, f.span());
                    current = f.inner();
                }
            }
        }
    }

    /** The abstract-declarator counterpart of {@link #analyzeSkipped(Declarator)}. */
    private void analyzeSkipped(@Nullable AbstractDeclarator declarator) {
        // Unlike the named form, an abstract chain ends when the next inner link is null.
        AbstractDeclarator current = declarator;
        while (current != null) {
            switch (current) {
                case ParenthesizedAbstractDeclarator p -> current = p.inner();
                case PointerAbstractDeclarator p -> current = p.inner();
                case ArrayAbstractDeclarator a -> {
                    if (a.size() != null) {
                        analysis.expressions.value(a.size());
                    }
                    current = a.element();
                }
                case FunctionAbstractDeclarator f -> {
                    functionType(IntegerType.INT, f.parameters(), f, f.span());
                    current = f.inner();
                }
            }
        }
    }

    /** Report that a declarator crossed {@link #MAXIMUM_TYPE_DEPTH}. */
    private void reportTooDeep(Span span) {
        analysis.report(DiagnosticCode.NESTING_TOO_DEEP, span, "limit", MAXIMUM_TYPE_DEPTH);
    }

    /**
     * Whether {@code type}'s chain of pointer, array and function links is longer than
     * {@link #MAXIMUM_TYPE_DEPTH}.
     */
    static boolean isTooDeep(CType type) {
        // Walks at most MAXIMUM_TYPE_DEPTH + 1 links and returns true only if no leaf was met.
        // Example: 512 pointers over int consume iterations 0 to 511 and reach int at 512, so the
        // result is false; 513 pointers consume all 513 iterations, so the result is true.
        CType current = type;
        for (int depth = 0; depth <= MAXIMUM_TYPE_DEPTH; depth++) {
            switch (current) {
                case PointerType pointer -> current = pointer.pointee();
                case ArrayType array -> current = array.element();
                case FunctionType function -> current = function.returnType();
                default -> {
                    // every other type is a leaf of the modifier chain
                    return false;
                }
            }
        }
        return true;
    }

    /** The standard attributes named in a sequence of attribute specifiers. */
    static Set<StandardAttribute> attributes(List<AttributeSpecifier> specifiers) {
        // Attributes that StandardAttribute.of does not recognise are dropped. The returned
        // EnumSet is mutable, and resolve adds the trailing attributes to it.
        Set<StandardAttribute> result = EnumSet.noneOf(StandardAttribute.class);
        for (AttributeSpecifier specifier : specifiers) {
            for (Attribute attribute : specifier.attributes()) {
                StandardAttribute.of(attribute).ifPresent(result::add);
            }
        }
        return result;
    }

    // --------------------------------------------- Type names

    CType resolve(TypeName typeName) {
        // A type name has no leading attributes of its own, so an empty list is passed.
        Specifiers specifiers = resolve(typeName.specifiers(), List.of());
        CType type = specifiers.type();
        AbstractDeclarator declarator = typeName.abstractDeclarator();
        if (declarator != null) {
            type = abstractType(declarator, type);
        }
        // Each resolved type name is stored against its node so later passes can read it without
        // resolving again; resolving the same node twice overwrites the entry.
        analysis.tables.typeNames.put(typeName, type);
        return type;
    }

    private CType abstractType(AbstractDeclarator declarator, CType base) {
        return abstractType(declarator, base, 0);
    }

    /** See {@link #declare(Declarator, CType, Scope, int)} for the depth-limit contract. */
    private CType abstractType(AbstractDeclarator declarator, CType base, int depth) {
        // The two guards cover different cases. depth counts links nested in this declarator,
        // while isTooDeep catches a base that is already too long, for example one taken from a
        // typedef. Either way the declarator is still analysed and int is returned.
        if (depth >= MAXIMUM_TYPE_DEPTH || isTooDeep(base)) {
            reportTooDeep(declarator.span());
            analyzeSkipped(declarator);
            return IntegerType.INT;
        }
        int deeper = depth + 1;
        return switch (declarator) {
            // Each link wraps the type built so far and passes it inward, so the link nearest the
            // centre of the declarator ends up outermost in the result.
            case ParenthesizedAbstractDeclarator p -> abstractType(p.inner(), base, deeper);
            case PointerAbstractDeclarator p -> {
                CType pointer = new PointerType(base, pointerQualifiers(p.qualifiers(), base, p.span()));
                // A null inner ends the chain, and the wrapped type is the result.
                yield p.inner() == null ? pointer : abstractType(p.inner(), pointer, deeper);
            }
            case ArrayAbstractDeclarator a -> {
                CType array = arrayType(base, a.size(), a.unspecifiedVariableLength(), a.span());
                yield a.element() == null ? array : abstractType(a.element(), array, deeper);
            }
            case FunctionAbstractDeclarator f -> {
                CType function = functionType(base, f.parameters(), f, f.span());
                yield f.inner() == null ? function : abstractType(f.inner(), function, deeper);
            }
        };
    }

    // --------------------------------------------- Declarators

    /** Apply a declarator to a base type, also collecting the parameter symbols to bind for a definition. */
    Declared declare(Declarator declarator, CType base, @Nullable Scope parameterScope) {
        // parameterScope is where a definition's parameters are declared; null lets each parameter
        // list open its own prototype scope.
        return declare(declarator, base, parameterScope, 0);
    }

    /**
     * @param depth how many declarator levels have been entered so far; at {@link #MAXIMUM_TYPE_DEPTH},
     *     or when {@code base} is already too deep, the declarator is reported and skipped.
     */
    private Declared declare(Declarator declarator, CType base, @Nullable Scope parameterScope, int depth) {
        if (depth >= MAXIMUM_TYPE_DEPTH || isTooDeep(base)) {
            reportTooDeep(declarator.span());
            analyzeSkipped(declarator);
            // The name is still extracted so the caller can declare the entity, with an int type
            // and no parameters.
            return new Declared(nameOf(declarator), IntegerType.INT, List.of(), Set.of());
        }
        int deeper = depth + 1;
        return switch (declarator) {
            // By the time the identifier is reached, base holds the fully wrapped type; attributes
            // written after the identifier attach here.
            case IdentifierDeclarator id -> new Declared(id.name(), base, List.of(), attributes(id.attributes()));
            case ParenthesizedDeclarator p -> declare(p.inner(), base, parameterScope, deeper);
            case PointerDeclarator p -> {
                CType pointer = new PointerType(base, pointerQualifiers(p.qualifiers(), base, p.span()));
                Declared inner = declare(p.inner(), pointer, parameterScope, deeper);
                // Attributes written on each link are merged into what the inner declarator
                // returns.
                yield withAttributes(inner, p.attributes());
            }
            case ArrayDeclarator a -> {
                CType array = arrayType(base, a.size(), a.unspecifiedVariableLength(), a.span());
                Declared inner = declare(a.element(), array, parameterScope, deeper);
                yield withAttributes(inner, a.attributes());
            }
            case FunctionDeclarator f -> {
                // Example: in `int (*f(int a))(char c)`, the list `(int a)` sits directly around f
                // and is bound to parameterScope. `(char c)` lies outside the pointer, so it gets
                // its own prototype scope and is not returned.
                boolean namesTheEntity = namesEntity(f.inner());
                // Only the function declarator that directly names the entity declares its parameters
                // in the given parameter scope and yields them as the declared parameters.
                Scope scope = namesTheEntity ? parameterScope : null;
                List<VariableSymbol> parameters = new ArrayList<>();
                CType function = functionType(base, f.parameters(), f, f.span(), scope, parameters);
                Declared inner = declare(f.inner(), function, parameterScope, deeper);
                // Name and type come from the inner result. The parameters come from this level
                // when it names the entity, and otherwise whatever a nearer function declarator
                // collected is passed through.
                Declared result = new Declared(inner.name(), inner.type(),
                        namesTheEntity ? parameters : inner.parameters(), inner.attributes());
                yield withAttributes(result, f.attributes());
            }
        };
    }

    /**
     * Copies into a new EnumSet instead of adding in place, because the inner set may be the
     * immutable Set.of() from the depth-limit path.
     */
    private static Declared withAttributes(Declared declared, List<AttributeSpecifier> more) {
        if (more.isEmpty()) {
            return declared;
        }
        Set<StandardAttribute> attributes = EnumSet.noneOf(StandardAttribute.class);
        attributes.addAll(declared.attributes());
        attributes.addAll(attributes(more));
        return new Declared(declared.name(), declared.type(), declared.parameters(), attributes);
    }

    /**
     * Parentheses are looked through, so `(f)(int)` still names f; a pointer, array or function
     * link in between gives false.
     */
    private static boolean namesEntity(Declarator inner) {
        return switch (inner) {
            case IdentifierDeclarator id -> true;
            case ParenthesizedDeclarator p -> namesEntity(p.inner());
            default -> false;
        };
    }

    /**
     * Follows inner links and returns only on reaching the identifier at the end of the chain.
     */
    static Identifier nameOf(Declarator declarator) {
        Declarator current = declarator;
        while (true) {
            switch (current) {
                case IdentifierDeclarator id -> {
                    return id.name();
                }
                case ParenthesizedDeclarator p -> current = p.inner();
                case PointerDeclarator p -> current = p.inner();
                case ArrayDeclarator a -> current = a.element();
                case FunctionDeclarator f -> current = f.inner();
            }
        }
    }

    // --------------------------------------------- Arrays and functions

    private CType arrayType(CType element, @Nullable Expression size, boolean unspecifiedVariableLength, Span span) {
        // The element is checked before the size. A function element is reported and becomes a
        // pointer to that function; an incomplete element is reported as well.
        CType elementType = element;
        if (elementType.isFunction()) {
            analysis.report(DiagnosticCode.TYPE_MISMATCH, span, "expected", Phrase.OBJECT_TYPE,
                    "actual", Analysis.spell(elementType));
            elementType = PointerType.to(elementType);
        } else if (!elementType.isComplete()) {
            analysis.report(DiagnosticCode.INCOMPLETE_TYPE, span, "type", Analysis.spell(elementType));
            // A void element recovers as int; any other incomplete element gives a one-element int array.
            elementType = elementType.isVoid() ? IntegerType.INT : elementType;
            if (!elementType.isComplete()) {
                if (size != null) {
                    analysis.expressions.value(size);
                }
                return ArrayType.of(IntegerType.INT, 1);
            }
        }
        // The `[*]` form has no size expression and becomes a variable-length array at once.
        if (unspecifiedVariableLength) {
            analysis.unsupported(span, Phrase.VARIABLE_LENGTH_ARRAY);
            return ArrayType.variableLength(elementType);
        }
        if (size == null) {
            // `int a[]` yields an array of unknown length.
            return ArrayType.incomplete(elementType);
        }
        // The unconverted type from info is used in the message, while the type after value
        // conversion decides whether the size is an integer.
        ExpressionInfo info = analysis.expressions.analyze(size);
        CType sizeType = analysis.expressions.convertValue(size);
        if (!sizeType.isInteger()) {
            analysis.report(DiagnosticCode.TYPE_MISMATCH, size.span(), "expected", Phrase.INTEGER,
                    "actual", Analysis.spell(info.type()));
            return boundedArray(elementType, BigInteger.ONE, span);
        }
        // Example: `[10]` goes to boundedArray with 10, while `[0]` or `[-1]` is reported and gets
        // length 1.
        if (analysis.expressions.valueConstant(size) instanceof IntegerValue length) {
            if (length.value().signum() <= 0) {
                analysis.report(DiagnosticCode.TYPE_MISMATCH, size.span(), "expected", Phrase.POSITIVE_INTEGER_CONSTANT,
                        "actual", length.value().toString());
                return boundedArray(elementType, BigInteger.ONE, span);
            }
            return boundedArray(elementType, length.value(), span);
        }
        // No constant value: a variable-length array in a block or prototype, otherwise an invalid
        // constant expression (file scope has no variable-length arrays).
        if (dependsOnRunTime(size) && analysis.scope().kind() != Scope.Kind.FILE) {
            analysis.unsupported(size.span(), Phrase.VARIABLE_LENGTH_ARRAY);
            return ArrayType.variableLength(elementType);
        }
        analysis.report(DiagnosticCode.NOT_A_CONSTANT_EXPRESSION, size.span());
        return boundedArray(elementType, BigInteger.ONE, span);
    }

    /**
     * Whether a non-constant array size involves run-time evaluation and so denotes a variable-length
     * array: a reference to an object, a function or an unresolved name, a call, an assignment, an
     * increment, or a {@code sizeof} whose operand has no constant size.
     */
    private boolean dependsOnRunTime(Expression size) {
        // Searches depth-first with an explicit stack, so a deeply nested size expression does not
        // recurse, and stops at the first run-time construct it finds.
        ArrayDeque<AstNode> pending = new ArrayDeque<>();
        pending.push(size);
        while (!pending.isEmpty()) {
            AstNode node = pending.pop();
            switch (node) {
                case IdentifierExpression id -> {
                    // Relies on the uses table filled when the size was analysed earlier in
                    // arrayType.
                    Symbol symbol = analysis.tables.uses.get(id);
                    // constexpr variables, enumeration constants and other compile-time names do
                    // not count; a name without a symbol does count.
                    boolean object = (symbol instanceof VariableSymbol variable && !variable.isConstexpr())
                            || symbol instanceof FunctionSymbol;
                    if (object || symbol == null) {
                        return true;
                    }
                }
                case CallExpression call -> {
                    return true;
                }
                case AssignmentExpression assignment -> {
                    return true;
                }
                case PrefixIncrementExpression prefix -> {
                    return true;
                }
                case PostfixIncrementExpression postfix -> {
                    return true;
                }
                // The children of a sizeof are not pushed, because its operand is evaluated only
                // when its size is not constant; a missing operand entry counts as constant.
                case SizeofExpression sizeof -> {
                    ExpressionInfo operand = analysis.tables.expressions.get(sizeof.operand());
                    if (operand != null && !Conversions.hasConstantSize(operand.type())) {
                        return true;
                    }
                }
                // Every other node passes the search on to its children.
                default -> pending.addAll(node.children());
            }
        }
        return false;
    }

    /**
     * Require a constant-size array to have an exactly-known size within the object-size limit,
     * reporting {@link DiagnosticCode#OBJECT_TOO_LARGE} and discarding the bound if not.
     */
    ArrayType boundedArray(CType element, BigInteger length, Span span) {
        // An element without a constant size makes the whole array variable-length. Otherwise the
        // byte count is computed exactly in BigInteger, so a product that would overflow a long is
        // still caught. Example: a length large enough that size times length exceeds
        // MAX_OBJECT_SIZE is reported and replaced by a one-element array.
        if (!Conversions.hasConstantSize(element)) {
            return ArrayType.variableLength(element);
        }
        BigInteger bytes = analysis.layout.exactSizeOf(element).multiply(length);
        if (bytes.compareTo(BigInteger.valueOf(DataLayout.MAX_OBJECT_SIZE)) > 0) {
            reportOversized(ArrayType.incomplete(element).spelling(), length, bytes, span);
            return ArrayType.of(element, 1);
        }
        // Reached only after the byte total has passed the limit check.
        return ArrayType.of(element, length.longValue());
    }

    private void reportOversized(String spelling, BigInteger length, BigInteger bytes, Span span) {
        // Fills only the first empty brackets with the rejected length, so "int[]" with length 5
        // reads "int[5]".
        String type = spelling.replaceFirst("\\[]", "[" + length + "]");
        analysis.report(DiagnosticCode.OBJECT_TOO_LARGE, span, "type", type, "size", bytes.toString(),
                "limit", DataLayout.MAX_OBJECT_SIZE);
    }

    /**
     * For callers that bind no parameters: a prototype scope is opened, and the collected symbols
     * go to a list that is thrown away.
     */
    private CType functionType(CType returnType, @Nullable ParameterTypeList parameters, AstNode opener, Span span) {
        return functionType(returnType, parameters, opener, span, null, new ArrayList<>());
    }

    /**
     * @param parameterScope the scope to declare the parameters in, or {@code null} to open a function
     *     prototype scope for them
     */
    private CType functionType(CType returnType, @Nullable ParameterTypeList parameters, AstNode opener,
            Span span, @Nullable Scope parameterScope, List<VariableSymbol> declaredParameters) {
        // An invalid return type is reported and replaced by a pointer: an array return becomes a
        // pointer to its element, so `int f(void)[3]` returns int*, and a function return becomes
        // a pointer to that function.
        CType result = returnType;
        if (result.isArray() || result.isFunction()) {
            analysis.report(DiagnosticCode.TYPE_MISMATCH, span,
                    "expected", Phrase.NON_ARRAY_NON_FUNCTION_RETURN_TYPE, "actual", Analysis.spell(result));
            result = result.isArray() ? PointerType.to(((ArrayType) result).element()) : PointerType.to(result);
        }
        if (parameters == null) {
            // A missing parameter list, as in `int f()`, gives an empty, non-variadic parameter
            // list.
            return new FunctionType(result, List.of(), false); // K&R: unspecified parameters
        }
        // When the caller supplies no scope, one is pushed here. The finally block pops it on
        // every exit, including the early return for `(void)`, so the scope stack stays balanced.
        boolean ownScope = parameterScope == null;
        if (ownScope) {
            analysis.pushScope(Scope.Kind.FUNCTION_PROTOTYPE, opener);
        }
        List<FunctionType.Parameter> types = new ArrayList<>();
        try {
            List<ParameterDeclaration> list = parameters.parameters();
            // A lone `(void)` means no parameters; its specifiers are still resolved so their
            // attributes and errors are handled. `(const void)` or `(void x)` does not match and
            // takes the normal path, where a void parameter is reported.
            if (list.size() == 1 && isVoidParameter(list.getFirst())) {
                resolve(list.getFirst().specifiers(), list.getFirst().attributes());
                return new FunctionType(result, List.of(), parameters.variadic());
            }
            for (ParameterDeclaration parameter : list) {
                types.add(parameter(parameter, declaredParameters));
            }
        } finally {
            if (ownScope) {
                analysis.popScope();
            }
        }
        return new FunctionType(result, types, parameters.variadic());
    }

    private static boolean isVoidParameter(ParameterDeclaration parameter) {
            // Only the single keyword void with no declarator and no attributes qualifies; a
            // typedef name for void is a TypedefName and does not match.
            if (parameter.declarator() != null || parameter.abstractDeclarator() != null) {
                return false;
            }
            List<DeclarationSpecifier> specifiers = parameter.specifiers().specifiers();
            return specifiers.size() == 1
                    && specifiers.getFirst() instanceof PrimitiveTypeSpecifier primitive
                    && primitive.keyword() == PrimitiveTypeKeyword.VOID
                    && parameter.specifiers().attributes().isEmpty();
    }

    private FunctionType.Parameter parameter(ParameterDeclaration parameter, List<VariableSymbol> declaredParameters) {
        Specifiers specifiers = resolve(parameter.specifiers(), parameter.attributes());
        StorageClass storage = specifiers.storageClass();
        // At most one report per parameter: a disallowed storage class takes precedence over
        // thread_local or constexpr, and register alone is accepted.
        if (storage != null && storage != StorageClass.REGISTER) {
            analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION,
                    specifiers.span(), "specifiers", storage.keyword().spelling() + " (parameter)");
        } else if (specifiers.isThreadLocal() || specifiers.isConstexpr()) {
            analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION, specifiers.span(),
                    "specifiers", (specifiers.isThreadLocal() ? "thread_local" : "constexpr") + " (parameter)");
        }
        reportFunctionSpecifiers(specifiers, "parameter");
        CType type = specifiers.type();
        Identifier name = null;
        Set<StandardAttribute> attributes = EnumSet.noneOf(StandardAttribute.class);
        attributes.addAll(specifiers.attributes());
        Declarator declarator = parameter.declarator();
        AbstractDeclarator abstractDeclarator = parameter.abstractDeclarator();
        if (declarator != null) {
            // A null scope means any function declarator inside the parameter, such as `int
            // (*cb)(int x)`, opens its own prototype scope, so x is not declared among the outer
            // parameters.
            Declared declared = declare(declarator, type, null);
            type = declared.type();
            name = declared.name();
            attributes.addAll(declared.attributes());
        } else if (abstractDeclarator != null) {
            type = abstractType(abstractDeclarator, type);
        }
        // The adjustment runs before the void check, so an array of void has already been
        // recovered to an int array and becomes a pointer.
        CType adjustedType = adjustParameter(type, declarator);
        if (adjustedType.isVoid()) {
            analysis.report(DiagnosticCode.INCOMPLETE_TYPE, parameter.span(), "type", "void");
            adjustedType = IntegerType.INT;
        }
        // An unnamed parameter contributes its type only and declares no symbol.
        if (name == null) {
            return new FunctionType.Parameter(adjustedType, null);
        }
        String parameterName = name.name();
        // Looks only in the current scope, which is either the pushed prototype scope or the
        // caller's parameter scope. A repeated name, as in `(int a, int a)`, is reported and the
        // new symbol is still created and declared.
        Symbol previous = analysis.scope().lookupLocal(parameterName).orElse(null);
        if (previous != null) {
            analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, name.span(), previous.span(),
                    "name", parameterName);
        }
        VariableSymbol symbol = analysis.newVariable(parameterName, adjustedType, StorageDuration.AUTOMATIC,
                Linkage.NONE, name.span(), true, false, true, attributes);
        analysis.scope().declare(parameterName, symbol);
        // The parameter node, each declarator link and the identifier all map to the symbol, so
        // later passes can reach it from any of them.
        analysis.tables.declarations.put(parameter, symbol);
        if (declarator != null) {
            recordDeclarator(declarator, symbol);
        }
        declaredParameters.add(symbol);
        return new FunctionType.Parameter(adjustedType, parameterName);
    }

    void reportFunctionSpecifiers(Specifiers specifiers, String context) {
        // inline and _Noreturn are reported wherever this is called; the context goes into the
        // message, as in "inline (member)", and when both are present only inline is named.
        if (specifiers.isInline() || specifiers.isNoreturn()) {
            analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION, specifiers.span(),
                    "specifiers", (specifiers.isInline() ? "inline" : "_Noreturn") + " (" + context + ")");
        }
    }

    /**
     * Maps every link of the chain to the symbol, then the identifier itself, and stops there.
     */
    void recordDeclarator(Declarator declarator, Symbol symbol) {
        Declarator current = declarator;
        while (true) {
            analysis.tables.declarations.put(current, symbol);
            switch (current) {
                case IdentifierDeclarator id -> {
                    analysis.tables.declarations.put(id.name(), symbol);
                    return;
                }
                case ParenthesizedDeclarator p -> current = p.inner();
                case PointerDeclarator p -> current = p.inner();
                case ArrayDeclarator a -> current = a.element();
                case FunctionDeclarator f -> current = f.inner();
            }
        }
    }

    /** Adjust array and function parameters to pointers, keeping the qualifiers of the outermost array. */
    private static CType adjustParameter(CType type, @Nullable Declarator declarator) {
        // The qualifiers inside the outermost brackets become the pointer's own qualifiers, so
        // `int a[const 5]` becomes `int *const`. A typedef'd array type has no ArrayDeclarator
        // here, so its pointer is unqualified. A function type becomes a pointer to that function.
        if (type instanceof ArrayType array) {
            Qualifiers qualifiers = Qualifiers.NONE;
            if (declarator != null && outermostArray(declarator) instanceof ArrayDeclarator a) {
                qualifiers = qualifiersOf(a.qualifiers());
            }
            return new PointerType(array.element(), qualifiers);
        }
        if (type instanceof FunctionType) {
            return PointerType.to(type);
        }
        return type;
    }

    /**
     * Looks only through parentheses; any other link, such as a pointer, gives null.
     */
    private static @Nullable Declarator outermostArray(Declarator declarator) {
        return switch (declarator) {
            case ArrayDeclarator a -> a;
            case ParenthesizedDeclarator p -> outermostArray(p.inner());
            default -> null;
        };
    }

    // --------------------------------------------- Structs and unions

    CType resolveStructOrUnion(StructOrUnionSpecifier specifier, boolean standalone) {
        // A definition picks its tag, maps the node to it, and then resolves the members into it.
        // A reference only finds or declares the tag. Both return a type built on the tag, so
        // every reference to one tag shares that declaration.
        TagDeclaration.Kind kind =
                specifier.kind() == StructOrUnion.STRUCT ? TagDeclaration.Kind.STRUCT : TagDeclaration.Kind.UNION;
        Identifier tagName = specifier.tag();
        TagDeclaration tag;
        if (specifier.definition()) {
            tag = tagForDefinition(kind, tagName, specifier.span());
            analysis.tables.tagsByNode.put(specifier, tag);
            defineMembers(tag, specifier);
        } else {
            tag = tagForReference(kind, tagName, specifier.span(), standalone);
            analysis.tables.tagsByNode.put(specifier, tag);
        }
        return kind == TagDeclaration.Kind.STRUCT ? StructType.of(tag) : UnionType.of(tag);
    }

    /**
     * A definition reuses a tag of the same kind declared in the current scope only while that tag is
     * incomplete; any other tag of that name there is a conflict. The {@link #defining} set keeps a
     * definition nested inside its own member declarations from reusing the tag under construction.
     */
    private TagDeclaration tagForDefinition(TagDeclaration.Kind kind, @Nullable Identifier tagName, Span span) {
        // An anonymous definition always gets a fresh tag that is not declared in any scope.
        if (tagName == null) {
            return analysis.newTag(kind, null, span);
        }
        TagDeclaration existing = analysis.scope().lookupLocalTag(tagName.name()).orElse(null);
        // Example: `struct S; struct S { int x; };` in one scope reuses the forward declaration.
        // `struct S { struct S { int y; } m; };` finds the outer S in defining, reports a conflict
        // and creates a new tag.
        if (existing != null && existing.kind() == kind && !existing.isComplete()
                && !defining.contains(existing)) {
            return existing;
        }
        if (existing != null) {
            // The previous location points at the earlier definition when there is one, otherwise
            // at its declaration.
            analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, tagName.span(),
                    existing.definitionSpan().orElse(existing.declarationSpan()), "name",
                    existing.kind().keyword() + " " + tagName.name());
        }
        // After any report, the new tag is declared under the name in the current scope.
        TagDeclaration tag = analysis.newTag(kind, tagName.name(), tagName.span());
        analysis.scope().declareTag(tagName.name(), tag);
        return tag;
    }

    /**
     * A tag reference: with a name, reuse a tag of the same kind that is visible or, standalone,
     * declared in the current scope; a tag of another kind is reported and a new tag declared. Without
     * a name, every reference is a fresh anonymous tag. The kind test uses {@link TagDeclaration#kind()},
     * which tells a struct tag from a union tag.
     */
    private TagDeclaration tagForReference(TagDeclaration.Kind kind, @Nullable Identifier tagName,
            Span span, boolean standalone) {
        if (tagName == null) {
            return analysis.newTag(kind, null, span);
        }
        // A standalone reference only looks in the current scope; any other reference finds the
        // innermost visible tag.
        TagDeclaration existing = standalone
                ? analysis.scope().lookupLocalTag(tagName.name()).orElse(null)
                : analysis.scope().lookupTag(tagName.name()).orElse(null);
        if (existing != null) {
            if (existing.kind() == kind) {
                return existing;
            }
            // A kind clash, such as `union S` after `struct S`, is reported and then a new tag of
            // the written kind is declared.
            analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, tagName.span(),
                    existing.declarationSpan(), "name",
                    existing.kind().keyword() + " " + tagName.name());
        }
        TagDeclaration tag = analysis.newTag(kind, tagName.name(), tagName.span());
        analysis.scope().declareTag(tagName.name(), tag);
        return tag;
    }

    private void defineMembers(TagDeclaration tag, StructOrUnionSpecifier specifier) {
        // names collects every member name, including those brought in by anonymous members, so
        // duplicates are caught across the whole record.
        List<TagDeclaration.Member> members = new ArrayList<>();
        Set<String> names = new LinkedHashSet<>();
        List<MemberDeclaration> declarations = specifier.members();
        // The tag stays in defining only while its members are resolved; the finally block removes
        // it even if resolution throws.
        defining.add(tag);
        try {
            for (int i = 0; i < declarations.size(); i++) {
                // The flag marks the final member declaration, the only place where a flexible
                // array member is accepted.
                boolean last = i == declarations.size() - 1;
                switch (declarations.get(i)) {
                    case SimpleMemberDeclaration member ->
                            memberDeclaration(member, members, names, tag, last);
                    case StaticAssertDeclaration assertion ->
                            analysis.declarations.analyzeStaticAssert(assertion);
                }
            }
        } finally {
            defining.remove(tag);
        }
        // An empty member list is reported as unsupported, but the tag is still completed with no
        // members.
        if (members.isEmpty()) {
            // Reported as unsupported; the tag is still completed.
            analysis.unsupported(specifier.span(), tag.kind() == TagDeclaration.Kind.STRUCT
                    ? Phrase.EMPTY_STRUCT : Phrase.EMPTY_UNION);
        }
        // Completion comes first because the layout is computed from the members. An oversized
        // record is reported but keeps its members.
        tag.complete(members, specifier.span());
        DataLayout.RecordLayout layout = analysis.layout.layoutOf(tag);
        if (layout.isOversized()) {
            analysis.report(DiagnosticCode.OBJECT_TOO_LARGE, specifier.span(), "type",
                    (tag.kind() == TagDeclaration.Kind.STRUCT ? StructType.of(tag) : UnionType.of(tag))
                    .spelling(), "size", layout.exactSize().toString(), "limit", DataLayout.MAX_OBJECT_SIZE);
        }
    }

    private void memberDeclaration(SimpleMemberDeclaration member, List<TagDeclaration.Member> members,
            Set<String> names, TagDeclaration tag, boolean lastDeclaration) {
        Specifiers specifiers = resolve(member.specifiers(), member.attributes());
        reportFunctionSpecifiers(specifiers, "member");
        CType base = specifiers.type();
        // A declaration with no declarators, such as a nested `struct { int x; };`, takes the
        // anonymous-member path.
        if (member.declarators().isEmpty()) {
            anonymousMember(member, base, members, names);
            return;
        }
        List<MemberDeclarator> declarators = member.declarators();
        for (int i = 0; i < declarators.size(); i++) {
            MemberDeclarator declarator = declarators.get(i);
            // Only the last declarator of the last declaration counts as the final member.
            boolean lastMember = lastDeclaration && i == declarators.size() - 1;
            Declarator named = declarator.declarator();
            CType type = base;
            String name = null;
            Span span = declarator.span();
            // An unnamed bit-field like `int : 3` has no declarator, so it keeps the base type and
            // the declarator's span.
            if (named != null) {
                Declared declared = declare(named, base, null);
                type = declared.type();
                Identifier identifier = declared.name();
                if (identifier != null) {
                    name = identifier.name();
                    span = identifier.span();
                }
            }
            // -1 marks a member that is not a bit-field; bitFieldWidth also returns -1 when the
            // member's type cannot hold a bit-field.
            int bitWidth = -1;
            Expression width = declarator.bitFieldWidth();
            if (width != null) {
                bitWidth = bitFieldWidth(width, type, name, declarator.span());
            }
            // members.size() counts the members accepted so far, so 0 means no earlier member, and
            // a flexible array needs at least one.
            type = checkMemberType(type, span, tag, members.size(), lastMember);
            // Unnamed members never conflict. A repeated name is reported and the member is not
            // added, so the first declaration is the one kept.
            if (name == null || names.add(name)) {
                members.add(new TagDeclaration.Member(name, type, bitWidth, span));
            } else {
                Span previous = previousMember(members, name);
                analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, span, previous,
                        "name", name);
            }
        }
    }

    /** The span of the named member earlier in {@code members}, looking through anonymous members. */
    private static Span previousMember(List<TagDeclaration.Member> members, String name) {
        // Scans the members in order, matching a direct name or one found in a complete anonymous
        // member; Span.NONE is returned when nothing matches.
        for (TagDeclaration.Member member : members) {
            if (name.equals(member.name())) {
                return member.span();
            }
            if (member.isAnonymous()) {
                TagDeclaration nested = Conversions.recordTag(member.type());
                if (nested != null && nested.isComplete() && nested.findMember(name).isPresent()) {
                    return nested.findMember(name).get().span();
                }
            }
        }
        return Span.NONE;
    }

    /**
     * A member declaration without declarators. Only an anonymous structure or union definition
     * becomes a member; its member names are checked against those already declared.
     */
    private void anonymousMember(SimpleMemberDeclaration member, CType type,
            List<TagDeclaration.Member> members, Set<String> names) {
        // Only an unnamed tag whose own specifier is a definition qualifies. `struct { int a; };`
        // becomes a member, while `struct T;`, `struct T { int a; };` or a typedef name for an
        // anonymous struct adds nothing.
        TagDeclaration nested = Conversions.recordTag(type);
        boolean anonymousDefinition = nested != null && nested.name().isEmpty()
                && member.specifiers().specifiers().stream().anyMatch(
                        s -> s instanceof StructOrUnionSpecifier sou && sou.definition());
        if (anonymousDefinition && nested.isComplete()) {
            for (TagDeclaration.Member inner : nested.members()) {
                String name = inner.name();
                // The inner names join the outer set, so `struct { int a; struct { int a; }; }` is
                // reported; the anonymous member is still added.
                if (name != null && !names.add(name)) {
                    analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, inner.span(),
                            previousMember(members, name), "name", name);
                }
            }
            members.add(new TagDeclaration.Member(null, type, -1, member.span()));
            return;
        }
    }

    private int bitFieldWidth(Expression width, CType type, @Nullable String name, Span span) {
        // Bit-fields are reported as unsupported, but the width is still checked in order: the
        // member type, then constancy, then range, then a zero width on a named member.
        analysis.unsupported(span, Phrase.BIT_FIELD);
        IntegerValue value = analysis.expressions.integerConstant(width);
        CType unqualified = type.unqualified();
        boolean allowed = unqualified instanceof IntegerType || unqualified instanceof BitIntType
                || unqualified instanceof EnumType;
        if (!allowed) {
            analysis.report(DiagnosticCode.TYPE_MISMATCH, span, "expected", Phrase.INTEGER_TYPE,
                    "actual", Analysis.spell(type));
            // A type that cannot hold a bit-field, such as float, is reported and the member is
            // not treated as a bit-field.
            return -1;
        }
        if (value == null) {
            return 1; // recovery
        }
        // The limit is the width in bits of the declared type; an incomplete type, such as an enum
        // still being defined, uses 32.
        int bits = unqualified.isComplete() ? analysis.layout.bitsOf(unqualified) : 32;
        // Example, where int has 32 bits: `int x : 33` is reported and gets width 1, `int : 0` is
        // accepted as 0, and `int x : 0` is reported and gets width 1.
        if (value.value().signum() < 0 || value.value().compareTo(BigInteger.valueOf(bits)) > 0) {
            analysis.report(DiagnosticCode.TYPE_MISMATCH, width.span(),
                    "expected", Phrase.BIT_FIELD_WIDTH, "actual", value.value().toString(), "limit", bits);
            return 1;
        }
        if (value.value().signum() == 0 && name != null) {
            analysis.report(DiagnosticCode.TYPE_MISMATCH, width.span(),
                    "expected", Phrase.POSITIVE_WIDTH_FOR_NAMED_BIT_FIELD, "actual", "0");
            return 1;
        }
        return value.value().intValue();
    }

    /**
     * A function member becomes a pointer, a variably modified member gets constant lengths, and a
     * trailing incomplete array in a struct with earlier members becomes a flexible array member of
     * length zero; any other incomplete member is reported.
     */
    private CType checkMemberType(CType type, Span span, TagDeclaration tag, int index, boolean lastMember) {
        // Example: in `struct S { int n; int a[]; }`, a becomes int[0] as a flexible member.
        // `struct S { int a[]; }` has index 0, so it is reported as incomplete and becomes int[1].
        // A union never gets a flexible member.
        if (type.isFunction()) {
            analysis.report(DiagnosticCode.TYPE_MISMATCH, span, "expected", Phrase.OBJECT_TYPE,
                    "actual", Analysis.spell(type));
            return PointerType.to(type);
        }
        if (Conversions.isVariablyModified(type)) {
            analysis.unsupported(span, Phrase.VARIABLY_MODIFIED_MEMBER);
            // A variably modified member is reported as unsupported and rebuilt with constant
            // lengths.
            return withConstantLengths(type);
        }
        if (type.isComplete()) {
            return type;
        }
        boolean flexible = type instanceof ArrayType && tag.kind() == TagDeclaration.Kind.STRUCT
                && index > 0 && lastMember;
        if (flexible) {
            analysis.unsupported(span, Phrase.FLEXIBLE_ARRAY_MEMBER);
            return ArrayType.of(((ArrayType) type).element(), 0);
        }
        analysis.report(DiagnosticCode.INCOMPLETE_TYPE, span, "type", Analysis.spell(type));
        return type instanceof ArrayType array ? ArrayType.of(array.element(), 1) : IntegerType.INT;
    }

    /**
     * Rewrites each nested array level whose length is -1 to length 1, so `int a[n][m]` becomes
     * int[1][1]. Recursion follows only array elements, so a pointer to a variable-length array is
     * returned as it is.
     */
    private static CType withConstantLengths(CType type) {
        if (type instanceof ArrayType array) {
            long length = array.length() == -1 ? 1 : array.length();
            return ArrayType.of(withConstantLengths(array.element()), length);
        }
        return type;
    }

    // --------------------------------------------- Enums

    CType resolveEnum(EnumSpecifier specifier, boolean standalone) {
        Identifier tagName = specifier.tag();
        CType fixed = null;
        EnumTypeSpecifier fixedSpecifier = specifier.underlyingType();
        if (fixedSpecifier != null) {
            // The fixed underlying type is resolved first, so both the definition and the
            // reference paths see it.
            fixed = underlyingType(fixedSpecifier.specifiers());
        }
        TagDeclaration tag;
        if (specifier.definition()) {
            tag = enumForDefinition(tagName, fixed, specifier.span());
            analysis.tables.tagsByNode.put(specifier, tag);
            defineEnumerators(tag, specifier, fixed);
        } else {
            tag = enumForReference(tagName, fixed, specifier.span(), standalone);
            analysis.tables.tagsByNode.put(specifier, tag);
        }
        return EnumType.of(tag);
    }

    /**
     * Qualifiers are dropped. Anything that is not an IntegerType, such as `enum E : float`, is
     * reported and replaced by int.
     */
    private CType underlyingType(SpecifierQualifierList list) {
        Specifiers specifiers = resolve(list, List.of());
        CType type = specifiers.type().unqualified();
        if (!(type instanceof IntegerType)) {
            analysis.report(DiagnosticCode.INVALID_TYPE_SPECIFIER_COMBINATION, list.span(),
                    "specifiers", "enum : " + Analysis.spell(type));
            return IntegerType.INT;
        }
        return type;
    }

    /**
     * A named enum may be defined once and must keep one fixed underlying type
     * ({@code enum A : long { ... }; enum A : int { ... };} conflicts); an anonymous definition always
     * stands alone.
     */
    private TagDeclaration enumForDefinition(@Nullable Identifier tagName, @Nullable CType fixed, Span span) {
        if (tagName == null) {
            return analysis.newTag(TagDeclaration.Kind.ENUM, null, span);
        }
        TagDeclaration existing = analysis.scope().lookupLocalTag(tagName.name()).orElse(null);
        // Reuse needs an enum tag in the same scope with no enumerators yet. Without a written
        // underlying type it must also be incomplete; with one it must be incomplete or have an
        // equal underlying type. Example: `enum E; enum E { A };` reuses the tag, while a second
        // `enum E { B };` in the same scope conflicts.
        if (existing != null && existing.kind() == TagDeclaration.Kind.ENUM && !existing.hasEnumerators()
                && (fixed == null ? !existing.isComplete()
                : !existing.isComplete() || existing.underlyingType().equals(fixed))) {
            return existing;
        }
        if (existing != null) {
            analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, tagName.span(),
                    existing.definitionSpan().orElse(existing.declarationSpan()), "name",
                    existing.kind().keyword() + " " + tagName.name());
        }
        TagDeclaration tag = analysis.newTag(TagDeclaration.Kind.ENUM, tagName.name(), tagName.span());
        analysis.scope().declareTag(tagName.name(), tag);
        return tag;
    }

    private TagDeclaration enumForReference(@Nullable Identifier tagName, @Nullable CType fixed, Span span,
            boolean standalone) {
        // An anonymous reference is always a fresh tag, which gets the written underlying type
        // when there is one.
        if (tagName == null) {
            TagDeclaration tag = analysis.newTag(TagDeclaration.Kind.ENUM, null, span);
            if (fixed != null) {
                tag.fixUnderlyingType(fixed, span);
            }
            return tag;
        }
        TagDeclaration existing = standalone
                ? analysis.scope().lookupLocalTag(tagName.name()).orElse(null)
                : analysis.scope().lookupTag(tagName.name()).orElse(null);
        if (existing != null) {
            if (existing.kind() == TagDeclaration.Kind.ENUM) {
                // A disagreement needs a written underlying type and a complete existing tag whose
                // type is unfixed or different. An incomplete existing tag takes the written type,
                // and a reference with no written type always matches.
                boolean disagree = fixed != null && existing.isComplete()
                        && (!existing.hasFixedUnderlyingType() || !existing.underlyingType().equals(fixed));
                if (disagree) {
                    analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, tagName.span(),
                            existing.definitionSpan().orElse(existing.declarationSpan()), "name",
                            "enum " + tagName.name());
                } else if (fixed != null && !existing.isComplete()) {
                    existing.fixUnderlyingType(fixed, span);
                }
                return existing;
            }
            analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, tagName.span(),
                    existing.declarationSpan(), "name", existing.kind().keyword() + " " + tagName.name());
        }
        TagDeclaration tag = analysis.newTag(TagDeclaration.Kind.ENUM, tagName.name(), tagName.span());
        analysis.scope().declareTag(tagName.name(), tag);
        if (fixed != null) {
            tag.fixUnderlyingType(fixed, span);
        }
        return tag;
    }

    private void defineEnumerators(TagDeclaration tag, EnumSpecifier specifier, @Nullable CType fixed) {
        EnumType enumType = EnumType.of(tag);
        // A reused incomplete tag receives the written underlying type before any enumerator is
        // analysed.
        if (fixed != null && !tag.isComplete()) {
            tag.fixUnderlyingType(fixed, specifier.span());
        }
        List<TagDeclaration.Enumerator> enumerators = new ArrayList<>();
        // next starts at 0 and each enumerator's value is next unless given. minimum and maximum
        // also start at 0, so 0 is always inside the range used to choose the implicit type: `enum
        // { A = 5 }` is sized for 0 to 5.
        BigInteger next = BigInteger.ZERO;
        BigInteger minimum = BigInteger.ZERO;
        BigInteger maximum = BigInteger.ZERO;
        for (Enumerator enumerator : specifier.enumerators()) {
            BigInteger value = next;
            Expression expression = enumerator.value();
            if (expression != null) {
                IntegerValue constant = analysis.expressions.integerConstant(expression);
                // A non-constant value keeps the implicit next value instead.
                value = constant == null ? next : constant.value();
            }
            CType range = fixed != null ? fixed : IntegerType.UNSIGNED_LONG;
            // With a fixed underlying type every value must fit it; without one it must lie between
            // the minimum of long and the maximum of unsigned long.
            if (fixed != null && !analysis.constants.fits(value, fixed)) {
                analysis.report(DiagnosticCode.TYPE_MISMATCH, enumerator.span(), "expected", Phrase.VALUE_OF_TYPE,
                        "actual", value.toString(), "type", Analysis.spell(fixed));
                value = analysis.constants.wrap(value, fixed).value();
            } else if (fixed == null && (value.compareTo(analysis.constants.minOf(IntegerType.LONG)) < 0
                    || value.compareTo(analysis.constants.maxOf(range)) > 0)) {
                analysis.report(DiagnosticCode.TYPE_MISMATCH, enumerator.span(), "expected",
                        Phrase.VALUE_OF_LONG_OR_UNSIGNED_LONG, "actual", value.toString());
                // Example: without a written underlying type, a value above the maximum of
                // unsigned long or below the minimum of long is reported and wrapped into long.
                value = analysis.constants.wrap(value, IntegerType.LONG).value();
            }
            // The range is updated from the value after any wrapping.
            minimum = minimum.min(value);
            maximum = maximum.max(value);
            String name = enumerator.name().name();
            Span span = enumerator.name().span();
            // Any name already in the same scope conflicts, for example a variable with the
            // enumerator's name. The enumerator is still declared.
            Symbol previous = analysis.scope().lookupLocal(name).orElse(null);
            if (previous != null) {
                analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, span, previous.span(),
                        "name", name);
            }
            // The symbol keeps the exact value; the tag's list keeps its low 64 bits, which a value
            // above the maximum of long, in unsigned long's range, reads back through the
            // underlying type.
            EnumConstantSymbol symbol = analysis.newEnumConstant(name, value, enumType, span);
            analysis.scope().declare(name, symbol);
            analysis.tables.declarations.put(enumerator, symbol);
            analysis.tables.declarations.put(enumerator.name(), symbol);
            enumerators.add(new TagDeclaration.Enumerator(name, value.longValue(), span));
            // The next implicit value follows the value actually used: `A = 5, B` gives B the
            // value 6, and after a wrap it continues from the wrapped value.
            next = value.add(BigInteger.ONE);
        }
        if (enumerators.isEmpty()) {
            analysis.unsupported(specifier.span(), Phrase.EMPTY_ENUM);
        }
        // Without a fixed underlying type, one is chosen from the range of the values.
        CType underlying = fixed != null ? fixed : implicitUnderlyingType(minimum, maximum);
        // Reported only when even the last candidate cannot hold both extremes. Example: minimum
        // -1 with a maximum above the maximum of long chooses long, and the maximum does not fit.
        if (fixed == null && (!analysis.constants.fits(minimum, underlying)
                || !analysis.constants.fits(maximum, underlying))) {
            analysis.report(DiagnosticCode.TYPE_MISMATCH, specifier.span(),
                    "expected", Phrase.VALUES_OF_ONE_INTEGER_TYPE, "actual", Phrase.TWO_VALUES, "minimum",
                    minimum.toString(), "maximum", maximum.toString());
        }
        // A tag that already has enumerators keeps them, and a reused tag is completed only if its
        // underlying type agrees with the chosen one.
        if (!tag.hasEnumerators() && (!tag.isComplete() || tag.underlyingType().equals(underlying))) {
            tag.completeEnum(enumerators, underlying, specifier.span());
        }
    }

    /**
     * For an enum without a fixed underlying type: the first of unsigned int and unsigned long that
     * holds all values when none is negative, otherwise the first of int and long; the last candidate
     * if none fits.
     */
    private CType implicitUnderlyingType(BigInteger minimum, BigInteger maximum) {
        // Example, where int has 32 bits and long has 64: values 0 to 300 give unsigned int, -1 to
        // 5 give int, and -1 with 2^40 give long.
        List<IntegerType> candidates = minimum.signum() >= 0
                ? List.of(IntegerType.UNSIGNED_INT, IntegerType.UNSIGNED_LONG)
                : List.of(IntegerType.INT, IntegerType.LONG);
        for (IntegerType candidate : candidates) {
            if (analysis.constants.fits(minimum, candidate) && analysis.constants.fits(maximum, candidate)) {
                return candidate;
            }
        }
        return candidates.getLast();
    }

    /**
     * The type of an enumeration constant: the enum type when its underlying type is fixed, otherwise
     * {@code int} if every enumerator fits it.
     */
    CType enumConstantType(EnumConstantSymbol constant) {
        // Example: an enum without a written underlying type holding 0 and 2^40 gives every
        // constant the enum type, while one holding 0 and 5 gives int. With a written underlying
        // type the enum type always applies.
        TagDeclaration tag = constant.type().declaration();
        if (tag.isComplete() && tag.hasFixedUnderlyingType()) {
            return constant.type();
        }
        BigInteger value = constant.value();
        if (tag.isComplete() && tag.hasEnumerators()) {
            // The stored values are the low 64 bits, so each is wrapped back through the
            // underlying type before testing whether it fits int.
            boolean allFitInt = tag.enumerators().stream()
                    .allMatch(e -> analysis.constants.fits(
                            analysis.constants.wrap(BigInteger.valueOf(e.value()), tag.underlyingType()).value(),
                            IntegerType.INT));
            return allFitInt ? IntegerType.INT : constant.type();
        }
        // Reached until completeEnum has run, for example while later enumerator values in the
        // same list are evaluated. The constant's own value decides: int if it fits, otherwise the
        // implicit type for that single value.
        return analysis.constants.fits(value, IntegerType.INT) ? IntegerType.INT : implicitUnderlyingType(value, value);
    }
}

/*
 * Analyses declarations and function definitions: each one is routed to a typedef, function or
 * object path, which resolves its type through `analysis.types`, then creates or reuses a symbol
 * and records it in `analysis.tables`. Every declaration of an entity with linkage looks the name
 * up in `analysis.linked` and shares the first symbol it finds, while entities without linkage get
 * a fresh symbol in the current scope. The instance carries state across a unit: which functions
 * are defined, which linked objects are initialized, and which file-scope objects are still
 * incomplete. `completeTentativeDefinitions` is meant to run after every external declaration of
 * the unit, since it settles those incomplete objects.
 */
package telretra.lang.sema;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.ArrayDesignator;
import telretra.lang.ast.AttributeDeclaration;
import telretra.lang.ast.BracedInitializer;
import telretra.lang.ast.Declaration;
import telretra.lang.ast.DeclarationSpecifier;
import telretra.lang.ast.EnumSpecifier;
import telretra.lang.ast.ExpressionInitializer;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.Initializer;
import telretra.lang.ast.InitializerListEntry;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.StaticAssertDeclaration;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.StructOrUnionSpecifier;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.Phrase;
import telretra.lang.source.Span;
import telretra.lang.types.ArrayType;
import telretra.lang.types.CType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.IntegerType;
import telretra.lang.types.PointerType;
import telretra.lang.types.Qualifiers;

/**
 * Declarations and function definitions: storage duration and linkage (C 6.2.2, 6.2.4), one symbol
 * per entity however often it is declared, initializers, and {@code static_assert}.
 */
final class DeclarationAnalyzer {
    /**
     * Shared with the other analyzers; it supplies the current and file scopes, the
     * name-to-linked-symbol map, the result tables and the diagnostic reporting.
     */
    private final Analysis analysis;
    /** Where each defined function's body is, for a second definition's note. */
    private final Map<FunctionSymbol, Span> definitions = new IdentityHashMap<>();
    /** Objects with linkage that have an initializer already. */
    private final Set<VariableSymbol> initialized = Collections.newSetFromMap(new IdentityHashMap<>());
    /** File-scope definitions without initializer whose type may still be completed. */
    private final List<VariableSymbol> tentative = new ArrayList<>();

    DeclarationAnalyzer(Analysis analysis) {
        this.analysis = analysis;
    }

    /**
     * A file-scope declaration that is not a function definition takes the same path as a block
     * declaration; whether it is at file scope is decided later by comparing the current scope
     * with `analysis.fileScope`.
     */
    void analyzeExternal(ExternalDeclaration declaration) {
        switch (declaration) {
            case FunctionDefinition definition -> functionDefinition(definition);
            case Declaration other -> analyzeBlockDeclaration(other);
        }
    }

    void analyzeBlockDeclaration(Declaration declaration) {
        switch (declaration) {
            case SimpleDeclaration simple -> simpleDeclaration(simple);
            case StaticAssertDeclaration assertion -> analyzeStaticAssert(assertion);
            // Attribute declarations produce no symbols or diagnostics here.
            case AttributeDeclaration ignored -> {
            }
        }
    }

    /** A declaration in a {@code for} clause may only declare objects of automatic storage. */
    void analyzeForDeclaration(Declaration declaration) {
        if (declaration instanceof SimpleDeclaration simple) {
            for (DeclarationSpecifier specifier : simple.specifiers().specifiers()) {
                // Each storage specifier other than auto or register is reported on its own; for
                // example `for (static int i = 0; ...)` reports "static (for)".
                if (specifier instanceof StorageClassSpecifier storage && storage.storageClass() != StorageClass.AUTO
                        && storage.storageClass() != StorageClass.REGISTER) {
                    analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION, storage.span(), "specifiers",
                            storage.storageClass().keyword().spelling() + " (for)");
                }
            }
        }
        // The declaration is analysed even after a report, so its names are still declared for the
        // loop.
        analyzeBlockDeclaration(declaration);
    }

    void analyzeStaticAssert(StaticAssertDeclaration assertion) {
        // A null value means no integer constant was obtained, and then no failure is reported
        // here.
        IntegerValue value = analysis.expressions.integerConstant(assertion.condition());
        StringLiteral message = assertion.message();
        if (message != null) {
            // The message is analysed whether or not the assertion fails, and before `text` reads
            // it back from the string tables by its index.
            analysis.expressions.analyze(message);
        }
        // Only a value known to be zero fails: `static_assert(1 == 2, "x")` reports the message
        // "x", and without a message the argument is "none".
        if (value != null && value.isZero()) {
            analysis.report(DiagnosticCode.STATIC_ASSERTION_FAILED, assertion.span(), "message",
                    message == null ? "none" : text(message));
        }
    }

    /** The text of a string literal, for a message. */
    private String text(StringLiteral literal) {
        var value = analysis.tables.stringConstants.get(analysis.tables.stringIndices.get(literal));
        // Both branches leave out the last code unit. Units of a byte-encoded literal are
        // truncated to bytes and decoded together as UTF-8, so a multi-byte sequence becomes one
        // character; other units are cast one by one to char, which keeps only their low 16 bits.
        long[] units = value.codeUnits();
        if (value.prefix().isByteEncoded()) {
            byte[] bytes = new byte[units.length - 1];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) units[i];
            }
            return new String(bytes, StandardCharsets.UTF_8);
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < units.length - 1; i++) {
            text.append((char) units[i]);
        }
        return text.toString();
    }

    /**
     * The unit is complete: a file-scope array still of unknown length gets one element (C 6.9.2),
     * any other object of incomplete type is reported.
     */
    void completeTentativeDefinitions() {
        // Types are read only now, so a completion made after the object was listed counts: after
        // `int a[]; int a[4];` the shared symbol is already complete and nothing happens. A lone
        // `int a[];` becomes `int[1]`.
        for (VariableSymbol variable : tentative) {
            CType type = variable.type();
            if (type instanceof ArrayType array && !array.isComplete()) {
                variable.completeType(ArrayType.of(array.element(), 1));
            } else if (!type.isComplete()) {
                analysis.report(DiagnosticCode.INCOMPLETE_TYPE, variable.span(), "type", Analysis.spell(type));
            }
        }
    }

    // --------------------------------------------- Declarations

    private void simpleDeclaration(SimpleDeclaration declaration) {
        // Declarations without declarators, such as `struct S;`, `enum E { A };` or a bare `int;`.
        if (declaration.declarators().isEmpty()) {
            standaloneTag(declaration);
            return;
        }
        // The specifiers are resolved once and shared by all declarators, so in `int a, *b;` both
        // start from `int`.
        TypeResolver.Specifiers specifiers = analysis.types.resolve(declaration.specifiers(), declaration.attributes());
        boolean fileScope = analysis.scope() == analysis.fileScope;
        for (int i = 0; i < declaration.declarators().size(); i++) {
            // Only the first declarator is flagged, so an implicit int is reported once per
            // declaration rather than once per name.
            declarator(specifiers, declaration.declarators().get(i), fileScope, i == 0);
        }
    }

    /**
     * {@code struct S;} declares a new tag in the current scope; other declarations without
     * declarators resolve as usual.
     */
    private void standaloneTag(SimpleDeclaration declaration) {
        List<DeclarationSpecifier> specifiers = declaration.specifiers().specifiers();
        // Only a lone struct, union or enum specifier without a body takes the tag path; `const
        // struct S;` has two specifiers and `struct S { int x; };` is a definition, so both
        // resolve as usual.
        DeclarationSpecifier only = specifiers.size() == 1 ? specifiers.getFirst() : null;
        if (only instanceof StructOrUnionSpecifier tag && !tag.definition()) {
            analysis.types.resolveStructOrUnion(tag, true);
        } else if (only instanceof EnumSpecifier tag && !tag.definition()) {
            analysis.types.resolveEnum(tag, true);
        } else {
            analysis.types.resolve(declaration.specifiers(), declaration.attributes());
        }
    }

    private void declarator(TypeResolver.Specifiers specifiers, InitDeclarator init, boolean fileScope, boolean first) {
        // No scope is passed here; a function definition passes its body scope instead so its
        // parameters are declared there.
        TypeResolver.Declared declared = analysis.types.declare(init.declarator(), specifiers.type(), null);
        Identifier name = declared.name();
        // Attributes from the specifiers and from the declarator are merged; the enum set
        // collapses duplicates.
        Set<StandardAttribute> attributes = EnumSet.noneOf(StandardAttribute.class);
        attributes.addAll(specifiers.attributes());
        attributes.addAll(declared.attributes());
        CType type = declared.type();
        boolean inferred = false;
        // Inference needs auto storage, no type specifier, a plain identifier declarator and an
        // expression initializer. `auto p = arr;` with `arr` of type `int[3]` gives `int *`;
        // `const auto c = 1.5;` gives `const double`, because the specifiers' qualifiers are put
        // back after the value conversion drops them.
        if (specifiers.storageClass() == StorageClass.AUTO && !specifiers.hasTypeSpecifier()
                && init.declarator() instanceof IdentifierDeclarator
                && init.initializer() instanceof ExpressionInitializer initializer) {
            // C23 type inference: the type of the initializer's value.
            inferred = true;
            type = Conversions.valueType(analysis.expressions.analyze(initializer.expression()).type())
                    .qualified(specifiers.type().qualifiers());
        } else if (!specifiers.hasTypeSpecifier() && first) {
            analysis.report(DiagnosticCode.INVALID_TYPE_SPECIFIER_COMBINATION, specifiers.span(), "specifiers",
                    "implicit int");
        }
        // The typedef test comes first, so `typedef int F(void);` names a function type rather
        // than declaring a function.
        if (specifiers.isTypedef()) {
            typedef(init, name, type);
        } else if (type instanceof FunctionType function) {
            functionDeclaration(specifiers, init, name, function, attributes, fileScope);
        } else {
            object(specifiers, init, name, type, attributes, fileScope, inferred);
        }
    }

    private void typedef(InitDeclarator init, Identifier name, CType type) {
        // A typedef cannot take an initializer; its expressions are still analysed through `skip`.
        if (init.initializer() != null) {
            analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION, init.initializer().span(),
                    "specifiers", "typedef (initializer)");
            skip(init.initializer());
        }
        Symbol previous = analysis.scope().lookupLocal(name.name()).orElse(null);
        TypedefSymbol symbol;
        // Repeating a typedef with an equal type reuses its symbol; a different type, or any other
        // kind of symbol already in this scope, is reported and a new typedef symbol is declared
        // anyway.
        if (previous instanceof TypedefSymbol same && same.type().equals(type)) {
            symbol = same;
        } else {
            if (previous != null) {
                analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, name.span(), previous.span(),
                        "name", name.name());
            }
            symbol = analysis.newTypedef(name.name(), type, name.span());
            analysis.scope().declare(name.name(), symbol);
        }
        record(init, symbol);
    }

    private void functionDeclaration(TypeResolver.Specifiers specifiers, InitDeclarator init, Identifier name,
            FunctionType type, Set<StandardAttribute> attributes, boolean fileScope) {
        StorageClass storage = specifiers.storageClass();
        // Accepted are no storage class, extern, or static at file scope. A block-scope `static
        // void f(void);` reports "static (function)"; with no storage class, the text names
        // thread_local or else constexpr.
        if (storage != null && storage != StorageClass.EXTERN && (storage != StorageClass.STATIC || !fileScope)
                || specifiers.isThreadLocal() || specifiers.isConstexpr()) {
            analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION, specifiers.span(), "specifiers",
                    (storage != null ? storage.keyword().spelling()
                            : specifiers.isThreadLocal() ? "thread_local" : "constexpr") + " (function)");
        }
        // `int f(void) = 0;` is reported as a type mismatch, and the initializer's expressions are
        // still analysed.
        if (init.initializer() != null) {
            analysis.report(DiagnosticCode.TYPE_MISMATCH, init.initializer().span(), "context", Phrase.INITIALIZER,
                    "expected", Phrase.OBJECT_TYPE, "actual", Analysis.spell(type));
            skip(init.initializer());
        }
        // Static gives internal linkage; otherwise the linkage an earlier declaration gave the
        // name carries over, so after `static int f(void);` a later `int f(void);` is internal
        // too.
        Linkage linkage = storage == StorageClass.STATIC ? Linkage.INTERNAL : priorLinkage(name.name());
        FunctionSymbol function = declareFunction(name, type, linkage, specifiers, attributes, analysis.scope());
        record(init, function);
    }

    /** The linkage of the entity an earlier declaration with linkage gave the name, else external. */
    private Linkage priorLinkage(String name) {
        // A name never declared with linkage maps to null and gets external linkage, as does any
        // other kind of symbol.
        return switch (analysis.linked.get(name)) {
            case FunctionSymbol function -> function.linkage();
            case VariableSymbol variable -> variable.linkage();
            case null, default -> Linkage.EXTERNAL;
        };
    }

    /** The function's symbol, shared with its earlier declarations, declared in {@code scope}. */
    private FunctionSymbol declareFunction(Identifier name, FunctionType type, Linkage linkage,
            TypeResolver.Specifiers specifiers, Set<StandardAttribute> attributes, Scope scope) {
        // `prior` is the entity with linkage bearing this name anywhere in the unit; `local` is
        // what the name means in this scope only.
        Symbol prior = analysis.linked.get(name.name());
        Symbol local = scope.lookupLocal(name.name()).orElse(null);
        FunctionSymbol function;
        // A function already seen is reused even when the types clash, so every declaration of it
        // shares one symbol and the clash is reported once here.
        if (prior instanceof FunctionSymbol earlier) {
            if (!earlier.type().isCompatibleWith(type)) {
                reportIncompatible(name, type, earlier);
            }
            function = earlier;
        } else {
            // A linked variable of the same name, or else a local non-function, conflicts; the new
            // function then takes the name's place in `analysis.linked`.
            Symbol conflicting = prior != null ? prior : local;
            if (conflicting != null) {
                analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, name.span(), conflicting.span(),
                        "name", name.name());
            }
            function = analysis.newFunction(name.name(), type, linkage, name.span());
            analysis.linked.put(name.name(), function);
        }
        // Catches a block-scope name that hides nothing linked, as in `int f; void f(void);` in a
        // block. The test against `prior` keeps a local that is the prior entity from being
        // reported a second time.
        if (local != null && local != function && local != prior) {
            analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, name.span(), local.span(),
                    "name", name.name());
        }
        // Each declaration's inline and noreturn flags and attributes are passed to the shared
        // symbol.
        function.declare(specifiers.isInline(), specifiers.isNoreturn(), attributes);
        // Declared in the given scope, so a block-scope declaration is visible only in that block
        // while still sharing the unit-wide symbol.
        scope.declare(name.name(), function);
        return function;
    }

    private void reportIncompatible(Identifier name, CType type, Symbol earlier) {
        // The new declaration's type is spelled as "actual" and the earlier one's as "expected".
        analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, name.span(), earlier.span(),
                "name", name.name(), "reason", "incompatible_type", "actual", Analysis.spell(type),
                "expected", Analysis.spell(earlier.type()));
    }

    private void object(TypeResolver.Specifiers specifiers, InitDeclarator init, Identifier name, CType declaredType,
            Set<StandardAttribute> attributes, boolean fileScope, boolean inferred) {
        StorageClass storage = specifiers.storageClass();
        boolean constexpr = specifiers.isConstexpr();
        boolean threadLocal = specifiers.isThreadLocal();
        Initializer initializer = init.initializer();
        analysis.types.reportFunctionSpecifiers(specifiers, "object");
        // Objects start with static duration, thread duration if thread_local; only a block-scope
        // object that is neither extern nor static becomes automatic below.
        StorageDuration duration = threadLocal ? StorageDuration.THREAD : StorageDuration.STATIC;
        Linkage linkage = Linkage.NONE;
        boolean definition = true;
        if (fileScope) {
            // At file scope register is always reported, and auto only when it did not serve for
            // type inference, so `auto x = 1;` passes.
            if (storage == StorageClass.REGISTER || storage == StorageClass.AUTO && !inferred) {
                reportStorage(specifiers, storage.keyword().spelling() + " (file scope)");
            }
            // At file scope static or constexpr gives internal linkage, extern inherits the prior
            // linkage, and no storage class gives external. Only extern without an initializer is
            // not a definition: `int x;` defines, `extern int x;` does not, `extern int x = 1;`
            // does.
            linkage = storage == StorageClass.STATIC || constexpr ? Linkage.INTERNAL
                    : storage == StorageClass.EXTERN ? priorLinkage(name.name()) : Linkage.EXTERNAL;
            definition = storage != StorageClass.EXTERN || initializer != null;
        } else if (storage == StorageClass.EXTERN) {
            linkage = priorLinkage(name.name());
            definition = false;
            if (initializer != null) {
                reportStorage(specifiers, "extern (initializer)");
            }
        } else if (storage != StorageClass.STATIC) {
            // A block-scope thread_local without static is reported, and the object is treated as
            // automatic anyway.
            if (threadLocal) {
                reportStorage(specifiers, "thread_local (block scope)");
            }
            duration = StorageDuration.AUTOMATIC;
        }
        // constexpr implies const on the object's type.
        CType type = constexpr ? declaredType.qualified(Qualifiers.CONST) : declaredType;
        // A void object is reported and given type int so later analysis has a usable type.
        if (type.isVoid()) {
            analysis.report(DiagnosticCode.INCOMPLETE_TYPE, name.span(), "type", Analysis.spell(type));
            type = IntegerType.INT;
        }
        // Objects without linkage always get a fresh symbol; those with linkage share one across
        // declarations.
        VariableSymbol symbol = linkage == Linkage.NONE
                ? newObject(name, type, duration, attributes, constexpr)
                : linkedObject(name, type, duration, linkage, definition, attributes, constexpr);
        record(init, symbol);
        if (initializer == null) {
            // A constexpr object always needs an initializer.
            if (constexpr) {
                analysis.report(DiagnosticCode.NOT_A_CONSTANT_EXPRESSION, name.span());
            }
            // Incomplete definitions at file scope wait for `completeTentativeDefinitions`; at
            // block scope they are reported now, and `int a[];` inside a function is given type
            // `int[1]`.
            if (!type.isComplete() && definition) {
                if (fileScope) {
                    tentative.add(symbol);
                } else {
                    analysis.report(DiagnosticCode.INCOMPLETE_TYPE, name.span(), "type", Analysis.spell(type));
                    symbol.completeType(type instanceof ArrayType array ? ArrayType.of(array.element(), 1) : type);
                }
            }
            return;
        }
        // A declaration that is not a definition initializes nothing, so its initializer is only
        // analysed.
        if (!definition) {
            skip(initializer);
            return;
        }
        // The identity set counts initializers per linked object: `int x = 1; int x = 2;` is
        // reported, while `int x; int x = 1;` is not. The second initializer is still analysed.
        if (linkage != Linkage.NONE && !initialized.add(symbol)) {
            analysis.reportWithPrevious(DiagnosticCode.MULTIPLE_DEFINITION, name.span(), symbol.span(),
                    "name", name.name());
        }
        // The first flag is true for any object that is not automatic, or is constexpr; the second
        // only for constexpr.
        Initialization initialization = analysis.initializers.analyze(type, initializer,
                duration != StorageDuration.AUTOMATIC || constexpr, constexpr, name.span());
        // The initialization is kept per declarator for later stages to read.
        analysis.tables.initializations.put(init, initialization);
        // An array of unknown length takes the type the initialization reports, as in `int a[] =
        // {1, 2, 3};`.
        if (symbol.type() instanceof ArrayType array && !array.isComplete()) {
            symbol.completeType(initialization.type());
        }
        if (constexpr) {
            // Only scalars get a constant value; the type is passed unqualified, without the const
            // that constexpr added.
            symbol.setConstantValue(constexprValue(initialization, type.unqualified()));
        }
    }

    private void reportStorage(TypeResolver.Specifiers specifiers, String text) {
        analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION, specifiers.span(), "specifiers", text);
    }

    /** An object without linkage; it may not share its scope with another declaration of the name. */
    private VariableSymbol newObject(Identifier name, CType type, StorageDuration duration,
            Set<StandardAttribute> attributes, boolean constexpr) {
        // Any earlier declaration of the name in the same scope is reported, even an identical one
        // such as `int i; int i;` in a block; the new symbol is declared anyway.
        Symbol previous = analysis.scope().lookupLocal(name.name()).orElse(null);
        if (previous != null) {
            analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, name.span(), previous.span(),
                    "name", name.name());
        }
        VariableSymbol symbol = analysis.newVariable(name.name(), type, duration, Linkage.NONE, name.span(), true,
                constexpr, false, attributes);
        analysis.scope().declare(name.name(), symbol);
        return symbol;
    }

    /** An object with linkage: every declaration of it shares the first one's symbol. */
    private VariableSymbol linkedObject(Identifier name, CType type, StorageDuration duration, Linkage linkage,
            boolean definition, Set<StandardAttribute> attributes, boolean constexpr) {
        // As for functions: `prior` is the unit-wide entity with linkage, `local` what the name
        // means in this scope.
        Symbol prior = analysis.linked.get(name.name());
        Symbol local = analysis.scope().lookupLocal(name.name()).orElse(null);
        VariableSymbol symbol;
        if (prior instanceof VariableSymbol earlier) {
            if (!earlier.type().isCompatibleWith(type)) {
                reportIncompatible(name, type, earlier);
            } else if (earlier.type() instanceof ArrayType array && !array.isComplete() && type.isComplete()) {
                earlier.completeType(type);
            }
            symbol = earlier;
            // Attributes from every declaration accumulate on the shared symbol.
            symbol.addAttributes(attributes);
        } else {
            // A linked function of the same name, or else a local without linkage, conflicts; the
            // new variable then takes the name's place in `analysis.linked`.
            Symbol conflicting = prior != null ? prior : local;
            if (conflicting != null) {
                analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, name.span(), conflicting.span(),
                        "name", name.name());
            }
            symbol = analysis.newVariable(name.name(), type, duration, linkage, name.span(), definition, constexpr,
                    false, attributes);
            analysis.linked.put(name.name(), symbol);
        }
        if (local != null && local != symbol && local != prior) {
            analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, name.span(), local.span(),
                    "name", name.name());
        }
        // Any one defining declaration marks the shared symbol as defined.
        if (definition) {
            symbol.markDefinition();
        }
        analysis.scope().declare(name.name(), symbol);
        return symbol;
    }

    /** The value of a constexpr scalar: its one write, or zero for {@code {}}. */
    private @Nullable ConstantValue constexprValue(Initialization initialization, CType type) {
        // Non-scalar constexpr objects get no constant value.
        if (!type.isScalar()) {
            return null;
        }
        // An empty initializer writes nothing, so zero of type int is converted to the object's
        // type; `constexpr double d = {};` gets 0 as a double.
        if (initialization.writes().isEmpty()) {
            return analysis.constants.convert(IntegerValue.of(0, IntegerType.INT), type);
        }
        // Otherwise the first write's constant is used, or null when the write is not an
        // expression value.
        return initialization.writes().getFirst().value() instanceof InitialValue.ExpressionValue value
                ? value.constant() : null;
    }

    /**
     * Links the declarator to its symbol in the type resolver and the declarator to the symbol in
     * the declarations table.
     */
    private void record(InitDeclarator init, Symbol symbol) {
        analysis.types.recordDeclarator(init.declarator(), symbol);
        analysis.tables.declarations.put(init, symbol);
    }

    /** Analyses the expressions of an initializer that initializes nothing. */
    private void skip(Initializer initializer) {
        // Walks braced lists recursively, analysing each array designator's index and each nested
        // initializer; member designators hold no expression.
        switch (initializer) {
            case ExpressionInitializer expression -> analysis.expressions.value(expression.expression());
            case BracedInitializer braced -> {
                for (InitializerListEntry entry : braced.entries()) {
                    if (entry.designation() != null) {
                        for (var designator : entry.designation().designators()) {
                            if (designator instanceof ArrayDesignator array) {
                                analysis.expressions.value(array.index());
                            }
                        }
                    }
                    skip(entry.initializer());
                }
            }
        }
    }

    // --------------------------------------------- Function definitions

    /**
     * The body scope is opened before the declarator is resolved, so the parameters are declared in
     * it; the function is declared at file scope before its body is analysed, so it can call itself.
     */
    private void functionDefinition(FunctionDefinition definition) {
        TypeResolver.Specifiers specifiers = analysis.types.resolve(definition.specifiers(), definition.attributes());
        // Balanced by `popScope` at the end of this method.
        Scope body = analysis.pushScope(Scope.Kind.BLOCK, definition.body());
        TypeResolver.Declared declared = analysis.types.declare(definition.declarator(), specifiers.type(), body);
        Identifier name = declared.name();
        FunctionType type;
        // A definition whose declarator is not a function, such as `int x { }`, is reported and
        // given a fallback function type returning int with an empty parameter list so the body
        // can still be analysed.
        if (declared.type() instanceof FunctionType function) {
            type = function;
        } else {
            analysis.report(DiagnosticCode.TYPE_MISMATCH, definition.declarator().span(), "expected", Phrase.FUNCTION,
                    "actual", Analysis.spell(declared.type()));
            type = new FunctionType(IntegerType.INT, List.of(), false);
        }
        // Unlike ordinary declarations there is no inference here, so a missing type specifier is
        // always reported.
        if (!specifiers.hasTypeSpecifier()) {
            analysis.report(DiagnosticCode.INVALID_TYPE_SPECIFIER_COMBINATION, specifiers.span(), "specifiers",
                    "implicit int");
        }
        StorageClass storage = specifiers.storageClass();
        // Accepted are no storage class, static or extern; static needs no scope test here.
        if (storage != null && storage != StorageClass.STATIC && storage != StorageClass.EXTERN
                || specifiers.isThreadLocal() || specifiers.isConstexpr()) {
            reportStorage(specifiers, (storage != null ? storage.keyword().spelling()
                    : specifiers.isThreadLocal() ? "thread_local" : "constexpr") + " (function)");
        }
        Set<StandardAttribute> attributes = EnumSet.noneOf(StandardAttribute.class);
        attributes.addAll(specifiers.attributes());
        attributes.addAll(declared.attributes());
        Linkage linkage = storage == StorageClass.STATIC ? Linkage.INTERNAL : priorLinkage(name.name());
        // The body scope is now current, so the function is declared explicitly in the file scope,
        // not in `analysis.scope()`.
        FunctionSymbol function = declareFunction(name, type, linkage, specifiers, attributes, analysis.fileScope);
        // Keyed by symbol identity, so all definitions of one entity meet here; a second `int
        // f(void) {}` is reported against the first one's name, and only the first calls `define`.
        Span previous = definitions.putIfAbsent(function, name.span());
        if (previous != null) {
            analysis.reportWithPrevious(DiagnosticCode.MULTIPLE_DEFINITION, name.span(), previous, "name", name.name());
        } else {
            function.define(type);
        }
        // Recorded even for a repeated definition, so its declarator and node still resolve to the
        // symbol.
        analysis.types.recordDeclarator(definition.declarator(), function);
        analysis.tables.declarations.put(definition, function);
        // A void return type is accepted; any other incomplete return type or parameter type, such
        // as an undefined `struct S`, is reported.
        checkComplete(type.returnType(), definition.declarator().span(), true);
        for (VariableSymbol parameter : declared.parameters()) {
            checkComplete(parameter.type(), parameter.span(), false);
        }
        // A variadic function gets two hidden automatic parameters in its body scope.
        if (type.isVariadic()) {
            hiddenParameter("__telretra_va_count", IntegerType.INT, body);
            hiddenParameter("__telretra_va_base", PointerType.to(IntegerType.CHAR), body);
        }
        // Labels live in their own function-kind scope with no parent; collecting them before the
        // body is analysed lets a goto name a label that appears later.
        Scope labels = new Scope(Scope.Kind.FUNCTION, null);
        analysis.enterFunction(new Analysis.FunctionContext(function, labels));
        analysis.statements.collectLabels(definition.body(), labels);
        analysis.statements.analyzeBody(definition.body());
        // Unused names are reported for the body scope only after the whole body has been
        // analysed.
        analysis.statements.reportUnused(body);
        // `main` is exempt; any other non-void function whose body can reach its end is reported
        // at the closing brace.
        if (!type.returnType().isVoid() && !name.name().equals("main")
                && analysis.statements.completesNormally(definition.body().items())) {
            analysis.report(DiagnosticCode.MISSING_RETURN, StatementAnalyzer.closingBrace(definition.body()),
                    "name", name.name());
        }
        // Leaves the function and then the body scope, the reverse of the order they were entered.
        analysis.leaveFunction();
        analysis.popScope();
    }

    private void checkComplete(CType type, Span span, boolean mayBeVoid) {
        // `mayBeVoid` lets a void return type pass; for parameters void is incomplete and
        // reported.
        if (!type.isComplete() && !(mayBeVoid && type.isVoid())) {
            analysis.report(DiagnosticCode.INCOMPLETE_TYPE, span, "type", Analysis.spell(type));
        }
    }

    /** The variadic arguments' count and base, which {@code <stdarg.h>} reads by these names. */
    private void hiddenParameter(String name, CType type, Scope body) {
        // Hidden parameters have no source span, automatic storage, no linkage and no attributes.
        body.declare(name, analysis.newVariable(name, type, StorageDuration.AUTOMATIC, Linkage.NONE, Span.NONE, true,
                false, true, Set.of()));
    }
}

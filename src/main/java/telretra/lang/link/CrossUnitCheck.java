package telretra.lang.link;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.Linkage;
import telretra.lang.sema.SemanticModel;
import telretra.lang.sema.Symbol;
import telretra.lang.sema.VariableSymbol;
import telretra.lang.source.Span;
import telretra.lang.types.ArrayType;
import telretra.lang.types.CType;
import telretra.lang.types.EnumType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.PointerType;
import telretra.lang.types.StructType;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.UnionType;

/**
 * Checks the agreement of a group of translation units at their external names.
 *
 * <p>It covers functions and top-level objects with external linkage. First, a declaration whose
 * type is incompatible with an earlier declaration of the same name is reported, the earlier
 * declaration attached as a note. Second, among the declarations that remain, a name defined
 * again after an earlier definition is reported, the earlier definition attached as a note. A
 * function is defined by its body; an object declaration is a definition unless it is
 * {@code extern} without an initializer.
 */
public final class CrossUnitCheck
{
    private CrossUnitCheck()
    {
    }

    /**
     * An earlier declaration seen for a name.
     *
     * @param type The object or function type as it is written.
     * @param span The written declaration.
     */
    private record Declared(CType type, Span span)
    {
    }

    /**
     * Checks the agreement of the given units at their external names.
     *
     * <p>Conflicting declarations of a name are reported in input order; of the definitions that
     * remain in the same order, each one after the first defining a name is reported.
     *
     * @param units The translation units, in input order.
     * @param sink Receives a diagnostic for each agreement violation.
     */
    public static void check(List<SemanticModel> units, DiagnosticSink sink)
    {
        // Both maps are keyed by name in a TreeMap, but iteration order never matters here:
        // entries are only looked up, and diagnostics follow the order of units and symbols.
        Map<String, List<Declared>> declarations = new TreeMap<>();
        Map<String, Span> definitions = new TreeMap<>();
        for (SemanticModel unit : units) {
            // Computed once per unit, before its symbols are walked, so each external symbol can
            // be looked up by identity in its own unit's definitions.
            var unitDefinitions = definitions(unit);
            for (Symbol symbol : externals(unit)) {
                var type = typeOf(symbol);
                // The list is created even when the first declaration of a name turns out to
                // conflict, which cannot happen since an empty list has nothing to conflict with.
                var earlier = declarations.computeIfAbsent(symbol.name(), name -> new ArrayList<>());
                var conflict = conflict(earlier, type);
                if (conflict != null) {
                    sink.report(Diagnostic.of(DiagnosticCode.CONFLICTING_DECLARATION, symbol.span(),
                            "name", symbol.name(), "reason", "incompatible_type",
                            "expected", conflict.type().spelling(), "actual", type.spelling())
                        .withNote(new DiagnosticNote("previous_declaration", conflict.span(),
                            Map.of("name", symbol.name()))));
                    // A conflicting declaration is neither recorded nor checked as a definition,
                    // so a later declaration is compared only with those that agreed, and a
                    // conflicting definition never yields a second report for the same name.
                    continue;
                }
                // Recorded before the definition check, so a declaration that is also a definition
                // still serves as an earlier declaration for the units that follow.
                earlier.add(new Declared(type, symbol.span()));
                // Identity lookup: a symbol that is only declared in this unit, or a function
                // without a body, has no entry and stops here.
                var definition = unitDefinitions.get(symbol);
                if (definition == null) {
                    continue;
                }
                // The first definition of a name across all units is kept; every later one is
                // reported against it, so three definitions give two reports, both pointing back
                // to the first.
                var previous = definitions.putIfAbsent(symbol.name(), definition);
                if (previous != null) {
                    sink.report(Diagnostic.of(DiagnosticCode.MULTIPLE_DEFINITION, definition,
                            "name", symbol.name())
                        .withNote(new DiagnosticNote("previous_definition", previous,
                        Map.of("name", symbol.name()))));
                }
            }
        }
    }

    /**
     * Returns the first earlier declaration that {@code type} contradicts, or {@code null} when it
     * agrees with all of them and may be recorded as one more.
     *
     * @param earlier The declarations seen for the name, in input order.
     * @param type The declared object or function type.
     * @return The conflicting declaration, or {@code null}.
     */
    private static @Nullable Declared conflict(List<Declared> earlier, CType type)
    {
        for (var declared : earlier) {
            // A fresh assumption list per comparison keeps tag pairs assumed for one earlier
            // declaration from carrying over into the next.
            if (!compatible(declared.type(), type, new ArrayList<>())) {
                return declared;
            }
        }
        return null;
    }

    /**
     * Returns the external declarations of {@code unit}, functions before objects.
     *
     * @param unit The unit, its semantics resolved.
     * @return Its external function and object declarations.
     */
    private static List<Symbol> externals(SemanticModel unit)
    {
        List<Symbol> externals = new ArrayList<>();
        // Functions are added before objects, so within one unit a function and an object sharing
        // a name are checked in that order and the object is the one reported.
        for (FunctionSymbol function : unit.functionDeclarations()) {
            if (function.linkage() == Linkage.EXTERNAL) {
                externals.add(function);
            }
        }
        for (VariableSymbol variable : unit.globals()) {
            if (variable.linkage() == Linkage.EXTERNAL) {
                externals.add(variable);
            }
        }
        return externals;
    }

    /**
     * Returns the type a symbol is declared with.
     *
     * @param symbol The external function or object symbol.
     * @return Its type as written.
     */
    private static CType typeOf(Symbol symbol)
    {
        return switch (symbol) {
            case FunctionSymbol function -> function.type();
            case VariableSymbol variable -> variable.type();
            // Only reached if a symbol other than a function or an object is passed in;
            // externals() never produces one.
            default -> throw new IllegalArgumentException("Not an object or a function: " + symbol);
        };
    }

    /**
     * Maps each symbol {@code unit} defines to the written position of its first definition.
     *
     * <p>A function with a body is a definition, and so is an object declarator, unless it is
     * declared {@code extern} without an initializer.
     *
     * @param unit The unit, its semantics resolved.
     * @return The definitions of functions and objects, by symbol.
     */
    private static IdentityHashMap<Symbol, Span> definitions(SemanticModel unit)
    {
        var definitions = new IdentityHashMap<Symbol, Span>();
        for (var declaration : unit.translationUnit().declarations()) {
            if (declaration instanceof FunctionDefinition function) {
                // Only the first definition of a symbol in the unit is kept; a repeated body
                // inside one unit is left to per-unit checks.
                unit.symbolOf(function).ifPresent(
                        symbol -> definitions.putIfAbsent(symbol, nameOf(function.declarator()).span()));
                continue;
            }
            if (!(declaration instanceof SimpleDeclaration simple)) {
                continue;
            }
            // The storage class applies to the whole declaration, so it is computed once for all
            // of its declarators.
            var isExtern = simple.specifiers().specifiers().stream()
                .anyMatch(specifier -> specifier instanceof StorageClassSpecifier storage
                    && storage.storageClass() == StorageClass.EXTERN);
            for (InitDeclarator declarator : simple.declarators()) {
                // An extern declarator with an initializer still counts as a definition; only
                // extern without an initializer is skipped.
                if (declarator.initializer() == null && isExtern) {
                    continue;
                }
                // Declarators whose symbol is missing or is not a variable, such as a function
                // prototype in a simple declaration, are not definitions.
                if (unit.symbolOf(declarator).orElse(null) instanceof VariableSymbol variable) {
                    definitions.putIfAbsent(variable, nameOf(declarator.declarator()).span());
                }
            }
        }
        return definitions;
    }

    /**
     * Returns the identifier a declarator centres on.
     *
     * @param declarator The declarator of a named object or function.
     * @return Its name.
     */
    private static Identifier nameOf(Declarator declarator)
    {
        // The switch is exhaustive over the declarator kinds, so it stops only at an
        // IdentifierDeclarator; for int (*f)[3] it goes through array, parenthesized and pointer
        // to reach f.
        return switch (declarator) {
            case IdentifierDeclarator d -> d.name();
            case PointerDeclarator d -> nameOf(d.inner());
            case ParenthesizedDeclarator d -> nameOf(d.inner());
            case ArrayDeclarator d -> nameOf(d.element());
            case FunctionDeclarator d -> nameOf(d.inner());
        };
    }

    /**
     * Returns {@code true} if two types are compatible: pointers with equal qualifiers to
     * compatible pointees, arrays of compatible elements whose lengths agree when both are known
     * constants, functions agreeing in variadic form, arity, return type and unqualified parameter
     * types, and structs, unions and enums with equal qualifiers whose tags match. Other types
     * decide by themselves.
     *
     * @param a One type.
     * @param b The other type.
     * @param assumed The pairs of tags already assumed compatible, against circular types.
     * @return Whether the types are compatible.
     */
    static boolean compatible(CType a, CType b, List<TagDeclaration[]> assumed)
    {
        return switch (a) {
            case PointerType p -> b instanceof PointerType q
                && p.qualifiers().equals(q.qualifiers())
                && compatible(p.pointee(), q.pointee(), assumed);
            // A length of -1 marks an unknown length, which agrees with any length: int[] matches
            // int[4], while int[3] and int[4] do not.
            case ArrayType x -> b instanceof ArrayType y
                && compatible(x.element(), y.element(), assumed)
                && (x.isVariableLength() || y.isVariableLength()
                    || x.length() == -1 || y.length() == -1 || x.length() == y.length());
            // Arity is checked before the parameters, so parametersCompatible may index both lists
            // with the same bound.
            case FunctionType f -> b instanceof FunctionType g
                && f.isVariadic() == g.isVariadic()
                && f.parameters().size() == g.parameters().size()
                && compatible(f.returnType(), g.returnType(), assumed)
                && parametersCompatible(f, g, assumed);
            case StructType s -> b instanceof StructType t
                && s.qualifiers().equals(t.qualifiers())
                && sameTag(s.declaration(), t.declaration(), assumed);
            case UnionType s -> b instanceof UnionType t
                && s.qualifiers().equals(t.qualifiers())
                && sameTag(s.declaration(), t.declaration(), assumed);
            // Unlike the struct and union cases, an enum compared with a non-enum falls through to
            // isCompatibleWith instead of being rejected outright.
            case EnumType e when b instanceof EnumType f ->
                e.qualifiers().equals(f.qualifiers()) && sameTag(e.declaration(), f.declaration(),
                    assumed);
            default -> a.isCompatibleWith(b);
        };
    }

    /**
     * Returns whether two functions of equal arity take compatible parameter types, qualifiers
     * ignored.
     *
     * @param f One function.
     * @param g The other function.
     * @param assumed The pairs of tags already assumed compatible, against circular types.
     * @return Whether the parameter types agree.
     */
    private static boolean parametersCompatible(FunctionType f, FunctionType g,
        List<TagDeclaration[]> assumed)
    {
        for (var index = 0; index < f.parameters().size(); index++) {
            // Parameter qualifiers are dropped first, so f(const int) and f(int) agree, while
            // qualifiers under a pointer still count through the pointer case.
            if (!compatible(f.parameters().get(index).type().unqualified(),
                    g.parameters().get(index).type().unqualified(), assumed)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether two tags name the same type: the same declaration, or declarations of the
     * same kind and name that, when both are complete, agree enumerator for enumerator or member
     * for member. A tag that is incomplete on either side matches; pairs already in
     * {@code assumed} match, which stops recursion through self-referencing members.
     *
     * @param a The tag of one type.
     * @param b The tag of the other type.
     * @param assumed The pairs of tags already assumed compatible.
     * @return Whether the tags describe one type.
     */
    private static boolean sameTag(TagDeclaration a, TagDeclaration b,
        List<TagDeclaration[]> assumed)
    {
        if (a == b) {
            return true;
        }
        if (a.kind() != b.kind() || !a.name().equals(b.name())) {
            return false;
        }
        // An incomplete tag on either side matches any complete tag of the same kind and name, so
        // struct s; agrees with a full struct s.
        if (!a.isComplete() || !b.isComplete()) {
            return true;
        }
        // A pair is found only in the same order it was added, (a, b); a comparison reaching the
        // pair (b, a) is checked again until that pair is recorded too.
        for (var pair : assumed) {
            if (pair[0] == a && pair[1] == b) {
                return true;
            }
        }
        // The pair is added before members are compared, so a member pointing back to the same tag
        // finds it and returns true instead of recursing forever.
        assumed.add(new TagDeclaration[] { a, b });
        if (a.kind() == TagDeclaration.Kind.ENUM) {
            // The size check comes first because sameEnumerators walks b by a's indices.
            return a.enumerators().size() == b.enumerators().size() && sameEnumerators(a, b)
                && a.underlyingType().isCompatibleWith(b.underlyingType());
        }
        var myMembers = a.members();
        var otherMembers = b.members();
        if (myMembers.size() != otherMembers.size()) {
            return false;
        }
        for (var index = 0; index < myMembers.size(); index++) {
            var mine = myMembers.get(index);
            var other = otherMembers.get(index);
            // Member names are compared with Objects.equals because a member may have a null name.
            if (!Objects.equals(mine.name(), other.name())
                    || mine.bitWidth() != other.bitWidth()
                    || !compatible(mine.type(), other.type(), assumed)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether two enums declare the same enumerators in the same order with the same
     * values.
     *
     * @param a One enum of two of matching size.
     * @param b The other enum.
     * @return Whether the enumerator sets agree.
     */
    private static boolean sameEnumerators(TagDeclaration a, TagDeclaration b)
    {
        for (var index = 0; index < a.enumerators().size(); index++) {
            var mine = a.enumerators().get(index);
            var other = b.enumerators().get(index);
            // Values are compared with !=, which assumes value() is a primitive; boxed values
            // would be compared by reference.
            if (!mine.name().equals(other.name()) || mine.value() != other.value()) {
                return false;
            }
        }
        return true;
    }
}

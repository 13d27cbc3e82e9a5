package telretra.lang.sema;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.Expression;
import telretra.lang.ast.GenericSelection;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.ast.TypeName;
import telretra.lang.ast.TypeSpecifier;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.TagDeclaration;

/**
 * The meaning of one translation unit: its tags and symbols, and what the analysis decided for each
 * node. Questions about a node the analysis did not reach throw {@link IllegalArgumentException}.
 */
public final class SemanticModel {
    private final TranslationUnit translationUnit;
    private final DataLayout layout;
    private final List<TagDeclaration> tags;
    private final List<Symbol> symbols;
    private final Scope fileScope;
    private final Analysis.Tables tables;

    /**
     * Only tags and symbols are copied, into unmodifiable lists; the tables object is held as it
     * is, so every lookup reads the analysis's own maps.
     */
    SemanticModel(Analysis analysis) {
        this.translationUnit = analysis.unit;
        this.layout = analysis.layout;
        this.tags = List.copyOf(analysis.tags);
        this.symbols = List.copyOf(analysis.symbols);
        this.fileScope = analysis.fileScope;
        this.tables = analysis.tables;
    }

    /**
     * Analyses {@code unit}, reporting its semantic errors and warnings to {@code sink}. A unit
     * with errors still gets a model, as complete as recovery allows.
     */
    public static SemanticModel analyze(TranslationUnit unit, DiagnosticSink sink) {
        return new Analysis(unit, sink).run();
    }

    public TranslationUnit translationUnit() {
        return translationUnit;
    }

    /** The layout of this unit's types; it is not shared with other units. */
    public DataLayout layout() {
        return layout;
    }

    /** The struct, union and enum tags, in creation order. */
    public List<TagDeclaration> tags() {
        return tags;
    }

    /** Every symbol, by declaration index. */
    public List<Symbol> symbols() {
        return symbols;
    }

    public Scope fileScope() {
        return fileScope;
    }

    /** The scope a node opens: the unit, a function body, a block or statement, a prototype. */
    public Optional<Scope> scopeOf(AstNode node) {
        // Unlike the lookups that use require, a node that opens no scope gives empty here rather
        // than an exception.
        return Optional.ofNullable(tables.scopes.get(node));
    }

    /** The symbol an identifier expression refers to, or the one a declaration node declares. */
    public Optional<Symbol> symbolOf(AstNode node) {
        // An identifier expression is looked up only among uses and any other node only among
        // declarations, so an identifier expression never yields a declaration entry.
        if (node instanceof IdentifierExpression identifier) {
            return Optional.ofNullable(tables.uses.get(identifier));
        }
        return Optional.ofNullable(tables.declarations.get(node));
    }

    /** The expression's own type: qualified, arrays and functions not converted. */
    public CType typeOf(Expression expression) {
        return info(expression).type();
    }

    public CType typeOf(TypeName typeName) {
        return require(tables.typeNames, typeName);
    }

    /** The type the expression's value is converted to where it is used; its own type if none. */
    public CType convertedType(Expression expression) {
        // A missing entry means no conversion applies. An expression the analysis never reached
        // still throws, through typeOf.
        CType converted = tables.converted.get(expression);
        return converted != null ? converted : typeOf(expression);
    }

    public ValueCategory valueCategory(Expression expression) {
        return info(expression).category();
    }

    public boolean isBitField(Expression expression) {
        return info(expression).isBitField();
    }

    /** The folded value, in the expression's value type (after lvalue conversion and decay). */
    public Optional<ConstantValue> constantValue(Expression expression) {
        return Optional.ofNullable(info(expression).constant());
    }

    /** The index of the literal's value in {@link #stringConstants()}. */
    public int stringConstantIndexOf(StringLiteral literal) {
        return require(tables.stringIndices, literal);
    }

    /** The string literals' values, equal ones once. */
    public List<telretra.lang.lex.StringLiteral> stringConstants() {
        // A read-only view of the analysis's list, not a copy. The indices from
        // stringConstantIndexOf point into it.
        return Collections.unmodifiableList(tables.stringConstants);
    }

    /** The initialization of an init-declarator or a compound literal. */
    public Optional<Initialization> initializationOf(AstNode node) {
        return Optional.ofNullable(tables.initializations.get(node));
    }

    /** The label a goto jumps to, or the one a labeled statement defines. */
    public LabelSymbol labelOf(AstNode node) {
        return require(tables.labels, node);
    }

    public SwitchTable switchTableOf(SwitchStatement statement) {
        return require(tables.switchTables, statement);
    }

    /** The tag a struct, union or enum specifier declares or refers to. */
    public TagDeclaration tagOf(TypeSpecifier specifier) {
        return require(tables.tagsByNode, specifier);
    }

    public MemberPath memberOf(MemberExpression member) {
        return require(tables.members, member);
    }

    /** The association a generic selection chose. */
    public Expression genericChoiceOf(GenericSelection selection) {
        return require(tables.genericChoices, selection);
    }

    /** The functions, one symbol each, in declaration order. */
    public Iterable<FunctionSymbol> functionDeclarations() {
        // Built afresh on each call. The order follows symbols, so it is declaration-index order,
        // and the list is unmodifiable.
        return symbols.stream().filter(FunctionSymbol.class::isInstance).map(FunctionSymbol.class::cast).toList();
    }

    /**
     * The objects of static or thread storage, one symbol each, in declaration order: file-scope
     * objects, {@code static} locals and file-scope compound literals.
     */
    public Iterable<VariableSymbol> globals() {
        // hasStaticStorage is true for both STATIC and THREAD, so thread-local objects are
        // included.
        return symbols.stream()
                .filter(symbol -> symbol instanceof VariableSymbol variable && variable.hasStaticStorage())
                .map(VariableSymbol.class::cast).toList();
    }

    /**
     * Throws IllegalArgumentException for an expression with no entry, like every lookup built on
     * require.
     */
    private ExpressionInfo info(Expression expression) {
        return require(tables.expressions, expression);
    }

    /**
     * A null from the table counts as "no entry", so no table may map a node to null. The wildcard
     * key type lets tables keyed by a supertype such as AstNode be queried with a narrower node.
     */
    private static <K, V> V require(Map<? super K, V> table, K node) {
        V value = table.get(node);
        if (value == null) {
            throw new IllegalArgumentException("Not analysed: " + node.getClass().getSimpleName());
        }
        return value;
    }
}

/*
 * Holds the shared state for analysing one translation unit: identity-keyed result tables, the
 * symbol and tag lists, the map of entities with linkage, and stacks of open scopes and enclosing
 * function bodies. The constructor hands this object to each analyzer, then pushes the file scope
 * and records it as the scope of the unit node. run() passes each external declaration in source
 * order to the declaration analyzer, completes tentative definitions, and wraps the state in a
 * SemanticModel. Analyzers open and close scopes and function contexts in matched push/pop pairs.
 * The report helpers build Diagnostic values, attaching notes where asked, and forward them to the
 * sink.
 */
package telretra.lang.sema;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.DefaultLabel;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.GenericSelection;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.ast.TypeName;
import telretra.lang.ast.TypeSpecifier;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Keyword;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.EnumType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.TagDeclaration;

/**
 * The state of analysing one translation unit: its layout, the side tables the results go into, the
 * scope and function stacks, and the analyzers, which all share it.
 */
final class Analysis {

    /** The results, keyed by node identity (nodes are records, equal by value). */
    static final class Tables {
        /**
         * Each map below uses identity, so two nodes that compare equal as records but sit at
         * different places in the tree keep separate entries.
         */
        final Map<AstNode, LabelSymbol> labels = new IdentityHashMap<>();
        final Map<AstNode, Symbol> declarations = new IdentityHashMap<>();
        final Map<IdentifierExpression, Symbol> uses = new IdentityHashMap<>();
        final Map<SwitchStatement, SwitchTable> switchTables = new IdentityHashMap<>();
        final Map<Expression, ExpressionInfo> expressions = new IdentityHashMap<>();
        /**
         * Holds the last type recorded for an expression; a later recordConverted overwrites an
         * earlier one rather than adding to it.
         */
        final Map<Expression, CType> converted = new IdentityHashMap<>();
        final Map<TypeName, CType> typeNames = new IdentityHashMap<>();
        final Map<TypeSpecifier, TagDeclaration> tagsByNode = new IdentityHashMap<>();
        /**
         * The value is a position in stringConstants, so entries in that list must never be
         * removed or reordered once an index has been handed out.
         */
        final Map<StringLiteral, Integer> stringIndices = new IdentityHashMap<>();
        /**
         * Fully qualified because the lexer's StringLiteral (a decoded value) shares its simple
         * name with the AST node type imported above.
         */
        final List<telretra.lang.lex.StringLiteral> stringConstants = new ArrayList<>();
        final Map<AstNode, Initialization> initializations = new IdentityHashMap<>();
        final Map<MemberExpression, MemberPath> members = new IdentityHashMap<>();
        /**
         * The association result a _Generic selected, which address-taking and address-constant
         * code follow through the selection.
         */
        final Map<GenericSelection, Expression> genericChoices = new IdentityHashMap<>();
        /**
         * The unit node maps to fileScope; every other entry comes from pushScope, keyed by the
         * node that opened the scope.
         */
        final Map<AstNode, Scope> scopes = new IdentityHashMap<>();
    }

    /** The function whose body is being analysed. */
    static final class FunctionContext {
        final FunctionSymbol function;
        /**
         * Labels are kept in their own scope for the whole function body, separate from the block
         * scopes on the scope stack.
         */
        final Scope labelScope;
        /**
         * Nested switches push here, so the innermost switch is at the head of the deque.
         */
        final Deque<SwitchContext> switches = new ArrayDeque<>();
        int loopDepth;

        FunctionContext(FunctionSymbol function, Scope labelScope) {
            this.function = function;
            this.labelScope = labelScope;
        }

        /**
         * Read from the function symbol's type on each call, so it follows any change to that
         * symbol's type.
         */
        CType returnType() {
            return function.type().returnType();
        }
    }

    /** The switch whose body is being analysed. */
    static final class SwitchContext {
        final CType controllingType;
        final List<SwitchTable.Case> cases = new ArrayList<>();
        /**
         * BigInteger equality is numeric, so two case labels with the same value collide here
         * whatever the types of their expressions.
         */
        final Set<BigInteger> caseValues = new HashSet<>();
        /**
         * Null until a default label has been recorded for this switch.
         */
        @Nullable DefaultLabel defaultLabel;

        SwitchContext(CType controllingType) {
            this.controllingType = controllingType;
        }
    }

    final TranslationUnit unit;
    final DiagnosticSink sink;
    /**
     * A single layout instance for the unit; ExpressionAnalyzer copies this reference in its
     * constructor, which works because field initializers run before the constructor body.
     */
    final DataLayout layout = new DataLayout();
    final Tables tables = new Tables();
    /**
     * Every symbol created through the new* methods is appended here, in creation order.
     */
    final List<Symbol> symbols = new ArrayList<>();
    /**
     * Indexed the same way as symbols: a tag's index is its position in this list.
     */
    final List<TagDeclaration> tags = new ArrayList<>();
    /** The entities with linkage, by name, so that every declaration of one shares its symbol. */
    final Map<String, Symbol> linked = new HashMap<>();
    /**
     * The outermost scope; it has no parent.
     */
    final Scope fileScope = new Scope(Scope.Kind.FILE, null);
    final ConstantFolder constants;
    final TypeResolver types;
    final ExpressionAnalyzer expressions;
    final DeclarationAnalyzer declarations;
    final InitializerAnalyzer initializers;
    final StatementAnalyzer statements;
    /**
     * The head is the current scope; the constructor puts fileScope at the bottom.
     */
    private final Deque<Scope> scopes = new ArrayDeque<>();
    private final Deque<FunctionContext> functions = new ArrayDeque<>();

    /**
     * The analyzers receive this object before the constructor finishes; they may read fields
     * initialised by field initializers (such as layout) but must not rely on fileScope being on
     * the stack yet.
     */
    Analysis(TranslationUnit unit, DiagnosticSink sink) {
        this.unit = unit;
        this.sink = sink;
        this.constants = new ConstantFolder(this);
        this.types = new TypeResolver(this);
        this.expressions = new ExpressionAnalyzer(this);
        this.declarations = new DeclarationAnalyzer(this);
        this.initializers = new InitializerAnalyzer(this);
        this.statements = new StatementAnalyzer(this);
        // Without this push, scope() would throw on the first lookup, since ArrayDeque.element()
        // throws NoSuchElementException when the deque is empty.
        scopes.push(fileScope);
        tables.scopes.put(unit, fileScope);
    }

    /** Analyses the external declarations in source order. */
    SemanticModel run() {
        for (ExternalDeclaration declaration : unit.declarations()) {
            declarations.analyzeExternal(declaration);
        }
        // Runs only after every external declaration has been seen, because a later declaration of
        // the same name can still turn a tentative definition into a real one.
        declarations.completeTentativeDefinitions();
        return new SemanticModel(this);
    }

    // --------------------------------------------- Scopes and functions

    Scope scope() {
        // Throws NoSuchElementException if every scope, the file scope included, has been popped;
        // pushScope and popScope calls must therefore balance.
        return scopes.element();
    }

    /** Opens a scope inside the current one, recorded as the scope of {@code owner}. */
    Scope pushScope(Scope.Kind kind, AstNode owner) {
        // The new scope's parent is the current scope, so a lookup that misses here can continue
        // into the enclosing ones.
        Scope scope = new Scope(kind, scope());
        scopes.push(scope);
        tables.scopes.put(owner, scope);
        return scope;
    }

    /**
     * Must pair with an earlier pushScope; an extra pop would remove the file scope.
     */
    void popScope() {
        scopes.pop();
    }

    void enterFunction(FunctionContext context) {
        functions.push(context);
    }

    void leaveFunction() {
        functions.pop();
    }

    /** The function being analysed; statements only occur inside one. */
    FunctionContext requireFunction() {
        // peek() answers null on an empty deque instead of throwing, which lets this method throw
        // its own message.
        FunctionContext context = functions.peek();
        if (context == null) {
            throw new IllegalStateException("Not inside a function body");
        }
        return context;
    }

    boolean inFunction() {
        return !functions.isEmpty();
    }

    // --------------------------------------------- Diagnostics

    void report(DiagnosticCode code, Span span, Object... args) {
        sink.report(Diagnostic.of(code, span, args));
    }

    /** Reports with a note pointing at the earlier declaration (or definition) of the same name. */
    void reportWithPrevious(DiagnosticCode code, Span span, Span previous, Object... args) {
        // When previous is Span.NONE the diagnostic is sent without a note.
        Diagnostic diagnostic = Diagnostic.of(code, span, args);
        if (!previous.isNone()) {
            Object name = diagnostic.arguments().get("name");
            // A duplicate definition points at the earlier definition; every other code points at
            // the earlier declaration.
            String note = code == DiagnosticCode.MULTIPLE_DEFINITION ? "previous_definition" : "previous_declaration";
            // The note carries the name only when the diagnostic had one, since Map.of rejects
            // null values.
            diagnostic = diagnostic.withNote(new DiagnosticNote(note, previous,
                    name == null ? Map.of() : Map.of("name", name)));
        }
        sink.report(diagnostic);
    }

    void reportWithNote(DiagnosticCode code, Span span, DiagnosticNote note, Object... args) {
        sink.report(Diagnostic.of(code, span, args).withNote(note));
    }

    /** Reports, suggesting {@code similar} (declared at {@code similarSpan}) in a note when there is one. */
    void reportWithSimilar(DiagnosticCode code, Span span, String noteKey, @Nullable String similar,
            Span similarSpan, List<?> args) {
        // The arguments arrive as a list and are spread into the varargs form Diagnostic.of takes.
        Diagnostic diagnostic = Diagnostic.of(code, span, args.toArray());
        // Similarity lookups answer null when no name is close enough, and then no note is
        // attached.
        if (similar != null) {
            diagnostic = diagnostic.withNote(new DiagnosticNote(noteKey, similarSpan, Map.of("name", similar)));
        }
        sink.report(diagnostic);
    }

    void unsupported(Span span, Keyword keyword) {
        // The construct is given by the keyword's spelling; the overload below passes a Phrase
        // instead.
        report(DiagnosticCode.UNSUPPORTED_CONSTRUCT, span, "construct", keyword.spelling());
    }

    void unsupported(Span span, Phrase construct) {
        report(DiagnosticCode.UNSUPPORTED_CONSTRUCT, span, "construct", construct);
    }

    /** A type as messages spell it. */
    static String spell(CType type) {
        return type.spelling();
    }

    // --------------------------------------------- Symbols and tags

    private <T extends Symbol> T add(T symbol) {
        // Each factory passes symbols.size() to the constructor before this append, so a symbol's
        // declaration index equals its position in the list; the first symbol gets 0.
        symbols.add(symbol);
        return symbol;
    }

    LabelSymbol newLabel(String name, Span span, boolean defined) {
        return add(new LabelSymbol(name, span, symbols.size(), defined));
    }

    VariableSymbol newVariable(String name, CType type, StorageDuration storage, Linkage linkage, Span span,
            boolean definition, boolean constexpr, boolean parameter, Set<StandardAttribute> attributes) {
        return add(new VariableSymbol(name, type, storage, linkage, span, symbols.size(), definition, constexpr,
                parameter, attributes));
    }

    FunctionSymbol newFunction(String name, FunctionType type, Linkage linkage, Span span) {
        return add(new FunctionSymbol(name, type, linkage, span, symbols.size()));
    }

    TypedefSymbol newTypedef(String name, CType type, Span span) {
        return add(new TypedefSymbol(name, type, span, symbols.size()));
    }

    EnumConstantSymbol newEnumConstant(String name, BigInteger value, EnumType type, Span span) {
        return add(new EnumConstantSymbol(name, value, type, span, symbols.size()));
    }

    TagDeclaration newTag(TagDeclaration.Kind kind, @Nullable String name, Span span) {
        // The index is taken before the append, e.g. the first tag gets 0 and is then stored at
        // position 0.
        TagDeclaration tag = new TagDeclaration(tags.size(), kind, name, span);
        tags.add(tag);
        return tag;
    }

    // --------------------------------------------- Expression facts

    /** Records the type {@code expression}'s value is converted to where it is used. */
    void recordConverted(Expression expression, CType type) {
        // Overwrites any earlier entry for the node, so the last recording wins.
        tables.converted.put(expression, type);
    }

    /** What is known about {@code expression}, analysing it first if it was not yet. */
    ExpressionInfo infoOf(Expression expression) {
        // A cache hit returns the stored result; otherwise ExpressionAnalyzer.analyze computes it
        // and also stores it.
        ExpressionInfo info = tables.expressions.get(expression);
        return info != null ? info : expressions.analyze(expression);
    }
}

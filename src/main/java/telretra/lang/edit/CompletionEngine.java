/*
 * Collects completion candidates for one cursor offset into a single ordered list. complete()
 * reads the cursor context and picks one path: include operands, nothing inside a comment or
 * literal, record members after an access operator, or otherwise the groups local, project,
 * library, keyword and snippet in that order. Every group passes through addGroup, which ranks
 * against the shared prefix, and the shared offered set lets the first group to claim a name win.
 * The items list, the offered set and the locked count are never cleared, so each engine serves
 * one complete() call.
 */
package telretra.lang.edit;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.Expression;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.Keyword;
import telretra.lang.lex.Token;
import telretra.lang.parse.Parser;
import telretra.lang.parse.Parsers;
import telretra.lang.preprocess.IncludeDirective;
import telretra.lang.preprocess.IncludeResolver;
import telretra.lang.preprocess.MacroDefinition;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.sema.EnumConstantSymbol;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.LabelSymbol;
import telretra.lang.sema.Linkage;
import telretra.lang.sema.Scope;
import telretra.lang.sema.Symbol;
import telretra.lang.sema.TypedefSymbol;
import telretra.lang.sema.VariableSymbol;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.TypePrinter;

/**
 * Builds the {@link CompletionList} for one cursor position.
 *
 * <p>Candidates come from the enclosing local scopes, the player's own file-scope symbols and macros, externally linked symbols of other
 * files, the library and header symbols the profile allows, keywords and, at statement start, snippets. Each group is ordered by match rank;
 * entries the profile does not allow are only counted.
 */
final class CompletionEngine {

    private final EditingService service;
    private final FileAnalysis analysis;
    /**
     * Fallback analysis whose scopes stand in when the current tree only yields the file scope; it
     * may equal analysis, and that case is skipped explicitly.
     */
    private final @Nullable FileAnalysis lastClean;
    private final LanguageProfile profile;

    /**
     * Result entries in the order addGroup appended them; finish() adds the locked summary after
     * all of them.
     */
    private final List<CompletionItem> items = new ArrayList<>();
    /**
     * Names already offered; because groups run in a fixed order, a local hides a file-scope or
     * library entry of the same name.
     */
    private final Set<String> offered = new LinkedHashSet<>();
    /**
     * Set by complete() before any group runs, because rank() reads it for every label.
     */
    private String prefix = "";
    /**
     * Counts profile-excluded labels that would have ranked as a prefix or substring match.
     */
    private int locked;

    CompletionEngine(EditingService service, FileAnalysis analysis, @Nullable FileAnalysis lastClean) {
        this.service = service;
        this.analysis = analysis;
        this.lastClean = lastClean;
        this.profile = service.profile();
    }

    CompletionList complete(int offset) {
        CursorContext cursor = CursorContext.at(analysis, offset);
        prefix = cursor.prefix;
        // The replace range runs from the start of the identifier prefix to the cursor, so
        // applying an item overwrites what was typed.
        Range replace = Positions.toRange(analysis.main.lineMap(), cursor.prefixStart, offset);

        // The include check comes before the comment/literal check, so include operands are still
        // offered there.
        if (cursor.include != null) {
            includeOperands(cursor.include.angled());
            return finish(replace);
        }
        if (cursor.inCommentOrLiteral) {
            // Returns an empty range at the cursor and never appends the locked summary.
            return CompletionList.empty(Positions.toPosition(analysis.main, offset));
        }
        if (cursor.memberAccess != null) {
            members(cursor.memberAccess);
            // Skips finish(), so member lists never carry a locked summary; members() never counts
            // locked entries anyway.
            return new CompletionList(replace, items);
        }

        // The order of the following calls sets name priority through the offered set.
        Scope scope = scopeAt(offset);
        localSymbols(scope, offset);
        projectSymbols(offset);
        libraryFunctions();
        keywords();
        if (cursor.atStatementStart()) {
            snippets();
        }
        return finish(replace);
    }

    private CompletionList finish(Range replace) {
        if (locked > 0) {
            items.add(CompletionItem.lockedSummary(locked));
        }
        return new CompletionList(replace, items);
    }

    /**
     * The innermost scope at {@code offset}. When the current analysis only has the file scope there, the last clean analysis's scope at the
     * same (clamped) offset is used instead, if it is not a file scope.
     */
    private Scope scopeAt(int offset) {
        Scope scope = Trees.scopeAt(analysis, offset);
        // A non-file scope from the current tree is trusted as is; the fallback is tried only with
        // a distinct previous analysis.
        if (scope.kind() != Scope.Kind.FILE || lastClean == null || lastClean == analysis) {
            return scope;
        }
        // The previous text may be shorter; for example an offset of 120 against a 100-character
        // previous file is clamped to 100.
        int clamped = Math.min(offset, lastClean.main.length());
        Scope previous = Trees.scopeAt(lastClean, clamped);
        // If the previous analysis also has only the file scope there, the current scope is kept.
        return previous.kind() == Scope.Kind.FILE ? scope : previous;
    }

    // --- groups -----------------------------------------------------------------------------------

    private void localSymbols(Scope innermost, int offset) {
        List<CompletionItem> group = new ArrayList<>();
        // Walks outward from the innermost scope and stops before the file scope, which
        // projectSymbols handles.
        for (Scope scope = innermost; scope != null && scope.kind() != Scope.Kind.FILE; scope = scope.parent().orElse(null)) {
            for (Symbol symbol : scope.symbols()) {
                if (symbol instanceof LabelSymbol || !declaredBefore(symbol.span(), offset)) {
                    continue;
                }
                // Inner scopes are visited first, so an outer symbol of the same name is dropped
                // here.
                if (offered.add(symbol.name())) {
                    group.add(item(symbol));
                }
            }
        }
        addGroup(group);
    }

    private void projectSymbols(int offset) {
        List<CompletionItem> group = new ArrayList<>();
        for (Symbol symbol : analysis.model.fileScope().symbols()) {
            // Only symbols declared in the player's own sources; header symbols are left for
            // libraryFunctions.
            if (symbol instanceof LabelSymbol || !service.isPlayerSource(analysis, symbol.span().sourceId())) {
                continue;
            }
            // declaredBefore is checked first so that a name declared after the cursor does not
            // claim its slot in offered.
            if (!declaredBefore(symbol.span(), offset) || !offered.add(symbol.name())) {
                continue;
            }
            group.add(item(symbol));
        }
        for (MacroDefinition macro : analysis.macros.definitions()) {
            // Builtin macros and macros from non-player sources are skipped here.
            if (macro.builtin() || !service.isPlayerSource(analysis, macro.span().sourceId())) {
                continue;
            }
            if (!declaredBefore(macro.span(), offset) || !offered.add(macro.name())) {
                continue;
            }
            group.add(CompletionItem.plain(macro.name(), CompletionKind.MACRO, spell(macro)));
        }
        for (FileAnalysis other : service.otherAnalyses(analysis.path)) {
            for (Symbol symbol : other.model.fileScope().symbols()) {
                // Other files contribute only symbols from their own main source with external
                // linkage, and no declaration-order check applies across files.
                if (!other.isMain(symbol.span().sourceId()) || !hasExternalLinkage(symbol)) {
                    continue;
                }
                if (offered.add(symbol.name())) {
                    group.add(item(symbol));
                }
            }
        }
        addGroup(group);
    }

    private static boolean hasExternalLinkage(Symbol symbol) {
        // Only functions and variables can count as external here; any other symbol kind answers
        // false.
        return switch (symbol) {
            case FunctionSymbol f -> f.linkage() == Linkage.EXTERNAL;
            case VariableSymbol v -> v.linkage() == Linkage.EXTERNAL;
            default -> false;
        };
    }

    private void members(CursorContext.MemberAccess access) {
        CType type = objectType(access);
        // recordOf needs the operator because '->' first requires a pointer and moves to its
        // pointee.
        TagDeclaration record = type == null ? null : FragmentTypes.recordOf(type, access.operator());
        if (record == null) {
            return;  // Unresolvable receiver: offer nothing rather than everything.
        }
        List<CompletionItem> group = new ArrayList<>();
        for (TagDeclaration.Member member : FragmentTypes.visibleMembers(record)) {
            String name = member.name();
            // A null name is skipped, and a name repeated across flattened anonymous members is
            // offered once.
            if (name == null || !offered.add(name)) {
                continue;
            }
            group.add(CompletionItem.plain(name, CompletionKind.MEMBER, TypePrinter.spell(member.type())));
        }
        addGroup(group);
    }

    /**
     * The type of the expression to the left of the access operator: taken from the syntax tree when an expression spans exactly that text,
     * otherwise from the text parsed as a fragment and typed against the current scope, falling back to the last clean analysis's scope.
     */
    private @Nullable CType objectType(CursorContext.MemberAccess access) {
        // The receiver text between objectStart and objectEnd, in the main source.
        Span objectSpan = new Span(analysis.main.id(), access.objectStart(), access.objectEnd());
        // Tree lookup first: a node with exactly this span has a full semantic type.
        Expression inTree = expressionAt(analysis.unit, objectSpan);
        if (inTree != null) {
            return analysis.model.typeOf(inTree);
        }
        // Used when edits keep the receiver from being an exact tree node.
        Expression fragment = parseFragment(analysis.main.textOf(objectSpan));
        if (fragment == null) {
            return null;
        }
        Scope scope = Trees.scopeAt(analysis, access.objectStart());
        CType type = FragmentTypes.typeOf(fragment, scope);
        // A second attempt, in the previous analysis's scope at the clamped offset.
        if (type == null && lastClean != null && lastClean != analysis) {
            int clamped = Math.min(access.objectStart(), lastClean.main.length());
            Scope previous = Trees.scopeAt(lastClean, clamped);
            type = FragmentTypes.typeOf(fragment, previous);
        }
        return type;
    }

    /** The expression node spanning exactly {@code span}, found by a full-tree walk. */
    private static @Nullable Expression expressionAt(AstNode root, Span span) {
        // Single-element array because the lambda cannot assign a local; the first match in walk
        // order is kept.
        Expression[] found = { null };
        Trees.walk(root, node -> {
            if (found[0] == null && node instanceof Expression expression && node.span().equals(span)) {
                found[0] = expression;
            }
        });
        return found[0];
    }

    /** Parses the object text as a bare expression using the main analysis's macro set, discarding diagnostics. */
    private @Nullable Expression parseFragment(String text) {
        // A fresh source manager keeps the fragment apart from the analyzed sources.
        SourceManager sources = new SourceManager();
        SourceFile fragment = sources.add("fragment", text);
        Preprocessor preprocessor = new Preprocessor(sources, IncludeResolver.empty(), service.preprocessorOptions(),
            DiagnosticSink.discarding());
        // Non-builtin macros from the main analysis are copied, so receiver text that uses the
        // player's macros expands the same way.
        for (MacroDefinition macro : analysis.macros.definitions()) {
            if (!macro.builtin()) {
                preprocessor.macroTable().define(macro);
            }
        }
        List<Token> tokens = Parsers.tokenize(fragment, preprocessor, DiagnosticSink.discarding());
        return new Parser(tokens, DiagnosticSink.discarding()).parseExpression();
    }

    private void libraryFunctions() {
        List<CompletionItem> group = new ArrayList<>();
        for (LibraryFunction function : service.library().functions()) {
            // contains() rather than add(): a name enters offered only once it is allowed, so a
            // locked entry stays available to later checks.
            if (offered.contains(function.name())) {
                continue;
            }
            if (profile.allowsFunction(function.name())) {
                offered.add(function.name());
                group.add(CompletionItem.documented(function.name(), CompletionKind.LIBRARY_FUNCTION, function.signature(), function.docKey()));
            } else {
                countLocked(function.name());
            }
        }
        // File-scope symbols from sources other than the player's, such as included headers.
        for (Symbol symbol : analysis.model.fileScope().symbols()) {
            // Player-source symbols were handled by projectSymbols.
            if (symbol instanceof LabelSymbol || offered.contains(symbol.name()) || service.isPlayerSource(analysis, symbol.span().sourceId())) {
                continue;
            }
            // Functions are judged by name through the profile; other symbols by the header their
            // source was included through.
            boolean allowed = symbol instanceof FunctionSymbol ? profile.allowsFunction(symbol.name())
                : headerAllowed(symbol.span().sourceId());
            if (allowed) {
                offered.add(symbol.name());
                group.add(symbol instanceof FunctionSymbol ? CompletionItem.plain(symbol.name(), CompletionKind.LIBRARY_FUNCTION, declaration(symbol))
                    : item(symbol));
            } else {
                countLocked(symbol.name());
            }
        }
        for (MacroDefinition macro : analysis.macros.definitions()) {
            // Macros without a span cannot be tied to a header and are skipped.
            if (macro.builtin() || offered.contains(macro.name()) || macro.span().isNone()
                || service.isPlayerSource(analysis, macro.span().sourceId())) {
                continue;
            }
            if (headerAllowed(macro.span().sourceId())) {
                offered.add(macro.name());
                group.add(CompletionItem.plain(macro.name(), CompletionKind.MACRO, spell(macro)));
            } else {
                countLocked(macro.name());
            }
        }
        addGroup(group);
    }

    /** Whether the header whose include resolved to source {@code id} is allowed; sources not reached through an include are allowed. */
    private boolean headerAllowed(int id) {
        // An unrestricted library allows every header.
        if (profile.hasUnrestrictedLibrary()) {
            return true;
        }
        // The first include that resolved to this source decides the answer.
        for (IncludeDirective include : analysis.includes) {
            SourceFile resolved = include.resolved();
            if (resolved != null && resolved.id() == id) {
                return profile.allowsHeader(include.name());
            }
        }
        // A source no include resolved to is allowed.
        return true;
    }

    private void keywords() {
        List<CompletionItem> group = new ArrayList<>();
        for (Keyword keyword : KeywordFeatures.offerable()) {
            // Every offerable keyword must map to a feature; otherwise orElseThrow throws
            // NoSuchElementException.
            LanguageFeature feature = KeywordFeatures.featureOf(keyword).orElseThrow();
            if (profile.allows(feature)) {
                // Keywords do not consult or update offered.
                group.add(CompletionItem.plain(keyword.spelling(), CompletionKind.KEYWORD, ""));
            } else {
                countLocked(keyword.spelling());
            }
        }
        addGroup(group);
    }

    private void snippets() {
        List<CompletionItem> group = new ArrayList<>();
        for (Snippets.Snippet snippet : Snippets.ALL) {
            // Each snippet is gated by its own feature and is only counted when excluded.
            if (profile.allows(snippet.feature())) {
                group.add(CompletionItem.snippet(snippet.label(), snippet.detail(), snippet.body()));
            } else {
                countLocked(snippet.label());
            }
        }
        addGroup(group);
    }

    private void includeOperands(boolean angled) {
        List<CompletionItem> group = new ArrayList<>();
        Set<String> names = new LinkedHashSet<>();
        // Quoted includes also list workspace paths other than the current file; angled includes
        // get only headers.
        if (!angled) {
            for (String path : service.workspace().paths()) {
                if (!path.equals(analysis.path)) {
                    names.add(path);
                }
            }
        }
        // The header set comes from the library when it is unrestricted, otherwise from the
        // profile's headers and unlock keys.
        if (profile.hasUnrestrictedLibrary()) {
            for (LibraryFunction function : service.library().functions()) {
                names.add(function.header());
            }
        } else {
            names.addAll(profile.headers());
            names.addAll(profile.headerUnlocks().keySet());
        }
        for (String name : names) {
            // A workspace file with a header's name is offered even when the profile does not
            // allow that header.
            if (profile.allowsHeader(name) || service.workspace().contains(name)) {
                group.add(CompletionItem.plain(name, CompletionKind.HEADER, ""));
            } else {
                countLocked(name);
            }
        }
        addGroup(group);
    }

    // --- helpers ----------------------------------------------------------------------------------

    private boolean declaredBefore(Span span, int offset) {
        // True for spans with no location, for sources other than the main file, or when the span
        // starts before the cursor; a span starting at 40 with the cursor at 40 answers false.
        return span.isNone() || !analysis.isMain(span.sourceId()) || span.start() < offset;
    }

    private CompletionItem item(Symbol symbol) {
        return switch (symbol) {
            // Parameters get their own kind so clients can tell them apart from local variables.
            case VariableSymbol v -> CompletionItem.plain(v.name(), v.isParameter() ? CompletionKind.PARAMETER : CompletionKind.VARIABLE,
                TypePrinter.spell(v.type()));
            case FunctionSymbol f -> CompletionItem.plain(f.name(), CompletionKind.FUNCTION, declaration(f));
            case TypedefSymbol t -> CompletionItem.plain(t.name(), CompletionKind.TYPEDEF, TypePrinter.spell(t.type()));
            case EnumConstantSymbol e -> CompletionItem.plain(e.name(), CompletionKind.ENUM_CONSTANT, TypePrinter.spell(e.type()));
            // Reached only if a caller passes a label; the groups above filter labels out first.
            case LabelSymbol l -> CompletionItem.plain(l.name(), CompletionKind.VARIABLE, "");
        };
    }

    static String declaration(Symbol symbol) {
        // The full declarator text, such as a function's parameter list, rather than the type
        // alone.
        return TypePrinter.spellDeclaration(symbol.type(), symbol.name());
    }

    static String spell(MacroDefinition macro) {
        // A function-like macro gives its parameter list and expansion; for example parameters x
        // plus variadic give "(x, ...)".
        StringBuilder text = new StringBuilder();
        if (macro.isFunctionLike()) {
            text.append('(').append(String.join(", ", macro.parameters()));
            if (macro.variadic()) {
                // With no named parameters the ellipsis stands alone, as "(...)".
                text.append(macro.parameters().isEmpty() ? "..." : ", ...");
            }
            text.append(')');
        }
        String expansion = expansion(macro);
        if (!expansion.isEmpty()) {
            text.append(' ').append(expansion);
        }
        // trim() drops the leading space an object-like macro gets before its expansion, and an
        // empty expansion gives "".
        return text.toString().trim();
    }

    static String expansion(MacroDefinition macro) {
        StringBuilder text = new StringBuilder();
        // For example, tokens a, +, 1 with SPACE_BEFORE on + and 1 give "a + 1"; without the flags
        // they give "a+1".
        boolean first = true;
        for (Token token : macro.replacement()) {
            // A space is inserted only before tokens with the SPACE_BEFORE flag, so spacing follows the token's
            // own flag, not token boundaries.
            if (!first && token.has(Token.SPACE_BEFORE)) {
                text.append(' ');
            }
            text.append(token.text());
            first = false;
        }
        return text.toString();
    }

    private void countLocked(String label) {
        int rank = rank(label);
        // Subsequence matches (rank 2) and non-matches are not counted, so the summary reflects
        // only close matches.
        if (rank >= 0 && rank < 2) {
            locked++;
        }
    }

    /**
     * Ranking applies within one group: prefix matches keep their place, substring and then
     * subsequence matches follow, and non-matches are dropped; groups stay in call order.
     */
    private void addGroup(List<CompletionItem> candidates) {
        List<CompletionItem> substrings = new ArrayList<>();
        List<CompletionItem> subsequences = new ArrayList<>();
        for (CompletionItem candidate : candidates) {
            switch (rank(candidate.label())) {
                case 0 -> items.add(candidate);
                case 1 -> substrings.add(candidate);
                case 2 -> subsequences.add(candidate);
                default -> { }
            }
        }
        items.addAll(substrings);
        items.addAll(subsequences);
    }

    /** 0 = prefix, 1 = substring, 2 = subsequence, -1 = no match. */
    private int rank(String label) {
        // With an empty prefix every label counts as a prefix match.
        if (prefix.isEmpty()) {
            return 0;
        }
        // Matching ignores case; Locale.ROOT keeps lower-casing independent of the default locale.
        String lowerLabel = label.toLowerCase(Locale.ROOT);
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        if (lowerLabel.startsWith(lowerPrefix)) {
            return 0;
        }
        if (lowerLabel.contains(lowerPrefix)) {
            return 1;
        }
        // Greedy left-to-right search: prefix "pf" against "printf" finds p at 0 and f at 5, so
        // the rank is 2.
        int at = 0;
        for (int i = 0; i < lowerPrefix.length(); i++) {
            at = lowerLabel.indexOf(lowerPrefix.charAt(i), at);
            if (at < 0) {
                return -1;
            }
            // Moving past the match stops one character from satisfying two prefix characters;
            // "ll" needs two separate l's.
            at++;
        }
        return 2;
    }
}

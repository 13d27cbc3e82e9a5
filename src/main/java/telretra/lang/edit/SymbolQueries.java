/*
 * Answers editor requests on one analysed file: hover, go to definition, find references, folding
 * ranges and the outline. Each request maps a cursor offset to an identifier token with
 * identifierAt, then resolve turns it into one of four targets: a macro, a symbol, a record member
 * or a tag. Resolution tries the macro table first, then the syntax tree node spelled by the
 * token, then a scope lookup at the token. Member lookups for both member expressions and
 * initializer designators share walkDesignators, which re-walks braced initializers to recover the
 * record each designator names. The service and analysis passed to the constructor serve every
 * request, and external-linkage definition searches also read the other analyses the service
 * returns.
 */
package telretra.lang.edit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.ArrayDesignator;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.BracedInitializer;
import telretra.lang.ast.CompoundLiteral;
import telretra.lang.ast.DeclarationSpecifier;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.Designation;
import telretra.lang.ast.Designator;
import telretra.lang.ast.EnumSpecifier;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.MemberAccessOperator;
import telretra.lang.ast.MemberDeclaration;
import telretra.lang.ast.MemberDesignator;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.ast.StructOrUnionSpecifier;
import telretra.lang.ast.TypeSpecifier;
import telretra.lang.ast.TypedefName;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.preprocess.MacroDefinition;
import telretra.lang.sema.ConstantValue;
import telretra.lang.sema.EnumConstantSymbol;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.LabelSymbol;
import telretra.lang.sema.Linkage;
import telretra.lang.sema.Scope;
import telretra.lang.sema.Symbol;
import telretra.lang.sema.TypedefSymbol;
import telretra.lang.sema.VariableSymbol;
import telretra.lang.source.Span;
import telretra.lang.types.ArrayType;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.TypePrinter;

/**
 * Semantic request helpers over a single analysis snapshot.
 *
 * <p>The analysis model already knows which symbol every identifier names, so
 * requests that start from a name stay tree-shaped instead of re-deciding scope
 * rules from raw text.</p>
 */
final class SymbolQueries {

    /**
     * Supplies the library function table, the data layout, span-to-location conversion and the
     * analyses of other files.
     */
    private final EditingService service;
    /**
     * The snapshot every query reads: raw tokens, comment ranges, the macro table, the syntax
     * tree, the semantic model and the main source text.
     */
    private final FileAnalysis analysis;

    SymbolQueries(EditingService service, FileAnalysis analysis) {
        this.service = service;
        this.analysis = analysis;
    }

    // --- Hover ---

    /**
     * Describes the entity under {@code offset}.
     */
    Optional<Hover> hover(int offset) {
        // Empty when the offset lies in a comment or no identifier token covers it.
        Token token = identifierAt(offset);
        if (token == null) return Optional.empty();
        // The hover range is the identifier token itself, not the node or declaration it names.
        Range range = Positions.toRange(analysis.main, token.span());
        // The switch's null case covers tokens that resolve to nothing, and ofNullable turns that
        // into an empty result.
        return Optional.ofNullable(switch (resolve(token)) {
            case MacroTarget macro -> macroHover(range, macro.macro);
            case SymbolTarget symbol -> symbolHover(range, symbol.symbol);
            case MemberTarget member -> memberHover(range, member.record, member.member);
            case TagTarget tag -> tagHover(range, tag.tag);
            case null -> null;
        });
    }

    private Hover macroHover(Range range, MacroDefinition macro) {
        // A new list is built so the variadic marker "..." can be appended without touching the
        // list the macro returns.
        List<String> parameters = new ArrayList<>(macro.parameters());
        if (macro.variadic()) parameters.add("...");
        return new Hover.MacroHover(range, macro.name(), macro.isFunctionLike(), parameters,
                CompletionEngine.expansion(macro), service.locationOf(analysis, nameSpan(macro)));
    }

    private Hover symbolHover(Range range, Symbol symbol) {
        // Whether the declaring source counts as player source; kindOf uses it to split FUNCTION
        // from LIBRARY_FUNCTION.
        boolean player = service.isPlayerSource(analysis, symbol.span().sourceId());
        SymbolKind kind = kindOf(symbol, player);
        String header = null;
        String docKey = null;
        // Only library functions get a header and a doc key. If the library table has no entry,
        // the header falls back to the path of the declaring source, unless the symbol has no
        // span.
        if (kind == SymbolKind.LIBRARY_FUNCTION) {
            LibraryFunction function = service.library().find(symbol.name()).orElse(null);
            if (function != null) {
                header = function.header();
                docKey = function.docKey();
            } else if (!symbol.span().isNone()) {
                header = analysis.sources.get(symbol.span().sourceId()).path();
            }
        }
        // A label has no type to spell, so it is shown as its name followed by a colon.
        String declaration = symbol instanceof LabelSymbol
                ? symbol.name() + ":"
                : TypePrinter.spellDeclaration(symbol.type(), symbol.name());
        // Storage duration is filled in only for variables, and linkage only for variables and
        // functions; other symbols pass null.
        return new Hover.SymbolHover(range, symbol.name(), kind, declaration,
                symbol instanceof VariableSymbol variable ? variable.storageDuration() : null,
                switch (symbol) {
                    case VariableSymbol variable -> variable.linkage();
                    case FunctionSymbol function -> function.linkage();
                    default -> null;
                },
                definitionOf(symbol), header, docKey, constantOf(symbol));
    }

    /** The macro's name token as it appears at the definition site. */
    private static Span nameSpan(MacroDefinition macro) {
        // Assumes the definition span starts at the macro name. The end is clamped with min so it
        // never passes the span: a span 10..30 for "MAX" gives 10..13, while a span 10..12 stays
        // 10..12.
        Span span = macro.span();
        if (span.isNone()) return span;
        int end = Math.min(span.end(), span.start() + macro.name().length());
        return new Span(span.sourceId(), span.start(), end);
    }

    /**
     * The rendered constant value of a symbol: an enumerator's value, or the
     * constant value of a variable.
     */
    private static @Nullable String constantOf(Symbol symbol) {
        return switch (symbol) {
            // Enumerators always carry a value; variables yield a spelling only when the model
            // recorded a constant value for them.
            case EnumConstantSymbol constant -> constant.value().toString();
            case VariableSymbol variable -> variable.constantValue()
                    .map(ConstantValue::spelling).orElse(null);
            default -> null;
        };
    }

    private Hover memberHover(Range range, TagDeclaration record, TagDeclaration.Member member) {
        // -1 means no offset is known; bit-fields and incomplete records keep it.
        long byteOffset = -1;
        if (!member.isBitField() && record.isComplete()) {
            // Linear search of the computed record layout for the entry whose member equals the
            // hovered one.
            for (DataLayout.MemberLayout layout : service.layout().layoutOf(record).members()) {
                if (layout.member().equals(member)) {
                    byteOffset = layout.byteOffset();
                    break;
                }
            }
        }
        // Unnamed members have a null name and are shown with an empty one.
        String name = member.name() == null ? "" : member.name();
        // The owner is shown as keyword plus tag, such as "struct point", or the keyword with
        // "<anonymous>" for an untagged record.
        return new Hover.MemberHover(range, name,
                TypePrinter.spellDeclaration(member.type(), name),
                record.kind().keyword() + " " + record.name().orElse("<anonymous>"),
                byteOffset, service.locationOf(analysis, member.span()));
    }

    private Hover tagHover(Range range, TagDeclaration tag) {
        SymbolKind kind = switch (tag.kind()) {
            case STRUCT -> SymbolKind.STRUCT;
            case UNION -> SymbolKind.UNION;
            case ENUM -> SymbolKind.ENUM;
        };
        List<String> members = new ArrayList<>();
        // Size and alignment stay -1 for incomplete tags, which also list no members.
        long size = -1;
        int alignment = -1;
        if (tag.isComplete()) {
            if (tag.kind() == TagDeclaration.Kind.ENUM) {
                for (TagDeclaration.Enumerator enumerator : tag.enumerators()) {
                    members.add(enumerator.name());
                }
                // An enum's size and alignment are those of its underlying integer type.
                size = service.layout().sizeOf(tag.underlyingType());
                alignment = service.layout().alignmentOf(tag.underlyingType());
            } else {
                // Struct and union members come from FragmentTypes.visibleMembers, with unnamed
                // members shown as empty strings.
                for (TagDeclaration.Member member : FragmentTypes.visibleMembers(tag)) {
                    members.add(member.name() == null ? "" : member.name());
                }
                // Records take size and alignment from the full record layout, not from the member
                // list.
                DataLayout.RecordLayout layout = service.layout().layoutOf(tag);
                size = layout.size();
                alignment = layout.alignment();
            }
        }
        // Prefers the defining occurrence and falls back to the declaration for tags that are only
        // declared.
        Span where = tag.definitionSpan().orElse(tag.declarationSpan());
        return new Hover.TagHover(range, tag.name().orElse(""), kind, tag.isComplete(),
                size, alignment, members, service.locationOf(analysis, where));
    }

    /**
     * Functions from sources that are not player sources count as library functions;
     * documentSymbols passes true, so every function it lists is FUNCTION.
     */
    private static SymbolKind kindOf(Symbol symbol, boolean player) {
        return switch (symbol) {
            case VariableSymbol variable -> variable.isParameter()
                    ? SymbolKind.PARAMETER : SymbolKind.VARIABLE;
            case FunctionSymbol function -> player
                    ? SymbolKind.FUNCTION : SymbolKind.LIBRARY_FUNCTION;
            case TypedefSymbol typedef -> SymbolKind.TYPEDEF;
            case EnumConstantSymbol constant -> SymbolKind.ENUM_CONSTANT;
            case LabelSymbol label -> SymbolKind.LABEL;
        };
    }

    // --- Definition and references ---

    Optional<Location> definition(int offset) {
        // Uses the same token resolution as hover, so both requests always agree on the target.
        Token token = identifierAt(offset);
        if (token == null) return Optional.empty();
        Target target = resolve(token);
        return Optional.ofNullable(switch (target) {
            case MacroTarget macro -> service.locationOf(analysis, nameSpan(macro.macro));
            // Symbols go through definitionOf, which can jump to another file; the other targets
            // use their recorded spans.
            case SymbolTarget symbol -> definitionOf(symbol.symbol);
            case MemberTarget member -> service.locationOf(analysis, member.member.span());
            case TagTarget tag -> service.locationOf(analysis,
                    tag.tag.definitionSpan().orElse(tag.tag.declarationSpan()));
            case null -> null;
        });
    }

    /**
     * Search order: a definition in this file's main source, then for external linkage a
     * definition in any other analysis, and finally the symbol's own span. Variables without
     * linkage, such as locals and parameters, skip the search.
     */
    private @Nullable Location definitionOf(Symbol symbol) {
        if (symbol instanceof FunctionSymbol function) {
            // requireExternal is false here, so a static function defined in this file is found as
            // well.
            Span here = functionDefinitionSpan(analysis, function.name(), false);
            if (here != null) return service.locationOf(analysis, here);
            if (function.linkage() == Linkage.EXTERNAL) {
                // External linkage has one definition across the program; a
                // prototype here resolves to a definition in any other source.
                for (FileAnalysis other : service.otherAnalyses(analysis.path)) {
                    // In other files only external definitions match, since a static function of
                    // the same name there is a different entity.
                    Span there = functionDefinitionSpan(other, function.name(), true);
                    if (there != null) return service.locationOf(other, there);
                }
            }
        } else if (symbol instanceof VariableSymbol variable
                && variable.linkage() != Linkage.NONE) {
            // Same search as for functions: this file first, with any linkage other than NONE.
            Span here = variableDefinitionSpan(analysis, variable.name(), false);
            if (here != null) return service.locationOf(analysis, here);
            if (variable.linkage() == Linkage.EXTERNAL) {
                for (FileAnalysis other : service.otherAnalyses(analysis.path)) {
                    Span there = variableDefinitionSpan(other, variable.name(), true);
                    if (there != null) return service.locationOf(other, there);
                }
            }
        }
        // Fallback for every symbol no search found, including labels, typedefs and enum
        // constants.
        return service.locationOf(analysis, symbol.span());
    }

    private static @Nullable Span functionDefinitionSpan(
            FileAnalysis file, String name, boolean requireExternal) {
        // Returns the span of the name in the first matching definition, not the whole definition,
        // or null when none matches.
        for (ExternalDeclaration declaration : file.unit.declarations()) {
            if (declaration instanceof FunctionDefinition definition
                    && file.isMain(definition.span().sourceId())) {
                Symbol symbol = file.model.symbolOf(definition).orElse(null);
                Identifier identifier = nameOf(definition.declarator());
                if (symbol instanceof FunctionSymbol function && function.name().equals(name)
                        && (!requireExternal
                        || function.linkage() == Linkage.EXTERNAL)
                        && identifier != null) {
                    return identifier.span();
                }
            }
        }
        return null;
    }

    private static @Nullable Span variableDefinitionSpan(
            FileAnalysis file, String name, boolean requireExternal) {
        for (ExternalDeclaration declaration : file.unit.declarations()) {
            if (declaration instanceof SimpleDeclaration simple
                    && file.isMain(simple.span().sourceId())) {
                // Records whether the declaration carries extern; this decides whether its
                // declarators can be definitions.
                boolean isExtern = simple.specifiers().specifiers().stream()
                        .anyMatch(specifier -> specifier instanceof StorageClassSpecifier storage
                                && storage.storageClass() == StorageClass.EXTERN);
                for (InitDeclarator declarator : simple.declarators()) {
                    // An extern declarator without an initializer only declares. So "extern int
                    // x;" is skipped, while "extern int x = 1;" counts as a definition.
                    if (isExtern && declarator.initializer() == null) continue;
                    Symbol symbol = file.model.symbolOf(declarator).orElse(null);
                    Identifier identifier = nameOf(declarator.declarator());
                    // The symbol must match by name and linkage, and the declarator must yield a
                    // name whose span can be returned.
                    if (symbol instanceof VariableSymbol variable && variable.name().equals(name)
                            && variable.linkage() != Linkage.NONE
                            && (!requireExternal
                            || variable.linkage() == Linkage.EXTERNAL)
                            && identifier != null) {
                        return identifier.span();
                    }
                }
            }
        }
        return null;
    }

    List<Location> references(int offset) {
        Token token = identifierAt(offset);
        if (token == null) return List.of();
        Target target = resolve(token);
        if (target == null) return List.of();
        // A LinkedHashSet keeps a span added twice only once.
        Set<Span> spans = new LinkedHashSet<>();
        switch (target) {
            case MacroTarget macro -> {
                // Macro references are textual: every identifier token with the macro's spelling,
                // including tokens on directive lines and the name in the definition.
                for (Token raw : analysis.rawTokens) {
                    if (raw.kind() == TokenKind.IDENTIFIER
                            && raw.text().equals(macro.macro.name())) {
                        spans.add(raw.span());
                    }
                }
            }
            case SymbolTarget symbol -> collectSymbolReferences(symbol.symbol, spans);
            case MemberTarget member -> collectMemberReferences(member.record, member.member, spans);
            case TagTarget tag -> collectTagReferences(tag.tag, spans);
        }
        List<Span> sorted = new ArrayList<>();
        for (Span span : spans) {
            // Only main-source spans are kept, because every Location carries analysis.path and
            // its range is measured against analysis.main.
            if (analysis.isMain(span.sourceId())) sorted.add(span);
        }
        // All remaining spans share one source, so sorting by start offset gives document order.
        sorted.sort(Comparator.comparingInt(Span::start));
        List<Location> locations = new ArrayList<>(sorted.size());
        for (Span span : sorted) {
            locations.add(new Location(analysis.path,
                    Positions.toRange(analysis.main, span)));
        }
        return List.copyOf(locations);
    }

    private void collectSymbolReferences(Symbol symbol, Set<Span> into) {
        // Matches both expression uses and bare identifiers, so declaration names the model maps
        // to the symbol are included along with uses.
        Trees.walk(analysis.unit, node -> {
            if ((node instanceof IdentifierExpression || node instanceof Identifier)
                    && analysis.model.symbolOf(node).filter(symbol::equals).isPresent()) {
                into.add(node.span());
            }
        });
    }

    private void collectMemberReferences(
            TagDeclaration record, TagDeclaration.Member member, Set<Span> into) {
        // The member's declaration is added first, so it is reported even when nothing accesses
        // it.
        into.add(member.span());
        Trees.walk(analysis.unit, node -> {
            // The name is checked first; the object's type is then resolved with the access
            // operator, and only accesses reaching the very same TagDeclaration instance count.
            // Same-named members of other records are therefore excluded.
            if (node instanceof MemberExpression access
                    && access.member().name().equals(member.name())) {
                CType object = typeOfSafely(access.object());
                TagDeclaration reached = object == null
                        ? null : FragmentTypes.recordOf(object, access.operator());
                if (reached == record) into.add(access.member().span());
            }
        });
        // Adds designators such as ".x = 1" in initializers, but only where the member is among
        // the record's visible members.
        walkDesignators(analysis.unit, (designator, tag, found) -> {
            if (found.equals(member) && FragmentTypes.visibleMembers(tag).contains(member)) {
                into.add(designator.member().span());
            }
        });
    }

    /**
     * Visits every member designator together with the record and member it
     * names, walking the initializers the analysis has already typed.
     */
    @FunctionalInterface
    private interface DesignatorVisitor {
        /**
         * Called once for each member designator that resolves, with the record searched and the
         * member found in it.
         */
        void visit(MemberDesignator designator, TagDeclaration record,
                   TagDeclaration.Member member);
    }

    /**
     * Designator walks start at two kinds of root. Braced initializers of declarators take the
     * declared symbol's type, and compound literals take the type the model gives them. Untyped
     * roots are skipped.
     */
    private void walkDesignators(AstNode root, DesignatorVisitor visitor) {
        Trees.walk(root, node -> {
            switch (node) {
                case InitDeclarator declarator
                        when declarator.initializer() instanceof BracedInitializer braced -> {
                    Symbol symbol = analysis.model.symbolOf(declarator).orElse(null);
                    if (symbol != null) walkDesignators(braced, symbol.type(), visitor);
                }
                case CompoundLiteral literal -> {
                    CType type = typeOfSafely(literal);
                    if (type != null) walkDesignators(literal.initializer(), type, visitor);
                }
                default -> {}
            }
        });
    }

    /**
     * Walks one braced list with the type it initializes. position tracks the visible member that
     * the next entry without a designator initializes, as C continues after the last designated
     * member; -1 means no member is known.
     */
    private static void walkDesignators(
            BracedInitializer braced, CType type, DesignatorVisitor visitor) {
        TagDeclaration tag = FragmentTypes.recordOf(type, MemberAccessOperator.DOT);
        List<TagDeclaration.Member> members = tag == null
                ? List.of() : FragmentTypes.visibleMembers(tag);
        int position = 0;
        for (var entry : braced.entries()) {
            CType current;
            Designation designation = entry.designation();
            if (designation != null) {
                current = type;
                // Each designator narrows the current type in turn; member designators report to
                // the visitor along the way. Once a step fails, the rest of the chain stays null.
                for (Designator designator : designation.designators()) {
                    current = current == null
                            ? null : designate(current, designator, visitor);
                }
                // Only the first designator moves position. With members a, b, c, the entry ".b =
                // 1" sets position to 2, so the next plain entry initializes c. An array
                // designator or an unknown name leaves position at -1.
                position = -1;
                if (designation.designators().getFirst() instanceof MemberDesignator first) {
                    int index = indexOfMember(members, first.member().name());
                    position = index < 0 ? -1 : index + 1;
                }
            } else if (tag != null) {
                // A plain entry in a record takes the type of the member at position, or null when
                // position is unknown or past the last member.
                current = position >= 0 && position < members.size()
                        ? members.get(position).type() : null;
                // A union initializes only one member this way, so position becomes -1 after a
                // plain entry; a struct moves on to the next member.
                position = tag.kind() == TagDeclaration.Kind.UNION ? -1 : position + 1;
            } else {
                // For a type that is not a record, every plain entry gets the array element type,
                // or null if the type is no array either.
                current = elementTypeOf(type);
            }
            // Position is unused for types that are not records; resetting -1 to 0 keeps it
            // non-negative.
            if (position < 0 && tag == null) position = 0;
            // Descends only into nested braces with a known type; scalar entries and unresolved
            // types end the walk at that point.
            if (entry.initializer() instanceof BracedInitializer nested && current != null) {
                walkDesignators(nested, current, visitor);
            }
        }
    }

    private static @Nullable CType designate(
            CType object, Designator designator, DesignatorVisitor visitor) {
        return switch (designator) {
            case MemberDesignator member -> {
                // A member designator needs a record at the current type; otherwise the chain
                // yields null.
                TagDeclaration tag = FragmentTypes.recordOf(object,
                        MemberAccessOperator.DOT);
                if (tag == null) yield null;
                TagDeclaration.Member found = tag.findMember(member.member().name()).orElse(null);
                if (found == null) yield null;
                // The visitor sees the member before its type becomes the type for the next
                // designator in the chain.
                visitor.visit(member, tag, found);
                yield found.type();
            }
            // An array designator's index is not evaluated; any index yields the element type.
            case ArrayDesignator ignored -> elementTypeOf(object);
        };
    }

    private static int indexOfMember(List<TagDeclaration.Member> members, String name) {
        for (int i = 0; i < members.size(); i++) {
            // Written as name.equals so unnamed members, whose name is null, never match.
            if (name.equals(members.get(i).name())) return i;
        }
        return -1;
    }

    private static @Nullable CType elementTypeOf(CType type) {
        // Qualifiers are stripped first, so a qualified array still yields its element type.
        return type.unqualified() instanceof ArrayType array ? array.element() : null;
    }

    private void collectTagReferences(TagDeclaration tag, Set<Span> into) {
        Trees.walk(analysis.unit, node -> {
            // Only struct, union and enum specifiers give a name; specifiers without a tag give
            // null and are skipped.
            Identifier name = switch (node) {
                case StructOrUnionSpecifier specifier -> specifier.tag();
                case EnumSpecifier specifier -> specifier.tag();
                default -> null;
            };
            // The name is non-null only for the two specifier cases, so the cast is reached only
            // for those nodes. A match needs the same TagDeclaration instance, which covers
            // definitions, forward declarations and uses alike.
            if (name != null && tagOfSafely((TypeSpecifier) node) == tag) {
                into.add(name.span());
            }
        });
    }

    // --- Code structure ---

    /** One range per function definition. */
    List<Range> foldingRanges() {
        List<Range> ranges = new ArrayList<>();
        for (ExternalDeclaration declaration : analysis.unit.declarations()) {
            if (declaration instanceof FunctionDefinition definition
                    && analysis.isMain(declaration.span().sourceId())) {
                // The range covers only the body, not the signature, and only definitions from the
                // main source are included.
                ranges.add(range(definition.body().span()));
            }
        }
        return List.copyOf(ranges);
    }

    /** The outline of file-scope entities, with tag members nested. */
    List<DocumentSymbol> documentSymbols() {
        List<DocumentSymbol> symbols = new ArrayList<>();
        for (ExternalDeclaration declaration : analysis.unit.declarations()) {
            // Only top-level declarations from the main source are listed; entities inside
            // function bodies never appear.
            if (!analysis.isMain(declaration.span().sourceId())) continue;
            switch (declaration) {
                case FunctionDefinition definition -> {
                    Symbol symbol = analysis.model.symbolOf(definition).orElse(null);
                    Identifier name = nameOf(definition.declarator());
                    if (symbol != null && name != null) {
                        // The full range is the whole definition, and the selection range is just
                        // the name.
                        symbols.add(new DocumentSymbol(symbol.name(), SymbolKind.FUNCTION,
                                CompletionEngine.declaration(symbol),
                                range(definition.span()), range(name.span()), List.of()));
                    }
                }
                case SimpleDeclaration simple -> {
                    // Tag definitions inside the specifiers become their own entries ahead of the
                    // declarators, so "struct p { int x; } a;" lists struct p, then a.
                    for (DeclarationSpecifier specifier : simple.specifiers().specifiers()) {
                        DocumentSymbol tag = tagSymbol(specifier);
                        if (tag != null) symbols.add(tag);
                    }
                    // With one declarator the entry spans the whole declaration, specifiers
                    // included. With several, as in "int a, b;", each entry spans only its own
                    // declarator, so the ranges do not overlap.
                    boolean single = simple.declarators().size() == 1;
                    for (InitDeclarator declarator : simple.declarators()) {
                        Symbol symbol = analysis.model.symbolOf(declarator).orElse(null);
                        Identifier name = nameOf(declarator.declarator());
                        if (symbol == null || name == null || symbol instanceof LabelSymbol) {
                            continue;
                        }
                        // Prototypes are detailed with their full declaration; every other symbol
                        // gets just its spelled type.
                        symbols.add(new DocumentSymbol(symbol.name(), kindOf(symbol, true),
                                symbol instanceof FunctionSymbol
                                        ? CompletionEngine.declaration(symbol)
                                        : TypePrinter.spell(symbol.type()),
                                range(single ? simple.span() : declarator.span()),
                                range(name.span()), List.of()));
                    }
                }
                default -> {}
            }
        }
        return List.copyOf(symbols);
    }

    private @Nullable DocumentSymbol tagSymbol(DeclarationSpecifier specifier) {
        Identifier name;
        boolean definition;
        switch (specifier) {
            case StructOrUnionSpecifier s -> {
                name = s.tag();
                definition = s.definition();
            }
            case EnumSpecifier s -> {
                name = s.tag();
                definition = s.definition();
            }
            default -> {
                return null;
            }
        }
        // Only tag definitions with a name produce an entry; references, forward declarations and
        // anonymous tags give null.
        if (name == null || !definition) return null;
        TagDeclaration tag = tagOfSafely((TypeSpecifier) specifier);
        if (tag == null) return null;
        List<DocumentSymbol> children = new ArrayList<>();
        SymbolKind kind;
        if (tag.kind() == TagDeclaration.Kind.ENUM) {
            kind = SymbolKind.ENUM;
            if (tag.isComplete()) {
                for (TagDeclaration.Enumerator enumerator : tag.enumerators()) {
                    Range range = range(enumerator.span());
                    // Values are printed according to the underlying type's signedness: a stored
                    // -1 with an unsigned underlying type prints as 18446744073709551615.
                    children.add(new DocumentSymbol(enumerator.name(), SymbolKind.ENUM_CONSTANT,
                            service.layout().isSigned(tag.underlyingType()) ? Long.toString(enumerator.value())
                                    : Long.toUnsignedString(enumerator.value()), range, range, List.of()));
                }
            }
        } else {
            kind = tag.kind() == TagDeclaration.Kind.STRUCT
                    ? SymbolKind.STRUCT : SymbolKind.UNION;
            if (tag.isComplete()) {
                // Members of incomplete records are not listed; unnamed members appear with an
                // empty name.
                for (TagDeclaration.Member member : FragmentTypes.visibleMembers(tag)) {
                    Range range = range(member.span());
                    children.add(new DocumentSymbol(
                            member.name() == null ? "" : member.name(), SymbolKind.MEMBER,
                            TypePrinter.spell(member.type()), range, range, List.of()));
                }
            }
        }
        // The tag entry has an empty detail; its range is the whole specifier and its selection
        // range is the tag name.
        return new DocumentSymbol(name.name(), kind, "", range(specifier.span()),
                range(name.span()), children);
    }

    // --- Resolution ---

    private @Nullable Token identifierAt(int offset) {
        // Offsets inside comments never resolve, even when the comment text spells a name.
        if (analysis.comments.contains(offset)) return null;
        Token best = null;
        for (Token token : analysis.rawTokens) {
            Span span = token.span();
            // The scan stops at the first token starting after the offset, which relies on
            // rawTokens being in source order.
            if (span.start() > offset) break;
            // The end is inclusive, so a cursor just after the last character still hits the
            // identifier; if two identifiers touch the offset, the later one wins.
            if (token.kind() == TokenKind.IDENTIFIER
                    && span.start() <= offset && offset <= span.end()) {
                best = token;
            }
        }
        return best;
    }

    /** Resolves the identifier token at an offset to the entity it names. */
    private @Nullable Target resolve(Token token) {
        // A name found in the macro table resolves to the macro first.
        MacroDefinition macro = analysis.macros.lookup(token.text()).orElse(null);
        // The macro lookup takes only the spelling, not the token's position.
        if (macro != null) return new MacroTarget(macro);

        // A token on a directive line lies outside every tree.
        if (onDirectiveLine(token)) return null;

        // Only a node spelled exactly by the token resolves through the tree.
        List<AstNode> path = Trees.pathCovering(analysis.unit, token.span());
        // The innermost node covering the token; parent is null when that node is the root.
        AstNode innermost = path.getLast();
        AstNode parent = path.size() >= 2 ? path.get(path.size() - 2) : null;
        if (innermost.span().equals(token.span())) {
            Target fromTree = resolveNode(innermost, parent);
            // A member's declared name resolves through its enclosing record
            // specifier.
            if (fromTree == null && innermost instanceof Identifier identifier) {
                fromTree = declaredMember(path, identifier.name());
            }
            // Member names must not fall through to a scope lookup.
            if (fromTree != null || namesMember(innermost, parent)) return fromTree;
        }
        // Reached when no node spells the token exactly, or when tree resolution found nothing for
        // a name that is not a member.
        Scope scope = Trees.scopeAt(analysis, token.span().start());
        return scope.lookup(token.text()).<Target>map(SymbolTarget::new).orElse(null);
    }

    /** Whether the token sits on a {@code #} directive line, outside any tree. */
    private boolean onDirectiveLine(Token token) {
        // indexOf compares tokens with equals in a linear scan; an unknown token gives -1, and the
        // method then returns false.
        List<Token> tokens = analysis.rawTokens;
        int index = tokens.indexOf(token);
        // Walk back to the token that starts the line.
        while (index > 0 && !tokens.get(index).has(Token.LINE_START)) index--;
        // A line whose first token is '#' is a directive line.
        return index >= 0 && tokens.get(index).is(Punctuator.HASH);
    }

    /**
     * The member a name declares inside the innermost enclosing record
     * specifier.
     */
    private @Nullable Target declaredMember(List<AstNode> path, String name) {
        // Only the innermost struct or union specifier on the path is considered; the loop returns
        // at the first one found.
        for (int i = path.size() - 1; i >= 0; i--) {
            if (!(path.get(i) instanceof StructOrUnionSpecifier specifier)) continue;
            // The name must sit inside a member declaration of that specifier, so the tag
            // identifier directly under the specifier does not resolve here.
            boolean inMember = i + 1 < path.size()
                    && path.get(i + 1) instanceof MemberDeclaration;
            TagDeclaration tag = inMember ? tagOfSafely(specifier) : null;
            // Incomplete records have no member list to search.
            if (tag == null || !tag.isComplete()) return null;
            TagDeclaration.Member member = tag.findMember(name).orElse(null);
            return member == null ? null : new MemberTarget(tag, member);
        }
        return null;
    }

    private @Nullable Target resolveNode(AstNode node, @Nullable AstNode parent) {
        // Expression uses take the symbol the model bound, while typedef names are looked up in
        // the scope at their position.
        if (node instanceof IdentifierExpression use) {
            return analysis.model.symbolOf(use).<Target>map(SymbolTarget::new).orElse(null);
        }
        if (node instanceof TypedefName typedef) {
            Scope scope = Trees.scopeAt(analysis, node.span().start());
            return scope.lookup(typedef.name()).<Target>map(SymbolTarget::new).orElse(null);
        }
        if (node instanceof Identifier identifier) {
            // The parent decides the namespace: member, tag, label, or plain
            // declarator name.
            return switch (parent) {
                // The guard makes only the member name resolve as a member; the object expression
                // is handled as an expression of its own.
                case MemberExpression access when access.member().equals(identifier) ->
                        memberTarget(access, identifier.name());
                case StructOrUnionSpecifier specifier -> tagTarget(specifier);
                case EnumSpecifier specifier -> tagTarget(specifier);
                case GotoStatement statement -> {
                    // A goto's identifier names a label, which the model records for the statement
                    // rather than the identifier.
                    Symbol label = analysis.model.labelOf(statement);
                    yield new SymbolTarget(label);
                }
                case MemberDesignator designator -> designatedMember(designator);
                case null, default -> {
                    Symbol symbol = analysis.model.symbolOf(identifier).orElse(null);
                    // If the model binds nothing to the identifier itself, the symbol it records
                    // for the parent node is used instead.
                    if (symbol == null && parent != null) {
                        symbol = analysis.model.symbolOf(parent).orElse(null);
                    }
                    yield symbol == null ? null : new SymbolTarget(symbol);
                }
            };
        }
        return null;
    }

    private static boolean namesMember(AstNode node, @Nullable AstNode parent) {
        // True for names after '.' or '->' and names in designators. For these, resolve returns
        // null rather than falling back to scope, so a member named like a variable never resolves
        // to the variable.
        return node instanceof Identifier identifier
                && (parent instanceof MemberExpression access && access.member().equals(identifier)
                || parent instanceof MemberDesignator);
    }

    private @Nullable Target designatedMember(MemberDesignator designator) {
        // One-element holder, since the lambda cannot assign a local; this re-walks every
        // initializer in the unit to find the matching designator.
        Target[] found = new Target[1];
        walkDesignators(analysis.unit, (visited, tag, member) -> {
            if (visited.equals(designator)) found[0] = new MemberTarget(tag, member);
        });
        return found[0];
    }

    private @Nullable Target memberTarget(MemberExpression access, String name) {
        // The object's type and the access operator together pick the record whose member list is
        // searched.
        CType object = typeOfSafely(access.object());
        TagDeclaration record = object == null
                ? null : FragmentTypes.recordOf(object, access.operator());
        if (record == null) return null;
        TagDeclaration.Member member = record.findMember(name).orElse(null);
        return member == null ? null : new MemberTarget(record, member);
    }

    private @Nullable Target tagTarget(TypeSpecifier specifier) {
        TagDeclaration tag = tagOfSafely(specifier);
        return tag == null ? null : new TagTarget(tag);
    }

    private @Nullable CType typeOfSafely(Expression expression) {
        // The model throws IllegalArgumentException for expressions it has not analysed; returning
        // null lets callers treat them as unresolved.
        try {
            return analysis.model.typeOf(expression);
        } catch (IllegalArgumentException notAnalysed) {
            return null;
        }
    }

    private @Nullable TagDeclaration tagOfSafely(TypeSpecifier specifier) {
        try {
            // Same mapping as typeOfSafely: specifiers the model never analysed resolve to no tag.
            return analysis.model.tagOf(specifier);
        } catch (IllegalArgumentException notAnalysed) {
            return null;
        }
    }

    private Range range(Span span) {
        // Measures against the main source text, so callers pass main-source spans only.
        return Positions.toRange(analysis.main, span);
    }

    static @Nullable Identifier nameOf(Declarator declarator) {
        // Recurses through wrapping declarators to the inner name. For "int (*f)[3]" the array's
        // element is the parenthesized declarator, whose inner pointer holds the identifier f.
        return switch (declarator) {
            case IdentifierDeclarator id -> id.name();
            case ParenthesizedDeclarator p -> nameOf(p.inner());
            case PointerDeclarator p -> nameOf(p.inner());
            case ArrayDeclarator a -> nameOf(a.element());
            case FunctionDeclarator f -> nameOf(f.inner());
        };
    }

    /**
     * The sealed set lets the switches in hover, definition and references cover every kind
     * without a default; null is handled as a separate case.
     */
    private sealed interface Target permits SymbolTarget, MemberTarget, MacroTarget, TagTarget {}

    private record SymbolTarget(Symbol symbol) implements Target {}

    /**
     * The record is kept with the member so references can compare records by identity, not just
     * member names.
     */
    private record MemberTarget(TagDeclaration record, TagDeclaration.Member member)
            implements Target {}

    private record MacroTarget(MacroDefinition macro) implements Target {}

    private record TagTarget(TagDeclaration tag) implements Target {}
}

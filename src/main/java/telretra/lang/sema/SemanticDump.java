/*
 * Builds a plain-text dump of an analysed program in three sections: tags, symbols, then the
 * syntax tree annotated with what the analysis decided for each node. Each static print call makes
 * a fresh instance that holds the model and an excerpt function, then runs render once. Every
 * helper appends to the one shared output buffer or returns a string that is appended to it. The
 * tree section walks nodes with an explicit stack, and describe chooses each node's line by its
 * kind. When an analysis lookup finds nothing, the line says "not analysed" or is left out, so the
 * dump does not stop.
 */
package telretra.lang.sema;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AstNode;
import telretra.lang.ast.CompoundLiteral;
import telretra.lang.ast.EnumSpecifier;
import telretra.lang.ast.Enumerator;
import telretra.lang.ast.Expression;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IdentifierLabel;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.ParameterDeclaration;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.StructOrUnionSpecifier;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.TypeName;
import telretra.lang.ast.TypeSpecifier;
import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.TagDeclaration;

/// Prints a {@link SemanticModel} as indented text for debugging: the tag table, the symbol
/// table with types, storage, linkage and constant values, then the tree again with the
/// semantic decisions inline on each node.
///
/// Source text (expression and initializer excerpts) is included only when a
/// {@link SourceFile} is supplied via [#print(SemanticModel, SourceFile)]. Without a source
/// the dump shows spans, types and decisions only.
public final class SemanticDump {
  /**
   * One indentation step; tree lines repeat it once per depth level, and tag members and
   * enumerators use it once.
   */
  private static final String INDENT = "  ";

  /// How many characters of source text a line quotes before truncating.
  private static final int EXCERPT_LIMIT = 48;

  private final SemanticModel model;
  /**
   * Maps a span to source text, where an empty string means no excerpt; each caller checks for
   * empty before quoting.
   */
  private final Function<Span, String> excerpt;
  /**
   * Holds the whole dump; since every print call builds a new instance, it starts empty for each
   * render.
   */
  private final StringBuilder out = new StringBuilder();

  private SemanticDump(SemanticModel model, Function<Span, String> excerpt) {
    this.model = model;
    this.excerpt = excerpt;
  }

  /// Renders the model without source excerpts (structure and decisions only).
  public static String print(SemanticModel model) {
    // The excerpt function returns "" for every span, so every excerpt check skips quoting and
    // only spans, types and decisions are printed.
    return new SemanticDump(model, span -> "").render();
  }

  /// Renders the model with excerpts quoted straight out of the source buffer; spans that
  /// do not lie within the given source yield no excerpt.
  public static String print(SemanticModel model, SourceFile source) {
    // The guard rejects spans that are none, that belong to another source id, or that end past
    // the buffer, so textOf is only asked for spans inside this source.
    return new SemanticDump(
            model,
            span ->
                span.isNone() || span.sourceId() != source.id() || span.end() > source.length()
                    ? ""
                    : source.textOf(span))
        .render();
  }

  /**
   * Writes the three sections in a fixed order, each under its own header line, then returns the
   * accumulated buffer.
   */
  private String render() {
    out.append("== tags\n");
    for (TagDeclaration tag : model.tags()) {
      tag(tag);
    }
    out.append("== symbols\n");
    for (Symbol symbol : model.symbols()) {
      symbol(symbol);
    }
    out.append("== tree\n");
    node(model.translationUnit(), 0);
    return out.toString();
  }

  private void tag(TagDeclaration tag) {
    out.append(tag).append(" (#").append(tag.id()).append(')');
    // An incomplete tag has no layout or enumerators to show, so it gets the marker and nothing
    // more.
    if (!tag.isComplete()) {
      out.append(" incomplete\n");
      return;
    }
    if (tag.kind() == TagDeclaration.Kind.ENUM) {
      out.append(" underlying=").append(tag.underlyingType().spelling()).append('\n');
      for (var enumerator : tag.enumerators()) {
        out.append(INDENT)
            .append(enumerator.name())
            .append(" = ")
            .append(model.layout().isSigned(tag.underlyingType()) ? Long.toString(enumerator.value())
                : Long.toUnsignedString(enumerator.value()))
            .append('\n');
      }
      return;
    }
    // Structs and unions print the computed size and alignment, then one line per laid-out member
    // with its byte offset.
    var layout = model.layout().layoutOf(tag);
    out.append(" size=").append(layout.size()).append(" align=").append(layout.alignment()).append('\n');
    for (var member : layout.members()) {
      out.append(INDENT)
          .append(member.member().name() == null ? "<anonymous>" : member.member().name())
          .append(": ")
          .append(member.member().type().spelling())
          .append(" @")
          .append(member.byteOffset());
      // Bit-field members add bit offset and width, so a 5-bit field starting at bit 3 ends with "
      // bits 3+5".
      if (member.member().isBitField()) {
        out.append(" bits ").append(member.bitOffset()).append('+').append(member.member().bitWidth());
      }
      out.append('\n');
    }
  }

  private void symbol(Symbol symbol) {
    // Every symbol line starts with its declaration index and ends with its span.
    out.append('#').append(symbol.declarationIndex()).append(' ');
    // This pattern switch has no default, so it compiles only while these five cases cover every
    // Symbol type.
    switch (symbol) {
      case VariableSymbol variable -> {
        out.append(variable.isParameter() ? "parameter " : "variable ")
            .append(name(variable))
            .append(": ")
            .append(variable.type().spelling())
            .append(" [")
            .append(variable.storageDuration().name().toLowerCase(Locale.ROOT))
            .append(", ")
            .append(variable.linkage().name().toLowerCase(Locale.ROOT));
        if (variable.isDefinition()) {
          out.append(", definition");
        }
        if (variable.isConstexpr()) {
          out.append(", constexpr");
        }
        // Parameters and nameless variables (shown as compound literals) are never flagged as
        // unused.
        if (!variable.isUsed() && !variable.isParameter() && !variable.name().isEmpty()) {
          out.append(", unused");
        }
        if (variable.isAddressTaken()) {
          out.append(", address taken");
        }
        out.append(']');
        // The folded constant is appended only when the variable has one.
        variable.constantValue().ifPresent(value -> out.append(" = ").append(value.spelling()));
      }
      case FunctionSymbol function -> {
        out.append("function ")
            .append(function.name())
            .append(": ")
            .append(function.type().spelling())
            .append(" [")
            .append(function.linkage().name().toLowerCase(Locale.ROOT));
        if (function.isDefined()) {
          out.append(", defined");
        }
        if (function.isInline()) {
          out.append(", inline");
        }
        if (function.isNoreturn()) {
          out.append(", noreturn");
        }
        out.append(']');
      }
      case TypedefSymbol typedef ->
          out.append("typedef ").append(typedef.name()).append(" = ").append(typedef.type().spelling());
      case EnumConstantSymbol constant ->
          out.append("enumerator ")
              .append(constant.name())
              .append(" = ")
              .append(constant.value())
              .append(" : ")
              .append(constant.type().spelling());
      case LabelSymbol label ->
          out.append("label ").append(label.name()).append(label.isDefined() ? "" : " (undefined)");
    }
    // The span is appended after the kind-specific part for every symbol kind.
    out.append(" @").append(symbol.span()).append('\n');
  }

  /**
   * Replaces an empty symbol name with "<compound literal>"; variable, declarator, parameter and
   * init-declarator lines all go through it.
   */
  private static String name(Symbol symbol) {
    return symbol.name().isEmpty() ? "<compound literal>" : symbol.name();
  }

  //~ Tree walk

  /// Iterative pre-order walk pairing each node with its display depth.
  private void node(AstNode root, int depth) {
    // A node waiting on the stack together with the depth it is printed at.
    record Pending(AstNode node, int depth) {}

    // The explicit stack keeps the Java call depth the same however deeply the tree nests.
    var stack = new ArrayDeque<Pending>();
    stack.push(new Pending(root, depth));
    while (!stack.isEmpty()) {
      Pending pending = stack.pop();
      String line = describe(pending.node());
      int childDepth = pending.depth();
      // A node that prints no line leaves its children at its own depth, so children of a silent
      // node at depth 2 print at depth 2, not 3.
      if (line != null) {
        out.append(INDENT.repeat(pending.depth())).append(line).append('\n');
        childDepth++;
      }
      List<? extends AstNode> children = pending.node().children();
      // Children are pushed last to first so the first child is popped first; for children a, b, c
      // the pushes are c, b, a, and the output keeps order a, b, c.
      for (int i = children.size() - 1; i >= 0; i--) {
        stack.push(new Pending(children.get(i), childDepth));
      }
    }
  }

  /// The line for declaration sites, tag uses, type names, expressions and the
  /// switch/goto/label points; `null` for nodes that print no line of their own.
  private @Nullable String describe(AstNode node) {
    // Declarators, parameters and enumerators with no symbol return null and print nothing, while
    // a function definition without one still prints a "not analysed" line.
    return switch (node) {
      case Expression expression -> expression(expression);
      case InitDeclarator declarator -> initDeclarator(declarator);
      case IdentifierDeclarator declarator ->
          model
              .symbolOf(declarator)
              .map(symbol -> "declares #" + symbol.declarationIndex() + " " + name(symbol))
              .orElse(null);
      case ParameterDeclaration parameter ->
          model
              .symbolOf(parameter)
              .map(
                  symbol ->
                      "parameter #"
                          + symbol.declarationIndex()
                          + " "
                          + name(symbol)
                          + ": "
                          + symbol.type().spelling())
              .orElse(null);
      case FunctionDefinition definition ->
          model
              .symbolOf(definition)
              .map(symbol -> "FunctionDefinition #" + symbol.declarationIndex() + " " + symbol.name())
              .orElse("FunctionDefinition (not analysed)");
      case Enumerator enumerator ->
          model
              .symbolOf(enumerator)
              .map(symbol -> "Enumerator #" + symbol.declarationIndex() + " " + symbol.name())
              .orElse(null);
      case StructOrUnionSpecifier specifier -> tagLine(specifier);
      case EnumSpecifier specifier -> tagLine(specifier);
      case TypeName typeName -> "TypeName " + typeSpelling(typeName);
      case SwitchStatement statement -> switchLine(statement);
      // The label lookup returns a label directly, not an Optional, so its name and index are used
      // without an emptiness check.
      case GotoStatement statement -> {
        var label = model.labelOf(statement);
        yield "GotoStatement -> #" + label.declarationIndex() + " " + label.name();
      }
      case IdentifierLabel label -> {
        var symbol = model.labelOf(label);
        yield "IdentifierLabel #" + symbol.declarationIndex() + " " + symbol.name();
      }
      default -> null;
    };
  }

  private String tagLine(TypeSpecifier specifier) {
    // An IllegalArgumentException from the tag lookup becomes a "not analysed" line so one
    // unanalysed specifier does not end the dump.
    try {
      var tag = model.tagOf(specifier);
      return specifier.getClass().getSimpleName() + " -> " + tag + " (#" + tag.id() + ")";
    } catch (IllegalArgumentException e) {
      return specifier.getClass().getSimpleName() + " (not analysed)";
    }
  }

  private String typeSpelling(TypeName typeName) {
    // Same fallback as tagLine: a failed type lookup is shown as "(not analysed)" instead of
    // propagating.
    try {
      return model.typeOf(typeName).spelling();
    } catch (IllegalArgumentException e) {
      return "(not analysed)";
    }
  }

  /**
   * Lists case values in table order after the controlling type; cases 1, 2 and 5 with a default
   * give "cases=[1, 2, 5] default".
   */
  private String switchLine(SwitchStatement statement) {
    SwitchTable table = model.switchTableOf(statement);
    var line =
        new StringBuilder("SwitchStatement on ").append(table.controllingType().spelling());
    line.append(" cases=[");
    for (int i = 0; i < table.cases().size(); i++) {
      // Only the first value gets no separator, which avoids a leading comma.
      line.append(i == 0 ? "" : ", ").append(table.cases().get(i).value());
    }
    line.append(']');
    if (table.hasDefault()) {
      line.append(" default");
    }
    return line.toString();
  }

  //~ Expressions and initializers

  /// One line of expression facts, in a fixed order: type, value category, bit-field marker,
  /// the converted type when it differs, the constant value, the symbol link, the
  /// interned-string index and the compound literal's initialization.
  private String expression(Expression expression) {
    var line = new StringBuilder(expression.getClass().getSimpleName());
    // With no source attached the excerpt is empty and the line goes straight from the class name
    // to the span.
    String text = excerpt.apply(expression.span());
    if (!text.isEmpty()) {
      line.append(' ').append(quote(text));
    }
    line.append(" @").append(expression.span());
    line.append(" : ").append(model.typeOf(expression).spelling());
    line.append(' ').append(model.valueCategory(expression).name().toLowerCase(Locale.ROOT));
    if (model.isBitField(expression)) {
      line.append(" bit-field");
    }
    CType converted = model.convertedType(expression);
    // The converted type is printed only when it differs from the expression's own type, so
    // expressions that are not converted stay short.
    if (!converted.equals(model.typeOf(expression))) {
      line.append(" -> ").append(converted.spelling());
    }
    model
        .constantValue(expression)
        .ifPresent(value -> line.append(" = ").append(value.spelling()));
    // A symbol link is added only for identifiers whose symbol was resolved; unresolved
    // identifiers print without one.
    if (expression instanceof IdentifierExpression identifier) {
      model
          .symbolOf(identifier)
          .ifPresent(symbol -> line.append(" #").append(symbol.declarationIndex()));
    }
    if (expression instanceof StringLiteral literal) {
      // The index points into the model's interned string constants, so equal literals sharing one
      // entry show the same number.
      line.append(" string#").append(model.stringConstantIndexOf(literal));
    }
    if (expression instanceof CompoundLiteral literal) {
      model.initializationOf(literal).ifPresent(init -> line.append(' ').append(initialization(init)));
    }
    return line.toString();
  }

  private String initDeclarator(InitDeclarator declarator) {
    // Without a symbol the declarator prints a "not analysed" placeholder and the initialization
    // lookup is skipped.
    Optional<Symbol> symbol = model.symbolOf(declarator);
    if (symbol.isEmpty()) {
      return "InitDeclarator (not analysed)";
    }
    var line =
        new StringBuilder("InitDeclarator #")
            .append(symbol.get().declarationIndex())
            .append(' ')
            .append(name(symbol.get()))
            .append(": ")
            .append(symbol.get().type().spelling());
    // An initialization summary is appended only when the model recorded one for this declarator.
    model.initializationOf(declarator).ifPresent(init -> line.append(' ').append(initialization(init)));
    return line.toString();
  }

  /// The initialization summary: footprint size, zero-filled marker, then one segment per
  /// write (`@offset[.bit+width] type = value`), where values are folded constants, the
  /// expression's excerpt or node class, or string-copy counts.
  private String initialization(Initialization initialization) {
    // The footprint size always comes first, and "zero" marks that the storage is zero-filled
    // before the listed writes.
    var text = new StringBuilder("init{size=").append(initialization.size());
    if (initialization.zeroFilled()) {
      text.append(" zero");
    }
    for (InitialWrite write : initialization.writes()) {
      text.append("; @").append(write.offset());
      // Bit-field writes extend the offset as ".bitOffset+bitWidth", for example "@4.3+5" for 5
      // bits at bit 3 of byte 4.
      if (write.isBitField()) {
        text.append('.').append(write.bitOffset()).append('+').append(write.bitWidth());
      }
      text.append(' ').append(write.type().spelling()).append(" = ");
      switch (write.value()) {
        case InitialValue.ExpressionValue e -> {
          ConstantValue constant = e.constant();
          // A folded constant is printed directly; without one the expression is shown in angle
          // brackets as an excerpt or its node class.
          text.append(
              constant != null
                  ? constant.spelling()
                  : "<" + quoteOrKind(e.expression()) + ">");
        }
        // String copies show copied units against literal length, so 3 units copied from a literal
        // of length 6 print "string(3 of 6)".
        case InitialValue.StringValue s ->
            text.append("string(")
                .append(s.copiedUnits())
                .append(" of ")
                .append(s.literal().length())
                .append(')');
      }
    }
    return text.append('}').toString();
  }

  /// The expression's source text when a source is attached, otherwise its node class.
  private String quoteOrKind(Expression expression) {
    // Falls back to the node class name when no excerpt is available, so the segment is never
    // empty.
    String text = excerpt.apply(expression.span());
    return text.isEmpty() ? expression.getClass().getSimpleName() : quote(text);
  }

  /// Quotes an excerpt on one line, truncated past the limit with an ellipsis.
  private static String quote(String text) {
    // Carriage returns are dropped and newlines and tabs become spaces, so an excerpt always fits
    // on its dump line.
    String collapsed = text.replace("\r", "").replace('\n', ' ').replace('\t', ' ');
    if (collapsed.length() > EXCERPT_LIMIT) {
      // Over-long text keeps 45 characters plus "...", so a 60-character excerpt comes out at
      // exactly 48 characters.
      collapsed = collapsed.substring(0, EXCERPT_LIMIT - 3) + "...";
    }
    // Backslashes are escaped before quotes; the other order would double the backslashes just
    // added in front of quotes.
    return "\"" + collapsed.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}

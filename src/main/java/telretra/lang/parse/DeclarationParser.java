package telretra.lang.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AbstractDeclarator;
import telretra.lang.ast.AlignmentSpecifier;
import telretra.lang.ast.ArrayAbstractDeclarator;
import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.ArrayDesignator;
import telretra.lang.ast.AtomicTypeSpecifier;
import telretra.lang.ast.AttributeSpecifier;
import telretra.lang.ast.BitIntTypeSpecifier;
import telretra.lang.ast.BracedInitializer;
import telretra.lang.ast.Declaration;
import telretra.lang.ast.DeclarationSpecifier;
import telretra.lang.ast.DeclarationSpecifiers;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.Designation;
import telretra.lang.ast.Designator;
import telretra.lang.ast.EnumSpecifier;
import telretra.lang.ast.EnumTypeSpecifier;
import telretra.lang.ast.Enumerator;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExpressionInitializer;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.FunctionAbstractDeclarator;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.FunctionSpecifier;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.Initializer;
import telretra.lang.ast.InitializerListEntry;
import telretra.lang.ast.MemberDeclaration;
import telretra.lang.ast.MemberDeclarator;
import telretra.lang.ast.MemberDesignator;
import telretra.lang.ast.ParameterDeclaration;
import telretra.lang.ast.ParameterTypeList;
import telretra.lang.ast.ParenthesizedAbstractDeclarator;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.PointerAbstractDeclarator;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.PrimitiveTypeKeyword;
import telretra.lang.ast.PrimitiveTypeSpecifier;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.SimpleMemberDeclaration;
import telretra.lang.ast.SpecifierQualifierList;
import telretra.lang.ast.StaticAssertDeclaration;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.ast.StructOrUnion;
import telretra.lang.ast.StructOrUnionSpecifier;
import telretra.lang.ast.TypeName;
import telretra.lang.ast.TypeQualifier;
import telretra.lang.ast.TypeQualifierKeyword;
import telretra.lang.ast.TypedefName;
import telretra.lang.ast.TypeofSpecifier;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Keyword;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/// Parses declarations (C23 6.7): specifiers, declarators, initializers, struct, union and enum
/// specifiers, type names, and function definitions.
///
/// Declarators get the shape the tree documents: a pointer wraps what is written after its `*`,
/// an array or function suffix wraps what is written before it. Declared names go into the
/// [TypedefScope], so that later uses of a typedef name parse as types.
final class DeclarationParser {
  /// The shared parser state.
  private final ParserContext context;

  /// The token cursor shared with all subparsers.
  private final TokenCursor cursor;

  /// When an identifier that names no type may still begin a declaration's type.
  private enum UnknownNames {
    /// Only where it cannot be an expression: `name name` (or `name *` after other specifiers).
    IN_BLOCK,
    /// Where no expression can stand: also `name *`.
    AT_FILE_SCOPE,
    /// Where a type is required: parameters, members, type names.
    ALWAYS
  }

  DeclarationParser(ParserContext context) {
    this.context = context;
    this.cursor = context.cursor;
  }

  // Lookahead

  /// Returns whether the current token begins a declaration: a declaration specifier, a typedef
  /// name in scope, or `static_assert`.
  ///
  /// @return `true` when a declaration begins here
  boolean startsDeclaration() {
    var token = cursor.peek();
    return isStorageClass(token) || token.is(Keyword.INLINE) || token.is(Keyword.NORETURN)
        || token.is(Keyword.STATIC_ASSERT) || startsTypeName(0);
  }

  /// Returns whether the token `offset` ahead begins a type name: a type specifier or qualifier
  /// keyword, an alignment specifier, or a typedef name in scope.
  ///
  /// @param offset the lookahead distance
  /// @return `true` when a type name begins there
  boolean startsTypeName(int offset) {
    var token = cursor.peek(offset);
    if (token.kind() == TokenKind.IDENTIFIER) {
      // Only a typedef name in scope counts; unknown names are judged by looksLikeUnknownTypeName.
      return context.typedefs.isTypedef(token.text());
    }
    var keyword = token.asKeyword().orElse(null);
    // `_Atomic` counts through qualifier(), and `alignas` begins a type name here though it is not
    // a type specifier.
    return keyword != null && (primitive(keyword) != null || qualifier(keyword) != null
        || switch (keyword) {
          case STRUCT, UNION, ENUM, TYPEOF, TYPEOF_UNQUAL, BIT_INT, ALIGNAS -> true;
          default -> false;
        });
  }

  /// Returns whether the identifier `offset` ahead looks like an undeclared type name that
  /// begins a declaration, as in `name x;`.
  ///
  /// @param offset the lookahead distance of the identifier
  /// @param declarationOnly `true` where no expression can stand, so that `name *x` counts too
  /// @return `true` when the identifier should be taken as an unknown type name
  boolean looksLikeUnknownTypeName(int offset, boolean declarationOnly) {
    var token = cursor.peek(offset);
    if (token.kind() != TokenKind.IDENTIFIER || context.typedefs.isTypedef(token.text())) {
      return false;
    }
    var next = cursor.peek(offset + 1);
    var keyword = next.asKeyword().orElse(null);
    // `name x` and `name const` always count. `name *` counts only where no expression may stand,
    // since in a block `a * b` can be a multiplication.
    return next.kind() == TokenKind.IDENTIFIER || keyword != null && qualifier(keyword) != null
        || declarationOnly && next.is(Punctuator.STAR);
  }

  // Declarations

  /// Parses a declaration or function definition at file scope.
  ///
  /// @param leading the attribute specifiers before it
  /// @return the declaration or definition
  ExternalDeclaration parseExternalDeclaration(List<AttributeSpecifier> leading) {
    if (cursor.at(Keyword.STATIC_ASSERT)) {
      return parseStaticAssert();
    }
    // The declaration's span begins at its first attribute when there is one.
    var start = leading.isEmpty() ? cursor.peek().span() : leading.getFirst().span();
    var specifiers = parseDeclarationSpecifiers(UnknownNames.AT_FILE_SCOPE, Phrase.EXTERNAL_DECLARATION);
    // A declaration with no declarator, such as `struct s { int a; };`.
    if (cursor.at(Punctuator.SEMICOLON)) {
      return new SimpleDeclaration(Spans.join(start, cursor.advance().span()), leading, specifiers, List.of());
    }
    var declarator = parseDeclarator();
    var function = declarator.declaredFunction();
    // Only a function declarator followed by `{` is a definition; a prototype ends in `;` or `,`.
    if (function == null || !cursor.at(Punctuator.LEFT_BRACE)) {
      return finishDeclaration(start, leading, specifiers, declarator);
    }
    // The function's name is declared in the outer scope before the body, so inside the body it
    // hides any typedef of the same spelling.
    declare(declarator, false);
    // The parameters are in scope in the body, hiding typedef names of the same spelling.
    context.typedefs.push();
    try {
      // parameters() is null for an empty `()`.
      if (function.parameters() != null) {
        for (ParameterDeclaration parameter : function.parameters().parameters()) {
          // Unnamed parameters declare nothing.
          if (parameter.declarator() != null) {
            declare(parameter.declarator(), false);
          }
        }
      }
      var body = context.statements.parseCompoundStatement(List.of());
      return new FunctionDefinition(Spans.join(start, body.span()), leading, specifiers, declarator, body);
    } finally {
      // Popped in finally, so the scope stack stays balanced even when the body aborts.
      context.typedefs.pop();
    }
  }

  /// Parses a declaration in a block or a `for` header, `static_assert` included.
  ///
  /// @param leading the attribute specifiers before it
  /// @return the declaration
  Declaration parseDeclaration(List<AttributeSpecifier> leading) {
    if (cursor.at(Keyword.STATIC_ASSERT)) {
      return parseStaticAssert();
    }
    var start = leading.isEmpty() ? cursor.peek().span() : leading.getFirst().span();
    var specifiers = parseDeclarationSpecifiers(UnknownNames.IN_BLOCK, Phrase.DECLARATION);
    if (cursor.at(Punctuator.SEMICOLON)) {
      return new SimpleDeclaration(Spans.join(start, cursor.advance().span()), leading, specifiers, List.of());
    }
    return finishDeclaration(start, leading, specifiers, parseDeclarator());
  }

  /// Parses the rest of a declaration after its first declarator: initializers, further
  /// declarators and the `;`.
  private SimpleDeclaration finishDeclaration(Span start, List<AttributeSpecifier> leading,
      DeclarationSpecifiers specifiers, Declarator first) {
    var typedef = specifiers.specifiers().stream()
        .anyMatch(s -> s instanceof StorageClassSpecifier storage && storage.storageClass() == StorageClass.TYPEDEF);
    var declarators = new ArrayList<InitDeclarator>();
    var declarator = first;
    while (true) {
      // A name is in scope from the end of its declarator, so its initializer already sees it.
      declare(declarator, typedef);
      @Nullable Initializer initializer = cursor.accept(Punctuator.EQUAL) ? parseInitializer() : null;
      declarators.add(new InitDeclarator(cursor.spanFrom(declarator.span()), declarator, initializer));
      if (!cursor.accept(Punctuator.COMMA)) {
        break;
      }
      declarator = parseDeclarator();
    }
    var end = context.expectSemicolon();
    return new SimpleDeclaration(Spans.join(start, end), leading, specifiers, declarators);
  }

  /// Parses `static_assert ( condition [, message] ) ;`.
  private StaticAssertDeclaration parseStaticAssert() {
    var start = cursor.advance().span();
    context.expect(Punctuator.LEFT_PAREN);
    var condition = context.expressions.parseConstantExpression();
    // The message is optional.
    var message = cursor.accept(Punctuator.COMMA) ? context.expressions.parseStringLiteral() : null;
    context.expectClosing(Punctuator.RIGHT_PAREN);
    var end = context.expectSemicolon();
    return new StaticAssertDeclaration(Spans.join(start, end), condition, message);
  }

  /// Records the name `declarator` declares in the current scope.
  private void declare(Declarator declarator, boolean typedef) {
    // Walks to the innermost name. For example `(*f[3])(int)` goes function, parentheses, pointer,
    // array, then reaches `f`.
    var current = declarator;
    while (true) {
      switch (current) {
        case IdentifierDeclarator identifier -> {
          context.typedefs.declare(identifier.name().name(), typedef);
          return;
        }
        case PointerDeclarator pointer -> current = pointer.inner();
        case ParenthesizedDeclarator group -> current = group.inner();
        case ArrayDeclarator array -> current = array.element();
        case FunctionDeclarator function -> current = function.inner();
      }
    }
  }

  // Specifiers

  /// Parses declaration specifiers and the attributes after them; at least one is required.
  private DeclarationSpecifiers parseDeclarationSpecifiers(UnknownNames unknown, Phrase where) {
    var start = cursor.peek();
    var specifiers = parseSpecifiers(true, unknown);
    // Nothing that could be a specifier stands here; the parse is reported and aborted.
    if (specifiers.isEmpty()) {
      context.reportUnexpected(start, where);
      throw context.abort();
    }
    var attributes = context.attributes.parseSequence();
    return new DeclarationSpecifiers(cursor.spanFrom(start.span()), specifiers, attributes);
  }

  /// Parses type specifiers, qualifiers and alignment specifiers, and the attributes after them;
  /// at least one is required.
  private SpecifierQualifierList parseSpecifierQualifierList(Phrase where) {
    var start = cursor.peek();
    // storage is false, so storage-class and function specifiers end this list.
    var specifiers = parseSpecifiers(false, UnknownNames.ALWAYS);
    if (specifiers.isEmpty()) {
      context.reportUnexpected(start, where);
      throw context.abort();
    }
    var attributes = context.attributes.parseSequence();
    return new SpecifierQualifierList(cursor.spanFrom(start.span()), specifiers, attributes);
  }

  /// Parses specifiers until a token that continues none. An identifier is a type only while no
  /// type specifier has been seen: after one it is the declared name.
  private List<DeclarationSpecifier> parseSpecifiers(boolean storage, UnknownNames unknown) {
    var specifiers = new ArrayList<DeclarationSpecifier>();
    var typeSeen = false;
    while (true) {
      var token = cursor.peek();
      if (token.kind() == TokenKind.IDENTIFIER) {
        // After a type specifier, an identifier is the declared name. In `T x`, `T` becomes the
        // type and `x` ends the list; in `const T`, afterSpecifiers is true.
        if (typeSeen || !isTypeName(unknown, !specifiers.isEmpty())) {
          return specifiers;
        }
        cursor.advance();
        specifiers.add(new TypedefName(token.span(), token.text()));
        typeSeen = true;
        continue;
      }
      var keyword = token.asKeyword().orElse(null);
      if (keyword == null) {
        return specifiers;
      }
      var primitive = primitive(keyword);
      var qualifier = qualifier(keyword);
      if (primitive != null) {
        cursor.advance();
        specifiers.add(new PrimitiveTypeSpecifier(token.span(), primitive));
        typeSeen = true;
      } else if (keyword == Keyword.ATOMIC && cursor.peek(1).is(Punctuator.LEFT_PAREN)) {
        cursor.advance();
        context.expect(Punctuator.LEFT_PAREN);
        var typeName = parseTypeName();
        context.expectClosing(Punctuator.RIGHT_PAREN);
        specifiers.add(new AtomicTypeSpecifier(cursor.spanFrom(token.span()), typeName));
        typeSeen = true;
      } else if (qualifier != null) {
        cursor.advance();
        specifiers.add(new TypeQualifier(token.span(), qualifier));
      } else if (storage && isStorageClass(token)) {
        cursor.advance();
        specifiers.add(new StorageClassSpecifier(token.span(), storageClass(keyword)));
      } else if (storage && (keyword == Keyword.INLINE || keyword == Keyword.NORETURN)) {
        cursor.advance();
        specifiers.add(new FunctionSpecifier(token.span(), keyword));
      } else {
        var specifier = switch (keyword) {
          case STRUCT, UNION -> parseStructOrUnion();
          case ENUM -> parseEnum();
          case TYPEOF, TYPEOF_UNQUAL -> parseTypeof();
          case BIT_INT -> parseBitInt();
          case ALIGNAS -> parseAlignas();
          default -> null;
        };
        // A keyword that continues no specifier ends the list and is left unconsumed.
        if (specifier == null) {
          return specifiers;
        }
        specifiers.add(specifier);
        // `alignas` is no type specifier, so in `alignas(8) T x` the name `T` is still taken as
        // the type.
        typeSeen |= keyword != Keyword.ALIGNAS;
      }
    }
  }

  /// Returns whether the identifier at the cursor is taken as a type, reporting it when it names
  /// none.
  private boolean isTypeName(UnknownNames unknown, boolean afterSpecifiers) {
    var token = cursor.peek();
    if (context.typedefs.isTypedef(token.text())) {
      return true;
    }
    var looksLikeType = switch (unknown) {
      // In a block, `name *` counts only after other specifiers, as in `const name *p`; at the
      // start it may be a multiplication.
      case IN_BLOCK -> looksLikeUnknownTypeName(0, afterSpecifiers);
      case AT_FILE_SCOPE -> looksLikeUnknownTypeName(0, true);
      case ALWAYS -> true;
    };
    if (looksLikeType) {
      // An unknown name is reported but still parsed as a type, so parsing goes on.
      context.report(DiagnosticCode.UNKNOWN_TYPE_NAME, token.span(), "name", token.text());
    }
    return looksLikeType;
  }

  /// Parses `struct` or `union`, its attributes, its tag and its member list.
  private StructOrUnionSpecifier parseStructOrUnion() {
    var keyword = cursor.advance();
    var kind = keyword.is(Keyword.STRUCT) ? StructOrUnion.STRUCT : StructOrUnion.UNION;
    var attributes = context.attributes.parseSequence();
    var tag = parseTag();
    // `struct s` with no `{` refers to a tag; the false flag marks that there is no member list.
    if (!cursor.at(Punctuator.LEFT_BRACE)) {
      return new StructOrUnionSpecifier(cursor.spanFrom(keyword.span()), kind, attributes, tag, false, List.of());
    }
    cursor.advance();
    var members = new ArrayList<MemberDeclaration>();
    context.enterNesting();
    try {
      while (!cursor.at(Punctuator.RIGHT_BRACE) && !cursor.atEndOfFile()) {
        // If a member and its recovery consumed nothing, one token is skipped so the loop always
        // makes progress.
        var before = cursor.position();
        try {
          members.add(parseMemberDeclaration());
        } catch (ParseAbort _) {
          // A failed member recovers at `;` or `}`, and the remaining members are still parsed.
          context.synchronizeToSemicolonOrBrace();
        }
        if (cursor.position() == before) {
          cursor.advance();
        }
      }
    } finally {
      context.exitNesting();
    }
    expectClosingBrace();
    return new StructOrUnionSpecifier(cursor.spanFrom(keyword.span()), kind, attributes, tag, true, members);
  }

  /// Parses the tag after `struct`, `union` or `enum`; without one, a `{` must follow.
  private @Nullable Identifier parseTag() {
    var token = cursor.peek();
    if (token.kind() == TokenKind.IDENTIFIER) {
      cursor.advance();
      return new Identifier(token.span(), token.text());
    }
    // A missing tag is allowed only before a body: `struct {`.
    if (!cursor.at(Punctuator.LEFT_BRACE)) {
      context.reportExpected(Punctuator.LEFT_BRACE.spelling(), token);
      throw context.abort();
    }
    return null;
  }

  /// Consumes the `}` of a member or enumerator list; a missing one is reported and the
  /// specifier still built.
  private void expectClosingBrace() {
    // The error is reported but not raised, so the built specifier is kept.
    if (!cursor.accept(Punctuator.RIGHT_BRACE)) {
      context.reportExpected(Punctuator.RIGHT_BRACE.spelling(), cursor.peek());
    }
  }

  private MemberDeclaration parseMemberDeclaration() {
    if (cursor.at(Keyword.STATIC_ASSERT)) {
      return parseStaticAssert();
    }
    var attributes = context.attributes.parseSequence();
    var start = attributes.isEmpty() ? cursor.peek().span() : attributes.getFirst().span();
    var specifiers = parseSpecifierQualifierList(Phrase.DECLARATION);
    var declarators = new ArrayList<MemberDeclarator>();
    // A member with no declarator, such as an anonymous `struct { int a; };`.
    if (!cursor.at(Punctuator.SEMICOLON)) {
      do {
        var first = cursor.peek().span();
        // An unnamed bit-field begins directly with `:`, as in `int : 3;`.
        var declarator = cursor.at(Punctuator.COLON) ? null : parseDeclarator();
        var width = cursor.accept(Punctuator.COLON) ? context.expressions.parseConstantExpression() : null;
        declarators.add(new MemberDeclarator(cursor.spanFrom(first), declarator, width));
      } while (cursor.accept(Punctuator.COMMA));
    }
    var end = context.expectSemicolon();
    return new SimpleMemberDeclaration(Spans.join(start, end), attributes, specifiers, declarators);
  }

  /// Parses `enum`, its attributes, tag, fixed underlying type and enumerator list.
  private EnumSpecifier parseEnum() {
    var keyword = cursor.advance();
    var attributes = context.attributes.parseSequence();
    // `enum : int {` has no tag.
    var tag = cursor.at(Punctuator.COLON) ? null : parseTag();
    @Nullable EnumTypeSpecifier underlying = null;
    // A `:` begins the underlying type only before a type; otherwise it is a bit-field's.
    if (cursor.at(Punctuator.COLON) && startsTypeName(1)) {
      // For example `enum e : 3;` in a struct leaves the `:` for the bit-field width, since `3`
      // begins no type.
      cursor.advance();
      var specifiers = parseSpecifierQualifierList(Phrase.TYPE_NAME);
      underlying = new EnumTypeSpecifier(specifiers.span(), specifiers);
    }
    if (!cursor.accept(Punctuator.LEFT_BRACE)) {
      return new EnumSpecifier(cursor.spanFrom(keyword.span()), attributes, tag, underlying, false, List.of());
    }
    var enumerators = new ArrayList<Enumerator>();
    // The loop ends at `}` or after an entry with no comma, so a trailing comma as in `{A, B,}` is
    // accepted.
    while (!cursor.at(Punctuator.RIGHT_BRACE)) {
      var name = context.expectIdentifier(Phrase.ENUMERATOR);
      var enumeratorAttributes = context.attributes.parseSequence();
      var value = cursor.accept(Punctuator.EQUAL) ? context.expressions.parseConstantExpression() : null;
      // Enumerators are ordinary identifiers and hide typedef names.
      context.typedefs.declare(name.name(), false);
      enumerators.add(new Enumerator(cursor.spanFrom(name.span()), name, enumeratorAttributes, value));
      if (!cursor.accept(Punctuator.COMMA)) {
        break;
      }
    }
    expectClosingBrace();
    return new EnumSpecifier(cursor.spanFrom(keyword.span()), attributes, tag, underlying, true, enumerators);
  }

  /// Parses `typeof ( expression )`, `typeof ( type-name )` or the same with `typeof_unqual`.
  private TypeofSpecifier parseTypeof() {
    var keyword = cursor.advance();
    var operand = parseTypeOrExpressionOperand(false);
    return new TypeofSpecifier(cursor.spanFrom(keyword.span()), keyword.is(Keyword.TYPEOF_UNQUAL),
        operand.expression(), operand.typeName());
  }

  /// The parenthesized operand of `typeof` or `alignas`: a type name or an expression.
  private record Operand(@Nullable TypeName typeName, @Nullable Expression expression) {
  }

  private Operand parseTypeOrExpressionOperand(boolean constant) {
    context.expect(Punctuator.LEFT_PAREN);
    Operand operand;
    // A typedef name or type keyword makes it a type name; anything else, unknown identifiers
    // included, parses as an expression.
    if (startsTypeName(0)) {
      operand = new Operand(parseTypeName(), null);
    } else {
      // `alignas` takes a constant expression; `typeof` takes a full expression.
      operand = new Operand(null, constant ? context.expressions.parseConstantExpression()
          : context.expressions.parseExpression());
    }
    context.expectClosing(Punctuator.RIGHT_PAREN);
    return operand;
  }

  /// Parses `_BitInt ( width )`.
  private BitIntTypeSpecifier parseBitInt() {
    var keyword = cursor.advance();
    context.expect(Punctuator.LEFT_PAREN);
    var width = context.expressions.parseConstantExpression();
    context.expectClosing(Punctuator.RIGHT_PAREN);
    return new BitIntTypeSpecifier(cursor.spanFrom(keyword.span()), width);
  }

  /// Parses `alignas ( type-name )` or `alignas ( constant-expression )`.
  private AlignmentSpecifier parseAlignas() {
    var keyword = cursor.advance();
    var operand = parseTypeOrExpressionOperand(true);
    return new AlignmentSpecifier(cursor.spanFrom(keyword.span()), operand.typeName(), operand.expression());
  }

  /// Parses the storage class specifiers that may open a compound literal, as in
  /// `(static int){1}`.
  ///
  /// @return the specifiers, often none
  List<StorageClassSpecifier> parseCompoundLiteralStorage() {
    var specifiers = new ArrayList<StorageClassSpecifier>();
    while (isStorageClass(cursor.peek())) {
      var token = cursor.advance();
      specifiers.add(new StorageClassSpecifier(token.span(), storageClass(token.asKeyword().orElseThrow())));
    }
    return specifiers;
  }

  /// Parses type qualifiers, as after a `*` or inside an array's brackets.
  private List<TypeQualifier> parseQualifiers() {
    var qualifiers = new ArrayList<TypeQualifier>();
    while (true) {
      var token = cursor.peek();
      var qualifier = token.asKeyword().map(DeclarationParser::qualifier).orElse(null);
      if (qualifier == null) {
        return qualifiers;
      }
      cursor.advance();
      qualifiers.add(new TypeQualifier(token.span(), qualifier));
    }
  }

  // Declarators

  /// Parses a declarator that declares a name.
  ///
  /// @return the declarator
  Declarator parseDeclarator() {
    // Nesting is entered for each recursive `*` and `(` and always exited in finally.
    context.enterNesting();
    try {
      // The pointer wraps everything after it, so `*a[3]` becomes a pointer around the array
      // declarator for `a`.
      if (cursor.at(Punctuator.STAR)) {
        var star = cursor.advance().span();
        var attributes = context.attributes.parseSequence();
        var qualifiers = parseQualifiers();
        var inner = parseDeclarator();
        return new PointerDeclarator(Spans.join(star, inner.span()), attributes, qualifiers, inner);
      }
      Declarator declarator;
      // In a named declarator, `(` before the name always groups; a parameter list can only be a
      // suffix.
      if (cursor.at(Punctuator.LEFT_PAREN)) {
        var open = cursor.advance().span();
        var inner = parseDeclarator();
        context.expectClosing(Punctuator.RIGHT_PAREN);
        declarator = new ParenthesizedDeclarator(cursor.spanFrom(open), inner);
      } else {
        var name = context.expectIdentifier(Phrase.DECLARATOR);
        var attributes = context.attributes.parseSequence();
        declarator = new IdentifierDeclarator(cursor.spanFrom(name.span()), name, attributes);
      }
      // Suffixes are applied left to right, each wrapping what came before: `f(int)[3]` is an
      // array around the function declarator.
      while (true) {
        var start = declarator.span();
        if (atArraySuffix()) {
          var array = parseArraySuffix();
          declarator = new ArrayDeclarator(cursor.spanFrom(start), declarator, array.qualifiers(), array.isStatic(),
              array.size(), array.unspecified(), array.attributes());
        } else if (cursor.accept(Punctuator.LEFT_PAREN)) {
          var parameters = parseParameters();
          var attributes = context.attributes.parseSequence();
          declarator = new FunctionDeclarator(cursor.spanFrom(start), declarator, parameters, attributes);
        } else {
          return declarator;
        }
      }
    } finally {
      context.exitNesting();
    }
  }

  /// The parts of an array suffix `[ static qualifiers size ] attributes`.
  private record ArraySuffix(List<TypeQualifier> qualifiers, boolean isStatic, @Nullable Expression size,
      boolean unspecified, List<AttributeSpecifier> attributes) {
  }

  private boolean atArraySuffix() {
    // `[[` after a declarator begins attributes, not an array suffix.
    return cursor.at(Punctuator.LEFT_BRACKET) && !context.attributes.atAttributeSpecifier();
  }

  private ArraySuffix parseArraySuffix() {
    cursor.advance();
    var isStatic = cursor.accept(Keyword.STATIC);
    var qualifiers = parseQualifiers();
    // `static` is accepted before or after the qualifiers: `[static const 3]` and `[const static
    // 3]`.
    isStatic |= cursor.accept(Keyword.STATIC);
    @Nullable Expression size = null;
    // `[*]` is taken only when `]` follows at once; in `[*p]`, `*p` is the size expression.
    var unspecified = cursor.at(Punctuator.STAR) && cursor.peek(1).is(Punctuator.RIGHT_BRACKET);
    if (unspecified) {
      cursor.advance();
    } else if (!cursor.at(Punctuator.RIGHT_BRACKET)) {
      // An assignment expression, so a comma is never part of the size.
      size = context.expressions.parseAssignmentExpression();
    }
    context.expectClosing(Punctuator.RIGHT_BRACKET);
    return new ArraySuffix(qualifiers, isStatic, size, unspecified, context.attributes.parseSequence());
  }

  /// Parses a parameter list after its `(`, through the `)`; `null` for an empty `()`.
  private @Nullable ParameterTypeList parseParameters() {
    // An empty `()` gives null, unlike `(void)`, which yields one parameter.
    if (cursor.accept(Punctuator.RIGHT_PAREN)) {
      return null;
    }
    // Parameter names belong to the prototype's own scope.
    context.typedefs.push();
    try {
      var start = cursor.peek().span();
      var parameters = new ArrayList<ParameterDeclaration>();
      var variadic = false;
      do {
        // `...` ends the list; anything after it is left for expectClosing to report.
        if (cursor.accept(Punctuator.ELLIPSIS)) {
          variadic = true;
          break;
        }
        parameters.add(parseParameter());
      } while (cursor.accept(Punctuator.COMMA));
      // The span covers the parameters but not the `)`.
      var span = cursor.spanFrom(start);
      context.expectClosing(Punctuator.RIGHT_PAREN);
      return new ParameterTypeList(span, parameters, variadic);
    } finally {
      // Popped in finally, so an aborted list still leaves the scope stack balanced.
      context.typedefs.pop();
    }
  }

  private ParameterDeclaration parseParameter() {
    var attributes = context.attributes.parseSequence();
    var start = attributes.isEmpty() ? cursor.peek().span() : attributes.getFirst().span();
    // ALWAYS: in a parameter, a leading identifier is always taken as a type.
    var specifiers = parseDeclarationSpecifiers(UnknownNames.ALWAYS, Phrase.DECLARATION);
    @Nullable Declarator declarator = null;
    @Nullable AbstractDeclarator abstractDeclarator = null;
    if (declaratorHasName()) {
      declarator = parseDeclarator();
      // The name is declared in the prototype scope, so later parameters of the same list see it
      // as an ordinary name.
      declare(declarator, false);
    } else {
      abstractDeclarator = parseAbstractDeclarator();
    }
    return new ParameterDeclaration(cursor.spanFrom(start), attributes, specifiers, declarator, abstractDeclarator);
  }

  /// Returns whether the declarator at the cursor names something, looking past `*`,
  /// qualifiers, attributes and grouping parentheses. A `(` before a type or a `)` opens a
  /// parameter list instead.
  private boolean declaratorHasName() {
    // The scan always ends: end of file, like any other token that is not skipped, returns false.
    for (var offset = 0; ; offset++) {
      var token = cursor.peek(offset);
      if (token.kind() == TokenKind.IDENTIFIER) {
        return true;
      }
      if (token.is(Punctuator.LEFT_BRACKET) && cursor.peek(offset + 1).is(Punctuator.LEFT_BRACKET)) {
        // skipAttribute returns the offset of the last `]`, and the loop's increment steps past
        // it.
        offset = skipAttribute(offset);
      } else if (token.is(Punctuator.LEFT_PAREN)) {
        var next = cursor.peek(offset + 1);
        // `(` followed by `)`, a type name or `[` opens a parameter list or abstract form.
        // Otherwise it groups, as in `(*name)`, and the scan goes on.
        if (next.is(Punctuator.RIGHT_PAREN) || startsTypeName(offset + 1) || next.is(Punctuator.LEFT_BRACKET)) {
          return false;
        }
      } else if (!token.is(Punctuator.STAR) && token.asKeyword().map(DeclarationParser::qualifier).isEmpty()) {
        return false;
      }
    }
  }

  /// Returns the offset of the last `]` of the attribute specifier at `offset`.
  private int skipAttribute(int offset) {
    // Only `[` and `]` are counted; when they are unbalanced, the end-of-file offset is returned.
    var depth = 0;
    for (var at = offset; ; at++) {
      var token = cursor.peek(at);
      if (token.isEndOfFile()) {
        return at;
      }
      depth += token.is(Punctuator.LEFT_BRACKET) ? 1 : token.is(Punctuator.RIGHT_BRACKET) ? -1 : 0;
      if (depth == 0) {
        return at;
      }
    }
  }

  /// Parses an abstract declarator, or returns `null` when none stands at the cursor.
  private @Nullable AbstractDeclarator parseAbstractDeclarator() {
    context.enterNesting();
    try {
      if (cursor.at(Punctuator.STAR)) {
        var star = cursor.advance().span();
        var attributes = context.attributes.parseSequence();
        var qualifiers = parseQualifiers();
        var inner = parseAbstractDeclarator();
        // inner may be null, as for the bare `*` in `int *`.
        return new PointerAbstractDeclarator(cursor.spanFrom(star), attributes, qualifiers, inner);
      }
      @Nullable AbstractDeclarator declarator = null;
      var next = cursor.peek(1);
      // `(` groups only before `*`, `(` or a lone `[`. Before a type, `)` or `[[`, it opens a
      // parameter list instead.
      if (cursor.at(Punctuator.LEFT_PAREN) && (next.is(Punctuator.STAR) || next.is(Punctuator.LEFT_PAREN)
          || next.is(Punctuator.LEFT_BRACKET) && !cursor.peek(2).is(Punctuator.LEFT_BRACKET))) {
        var open = cursor.advance().span();
        var inner = parseAbstractDeclarator();
        context.expectClosing(Punctuator.RIGHT_PAREN);
        // The lookahead guarantees an inner declarator.
        declarator = new ParenthesizedAbstractDeclarator(cursor.spanFrom(open), Objects.requireNonNull(inner));
      }
      while (true) {
        // With no inner declarator, the suffix's span starts at the suffix itself.
        var start = declarator == null ? cursor.peek().span() : declarator.span();
        if (atArraySuffix()) {
          var array = parseArraySuffix();
          declarator = new ArrayAbstractDeclarator(cursor.spanFrom(start), declarator, array.qualifiers(),
              array.isStatic(), array.size(), array.unspecified(), array.attributes());
        } else if (cursor.accept(Punctuator.LEFT_PAREN)) {
          var parameters = parseParameters();
          var attributes = context.attributes.parseSequence();
          declarator = new FunctionAbstractDeclarator(cursor.spanFrom(start), declarator, parameters, attributes);
        } else {
          // Null when neither a pointer, a group nor a suffix stood here.
          return declarator;
        }
      }
    } finally {
      context.exitNesting();
    }
  }

  /// Parses a type name: specifiers and qualifiers, then an optional abstract declarator.
  ///
  /// @return the type name
  TypeName parseTypeName() {
    var specifiers = parseSpecifierQualifierList(Phrase.TYPE_NAME);
    var declarator = parseAbstractDeclarator();
    return new TypeName(cursor.spanFrom(specifiers.span()), specifiers, declarator);
  }

  // Initializers

  private Initializer parseInitializer() {
    if (cursor.at(Punctuator.LEFT_BRACE)) {
      return parseBracedInitializer();
    }
    // An assignment expression, so commas separate entries and declarators.
    var expression = context.expressions.parseAssignmentExpression();
    return new ExpressionInitializer(expression.span(), expression);
  }

  /// Parses `{ entries }`, where entries may be empty and may end with a comma.
  ///
  /// @return the initializer
  BracedInitializer parseBracedInitializer() {
    var open = context.expect(Punctuator.LEFT_BRACE).span();
    var entries = new ArrayList<InitializerListEntry>();
    context.enterNesting();
    try {
      // `{}` yields no entries, and after a trailing comma the loop stops at `}`.
      while (!cursor.at(Punctuator.RIGHT_BRACE)) {
        var start = cursor.peek().span();
        // Only `[` or `.` begins a designation.
        var designation = cursor.at(Punctuator.LEFT_BRACKET) || cursor.at(Punctuator.DOT) ? parseDesignation() : null;
        var initializer = parseInitializer();
        entries.add(new InitializerListEntry(cursor.spanFrom(start), designation, initializer));
        if (!cursor.accept(Punctuator.COMMA)) {
          break;
        }
      }
    } finally {
      context.exitNesting();
    }
    context.expectClosing(Punctuator.RIGHT_BRACE);
    return new BracedInitializer(cursor.spanFrom(open), entries);
  }

  /// Parses designators and the `=` after them.
  private Designation parseDesignation() {
    var start = cursor.peek().span();
    var designators = new ArrayList<Designator>();
    while (true) {
      var token = cursor.peek();
      // Designators chain, so `[2].x = 1` yields two.
      if (cursor.accept(Punctuator.LEFT_BRACKET)) {
        var index = context.expressions.parseConstantExpression();
        context.expectClosing(Punctuator.RIGHT_BRACKET);
        designators.add(new ArrayDesignator(cursor.spanFrom(token.span()), index));
      } else if (cursor.accept(Punctuator.DOT)) {
        var member = context.expectIdentifier(Phrase.DESIGNATOR);
        designators.add(new MemberDesignator(cursor.spanFrom(token.span()), member));
      } else {
        break;
      }
    }
    // The `=` is required after any designators.
    context.expect(Punctuator.EQUAL);
    return new Designation(cursor.spanFrom(start), designators);
  }

  // Keyword classes

  private static boolean isStorageClass(Token token) {
    return token.asKeyword().map(keyword -> switch (keyword) {
      // `constexpr` counts as a storage class here.
      case TYPEDEF, EXTERN, STATIC, THREAD_LOCAL, AUTO, REGISTER, CONSTEXPR -> true;
      default -> false;
    }).orElse(false);
  }

  private static StorageClass storageClass(Keyword keyword) {
    return switch (keyword) {
      case TYPEDEF -> StorageClass.TYPEDEF;
      case EXTERN -> StorageClass.EXTERN;
      case STATIC -> StorageClass.STATIC;
      case THREAD_LOCAL -> StorageClass.THREAD_LOCAL;
      case AUTO -> StorageClass.AUTO;
      case REGISTER -> StorageClass.REGISTER;
      case CONSTEXPR -> StorageClass.CONSTEXPR;
      // Callers check isStorageClass first, so this throws only on misuse.
      default -> throw new IllegalArgumentException("Not a storage class: " + keyword);
    };
  }

  private static @Nullable TypeQualifierKeyword qualifier(Keyword keyword) {
    return switch (keyword) {
      case CONST -> TypeQualifierKeyword.CONST;
      case VOLATILE -> TypeQualifierKeyword.VOLATILE;
      case RESTRICT -> TypeQualifierKeyword.RESTRICT;
      // `_Atomic` is a qualifier here; parseSpecifiers checks for `_Atomic(` before asking.
      case ATOMIC -> TypeQualifierKeyword.ATOMIC;
      default -> null;
    };
  }

  private static @Nullable PrimitiveTypeKeyword primitive(Keyword keyword) {
    // Null for a keyword that is no primitive type.
    for (PrimitiveTypeKeyword primitive : PrimitiveTypeKeyword.values()) {
      if (primitive.keyword() == keyword) {
        return primitive;
      }
    }
    return null;
  }
}

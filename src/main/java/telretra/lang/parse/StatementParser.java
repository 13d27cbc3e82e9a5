package telretra.lang.parse;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.Attribute;
import telretra.lang.ast.AttributeDeclaration;
import telretra.lang.ast.AttributeSpecifier;
import telretra.lang.ast.BlockItem;
import telretra.lang.ast.BreakStatement;
import telretra.lang.ast.CaseLabel;
import telretra.lang.ast.CompoundStatement;
import telretra.lang.ast.ContinueStatement;
import telretra.lang.ast.Declaration;
import telretra.lang.ast.DefaultLabel;
import telretra.lang.ast.DoStatement;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExpressionStatement;
import telretra.lang.ast.ForStatement;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierLabel;
import telretra.lang.ast.IfStatement;
import telretra.lang.ast.Label;
import telretra.lang.ast.LabeledStatement;
import telretra.lang.ast.ReturnStatement;
import telretra.lang.ast.Statement;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.UnlabeledStatement;
import telretra.lang.ast.WhileStatement;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Keyword;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/// Parses statements.
///
/// Owns the statement productions C17 6.8 defines. Statements are split into labels and unlabeled
/// forms. Each parsing method consumes exactly its grammar instance, and unsupported statement
/// forms report a diagnostic and abort the current statement.
final class StatementParser {
  /// The shared parser state.
  private final ParserContext context;

  /// The token cursor owned by the parser coordinator and shared with all subparsers.
  private final TokenCursor cursor;

  /// Creates the statement parser over the shared parser state.
  ///
  /// @param context the shared recursive-descent parser state
  StatementParser(ParserContext context) {
    this.context = context;
    this.cursor = context.cursor;
  }

  /// Parses one statement, including any label attached directly to it.
  ///
  /// Attributes preceding the statement attach to its label or to the statement itself.
  ///
  /// @return the statement
  Statement parseStatement() {
    // Nesting is tracked per statement so deep recursion through labels and nested bodies is
    // bounded by the context; finally keeps the count balanced on abort.
    context.enterNesting();
    try {
      var attributes = context.attributes.parseSequence();
      if (atLabel()) {
        var label = parseLabel(attributes);
        // A label always owns the statement after it, so labels chain recursively here, unlike in
        // block items.
        var statement = parseStatement();
        return new LabeledStatement(Spans.join(label.span(), statement.span()), label, statement);
      }
      return parseUnlabeledStatement(attributes);
    } finally {
      context.exitNesting();
    }
  }

  /// Reports whether the cursor is at the start of a label.
  ///
  /// @return `true` if at `case`, `default`, or an identifier followed by `:`
  private boolean atLabel() {
    var token = cursor.peek();
    return token.is(Keyword.CASE)
        || token.is(Keyword.DEFAULT)
        || (token.kind() == TokenKind.IDENTIFIER && cursor.peek(1).is(Punctuator.COLON));
  }

  /// Parses a label plus its trailing colon.
  ///
  /// @param attributes the attribute specifiers preceding the label
  /// @return the label node
  private Label parseLabel(List<AttributeSpecifier> attributes) {
    var token = cursor.peek();
    var start = attributes.isEmpty() ? token.span() : attributes.getFirst().span();
    if (cursor.accept(Keyword.CASE)) {
      var value = context.expressions.parseConstantExpression();
      // A case range with an ellipsis is diagnosed, and its upper bound is parsed only to skip it.
      if (cursor.at(Punctuator.ELLIPSIS)) {
        context.reportUnexpected(cursor.advance(), Phrase.CASE_LABEL);
        context.expressions.parseConstantExpression();
      }
      context.expect(Punctuator.COLON);
      return new CaseLabel(cursor.spanFrom(start), attributes, value);
    }
    if (cursor.accept(Keyword.DEFAULT)) {
      context.expect(Punctuator.COLON);
      return new DefaultLabel(cursor.spanFrom(start), attributes);
    }
    Identifier name = context.expectIdentifier(Phrase.LABEL);
    context.expect(Punctuator.COLON);
    return new IdentifierLabel(cursor.spanFrom(start), attributes, name);
  }

  /// Parses an unlabeled statement after any leading attributes have been parsed.
  ///
  /// Supported entry tokens are compound, null statements, structured control flow,
  /// jumps, and expression statements.
  ///
  /// @param attributes the attribute specifiers preceding the statement
  /// @return the unlabeled statement
  private UnlabeledStatement parseUnlabeledStatement(List<AttributeSpecifier> attributes) {
    var token = cursor.peek();
    var start = attributes.isEmpty() ? token.span() : attributes.getFirst().span();
    if (token.is(Punctuator.LEFT_BRACE)) {
      return parseCompoundStatement(attributes);
    }
    if (token.is(Punctuator.SEMICOLON)) {
      // Attributes followed by a bare semicolon are rejected here; only block items accept them as
      // an attribute declaration.
      if (!attributes.isEmpty()) {
        context.reportExpectedExpression(token);
        throw context.abort();
      }
      cursor.advance();
      return new ExpressionStatement(token.span(), List.of(), null);
    }
    @Nullable Keyword keyword = token.asKeyword().orElse(null);
    if (keyword != null) {
      switch (keyword) {
        case IF -> {
          return parseIfStatement(attributes, start);
        }
        case SWITCH -> {
          return parseSwitchStatement(attributes, start);
        }
        case WHILE -> {
          return parseWhileStatement(attributes, start);
        }
        case DO -> {
          return parseDoStatement(attributes, start);
        }
        case FOR -> {
          return parseForStatement(attributes, start);
        }
        case GOTO -> {
          cursor.advance();
          var label = context.expectIdentifier(Phrase.GOTO_STATEMENT);
          var end = context.expectSemicolon();
          return new GotoStatement(Spans.join(start, end), attributes, label);
        }
        case CONTINUE -> {
          cursor.advance();
          var end = context.expectSemicolon();
          return new ContinueStatement(Spans.join(start, end), attributes);
        }
        case BREAK -> {
          cursor.advance();
          var end = context.expectSemicolon();
          return new BreakStatement(Spans.join(start, end), attributes);
        }
        case RETURN -> {
          cursor.advance();
          var value = cursor.at(Punctuator.SEMICOLON) ? null : context.expressions.parseExpression();
          var end = context.expectSemicolon();
          return new ReturnStatement(Spans.join(start, end), attributes, value);
        }
        case ELSE -> {
          // `else` without a matching `if` is never the beginning of a statement.
          context.reportUnexpected(token, Phrase.STATEMENT);
          throw context.abort();
        }
        default -> {
        }
      }
    }
    // Declarations are not statements in this position, for example as the body of an if, so they
    // are reported instead of parsed.
    if (context.declarations.startsDeclaration()) {
      context.reportUnexpected(token, Phrase.STATEMENT);
      throw context.abort();
    }
    var expression = context.expressions.parseExpression();
    var end = context.expectSemicolon();
    return new ExpressionStatement(Spans.join(start, end), attributes, expression);
  }

  /// Parses `{ block-item* }`.
  ///
  /// Recovery happens at token granularity, so malformed items synchronize to `;` or `}` and
  /// parsing continues with the following item.
  ///
  /// @param attributes the attribute specifiers preceding the compound statement
  /// @return the compound-statement node
  CompoundStatement parseCompoundStatement(List<AttributeSpecifier> attributes) {
    var open = cursor.peek();
    var start = attributes.isEmpty() ? open.span() : attributes.getFirst().span();
    context.expect(Punctuator.LEFT_BRACE);
    context.enterNesting();
    // Typedef names declared in the block go out of scope at its end.
    context.typedefs.push();
    var items = new ArrayList<BlockItem>();
    var pendingFallthrough = false;
    try {
      while (!cursor.at(Punctuator.RIGHT_BRACE) && !cursor.atEndOfFile()) {
        var before = cursor.position();
        var first = cursor.peek();
        var count = items.size();
        try {
          parseBlockItem(items);
        } catch (ParseAbort _) {
          context.synchronizeToSemicolonOrBrace();
          // A failed item cannot carry a pending fallthrough onto whatever follows recovery.
          pendingFallthrough = false;
        }
        // A fallthrough attribute must be followed by a case or default label.
        if (items.size() > count) {
          var added = items.getLast();
          if (pendingFallthrough && !(added instanceof CaseLabel) && !(added instanceof DefaultLabel)) {
            context.reportExpected(Keyword.CASE.spelling(), first);
          }
          pendingFallthrough = added instanceof AttributeDeclaration d && isFallthrough(d);
        }
        // Forces progress when an item neither consumes tokens nor aborts, avoiding an endless
        // loop.
        if (cursor.position() == before) {
          cursor.advance();
        }
      }
    } finally {
      context.typedefs.pop();
      context.exitNesting();
    }
    // A fallthrough attribute as the last item of the block has no label to fall into.
    if (pendingFallthrough) {
      context.reportExpected(Keyword.CASE.spelling(), cursor.peek());
    }
    // A missing closing brace is reported without aborting, so the block still gets built, for
    // example at end of file.
    if (!cursor.accept(Punctuator.RIGHT_BRACE)) {
      context.reportExpected(Punctuator.RIGHT_BRACE.spelling(), cursor.peek());
    }
    return new CompoundStatement(cursor.spanFrom(start), attributes, items);
  }

  /// Reports whether `declaration` carries an unprefixed `fallthrough` or `__fallthrough__`
  /// attribute.
  ///
  /// @param declaration the attribute declaration
  /// @return `true` if a fallthrough attribute is present
  private static boolean isFallthrough(AttributeDeclaration declaration) {
    for (AttributeSpecifier specifier : declaration.attributes()) {
      for (Attribute attribute : specifier.attributes()) {
        var name = attribute.name().name();
        // Only unprefixed names count; a vendor-prefixed fallthrough attribute does not set the
        // pending state.
        if (attribute.prefix() == null && (name.equals("fallthrough") || name.equals("__fallthrough__"))) {
          return true;
        }
      }
    }
    return false;
  }

  /// Parses one block item (an attribute declaration, a label, a declaration, or a statement)
  /// and appends it to `items`.
  ///
  /// @param items the block item list to append to
  private void parseBlockItem(List<BlockItem> items) {
    var attributes = context.attributes.parseSequence();
    var token = cursor.peek();
    // Attributes followed by a semicolon form an attribute declaration.
    if (token.is(Punctuator.SEMICOLON) && !attributes.isEmpty()) {
      cursor.advance();
      items.add(new AttributeDeclaration(Spans.join(attributes.getFirst().span(), token.span()), attributes));
      return;
    }
    if (atLabel()) {
      // A labeled item is complete; its inner statement starts the next block item.
      items.add(parseLabel(attributes));
      return;
    }
    // An identifier that looks like an unknown type name is parsed as a declaration so that a
    // missing typedef gives a type error rather than an expression error.
    if (context.declarations.startsDeclaration() || atUnknownTypeDeclaration()) {
      items.add(context.declarations.parseDeclaration(attributes));
      return;
    }
    items.add(parseUnlabeledStatement(attributes));
  }

  /// Reports whether the current token is an identifier that looks like an unknown type name
  /// beginning a declaration.
  ///
  /// @return `true` if the current token begins a declaration
  private boolean atUnknownTypeDeclaration() {
    return cursor.atIdentifier() && context.declarations.looksLikeUnknownTypeName(0, false);
  }

  /// Parses a parenthesized expression, used as the controlling expression of `if`, `switch`,
  /// `while`, and `do`.
  ///
  /// @return the expression inside the parentheses
  private Expression parseParenthesizedCondition() {
    context.expect(Punctuator.LEFT_PAREN);
    var condition = context.expressions.parseExpression();
    context.expectClosing(Punctuator.RIGHT_PAREN);
    return condition;
  }

  /// Parses `if ( expression ) statement` and the optional `else statement` tail.
  ///
  /// @param attributes the attribute specifiers preceding `if`
  /// @param start the span start shared by the statement
  /// @return the if-statement node
  private IfStatement parseIfStatement(List<AttributeSpecifier> attributes, Span start) {
    cursor.advance();
    var condition = parseParenthesizedCondition();
    var thenBranch = parseStatement();
    // Accepting else right after the then branch binds it to the nearest if, so nested ifs resolve
    // the dangling else.
    var elseBranch = cursor.accept(Keyword.ELSE) ? parseStatement() : null;
    return new IfStatement(cursor.spanFrom(start), attributes, condition, thenBranch, elseBranch);
  }

  /// Parses `switch ( expression ) statement`.
  ///
  /// @param attributes the attribute specifiers preceding `switch`
  /// @param start the span start shared by the statement
  /// @return the switch-statement node
  private SwitchStatement parseSwitchStatement(List<AttributeSpecifier> attributes, Span start) {
    cursor.advance();
    var controlling = parseParenthesizedCondition();
    var body = parseStatement();
    return new SwitchStatement(cursor.spanFrom(start), attributes, controlling, body);
  }

  /// Parses `while ( expression ) statement`.
  ///
  /// @param attributes the attribute specifiers preceding `while`
  /// @param start the span start shared by the statement
  /// @return the while-statement node
  private WhileStatement parseWhileStatement(List<AttributeSpecifier> attributes, Span start) {
    cursor.advance();
    var condition = parseParenthesizedCondition();
    var body = parseStatement();
    return new WhileStatement(cursor.spanFrom(start), attributes, condition, body);
  }

  /// Parses `do statement while ( expression ) ;`.
  ///
  /// @param attributes the attribute specifiers preceding `do`
  /// @param start the span start shared by the statement
  /// @return the do-statement node
  private DoStatement parseDoStatement(List<AttributeSpecifier> attributes, Span start) {
    cursor.advance();
    var body = parseStatement();
    // Without while the do statement cannot be completed, so it aborts rather than guessing a
    // condition.
    if (!cursor.accept(Keyword.WHILE)) {
      context.reportExpected(Keyword.WHILE.spelling(), cursor.peek());
      throw context.abort();
    }
    var condition = parseParenthesizedCondition();
    var end = context.expectSemicolon();
    return new DoStatement(Spans.join(start, end), attributes, body, condition);
  }

  /// Parses `for ( ; ; ) statement` or `for ( declaration ; ; ) statement`.
  ///
  /// @param attributes the attribute specifiers preceding `for`
  /// @param start the span start shared by the statement
  /// @return the for-statement node
  private ForStatement parseForStatement(List<AttributeSpecifier> attributes, Span start) {
    cursor.advance();
    context.expect(Punctuator.LEFT_PAREN);
    // A declaration in the header is scoped to the loop.
    context.typedefs.push();
    try {
      var header = parseForHeader();
      var body = parseStatement();
      return new ForStatement(cursor.spanFrom(start), attributes, header.initDeclaration(),
          header.initExpression(), header.condition(), header.step(), body);
    } finally {
      context.typedefs.pop();
    }
  }

  /// Holds the populated clauses from a parsed `for` statement header.
  ///
  /// @param initDeclaration a declaration initializer, or `null` if absent
  /// @param initExpression an expression initializer, or `null` if absent
  /// @param condition the controlling expression, or `null` if absent
  /// @param step the iteration expression, or `null` if absent
  private record ForHeader(
      @Nullable Declaration initDeclaration,
      @Nullable Expression initExpression,
      @Nullable Expression condition,
      @Nullable Expression step) {
  }

  /// Parses the parenthesized header of a `for` statement, skipping to its matching closing
  /// parenthesis on abort.
  ///
  /// @return the parsed `for` header clauses
  private ForHeader parseForHeader() {
    var headerStart = cursor.position();
    try {
      Declaration initDeclaration = null;
      Expression initExpression = null;
      // A `for` initializer may be a declaration or an expression statement; attributes can begin
      // either form.
      var clauseStart = cursor.peek();
      var clauseAttributes = context.attributes.parseSequence();
      if (context.declarations.startsDeclaration() || atUnknownTypeDeclaration()) {
        initDeclaration = context.declarations.parseDeclaration(clauseAttributes);
      } else if (!clauseAttributes.isEmpty()) {
        var token = cursor.peek();
        if (!token.is(Punctuator.SEMICOLON)) {
          context.reportExpectedExpression(clauseStart);
          throw context.abort();
        }
        cursor.advance();
        initDeclaration = new AttributeDeclaration(
            Spans.join(clauseAttributes.getFirst().span(), token.span()), clauseAttributes);
      } else {
        if (!cursor.at(Punctuator.SEMICOLON)) {
          initExpression = context.expressions.parseExpression();
        }
        context.expect(Punctuator.SEMICOLON);
      }
      var condition = cursor.at(Punctuator.SEMICOLON) ? null : context.expressions.parseExpression();
      context.expect(Punctuator.SEMICOLON);
      var step = cursor.at(Punctuator.RIGHT_PAREN) ? null : context.expressions.parseExpression();
      context.expectClosing(Punctuator.RIGHT_PAREN);
      return new ForHeader(initDeclaration, initExpression, condition, step);
    } catch (ParseAbort abort) {
      // Skipping to the matching parenthesis lets the caller's recovery start past the header
      // instead of inside it.
      context.skipRestOfParenthesizedHeader(headerStart);
      throw abort;
    }
  }
}

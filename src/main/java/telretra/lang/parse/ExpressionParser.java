/*
 * Builds expression trees from the shared token cursor by recursive descent, one method per
 * grammar level. Control runs from comma to assignment, then conditional, then binary (a
 * precedence-climbing loop driven by the precedence table), then cast, unary, postfix and finally
 * primary. Type names, storage classes and braced initializers come from the declaration subparser
 * held in the same context, and every call moves the one shared cursor. Most productions that can
 * recurse pair enterNesting with exitNesting in a finally block, so the context's depth is
 * restored even when an error unwinds through context.abort().
 */
package telretra.lang.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AlignofExpression;
import telretra.lang.ast.AssignmentExpression;
import telretra.lang.ast.AssignmentOperator;
import telretra.lang.ast.BinaryExpression;
import telretra.lang.ast.BinaryOperator;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.CastExpression;
import telretra.lang.ast.CharacterConstant;
import telretra.lang.ast.CommaExpression;
import telretra.lang.ast.CompoundLiteral;
import telretra.lang.ast.ConditionalExpression;
import telretra.lang.ast.Expression;
import telretra.lang.ast.FloatingConstant;
import telretra.lang.ast.GenericAssociation;
import telretra.lang.ast.GenericSelection;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IncrementOperator;
import telretra.lang.ast.IntegerConstant;
import telretra.lang.ast.MemberAccessOperator;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.PostfixIncrementExpression;
import telretra.lang.ast.PredefinedConstant;
import telretra.lang.ast.PredefinedConstantKind;
import telretra.lang.ast.PrefixIncrementExpression;
import telretra.lang.ast.SizeofExpression;
import telretra.lang.ast.SizeofTypeExpression;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.SubscriptExpression;
import telretra.lang.ast.TypeName;
import telretra.lang.ast.UnaryExpression;
import telretra.lang.ast.UnaryOperator;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Keyword;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/// Parses expressions (C23 6.5) with C's precedence and associativity.
///
/// A parenthesized type name begins a cast or a compound literal; the typedef scope decides
/// whether `(name)` is one. Adjacent string literals form one [StringLiteral].
final class ExpressionParser {
  /// The shared parser state.
  private final ParserContext context;

  /// The token cursor shared with all subparsers.
  private final TokenCursor cursor;

  /**
   * The cursor is cached from the context, so tokens consumed here and by the declaration
   * subparser move the same position.
   */
  ExpressionParser(ParserContext context) {
    this.context = context;
    this.cursor = context.cursor;
  }

  /// Parses a full expression, commas included.
  ///
  /// @return the expression
  Expression parseExpression() {
    var expression = parseAssignmentExpression();
    // Commas fold to the left: `a, b, c` becomes Comma(Comma(a, b), c); each operand is an
    // assignment expression.
    while (cursor.accept(Punctuator.COMMA)) {
      var right = parseAssignmentExpression();
      expression = new CommaExpression(Spans.join(expression.span(), right.span()), expression, right);
    }
    return expression;
  }

  /// Parses a constant expression, which is a conditional expression.
  ///
  /// @return the expression
  Expression parseConstantExpression() {
    // A constant expression stops before assignment and comma operators, and it runs one nesting
    // level deeper like the other productions.
    return nested(this::parseConditionalExpression);
  }

  /// Parses an assignment expression, as in arguments and initializers.
  ///
  /// @return the expression
  Expression parseAssignmentExpression() {
    context.enterNesting();
    try {
      // Parsing the left side as a conditional first and only then looking for an operator avoids
      // backtracking when no assignment follows.
      var target = parseConditionalExpression();
      var operator = assignmentOperator(cursor.peek());
      if (operator == null) {
        return target;
      }
      cursor.advance();
      // Recursing for the value makes assignment right-associative: `a = b += c` becomes Assign(a,
      // AddAssign(b, c)).
      var value = parseAssignmentExpression();
      return new AssignmentExpression(Spans.join(target.span(), value.span()), target, operator, value);
    } finally {
      context.exitNesting();
    }
  }

  /// Runs `production` one nesting level deeper.
  private Expression nested(Supplier<Expression> production) {
    context.enterNesting();
    try {
      return production.get();
    } finally {
      // Runs in finally so the nesting level is restored even when the production throws the
      // abort.
      context.exitNesting();
    }
  }

  private Expression parseConditionalExpression() {
    // Minimum precedence 1 admits every binary operator, since LOGICAL_OR, the loosest, ranks 1.
    var condition = parseBinary(1);
    if (!cursor.accept(Punctuator.QUESTION)) {
      return condition;
    }
    // Between `?` and `:` a full expression is allowed, commas included.
    var then = parseExpression();
    context.expect(Punctuator.COLON);
    // Recursing on the third operand groups `a ? b : c ? d : e` as a ? b : (c ? d : e).
    var otherwise = nested(this::parseConditionalExpression);
    return new ConditionalExpression(Spans.join(condition.span(), otherwise.span()), condition, then, otherwise);
  }

  /// Parses operands joined by binary operators of at least `minimum` precedence; operators of
  /// one level associate to the left.
  private Expression parseBinary(int minimum) {
    // Every operand of a binary operator is a cast expression, so casts and unary operators bind
    // tighter than any binary operator.
    var left = parseCastExpression();
    while (true) {
      var operator = binaryOperator(cursor.peek());
      // A null operator (`)`, `?`, `=`, `;` and the like) or one ranked below the minimum ends
      // this level and hands the operand back to the caller.
      if (operator == null || precedence(operator) < minimum) {
        return left;
      }
      cursor.advance();
      // Asking for precedence + 1 makes equal levels associate left. In `a - b - c` the right side
      // parses only `b`, because the second `-` (9) is below 10, giving (a - b) - c. In `a + b *
      // c`, `*` (10) passes, giving a + (b * c).
      var right = parseBinary(precedence(operator) + 1);
      left = new BinaryExpression(Spans.join(left.span(), right.span()), left, operator, right);
    }
  }

  /// Parses a cast, a compound literal (with what follows it) or a unary expression.
  private Expression parseCastExpression() {
    context.enterNesting();
    try {
      // Only a `(` followed by a type start or a storage class takes this path; `(x)` with x not a
      // type name goes on to the parenthesized primary.
      if (!cursor.at(Punctuator.LEFT_PAREN) || !startsParenthesizedType()) {
        return parseUnaryExpression();
      }
      var open = cursor.advance().span();
      // Storage classes are read before the type name because only compound literals allow them
      // inside the parentheses.
      var storage = context.declarations.parseCompoundLiteralStorage();
      var typeName = context.declarations.parseTypeName();
      context.expectClosing(Punctuator.RIGHT_PAREN);
      // A brace after `)`, or any storage class, selects a compound literal. Postfix operators
      // then apply to it, as in `(int[]){1, 2}[0]`.
      if (cursor.at(Punctuator.LEFT_BRACE) || !storage.isEmpty()) {
        return parsePostfix(compoundLiteral(open, storage, typeName));
      }
      // The operand is itself a cast expression, so `(int)(long)x` nests as Cast(int, Cast(long,
      // x)).
      var operand = parseCastExpression();
      return new CastExpression(Spans.join(open, operand.span()), typeName, operand);
    } finally {
      context.exitNesting();
    }
  }

  /// Returns whether the `(` at the cursor opens a type name (or a compound literal's storage
  /// classes).
  private boolean startsParenthesizedType() {
    // peek(1) is the token just after the `(`, the same position startsTypeName(1) examines.
    var next = cursor.peek(1);
    return context.declarations.startsTypeName(1) || next.is(Keyword.STATIC) || next.is(Keyword.REGISTER)
        || next.is(Keyword.THREAD_LOCAL) || next.is(Keyword.CONSTEXPR);
  }

  private CompoundLiteral compoundLiteral(Span open, List<StorageClassSpecifier> storage, TypeName typeName) {
    var initializer = context.declarations.parseBracedInitializer();
    return new CompoundLiteral(Spans.join(open, initializer.span()), storage, typeName, initializer);
  }

  private Expression parseUnaryExpression() {
    var token = cursor.peek();
    var start = token.span();
    if (token.is(Punctuator.PLUS_PLUS) || token.is(Punctuator.MINUS_MINUS)) {
      cursor.advance();
      var operator = token.is(Punctuator.PLUS_PLUS) ? IncrementOperator.INCREMENT : IncrementOperator.DECREMENT;
      // Prefix `++` and `--` take a unary expression, not a cast, as their operand.
      var operand = nested(this::parseUnaryExpression);
      return new PrefixIncrementExpression(Spans.join(start, operand.span()), operator, operand);
    }
    var unary = unaryOperator(token);
    if (unary != null) {
      cursor.advance();
      // The other unary operators take a cast expression, so `-(int)x` negates the cast.
      var operand = parseCastExpression();
      return new UnaryExpression(Spans.join(start, operand.span()), unary, operand);
    }
    if (cursor.accept(Keyword.SIZEOF)) {
      // `sizeof (T)` with T a type name measures the type. `sizeof (x)` with x not a type falls to
      // the nested unary parse, where the parentheses become a primary.
      if (cursor.at(Punctuator.LEFT_PAREN) && context.declarations.startsTypeName(1)) {
        var open = cursor.advance().span();
        var typeName = context.declarations.parseTypeName();
        context.expectClosing(Punctuator.RIGHT_PAREN);
        // `sizeof (T){...}` measures a compound literal, an expression.
        if (cursor.at(Punctuator.LEFT_BRACE)) {
          var operand = parsePostfix(compoundLiteral(open, List.of(), typeName));
          return new SizeofExpression(Spans.join(start, operand.span()), operand);
        }
        return new SizeofTypeExpression(cursor.spanFrom(start), typeName);
      }
      var operand = nested(this::parseUnaryExpression);
      return new SizeofExpression(Spans.join(start, operand.span()), operand);
    }
    if (cursor.accept(Keyword.ALIGNOF)) {
      // `alignof` accepts only a parenthesized type name; no expression operand is parsed here.
      context.expect(Punctuator.LEFT_PAREN);
      var typeName = context.declarations.parseTypeName();
      context.expectClosing(Punctuator.RIGHT_PAREN);
      return new AlignofExpression(cursor.spanFrom(start), typeName);
    }
    return parsePostfix(parsePrimary());
  }

  /// Applies the postfix operators that follow `expression`.
  private Expression parsePostfix(Expression expression) {
    // Operators apply left to right: `f(x)[i].m++` builds Call, then Subscript, then Member, then
    // PostfixIncrement, each wrapping the previous result.
    while (true) {
      var token = cursor.peek();
      var start = expression.span();
      if (token.is(Punctuator.LEFT_BRACKET)) {
        cursor.advance();
        // The subscript index may contain commas because `]` closes it.
        var index = parseExpression();
        context.expectClosing(Punctuator.RIGHT_BRACKET);
        expression = new SubscriptExpression(cursor.spanFrom(start), expression, index);
      } else if (token.is(Punctuator.LEFT_PAREN)) {
        cursor.advance();
        var arguments = new ArrayList<Expression>();
        // An immediate `)` gives an empty argument list. Otherwise arguments are assignment
        // expressions, so their commas separate arguments instead of forming a CommaExpression.
        if (!cursor.at(Punctuator.RIGHT_PAREN)) {
          do {
            arguments.add(parseAssignmentExpression());
          } while (cursor.accept(Punctuator.COMMA));
        }
        context.expectClosing(Punctuator.RIGHT_PAREN);
        expression = new CallExpression(cursor.spanFrom(start), expression, arguments);
      } else if (token.is(Punctuator.DOT) || token.is(Punctuator.ARROW)) {
        cursor.advance();
        var member = context.expectIdentifier(Phrase.MEMBER_ACCESS);
        var operator = token.is(Punctuator.DOT) ? MemberAccessOperator.DOT : MemberAccessOperator.ARROW;
        expression = new MemberExpression(Spans.join(start, member.span()), expression, operator, member);
      } else if (token.is(Punctuator.PLUS_PLUS) || token.is(Punctuator.MINUS_MINUS)) {
        cursor.advance();
        var operator = token.is(Punctuator.PLUS_PLUS) ? IncrementOperator.INCREMENT : IncrementOperator.DECREMENT;
        // The span ends at the `++` or `--` token itself.
        expression = new PostfixIncrementExpression(Spans.join(start, token.span()), expression, operator);
      } else {
        return expression;
      }
    }
  }

  private Expression parsePrimary() {
    var token = cursor.peek();
    // The switch covers identifiers and constants by token kind; punctuators and keywords fall
    // through to the checks below.
    switch (token.kind()) {
      case IDENTIFIER -> {
        cursor.advance();
        return new IdentifierExpression(token.span(), token.text());
      }
      case INTEGER_CONSTANT -> {
        cursor.advance();
        return new IntegerConstant(token.span(), token);
      }
      case FLOATING_CONSTANT -> {
        cursor.advance();
        return new FloatingConstant(token.span(), token);
      }
      case CHARACTER_CONSTANT -> {
        cursor.advance();
        return new CharacterConstant(token.span(), token);
      }
      case STRING_LITERAL -> {
        // The cursor is not advanced here, because parseStringLiteral consumes the whole run of
        // adjacent literals itself.
        return parseStringLiteral();
      }
      default -> {
      }
    }
    if (token.is(Punctuator.LEFT_PAREN)) {
      cursor.advance();
      var inner = parseExpression();
      context.expectClosing(Punctuator.RIGHT_PAREN);
      // The parentheses are kept as their own node rather than dropped, and the node's span
      // includes them.
      return new ParenthesizedExpression(cursor.spanFrom(token.span()), inner);
    }
    var constant = token.is(Keyword.TRUE) ? PredefinedConstantKind.TRUE
        : token.is(Keyword.FALSE) ? PredefinedConstantKind.FALSE
        : token.is(Keyword.NULLPTR) ? PredefinedConstantKind.NULLPTR : null;
    if (constant != null) {
      cursor.advance();
      return new PredefinedConstant(token.span(), constant);
    }
    if (token.is(Keyword.GENERIC)) {
      return parseGenericSelection();
    }
    // Any other token is reported as a missing expression, then parsing unwinds with the throwable
    // that abort returns.
    context.reportExpectedExpression(token);
    throw context.abort();
  }

  /// Parses a run of adjacent string literal tokens as one literal.
  ///
  /// @return the literal
  StringLiteral parseStringLiteral() {
    var tokens = new ArrayList<Token>();
    // Consecutive string tokens are collected: `"a" "b"` yields one literal holding two tokens.
    while (cursor.peek().kind() == TokenKind.STRING_LITERAL) {
      tokens.add(cursor.advance());
    }
    // From parsePrimary the run is never empty; the list is empty only when a caller invokes this
    // at a token that is not a string literal.
    if (tokens.isEmpty()) {
      context.reportExpected("\"\"", cursor.peek());
      throw context.abort();
    }
    return new StringLiteral(cursor.spanFrom(tokens.getFirst().span()), tokens);
  }

  /// Parses `_Generic ( expression , associations )`.
  private GenericSelection parseGenericSelection() {
    // The span starts at the `_Generic` keyword consumed here.
    var start = cursor.advance().span();
    context.expect(Punctuator.LEFT_PAREN);
    var controlling = parseAssignmentExpression();
    var associations = new ArrayList<GenericAssociation>();
    // Each comma begins an association. The loop also accepts zero associations, then requires the
    // closing parenthesis.
    while (cursor.accept(Punctuator.COMMA)) {
      var first = cursor.peek().span();
      @Nullable TypeName typeName = null;
      // A `default` association is stored with a null type name.
      if (!cursor.accept(Keyword.DEFAULT)) {
        typeName = context.declarations.parseTypeName();
      }
      context.expect(Punctuator.COLON);
      var result = parseAssignmentExpression();
      associations.add(new GenericAssociation(Spans.join(first, result.span()), typeName, result));
    }
    context.expectClosing(Punctuator.RIGHT_PAREN);
    return new GenericSelection(cursor.spanFrom(start), controlling, associations);
  }

  private static @Nullable UnaryOperator unaryOperator(Token token) {
    // A token that is not a punctuator cannot be an operator.
    var punctuator = token.punctuator();
    if (punctuator == null) {
      return null;
    }
    return switch (punctuator) {
      case AMPERSAND -> UnaryOperator.ADDRESS_OF;
      case STAR -> UnaryOperator.DEREFERENCE;
      case PLUS -> UnaryOperator.PLUS;
      case MINUS -> UnaryOperator.MINUS;
      case TILDE -> UnaryOperator.BITWISE_NOT;
      case EXCLAMATION -> UnaryOperator.LOGICAL_NOT;
      // Any other punctuator yields null, so parseUnaryExpression goes on to check for sizeof,
      // alignof and postfix forms.
      default -> null;
    };
  }

  /**
   * `*`, `&`, `+` and `-` also map to unary operators. Position decides which applies: the unary
   * reading comes at the start of an operand, the binary reading after a complete operand.
   */
  private static @Nullable BinaryOperator binaryOperator(Token token) {
    var punctuator = token.punctuator();
    if (punctuator == null) {
      return null;
    }
    return switch (punctuator) {
      case STAR -> BinaryOperator.MULTIPLY;
      case SLASH -> BinaryOperator.DIVIDE;
      case PERCENT -> BinaryOperator.REMAINDER;
      case PLUS -> BinaryOperator.ADD;
      case MINUS -> BinaryOperator.SUBTRACT;
      case LESS_LESS -> BinaryOperator.SHIFT_LEFT;
      case GREATER_GREATER -> BinaryOperator.SHIFT_RIGHT;
      case LESS -> BinaryOperator.LESS;
      case GREATER -> BinaryOperator.GREATER;
      case LESS_EQUAL -> BinaryOperator.LESS_EQUAL;
      case GREATER_EQUAL -> BinaryOperator.GREATER_EQUAL;
      case EQUAL_EQUAL -> BinaryOperator.EQUAL;
      case EXCLAMATION_EQUAL -> BinaryOperator.NOT_EQUAL;
      case AMPERSAND -> BinaryOperator.BITWISE_AND;
      case CARET -> BinaryOperator.BITWISE_XOR;
      case PIPE -> BinaryOperator.BITWISE_OR;
      case AMPERSAND_AMPERSAND -> BinaryOperator.LOGICAL_AND;
      case PIPE_PIPE -> BinaryOperator.LOGICAL_OR;
      default -> null;
    };
  }

  /// The binding strength of a binary operator: higher binds tighter.
  private static int precedence(BinaryOperator operator) {
    // Higher numbers bind tighter. With no default branch this switch is exhaustive over the enum,
    // so a new BinaryOperator constant must be ranked here before the code compiles.
    return switch (operator) {
      case MULTIPLY, DIVIDE, REMAINDER -> 10;
      case ADD, SUBTRACT -> 9;
      case SHIFT_LEFT, SHIFT_RIGHT -> 8;
      case LESS, GREATER, LESS_EQUAL, GREATER_EQUAL -> 7;
      case EQUAL, NOT_EQUAL -> 6;
      case BITWISE_AND -> 5;
      case BITWISE_XOR -> 4;
      case BITWISE_OR -> 3;
      case LOGICAL_AND -> 2;
      case LOGICAL_OR -> 1;
    };
  }

  /**
   * Compound assignments are distinct punctuators such as STAR_EQUAL, so `*=` is never read as `*`
   * followed by `=`.
   */
  private static @Nullable AssignmentOperator assignmentOperator(Token token) {
    var punctuator = token.punctuator();
    if (punctuator == null) {
      return null;
    }
    return switch (punctuator) {
      case EQUAL -> AssignmentOperator.ASSIGN;
      case STAR_EQUAL -> AssignmentOperator.MULTIPLY_ASSIGN;
      case SLASH_EQUAL -> AssignmentOperator.DIVIDE_ASSIGN;
      case PERCENT_EQUAL -> AssignmentOperator.REMAINDER_ASSIGN;
      case PLUS_EQUAL -> AssignmentOperator.ADD_ASSIGN;
      case MINUS_EQUAL -> AssignmentOperator.SUBTRACT_ASSIGN;
      case LESS_LESS_EQUAL -> AssignmentOperator.SHIFT_LEFT_ASSIGN;
      case GREATER_GREATER_EQUAL -> AssignmentOperator.SHIFT_RIGHT_ASSIGN;
      case AMPERSAND_EQUAL -> AssignmentOperator.BITWISE_AND_ASSIGN;
      case CARET_EQUAL -> AssignmentOperator.BITWISE_XOR_ASSIGN;
      case PIPE_EQUAL -> AssignmentOperator.BITWISE_OR_ASSIGN;
      // Null makes parseAssignmentExpression return the conditional expression unchanged.
      default -> null;
    };
  }
}

/*
 * Checks the C parser on preprocessed tokens: the full tree of a sample file, operator precedence,
 * error recovery, source spans, typedef scoping, fragment entry points and the nesting limit.
 * parser builds a fresh preprocessor with no includes over a new main.c and returns a Parser over
 * its tokens. rendered, text and tree turn diagnostics, spans and expressions into strings for
 * comparison. The SourceManager and the diagnostic list are fields, so every parser a test creates
 * adds to them.
 */
package telretra.lang.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.ast.AssignmentExpression;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.AstPrinter;
import telretra.lang.ast.BinaryExpression;
import telretra.lang.ast.BracedInitializer;
import telretra.lang.ast.CastExpression;
import telretra.lang.ast.CommaExpression;
import telretra.lang.ast.CompoundStatement;
import telretra.lang.ast.ConditionalExpression;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExpressionInitializer;
import telretra.lang.ast.ExpressionStatement;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.PostfixIncrementExpression;
import telretra.lang.ast.PrefixIncrementExpression;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.ast.UnaryExpression;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticRenderer;
import telretra.lang.preprocess.IncludeResolver;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;

class ParserTest {

  /**
   * Each parser call adds another file named main.c here, and text looks spans up through it, so a
   * span stays readable whichever parser made it.
   */
  private final SourceManager sources = new SourceManager();
  /**
   * Reports from every parser a test creates pile up here in order; the fragments test expects one
   * error from each of two parsers.
   */
  private final List<Diagnostic> diagnostics = new ArrayList<>();

  private Parser parser(String text) {
    var preprocessor = new Preprocessor(sources, IncludeResolver.empty(), PreprocessorOptions.defaults(),
        diagnostics::add);
    return new Parser(Parsers.tokenize(sources.add("main.c", text), preprocessor, diagnostics::add),
        diagnostics::add);
  }

  /**
   * Renders with the built-in US English messages; tests keep only lines starting with main.c and
   * drop any other rendered lines.
   */
  private String rendered() {
    return new DiagnosticRenderer(sources, Messages.builtin(TelretraLocale.EN_US)).renderAll(diagnostics);
  }

  /**
   * Asserts that a parse gave a result and returns it, so calls can be chained.
   */
  private static <T> T some(T value) {
    assertNotNull(value);
    return value;
  }

  /**
   * Counts a node and everything below it through children(). The printer prints one line per
   * node, so the two counts match only if children() misses nothing.
   */
  private static int count(AstNode node) {
    return 1 + node.children().stream().mapToInt(ParserTest::count).sum();
  }

  @Test
  void printsTheTreeOfAWholeFile() {
    var unit = parser(SOURCE).parseTranslationUnit();
    // withoutSpans leaves offsets out, so the expected text holds only structure.
    var printed = AstPrinter.withoutSpans().print(unit);
    assertEquals(EXPECTED, printed);
    assertEquals(List.of(), diagnostics);
    // children() reaches every node the printer finds by reflection.
    assertEquals(printed.lines().count(), count(unit));
  }

  /** The expression fully parenthesized, operators by name. */
  private static String tree(Expression expression) {
    // Casts drop their type name, and any expression kind not listed, such as a constant, prints
    // as its class name, e.g. IntegerConstant.
    return switch (expression) {
      case BinaryExpression e -> "(" + tree(e.left()) + " " + e.operator() + " " + tree(e.right()) + ")";
      case AssignmentExpression e -> "(" + tree(e.target()) + " " + e.operator() + " " + tree(e.value()) + ")";
      case ConditionalExpression e ->
          "(" + tree(e.condition()) + " ? " + tree(e.thenExpression()) + " : " + tree(e.elseExpression()) + ")";
      case CommaExpression e -> "(" + tree(e.left()) + " , " + tree(e.right()) + ")";
      case UnaryExpression e -> "(" + e.operator() + " " + tree(e.operand()) + ")";
      case PrefixIncrementExpression e -> "(" + e.operator() + " " + tree(e.operand()) + ")";
      case PostfixIncrementExpression e -> "(" + tree(e.operand()) + " " + e.operator() + ")";
      case CastExpression e -> "(CAST " + tree(e.operand()) + ")";
      case IdentifierExpression e -> e.name();
      default -> expression.getClass().getSimpleName();
    };
  }

  @Test
  void operatorsBindWithCsPrecedenceAndAssociativity() {
    var expected = List.of(
        "((a ASSIGN (b ? c : (d LOGICAL_OR (e LOGICAL_AND (f BITWISE_OR (g BITWISE_XOR (h BITWISE_AND (i EQUAL "
            + "(j LESS (k SHIFT_LEFT (l ADD (m MULTIPLY (MINUS (n INCREMENT)))))))))))))) , (o SUBTRACT_ASSIGN "
            + "(LOGICAL_NOT (p DECREMENT))))",
        "((((((((a DIVIDE b) REMAINDER c) SUBTRACT d) SHIFT_RIGHT e) GREATER f) GREATER_EQUAL g) LESS_EQUAL h) "
            + "NOT_EQUAL i)",
        "(x ASSIGN (y ADD_ASSIGN (z ? u : (v ? w : t))))",
        "((CAST (MINUS (ADDRESS_OF x))) MULTIPLY (PLUS (BITWISE_NOT (DEREFERENCE y))))",
        "((INCREMENT (DEREFERENCE (p DECREMENT))) SUBTRACT (DECREMENT q))");
    // This local list shadows the field of the same name inside this method only; parser still
    // adds each source to the field's SourceManager.
    var sources = List.of(
        "a = b ? c : d || e && f | g ^ h & i == j < k << l + m * -n++, o -= !p--",
        "a / b % c - d >> e > f >= g <= h != i",
        "x = y += z ? u : v ? w : t",
        "(long)-&x * +~*y",
        "++*p-- - --q");
    for (var i = 0; i < sources.size(); i++) {
      // Each string goes to parseExpression on its own parser, so every entry must be one whole
      // expression.
      assertEquals(expected.get(i), tree(some(parser(sources.get(i)).parseExpression())));
    }
    assertEquals(List.of(), diagnostics);
  }

  @Test
  void syntaxErrorsAreReportedWhereTheyAreAndTheDeclarationsAroundThemStay() {
    var unit = parser("""
        int before = 1;
        int broken = (2 + ;
        int f(void) {
          int x = 1;
          x = x * ;
          return x;
        }
        int after = 3;
        """).parseTranslationUnit();
    assertEquals(List.of("main.c:2:19: error: expected an expression, found ';' [E2004]",
        "main.c:5:11: error: expected an expression, found ';' [E2004]"),
        rendered().lines().filter(line -> line.startsWith("main.c")).toList());
    // The declaration holding the error is dropped while before, f and after survive. Inside f the
    // broken statement is dropped too, leaving int x = 1 and return x.
    assertEquals(3, unit.declarations().size());
    var function = (FunctionDefinition) unit.declarations().get(1);
    assertEquals(2, function.body().items().size());
    assertEquals("int after = 3;", text(unit.declarations().get(2).span()));
  }

  @Test
  void aMissingSemicolonAtALineEndIsReportedAfterTheLineAndParsingGoesOn() {
    var unit = parser("int x = 1\nint y;\nint z = 2 3;\nint w;\n").parseTranslationUnit();
    assertEquals(List.of("main.c:1:10: error: expected ';', found 'int' [E2003]",
        "main.c:3:10: error: expected ';', found '3' [E2003]"),
        rendered().lines().filter(line -> line.startsWith("main.c")).toList());
    // At a line end the declaration is kept, with its span ending at "1", while "int z = 2 3;" on
    // one line is dropped whole.
    assertEquals(List.of("int x = 1", "int y;", "int w;"),
        unit.declarations().stream().map(declaration -> text(declaration.span())).toList());
  }

  private String text(Span span) {
    // Spans are offsets into the file text, start inclusive and end exclusive, as substring takes
    // them.
    return sources.fileOf(span).text().substring(span.start(), span.end());
  }

  @Test
  void macrosExpandIntoParserTokensInsideTheirInvocation() {
    // DECLARE(x) expands to int x = TWO and TWO to 2.0, so the initializer is a floating constant,
    // yet the declaration's span covers the invocation as written.
    var unit = parser("#define DECLARE(name) int name = TWO\n#define TWO 2.0\nDECLARE(x);\n").parseTranslationUnit();
    var declaration = (SimpleDeclaration) unit.declarations().getFirst();
    assertEquals("DECLARE(x);", text(declaration.span()));
    var initializer = (ExpressionInitializer) declaration.declarators().getFirst().initializer();
    assertEquals("FloatingConstant", initializer.expression().getClass().getSimpleName());
    assertEquals(List.of(), diagnostics);
  }

  @Test
  void fragmentsParseThroughTheirOwnEntries() {
    assertEquals("(a ADD IntegerConstant)", tree(some(parser("a + 1").parseExpression())));
    assertEquals("if (x) y();", text(some(parser("if (x) y();").parseStatement()).span()));
    assertEquals("static int *p = 0;", text(some(parser("static int *p = 0;").parseDeclaration()).span()));
    var typeName = some(parser("const char *[4]").parseTypeName());
    // The printer shows one node per line, indented two spaces per level, with the field that
    // holds it before the colon and list entries numbered in brackets.
    assertEquals("""
        TypeName
          specifiers: SpecifierQualifierList
            specifiers[0]: TypeQualifier keyword=CONST
            specifiers[1]: PrimitiveTypeSpecifier keyword=CHAR
          abstractDeclarator: PointerAbstractDeclarator
            inner: ArrayAbstractDeclarator
              size: IntegerConstant token="4"
        """, AstPrinter.withoutSpans().print(typeName));
    assertEquals(List.of(), diagnostics);
    // Input left over is reported, yet the fragment is returned; input that is no fragment gives null.
    assertNotNull(parser("a b").parseExpression());
    assertNull(parser(")").parseExpression());
    // "a b" yields the expression a with an error at column 3 for the leftover b, while ")" starts
    // no expression and yields null with the error at column 1.
    assertEquals(List.of("main.c:1:3: error: expected the end of the input, found 'b' [E2002]",
        "main.c:1:1: error: expected an expression, found ')' [E2004]"),
        rendered().lines().filter(line -> line.startsWith("main.c")).toList());
  }

  @Test
  void spansRunFromTheFirstTokenToTheLastAsTheBlockViewReadsThem() {
    var unit = parser("int *p[2] = { 1, 2 }; void f(int a) { g(a); }").parseTranslationUnit();
    var declaration = (SimpleDeclaration) unit.declarations().getFirst();
    var init = declaration.declarators().getFirst();
    // A pointer declarator starts at its `*`, and the `[` follows the array's element.
    assertEquals("*p[2]", text(init.declarator().span()));
    // A braced initializer's span runs from { to }, and each entry's span covers just its value.
    assertEquals("{ 1, 2 }", text(init.initializer().span()));
    assertEquals(List.of("1", "2"), ((BracedInitializer) init.initializer()).entries().stream()
        .map(entry -> text(entry.span())).toList());
    assertEquals("int *p[2] = { 1, 2 };", text(declaration.span()));
    var function = (FunctionDefinition) unit.declarations().getLast();
    assertEquals("{ g(a); }", text(function.body().span()));
    var statement = (ExpressionStatement) function.body().items().getFirst();
    // The statement's span ends with its ';' while the expression inside it stops before it.
    assertEquals("g(a);", text(statement.span()));
    assertEquals("g(a)", text(statement.expression().span()));
    // The parameter list's span excludes the parentheses.
    assertEquals("int a", text(((FunctionDeclarator) function.declarator()).parameters().span()));
  }

  @Test
  void typedefNamesAreTypesOnlyWhereTheirDeclarationIsInScope() {
    // T is a typedef at file scope. In the inner block int T declares a variable that hides it, so
    // T * b there is a multiplication; after the block T names the type again, which makes T * c a
    // declaration.
    var unit = parser("""
        typedef int T;
        void f(void) { T * a; { int T; T * b; } T * c; unknown d; }
        """).parseTranslationUnit();
    var items = ((FunctionDefinition) unit.declarations().getLast()).body().items();
    // unknown d still parses as a declaration, as the fourth item shows, while its unknown type
    // name is reported.
    assertEquals(List.of("SimpleDeclaration", "CompoundStatement", "SimpleDeclaration", "SimpleDeclaration"),
        items.stream().map(item -> item.getClass().getSimpleName()).toList());
    var inner = ((CompoundStatement) items.get(1)).items();
    assertEquals("(T MULTIPLY b)", tree(some(((ExpressionStatement) inner.get(1)).expression())));
    // Column 48 is where unknown starts, after "void f(void) { T * a; { int T; T * b; } T * c; ".
    assertEquals(List.of("main.c:2:48: error: unknown type name 'unknown' [E3001]"),
        rendered().lines().filter(line -> line.startsWith("main.c")).toList());
  }

  @Test
  void nestingBeyondTheLimitIsReportedOnceWithoutOverflowingTheStack() {
    // 600 nested parentheses pass the limit, so parseExpression returns null. 600 nested blocks
    // pass it too, yet parseStatement still returns a statement. Each input reports E2001 once,
    // for two in all.
    assertNull(parser("(".repeat(600) + "x" + ")".repeat(600)).parseExpression());
    assertNotNull(parser("{".repeat(600) + "x;" + "}".repeat(600)).parseStatement());
    assertEquals(List.of("E2001", "E2001"), diagnostics.stream().map(d -> d.code().id()).toList());
  }

  /**
   * The sample covers a typedef'd struct with a bit-field, a union, an enum with char as its
   * underlying type, and designated initializers. It also has a pointer to function, the for,
   * while and do loops, labels and goto, switch, if-else, sizeof of a type, a cast and a
   * subscripted string.
   */
  private static final String SOURCE = """
                typedef struct point { int x, y : 4; } point;
                union value { float f; };
                enum color : char { RED, GREEN = 2 };
                point origin = { .y = 1, [0] = { 2 } };
                int (*handler)(int, char *);
                int main(void) {
                  point p[2];
                  for (int i = 0; i < 2; i++) continue;
                  while (1) again: break;
                  do ; while (0);
                  switch (p[0].x) { case 1: goto done; default: ; }
                  if (handler) ; else return -1;
                done:
                  return sizeof(point) + (int)'c' + "s"[0];
                }
                """;

  /**
   * A label at block level, done:, is an item of its own followed by the statement, while again:
   * inside the while body becomes a LabeledStatement holding its break. Empty statements print as
   * an ExpressionStatement with no expression, and the string token's quotes appear escaped.
   */
  private static final String EXPECTED = """
                TranslationUnit
                  declarations[0]: SimpleDeclaration
                    specifiers: DeclarationSpecifiers
                      specifiers[0]: StorageClassSpecifier storageClass=TYPEDEF
                      specifiers[1]: StructOrUnionSpecifier kind=STRUCT definition=true
                        tag: Identifier name="point"
                        members[0]: SimpleMemberDeclaration
                          specifiers: SpecifierQualifierList
                            specifiers[0]: PrimitiveTypeSpecifier keyword=INT
                          declarators[0]: MemberDeclarator
                            declarator: IdentifierDeclarator
                              name: Identifier name="x"
                          declarators[1]: MemberDeclarator
                            declarator: IdentifierDeclarator
                              name: Identifier name="y"
                            bitFieldWidth: IntegerConstant token="4"
                    declarators[0]: InitDeclarator
                      declarator: IdentifierDeclarator
                        name: Identifier name="point"
                  declarations[1]: SimpleDeclaration
                    specifiers: DeclarationSpecifiers
                      specifiers[0]: StructOrUnionSpecifier kind=UNION definition=true
                        tag: Identifier name="value"
                        members[0]: SimpleMemberDeclaration
                          specifiers: SpecifierQualifierList
                            specifiers[0]: PrimitiveTypeSpecifier keyword=FLOAT
                          declarators[0]: MemberDeclarator
                            declarator: IdentifierDeclarator
                              name: Identifier name="f"
                  declarations[2]: SimpleDeclaration
                    specifiers: DeclarationSpecifiers
                      specifiers[0]: EnumSpecifier definition=true
                        tag: Identifier name="color"
                        underlyingType: EnumTypeSpecifier
                          specifiers: SpecifierQualifierList
                            specifiers[0]: PrimitiveTypeSpecifier keyword=CHAR
                        enumerators[0]: Enumerator
                          name: Identifier name="RED"
                        enumerators[1]: Enumerator
                          name: Identifier name="GREEN"
                          value: IntegerConstant token="2"
                  declarations[3]: SimpleDeclaration
                    specifiers: DeclarationSpecifiers
                      specifiers[0]: TypedefName name="point"
                    declarators[0]: InitDeclarator
                      declarator: IdentifierDeclarator
                        name: Identifier name="origin"
                      initializer: BracedInitializer
                        entries[0]: InitializerListEntry
                          designation: Designation
                            designators[0]: MemberDesignator
                              member: Identifier name="y"
                          initializer: ExpressionInitializer
                            expression: IntegerConstant token="1"
                        entries[1]: InitializerListEntry
                          designation: Designation
                            designators[0]: ArrayDesignator
                              index: IntegerConstant token="0"
                          initializer: BracedInitializer
                            entries[0]: InitializerListEntry
                              initializer: ExpressionInitializer
                                expression: IntegerConstant token="2"
                  declarations[4]: SimpleDeclaration
                    specifiers: DeclarationSpecifiers
                      specifiers[0]: PrimitiveTypeSpecifier keyword=INT
                    declarators[0]: InitDeclarator
                      declarator: FunctionDeclarator
                        inner: ParenthesizedDeclarator
                          inner: PointerDeclarator
                            inner: IdentifierDeclarator
                              name: Identifier name="handler"
                        parameters: ParameterTypeList
                          parameters[0]: ParameterDeclaration
                            specifiers: DeclarationSpecifiers
                              specifiers[0]: PrimitiveTypeSpecifier keyword=INT
                          parameters[1]: ParameterDeclaration
                            specifiers: DeclarationSpecifiers
                              specifiers[0]: PrimitiveTypeSpecifier keyword=CHAR
                            abstractDeclarator: PointerAbstractDeclarator
                  declarations[5]: FunctionDefinition
                    specifiers: DeclarationSpecifiers
                      specifiers[0]: PrimitiveTypeSpecifier keyword=INT
                    declarator: FunctionDeclarator
                      inner: IdentifierDeclarator
                        name: Identifier name="main"
                      parameters: ParameterTypeList
                        parameters[0]: ParameterDeclaration
                          specifiers: DeclarationSpecifiers
                            specifiers[0]: PrimitiveTypeSpecifier keyword=VOID
                    body: CompoundStatement
                      items[0]: SimpleDeclaration
                        specifiers: DeclarationSpecifiers
                          specifiers[0]: TypedefName name="point"
                        declarators[0]: InitDeclarator
                          declarator: ArrayDeclarator
                            element: IdentifierDeclarator
                              name: Identifier name="p"
                            size: IntegerConstant token="2"
                      items[1]: ForStatement
                        initDeclaration: SimpleDeclaration
                          specifiers: DeclarationSpecifiers
                            specifiers[0]: PrimitiveTypeSpecifier keyword=INT
                          declarators[0]: InitDeclarator
                            declarator: IdentifierDeclarator
                              name: Identifier name="i"
                            initializer: ExpressionInitializer
                              expression: IntegerConstant token="0"
                        condition: BinaryExpression operator=LESS
                          left: IdentifierExpression name="i"
                          right: IntegerConstant token="2"
                        step: PostfixIncrementExpression operator=INCREMENT
                          operand: IdentifierExpression name="i"
                        body: ContinueStatement
                      items[2]: WhileStatement
                        condition: IntegerConstant token="1"
                        body: LabeledStatement
                          label: IdentifierLabel
                            name: Identifier name="again"
                          statement: BreakStatement
                      items[3]: DoStatement
                        body: ExpressionStatement
                        condition: IntegerConstant token="0"
                      items[4]: SwitchStatement
                        controllingExpression: MemberExpression operator=DOT
                          object: SubscriptExpression
                            array: IdentifierExpression name="p"
                            index: IntegerConstant token="0"
                          member: Identifier name="x"
                        body: CompoundStatement
                          items[0]: CaseLabel
                            value: IntegerConstant token="1"
                          items[1]: GotoStatement
                            label: Identifier name="done"
                          items[2]: DefaultLabel
                          items[3]: ExpressionStatement
                      items[5]: IfStatement
                        condition: IdentifierExpression name="handler"
                        thenBranch: ExpressionStatement
                        elseBranch: ReturnStatement
                          value: UnaryExpression operator=MINUS
                            operand: IntegerConstant token="1"
                      items[6]: IdentifierLabel
                        name: Identifier name="done"
                      items[7]: ReturnStatement
                        value: BinaryExpression operator=ADD
                          left: BinaryExpression operator=ADD
                            left: SizeofTypeExpression
                              typeName: TypeName
                                specifiers: SpecifierQualifierList
                                  specifiers[0]: TypedefName name="point"
                            right: CastExpression
                              typeName: TypeName
                                specifiers: SpecifierQualifierList
                                  specifiers[0]: PrimitiveTypeSpecifier keyword=INT
                              operand: CharacterConstant token="'c'"
                          right: SubscriptExpression
                            array: StringLiteral tokens=["\\"s\\""]
                            index: IntegerConstant token="0"
                """;
}

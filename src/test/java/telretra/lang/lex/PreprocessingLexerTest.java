package telretra.lang.lex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import telretra.lang.diag.Diagnostic;
import telretra.lang.source.SourceManager;

class PreprocessingLexerTest {

    private final List<Diagnostic> diagnostics = new ArrayList<>();

    private List<Token> lex(String text) {
        return new PreprocessingLexer(new SourceManager().add("main.c", text), diagnostics::add).all();
    }

    private static String dump(List<Token> tokens) {
        return tokens.stream()
                .map(t -> t.kind() + " " + t.text().replace("\n", "\\n") + " " + t.span().start() + "-" + t.span().end()
                        + (t.flags() == 0 ? "" : " f" + t.flags()))
                .collect(Collectors.joining("\n"));
    }

    @Test
    void lexesKindsSpansAndFlags() {
        var tokens = lex("int x=0x1Fu+1'0ULL; // c\n  c = L'\\n' u8\"a\\\"b\";\n.5e+3<:%:%:>>=->...\n#include <a.h>\n");
        assertEquals("""
                IDENTIFIER int 0-3 f2
                IDENTIFIER x 4-5 f1
                PUNCTUATOR = 5-6
                PP_NUMBER 0x1Fu 6-11
                PUNCTUATOR + 11-12
                PP_NUMBER 1'0ULL 12-18
                PUNCTUATOR ; 18-19
                NEWLINE \\n 24-25
                IDENTIFIER c 27-28 f3
                PUNCTUATOR = 29-30 f1
                CHARACTER_CONSTANT L'\\n' 31-36 f1
                STRING_LITERAL u8"a\\"b" 37-45 f1
                PUNCTUATOR ; 45-46
                NEWLINE \\n 46-47
                PP_NUMBER .5e+3 47-52 f2
                PUNCTUATOR <: 52-54
                PUNCTUATOR %:%: 54-58
                PUNCTUATOR >>= 58-61
                PUNCTUATOR -> 61-63
                PUNCTUATOR ... 63-66
                NEWLINE \\n 66-67
                PUNCTUATOR # 67-68 f2
                IDENTIFIER include 68-75
                HEADER_NAME <a.h> 76-81 f1
                NEWLINE \\n 81-82
                END_OF_FILE  82-82""", dump(tokens));
        assertEquals(Punctuator.LEFT_BRACKET, tokens.get(15).punctuator());
        assertEquals(Punctuator.HASH_HASH, tokens.get(16).punctuator());
        assertEquals(List.of(), diagnostics);
    }

    @Test
    void splicesCommentsAndUnterminatedPieces() {
        var tokens = lex("ab\\\ncd /* x\ny */ e 'x\n/* open");
        assertEquals("""
                IDENTIFIER abcd 0-6 f2
                IDENTIFIER e 17-18 f1
                OTHER 'x 19-21 f1
                NEWLINE \\n 21-22
                END_OF_FILE  29-29""", dump(tokens));
        assertEquals("E1004 19-21, E1003 22-24", diagnostics.stream()
                .map(d -> d.code().id() + " " + d.span().start() + "-" + d.span().end())
                .collect(Collectors.joining(", ")));
    }

    @Test
    void parserTokensAndIntegerLiterals() {
        var tokens = lex("int _Bool x 1.5f 0x1p3 0x1e 10'000ull 08 1lul 0b101wb");
        assertEquals(List.of(TokenKind.KEYWORD, TokenKind.KEYWORD, TokenKind.IDENTIFIER, TokenKind.FLOATING_CONSTANT,
                        TokenKind.FLOATING_CONSTANT, TokenKind.INTEGER_CONSTANT, TokenKind.INTEGER_CONSTANT,
                        TokenKind.INTEGER_CONSTANT, TokenKind.INTEGER_CONSTANT, TokenKind.INTEGER_CONSTANT,
                        TokenKind.END_OF_FILE),
                tokens.stream().map(Token::classified).map(Token::kind).toList());
        assertEquals(Keyword.BOOL, tokens.get(1).classified().asKeyword().orElseThrow());
        assertEquals("30 16 NONE, 10000 10 ULL, 5 2 WB", List.of("0x1e", "10'000ull", "0b101wb").stream()
                .map(text -> IntegerLiteral.parse(text).orElseThrow())
                .map(l -> l.value() + " " + l.radix() + " " + l.suffix()).collect(Collectors.joining(", ")));
        assertEquals(List.of(), List.of("08", "1lul", "0x", "1''0").stream()
                .filter(text -> IntegerLiteral.parse(text).isPresent()).toList());
    }

    @Test
    void decodesCharacterConstantsAndStrings() {
        var tokens = lex("'\\xff' 'ab' u'\\U0001F600' L'\\x123' '\\q' \"a\" u\"b\\x41\" u8\"\\u00e9\" L\"\" U\"\"");
        assertEquals(List.of(-1L, 0x6162L, 0xDE00L, 0x123L, (long) 'q'), tokens.subList(0, 5).stream()
                .map(t -> CharacterLiteral.parse(t, diagnostics::add).value()).toList());
        var joined = StringLiteral.concatenate(tokens.subList(5, 7), diagnostics::add);
        assertEquals(EncodingPrefix.UTF16, joined.prefix());
        assertEquals("[97, 98, 65, 0]", java.util.Arrays.toString(joined.codeUnits()));
        assertEquals(3, StringLiteral.concatenate(tokens.subList(7, 8), diagnostics::add).length());
        StringLiteral.concatenate(tokens.subList(8, 10), diagnostics::add);
        assertEquals("W1001, E1002, E1005, E1008", diagnostics.stream().map(d -> d.code().id())
                .collect(Collectors.joining(", ")));
    }
}

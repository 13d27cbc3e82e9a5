/*
 * Turns one source file into preprocessing tokens in two stages. The constructor removes
 * backslash-newline splices into a separate text and records each kept character's source offset.
 * The first call to all() lexes that text once and caches the list. Lexing walks the spliced text
 * with one shared cursor, position, which token(), literal() and lineEnd() advance or read. flags
 * gathers line-start and white-space bits for the next real token. span() maps ranges back through
 * the offset table, so diagnostics point at the source as written.
 */
package telretra.lang.lex;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;

/// Lexes one file into preprocessing tokens, in source order: a {@link TokenKind#NEWLINE} token
/// at each line break and one end-of-file token last. Comments are white space, not tokens.
/// Backslash-newline splices are removed from token texts; spans cover the source as written.
/// Keywords stay identifiers; after `#include` and `__has_include(`, `<...>` and `"..."` are
/// header names.
public final class PreprocessingLexer {

    private final SourceFile file;
    private final DiagnosticSink sink;
    /// The text with line splices removed.
    private final String text;
    /// The source offset of each character of {@link #text}, and the source length last.
    private final int[] offsets;
    private List<Token> tokens;
    private int position;
    /**
     * LINE_START after a line break, OR-ed with SPACE_BEFORE by white space and comments, and
     * reset to zero once a token takes them.
     */
    private int flags;

    public PreprocessingLexer(SourceFile file, DiagnosticSink sink) {
        this.file = file;
        this.sink = sink;
        String source = file.text();
        var spliced = new StringBuilder(source.length());
        // The spliced text is never longer than the source, so one slot per source character plus
        // one end slot is enough.
        int[] at = new int[source.length() + 1];
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            // A backslash directly before LF, CR or CRLF is dropped together with the break. For
            // example, the characters a, backslash, CR, LF, b become "ab", with b mapped to source
            // offset 4.
            if (c == '\\' && i + 1 < source.length() && (source.charAt(i + 1) == '\n' || source.charAt(i + 1) == '\r')) {
                i += source.startsWith("\r\n", i + 1) ? 2 : 1;
                continue;
            }
            at[spliced.length()] = i;
            spliced.append(c);
        }
        // The end entry lets span() place an empty span at the end of the text.
        at[spliced.length()] = source.length();
        this.text = spliced.toString();
        this.offsets = at;
    }

    /// Every token of the file, the end-of-file token last.
    public List<Token> all() {
        // Later calls return the same list without lexing again.
        if (tokens == null) {
            tokens = new ArrayList<>();
            lex();
        }
        return tokens;
    }

    private void lex() {
        // The first token of the file counts as starting a line.
        flags = Token.LINE_START;
        while (position < text.length()) {
            char c = text.charAt(position);
            if (c == '\n' || c == '\r') {
                int start = position++;
                if (c == '\r' && position < text.length() && text.charAt(position) == '\n') {
                    position++;
                }
                // CRLF yields a single NEWLINE token whose text is "\n" and whose span covers both
                // characters. NEWLINE tokens carry no flags.
                tokens.add(new Token(TokenKind.NEWLINE, "\n", span(start, position), 0));
                flags = Token.LINE_START;
            } else if (c == ' ' || c == '\t' || c == '\f' || c == 0x0B) {
                position++;
                flags |= Token.SPACE_BEFORE;
            } else if (text.startsWith("//", position)) {
                while (position < text.length() && text.charAt(position) != '\n' && text.charAt(position) != '\r') {
                    position++;
                }
                flags |= Token.SPACE_BEFORE;
            } else if (text.startsWith("/*", position)) {
                int end = text.indexOf("*/", position + 2);
                if (end < 0) {
                    // An unclosed block comment is reported at its opening two characters. Setting
                    // end to length minus 2 makes position land exactly at the end, so the comment
                    // swallows the rest of the file.
                    sink.report(DiagnosticCode.UNTERMINATED_COMMENT, span(position, position + 2));
                    end = text.length() - 2;
                }
                position = end + 2;
                flags |= Token.SPACE_BEFORE;
            } else {
                int start = position;
                TokenKind kind = token(c);
                // Clearing flags here means only the first token after white space gets
                // SPACE_BEFORE.
                tokens.add(new Token(kind, text.substring(start, position), span(start, position), flags));
                flags = 0;
            }
        }
        // The end-of-file token has an empty span at the source length.
        tokens.add(Token.endOfFile(span(text.length(), text.length())));
    }

    /// Lexes the token starting at the current position, leaving the position past it.
    private TokenKind token(char c) {
        // This is a header name only when the closing character is found on the same line.
        // Otherwise lexing falls through, and the opening character is lexed as a punctuator or
        // string literal.
        if ((c == '<' || c == '"') && expectsHeaderName()) {
            int end = text.indexOf(c == '<' ? '>' : '"', position + 1);
            int line = lineEnd();
            if (end > 0 && end < line) {
                position = end + 1;
                return TokenKind.HEADER_NAME;
            }
        }
        if (isIdentifierStart(text.codePointAt(position))) {
            int start = position;
            while (position < text.length() && isIdentifierPart(text.codePointAt(position))) {
                position += Character.charCount(text.codePointAt(position));
            }
            String word = text.substring(start, position);
            // Only an identifier spelled exactly as a prefix, with a quote right after it, joins
            // the quote as one literal. So u8"x" is one token, while uX"x" is an identifier
            // followed by a string.
            boolean prefix = word.equals("L") || word.equals("u") || word.equals("U") || word.equals("u8");
            if (prefix && position < text.length() && (text.charAt(position) == '\'' || text.charAt(position) == '"')) {
                return literal(start, text.charAt(position));
            }
            return TokenKind.IDENTIFIER;
        }
        // Extends over dots, digits, identifier letters, e, E, p or P followed by a sign, and a
        // separator followed by a digit or letter. So 1e+5 is one token, but 1+5 is three.
        if (isDigit(c) || c == '.' && position + 1 < text.length() && isDigit(text.charAt(position + 1))) {
            position++;
            while (position < text.length()) {
                char d = text.charAt(position);
                char next = position + 1 < text.length() ? text.charAt(position + 1) : 0;
                if ("eEpP".indexOf(d) >= 0 && (next == '+' || next == '-')) {
                    position += 2;
                } else if (d == '\'' && (isDigit(next) || isIdentifierStart(next))) {
                    position += 2;
                } else if (d == '.' || isDigit(d) || isIdentifierStart(d)) {
                    position++;
                } else {
                    break;
                }
            }
            return TokenKind.PP_NUMBER;
        }
        if (c == '\'' || c == '"') {
            return literal(position, c);
        }
        // Tries four, three, two and then one character, so the longest spelling Punctuator.of
        // accepts wins.
        for (int length = 4; length > 0; length--) {
            if (position + length <= text.length() && Punctuator.of(text.substring(position, position + length)) != null) {
                position += length;
                return TokenKind.PUNCTUATOR;
            }
        }
        // Any other character becomes a one-code-point OTHER token, so the loop always advances.
        position += Character.charCount(text.codePointAt(position));
        return TokenKind.OTHER;
    }

    /// Lexes a literal from `start` (its prefix) whose quote is at the current position. A
    /// literal that the line ends before it closes is reported and lexed as {@link TokenKind#OTHER}.
    private TokenKind literal(int start, char quote) {
        position++;
        int line = lineEnd();
        while (position < line && text.charAt(position) != quote) {
            // A backslash skips the next character, so an escaped quote does not close the
            // literal, but the skip never crosses the line end.
            position += text.charAt(position) == '\\' && position + 1 < line ? 2 : 1;
        }
        // The text up to the line end becomes the OTHER token, and the line break is left for the
        // next NEWLINE.
        if (position == line) {
            sink.report(DiagnosticCode.UNTERMINATED_LITERAL, span(start, position));
            return TokenKind.OTHER;
        }
        position++;
        return quote == '"' ? TokenKind.STRING_LITERAL : TokenKind.CHARACTER_CONSTANT;
    }

    /// Whether the next token is an operand of `#include` or `__has_include(`.
    private boolean expectsHeaderName() {
        int size = tokens.size();
        // include counts only after a hash that is the first token on its line.
        if (size >= 2 && tokens.get(size - 1).isIdentifier("include") && tokens.get(size - 2).is(Punctuator.HASH)
                && tokens.get(size - 2).has(Token.LINE_START)) {
            return true;
        }
        return size >= 2 && tokens.get(size - 1).is(Punctuator.LEFT_PAREN)
                && tokens.get(size - 2).isIdentifier("__has_include");
    }

    private int lineEnd() {
        int end = position;
        while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
            end++;
        }
        return end;
    }

    /// The source span of the characters `[start, end)` of the spliced text.
    private Span span(int start, int end) {
        // An empty range maps to its start offset. Otherwise the span ends one past the source
        // offset of the last kept character, so splices inside the token are covered.
        int to = end == start ? offsets[start] : offsets[end - 1] + 1;
        return new Span(file.id(), offsets[start], to);
    }

    private static boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isIdentifierStart(int c) {
        // In ASCII only letters and underscore qualify. Beyond ASCII, Java's Unicode identifier
        // rules apply.
        return c < 0x80 ? c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' : Character.isUnicodeIdentifierStart(c);
    }

    private static boolean isIdentifierPart(int c) {
        // Digits may follow the first character. Characters Java deems identifier-ignorable are
        // excluded.
        return c < 0x80 ? isIdentifierStart(c) || isDigit(c)
                : Character.isUnicodeIdentifierPart(c) && !Character.isIdentifierIgnorable(c);
    }
}

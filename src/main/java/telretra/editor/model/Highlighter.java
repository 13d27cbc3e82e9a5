package telretra.editor.model;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.lex.Keyword;

/**
 * Colours C text by its tokens. Works on any text, finished or not: an unterminated comment or
 * literal runs to where it would end, and a character that starts no token is an error.
 */
public final class Highlighter {

    /** What a span of text is. */
    public enum Style {
        KEYWORD,
        IDENTIFIER,
        PUNCTUATOR,
        NUMBER,
        STRING,
        CHARACTER,
        COMMENT,
        PREPROCESSOR,
        ERROR,
        /** A word the player's profile does not allow yet; set by the editor, not by {@link #highlight}. */
        LOCKED
    }

    /** The text {@code [start, end)} in one style. */
    public record StyledSpan(int start, int end, Style style) {}

    private static final String PUNCTUATORS = "[](){}.,;:?~!%^&*-+=<>|/\\";

    private Highlighter() {
    }

    /** The spans of the text in order, not overlapping; white space lies between them unstyled. */
    public static List<StyledSpan> highlight(String text) {
        List<StyledSpan> spans = new ArrayList<>();
        int length = text.length();
        // Only white space keeps this set. Any token clears it, so a '#' after code on the same
        // line is a punctuator.
        boolean lineStart = true;
        int at = 0;
        while (at < length) {
            char c = text.charAt(at);
            int start = at;
            // Checked before other white space because only a line feed starts a new line.
            if (c == '\n') {
                lineStart = true;
                at++;
                continue;
            }
            if (Character.isWhitespace(c)) {
                at++;
                continue;
            }
            Style style;
            if (c == '/' && at + 1 < length && text.charAt(at + 1) == '/') {
                // The comment stops before the line feed, so the next pass still sets lineStart.
                at = lineEnd(text, at);
                style = Style.COMMENT;
            } else if (c == '/' && at + 1 < length && text.charAt(at + 1) == '*') {
                int close = text.indexOf("*/", at + 2);
                // A block comment left open runs to the end of the text.
                at = close < 0 ? length : close + 2;
                style = Style.COMMENT;
            } else if (c == '#' && lineStart) {
                // The hash and the directive's name; the rest of the line reads as code.
                at++;
                // Spaces and tabs may sit between the hash and the name: "#  include" is one span.
                while (at < length && (text.charAt(at) == ' ' || text.charAt(at) == '\t')) {
                    at++;
                }
                while (at < length && isWordPart(text.charAt(at))) {
                    at++;
                }
                style = Style.PREPROCESSOR;
            } else if (c == '"' || c == '\'') {
                at = literalEnd(text, at);
                style = c == '"' ? Style.STRING : Style.CHARACTER;
            } else if (Character.isDigit(c) || c == '.' && at + 1 < length && Character.isDigit(text.charAt(at + 1))) {
                at++;
                while (at < length && (isWordPart(text.charAt(at)) || text.charAt(at) == '.'
                        || (text.charAt(at) == '+' || text.charAt(at) == '-') && "eEpP".indexOf(text.charAt(at - 1)) >= 0)) {
                    at++;
                }
                style = Style.NUMBER;
            } else if (isWordPart(c)) {
                while (at < length && isWordPart(text.charAt(at))) {
                    at++;
                }
                String word = text.substring(start, at);
                style = Keyword.lookup(word).isPresent() ? Style.KEYWORD : Style.IDENTIFIER;
            } else if (PUNCTUATORS.indexOf(c) >= 0 || c == '#') {
                at++;
                style = Style.PUNCTUATOR;
            } else {
                // One character per error span, so the next character gets its own chance to start
                // a token.
                at++;
                style = Style.ERROR;
            }
            lineStart = false;
            spans.add(new StyledSpan(start, at, style));
        }
        return spans;
    }

    /** Whether the character can be part of an identifier. */
    static boolean isWordPart(char c) {
        return c == '_' || Character.isLetterOrDigit(c);
    }

    private static int lineEnd(String text, int at) {
        int end = text.indexOf('\n', at);
        return end < 0 ? text.length() : end;
    }

    /** Past the closing quote, or the line's end for a literal left open; a backslash escapes one character. */
    private static int literalEnd(String text, int at) {
        char quote = text.charAt(at);
        int i = at + 1;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\n') {
                return i;
            }
            // A backslash before a line feed does not swallow it, so the literal still ends at the
            // line. A backslash at the text's end falls through to i++.
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) != '\n') {
                i += 2;
                continue;
            }
            i++;
            if (c == quote) {
                return i;
            }
        }
        // The text ended inside the literal.
        return i;
    }
}

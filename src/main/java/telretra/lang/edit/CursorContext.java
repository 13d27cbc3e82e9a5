package telretra.lang.edit;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.MemberAccessOperator;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;

/**
 * The lexical context of a cursor, read from the raw tokens and text of a file that may not parse: the identifier
 * prefix being typed, and whether it is an include operand, a member name, inside a comment or literal, or at the
 * start of a statement.
 */
final class CursorContext {

    /** The line up to the cursor is an include operand: {@code #include <std} or {@code #include "sh}. */
    private static final Pattern INCLUDE = Pattern.compile("^\\s*#\\s*include\\s*([<\"])([^<>\"]*)$");

    /** The keywords whose parenthesised head a statement follows. */
    private static final Set<String> HEADS = Set.of("if", "while", "for", "switch");

    /** The identifier characters (or, in an include operand, the header name characters) before the cursor. */
    final String prefix;
    /**
     * Where the prefix begins; equal to the cursor offset when the prefix is empty.
     */
    final int prefixStart;
    /** Set when the cursor is in an include operand, which takes priority over everything else. */
    final @Nullable Include include;
    /**
     * When set, memberAccess is null and atStatementStart is false.
     */
    final boolean inCommentOrLiteral;
    /** Set when the prefix follows {@code .} or {@code ->}. */
    final @Nullable MemberAccess memberAccess;
    /**
     * Only ever true when memberAccess is null.
     */
    private final boolean statementStart;

    /** An include operand, written {@code <...>} or {@code "..."}. */
    record Include(boolean angled) {
    }

    /**
     * A member name being typed: the object's text is {@code [objectStart, objectEnd)}, a whole postfix chain such as
     * {@code a[i].b->c(1)}.
     */
    record MemberAccess(int objectStart, int objectEnd, MemberAccessOperator operator) {
    }

    private CursorContext(String prefix, int prefixStart, @Nullable Include include, boolean inCommentOrLiteral,
                          @Nullable MemberAccess memberAccess, boolean statementStart) {
        this.prefix = prefix;
        this.prefixStart = prefixStart;
        this.include = include;
        this.inCommentOrLiteral = inCommentOrLiteral;
        this.memberAccess = memberAccess;
        this.statementStart = statementStart;
    }

    /**
     * offset is a character offset into the main file's text, from 0 to its length.
     */
    static CursorContext at(FileAnalysis analysis, int offset) {
        String text = analysis.main.text();
        int lineStart = offset;
        // Stops at either line break character, so lines ending in CRLF or a lone CR both work.
        while (lineStart > 0 && text.charAt(lineStart - 1) != '\n' && text.charAt(lineStart - 1) != '\r') {
            lineStart--;
        }
        // Checked before the comment and literal test, so an open include operand wins even though
        // it reads like a string. For example, the line {@code #include <std} gives prefix "std",
        // prefixStart offset - 3 and an angled include. Once the closing bracket or quote is
        // typed, the pattern no longer matches.
        Matcher include = INCLUDE.matcher(text.substring(lineStart, offset));
        if (include.matches()) {
            String name = include.group(2);
            return new CursorContext(name, offset - name.length(), new Include(include.group(1).equals("<")), false,
                null, false);
        }
        int start = offset;
        // Digits count too, so the prefix may be empty or begin with a digit.
        while (start > 0 && isWordPart(text.charAt(start - 1))) {
            start--;
        }
        String prefix = text.substring(start, offset);
        List<Token> tokens = analysis.rawTokens;
        if (analysis.comments.contains(offset) || inLiteral(tokens, offset)) {
            return new CursorContext(prefix, start, null, true, null, false);
        }
        // The last token wholly before the prefix.
        int before = -1;
        // The tokens are in source order; before stays -1 when no token ends at or before the
        // prefix.
        while (before + 1 < tokens.size() && tokens.get(before + 1).span().end() <= start) {
            before++;
        }
        MemberAccess access = null;
        if (before >= 0 && (tokens.get(before).is(Punctuator.DOT) || tokens.get(before).is(Punctuator.ARROW))) {
            access = memberAccess(tokens, before);
        }
        // A member name is never a statement start, so the statement test is skipped when an
        // access was found.
        return new CursorContext(prefix, start, null, false, access, access == null && statementStart(tokens, before));
    }

    /** Whether a statement may begin at the cursor, so statement snippets fit there. */
    boolean atStatementStart() {
        return statementStart;
    }

    /**
     * Tokens from the first one starting at or after the cursor onward cannot contain it, so the
     * scan stops there.
     */
    private static boolean inLiteral(List<Token> tokens, int offset) {
        for (Token token : tokens) {
            int start = token.span().start();
            int end = token.span().end();
            if (start >= offset) {
                break;
            }
            boolean literal = token.kind() == TokenKind.STRING_LITERAL || token.kind() == TokenKind.CHARACTER_CONSTANT;
            // The lexer makes a literal missing its closing quote an OTHER token, which runs on at its end.
            boolean unclosed = token.kind() == TokenKind.OTHER && (token.text().contains("\"") || token.text().contains("'"));
            // A closed literal holds the cursor only strictly before its end: for {@code "ab"} at
            // [0, 4), offset 4 is outside. An unclosed one still holds it at its end: for {@code
            // "ab} at [0, 3), offset 3 is inside.
            if (literal && offset < end || unclosed && offset <= end) {
                return true;
            }
        }
        return false;
    }

    /** The object before the access operator at {@code operator}, or {@code null} when it is not a postfix chain. */
    private static @Nullable MemberAccess memberAccess(List<Token> tokens, int operator) {
        MemberAccessOperator kind = tokens.get(operator).is(Punctuator.DOT) ? MemberAccessOperator.DOT
            : MemberAccessOperator.ARROW;
        // The walk goes backwards from the token before the operator, over identifiers joined by .
        // or -> and over bracketed groups.
        int i = operator - 1;
        if (i < 0) {
            return null;
        }
        // The object ends where the token just before the operator ends, whatever the walk finds.
        int end = tokens.get(i).span().end();
        while (i >= 0) {
            Token token = tokens.get(i);
            // For {@code f(1).x}, the group {@code (1)} follows the identifier f, so the walk
            // moves on to f and the object starts there. For {@code (p)->x}, nothing comes before
            // the parenthesis, so the object starts at it.
            if (token.is(Punctuator.RIGHT_PAREN) || token.is(Punctuator.RIGHT_BRACKET)) {
                int open = opening(tokens, i);
                if (open < 0) {
                    return null;
                }
                Token previous = open > 0 ? tokens.get(open - 1) : null;
                // A subscript always has an operand before it; a parenthesis has one only when it is a call.
                boolean operand = token.is(Punctuator.RIGHT_BRACKET) || previous != null
                    && (previous.kind() == TokenKind.IDENTIFIER || previous.is(Punctuator.RIGHT_PAREN)
                    || previous.is(Punctuator.RIGHT_BRACKET));
                if (!operand) {
                    return new MemberAccess(tokens.get(open).span().start(), end, kind);
                }
                i = open - 1;
            } else if (token.kind() == TokenKind.IDENTIFIER) {
                if (i > 0 && (tokens.get(i - 1).is(Punctuator.DOT) || tokens.get(i - 1).is(Punctuator.ARROW))) {
                    // Skips the identifier and its operator together; if that runs past index 0,
                    // the loop ends and null is returned.
                    i -= 2;
                } else {
                    return new MemberAccess(token.span().start(), end, kind);
                }
            } else {
                // Any other token, such as a literal or an operator, ends the walk with no object.
                return null;
            }
        }
        return null;
    }

    /** The index of the bracket opening the one closing at {@code close}, or {@code -1}. */
    private static int opening(List<Token> tokens, int close) {
        // Parentheses and brackets share one depth count, so the kinds are not matched against
        // each other; an unbalanced run gives -1.
        int depth = 0;
        for (int i = close; i >= 0; i--) {
            Token token = tokens.get(i);
            if (token.is(Punctuator.RIGHT_PAREN) || token.is(Punctuator.RIGHT_BRACKET)) {
                depth++;
            } else if ((token.is(Punctuator.LEFT_PAREN) || token.is(Punctuator.LEFT_BRACKET)) && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether the token at {@code before} ends what comes before a statement inside a body: {@code ;} (not inside a
     * {@code for} head), a brace, {@code else}, {@code do}, the head of {@code if}, {@code while}, {@code for} or
     * {@code switch}, or a label.
     */
    private static boolean statementStart(List<Token> tokens, int before) {
        int depth = 0;
        // Counts braces up to and including before; a depth of 0 or less means file scope, where
        // no statement snippet fits.
        for (int i = 0; i <= before; i++) {
            if (tokens.get(i).is(Punctuator.LEFT_BRACE)) {
                depth++;
            } else if (tokens.get(i).is(Punctuator.RIGHT_BRACE)) {
                depth--;
            }
        }
        if (before < 0 || depth <= 0) {
            return false;
        }
        Token token = tokens.get(before);
        if (token.is(Punctuator.LEFT_BRACE) || token.is(Punctuator.RIGHT_BRACE)
            || token.isIdentifier("else") || token.isIdentifier("do")) {
            return true;
        }
        if (token.is(Punctuator.SEMICOLON)) {
            // A semicolon inside an open parenthesis is one in a for head, such as {@code for (i =
            // 0;}, where no statement begins.
            return !inParentheses(tokens, before);
        }
        if (token.is(Punctuator.RIGHT_PAREN)) {
            int open = opening(tokens, before);
            // open > 0 ensures a keyword can come before the head; a call such as {@code f(x)} is
            // not a head.
            return open > 0 && HEADS.contains(tokens.get(open - 1).text());
        }
        if (token.is(Punctuator.COLON)) {
            int first = before;
            // Walks back to the first token after the last ;, { or }, or to the first token of the
            // file.
            while (first > 0 && !tokens.get(first - 1).is(Punctuator.SEMICOLON)
                && !tokens.get(first - 1).is(Punctuator.LEFT_BRACE) && !tokens.get(first - 1).is(Punctuator.RIGHT_BRACE)) {
                first--;
            }
            Token head = tokens.get(first);
            // A label is exactly an identifier followed by a colon; other colons, such as the one
            // in a conditional expression, do not match.
            return head.isIdentifier("case") || head.isIdentifier("default")
                || first == before - 1 && head.kind() == TokenKind.IDENTIFIER;
        }
        return false;
    }

    /** Whether the token at {@code index} lies inside parentheses opened since the last brace. */
    private static boolean inParentheses(List<Token> tokens, int index) {
        int depth = 0;
        for (int i = index - 1; i >= 0; i--) {
            Token token = tokens.get(i);
            if (token.is(Punctuator.LEFT_BRACE) || token.is(Punctuator.RIGHT_BRACE)) {
                return false;
            }
            if (token.is(Punctuator.RIGHT_PAREN)) {
                depth++;
            } else if (token.is(Punctuator.LEFT_PAREN) && depth-- == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWordPart(char c) {
        // Character.isLetterOrDigit accepts non-ASCII letters and digits as well.
        return Character.isLetterOrDigit(c) || c == '_';
    }
}

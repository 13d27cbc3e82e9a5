package telretra.lang.lex;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/// One lexical token: its kind, its spelling and where it stands. A token that a macro
/// expansion produced stands inside the invocation it came from.
public final class Token {

    /// Flag: white space or a comment comes before the token on its line.
    public static final int SPACE_BEFORE = 1;
    /// Flag: the token is the first on its line.
    public static final int LINE_START = 2;

    private final TokenKind kind;
    private final String text;
    private final Span span;
    private final int flags;
    private final @Nullable Punctuator punctuator;
    private final @Nullable Keyword keyword;

    /// A token; a {@link TokenKind#PUNCTUATOR} must spell a punctuator and a
    /// {@link TokenKind#KEYWORD} a keyword.
    public Token(TokenKind kind, String text, Span span, int flags) {
        this.kind = kind;
        this.text = text;
        this.span = span;
        this.flags = flags;
        // The punctuator and keyword are looked up again on every construction, withSpan and
        // withFlags included.
        this.punctuator = kind == TokenKind.PUNCTUATOR ? Punctuator.of(text) : null;
        this.keyword = kind == TokenKind.KEYWORD ? Keyword.lookup(text).orElse(null) : null;
        // `&&` binds tighter than `||`: this rejects a punctuator that spells no punctuator, or a
        // keyword that spells no keyword.
        if (kind == TokenKind.PUNCTUATOR && punctuator == null || kind == TokenKind.KEYWORD && keyword == null) {
            throw new IllegalArgumentException("Not a " + kind + ": " + text);
        }
    }

    public static Token endOfFile(Span span) {
        return new Token(TokenKind.END_OF_FILE, "", span, 0);
    }

    public TokenKind kind() {
        return kind;
    }

    public String text() {
        return text;
    }

    public Span span() {
        return span;
    }

    public int flags() {
        return flags;
    }

    /// Whether every bit of `flag` is set.
    public boolean has(int flag) {
        // has(0) is always true, and has(SPACE_BEFORE | LINE_START) needs both bits.
        return (flags & flag) == flag;
    }

    public boolean is(Punctuator punctuator) {
        // Any other kind holds a null punctuator, so a non-null argument only matches a punctuator
        // token.
        return this.punctuator == punctuator;
    }

    public boolean is(Keyword keyword) {
        // An identifier that spells a keyword holds no keyword until classified() turns it into a
        // KEYWORD token.
        return this.keyword == keyword;
    }

    public boolean isIdentifier(String name) {
        return kind == TokenKind.IDENTIFIER && text.equals(name);
    }

    public boolean isEndOfFile() {
        return kind == TokenKind.END_OF_FILE;
    }

    /// The punctuator, or null for any other kind.
    public @Nullable Punctuator punctuator() {
        return punctuator;
    }

    public Optional<Keyword> asKeyword() {
        return Optional.ofNullable(keyword);
    }

    public Token withSpan(Span span) {
        return new Token(kind, text, span, flags);
    }

    public Token withFlags(int flags) {
        return new Token(kind, text, span, flags);
    }

    /// The token as the parser takes it: an identifier spelling a keyword becomes a
    /// {@link TokenKind#KEYWORD}, a pp-number an integer or floating constant (by its spelling
    /// alone; {@link IntegerLiteral#parse} checks it).
    public Token classified() {
        if (kind == TokenKind.IDENTIFIER && Keyword.lookup(text).isPresent()) {
            return new Token(TokenKind.KEYWORD, text, span, flags);
        }
        // Only the spelling decides: "1e5" becomes floating, while an invalid "09" still becomes
        // an integer.
        if (kind == TokenKind.PP_NUMBER) {
            return new Token(isFloating(text) ? TokenKind.FLOATING_CONSTANT : TokenKind.INTEGER_CONSTANT,
                    text, span, flags);
        }
        return this;
    }

    private static boolean isFloating(String number) {
        // For a hex number, `e` is a digit and `p` marks the exponent. So "0x1e" is an integer and
        // "0x1p3" is floating.
        boolean hex = number.length() > 1 && number.charAt(0) == '0'
                && (number.charAt(1) == 'x' || number.charAt(1) == 'X');
        for (int i = hex ? 2 : 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c == '.' || (hex ? c == 'p' || c == 'P' : c == 'e' || c == 'E')) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return kind + " '" + text + "' at " + span;
    }
}

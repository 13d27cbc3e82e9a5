package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

/**
 * A declarator. A pointer wraps the declarator written after its {@code *}; an array or function
 * wraps the one written before its {@code [} or {@code (}.
 */
public sealed interface Declarator extends AstNode
        permits IdentifierDeclarator, ParenthesizedDeclarator, PointerDeclarator, ArrayDeclarator,
        FunctionDeclarator {

    /**
     * The function declarator nearest the declared name, or {@code null} when the name's own
     * derivation is not a function ({@code (*f)(void)} declares a pointer).
     */
    default @Nullable FunctionDeclarator declaredFunction() {
        // Tracks the last non-parenthesis wrapper seen; the one met just before the name decides.
        @Nullable Declarator innermost = null;
        var current = this;
        while (true) {
            switch (current) {
                case IdentifierDeclarator _ -> {
                    // For int *f(void), the pointer is passed first and the function last, so f is
                    // a function. For (*f)(void), the pointer comes last, so the result is null.
                    return innermost instanceof final FunctionDeclarator function ? function : null;
                }
                // Parentheses only group, so they never become the innermost wrapper.
                case ParenthesizedDeclarator group -> current = group.inner();
                case PointerDeclarator pointer -> {
                    innermost = pointer;
                    current = pointer.inner();
                }
                case ArrayDeclarator array -> {
                    innermost = array;
                    current = array.element();
                }
                case FunctionDeclarator function -> {
                    innermost = function;
                    current = function.inner();
                }
            }
        }
    }
}

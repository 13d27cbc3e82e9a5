package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** One entry of a braced initializer: its optional designation and its initializer. */
public record InitializerListEntry(Span span, @Nullable Designation designation,
        Initializer initializer) implements AstNode {
}

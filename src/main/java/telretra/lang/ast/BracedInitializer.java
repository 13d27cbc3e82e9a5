package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** {@code { entries }}; the span runs from the opening brace to the closing one. */
public record BracedInitializer(Span span, List<InitializerListEntry> entries) implements Initializer {
}

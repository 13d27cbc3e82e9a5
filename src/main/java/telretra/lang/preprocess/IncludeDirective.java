package telretra.lang.preprocess;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;

/// One `#include` and what it found.
///
/// @param name     the header name without its `<>` or quotes
/// @param span     the span of the header-name operand
/// @param resolved the file included; null when none was found
public record IncludeDirective(String name, boolean angled, Span span, @Nullable SourceFile resolved) {
}

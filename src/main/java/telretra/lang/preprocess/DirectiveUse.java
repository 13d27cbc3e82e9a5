package telretra.lang.preprocess;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/// One directive line that the preprocessor executed, or one `_Pragma` operator. `#include`
/// lines are {@link IncludeDirective}s instead.
///
/// @param name    the directive's name: `define`, `undef`, `if`, `elif`, `endif`, `pragma` (also
///                for `_Pragma`), `embed`, `error`, `line`, ...
/// @param span    from the `#` (or `_Pragma`) to the line's last token (or the operator's `)`)
/// @param defined the macro a `#define` defined; null for other directives
public record DirectiveUse(String name, Span span, @Nullable MacroDefinition defined) {
}

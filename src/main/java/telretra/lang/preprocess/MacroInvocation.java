package telretra.lang.preprocess;

import telretra.lang.source.Span;

/// One expansion of a macro.
///
/// The tokens of a replacement list stand at the whole invocation's span, argument tokens at
/// their own, so every token an expansion gives lies inside its invocation. An invocation that
/// another expansion gives (a macro named in a replacement list) therefore lies inside that
/// outer invocation.
///
/// @param invocation from the name through the closing `)`; the name alone for an object-like
///                   macro
public record MacroInvocation(MacroDefinition macro, Span invocation) {
}

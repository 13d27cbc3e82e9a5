package telretra.lang.profile;

import telretra.lang.source.Span;

/// One use of a language feature in a unit, at the span of the construct or directive.
///
/// @param feature the feature the construct belongs to
/// @param span    where the construct stands
public record FeatureUsage(LanguageFeature feature, Span span) {
}

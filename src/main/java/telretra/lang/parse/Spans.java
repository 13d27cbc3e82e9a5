package telretra.lang.parse;

import telretra.lang.source.Span;

/// Span arithmetic for node spans.
final class Spans {
  private Spans() {
  }

  /// Returns the span from the start of `first` to the end of `last`.
  ///
  /// An absent side gives the other one. Spans in different sources (a node that begins in a
  /// macro expansion or an include and ends elsewhere) keep `first`.
  ///
  /// @param first the span of the first part
  /// @param last the span of the last part
  /// @return the span covering both
  static Span join(Span first, Span last) {
    if (first.isNone()) {
      return last;
    }
    if (last.isNone() || last.sourceId() != first.sourceId()) {
      return first;
    }
    // `min` and `max` make the order of the arguments irrelevant: joining [10, 14) with [3, 8)
    // gives [3, 14).
    return new Span(first.sourceId(), Math.min(first.start(), last.start()), Math.max(first.end(), last.end()));
  }
}

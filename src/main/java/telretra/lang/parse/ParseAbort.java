package telretra.lang.parse;

/// Unwinds a production after its syntax error has been reported, up to the nearest point that
/// recovers (the next declaration, statement or block item).
///
/// It carries no message and no stack trace: the diagnostic was already reported.
final class ParseAbort extends RuntimeException {
  private static final long serialVersionUID = 1L;

  ParseAbort() {
    // Passes no message or cause and turns off suppression and the stack trace, so an abort costs
    // little to create and throw.
    super(null, null, false, false);
  }
}

package telretra.lang.diag;

/// How bad a diagnostic is: an error stops the compile, a warning does not.
public enum Severity {
    /**
     * Only ERROR counts in Diagnostic.isError.
     */
    ERROR,
    WARNING
}

package telretra.editor.report;

import org.jspecify.annotations.Nullable;

/**
 * What the report's buttons do.
 *
 * @param codex opens the codex page the report names; null when it names none
 */
public record ReportActions(Runnable retry, Runnable hint, Runnable proceed, @Nullable Runnable codex) {}

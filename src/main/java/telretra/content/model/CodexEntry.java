package telretra.content.model;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.i18n.MessageKey;

/**
 * One codex page.
 *
 * @param body           the page text (markdown) in the pack's catalogues
 * @param mission        the mission whose completion unlocks the page; null when it is open from
 *                       the start
 * @param example        a code file under the pack's content root the page lets the reader run;
 *                       null when it has none
 * @param expectedOutput what the example prints; null when it has no example
 */
public record CodexEntry(
        ContentId id,
        MessageKey title,
        MessageKey body,
        String category,
        int order,
        @Nullable ContentId mission,
        @Nullable String example,
        @Nullable String expectedOutput) {}

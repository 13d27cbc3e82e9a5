package telretra.editor.screen;

import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import telretra.compat.canvas.Canvas;
import telretra.compat.text.Texts;
import telretra.editor.model.BlackBoxModel;

/// The right-hand command black box: the wrapping and viewport-selection
/// logic ([BlackBoxModel] decides what each command reports) plus its painting.
final class BlackBoxPanel {
    private BlackBoxPanel() {}

    /// The panel width for a [screen](screenWidth) wide screen: two fifths,
    /// widened towards 320 but never wider than half the screen.
    static int width(int screenWidth) {
        // On a 600-wide screen two fifths is 240 and half is 300, so the width is 300. On a
        // 1000-wide screen two fifths (400) already exceeds the 320 cap, so it stays 400.
        return Math.max(screenWidth * 2 / 5, Math.min(320, screenWidth / 2));
    }

    /// Flatten a [row] of the command black box into displayable text: its
    /// prefix, then the translated message when the row has a key.
    static Component text(BlackBoxModel.Row row) {
        MutableComponent text = Texts.literal(row.prefix());
        return row.key().isEmpty() ? text
                : text.append(Texts.translatable(row.key(), row.arguments().toArray()));
    }

    /// Paint the [black box](box) into the frame `[left, right) x [top, bottom)`:
    /// backing, a frame when focused, then the [visible rows][#shown] in ink.
    static void draw(Canvas canvas, Font font, Theme theme, Style style, float scale, BlackBoxModel box,
                      boolean reportHeld, boolean focused, int variable,
                      int left, int top, int right, int bottom) {
        canvas.fill(left, top, right, bottom, theme.color(Theme.Role.PANEL));
        if (focused) {
            canvas.outline(left, top, right - left, bottom - top, theme.color(Theme.Role.FOCUS));
        }
        final int rowHeight = font.lineHeight + 1;
        // A 2-pixel inset on each side leaves bottom-top-4 pixels. Dividing by the scaled row
        // height gives the whole rows that fit, with at least one row even when the frame is too
        // short.
        int capacity = Math.max(1, (int) ((bottom - top - 4) / (rowHeight * scale)));
        // Wrapping happens in unscaled font units, so the inset width is divided by scale. At
        // scale 2 a 204-wide frame wraps at 100.
        int innerWidth = Math.max(1, (int) ((right - left - 4) / scale));
        Function<BlackBoxModel.Row, List<FormattedCharSequence>> split =
            row -> font.split(text(row).copy().setStyle(style), innerWidth);
        // The clip sits inside the one-pixel focus outline, so scaled text never paints over the
        // frame.
        canvas.clip(left + 1, top + 1, right - 1, bottom - 1);
        canvas.push();
        canvas.translate(left + 2, top + 2);
        canvas.scale(scale, scale);
        int y = 0;
        for (BlackBoxModel.Row row : shown(box, reportHeld, variable, capacity,
                                           row -> split.apply(row).size())) {
            List<FormattedCharSequence> lines = split.apply(row);
            // A row of n wrapped lines spans n-1 full row pitches plus one line and a gap. The
            // highlight extends one pixel above y, so it covers the whole block.
            int height = (lines.size() - 1) * rowHeight + font.lineHeight + 1;
            if (row.style() == BlackBoxModel.Style.SELECTED) {
                canvas.fill(0, y - 1, innerWidth, y - 1 + height,
                            theme.color(Theme.Role.SELECTION));
            } else if (row.style() == BlackBoxModel.Style.FOCUSED) {
                canvas.outline(0, y - 1, innerWidth, height,
                               theme.color(Theme.Role.FOCUS));
            }
            for (FormattedCharSequence line : lines) {
                canvas.text(font, line, 0, y, color(theme, row.style()), false);
                y += rowHeight;
            }
        }
        canvas.pop();
        canvas.unclip();
    }

    /// The slice of the [box] rows that fits [capacity] viewport lines, keeping
    /// the [focused](BlackBoxModel.Style#FOCUSED) row in view, else the viewed
    /// row, else the selection. [lines] counts the viewport lines one row
    /// occupies when wrapped.
    static List<BlackBoxModel.Row> shown(BlackBoxModel box, boolean reportHeld, int variable,
                                          int capacity, ToIntFunction<BlackBoxModel.Row> lines) {
        List<BlackBoxModel.Row> rows = box.rows(reportHeld, capacity, variable);
        // The visible slice holds as many rows as *fit*, but each row may wrap
        // into several lines: recount the fit over wrapped lines and slice
        // again if a multi-line row would overflow the viewport.
        int wrapped = rows.stream()
            .mapToInt(lines)
            .sum() - rows.size();
        if (wrapped > 0) {
            rows = box.rows(reportHeld, capacity - wrapped, variable);
        }
        int focus = focus(rows, BlackBoxModel.Style.FOCUSED);
        if (focus < 0) {
            focus = focus(rows, BlackBoxModel.Style.VIEWED);
        }
        if (focus < 0) {
            // When no row is focused, viewed or selected, focus falls back to the first row. This
            // keeps subList(0, focus + 1) valid on non-empty rows.
            focus = Math.max(0, focus(rows, BlackBoxModel.Style.SELECTED));
        }
        int first = 0;
        int end = rows.subList(0, focus + 1)
            .stream()
            .mapToInt(lines)
            .sum();
        // Leading rows are dropped until the rows up to and including focus fit the capacity. The
        // focus row itself is never dropped, so a row taller than the viewport still shows from
        // its first line.
        while (end > capacity && first < focus) {
            end -= lines.applyAsInt(rows.get(first++));
        }
        // Rows after focus stay in the list even if they overflow, and the clip cuts them off.
        return rows.subList(first, rows.size());
    }

    /// The index of the first [style] row in [rows], else `-1`.
    private static int focus(List<BlackBoxModel.Row> rows, BlackBoxModel.Style style) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).style() == style) {
                return i;
            }
        }
        return -1;
    }

    /// The ink colour of a [style] row.
    private static int color(Theme theme, BlackBoxModel.Style style) {
        return theme.color(switch (style) {
            // Selected and focused rows keep plain text ink, since their fill or outline already
            // marks them.
            case TITLE, TEXT, SELECTED, FOCUSED -> Theme.Role.TEXT;
            case HEADING -> Theme.Role.STATUS;
            case WARNING -> Theme.Role.WARNING;
            case GREYED -> Theme.Role.LINE_NUMBER;
            case FAULT -> Theme.Role.ERROR;
            case VIEWED -> Theme.Role.NOTE;
        });
    }
}

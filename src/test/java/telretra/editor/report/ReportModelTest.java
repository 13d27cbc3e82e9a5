/*
 * Checks that a report model offers its Hint button only while a hint is left, and that the report
 * screen follows it. The test builds a model from the sample report data, checks its line emphases
 * and narration, then shows it on the client and clicks where the Hint button sits. That click
 * must run the hint callback and close the screen. A second report, built with nothing left to
 * hint, must refuse the same click and stay open. Both halves share one record of presses, so the
 * second half still expects only the first "hint".
 */
package telretra.editor.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import telretra.common.mission.ReportData;

class ReportModelTest {

    private final Minecraft client = Minecraft.getInstance();
    /**
     * Names of the callbacks the report screen fired, in the order it fired them.
     */
    private final List<String> pressed = new ArrayList<>();
    private final ReportActions actions = new ReportActions(() -> pressed.add("retry"), () -> pressed.add("hint"),
            () -> pressed.add("proceed"), null);

    @AfterEach
    void close() {
        // Clears the screen after each test, because every test works on the same shared client
        // instance.
        client.gui.setScreen(null);
    }

    /** Clicks the report's Hint button, the second of its bottom row. */
    private boolean clickHint() {
        return client.gui.screen().mouseClicked(new MouseButtonEvent(150, 250, 0, 0), false);
    }

    @Test
    void theReportOffersAHintOnlyWhileOneIsLeft() {
        ReportModel failed = ReportModel.of(ReportData.SAMPLE);
        assertTrue(failed.hintAvailable());
        assertEquals(List.of(ReportModel.Emphasis.MISSED, ReportModel.Emphasis.NORMAL),
                failed.lines().stream().map(ReportModel.Line::emphasis).toList());
        // The narration is rendered with a formatter that writes each key as key(args), so the
        // expected string shows which keys and arguments the model chose rather than translated
        // text.
        assertEquals("ui.telretra.report.failed(The Blocked Tunnel). ui.telretra.report.objective.entity_present(exit)"
                        + ". ui.telretra.report.reason(no bot stands in 'exit')",
                failed.narration((key, args) -> key + "(" + String.join(", ", args.stream().map(String::valueOf)
                        .toList()) + ")"));
        client.gui.setScreen(new ReportScreen(failed, actions));
        assertTrue(clickHint());
        assertEquals(List.of("hint"), pressed);
        // Pressing Hint both fires the callback and closes the report, so the client shows no
        // screen afterwards.
        assertNull(client.gui.screen());

        ReportData spent = new ReportData(0L, ReportData.FAILED_KEY, List.of("The Blocked Tunnel"), List.of(), "",
                false, null);
        assertFalse(ReportModel.of(spent).hintAvailable());
        ReportScreen screen = new ReportScreen(ReportModel.of(spent), actions);
        client.gui.setScreen(screen);
        // With no hint left, the click at the same spot is not handled: no callback fires, and the
        // same screen object stays open.
        assertFalse(clickHint());
        assertEquals(List.of("hint"), pressed);
        assertSame(screen, client.gui.screen());
    }
}

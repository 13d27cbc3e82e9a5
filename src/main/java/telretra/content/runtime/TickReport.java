package telretra.content.runtime;

import java.util.List;

import telretra.content.world.WorldCommand;

/** What one scheduler tick did: every command applied, in order, whether it happened or not. */
public record TickReport(List<AppliedCommand> commands) {

    /** One command and whether the world took it. */
    public record AppliedCommand(WorldCommand command, boolean succeeded) {}

    public TickReport {
        // A copy, so later changes to the caller's list never alter a report already returned;
        // null entries throw.
        commands = List.copyOf(commands);
    }
}

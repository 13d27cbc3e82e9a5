/*
 * Checks the first_dig quest from the built-in pack against a hand-built end state. A frame maps
 * the quest arena's local coordinates to world positions, using the bot's start cell and facing.
 * QuestCheck.check must then succeed for the full dig and fail when either a trench cell or the
 * gained dirt is missing.
 */
package telretra.content.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import telretra.content.ContentId;
import telretra.content.model.Quest;
import telretra.content.objective.MissionReport;
import telretra.content.objective.TargetResolver;
import telretra.content.pack.ContentPack;
import telretra.content.pack.TestPacks;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.EntityState;

class QuestCheckTest {

    @Test
    void aFreeRunThatDigsTheTrenchMeetsTheRunQuest() {
        ContentPack pack = TestPacks.builtin();
        Quest quest = pack.quests().get(ContentId.parse("telretra:welcome/first_dig"));
        TargetResolver targets = TargetResolver.fromPack(pack.targets());
        // The bot started at (10, 64, 10) facing south: the trench runs along +z in the world.
        QuestCheck.Frame frame = QuestCheck.Frame.of(quest.run().arena(), new BlockPos(10, 64, 10), Direction.SOUTH);
        Set<BlockPos> dug = Set.of(new BlockPos(10, 64, 11), new BlockPos(10, 64, 12));
        // The frame maps local (1,1,0) and (2,1,0) to the two dug cells, so for a south-facing
        // start local x advances along world +z.
        assertEquals(dug, Set.of(frame.toWorld(new BlockPos(1, 1, 0)), frame.toWorld(new BlockPos(2, 1, 0))));
        EntityState bot = new EntityState(7L, ContentId.parse("telretra:miner"), new BlockPos(10, 64, 12), Direction.SOUTH);
        // Builds the gained items from an empty starting inventory and two dirt at the end.
        Map<ContentId, Integer> dirt = QuestCheck.gained(Map.of(), Map.of(ContentId.parse("minecraft:dirt"), 2));

        MissionReport met = QuestCheck.check(quest, targets, frame, pos -> BlockState.AIR, dug, bot, 16, dirt);
        // The failure list is the assertion message, so a miss shows what the report listed.
        assertTrue(met.succeeded(), met.failures().toString());
        MissionReport halfDug = QuestCheck.check(quest, targets, frame, pos -> BlockState.AIR,
                Set.of(new BlockPos(10, 64, 11)), bot, 16, dirt);
        assertFalse(halfDug.succeeded());
        // Full dig but nothing gained: the missing dirt alone makes it fail.
        assertFalse(QuestCheck.check(quest, targets, frame, pos -> BlockState.AIR, dug, bot, 16, Map.of()).succeeded());
    }
}

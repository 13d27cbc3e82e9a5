package telretra.common.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

import telretra.common.TelretraMod;
import telretra.common.content.BuiltinContent;
import telretra.common.i18n.ComponentMessages;
import telretra.common.net.ServerNet;
import telretra.common.persistence.PlayerSlots;
import telretra.common.progression.TelretraAdvancements;
import telretra.common.quest.Quests;
import telretra.compat.base.TelretraItem;
import telretra.compat.registry.ItemSettings;
import telretra.compat.registry.Registrar;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.content.model.Quest;
import telretra.content.model.Snippet;
import telretra.content.pack.ContentPack;

/**
 * The Code Scrolls: opening one teaches the player a snippet from the built-in
 * pack that they did not know yet, stored in the player's Code Library.
 */
public final class CodeScrolls {

    /** Tooltip line on the scroll item. */
    public static final String TOOLTIP_KEY = "ui.telretra.snippet.tooltip";
    /** Told when a scroll is opened and teaches something: {0}=the snippet title. */
    public static final String LEARNED_KEY = "ui.telretra.snippet.learned";
    /** Told when a scroll is opened but every snippet is already known. */
    public static final String ALL_KNOWN_KEY = "ui.telretra.snippet.all_known";

    /** The item. Stacks to 16, with UNCOMMON rarity. */
    public static final Item ITEM = Registrar.item("code_scroll",
            p -> new Scroll(p.rarity(Rarity.UNCOMMON)),
            ItemSettings.stacking(16));

    /**
     * Told when a scroll cannot be read because the player's Code Library is read-only.
     * The scroll is kept, not consumed.
     */
    public static final String UNREADABLE_KEY = "ui.telretra.snippet.data_unreadable";

    private CodeScrolls() {}

    /** Add a scroll pool to a loot table when its source has a chance configured. */
    public static void addLoot(String id, boolean builtin, Consumer<LootPool.Builder> pool) {
        // A null chance means this loot source has no scroll chance configured, so the table is
        // left without a scroll pool.
        Float chance = ScrollLoot.chance(id, builtin);
        if (chance == null) {
            return;
        }

        // One roll, gated by the random-chance condition, so a table drops at most one scroll per
        // roll with probability equal to the configured chance; for example 0.25 gives a scroll
        // about one time in four.
        pool.accept(LootPool.lootPool()
                .setRolls(ConstantValue.exactly(1))
                .when(LootItemRandomChanceCondition.randomChance(chance))
                .add(LootItem.lootTableItem(ITEM)));
    }

    /** The snippet ids this player has learned, as stored on their slot. */
    public static List<String> learned(ServerPlayer player) {
        return PlayerSlots.CODE_LIBRARY.get(player);
    }

    /** Tell the client its library. */
    static void sync(ServerPlayer player) {
        ServerNet.sendLibrarySync(player, learned(player));
    }

    /**
     * Teach the player one new snippet from a scroll; consume the scroll unless in Creative.
     *
     * <p>A read-only library is checked first, so nothing is granted or consumed when it
     * cannot be written.
     */
    private static InteractionResult learn(ServerPlayer player, Level level, ItemStack stack) {
        // Read-only library: tell, keep the scroll, grant nothing.
        if (PlayerSlots.CODE_LIBRARY.readOnly(player)) {
            Compat.tell(player, Texts.translatable(UNREADABLE_KEY));
            return InteractionResult.FAIL;
        }

        // Without the built-in pack there is nothing to teach; the scroll is kept and only a
        // warning is logged.
        Optional<ContentPack> pack = BuiltinContent.pack();
        if (pack.isEmpty()) {
            TelretraMod.LOGGER.warn("No built-in pack: a Code Scroll teaches nothing");
            return InteractionResult.FAIL;
        }

        List<String> known = learned(player);
        // The known ids go in as a set, so picking only has to test membership; an empty result
        // means every snippet in the pack is already learned.
        Optional<Snippet> taught = Snippet.pick(pack.get().snippets().values(), Set.copyOf(known), player.getRandom()::nextInt);
        if (taught.isEmpty()) {
            Compat.tell(player, Texts.translatable(ALL_KNOWN_KEY));
            // The quest event still fires when nothing new is learned, so opening a scroll counts
            // towards the quest either way; the scroll itself is not consumed on this path.
            Quests.event(player, Quest.Event.LEARN_CODE); // a scroll got opened — whatever it held
            return InteractionResult.FAIL;
        }

        Snippet snippet = taught.get();
        // The stored list is replaced rather than mutated: a fresh sorted copy is built and then
        // stored as an unmodifiable list.
        List<String> next = new ArrayList<>(known);
        next.add(snippet.id().toString());
        // Sorting keeps the stored order independent of the order snippets were learned in.
        next.sort(null); // stored in natural order
        PlayerSlots.CODE_LIBRARY.set(player, List.copyOf(next));
        // The client is synced after the slot is written, so it receives the list that now
        // includes the new id.
        sync(player);
        TelretraAdvancements.library(player, next);

        // In Creative (instabuild) the scroll is never used up.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        Compat.tell(player, Texts.translatable(LEARNED_KEY,
                ComponentMessages.forPlayer(player).literal(snippet.title(), Map.of())));
        level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5f, 1.5f);
        Quests.event(player, Quest.Event.LEARN_CODE);
        return InteractionResult.SUCCESS;
    }

    /** The carrier: opening it reads it. */
    private static final class Scroll extends TelretraItem {
        Scroll(Item.Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResult useInHand(Level level, Player player, InteractionHand hand) {
            // Only the server teaches; returning SUCCESS on the client lets the use go ahead there
            // without granting anything.
            if (!(player instanceof ServerPlayer server)) {
                // Client side: the server does the learning.
                return InteractionResult.SUCCESS;
            }
            return learn(server, level, player.getItemInHand(hand));
        }

        @Override
        public void tooltip(ItemStack stack, Consumer<Component> lines) {
            lines.accept(Texts.translatable(TOOLTIP_KEY)
                    .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GRAY)));
        }
    }
}

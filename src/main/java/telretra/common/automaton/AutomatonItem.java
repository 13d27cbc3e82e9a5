/*
 * Places an automaton entity against the clicked block face on the server. The body is either
 * fresh or rebuilt from a stored record when the held stack carries a stored-id marker. useOn
 * summons the body and, if a marker is present, restores its identity and state from
 * StoredAutomata. It then positions and checks the body and claims it for the player. Only after
 * the world accepts it does useOn remove the stored record, consume the item and fire the trigger,
 * log and quest events. Every refusal before addFreshEntity succeeds leaves both the stack and the
 * stored record untouched.
 */
package telretra.common.automaton;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraContent;
import telretra.common.arena.TelretraArena;
import telretra.common.persistence.Kept;
import telretra.common.playtest.PlaytestLog;
import telretra.common.quest.Quests;
import telretra.compat.base.TelretraItem;
import telretra.compat.data.DataIn;
import telretra.compat.stack.StackData;
import telretra.compat.text.Texts;
import telretra.compat.trigger.TelretraTrigger;
import telretra.compat.world.Compat;
import telretra.content.model.Quest;
import telretra.content.world.Direction;

/**
 * Right-click a block face to place an automaton there, restoring a stored one when the stack
 * carries a marker.
 */
public final class AutomatonItem extends TelretraItem {
  private static final String STORED_MISSING_KEY = "ui.telretra.bot.stored.missing";
  private static final String STORED_UNREADABLE_KEY = "ui.telretra.bot.stored.unreadable";

  /**
   * The entity type summoned on each use; it also decides whether a placement counts toward the
   * miner quest event.
   */
  private final EntityType<MinerEntity> type;

  public AutomatonItem(EntityType<MinerEntity> type, Item.Properties properties) {
    super(properties);
    this.type = type;
  }

  @Override
  public InteractionResult useOn(UseOnContext context) {
    // The client reports success without acting, and the server does all of the placement.
    if (context.getLevel().isClientSide()) {
      return InteractionResult.SUCCESS;
    }
    // A use without a server-side player, such as one where getPlayer is null, fails because the
    // body needs an owner to claim it.
    if (!(context.getLevel() instanceof ServerLevel level)
        || !(context.getPlayer() instanceof ServerPlayer player)) {
      return InteractionResult.FAIL;
    }
    // Automata cannot be placed by item inside the arena dimension.
    if (level.dimension().equals(TelretraArena.key())) {
      return InteractionResult.FAIL;
    }
    MinerEntity miner = Compat.summonFromItem(type, level);
    if (miner == null) {
      return InteractionResult.FAIL;
    }
    // The marker holds the stored record's UUID as text; a stack without it places a fresh body.
    DataIn data = StackData.in(context.getItemInHand());
    Optional<String> marker = data.getString("telretra_stored");
    UUID restore = null;
    StoredAutomata store = null;
    if (marker.isPresent()) {
      // A malformed marker parses to null and is reported to the player as missing rather than
      // thrown.
      restore = parse(marker.get());
      store = StoredAutomata.of(Objects.requireNonNull(level.getServer()));
      // A marker naming a missing, unreadable, or wrong-type record refuses without consuming
      // the item.
      Optional<Kept<StoredAutomata.Stored>> entry = restore == null ? Optional.empty() : store.get(restore);
      if (restore == null || entry.isEmpty()) {
        Compat.tell(player, Texts.translatable(STORED_MISSING_KEY));
        return InteractionResult.FAIL;
      }
      Optional<StoredAutomata.Stored> stored = entry.get().value();
      if (stored.isEmpty()) {
        Compat.tell(player, Texts.translatable(STORED_UNREADABLE_KEY));
        return InteractionResult.FAIL;
      }
      // Compared against the freshly summoned body's model type, so a record stored from another
      // kind of automaton cannot be loaded into this item's type.
      if (!stored.get().data().model().type().equals(miner.data().model().type())) {
        Compat.tell(player, Texts.translatable(STORED_MISSING_KEY));
        return InteractionResult.FAIL;
      }
      // The UUID is set before the state is restored so the body keeps its earlier identity; the
      // kit count defaults to 0 when the stack lacks it.
      miner.setUUID(restore);
      miner.restore(stored.get());
      miner.setInstalledKits(data.getByte("telretra_kits", (byte) 0));
    }
    // The body goes into the block next to the clicked face and faces back toward the player;
    // clicking while facing north gives a south-facing body.
    var placed = context.getClickedPos().relative(context.getClickedFace());
    miner.placeAt(placed, Direction.valueOf(context.getHorizontalDirection().getOpposite().name()));
    // Placement fails if the body would overlap blocks or the bounding box of any existing
    // automaton.
    if (!level.noCollision(miner) || !level.getEntitiesOfClass(MinerEntity.class, miner.getBoundingBox()).isEmpty()) {
      return InteractionResult.FAIL;
    }
    // Claimed before it is added, so the entity enters the world already owned.
    miner.claim(player.getUUID());
    if (!level.addFreshEntity(miner)) {
      return InteractionResult.FAIL;
    }
    // The stored record is deleted only once the restored body is in the world, so a failed add
    // keeps it redeemable.
    if (store != null && restore != null) {
      store.remove(restore);
    }
    TelretraTrigger.summoned(player, miner);
    // Players in creative (instabuild) mode keep the item.
    if (!player.getAbilities().instabuild) {
      context.getItemInHand().shrink(1);
    }
    PlaytestLog.global().sandbox(
        level.getGameTime(), player.getUUID(),
        restore != null ? "automaton_redeployed" : "automaton_placed");
    // Only miners advance the place-miner quest.
    if (type.equals(TelretraContent.MINER)) {
      Quests.event(player, Quest.Event.PLACE_MINER);
    }
    return InteractionResult.SUCCESS;
  }

  /** Parses the stored marker as a UUID, or null when it is not one. */
  private static @Nullable UUID parse(String marker) {
    // UUID.fromString throws IllegalArgumentException on malformed text, which is turned into null
    // here.
    try {
      return UUID.fromString(marker);
    } catch (IllegalArgumentException notAnId) {
      return null;
    }
  }
}

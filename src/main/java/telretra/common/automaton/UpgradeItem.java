/*
 * An item carrying one upgrade kind and tier, both fixed at construction, plus an item registry
 * key built from the mod's id and the given path. Its tooltip adds two gray lines: first the
 * kind's value line for this tier, then a shared usage hint.
 */
package telretra.common.automaton;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import telretra.common.TelretraMod;
import telretra.compat.base.TelretraItem;
import telretra.compat.text.Texts;

/**
 * One upgrade item: its kind and tier.
 */
public final class UpgradeItem extends TelretraItem {

    private static final String USE_KEY = "ui.telretra.bot.upgrade.use";

    private final ResourceKey<Item> key;
    private final Upgrade kind;
    private final int tier;

    public UpgradeItem(Item.Properties properties, String path,
            Upgrade kind, int tier) {
        super(properties);

        // The key depends on path alone, so two items built with the same path get equal keys.
        this.key = ResourceKey.create(Registries.ITEM,
            TelretraMod.id(path));
        this.kind = kind;
        this.tier = tier;
    }

    public ResourceKey<Item> key() {
        return key;
    }

    public Upgrade kind() {
        return kind;
    }

    public int tier() {
        return tier;
    }

    @Override
    public void tooltip(ItemStack stack,
            Consumer<Component> lines) {
        // Order matters for display: the value line comes before the hint.
        lines.accept(kind.line(tier)
            .withStyle(ChatFormatting.GRAY));

        lines.accept(Texts.translatable(USE_KEY)
            .withStyle(ChatFormatting.GRAY));
    }

}

// Plain stand-in for the host's Commands.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class Commands {
	private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

	/** The game's own commands the project's players reach: {@code /gamemode survival|creative}. */
	public Commands() {
		LiteralArgumentBuilder<CommandSourceStack> gamemode = literal("gamemode");
		for (String mode : List.of("survival", "creative")) gamemode.then(literal(mode).executes(context -> {
			ServerPlayer player = context.getSource().getPlayerOrException();
			// Only the instant-build ability is switched; the game's command sets the whole game
			// mode, which also changes flying, invulnerability and the rest.
			player.getAbilities().instabuild = mode.equals("creative");
			player.sendSystemMessage(Component.translatable("commands.gamemode.success.self", Component.translatable("gameMode." + mode)));
			return 1;
		}));
		dispatcher.register(gamemode);
	}

	public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
		return LiteralArgumentBuilder.literal(name);
	}

	public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
		return RequiredArgumentBuilder.argument(name, type);
	}

	public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }
}

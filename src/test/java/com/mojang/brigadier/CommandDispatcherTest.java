package com.mojang.brigadier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommandDispatcherTest {

    @Test
    void dispatchesTypedArgumentsToTheirExecutor() throws CommandSyntaxException {
        List<String> ran = new ArrayList<>();
        var dispatcher = new CommandDispatcher<String>();
        dispatcher.register(LiteralArgumentBuilder.<String>literal("telretra")
            .then(LiteralArgumentBuilder.<String>literal("stop").executes(c -> {
                ran.add("stop by " + c.getSource());
                return 1;
            }))
            .then(LiteralArgumentBuilder.<String>literal("start").then(RequiredArgumentBuilder.<String, String>argument("id", StringArgumentType.greedyString())
                .executes(c -> {
                    ran.add("start " + StringArgumentType.getString(c, "id"));
                    return 2;
                })))
            .then(LiteralArgumentBuilder.<String>literal("box").then(RequiredArgumentBuilder.<String, Integer>argument("miner", IntegerArgumentType.integer())
                .executes(c -> IntegerArgumentType.getInteger(c, "miner") * 10))));
        assertEquals(2, dispatcher.execute("telretra start act1:first mission", "ann"));
        assertEquals(1, dispatcher.execute("telretra stop", "ann"));
        assertEquals(70, dispatcher.execute("telretra box 7", "ann"));
        assertEquals(List.of("start act1:first mission", "stop by ann"), ran);
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("telretra box seven", "ann"));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("telretra", "ann"));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("telretra stop now", "ann"));
    }
}

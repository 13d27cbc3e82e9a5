/*
 * Checks that Texts.translatable resolves its key through the current Language, fills in arguments
 * by position, and keeps a style added afterwards.
 */
package telretra.compat.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.MutableComponent;

import org.junit.jupiter.api.Test;

class TextsTest {

    @Test
    void translatableTextResolvesWithItsArguments() {
        // The stack pattern swaps its arguments by position, and %% in the second pattern is a
        // literal percent sign.
        Language.inject(new Language(Map.of("ui.telretra.test.stack", "%2$s x %1$s", "ui.telretra.test.missing", "Missing %s: %s%%")));
        MutableComponent stack = Texts.translatable("ui.telretra.test.stack", Texts.literal("disk"), 3).withStyle(ChatFormatting.GRAY);
        // Argument 2 (3) comes first, then argument 1 (disk).
        assertEquals("3 x disk", stack.getString());
        assertEquals(ChatFormatting.GRAY.getColor(), stack.getStyle().getColor());
        // A styled component argument resolves to its own text: "3 x disk".
        assertEquals("Missing 3 x disk: 5%", Texts.translatable("ui.telretra.test.missing", stack, 5).getString());
        // An unknown key falls back to the key itself.
        assertEquals("ui.telretra.test.unknown!", Texts.translatable("ui.telretra.test.unknown").append("!").getString());
    }
}

package telretra.common.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * A suspended run: the ticks it had run and the input lines not yet read.
 */
public record RunData(long ticks, List<String> stdin) {

    public static final Codec<RunData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.fieldOf("ticks").forGetter(RunData::ticks),
            Codec.STRING.listOf().fieldOf("stdin").forGetter(RunData::stdin)).apply(i, RunData::new));

    public RunData {
        // List.copyOf detaches the list from the caller's and throws on a null line.
        stdin = List.copyOf(stdin);
    }
}

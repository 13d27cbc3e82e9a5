/*
 * Checks every registered payload type: its sample must map back to the same type, survive
 * encoding and decoding through a Netty buffer, and leave no bytes behind.
 */
package telretra.common.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

class PayloadsTest {

    @Test
    void everyPayloadRoundTripsThroughItsCodec() {
        for (PayloadType<?> type : Payloads.ALL) {
            Object sample = type.sample();
            assertSame(type, Payloads.of(sample), type.id().toString());
            ByteBuf buf = Unpooled.buffer();
            type.encodeAny(buf, sample);
            assertEquals(sample, type.decode(buf), type.id().toString());
            // Leftover bytes would mean the encoder writes more than the decoder reads.
            assertEquals(0, buf.readableBytes(), type.id() + " left bytes unread");
        }
        // Ids name the channels both sides register, so no two may share one.
        assertEquals(Payloads.ALL.size(), Payloads.ALL.stream().map(PayloadType::id).distinct().count());
        // An object no payload type claims, here an empty list, is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Payloads.of(List.of()));
    }
}

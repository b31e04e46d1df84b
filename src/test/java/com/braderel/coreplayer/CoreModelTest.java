/*
 * Checks two parts of the core's model without a running player: ChannelImp.parseJsonArray turning
 * a JSON array into channels keyed by their id, and Player.State's conversion to an int and back.
 */
package com.braderel.coreplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreModelTest {

    @Test
    public void parsedChannelsTellFreePaidAndUnpaid() {
        // Channel 1 has no paying flags, so it is Free; channel 2 pays but has no Paid flag, so it
        // is NotPurchased; channel 3 pays and is Paid, so it is Purchased.
        Map<Integer, ChannelImp> channels = ChannelImp.parseJsonArray("["
                + "{\"id\":1,\"Title\":\"Free\"},"
                + "{\"id\":2,\"Title\":\"Locked\",\"Paying\":true,\"PayTier\":2},"
                + "{\"id\":3,\"Title\":\"Bought\",\"Paying\":true,\"Paid\":true}]");
        assertEquals(3, channels.size());
        assertEquals(Channel.Status.Free, channels.get(1).getStatus());
        assertEquals(Channel.Status.NotPurchased, channels.get(2).getStatus());
        assertEquals(2, channels.get(2).getPayTier());
        assertEquals(Channel.Status.Purchased, channels.get(3).getStatus());
        // Input that is not JSON gives an empty map, not an exception.
        assertEquals(0, ChannelImp.parseJsonArray("not json").size());
    }

    @Test
    public void stateRoundTripsAndRefusesUnknownValues() {
        for (Player.State state : Player.State.values()) {
            assertEquals(state, Player.State.fromInt(Player.State.toInt(state)));
        }
        // fromInt must throw for 4, so no state maps to that value.
        assertThrows(IllegalArgumentException.class, () -> Player.State.fromInt(4));
    }
}

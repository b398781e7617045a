/*
 * Checks PlayerMetadata.Builder from both sides: each setter given a value just outside its range
 * throws IllegalArgumentException with an exact message, and values at or inside the bounds become
 * the string entries the built metadata holds, keyed by the names the SDK sends.
 */
package com.seldara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class PlayerMetadataTest {

    @Test
    public void theBuilderRefusesBadValuesWithTheirMessages() {
        PlayerMetadata.Builder builder = new PlayerMetadata.Builder();
        // Only the length matters here: 65,536 characters is one past the limit the message names.
        refused("Player ID can not be more than 65535 characters",
                () -> builder.id(new String(new char[65_536])));
        refused("Age must be between 0 and 99", () -> builder.age(100));
        refused("Level must be between 0 and 1,000,000,000", () -> builder.level(-1));
        refused("Rank must be between 0 and 1,000,000,000", () -> builder.placement(1_000_000_001L));
        refused("Value should be in a range between 0 and 99999.99", () -> builder.iapTotalUsd(100_000F));
        // Positions in the messages count from 1, so the null second argument is reported as
        // position 2.
        refused("Field on position 2 can not be null", () -> builder.customFields("a", null));
        refused("Field on position 1 can not be over 99 characters",
                () -> builder.customFields(new String(new char[100])));
    }

    @Test
    public void goodValuesBecomeTheEntriesSent() {
        Map<String, String> expected = new HashMap<>();
        expected.put("playerid", "p");
        expected.put("player_age", "0");
        expected.put("player_level", "1000000000");
        expected.put("player_gender", "female");
        expected.put("player_iap_total_usd", "12.5");
        expected.put("c1", "x");
        expected.put("c5", "y");
        expected.put("c2", "");
        expected.put("c3", "");
        expected.put("c4", "");
        // customFields fills c1 to c5 in order, keeps empty strings as empty entries and drops
        // "ignored", the sixth value; age 0 and level 1,000,000,000 show both bounds are
        // inclusive.
        assertEquals(expected, new PlayerMetadata.Builder().id("p").age(0).level(1_000_000_000)
                .gender(PlayerMetadata.Gender.FEMALE).iapTotalUsd(12.5F)
                .customFields("x", "", "", "", "y", "ignored").build().entries);
    }

    /**
     * assertThrows fails unless exactly this exception type is thrown, and the message is then
     * compared in full.
     */
    private static void refused(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, call).getMessage());
    }
}

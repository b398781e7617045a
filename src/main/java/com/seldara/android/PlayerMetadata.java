/*
 * Checks player attributes one setter at a time and stores each one as a string under a fixed key;
 * build() then wraps a copy of that map. Each Builder setter validates its argument, throws
 * IllegalArgumentException on a bad value, writes its key and returns the same Builder so that
 * calls chain. Calling a setter twice keeps only the last value. A Builder can be reused after
 * build(), because each build copies the map.
 */
package com.seldara.android;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PlayerMetadata {

    public enum Gender { MALE, FEMALE }

    /**
     * Read-only copy of the builder's map. Setters called on the same Builder after build() do not
     * show up here.
     */
    public final Map<String, String> entries;

    private PlayerMetadata(Map<String, String> entries) {
        this.entries = Collections.unmodifiableMap(new HashMap<>(entries));
    }

    public static final class Builder {

        /**
         * Upper bound on the player ID length in chars, checked only by id(): 65,535 chars pass
         * and 65,536 throw.
         */
        private static final int MAX_LENGTH = 65_535;

        private final Map<String, String> mEntries;

        public Builder() {
            mEntries = new HashMap<>();
        }

        @NonNull
        public Builder id(@NonNull String id) {
            // The explicit null check is needed because @NonNull is only a lint hint and does not
            // stop a null at runtime.
            if (id == null) {
                throw new IllegalArgumentException("Player ID can not be null");
            } else if (id.length() > MAX_LENGTH) {
                throw new IllegalArgumentException("Player ID can not be more than "
                        + MAX_LENGTH + " characters");
            }
            mEntries.put("playerid", id);
            return this;
        }

        @NonNull
        public Builder age(@IntRange(from = 0, to = 99) int age) {
            if (age < 0 || age > 99) {
                throw new IllegalArgumentException("Age must be between 0 and 99");
            }
            // Stored as decimal text, so age 42 becomes "42"; every value in the map is a String.
            mEntries.put("player_age", Integer.toString(age));
            return this;
        }

        @NonNull
        public Builder gender(@NonNull Gender gender) {
            if (gender == null) {
                throw new IllegalArgumentException("Gender can not be null");
            }
            // Maps the enum to lowercase text; the default branch can only be reached if a
            // constant is added to Gender without a case here.
            switch (gender) {
                case MALE:
                    mEntries.put("player_gender", "male");
                    break;
                case FEMALE:
                    mEntries.put("player_gender", "female");
                    break;
                default:
                    throw new IllegalStateException("Unknown gender");
            }
            return this;
        }

        @NonNull
        public Builder level(@IntRange(from = 0, to = 1_000_000_000) int level) {
            if (level < 0 || level > 1_000_000_000) {
                throw new IllegalArgumentException("Level must be between 0 and 1,000,000,000");
            }
            mEntries.put("player_level", Integer.toString(level));
            return this;
        }

        @NonNull
        public Builder placement(long placement) {
            // Takes a long but caps it at the same 1,000,000,000 as level, so values beyond int
            // range are rejected as well; the message calls this value a rank.
            if (placement < 0 || placement > 1_000_000_000) {
                throw new IllegalArgumentException("Rank must be between 0 and 1,000,000,000");
            }
            mEntries.put("placement", Long.toString(placement));
            return this;
        }

        @NonNull
        public Builder isPayer(boolean isPayer) {
            // Needs no check, since only "true" or "false" can be stored.
            mEntries.put("player_payer", Boolean.toString(isPayer));
            return this;
        }

        @NonNull
        public Builder iapTotalUsd(float iapTotalUsd) {
            if (iapTotalUsd < 0 || iapTotalUsd > 99_999.99F) {
                throw new IllegalArgumentException("Value should be in a range between 0 "
                        + "and 99999.99");
            }
            // Float.toString sets the stored text, so 12.5F becomes "12.5".
            mEntries.put("player_iap_total_usd", Float.toString(iapTotalUsd));
            return this;
        }

        @NonNull
        public Builder createdAt(@NonNull String createdAt) {
            if (createdAt == null) {
                throw new IllegalArgumentException("Timestamp can not be null");
            }
            // Only null is rejected; the text is stored as given, with no format or length check.
            mEntries.put("player_created_at", createdAt);
            return this;
        }

        public Builder customFields(@NonNull String... fields) {
            if (fields == null) {
                throw new IllegalArgumentException("Fields can not be null");
            }
            if (fields.length > 0) {
                // i starts at 1 so the keys read c1 to c5. Only the first five fields are used and
                // the rest are dropped without error: seven fields fill c1 to c5. An empty array
                // changes nothing.
                for (int i = 1; i <= 5 && i <= fields.length; i++) {
                    final String value = fields[i - 1];
                    // A bad field throws after the earlier positions were already written, so the
                    // Builder keeps those entries.
                    if (value == null) {
                        throw new IllegalArgumentException("Field on position " + i
                                + " can not be null");
                    } else if (value.length() > 99) {
                        throw new IllegalArgumentException("Field on position " + i
                                + " can not be over 99 characters");
                    }
                    mEntries.put("c" + i, value);
                }
            }
            return this;
        }

        @NonNull
        public PlayerMetadata build() {
            // Passes the live map; the constructor's copy is what keeps the result apart from
            // later Builder calls.
            return new PlayerMetadata(mEntries);
        }
    }
}

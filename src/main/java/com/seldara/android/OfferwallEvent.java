package com.seldara.android;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An event describing offerwall behavior, as delivered to an {@link OfferwallEventListener}.
 *
 * <p>Instances are immutable. Use {@link #getKind()} to branch, then the accessors relevant to
 * that kind:
 * <ul>
 *   <li>{@link Kind#REWARD_RECEIVED} - {@link #getAmount()}, {@link #getUser()},
 *       {@link #getSignature()}, {@link #getRewardRef()}, {@link #getCampaignId()},
 *       {@link #getSource()}</li>
 *   <li>{@link Kind#SESSION_FAILED} - {@link #getError()}, {@link #getHttpStatus()}</li>
 * </ul>
 */
@Keep
public final class OfferwallEvent {

    /** The category of offerwall activity this event represents. */
    public enum Kind {
        /** The session could not be created. */
        SESSION_FAILED,
        /** The Offerwall opened. */
        OFFERWALL_OPENED,
        /** The Offerwall closed. */
        OFFERWALL_CLOSED,
        /** A reward was granted. */
        REWARD_RECEIVED,
    }

    /**
     * Every field except kind stays null unless the factory for that kind sets it. The constructor
     * is private and the four factories are the only way in, so no event mixes reward and failure
     * data.
     */
    private final Kind kind;
    @Nullable private final SeldaRaError error;
    @Nullable private final Integer httpStatus;
    @Nullable private final Integer amount;
    @Nullable private final Long campaignId;
    @Nullable private final String user;
    @Nullable private final String signature;
    @Nullable private final String rewardRef;
    @Nullable private final String source;

    private OfferwallEvent(
            Kind kind,
            @Nullable SeldaRaError error,
            @Nullable Integer httpStatus,
            @Nullable Integer amount,
            @Nullable Long campaignId,
            @Nullable String user,
            @Nullable String signature,
            @Nullable String rewardRef,
            @Nullable String source) {
        this.kind = kind;
        this.error = error;
        this.httpStatus = httpStatus;
        this.amount = amount;
        this.campaignId = campaignId;
        this.user = user;
        this.signature = signature;
        this.rewardRef = rewardRef;
        this.source = source;
    }

    /** What happened. */
    @NonNull
    public Kind getKind() {
        return kind;
    }

    /** The error category, or {@code null} when not applicable to this kind. */
    @Nullable
    public SeldaRaError getError() {
        return error;
    }

    /** The raw HTTP status, or {@code null} when not applicable or unknown. */
    @Nullable
    public Integer getHttpStatus() {
        return httpStatus;
    }

    /** The reward amount (only for {@link Kind#REWARD_RECEIVED}). */
    @Nullable
    public Integer getAmount() {
        return amount;
    }

    /** The campaign id (only for {@link Kind#REWARD_RECEIVED}). */
    @Nullable
    public Long getCampaignId() {
        return campaignId;
    }

    /** The user (only for {@link Kind#REWARD_RECEIVED}). */
    @Nullable
    public String getUser() {
        return user;
    }

    /** The SeldaRa signature (only for {@link Kind#REWARD_RECEIVED}). */
    @Nullable
    public String getSignature() {
        return signature;
    }

    /** A short correlation digest (only for {@link Kind#REWARD_RECEIVED}). */
    @Nullable
    public String getRewardRef() {
        return rewardRef;
    }

    /** The reward source (only for {@link Kind#REWARD_RECEIVED}). */
    @Nullable
    public String getSource() {
        return source;
    }

    // --- Factory methods ---

    @NonNull
    public static OfferwallEvent sessionFailed(
            @NonNull SeldaRaError error, @Nullable Integer httpStatus) {
        // error is the only field this kind always sets; httpStatus is passed through as given and
        // may be null.
        return new OfferwallEvent(
                Kind.SESSION_FAILED, error, httpStatus, null, null, null, null, null, null);
    }

    /**
     * Opened and closed events carry nothing but their kind, so every accessor other than getKind
     * returns null for them.
     */
    @NonNull
    public static OfferwallEvent offerwallOpened() {
        return new OfferwallEvent(Kind.OFFERWALL_OPENED, null, null, null, null, null, null, null, null);
    }

    @NonNull
    public static OfferwallEvent offerwallClosed() {
        return new OfferwallEvent(Kind.OFFERWALL_CLOSED, null, null, null, null, null, null, null, null);
    }

    @NonNull
    public static OfferwallEvent rewardReceived(
            int amount,
            long campaignId,
            @NonNull String user,
            @NonNull String signature,
            @NonNull String rewardRef,
            @NonNull String source) {
        // The primitive amount and campaignId are boxed here, so for a reward event getAmount and
        // getCampaignId are never null.
        return new OfferwallEvent(
                Kind.REWARD_RECEIVED, null, null, amount, campaignId, user, signature, rewardRef, source);
    }

    @Override
    public String toString() {
        // Only non-null fields are appended, and user and signature never are, so a reward shows
        // up only through reward_ref. Example: an opened event prints
        // OfferwallEvent{OFFERWALL_OPENED}; a reward of 50 for campaign 7 prints
        // OfferwallEvent{REWARD_RECEIVED amount=50 campaign=7 source=... reward_ref=...}.
        StringBuilder sb = new StringBuilder("OfferwallEvent{").append(kind);
        if (amount != null) {
            sb.append(" amount=").append(amount);
        }
        if (campaignId != null) {
            sb.append(" campaign=").append(campaignId);
        }
        if (source != null) {
            sb.append(" source=").append(source);
        }
        if (rewardRef != null) {
            sb.append(" reward_ref=").append(rewardRef);
        }
        if (httpStatus != null) {
            sb.append(" http_status=").append(httpStatus);
        }
        if (error != null) {
            // The error is appended in its own string form, with no key in front.
            sb.append(' ').append(error);
        }
        return sb.append('}').toString();
    }
}

/*
 * Shows the closing card after an ad, choosing a card variant from the ad's end type and handling
 * click and close. createFor picks the subclass and stores the cached ad in the fragment
 * arguments, where every variant reads it back. A click records the click through RealGem, opens
 * the store page or tracking URL, then finishes the host activity. Closing only finishes the host
 * activity, which lets EndCardActivity report completion when it is destroyed. AppStore and
 * Unknown act as soon as the activity is created, without waiting for a click.
 */
package com.seldara.android.internal;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.seldara.android.R;
import com.seldara.android.internal.data.CachedNativeAd;
import com.seldara.android.internal.data.NativeAd;

import java.util.Locale;

public abstract class EndCardFragment extends Fragment {
    private static final String EXTRA_AD = "ad";

    /**
     * Click tracking for every variant goes through this shared RealGem singleton.
     */
    private final RealGem mSeldaRa = RealGem.get();

    @SuppressWarnings("ConstantConditions")
    public static EndCardFragment createFor(CachedNativeAd cachedNativeAd) {
        final EndCardFragment fragment;
        // The ad and its endType must be non-null, since a switch on a null enum throws; IMAGE and
        // NO_VIDEO share the image card, and any end type not listed falls to Unknown.
        switch (cachedNativeAd.ad.endType) {
            case APP_STORE:
                fragment = new AppStore();
                break;

            case IMAGE:
            case NO_VIDEO:
                fragment = new Image();
                break;

            case CUSTOM_CARD:
                fragment = new SeldaRaCard();
                break;

            default:
                fragment = new Unknown();
                break;
        }


        // The ad is kept in the arguments rather than a field because the framework restores
        // arguments when it recreates the fragment, while fields would be lost.
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_AD, cachedNativeAd);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Default layout, used by AppStore and Unknown, which do not override this method.
        return inflater.inflate(R.layout.com_seldara_fragment_ad_end_image, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only layouts that contain an exit button get a close handler; a missing button is
        // skipped rather than failing.
        final View closeButton = view.findViewById(R.id.exit_button);
        if (closeButton != null) {
            closeButton.setOnClickListener(__ -> {
                close();
            });
        }
    }

    /**
     * The click is logged before the view intent starts, and the host activity is finished last,
     * after the intent is already sent.
     */
    protected final void dispatchAdClicked() {
        final NativeAd nativeAd = getCachedAd().ad;

        mSeldaRa.trackAdClick(nativeAd);

        final Uri uri;
        // An empty or null appId means the ad points at its tracking URL; otherwise a Play Store
        // details link is built, e.g. appId com.example.game gives details?id=com.example.game.
        if (TextUtils.isEmpty(nativeAd.appId)) {
            //noinspection ConstantConditions
            uri = Uri.parse(nativeAd.trackingUrl);
        } else {
            uri = Uri.parse("https://play.google.com/store/apps/details?id=" + nativeAd.appId);
        }

        startActivity(new Intent(Intent.ACTION_VIEW, uri));
        close();
    }

    /**
     * Requires the fragment to be attached, since getActivity() returns null otherwise.
     */
    protected void close() {
        getActivity().finish();
    }

    /**
     * Only valid for fragments built by createFor, which is the only place the arguments are set.
     */
    protected final CachedNativeAd getCachedAd() {
        return getArguments().getParcelable(EXTRA_AD);
    }

    // fragment implementations start here

    public static final class Image extends EndCardFragment {

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.com_seldara_fragment_ad_end_image, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            final CachedNativeAd videoAd = getArguments().getParcelable(EXTRA_AD);

            final ImageView image = view.findViewById(R.id.image);
            image.setImageURI(Uri.fromFile(videoAd.imageFile));
            image.setOnClickListener(__ -> dispatchAdClicked());
        }
    }

    public static final class AppStore extends EndCardFragment {

        /**
         * Runs after the host activity exists, so getActivity() is set when dispatchAdClicked
         * finishes it.
         */
        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // this card doesn't show any UI we just open the url in the play store and close
            dispatchAdClicked();
        }
    }

    public static final class SeldaRaCard extends EndCardFragment {

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.com_seldara_fragment_ad_end_custom_card, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The review count is formatted with Locale.ENGLISH so it always uses ASCII digits,
            // e.g. 1234 gives "(1234)".
            final CachedNativeAd cachedAd = getCachedAd();

            ((ImageView) view.findViewById(R.id.image))
                    .setImageURI(Uri.fromFile(cachedAd.imageFile));

            ((ImageView) view.findViewById(R.id.icon))
                    .setImageURI(Uri.fromFile(cachedAd.iconFile));

            ((TextView) view.findViewById(R.id.title))
                    .setText(cachedAd.ad.name);

            ((TextView) view.findViewById(R.id.details))
                    .setText(cachedAd.ad.description);

            ((TextView) view.findViewById(R.id.reviews_count))
                    .setText(String.format(Locale.ENGLISH, "(%d)", cachedAd.ad.reviewCount));

            // The button label comes from the ad, and a tap follows the same click path as the
            // image card.
            final TextView downloadButton = view.findViewById(R.id.download_button);
            downloadButton.setText(cachedAd.ad.buttonText);
            downloadButton.setOnClickListener(__ -> dispatchAdClicked());
        }
    }

    public static final class Unknown extends EndCardFragment {
        /**
         * Closes from onActivityCreated, once the host activity is available to finish.
         */
        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // unknown end type; close the activity right away
            close();
        }
    }
}

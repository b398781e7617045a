/*
 * Base for the SDK's screens. On create it can pin the screen to the orientation reported by
 * RealGem.get(), but only when the config's lockOrientation flag is on; otherwise orientation is
 * left as declared. During inflation, each TextView routed through onCreateView gets one of two
 * typefaces loaded from the assets.
 */
package com.seldara.android.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

public abstract class SeldaRaActivity extends Activity {

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Config config = Config.get(this);
        if (config.lockOrientation) {
            // The SENSOR variants allow either rotation within landscape or within portrait; any
            // other orientation value leaves the request UNSPECIFIED.
            switch (RealGem.get().getOrientation()) {
                case LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
                case PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
                default:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
            }
        }
    }

    /**
     * Static, so each face is loaded once and shared by later activity instances.
     */
    private static Typeface NUNITO_SANS_REGULAR;
    private static Typeface NUNITO_SANS_BOLD;

    @Override
    public View onCreateView(View parent,
                             String name,
                             Context context,
                             AttributeSet attrs) {
        View view = super.onCreateView(parent, name, context, attrs);
        if (view == null) {
            // Activity makes fragments only; the widgets are made here so that TextViews get
            // their face.
            try {
                // Names without a dot are looked up under android.widget., so TextView becomes
                // android.widget.TextView; full class names get no prefix.
                view = getLayoutInflater()
                        .createView(name, name.contains(".") ? null : "android.widget.", attrs);
            } catch (ClassNotFoundException | InflateException e) {
                // not a widget: the inflater finds it
            }
        }

        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            final Typeface typeface = textView.getTypeface();

            // The bold flag of the current face picks which of the two faces replaces it; no face
            // is the plain default.
            if (typeface != null && typeface.isBold()) {
                textView.setTypeface(getNunitoSansBold());
            } else {
                textView.setTypeface(getNunitoSansRegular());
            }
        }

        return view;
    }

    /**
     * Loaded on first request and then kept in the static field for later calls.
     */
    private Typeface getNunitoSansRegular() {
        if (NUNITO_SANS_REGULAR == null) {
            NUNITO_SANS_REGULAR = Typeface
                    .createFromAsset(getAssets(), "nunito_sans_regular.ttf");
        }

        return NUNITO_SANS_REGULAR;
    }

    private Typeface getNunitoSansBold() {
        if (NUNITO_SANS_BOLD == null) {
            NUNITO_SANS_BOLD = Typeface
                    .createFromAsset(getAssets(), "nunito_sans_bold.ttf");
        }

        return NUNITO_SANS_BOLD;
    }
}

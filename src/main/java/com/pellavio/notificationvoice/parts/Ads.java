/*
 * Builds and manages an adaptive banner ad and a donate button inside an activity's layout. The
 * constructor looks up the three containers, wires the donate button to activity.buy, creates the
 * banner sized to the screen width and sets visibility from the donated flag; it does not request
 * an ad. Ads are requested later through show(true) or initAds(npa). resume, pause and destroy
 * forward lifecycle calls to the banner and do nothing when no banner was built. The static
 * showPrivatePolicy dialog records the user's consent choice into Prefs.
 */
package com.pellavio.notificationvoice.parts;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.pellavio.notificationvoice.R;
import com.pellavio.notificationvoice.activities.AppActivity;

public class Ads {

    /**
     * Container the banner view is added to.
     */
    private LinearLayout adLayout;
    private LinearLayout buyButton;
    private LinearLayout adWrp;
    /**
     * Stays null when the ad or donate container is missing, which turns every later banner call
     * into a no-op.
     */
    private AdView adView = null;
    private static final boolean SHOW_PP_ON_START = false;

    public Ads(final AppActivity activity, final Prefs prefs) {
        boolean showAds = !prefs.isAdsDisabled();
        adLayout = activity.findViewById(R.id.ad);
        buyButton = activity.findViewById(R.id.donate);
        adWrp = activity.findViewById(R.id.adwrp);

        // Returning here leaves adView null, so show, initAds, resume, pause and destroy all skip
        // the banner.
        if (adLayout == null) return;
        if (buyButton == null) return;

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.buy();
            }
        });

        // Any exception while building or attaching the banner is caught below: the donate button
        // is hidden and the error is logged.
        try {
            adView = new AdView(activity);

            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdSize(getAdSize(activity));

            // The banner is attached even when ads are off; only the visibility switches below
            // decide whether it can be seen.
            adLayout.addView(adView);
            if (showAds) {
                adWrp.setVisibility(LinearLayout.VISIBLE);
                buyButton.setVisibility(LinearLayout.VISIBLE);
                adLayout.setVisibility(LinearLayout.VISIBLE);
            } else {
                adWrp.setVisibility(LinearLayout.GONE);
                buyButton.setVisibility(LinearLayout.GONE);
                adLayout.setVisibility(LinearLayout.GONE);
            }
        } catch (Exception ex) {
            buyButton.setVisibility(LinearLayout.GONE);
            Log.e("ADMOB", ex.toString());
        }

    }

    public void destroy() {
        if (adView != null) adView.destroy();
    }


    /**
     * Toggles all three containers together. Only show(true) requests a new ad.
     */
    public void show(boolean show) {
        if (buyButton != null) buyButton.setVisibility(show ? LinearLayout.VISIBLE : LinearLayout.GONE);
        if (adLayout != null) adLayout.setVisibility(show ? LinearLayout.VISIBLE : LinearLayout.GONE);
        if (adWrp != null)
            adWrp.setVisibility(show ? LinearLayout.VISIBLE : LinearLayout.GONE);

        // This request has no extras attached, unlike the one built in initAds.
        if (show && adView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

    }

    /**
     * With showOffer, shows a non-cancelable consent dialog, but only until a choice has been
     * stored; either button sets pp and saves. Agree stores npa false, and not agree stores npa
     * true. Without showOffer, it always shows a cancelable read-only view with a close button.
     */
    public static void showPrivatePolicy(Context context, final Prefs prefs, boolean showOffer) {

        // Once the consent question has been answered, the offer form is skipped; the read-only
        // form ignores pp.
        if (prefs.pp && showOffer) return;

        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        // Blocking cancel in offer mode forces a button press, so pp is always stored once the
        // dialog closes.
        adb.setCancelable(!showOffer);
        WebView wv = new WebView(context);
        // Loads the policy page from the app's bundled assets.
        wv.loadUrl("file:///android_asset/privacy_policy.html");
        adb.setView(wv);


        if (showOffer) {
            adb.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    prefs.pp = true;
                    prefs.npa = false;
                    prefs.save();
                }
            });
            adb.setNegativeButton(R.string.not_agree, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    prefs.pp = true;
                    prefs.npa = true;
                    prefs.save();
                }
            });
        } else {
            adb.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }
        adb.show();
    }

    public void resume() {
        if (adView != null) adView.resume();
    }

    public void pause() {
        if (adView != null) adView.pause();
    }

    /**
     * Loads a banner only if one was built; npa decides whether the npa extra is attached.
     */
    public void initAds(boolean npa) {
        if (adView != null) {
            AdRequest.Builder reqBuilder = new AdRequest.Builder();
            if (npa) {
                // request non-personalized ads
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                reqBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            AdRequest adRequest = reqBuilder.build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Converts the screen width from pixels to dp, then asks the ads library for an anchored
     * adaptive size for the current orientation. For example, 1080 px at density 2.625 gives 411
     * dp, because the cast truncates 411.43.
     */
    private AdSize getAdSize(AppActivity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

}

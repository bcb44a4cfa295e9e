// Stand-in for the mobile ads SDK, which no registry here serves: a banner size in dp. No ad
// network is reached.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private static final int MIN_HEIGHT = 50;
    private static final int MAX_HEIGHT = 90;

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A banner as wide as given, about 15% of that high, between 50 and 90 dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, width * 15 / 100)));
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}

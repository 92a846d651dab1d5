package com.google.android.gms.ads;

/**
 * Stand-in for the ad service, which is not rebuilt here: the callbacks an ad reports to.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

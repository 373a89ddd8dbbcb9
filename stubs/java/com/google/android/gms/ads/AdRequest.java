// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): not Google's library.
// An ad request carries nothing the stand-in ad service needs.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {}

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

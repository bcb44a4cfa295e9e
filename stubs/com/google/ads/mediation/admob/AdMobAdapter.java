// Stand-in for the mobile ads SDK, which no registry here serves: the mediation adapter class that
// keys a request's network extras. No ad network is reached.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}

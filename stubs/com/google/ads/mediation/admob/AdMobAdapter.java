// Stand-in for the AdMob mediation adapter: only names the network-extras key.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {}

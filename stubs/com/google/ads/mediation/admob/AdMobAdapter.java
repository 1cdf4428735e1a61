/* Stand-in for AdMob's adapter class, named with extras in a request (ad services are not rebuilt here). */
package com.google.ads.mediation.admob;

public class AdMobAdapter {}

/* Stand-in for Appnext's BannerAdRequest (ad services are not rebuilt here). */
package com.appnext.banners;

public class BannerAdRequest {}

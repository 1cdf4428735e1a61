/* Stand-in for Appnext's BannerSize (ad services are not rebuilt here). */
package com.appnext.banners;

public enum BannerSize { BANNER, LARGE_BANNER, MEDIUM_RECTANGLE }

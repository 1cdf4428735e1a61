/*
 * Loads one ad into a given ViewGroup from whichever network a JSON config names, and keeps every
 * ad object it creates so they can all be released together. configure reads the provider name and
 * the id string, and loadAd does nothing until both are present. In loadAd a type index from 0 to
 * 3 picks the layout or size for that network. Each load replaces the container's content with the
 * ad view and reports the outcome through the optional AdCallback, while destroy tears down
 * everything loaded so far.
 */
package com.tortania.memorycleaner;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.appnext.core.AppnextError;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AdManager {
  private final Activity activity;
  /**
   * Indexed by type - 2, so type 2 gives HEIGHT_300 and type 3 gives HEIGHT_400.
   */
  private final NativeAdView.Type[] nativeTypes = {
      NativeAdView.Type.HEIGHT_300, NativeAdView.Type.HEIGHT_400
  };
  /**
   * Indexed directly by type, so only types 0 and 1 reach this array.
   */
  private final NativeBannerAdView.Type[] bannerTypes = {NativeBannerAdView.Type.HEIGHT_100, NativeBannerAdView.Type.HEIGHT_120};
  /**
   * Indexed directly by type for AdMob, so type must be 0 to 3 or the lookup throws
   * ArrayIndexOutOfBoundsException.
   */
  private final AdSize[] admobSizes = new AdSize[]{AdSize.BANNER, AdSize.SMART_BANNER, AdSize.LARGE_BANNER, AdSize.MEDIUM_RECTANGLE};
  /**
   * Indexed directly by type for Appnext, with the same 0 to 3 range as admobSizes.
   */
  private final BannerSize[] bannerSizes = new BannerSize[]{BannerSize.BANNER, BannerSize.LARGE_BANNER, BannerSize.LARGE_BANNER, BannerSize.MEDIUM_RECTANGLE};
  /**
   * For "facebook" this holds space-separated ids, the first for banner types and the second for
   * native types; for "admob" and "appnext" the whole string is used as one id.
   */
  private String adIds;
  private String adProvider;
  private AdCallback callback = null;
  /**
   * Every loaded ad is appended to one of these lists and removed only by destroy, so repeated
   * loads make them grow.
   */
  private List<NativeAd> nativeAds = new ArrayList<>();
  private List<NativeBannerAd> nativeBannerAds = new ArrayList<>();
  private List<AdView> admobViews = new ArrayList<>();
  private List<BannerView> bannerViews = new ArrayList<>();
  private boolean configured = false;

  public AdManager(Activity activity){
    this.activity = activity;
  }

  //types 0 and 1 are native banner layouts, 2 and 3 are native ad layouts
  private Object getAdType(int type){
    // Returns Object so one helper serves both enum types, and each caller casts to the type its
    // branch expects; for example, type 3 yields nativeTypes[1], which is HEIGHT_400.
    return type < 2 ? bannerTypes[type] : nativeTypes[type - 2];
  }

  /**
   * Returns this so it can be chained with configure.
   */
  public AdManager setCallback(AdCallback callback){
    this.callback = callback;
    return this;
  }

  /**
   * configured ends true only when both keys are read; a missing key leaves that field null, which
   * makes loadAd return early.
   */
  public AdManager configure(JSONObject object){
    configured = true;
    try {
      adProvider = object.getString("natives");
    } catch (Exception e){
      e.printStackTrace();
      adProvider = null;
      configured = false;
    }
    try {
      adIds = object.getString("nativeIds");
    } catch (Exception e){
      e.printStackTrace();
      adIds = null;
      configured = false;
    }
    return this;
  }

  /**
   * Requires a container and both config values; a provider name outside the three cases matches
   * no case, so nothing loads and no callback fires.
   */
  public void loadAd(final ViewGroup container, final int type) {
    if(container == null || adIds == null || adIds.isEmpty() || adProvider == null){
      return;
    }

    // Null was rejected above, so switching on the string cannot throw.
    switch (adProvider){
      case "facebook":
        if(type < 2){
          // Keeps "0" when the token is missing; for example, with adIds "abc" this banner path
          // gets "abc", but the native path below asks for index 1 and falls back to "0".
          String facebookId = "0";
          try{
            facebookId = adIds.split(" ")[0];
          } catch (Exception ignored){}
          NativeBannerAd nativeBannerAd = new NativeBannerAd(activity, facebookId);
          //add a listener
          nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override public void onMediaDownloaded(Ad ad) {}

            @Override
            public void onError(Ad ad, AdError adError) {
              if(callback != null)
                callback.onAdFailed();
            }

            @Override public void onAdLoaded(Ad ad) {
              try {
                // The container is cleared only once the ad arrives, so earlier content stays
                // visible until then; a render failure is only logged, and onAdLoaded is still
                // reported.
                container.removeAllViews();
                container.addView(NativeBannerAdView.render(activity, (NativeBannerAd) ad, (NativeBannerAdView.Type) getAdType(type)));
              } catch (Exception e) {
                e.printStackTrace();
              }
              if(callback != null)
                callback.onAdLoaded();
            }

            @Override public void onAdClicked(Ad ad) {}

            @Override public void onLoggingImpression(Ad ad) {}
          });
          //start load
          nativeBannerAd.loadAd();
          //add to list
          nativeBannerAds.add(nativeBannerAd);
        } else {
          String facebookId = "0";
          try{
            facebookId = adIds.split(" ")[1];
          } catch (Exception ignored){}
          NativeAd nativeAd = new NativeAd(activity, facebookId);
          //add a listener
          nativeAd.setAdListener(new NativeAdListener() {
            @Override public void onMediaDownloaded(Ad ad) {}

            @Override
            public void onError(Ad ad, AdError adError) {
              if(callback != null)
                callback.onAdFailed();
            }

            @Override public void onAdLoaded(Ad ad) {
              try {
                container.removeAllViews();
                container.addView(NativeAdView.render(activity, (NativeAd) ad, (NativeAdView.Type) getAdType(type)));
              } catch (Exception e) {
                e.printStackTrace();
              }
              if(callback != null)
                callback.onAdLoaded();
            }

            @Override public void onAdClicked(Ad ad) {}

            @Override public void onLoggingImpression(Ad ad) {}
          });
          //start load
          nativeAd.loadAd();
          //add to list
          nativeAds.add(nativeAd);
        }
        break;
      case "admob":
        AdView adView = new AdView(activity);
        // Type maps straight to a size: 0 is BANNER, 1 is SMART_BANNER, 2 is LARGE_BANNER and 3 is
        // MEDIUM_RECTANGLE.
        adView.setAdSize(admobSizes[type]);
        adView.setAdUnitId(adIds); //admob natives
        adView.setAdListener(new AdListener() {
          @Override
          public void onAdLoaded() {
            if(callback != null)
              callback.onAdLoaded();
          }

          @Override
          public void onAdFailedToLoad(int i) {
            if(callback != null)
              callback.onAdFailed();
          }

          @Override
          public void onAdLeftApplication() {
          }
        });
        // The view is placed in the container before the request is sent, so it occupies the space
        // while loading.
        try {
          container.removeAllViews();
          container.addView(adView);
        } catch (Exception e) {
          e.printStackTrace();
        }
        AdRequest request;
        // Only when AdsManager reports neither consent nor personalized ads is the "npa" extra
        // attached, which requests non-personalized ads.
        if(!AdsManager.isConsentGiven() && !AdsManager.isPersonalizedAds()){
          //request non-personalized ads
          Bundle extras = new Bundle();
          extras.putString("npa", "1");
          request = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
          request = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        }
        adView.loadAd(request);
        // Tracked so destroy can release it.
        admobViews.add(adView);
        break;
      case "appnext":
        BannerView bannerView = new BannerView(activity);
        bannerView.setPlacementId(adIds); //appnext natives
        bannerView.setBannerSize(bannerSizes[type]);
        bannerView.setBannerListener(new BannerListener() {
          @Override
          public void onError(AppnextError appnextError) {
            super.onError(appnextError);
            if(callback != null)
              callback.onAdFailed();
          }

          @Override
          public void onAdLoaded(String s) {
            super.onAdLoaded(s);
            if(callback != null)
              callback.onAdLoaded();
          }

          @Override
          public void adImpression() {
            super.adImpression();
          }

          @Override
          public void onAdClicked() {
            super.onAdClicked();
          }
        });
        // As with AdMob, the banner view replaces the container's content before the load starts.
        try {
          container.removeAllViews();
          container.addView(bannerView);
        } catch (Exception e) {
          e.printStackTrace();
        }
        bannerView.loadAd(new BannerAdRequest());
        bannerViews.add(bannerView);
        break;
    }
  }

  /**
   * Each destroy call is wrapped on its own, so one failure does not stop the rest; the lists are
   * cleared afterwards so a second call releases nothing twice.
   */
  public void destroy(){
    for(NativeAd ad : nativeAds){
      try{
        ad.destroy();
      } catch (Exception ignored){}
    }
    nativeAds.clear();
    for(NativeBannerAd ad : nativeBannerAds){
      try{
        ad.destroy();
      } catch (Exception ignored){}
    }
    nativeBannerAds.clear();
    for(AdView view : admobViews){
      try{
        view.destroy();
      } catch (Exception ignored){}
    }
    admobViews.clear();
    for(BannerView view : bannerViews){
      try{
        view.destroy();
      } catch (Exception ignored){}
    }
    bannerViews.clear();
  }

  /**
   * Each callback is invoked from the network's listener for that load.
   */
  public interface AdCallback {
    void onAdLoaded();
    void onAdFailed();
  }
}

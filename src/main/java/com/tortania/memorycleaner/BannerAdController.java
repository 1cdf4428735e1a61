/*
 * Fills a container with one banner, trying an ordered list of ad networks and moving to the next
 * entry whenever one reports failure. configure splits the "banners" and "bannerIds" strings into
 * parallel arrays and builds an optional cross-promotion from the "cross" object. loadCurrent then
 * shows the inline cross promo and starts loading the entry at currentIndex. Each network's
 * listener either reports success to the BannerCallback or calls loadNext, which advances
 * currentIndex until the list runs out. The cross promo downloads its image in an AsyncTask and
 * reports through the same callback interface.
 */
package com.tortania.memorycleaner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.appbrain.AppBrain;
import com.appbrain.AppBrainBanner;
import com.appbrain.BannerListener;
import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.appnext.core.AppnextError;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.startapp.android.publish.ads.banner.Banner;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class BannerAdController {

	private final Activity activity;
	/**
	 * Index into banners and bannerIds of the network being tried. It only ever increases, so a
	 * controller walks its list once.
	 */
	private int currentIndex = 0;
	private ViewGroup container = null;
	/**
	 * banners and bannerIds are parallel arrays: banners[i] names a network and bannerIds[i] is
	 * its id. loadCurrent refuses to load if either is null or if their lengths differ.
	 */
	private String[] banners = null;
	private String[] bannerIds = null;

	/**
	 * The ad object most recently added to the container, set as soon as its load is requested.
	 * pause, resume and destroy act on the per-network fields below instead.
	 */
	private Object currentAd = null;
	private CrossPromo crossPromo = null;
	/**
	 * A separate container where the always-shown cross-promo image is placed, apart from the
	 * banner container.
	 */
	private ViewGroup crossContainer = null;
	private BannerCallback listener = null;
	private com.google.android.gms.ads.AdView adMobView = null;
	private BannerView appNextView = null;
	private AdLayout amazonLayout = null;
	private AdView facebookView = null;
	private MoPubView moPubView = null;

	/**
	 * Implemented by callers, and also used inside CrossPromo to report whether its image
	 * downloaded.
	 */
	public interface BannerCallback {
		void onLoaded();
		void onFailed();
	}

	public BannerAdController(Activity context, ViewGroup container, ViewGroup crossContainer) {
		this.activity = context;
		this.container = container;
		this.crossContainer = crossContainer;
	}

	public void setListener(BannerCallback listener) {
		this.listener = listener;
	}

	public BannerAdController configure(JSONObject config) {
		// The separator defaults to one space. For example, "admob facebook cross" with ids "a b
		// c" gives three entries. A failed read leaves that array null, which makes loadCurrent
		// report failure.
		String split = " ";
		try {
			split = config.getString("split");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			banners = config.getString("banners").split(split);
		} catch (Exception e) {
			e.printStackTrace();
			banners = null;
		}
		try {
			bannerIds = config.getString("bannerIds").split(split);
		} catch (Exception e) {
			e.printStackTrace();
			bannerIds = null;
		}
		try {
			// If "cross" is missing, crossPromo stays null and every "cross" entry is skipped.
			JSONObject cross = config.getJSONObject("cross");
			crossPromo = new CrossPromo(activity, crossContainer);
			crossPromo.load(cross);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	// Falls back to the next configured network; reports failure once the list is exhausted.
	private void loadNext() {
		// With three entries, failures at indexes 0, 1 and 2 move currentIndex to 3, which equals
		// the length and fires onFailed once. Any later call sees a larger index and does nothing.
		this.currentIndex ++;
		if (currentIndex < banners.length) {
			loadCurrent();
		} else if (currentIndex == banners.length) {
			if (listener != null) {
				listener.onFailed();
			}
		}
	}

	public void loadCurrent() {
		// The inline cross promo is shown before the checks, so it can appear even when no banner
		// network is configured.
		showCrossPromo();
		if (banners == null || bannerIds == null || banners.length != bannerIds.length || currentIndex >= banners.length) {
			if (listener != null) {
				listener.onFailed();
			}
			return;
		}
		try {
			container.removeAllViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadBanner(banners[currentIndex], bannerIds[currentIndex]);
	}

	private void showCrossPromo() {
		if (crossPromo != null) {
			crossPromo.showInline();
		}
	}

	private void loadBanner(String type, String bannerId) {
		try {
			container.removeAllViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Each case adds its view, hooks success to the listener and failure to loadNext, then
		// requests an ad.
		switch (type) {
			case "admob":
				adMobView = new com.google.android.gms.ads.AdView(activity);
				adMobView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
				adMobView.setAdUnitId(bannerId);
				adMobView.setAdListener(new com.google.android.gms.ads.AdListener() {

					@Override
					public void onAdFailedToLoad(int i) {
						loadNext();
					}

					@Override
					public void onAdLoaded() {
						if (listener != null) {
							listener.onLoaded();
						}
					}

					@Override
					public void onAdLeftApplication() {

					}
				});
				container.addView(adMobView);
				AdRequest request;
				// Without consent or the personalizedAds override, the "npa"="1" extra asks AdMob
				// for non-personalized ads.
				if (AdsManager.isConsentGiven() || AdsManager.isPersonalizedAds()) {
					request = new AdRequest.Builder()
							.addTestDevice("YOUR_TEST_DEVICE_ID")
							.build();
				} else {
					// Request non-personalized ads
					Bundle extras = new Bundle();
					extras.putString("npa", "1");
					request = new AdRequest.Builder()
							.addTestDevice("YOUR_TEST_DEVICE_ID")
							.addNetworkExtrasBundle(AdMobAdapter.class, extras)
							.build();
				}
				adMobView.loadAd(request);
				currentAd = adMobView;
				break;
			case "mopub":
				moPubView = new MoPubView(activity);
				container.addView(moPubView);
				moPubView.setAdUnitId(bannerId);
				moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
					@Override
					public void onBannerLoaded(MoPubView banner) {
						if (listener != null) {
							listener.onLoaded();
						}
					}

					@Override
					public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
						loadNext();
					}

					@Override
					public void onBannerClicked(MoPubView banner) {

					}

					@Override
					public void onBannerExpanded(MoPubView banner) {

					}

					@Override
					public void onBannerCollapsed(MoPubView banner) {

					}
				});
				moPubView.loadAd();
				currentAd = moPubView;
				break;
			case "amazon":
				// The Amazon app key is set from this entry's id each time this case runs. A
				// failure is only logged, and the banner is still requested.
				try {
					AdRegistration.setAppKey(bannerId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				amazonLayout = new AdLayout(activity, com.amazon.device.ads.AdSize.SIZE_320x50);
				amazonLayout.setListener(new com.amazon.device.ads.AdListener() {
					@Override
					public void onAdLoaded(com.amazon.device.ads.Ad ad, AdProperties adProperties) {
						if (listener != null) {
							listener.onLoaded();
						}
					}

					@Override
					public void onAdFailedToLoad(com.amazon.device.ads.Ad ad, com.amazon.device.ads.AdError error) {
						loadNext();
					}

					@Override
					public void onAdExpanded(com.amazon.device.ads.Ad ad) {

					}

					@Override
					public void onAdCollapsed(com.amazon.device.ads.Ad ad) {

					}

					@Override
					public void onAdDismissed(com.amazon.device.ads.Ad ad) {

					}
				});
				container.addView(amazonLayout);
				AdTargetingOptions adOptions = new AdTargetingOptions();
				adOptions.enableGeoLocation(true);
				amazonLayout.loadAd(adOptions);
				currentAd = amazonLayout;
				break;
			case "facebook":
				facebookView = new AdView(activity, bannerId,
						AdSize.BANNER_HEIGHT_50);
				container.addView(facebookView);
				facebookView.setAdListener(new AdListener() {
					@Override
					public void onError(Ad ad, AdError adError) {
						loadNext();
					}

					@Override
					public void onAdLoaded(Ad ad) {
						if (listener != null) {
							listener.onLoaded();
						}
					}

					@Override
					public void onAdClicked(Ad ad) {

					}

					@Override
					public void onLoggingImpression(Ad ad) {

					}
				});
				facebookView.loadAd();
				currentAd = facebookView;
				break;
			case "appnext":
				appNextView = new BannerView(activity);
				appNextView.setPlacementId(bannerId);
				appNextView.setBannerSize(BannerSize.BANNER);
				appNextView.setBannerListener(new com.appnext.banners.BannerListener() {
					@Override
					public void onError(AppnextError appnextError) {
						// Unlike most networks here, an Appnext error calls onFailed directly
						// instead of trying the next entry.
						super.onError(appnextError);
						if (listener != null) {
							listener.onFailed();
						}
					}

					@Override
					public void onAdLoaded(String bannerID) {
						super.onAdLoaded(bannerID);
						if (listener != null) {
							listener.onLoaded();
						}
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
				container.addView(appNextView);
				appNextView.loadAd(new BannerAdRequest());
				currentAd = appNextView;
				break;
			case "appbrain":
				try {
					AppBrain.init(activity);
				} catch (Exception e) {
					e.printStackTrace();
				}
				AppBrainBanner appBrainBanner = new AppBrainBanner(activity);
				appBrainBanner.setBannerListener(new BannerListener() {
					@Override
					public void onClick() {

					}

					@Override
					public void onAdRequestDone(boolean adShown) {
						// adShown false counts as a failure and moves to the next network.
						if (adShown && listener != null) {
							listener.onLoaded();
						}
						if (!adShown) {
							loadNext();
						}
					}

				});
				container.addView(appBrainBanner);
				appBrainBanner.requestAd();
				currentAd = appBrainBanner;
				break;
			case "startapp":
				// A StartApp entry is skipped unless AdsManager started the StartApp SDK.
				if(!AdsManager.isStartAppEnabled()) {
					loadNext();
					break;
				}
				Banner banner =	new Banner(activity, new com.startapp.android.publish.ads.banner.BannerListener() {
					@Override
					public void onReceiveAd(View view) {
						if (listener != null) {
							listener.onLoaded();
						}
					}

					@Override
					public void onFailedToReceiveAd(View view) {
						loadNext();
					}

					@Override
					public void onClick(View view) {
					}
				});
				ViewGroup.LayoutParams bannerParameters =
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
				// If the banner view cannot be added, the entry counts as failed.
				try {
					container.addView(banner, bannerParameters);
					currentAd = banner;
				} catch (Exception e) {
					e.printStackTrace();
					loadNext();
				}
				break;
			case "cross":
				if (crossPromo != null) {
					System.out.println("Cross prob: " + crossPromo.getProbability());
					// Unless this is the last entry, the cross promo is only shown with the configured probability
					if (currentIndex < (banners.length - 1) && ((new Random()).nextInt(100) >= crossPromo.getProbability())) {
						// For example, with prob 30, draws of 30 to 99 (70 of the 100 values) land
						// here and skip to the next network.
						loadNext();
						break;
					}
					// The callback adds the image to the banner container only after it has
					// loaded. A failed download falls through to the next entry.
					crossPromo.setListener(new BannerAdController.BannerCallback() {
						@Override
						public void onLoaded() {
							container.addView(crossPromo.getInlineView());
							if (listener != null) {
								listener.onLoaded();
							}
						}

						@Override
						public void onFailed() {
							loadNext();
						}
					});
					crossPromo.buildFallback();
				} else {
					loadNext();
				}
				break;
			default:
				// An unknown network name clears currentAd and moves on.
				currentAd = null;
				loadNext();
				break;
		}
	}

	/**
	 * Holds one localized image and link pair from the "cross" config. It shows the pair once in
	 * crossContainer when "always" is true, and can also load it as a banner in the fallback
	 * chain.
	 */
	private class CrossPromo {
		private final Activity activity;
		private String imageUrl = null;
		private String linkUrl = null;
		private BannerImageView inlineView = null;
		private JSONObject config = null;
		private BannerAdController.BannerCallback listener = null;
		private boolean alwaysShow = true;
		private int probability = 0;
		/**
		 * Keeps showInline from adding its view more than once, even though loadCurrent calls it
		 * on every attempt.
		 */
		private boolean shown = false;
		private ViewGroup container = null;

		public CrossPromo(Activity activity, ViewGroup container) {
			this.activity = activity;
			this.container = container;
		}

		public BannerImageView getInlineView() {
			return inlineView;
		}

		protected void setListener(BannerAdController.BannerCallback listener) {
			this.listener = listener;
		}

		public int getProbability() {
			return probability;
		}

		public CrossPromo load(JSONObject config) {
			this.config = config;
			parseConfig();
			return this;
		}

		private void parseConfig() {
			// If "banner" is missing, banner stays null and the later getBoolean and getInt calls
			// throw and are caught. alwaysShow then stays true and probability stays 0.
			JSONObject banner = null;
			JSONObject res = null;
			try {
				banner = config.getJSONObject("banner");
				res = pickLocalized(banner);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (res != null) {
				try {
					imageUrl = res.getString("image");
					linkUrl = res.getString("link");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				alwaysShow = banner.getBoolean("always");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				probability = banner.getInt("prob");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Tries the full locale, then the language, then "default"
		private JSONObject pickLocalized(JSONObject object) {
			JSONObject result = null;
			try {
				// Locale.toString gives keys such as "en_US", and getLanguage gives "en".
				result = object.getJSONObject(Locale.getDefault().toString());
			} catch (Exception e) {
				e.printStackTrace();
				try {
					result = object.getJSONObject(Locale.getDefault().getLanguage());
				} catch (Exception ex) {
					ex.printStackTrace();
					try {
						result = object.getJSONObject("default");
					} catch (Exception exx) {
						exx.printStackTrace();
					}
				}
			}
			return result;
		}

		private void showInline() {
			// The first call with alwaysShow true sets shown even if the image or link is missing,
			// so later calls never retry.
			if (!shown && alwaysShow) {
				shown = true;
			} else {
				return;
			}
			boolean show = false;
			if (imageUrl != null && !imageUrl.isEmpty() && linkUrl != null && !linkUrl.isEmpty() && alwaysShow) {
				show = true;
			}
			// container is the crossContainer passed in by the enclosing controller, so this null
			// check also covers the crossContainer calls below.
			if (show && container != null) {
				BannerImageView view = new BannerImageView(activity);
				view.loadUrl(imageUrl);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openUrl(linkUrl);
					}
				});
				crossContainer.removeAllViews();
				crossContainer.addView(view);
			}
		}

		private void buildFallback() {
			// Creates a new inline view on each call. The download result goes to the listener set
			// just before this call, and missing URLs report failure at once without any network
			// access.
			inlineView = new BannerImageView(activity);
			if (imageUrl != null && !imageUrl.isEmpty() && linkUrl != null && !linkUrl.isEmpty()) {
				inlineView.setListener(listener).loadUrl(imageUrl);
				inlineView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openUrl(linkUrl);
					}
				});
			} else if (listener != null) {
				listener.onFailed();
			}
		}

		private void openUrl(String url) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// Without a store app, open the web version of the store page
				if (url.startsWith("market://details?id=")) {
					url = url.replace("market://details?id=", "http://play.google.com/store/apps/details?id=");
				}
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					activity.startActivity(intent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private class BannerImageView extends ImageView {
			/**
			 * Refers to this view itself, so the inner task can set the drawable on it.
			 */
			private ImageView imageView = null;
			private BannerAdController.BannerCallback listener = null;

			public BannerImageView(Context context) {
				super(context);
				imageView = this;
			}

			public BannerImageView setListener(BannerAdController.BannerCallback listener) {
				this.listener = listener;
				return this;
			}

			// Keeps the image's aspect ratio at the full available width
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				Drawable drawable = getDrawable();
				if (drawable != null) {
					int originalWidth = drawable.getIntrinsicWidth();
					int originalHeight = drawable.getIntrinsicHeight();
					// For example, a 640x100 image gives a proportion of 6.4, so at a width of
					// 1080 px the height is forced to 168 px (1080/6.4 = 168.75, truncated).
					float proportion = (float) originalWidth / originalHeight;
					int width = MeasureSpec.getSize(widthMeasureSpec);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width / proportion),
							MeasureSpec.EXACTLY);
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

			public void loadUrl(String url) {
				ImageLoadTask task = new ImageLoadTask();
				task.execute(url);
			}

			/**
			 * doInBackground runs the download off the main thread. onPostExecute runs on the main
			 * thread, sets the image and reports success or failure.
			 */
			private class ImageLoadTask extends AsyncTask<String, Void, Drawable> {
				@Override
				protected Drawable doInBackground(String... urls) {
					return loadDrawable(urls);
				}

				@Override
				protected void onPostExecute(Drawable drawable) {
					showDrawable(drawable);
				}

				protected Drawable loadDrawable(String... urls) {
					Drawable resultDrawable = null;
					try {
						resultDrawable = downloadDrawable(urls[0]);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return resultDrawable;
				}

				protected void showDrawable(Drawable result) {
					// A null drawable, from a download error or an undecodable stream, is reported
					// as onFailed.
					if (result != null) {
						imageView.setImageDrawable(result);
						if (listener != null) {
							listener.onLoaded();
						}
					} else if (listener != null) {
						listener.onFailed();
					}
				}

				private Drawable downloadDrawable(String url) throws IOException {
					// try-with-resources closes the stream after decoding, whether or not decoding
					// succeeds.
					try (InputStream stream = new URL(url).openStream()) {
						return Drawable.createFromStream(stream, "");
					}
				}
			}
		}
	}

	public void pause() {
		// Only the AdMob view receives pause and resume calls.
		if (adMobView != null) {
			adMobView.pause();
		}
	}

	public void resume() {
		if (adMobView != null) {
			adMobView.resume();
		}
	}

	public void destroy() {
		// Calls destroy on each of the five network views held in fields that has been created.
		if (adMobView != null) {
			adMobView.destroy();
		}
		if (facebookView != null) {
			facebookView.destroy();
		}
		if (moPubView != null) {
			moPubView.destroy();
		}
		if (amazonLayout != null) {
			amazonLayout.destroy();
		}
		if (appNextView != null) {
			appNextView.destroy();
		}
	}
}

/*
 * Tests banner and native ad loading, with AdNetworks.fill deciding whether every network fills or
 * none does. Each test starts MainActivity, builds a BannerAdController or AdManager from a JSON
 * config the way applyRemoteConfig does, then records which views join the ad containers and what
 * the callback reports once the main looper has been run. Banner networks are tried in the listed
 * order, each with the id in the same position, until one fills. The cross network shows a promo
 * image that the test serves from loopback.
 */
package com.tortania.memorycleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.appnext.banners.BannerView;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.AdNetworks;

public class BannerAdsTest extends AppTestCase {
	private static final String ADMOB = com.google.android.gms.ads.AdView.class.getName();
	private static final String FACEBOOK = com.facebook.ads.AdView.class.getName();
	/**
	 * getClass().getName() joins nested classes with '$', so the promo view's class name has to be
	 * written the same way to match what added() records.
	 */
	private static final String CROSS_IMAGE = BannerAdController.class.getName() + "$CrossPromo$BannerImageView";

	/** Built as MainActivity.applyRemoteConfig builds it. */
	private static BannerAdController banners(MainActivity activity, String config) throws Exception {
		return new BannerAdController(activity, (ViewGroup) activity.findViewById(R.id.banner_ad),
				(ViewGroup) activity.findViewById(R.id.crossbanner_ad)).configure(json(config));
	}

	private static List<String> heard(BannerAdController banners) {
		List<String> heard = new ArrayList<>();
		banners.setListener(new BannerAdController.BannerCallback() {
			@Override public void onLoaded() { heard.add("loaded"); }
			@Override public void onFailed() { heard.add("failed"); }
		});
		return heard;
	}

	/** The class names of the views that join the group from now on. */
	private static List<String> added(ViewGroup group) {
		List<String> added = new ArrayList<>();
		// A ViewGroup holds only one hierarchy listener, so each call to added() starts a fresh
		// record and drops any earlier one.
		group.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override public void onChildViewAdded(View parent, View child) { added.add(child.getClass().getName()); }
			@Override public void onChildViewRemoved(View parent, View child) {}
		});
		return added;
	}

	/** Loads the banners: the views that joined banner_ad, then what the callback heard. */
	private static List<String> load(MainActivity activity, BannerAdController banners) {
		List<String> heard = heard(banners);
		List<String> seen = added(activity.findViewById(R.id.banner_ad));
		banners.loadCurrent();
		idle();
		// View class names come first and callback events follow, so one equality check covers
		// both what was added and what was reported.
		seen.addAll(heard);
		return seen;
	}

	private String promo(String always, String link) throws Exception {
		// The always fragment is placed inside the banner block before the default entry; the
		// image URL comes from the PNG this test serves.
		return "'cross':{'banner':{" + always + "'default':{'image':'" + servePng("/promo.png") + "','link':'" + link + "'}}}";
	}

	@Test
	public void waterfallWithoutFillEndsWithTheCrossImage() throws Exception {
		MainActivity activity = started();
		BannerAdController banners = banners(activity, "{'banners':'admob facebook cross','bannerIds':'a1 f1 c1',"
				+ promo("'always':false,", "market://details?id=com.other.app") + "}");
		// With no fill, admob and facebook views are each added and then given up before the cross
		// image loads. Only one "loaded" is reported and only the image is left in the container.
		assertEquals(List.of(ADMOB, FACEBOOK, CROSS_IMAGE, "loaded"), load(activity, banners));
		ViewGroup box = activity.findViewById(R.id.banner_ad);
		assertEquals(1, box.getChildCount());
		assertNotNull(((ImageView) box.getChildAt(0)).getDrawable());
	}

	@Test
	public void withFillTheFirstNetworkStays() throws Exception {
		AdNetworks.fill = true;
		MainActivity activity = started();
		assertEquals(List.of(ADMOB, "loaded"), load(activity, banners(activity, "{'banners':'admob facebook','bannerIds':'a1 f1'}")));
	}

	@Test
	public void unpairedListsLoadNothingAndSplitAndUnknownNamesAreHonoured() throws Exception {
		AdNetworks.fill = true;
		MainActivity activity = started();
		// With fewer ids than networks, or with no ids at all, nothing is added and the callback
		// reports a single failure.
		for (String config : new String[] {"{'banners':'admob facebook','bannerIds':'a1'}", "{'banners':'admob'}"}) {
			assertEquals(List.of("failed"), load(activity, banners(activity, config)));
		}
		// With ',' as the separator, "a 1" keeps its space as part of the id. The unknown name
		// "bogus" adds no view, and admob, in second place, is the one that loads.
		assertEquals(List.of(ADMOB, "loaded"), load(activity, banners(activity, "{'split':',','banners':'bogus,admob','bannerIds':'x,a 1'}")));
	}

	@Test
	public void inlineCrossPromoShowsOnceFromTheLocalizedEntryAndOpensItsLink() throws Exception {
		// The French default locale makes the cross promo use the 'fr' entry instead of 'default'.
		Locale.setDefault(Locale.FRANCE);
		MainActivity activity = started();
		String image = servePng("/promo-fr.png");
		BannerAdController banners = banners(activity, "{'cross':{'banner':{'default':{'image':'" + image
				+ "','link':'market://details?id=com.other.app'},'fr':{'image':'" + image + "','link':'market://details?id=com.other.fr'}}}}");
		ViewGroup cross = activity.findViewById(R.id.crossbanner_ad);
		List<String> added = added(cross);
		banners.loadCurrent();
		// A second load before idling still adds only one image to the cross container.
		banners.loadCurrent();
		idle();

		assertEquals(List.of(CROSS_IMAGE), added);
		cross.getChildAt(0).performClick();
		assertEquals("market://details?id=com.other.fr", shadowOf(activity).getNextStartedActivity().getDataString());

		// A new controller with always set to false adds nothing more to the same container; the
		// count is checked straight after loadCurrent, before any idle.
		banners(activity, "{" + promo("'always':false,", "market://details?id=com.other.app") + "}").loadCurrent();
		assertEquals(1, added.size());
	}

	@Test
	public void nativeFacebookIdsFollowTheSizeTypeAndReloadOnResume() throws Exception {
		AdNetworks.fill = true;
		// Two native ids and nativeSize 3 are enough to give every native type a placement id.
		ActivityController<MainActivity> controller = withConfig("{'natives':'facebook','nativeIds':'fb0 fb1','nativeSize':3}");
		idle();
		AdManager ads = ReflectionHelpers.getField(controller.get(), "nativeAd");
		List<NativeAd> natives = ReflectionHelpers.getField(ads, "nativeAds");
		List<NativeAd> bannerNatives = ReflectionHelpers.getField(ads, "nativeBannerAds");
		ViewGroup box = controller.get().findViewById(R.id.ad_native);
		assertEquals(1, box.getChildCount());
		NativeAd first = natives.get(0);

		// A pause and resume reloads the native ad: the list still holds one entry, but it is a
		// new NativeAd, and the box still has one child.
		controller.pause().resume();
		idle();
		assertEquals(1, natives.size());
		assertNotSame(first, natives.get(0));
		assertEquals(1, box.getChildCount());

		ads.destroy();
		// destroy leaves both lists empty, because the four loads below add exactly four ads
		// between them.
		for (int type = 0; type < 4; type++) {
			ads.loadAd(box, type);
		}
		List<String> ids = new ArrayList<>();
		for (NativeAd ad : bannerNatives) {
			ids.add(ReflectionHelpers.getField(ad, "placementId"));
		}
		for (NativeAd ad : natives) {
			ids.add(ReflectionHelpers.getField(ad, "placementId"));
		}
		// The banner-style natives come first with fb0 and the full natives follow with fb1, so
		// two of the four types use each list and each list always uses the same id.
		assertEquals(List.of("fb0", "fb0", "fb1", "fb1"), ids);
	}

	@Test
	public void nativeAdmobAndAppnextJoinTheBoxAndMissingIdsLoadNothing() throws Exception {
		MainActivity activity = started();
		ViewGroup box = activity.findViewById(R.id.ad_native);
		// Each loadAd replaces the box's child: admob adds an AdView, appnext adds a BannerView,
		// and a config with no ids leaves the previous BannerView in place.
		new AdManager(activity).configure(json("{'natives':'admob','nativeIds':'n1'}")).loadAd(box, 1);
		assertTrue(box.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
		new AdManager(activity).configure(json("{'natives':'appnext','nativeIds':'n1'}")).loadAd(box, 3);
		assertTrue(box.getChildAt(0) instanceof BannerView);
		new AdManager(activity).configure(json("{'natives':'admob'}")).loadAd(box, 1);
		assertTrue(box.getChildAt(0) instanceof BannerView);
		assertEquals(1, box.getChildCount());
	}
}

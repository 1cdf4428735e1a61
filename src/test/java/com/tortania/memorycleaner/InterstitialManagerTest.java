/*
 * Tests the interstitial waterfall. An InterstitialManager is configured from JSON that lists
 * networks with ids in the same order, then show() or showAd() tries the networks in turn and
 * reports each step to Events. AdNetworks.fill decides whether the networks fill. The
 * startInterstitial block shows a loading view until the ad ends, and cross entries show a dialog
 * built from a promo image served on loopback.
 */
package com.tortania.memorycleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mopub.mobileads.MoPubInterstitial;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.AdNetworks;

public class InterstitialManagerTest extends AppTestCase {
	private static final String THREE = "{'interstitials':'admob facebook mopub','interstitialIds':'a1 f1 m1'}";

	private static InterstitialManager configured(MainActivity activity, String config, Events events) throws Exception {
		InterstitialManager interstitial = new InterstitialManager(activity).configure(json(config));
		interstitial.setListener(events);
		return interstitial;
	}

	@Test
	public void waterfallWithoutFillTriesEachAndFailsOnceBackToTheFirst() throws Exception {
		Events events = new Events();
		InterstitialManager interstitial = configured(started(), THREE, events);
		interstitial.show();
		idle();

		// With no fill, the listener hears two failures, then allFailed, then one more failure.
		// The last ad created is the MoPub one, and index is back at 0.
		assertEquals(List.of("failed", "failed", "allFailed", "failed"), events.heard);
		assertTrue(ReflectionHelpers.getField(interstitial, "currentAd") instanceof MoPubInterstitial);
		assertEquals(0, (int) ReflectionHelpers.getField(interstitial, "index"));
	}

	@Test
	public void withFillTheFirstLoadsAndShowsAndExclusionsAndShowOnLoadAreHonoured() throws Exception {
		AdNetworks.fill = true;
		MainActivity activity = started();
		Events events = new Events();
		InterstitialManager interstitial = configured(activity, THREE, events);
		interstitial.show();
		idle();
		assertEquals(List.of("loaded", "shown", "closed"), events.heard);
		// The first network fills, so the objects for the later networks are never created.
		assertNull(ReflectionHelpers.getField(interstitial, "facebookAd"));
		assertNull(ReflectionHelpers.getField(interstitial, "mopubAd"));

		events = new Events();
		interstitial = configured(activity, THREE, events);
		// Listing admob to skip makes facebook the network that loads, which is why facebookAd is
		// now set.
		interstitial.showAd(new String[] {"admob"}, true);
		idle();
		assertEquals(List.of("loaded", "shown", "closed"), events.heard);
		assertNotNull(ReflectionHelpers.getField(interstitial, "facebookAd"));

		events = new Events();
		// With false, the ad is only loaded and reported, not shown.
		configured(activity, THREE, events).showAd(null, false);
		idle();
		assertEquals(List.of("loaded"), events.heard);
	}

	@Test
	public void startInterstitialShowsLoadingUntilItClosesOrAllFail() throws Exception {
		MainActivity activity = started();
		View loading = activity.findViewById(R.id.loading);
		View named = activity.findViewById(R.id.crossbanner_ad);
		// loadingId is the numeric id of a second view, which is shown and hidden together with
		// the loading view.
		String config = "{'startInterstitial':{'interstitials':'facebook','interstitialIds':'f1','showLoading':true,'loadingId':"
				+ R.id.crossbanner_ad + "}}";
		for (boolean fill : new boolean[] {true, false}) {
			AdNetworks.fill = fill;
			named.setVisibility(View.GONE);
			// Both views become visible as soon as configure returns. After idling they are hidden
			// again, whether the ad closed after filling or every network failed.
			new InterstitialManager(activity).configure(json(config), loading);
			assertEquals(View.VISIBLE, loading.getVisibility());
			assertEquals(View.VISIBLE, named.getVisibility());
			idle();
			assertEquals(View.GONE, loading.getVisibility());
			assertEquals(View.GONE, named.getVisibility());
		}
		loading.setVisibility(View.VISIBLE);
		// With no startInterstitial block, the loading view is hidden straight away.
		new InterstitialManager(activity).configure(json("{}"), loading);
		assertEquals(View.GONE, loading.getVisibility());
	}

	private String cross(String extra) throws Exception {
		return "'cross':{'interstitial':{'prob':0,'default':{'title':'Cleaner Pro','text':'Faster boosts',"
				+ "'link':'market://details?id=com.other.app','image':'" + servePng("/promo.png") + "'}}}" + extra;
	}

	@Test
	public void crossPromoAsTheLastEntryShowsItsDialogAndOkOpensTheLink() throws Exception {
		MainActivity activity = started();
		Events events = new Events();
		configured(activity, "{'interstitials':'cross facebook cross','interstitialIds':'c0 f1 c2'," + cross("}"), events).show();
		idle();

		// Only facebook's failure reaches the listener; the cross entry ends the run by showing
		// its dialog.
		assertEquals(List.of("failed"), events.heard);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view holds, in order, the promo image, the title and the text.
		ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
		assertNotNull(((ImageView) layout.getChildAt(0)).getDrawable());
		assertEquals("Cleaner Pro", ((TextView) layout.getChildAt(1)).getText().toString());
		assertEquals("Faster boosts", ((TextView) layout.getChildAt(2)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.other.app", store.getDataString());
	}

	@Test
	public void showCrossIsSkippedWhenThePromotedAppIsInstalled() throws Exception {
		MainActivity activity = started();
		// With showCross, configure alone is enough to show the cross dialog after idling.
		new InterstitialManager(activity).configure(json("{" + cross(",'showCross':100}")));
		idle();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(shown);

		installLauncher(activity, "com.other.app");
		new InterstitialManager(activity).configure(json("{" + cross(",'showCross':100}")));
		idle();
		// Once the promoted package is launchable, no new dialog appears, so the latest one is
		// still the earlier dialog.
		assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
	}
}

/*
 * Drives MainActivity through Robolectric. It checks the memory ring and labels, which read free
 * memory from ActivityManager and refresh on a timer. It checks the boost button, which kills
 * background processes, asks for storage to be freed, shows a result dialog and stores the
 * figures. It also checks formatBytes, the interstitials set up from the remote config, and the
 * rating dialog flow. Two custom shadows stand in for the process list and storage freeing so that
 * a boost's effects can be seen.
 */
package com.tortania.memorycleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationPackageManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.AdNetworks;

public class MainActivityTest extends AppTestCase {

	/** The phone: a fresh list of running processes on each call; a killed one leaves it. */
	@Implements(ActivityManager.class)
	public static class KillingActivityManager extends ShadowActivityManager {
		final List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<>();
		final List<String> killed = new ArrayList<>();

		@Implementation
		protected List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
			// A copy is returned, so processes killed while the app walks the list do not change
			// that list under it.
			return new ArrayList<>(running);
		}

		@Implementation
		protected void killBackgroundProcesses(String packageName) {
			killed.add(packageName);
			// A kill removes every running process whose name equals the package, so a repeated
			// kill finds nothing left.
			running.removeIf(process -> process.processName.equals(packageName));
		}
	}

	/** Remembers how much storage the app asked the phone to free. */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class FreeingPackageManager extends ShadowApplicationPackageManager {
		long asked = 0;

		@Implementation
		protected void freeStorage(String volumeUuid, long freeStorageSize, IntentSender pi) {
			asked = freeStorageSize;
		}
	}

	private static void setFreeMemory(MainActivity activity, long free) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.availMem = free;
		shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static Events listen(InterstitialManager interstitial) {
		Events events = new Events();
		interstitial.setListener(events);
		return events;
	}

	private static AlertDialog boostDialogOf(MainActivity activity) {
		activity.findViewById(R.id.btnBoost).performClick();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startShowsMemoryRingAndLastBoostAndRefreshes() {
		// Only create has run, so free memory can be set before start and resume first read it;
		// totalMemory was saved to preferences during create.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity activity = controller.get();
		long total = activity.getSharedPreferences("BOOST", 0).getLong("totalMemory", 0);
		setFreeMemory(activity, total / 4);
		controller.start().resume().visible();
		idle();

		assertEquals("Free: " + MainActivity.formatBytes(total / 4, 0), text(activity, R.id.txtFree));
		assertEquals("Used: " + MainActivity.formatBytes(total - total / 4, 0), text(activity, R.id.txtUsed));
		assertEquals("Total: " + MainActivity.formatBytes(total, 0), text(activity, R.id.txtTotal));
		// The ring shows the free share in percent: a quarter of total free gives 25.
		assertEquals(25f, (float) ReflectionHelpers.getField(activity.findViewById(R.id.progressDisplay), "value"), 0f);
		// No boost has been stored yet, so the label shows only its prefix.
		assertEquals("Last Boost: ", text(activity, R.id.txtLastClean));
		assertTrue(activity.onCreateOptionsMenu(new MenuBuilder(activity)));
		assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());

		setFreeMemory(activity, total / 2);
		// Running five seconds of main-looper time fires the periodic refresh, which now sees half
		// of memory free and shows 50.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(50f, (float) ReflectionHelpers.getField(activity.findViewById(R.id.progressDisplay), "value"), 0f);
	}

	@Test
	@Config(shadows = {KillingActivityManager.class, FreeingPackageManager.class})
	public void boostKillsAllButProtectedProcessesAndShowsAndSavesResults() {
		MainActivity activity = started();
		KillingActivityManager phone = Shadow.extract(activity.getSystemService(ActivityManager.class));
		for (String name : new String[] {"com.game.one", "system", "com.chat.two"}) {
			// Pids start at 100. "system" is never killed, while each of the other two packages is
			// asked to die three times in a row.
			phone.running.add(new ActivityManager.RunningAppProcessInfo(name, phone.running.size() + 100, null));
		}
		setFreeMemory(activity, 100L << 20);

		activity.findViewById(R.id.btnBoost).performClick();
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Please wait...", shadowOf(wait).getMessage());
		// Free memory is raised before the boost finishes, so the result compares 100 MB with 103
		// MB and reports 3 MB cleaned.
		setFreeMemory(activity, 103L << 20);
		idle();

		assertFalse(wait.isShowing());
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(result.isShowing());
		assertEquals("Total Process Killed: 2", text(result, R.id.txtDialogProcessKilled));
		assertEquals("Memory Cleaned: 3 MB", text(result, R.id.txtMemoryCleaned));
		assertEquals(Collections.nCopies(3, "com.game.one"), phone.killed.subList(0, 3));
		assertEquals(Collections.nCopies(3, "com.chat.two"), phone.killed.subList(3, 6));
		assertEquals(6, phone.killed.size());
		// Storage freeing is asked for Long.MAX_VALUE bytes.
		assertEquals(Long.MAX_VALUE, ((FreeingPackageManager) Shadow.extract(activity.getPackageManager())).asked);
		// the first boost counts as 24 h: 20736000 to 311040000 bytes
		Matcher cache = Pattern.compile("Cache Cleaned: (\\d+) MB").matcher(text(result, R.id.txtCacheCleaned));
		assertTrue(cache.matches());
		// With no decimals, 20736000 bytes is 19.8 MB and rounds to 20, and 311040000 bytes is
		// 296.6 MB and rounds to 297, which gives the bounds.
		assertTrue(Integer.parseInt(cache.group(1)) >= 20 && Integer.parseInt(cache.group(1)) <= 297);
		long dateLast = activity.getSharedPreferences("CACHE", 0).getLong("date_last", 0);
		assertTrue(Math.abs(System.currentTimeMillis() - dateLast) < 60_000);

		android.content.SharedPreferences lastBoost = activity.getSharedPreferences("last_boost", 0);
		assertEquals("3 MB", lastBoost.getString("memory_cleaned", null));
		assertEquals(cache.group(1) + " MB", lastBoost.getString("cache_cleaned", null));
		// The last-boost label picks up the stored time only at the next timed refresh.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("Last Boost: " + lastBoost.getString("boost_time", null), text(activity, R.id.txtLastClean));

		// a boost right after counts the seconds since the last one: a few bytes, nothing left to kill
		AlertDialog again = boostDialogOf(activity);
		assertTrue(text(again, R.id.txtCacheCleaned).matches("Cache Cleaned: \\d+ B"));
		assertEquals("Total Process Killed: 0", text(again, R.id.txtDialogProcessKilled));
	}

	@Test
	public void formatBytesThresholds() {
		assertEquals("1023 B", MainActivity.formatBytes(1023, 0));
		// 1536 bytes is 1.5 KB, which rounds half up to "2 KB" with no decimals.
		assertEquals("2 KB", MainActivity.formatBytes(1536, 0));
		assertEquals("1.5 MB", MainActivity.formatBytes(1536L << 10, 1));
		// GB values come out with two decimals even when 0 digits are asked for.
		assertEquals("1.50 GB", MainActivity.formatBytes(1536L << 20, 0));
	}

	@Test
	public void okOnBoostDialogShowsCloseDialogInterstitialAndRating() throws Exception {
		AdNetworks.fill = true;
		MainActivity activity = withConfig("{'interOnCleanedCloseDialog':{'interstitials':'facebook','interstitialIds':'f1'}}").get();
		// applyRemoteConfig keeps the close-dialog interstitial in a static field; the base class
		// resets it before each test.
		Events closeDialog = listen(ReflectionHelpers.getStaticField(MainActivity.class, "closeDialogInterstitial"));

		// OK on the boost result shows that interstitial in full, and the rating dialog follows.
		boostDialogOf(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(List.of("loaded", "shown", "closed"), closeDialog.heard);
		assertEquals("Rate this app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void interstitialTriggers() throws Exception {
		AdNetworks.fill = true;
		String inter = "{'interstitials':'facebook','interstitialIds':'f1'}";
		ActivityController<MainActivity> controller = withConfig("{'long':1,'interstitials':'admob','interstitialIds':'a1',"
				+ "'interOnCleanPressed':" + inter + ",'interOnCleaned':" + inter + "}");
		MainActivity activity = controller.get();
		Events loading = listen(ReflectionHelpers.getField(activity, "loadingInterstitial"));
		Events pressed = listen(ReflectionHelpers.getField(activity, "interOnCleanPressed"));
		Events cleaned = listen(ReflectionHelpers.getField(activity, "interOnCleaned"));

		// with "long" 1, every second resume
		for (int resumes = 1; resumes <= 4; resumes++) {
			controller.pause().resume();
			idle();
			// resumes / 2 gives 0, 1, 1, 2 ads shown after the first four resumes.
			assertEquals(resumes / 2, Collections.frequency(loading.heard, "shown"));
		}
		assertTrue(pressed.heard.isEmpty() && cleaned.heard.isEmpty());
		boostDialogOf(activity);
		// A single boost click runs both the pressed and the cleaned interstitials through load,
		// show and close.
		assertEquals(List.of("loaded", "shown", "closed"), pressed.heard);
		assertEquals(List.of("loaded", "shown", "closed"), cleaned.heard);
	}

	/** Shows the rating dialog as the app does after a boost. */
	private static AlertDialog rateDialog(MainActivity activity) {
		MainActivity.showRateDialog(activity);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void rate(AlertDialog dialog, float stars) {
		((RatingBar) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setRating(stars);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void goodRatingOpensTheStorePageOnce() {
		MainActivity activity = started();
		AlertDialog dialog = rateDialog(activity);
		assertEquals("Rate this app", shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.rate_text), shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());

		rate(dialog, 4);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.tortania.memorycleaner", store.getDataString());
		// After a good rating the same dialog object is the latest one, so no second rating dialog
		// was shown.
		assertSame(dialog, rateDialog(activity));
	}

	@Test
	public void lowRatingMailsTheCommentToSupport() {
		MainActivity activity = started();
		rate(rateDialog(activity), 3);
		AlertDialog comment = ShadowAlertDialog.getLatestAlertDialog();
		// A rating of three stars or less replaces the store step with a comment dialog whose view
		// is the text field.
		EditText field = (EditText) shadowOf(comment).getView();
		assertEquals(activity.getString(R.string.rate_hint), field.getHint().toString());
		field.setText("Boost is slow");
		comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@app.example", mail.getDataString());
		// Sending the comment starts a mailto intent carrying the comment text and shows a thanks
		// toast.
		assertEquals("Boost is slow", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(activity.getString(R.string.rate_thanks), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void laterAsksAgainAndNeverStops() {
		MainActivity activity = started();
		AlertDialog first = rateDialog(activity);
		first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The negative button only defers the question, so the next call shows a new dialog.
		AlertDialog second = rateDialog(activity);
		assertTrue(second != first && second.isShowing());
		second.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		// The neutral button stops further asking: the next call shows nothing new, and no store
		// page is opened.
		assertSame(second, rateDialog(activity));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}

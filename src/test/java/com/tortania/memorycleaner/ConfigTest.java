/*
 * Covers how the remote config is fetched and read and how ads are set up. JsonFetchTask gets a
 * JSON array from the loopback server and calls back on the main looper. getLocalizedString falls
 * back from full locale to language to default. AesDecryptor decrypts with its key.
 * AdsManager.initialize shows or skips the consent dialog depending on the SIM country, the config
 * and any stored choice, and isAppInstalled checks for a launchable package.
 */
package com.tortania.memorycleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.TextView;

import com.mopub.common.MoPub;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class ConfigTest extends AppTestCase {

	private List<String> fetch(JsonFetchTask task, String body) throws Exception {
		List<String> calls = new ArrayList<>();
		// false means the caller does not wait; the callback records whether it ran on the main
		// looper.
		task.loadJson(new URL(serve("/config.json", body.getBytes(StandardCharsets.UTF_8))), () ->
				calls.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "other"), false);
		idle();
		return calls;
	}

	@Test
	public void fetchParsesAJsonArrayAndCallsBackOnTheMainThread() throws Exception {
		JsonFetchTask task = new JsonFetchTask();
		// A newline between array elements does not stop the body from parsing as a two-element
		// array.
		assertEquals(List.of("main"), fetch(task, "[{\"banners\":\"admob\"},\n{\"long\":3}]"));
		assertEquals(2, task.getResults().length());
		assertEquals("admob", task.getResults().getJSONObject(0).getString("banners"));
		assertEquals(3, task.getResults().getJSONObject(1).getInt("long"));
	}

	@Test
	public void waitingFetchReturnsWithTheResultsWhenTheFetchEndedFirst() throws Exception {
		JsonFetchTask task = new JsonFetchTask();
		URL url = new URL(serve("/config.json", "[{}]".getBytes(StandardCharsets.UTF_8)));
		// the fetch runs in line, so it ends before the caller waits
		Thread caller = new Thread(() -> task.loadJson(url, null, true));
		caller.setDaemon(true);
		caller.start();
		// The thread is a daemon so that a hung wait cannot keep the JVM alive. The join is
		// bounded to ten seconds, and isAlive then shows whether the waiting call returned.
		caller.join(10_000);
		assertFalse(caller.isAlive());
		assertEquals(1, task.getResults().length());
	}

	@Test
	public void fetchOfSomethingElseGivesNoResultsAndStillCallsBack() throws Exception {
		JsonFetchTask task = new JsonFetchTask();
		// A JSON object instead of an array leaves the results null, but the callback still runs
		// on the main thread.
		assertEquals(List.of("main"), fetch(task, "{\"not\":\"an array\"}"));
		assertNull(task.getResults());
	}

	@Test
	public void localizedStringFallsBackFromLocaleToLanguageToDefault() throws Exception {
		JSONObject texts = json("{'pt_BR':'Olá Brasil','pt':'Olá','default':'Hello'}");
		Locale.setDefault(new Locale("pt", "BR"));
		assertEquals("Olá Brasil", JsonFetchTask.getLocalizedString(texts));
		Locale.setDefault(new Locale("pt", "PT"));
		assertEquals("Olá", JsonFetchTask.getLocalizedString(texts));
		Locale.setDefault(Locale.FRANCE);
		assertEquals("Hello", JsonFetchTask.getLocalizedString(texts));
		// When neither the locale, the language nor default is present, the result is an empty
		// string rather than null.
		assertEquals("", JsonFetchTask.getLocalizedString(json("{'pt':'Olá'}")));
	}

	@Test
	public void decryptorDecryptsWithItsKeyAndRefusesOtherLengths() throws Exception {
		// The bare "AES" transformation uses the JDK's default mode and padding, and the 16-byte
		// key gives AES-128. AesDecryptor must use the same defaults to reverse this.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "AES"));
		String encrypted = Base64.encodeToString(cipher.doFinal("http://127.0.0.1/config.json".getBytes()), 0);
		assertEquals("http://127.0.0.1/config.json", new AesDecryptor("0123456789abcdef").decrypt(encrypted));
		try {
			// A 19-character key is not a valid AES key length, so the constructor throws before
			// any decrypt.
			new AesDecryptor("YOUR_DECRYPTION_KEY");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	/** The activity as started, with the ads not yet set up and the SIM in this country. */
	private static MainActivity startedIn(String country) {
		MainActivity activity = started();
		// started() has already run the app's own ad setup, so initialized is cleared again to
		// make the next initialize run in full.
		ReflectionHelpers.setStaticField(AdsManager.class, "initialized", false);
		// The SIM country is what decides whether the consent rules apply.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setSimCountryIso(country);
		return activity;
	}

	@Test
	public void noConsentDialogOutsideTheEuOrWhenTurnedOff() throws Exception {
		MainActivity activity = startedIn("us");
		// Outside the EU initialize finishes at once and returns true, and the startapp block
		// turns StartApp on.
		assertTrue(AdsManager.initialize(activity, json("{'startapp':{'id':'s1'}}"), null));
		assertTrue(AdsManager.isStartAppEnabled());

		activity = startedIn("fr");
		// Inside the EU, showDialog false also lets initialize finish at once without showing any
		// dialog.
		assertTrue(AdsManager.initialize(activity, json("{'gdpr':{'showDialog':false}}"), null));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void inTheEuConsentIsAskedInTheLocalLanguageStoredAndPassedOn() throws Exception {
		JSONObject config = json("{'gdpr':{'text':{'default':'Share data?','de':'Daten teilen?'},"
				+ "'agreeText':{'default':'Ja'},'disagreeText':{'default':'Nein'}}}");
		Locale.setDefault(Locale.GERMANY);
		for (boolean agree : new boolean[] {false, true}) {
			MainActivity activity = startedIn("de");
			// The stored choice is cleared so that each pass shows the dialog again.
			activity.getSharedPreferences("ads", Context.MODE_PRIVATE).edit().clear().commit();
			int[] completed = {0};
			// false means initialize is waiting on the dialog; the completion callback runs only
			// after a button is pressed.
			assertFalse(AdsManager.initialize(activity, config, () -> completed[0]++));
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Daten teilen?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			assertEquals("Ja", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			assertEquals("Nein", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

			dialog.getButton(agree ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
			assertEquals(1, completed[0]);
			// The default given is the opposite of the choice, so the check passes only if the
			// choice was really stored.
			assertEquals(agree, activity.getSharedPreferences("ads", Context.MODE_PRIVATE).getBoolean("gdprConsent", !agree));
			assertEquals(agree, ReflectionHelpers.getField(MoPub.getPersonalInformationManager(), "consent"));

			// the stored choice skips the dialog
			ReflectionHelpers.setStaticField(AdsManager.class, "initialized", false);
			assertTrue(AdsManager.initialize(activity, config, () -> completed[0]++));
			assertSame(dialog, ShadowDialog.getLatestDialog());
			// When a stored choice lets initialize return true, no new dialog appears and the
			// completion callback is not called again.
			assertEquals(1, completed[0]);
		}
	}

	@Test
	public void appIsInstalledOnlyWithALauncherActivity() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ComponentName main = new ComponentName("com.other.app", "com.other.app.Main");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
		// A package with an activity but without a launcher filter is not counted as installed.
		assertFalse(AdsManager.isAppInstalled(context, "com.other.app"));

		installLauncher(context, "com.other.app");
		assertTrue(AdsManager.isAppInstalled(context, "com.other.app"));
		assertFalse(AdsManager.isAppInstalled(context, "com.missing.app"));
	}
}

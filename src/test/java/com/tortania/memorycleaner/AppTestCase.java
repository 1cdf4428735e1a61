/*
 * Base class for the Robolectric tests. Before each test it puts back the static state that the
 * app and the ad network classes keep across tests, makes AsyncTask work run on the calling
 * thread, and starts a loopback HTTP server. Subclasses fill that server through serve and
 * servePng, and it is stopped after each test. The helpers start MainActivity, inject a remote
 * config as if it had been fetched, register a launchable app and record listener callbacks in
 * order.
 */
package com.tortania.memorycleaner;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import standin.AdNetworks;

/** Resets the app's static state, runs background tasks in line and serves files on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected HttpServer server;

	@Before
	public void resetState() throws Exception {
		// A fixed locale keeps formatted numbers and localized config lookups predictable; tests
		// that need another locale set it after this runs.
		Locale.setDefault(Locale.US);
		AdNetworks.fill = false;
		// Background work runs inline on the thread that starts it, so by the time idle() returns,
		// the main-thread callbacks that work posted have also run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// These statics live for the whole JVM, so without this reset one test's ad setup or
		// consent would carry into the next.
		ReflectionHelpers.setStaticField(AdsManager.class, "initialized", false);
		ReflectionHelpers.setStaticField(AdsManager.class, "consentGiven", true);
		ReflectionHelpers.setStaticField(AdsManager.class, "personalizedAds", false);
		ReflectionHelpers.setStaticField(AdsManager.class, "startAppEnabled", false);
		ReflectionHelpers.setStaticField(MainActivity.class, "closeDialogInterstitial", null);
		// Port 0 lets the system pick a free port; serve reads the real port back from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	protected static void idle() {
		// Runs everything already queued on the main looper, including callbacks posted by the
		// inline background tasks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Serves body at path on loopback and returns its URL. */
	protected String serve(String path, byte[] body) {
		server.createContext(path, exchange -> {
			// The length is known in advance, so the response is sent with a fixed Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** A small PNG image, served at path. */
	protected String servePng(String path) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 64 by 10 RGB image is encoded to PNG in memory, which is enough for image
		// loading to produce a drawable.
		ImageIO.write(new BufferedImage(64, 10, BufferedImage.TYPE_INT_RGB), "png", png);
		return serve(path, png.toByteArray());
	}

	protected static MainActivity started() {
		// setup takes the activity through create, start, postCreate, resume and visible, so it
		// behaves as a running screen.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The app as started, then given this config as if fetched. */
	protected static ActivityController<MainActivity> withConfig(String config) throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		JsonFetchTask remote = ReflectionHelpers.getField(controller.get(), "remoteConfig");
		// The activity's own fetch result is replaced by a one-element array holding this config.
		// The private applyRemoteConfig is then called exactly as the fetch callback would call
		// it. Single quotes become double quotes, so a config written this way cannot contain an
		// apostrophe.
		ReflectionHelpers.setField(remote, "results", new JSONArray("[" + config.replace('\'', '"') + "]"));
		ReflectionHelpers.callInstanceMethod(controller.get(), "applyRemoteConfig");
		return controller;
	}

	/** Installs an app with a launcher activity on the phone. */
	protected static void installLauncher(Context context, String packageName) throws Exception {
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
		// isAppInstalled counts a package only when it has an activity with this MAIN and LAUNCHER
		// filter; ConfigTest checks that an activity without the filter is not counted.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		launcher.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
	}

	protected static JSONObject json(String text) throws Exception {
		return new JSONObject(text.replace('\'', '"'));
	}

	/** Records what an interstitial manager reports, in order. */
	protected static class Events implements InterstitialManager.InterstitialListener {
		/**
		 * Keeps every callback in arrival order, so a test can compare the whole sequence in one
		 * assertion.
		 */
		final List<String> heard = new ArrayList<>();

		@Override public void onLoaded() { heard.add("loaded"); }
		@Override public void onFailed() { heard.add("failed"); }
		@Override public void onShown() { heard.add("shown"); }
		@Override public void onLeftApp() { heard.add("left"); }
		@Override public void onClosed() { heard.add("closed"); }
		@Override public void onAllFailed() { heard.add("allFailed"); }
	}
}

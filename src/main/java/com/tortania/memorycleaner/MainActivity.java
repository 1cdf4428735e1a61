/*
 * Shows device RAM use on a circular gauge and runs a "boost" that asks the package manager to
 * free storage, kills background processes, and reports the killed-process count, freed RAM and an
 * estimated cache figure in a dialog. At creation it reads total RAM from /proc/meminfo and
 * fetches a JSON config from a decrypted URL. applyRemoteConfig builds the banner, native and
 * interstitial ad helpers from the first result object, or from an empty object when the fetch or
 * decryption fails. While resumed, a handler refreshes the display every five seconds, and each
 * resume counts down toward a loading interstitial. The boost itself runs synchronously on the
 * click; BoostTask then waits behind a progress dialog before measuring freed memory and showing
 * results.
 */
package com.tortania.memorycleaner;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
	private TextView usedText;
	private TextView freeText;
	private TextView totalText;
	private TextView lastCleanText;
	private Button boostButton;
	private ProgressDialog progressDialog;
	private CircleDisplay circleDisplay;
	/**
	 * Total RAM in bytes, as returned by readTotalMemory; it is 0 when /proc/meminfo could not be
	 * read.
	 */
	private long totalMemory;

	private Activity activity;
	/**
	 * Available memory sampled by boostMemory after freeStorage but before the kills;
	 * onPostExecute subtracts it from availMemAfter.
	 */
	private long availMemBefore;
	private long availMemAfter;
	private SharedPreferences boostPrefs = null;
	private Handler handler = null;
	private int processesKilled;
	/**
	 * Set only in BoostTask.onPostExecute, so the log in onClick prints the value from the
	 * previous boost, or 0 on the first.
	 */
	private int memoryFreed;
	/**
	 * Filled from the random estimate in boostMemory, not from any measurement.
	 */
	private int cacheSize;
	private ArrayList<String> killedProcesses = null;

	private AesDecryptor decryptor;
	/**
	 * Decrypted with decryptor in onCreate to get the config URL.
	 */
	private String encryptedConfigUrl = "aqCJIdkpd0Ad6pq+Nv79iZRCTBCCssnxS+udEJT3aq/bU3Vu1UsqIbN4C/OFgCwZ33bqkV4rz6/i\n" +
			"nqqrjroOGA==";
	private JsonFetchTask remoteConfig = new JsonFetchTask();
	private BannerAdController bannerAds = null;
	private InterstitialManager loadingInterstitial = null; // shown periodically when the app is resumed
	private AdManager nativeAd = null;
	/**
	 * Size argument for nativeAd.loadAd; overridden by the config key "nativeSize" when present.
	 */
	private int nativeSize = 1;

	// counting the resumes until the next loading interstitial should be shown
	private int shortInterval = 2;
	private int longInterval = 6; // number of resumes between two loading interstitials
	/**
	 * Counters start at their interval values and are reset whenever applyRemoteConfig reads new
	 * intervals.
	 */
	private int shortCounter = shortInterval;
	private int longCounter = longInterval;

	/**
	 * Static so showCloseDialogInterstitial can be called without an activity instance; the field
	 * keeps whatever the last applyRemoteConfig assigned.
	 */
	private static InterstitialManager closeDialogInterstitial = null; // shown via showCloseDialogInterstitial()
	private InterstitialManager interOnCleanPressed = null; // shown when boost btn is pressed
	private InterstitialManager interOnNothingCleaned = null;
	private InterstitialManager interOnCleaned = null; // shown after a boost has finished

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		usedText = findViewById(R.id.txtUsed);
		freeText = findViewById(R.id.txtFree);
		totalText = findViewById(R.id.txtTotal);
		lastCleanText = findViewById(R.id.txtLastClean);
		boostButton = findViewById(R.id.btnBoost);
		boostButton.setOnClickListener(this);

		killedProcesses = new ArrayList<>();
		circleDisplay = findViewById(R.id.progressDisplay);
		circleDisplay.setOnClickListener(this);

		circleDisplay.setAnimDuration(2000);
		circleDisplay.setValueWidthPercent(40f);
		circleDisplay.setTextSize(26f);
		circleDisplay.setColor(Color.parseColor("#0d4977"));
		circleDisplay.setDrawText(true);
		circleDisplay.setDrawInnerCircle(true);
		circleDisplay.setFormatDigits(1);
		circleDisplay.setTouchEnabled(false);
		circleDisplay.setUnit("%");
		circleDisplay.setStepSize(0.5f);

		// Placeholder 50% that updateMemoryDisplay(true) overwrites below unless the computed
		// percent is 0.
		circleDisplay.showValue(50f, 100f, true);

		//Read total memory then store it in boostPrefs
		totalMemory = readTotalMemory();
		// Total memory is persisted under key "totalMemory" in the "BOOST" preferences on every
		// create.
		boostPrefs = getSharedPreferences("BOOST", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = boostPrefs.edit();
		editor.putLong("totalMemory", totalMemory);
		editor.apply();

		updateMemoryDisplay(true);
		// Created here so it exists before onResume posts refreshRunnable, since onResume always
		// follows onCreate.
		handler = new Handler();

		// Kept so BoostTask can use the activity as its Context.
		activity = this;

		// load configuration then initialize ads
		try {
			decryptor = new AesDecryptor("YOUR_DECRYPTION_KEY");
			// Any failure in decrypting, building the URL or starting the fetch is caught below,
			// and ads are then configured from an empty config.
			URL url = new URL(decryptor.decrypt(encryptedConfigUrl));
			remoteConfig.loadJson(url, new JsonFetchTask.FetchCallback() {
				@Override
				public void onFetchComplete() {
					applyRemoteConfig();
				}
			}, false);
		} catch (Exception e) {
			e.printStackTrace();
			applyRemoteConfig();
		}

	}

	/**
	 * Runs once, either from the fetch callback or from the failure path in onCreate, so ad
	 * helpers stay null until then.
	 */
	private void applyRemoteConfig() {
		// Starts empty so every later lookup falls back to defaults when the results are missing
		// or their first element is not an object.
		JSONObject config = new JSONObject();
		try {
			config = remoteConfig.getResults().getJSONObject(0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		bannerAds = new BannerAdController(this,
				findViewById(R.id.banner_ad),
				findViewById(R.id.crossbanner_ad));
		loadingInterstitial = new InterstitialManager(this);
		nativeAd = new AdManager(this);

		bannerAds.configure(config);
		nativeAd.configure(config);

		try {
			nativeSize = config.getInt("nativeSize");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Effectively final copy required for use inside the anonymous callback.
		final JSONObject finalConfig = config;
		// When initialize returns true, the interstitial, banner and native loads run at once;
		// otherwise they are left to the callback, which does the same three steps once consent is
		// complete.
		if (AdsManager.initialize(this, config, new AdsManager.ConsentCallback() {
			@Override
			public void onComplete() {
				loadingInterstitial.configure(finalConfig, findViewById(R.id.loading));
				bannerAds.loadCurrent();
				nativeAd.loadAd(findViewById(R.id.ad_native), nativeSize);
			}
		})) {
			// initialize directly
			loadingInterstitial.configure(config, findViewById(R.id.loading));
			bannerAds.loadCurrent();
			nativeAd.loadAd(findViewById(R.id.ad_native), nativeSize);
		}

		// Each optional interstitial is created only if its key exists; if getJSONObject throws,
		// the field stays null and the null checks in the show helpers skip it.
		if (config.has("interOnCleanPressed")) {
			try {
				JSONObject interConfig = config.getJSONObject("interOnCleanPressed");
				interOnCleanPressed = new InterstitialManager(this);
				interOnCleanPressed.configure(interConfig);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (config.has("interOnNothingCleaned")) {
			try {
				JSONObject interConfig = config.getJSONObject("interOnNothingCleaned");
				interOnNothingCleaned = new InterstitialManager(this);
				interOnNothingCleaned.configure(interConfig);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (config.has("interOnCleaned")) {
			try {
				JSONObject interConfig = config.getJSONObject("interOnCleaned");
				interOnCleaned = new InterstitialManager(this);
				interOnCleaned.configure(interConfig);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (config.has("interOnCleanedCloseDialog")) {
			try {
				JSONObject interConfig = config.getJSONObject("interOnCleanedCloseDialog");
				closeDialogInterstitial = new InterstitialManager(this);
				closeDialogInterstitial.configure(interConfig);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// read the interstitial intervals
		try {
			longInterval = config.getInt("long");
			longCounter = longInterval;
		} catch (Exception e) {}
		try {
			shortInterval = config.getInt("short");
			shortCounter = shortInterval;
		} catch (Exception e) {}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A zero delay queues the first refresh at once; the runnable then reschedules itself
		// every 5 s until onPause removes it.
		handler.postDelayed(refreshRunnable, 0);

		AdsManager.resumeAds(bannerAds);
		// nativeAd is null until applyRemoteConfig has run, which happens after the asynchronous
		// fetch, so early resumes skip the reload.
		if (nativeAd != null) {
			// recreate
			nativeAd.destroy();
			nativeAd.loadAd(findViewById(R.id.ad_native), nativeSize);
		}

		// count down until the next loading interstitial should be shown
		tickCountdown();
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(refreshRunnable);

		AdsManager.pauseAds(bannerAds);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(refreshRunnable);

		// Each slot without an object is passed as null, so every interstitial field goes through
		// the same destroy call.
		AdsManager.destroyAds(bannerAds, loadingInterstitial, nativeAd);
		AdsManager.destroyAds(null, interOnCleanPressed, null);
		AdsManager.destroyAds(null, interOnNothingCleaned, null);
		AdsManager.destroyAds(null, interOnCleaned, null);
		AdsManager.destroyAds(null, closeDialogInterstitial, null);
	}

	/**
	 * Self-rescheduling refresh loop; it depends on handler, so it must only be posted after
	 * onCreate.
	 */
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			updateMemoryDisplay(false);
			handler.postDelayed(refreshRunnable, 5000);
		}
	};

	/**
	 * Reads the first two lines of /proc/meminfo and returns MemTotal in bytes, or 0 if an
	 * IOException occurs; a non-numeric field throws NumberFormatException to the caller.
	 */
	private long readTotalMemory() {
		long initial_memory = 0;
		try {
			FileReader fileReader = new FileReader("/proc/meminfo");
			BufferedReader reader = new BufferedReader(fileReader, 8192);

			// The "tag" prefix makes the split line up: "tag MemTotal: 3915604 kB MemFree: 812000
			// kB" gives fields[2] = 3915604 and fields[5] = 812000, both in kB.
			String lines = "tag";
			for (int i = 0; i < 2; i++) {
				lines += " " + reader.readLine();
			}
			String[] fields = lines.split("\\s+");
			for (String num : fields) {
				Log.i(lines, num + "\t");
			}
			initial_memory = Integer.parseInt(fields[2]);
			long free_memory = Integer.parseInt(fields[5]);

			Log.d("MEM", "FREE " + free_memory / 1024 + " MB");
			Log.d("MEM", "INIT " + initial_memory * 1024 + " MB");
			reader.close();
		} catch (IOException e) {

		}
		// Converts kB to bytes, e.g. 3915604 kB becomes 4009578496 bytes.
		return initial_memory  * 1024;
	}

	private void updateMemoryDisplay(boolean animate){
		// calculate used and free ram memory
		long free_memory;
		ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		//Free memory
		free_memory = memoryInfo.availMem;

		// Free share of total RAM: 1.5 GB free of 4 GB gives (int) 37.5 = 37.
		int percent = (int) ((free_memory / (float) totalMemory) * 100f);
		// A percent of 0 leaves the texts and gauge untouched.
		if(percent != 0){

			String free_mem = formatBytes(free_memory, 0);
			freeText.setText("Free: " + free_mem);
			String total_mem = formatBytes(totalMemory, 0);
			totalText.setText("Total: " + total_mem);
			String used_mem = formatBytes(totalMemory-free_memory, 0);
			usedText.setText("Used: " + used_mem);

			setProgress(percent, animate);
		}

		SharedPreferences last_boost_sp = this.getSharedPreferences("last_boost", Context.MODE_PRIVATE);
		// Empty strings are shown until a "boost_time" value has been stored in the "last_boost"
		// preferences.
		String boost_time = last_boost_sp.getString("boost_time", "");
		String memory_cleaned = last_boost_sp.getString("memory_cleaned", "");
		String cache_cleaned = last_boost_sp.getString("cache_cleaned", "");
		lastCleanText.setText("Last Boost: " + boost_time);
	}

	private void setProgress(int percent, boolean animate) {
		circleDisplay.showValue(percent, 100f, animate);
	}

	/**
	 * Picks the largest unit below the next power of 1024; GB always uses two decimals whatever
	 * decimals says. With the default locale, 1536 bytes and 0 decimals give "2 KB" and 3221225472
	 * bytes give "3.00 GB".
	 */
	public static String formatBytes(long bytes, int decimals) {
		String convertedBytes = null;
		if (1024 > bytes) {
			convertedBytes = bytes + " B";
		} else if (1024 * 1024 > bytes) {
			convertedBytes = String.format("%." + decimals + "f", (float) bytes / 1024) + " KB";
		} else if (1024 * 1024 * 1024 > bytes) {
			convertedBytes = String.format("%." + decimals + "f", (float) bytes / (1024 * 1024)) + " MB";
		} else {
			convertedBytes = String.format("%.2f", (float) bytes / (1024 * 1024 * 1024)) + " GB";
		}
		return convertedBytes;
	}

	private boolean boostMemory() {
		PackageManager pckManager = this.getPackageManager();

		Method[] methods = pckManager.getClass().getDeclaredMethods();

		// estimate the cleaned cache from the time since the last boost
		SharedPreferences cachesp = this.getSharedPreferences("CACHE", Context.MODE_PRIVATE);
		long date_last = cachesp.getLong("date_last", 0);
		long count_sec_from_last = System.currentTimeMillis() - date_last;
		int count_sec = 0;
		int random_cache = 0;
		long current_date = System.currentTimeMillis();
		SharedPreferences.Editor editor = cachesp.edit();
		editor.putLong("date_last", current_date);
		editor.apply();

		// Elapsed time is capped at one day; a first boost, with date_last 0, also takes this cap.
		if (count_sec_from_last > 24 * 60 * 60 * 1000) {
			count_sec_from_last = 24 * 60 * 60 * 1000;
		}
		count_sec = (int) (count_sec_from_last / 1000);

		// One factor per full 6 minutes elapsed. After 1 hour: 3600 s, divisor 10, count_sec
		// 36000, so the estimate is drawn from 36000 to 540000 bytes; at the 24 h cap the upper
		// bound is 311040000, which still fits in an int.
		int divisor = count_sec / (6 * 60);
		Random r = new Random();

		if (divisor > 0) {
			count_sec *= divisor;
		}
		int r_final = 15 * count_sec;
		// Under one second elapsed, count_sec is 0 and nextInt(1) yields an estimate of 0.
		random_cache = r.nextInt(r_final - count_sec + 1) + count_sec;

		// reflective call on the package manager's "freeStorage", asking it to free all it can
		// (a leading volume argument, null for internal storage, on newer phones)
		for (Method method : methods) {
			// Every declared method with this name is tried, so each overload is invoked, and a
			// failure in one is only logged.
			if (method.getName().equals("freeStorage")) {
				try {
					if (method.getParameterTypes().length == 3) {
						method.invoke(pckManager, null, Long.MAX_VALUE, null);
					} else {
						method.invoke(pckManager, Long.MAX_VALUE, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// kill background processes
		ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		this.availMemBefore = memoryInfo.availMem;
		// The process count taken here is compared with a second listing after the kills.
		List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
		int procCount = procList.size();

		for (int i = 0; i < procList.size(); i++) {

			Log.v("process: " + i, procList.get(i).processName + " pid: " + procList.get(i).pid + " importance: " + procList.get(i).importance + " reason: " + procList.get(i).importanceReasonCode);
		}
		for (int i = 0; i < procList.size(); i++) {
			ActivityManager.RunningAppProcessInfo info = procList.get(i);
			int importance = info.importance;

			int pid = info.pid;
			String pname = info.processName;

			// Processes with these names are skipped; every other one is added to killedProcesses,
			// which is never cleared and so grows across boosts, then killed three times.
			if (pname.equals("com.example.memoryboostexample")
					|| pname.equals("android")
					|| pname.equals("com.android.bluetooth")
					|| pname.equals("android.process.acore")
					|| pname.equals("system")
					|| pname.equals("com.android.phone")
					|| pname.equals("com.android.systemui")
					|| pname.equals("com.android.launcher")) {
				//do nothing
			} else {
				Log.v("manager", "task " + pname + " pid: " + pid + " has importance: " + importance + " WILL KILL");
				killedProcesses.add(pname);
				for (int z = 0; z < 3; z++) {
					activityManager.killBackgroundProcesses(procList.get(i).processName);
				}
			}
		}

		List<ActivityManager.RunningAppProcessInfo> procListFinish = activityManager.getRunningAppProcesses();
		int procFinishCount = procListFinish.size();

		for (int i = 0; i < procListFinish.size(); i++) {

			Log.v("proces after killings: " + i, procListFinish.get(i).processName + " pid:" + procListFinish.get(i).pid + " importance: " + procListFinish.get(i).importance + " reason: " + procListFinish.get(i).importanceReasonCode);

		}
		// Net drop in the running-process count; it can be negative if processes started in
		// between.
		this.processesKilled = procCount - procFinishCount;
		this.cacheSize = random_cache;
		return true;
	}

	@Override
	public void onClick(View view) {
		// circleDisplay also routes clicks here, but only the btnBoost id starts a boost.
		switch (view.getId()) {
			case R.id.btnBoost:
				try {
					// Runs on the UI thread before the task starts; exceptions are caught so the
					// progress dialog and result still appear.
					boostMemory();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i("Total Process Killed: ", this.processesKilled + "");
				Log.i("Total Cache: ", formatBytes(this.cacheSize, 0));
				Log.i("Total RAM FREE: ", formatBytes(this.memoryFreed, 0));
				new BoostTask().execute();
				if (interOnCleanPressed != null) {
					// Shown right after the task starts, while the progress dialog is up.
					showInterstitial(interOnCleanPressed);
				}
				break;
		}
	}

	private class BoostTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Captured when the task is constructed, in onClick, from the field set in onCreate.
		 */
		final Activity activity = MainActivity.this.activity;

		@Override
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage("Please wait...");
			progressDialog.setCancelable(false);
			progressDialog.show();


		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The only background work is this 1.5 s wait, which separates the kills from the
				// after-measurement.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(final Void result) {

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			updateMemoryDisplay(true);
			// calculate freed ram memory
			ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			availMemAfter = memoryInfo.availMem;
			// Freed memory is clamped to 0 when available memory did not rise; 1.20 GB before and
			// 1.35 GB after gives about 157 MB.
			if (availMemAfter > availMemBefore) {
				memoryFreed = (int) (availMemAfter - availMemBefore);
			} else {
				memoryFreed = 0;
			}


			// show boost dialog
			BoostDialog dialog = new BoostDialog(activity);
			// processesKilled and cacheSize come from boostMemory, which ran before this task
			// started.
			dialog.setProcessKilled(String.valueOf(processesKilled));
			dialog.setMemoryCleaned(formatBytes(memoryFreed, 0));
			dialog.setCacheCleaned(formatBytes(cacheSize, 0));
			dialog.show();

			// show interstitial after boost is finished
			if (interOnCleaned != null) {
				showInterstitial(interOnCleaned);
			}

		}

	}

	/**
	 * Loading interstitial.
	 */
	private void showLoadingInterstitial() {
		if (loadingInterstitial != null) {
			loadingInterstitial.show();
		}
	}

	/**
	 * Shows the given interstitial.
	 */
	private void showInterstitial(InterstitialManager interstitial) {
		if (interstitial != null) {
			interstitial.show();
		}
	}

	/**
	 * Shows the interstitial configured for closing a dialog.
	 */
	public static void showCloseDialogInterstitial() {
		if (closeDialogInterstitial != null) {
			closeDialogInterstitial.show();
		}
	}

	/**
	 * Count down all "waiting times" until a loading interstitial can be shown next.
	 */
	private void tickCountdown() {
		// With longInterval 6 the counter goes 5 down to 0 over six resumes, and the seventh
		// resume drops it to -1, shows the interstitial and resets it, so one shows every seventh
		// resume.
		longCounter--;

		if (longCounter < 0) {
			longCounter = longInterval;
			showLoadingInterstitial();
		}
	}

	/**
	 * Show rating reminder dialog.
	 */
	public static void showRateDialog(Context context) {
		// show rating dialog
		try {
			new com.b.a.a_2(context, "support@app.example")
					.b(4)
					.f(context.getString(R.string.rate_title))
					.g(context.getString(R.string.rate_text))
					.a(context.getString(R.string.rate_positive))
					.b(context.getString(R.string.rate_negative))
					.c(context.getString(R.string.rate_never))
					.d(context.getString(R.string.rate_hint))
					.e(context.getString(R.string.rate_thanks))
					.a(com.b.a.a_2.a_3.SHOW_COMMENT_DIALOG)
					.a(false)
					.a(0);
		} catch (Exception e) {
			// initialization error -> no rating dialog
			e.printStackTrace();
		}
	}

}

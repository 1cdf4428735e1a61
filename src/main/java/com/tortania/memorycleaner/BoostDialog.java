/*
 * Builds a result dialog from the boost_dialog layout that shows the processes killed, the memory
 * cleaned and the cache cleaned. Callers pass the three strings through the setters before calling
 * show. show first saves a timestamp and the memory and cache figures to the "last_boost"
 * preferences, then fills the text views and displays the dialog. Pressing OK dismisses the dialog
 * and then asks MainActivity for an interstitial and a rate prompt, in that order.
 */
package com.tortania.memorycleaner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class BoostDialog {
	
	AlertDialog.Builder dialogBuilder;
	private String processKilled, memoryCleaned, cacheCleaned;
	private TextView processKilledView, memoryView, cacheView;
	private Activity activity;
	
	public BoostDialog(final Activity activity) {
		
		this.activity = activity;
		
		dialogBuilder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View inflated = inflater.inflate(R.layout.boost_dialog, null);
		
		processKilledView = inflated.findViewById(R.id.txtDialogProcessKilled);
		memoryView = inflated.findViewById(R.id.txtMemoryCleaned);
		cacheView = inflated.findViewById(R.id.txtCacheCleaned);
		
		dialogBuilder.setView(inflated);
		
		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				
				MainActivity.showCloseDialogInterstitial();
				MainActivity.showRateDialog(activity);
				
			}
		});
		
		// The created dialog is discarded; show() on the builder creates and shows a fresh dialog
		// each time.
		dialogBuilder.create();
	}
	
	public void saveBoostStats() {
		
		Calendar cal = GregorianCalendar.getInstance(TimeZone.getDefault());
		cal.setTimeInMillis(System.currentTimeMillis());
		Date date = cal.getTime();
		// Formats the date as day/month/year with 24-hour time, followed by the AM/PM marker.
		SimpleDateFormat simpledateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss a");
		SharedPreferences.Editor editor = activity.getSharedPreferences("last_boost", Context.MODE_PRIVATE).edit();
		editor.putString("boost_time", simpledateformat.format(date));
		
		editor.putString("memory_cleaned", getMemoryCleaned());
		editor.putString("cache_cleaned", getCacheCleaned());
		
		// commit writes synchronously, so the stats are stored before the dialog appears.
		editor.commit();
		
		// processKilled is only displayed, not saved; any value never set prints as "null".
		processKilledView.setText("Total Process Killed: " + processKilled);
		memoryView.setText("Memory Cleaned: " + memoryCleaned);
		cacheView.setText("Cache Cleaned: " + cacheCleaned);
		
	}
	
	public void setProcessKilled(String processKilled) {
		this.processKilled = processKilled;
	}
	
	public String getMemoryCleaned() {
		return memoryCleaned;
	}
	
	public void setMemoryCleaned(String memoryCleaned) {
		this.memoryCleaned = memoryCleaned;
	}
	
	public String getCacheCleaned() {
		return cacheCleaned;
	}
	
	public void setCacheCleaned(String cacheCleaned) {
		this.cacheCleaned = cacheCleaned;
	}
	
	/**
	 * Order matters: the stats are saved and the views filled before the dialog is shown.
	 */
	public void show() {
		saveBoostStats();
		dialogBuilder.show();
	}
	
}

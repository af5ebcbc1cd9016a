/*
 * Schedules local notifications through AlarmManager and posts them when an alarm fires.
 * startAlarm builds a broadcast aimed back at this receiver that carries name, title and label
 * extras. It records the PendingIntent in a static list and its request code in shared
 * preferences. clearNotification cancels the app's notifications, then the alarms it can reach
 * through either record, so codes stored before a process restart are still cancelled. onReceive
 * turns the extras into a notification that opens MainActivity when tapped.
 */
package com.galrifen.tw.smapk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Alarms scheduled in this process; only clearNotification empties it.
	 */
	public static List<PendingIntent> piList = new ArrayList<PendingIntent>();

	/**
	 * Requires MainActivity.activity, which MainActivity.onCreate sets. requestCode tells alarms
	 * apart: with FLAG_UPDATE_CURRENT, reusing a code updates the earlier PendingIntent's extras,
	 * and setting it again replaces that alarm instead of adding a second one.
	 */
	public static void startAlarm(String name,String title,String label,int secondsFromNow,int requestCode,boolean repeat){
		Activity act = MainActivity.activity;
		
		Calendar c = Calendar.getInstance();
		// Example: secondsFromNow of 60 gives a wall-clock trigger time one minute after the call,
		// in milliseconds.
		c.add(Calendar.SECOND, secondsFromNow);
		
		long alarmTime = c.getTimeInMillis();
		
		AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(act, AlarmReceiver.class);
		intent.putExtra("name", name);
		intent.putExtra("title", title);
		intent.putExtra("label", label);
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		PendingIntent pi = PendingIntent.getBroadcast(act, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if(repeat){
			// Fires first at alarmTime and then once a day after that; RTC_WAKEUP wakes the device
			// for it.
			am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_DAY, pi);
		}else{
			am.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
		}
		piList.add(pi);
		// piList is lost with the process, so the request codes are kept for clearNotification too.
		SharedPreferences sp = act.getSharedPreferences("AlarmReceiver", Context.MODE_PRIVATE);
		// The set returned by getStringSet is copied before it is changed; because codes are
		// strings in a set, a reused code is stored only once.
		Set<String> codes = new HashSet<String>(sp.getStringSet("codes", new HashSet<String>()));
		codes.add(String.valueOf(requestCode));
		sp.edit().putStringSet("codes", codes).commit();
	}
	
	/**
	 * The second loop rebuilds each PendingIntent from a stored code with an Intent for the same
	 * component. Intent matching ignores extras, so it matches the alarm that startAlarm scheduled
	 * with that code.
	 */
	public static void clearNotification(Context context){
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancelAll();
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		for(PendingIntent pi:piList){
			am.cancel(pi);
		}
		piList.clear();
		SharedPreferences sp = context.getSharedPreferences("AlarmReceiver", Context.MODE_PRIVATE);
		for(String code:sp.getStringSet("codes", new HashSet<String>())){
			am.cancel(PendingIntent.getBroadcast(context, Integer.parseInt(code), new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// Dropping the key after cancelling means the next startAlarm begins a new set.
		sp.edit().remove("codes").commit();
	}
	
	/**
	 * The notification uses the app icon, so ApplicationInfo is looked up first, and nothing is
	 * shown if that lookup fails. The name extra becomes the ticker text, and title and label
	 * become the title and body.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("onReceive", " begin");
		
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Bundle extras = intent.getExtras();
		
	    PackageManager pm = context.getPackageManager();
	    ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		int appIconResId = applicationInfo.icon;
		Notification notification = new Notification(appIconResId, (String)extras.get("name"), System.currentTimeMillis());

		notification.defaults = Notification.DEFAULT_SOUND;
		// FLAG_AUTO_CANCEL removes the notification when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Yields 1 to 10000, so successive alarms usually get separate notifications instead of
		// replacing each other. The same id is the request code of the tap intent.
		int id = (int) (Math.random()*10000)+1;
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, new Intent(context,MainActivity.class), 0);
		notification.setLatestEventInfo(context, (String)extras.get("title"), (String)extras.get("label"), contentIntent);
		
		mNM.notify(id, notification);
	}
}

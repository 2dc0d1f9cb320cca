/*
 * Counts down six timers kept in the "TimeToNotify" shared preferences and posts a notification as
 * each one crosses zero. onCreate clears the static flags and schedules a tick on a Handler every
 * second. On its first tick, updateTime loads the timers from preferences. Every tick then
 * decrements each timer, commits it back, shows any notification that is due and posts the next
 * tick. Ticks stop once every timer is past its notification window, or when the static
 * StopService flag is set, which zeroes all six stored values first.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service
{
    
	/**
	 * Becomes true once the timers are loaded from preferences, so later ticks keep counting from
	 * the fields instead of reloading them.
	 */
	public static boolean isServiceActive=false;
	/**
	 * Checked on each tick; when true, the next tick writes zero to every stored timer and stops
	 * the service instead of counting.
	 */
	public  static boolean StopService=false;
	
	public static String ReminderText;
	public static String EnergyText;
	/**
	 * Package whose icon and launch intent the notifications use.
	 */
	public final String PackageName="com.gng.hardtime.prisonescape2016";
	
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Static fields outlive a stopped service in the same process, so both are reset here;
        // otherwise the first tick would skip reloading the timers.
        isServiceActive=false;
        StopService=false;
        
        // Drops any pending tick before the first one is posted, so only one chain of ticks runs.
        stopTimer();
        
        Log.e("", " Service Start");
    
        mHandler.postDelayed(mUpdateTime, 1000);
        
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If the system kills the service, START_STICKY has it recreated, and onCreate then
        // resumes from the values committed on the last tick.
        return START_STICKY;
    }
    
    
	

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
    
	/**
	 * Remaining times read from and written back to preferences on every tick.
	 */
	int energyPushTimeLeft;
	int reminderTimeLeft;
	int healthTimeLeft;
	int dailyTimeLeft;
	int weeklyTimeLeft;
	int monthlyTimeLeft;

	private final Handler mHandler = new Handler();
	Runnable mUpdateTime = new Runnable()
	{
        @Override
		public void run()
		{
			// An exception in a tick stops the service, and no further tick is posted.
			try{updateTime();} catch(Exception e){stopSelf();}
		}
	};
	
	// Called once per second: the energy timer counts down in milliseconds, the others by one per tick.
	void updateTime() 
	{
		Log.e("", " timer started ");
		if(StopService == true)
		{
			mHandler.removeCallbacks(mUpdateTime);
			
			Log.e("", " pause service called");
			// The six keys are the same ones loaded on the first tick; each commit writes
			// synchronously.
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", MODE_PRIVATE);
	        SharedPreferences.Editor prefEditor = settings.edit();
	        prefEditor.putInt("TimeInMilis", 0); 
	        prefEditor.commit();
	        
	        prefEditor.putInt("ReminderCallDuration", 0); 
			prefEditor.commit();
			
			prefEditor.putInt("healthTimer", 0); 
			prefEditor.commit();
			
			prefEditor.putInt("dailyLeaderBoardTimer", 0); 
			prefEditor.commit();
			
			prefEditor.putInt("weaklyLeaderBoardTimer", 0); 
			prefEditor.commit();
			
			prefEditor.putInt("MonthlyLeaderBoardTimer", 0); 
			prefEditor.commit();
			
			isServiceActive=false;
			stopSelf();
		}
		else
		{
			// Only the first tick after onCreate loads the stored values.
			if(isServiceActive == false)
			{
				isServiceActive=true;
				
				SharedPreferences settings = getSharedPreferences("TimeToNotify", MODE_PRIVATE);
				energyPushTimeLeft = settings.getInt("TimeInMilis", 0);
				Log.e("", " energyPushTime = "+ energyPushTimeLeft);
				
				reminderTimeLeft = settings.getInt("ReminderCallDuration", 0);
				Log.e("", " timeReminder = "+ reminderTimeLeft);
				
				healthTimeLeft = settings.getInt("healthTimer", 0);
				dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer", 0);
				weeklyTimeLeft = settings.getInt("weaklyLeaderBoardTimer", 0);
				monthlyTimeLeft = settings.getInt("MonthlyLeaderBoardTimer", 0);
			}
		
			// Energy is stored in milliseconds, so it drops by 1000 per one-second tick, stopping at
			// the lowest int rather than wrapping round to positive; the other timers drop by 1.
			energyPushTimeLeft = Math.max(energyPushTimeLeft, Integer.MIN_VALUE + 1000) - 1000;
			
			Log.e("", ""+energyPushTimeLeft);
			
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", MODE_PRIVATE);
	        SharedPreferences.Editor prefEditor = settings.edit();
	        prefEditor.putInt("TimeInMilis", energyPushTimeLeft); 
	        prefEditor.commit();
	       
	        reminderTimeLeft = reminderTimeLeft - 1;
	        Log.e("", ""+reminderTimeLeft);
	        prefEditor.putInt("ReminderCallDuration", reminderTimeLeft); 
			prefEditor.commit();
			
			healthTimeLeft = healthTimeLeft - 1;
			Log.e("Health Time Left", ""+healthTimeLeft);
			prefEditor.putInt("healthTimer", healthTimeLeft); 
			prefEditor.commit();
			
			dailyTimeLeft = dailyTimeLeft - 1;
			Log.e("Daily Time Left", ""+dailyTimeLeft);
			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft); 
			prefEditor.commit();
			
			weeklyTimeLeft = weeklyTimeLeft - 1;
			Log.e("Weekly Time Left", ""+weeklyTimeLeft);
			prefEditor.putInt("weaklyLeaderBoardTimer", weeklyTimeLeft); 
			prefEditor.commit();
			
			monthlyTimeLeft = monthlyTimeLeft - 1;
			Log.e("Monthly Time Left", ""+monthlyTimeLeft);
			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft); 
			prefEditor.commit();
			
			// A 1000 ms step lands in [-1000, 0) exactly once, so the notification fires once. For
			// example, 2500 becomes 1500, then 500, then -500 (notify), then -1500 (no notify).
			if((energyPushTimeLeft < 0) && (energyPushTimeLeft >= -1000))
			{
				showPush("Energy is Full", "Your Energy is now Full!!\nCome back and continue your escape quest.", 1);
			}
			
			// A counter reaches -1 one tick after reaching 0, and the next tick takes it to -2,
			// which is outside the window.
			if((reminderTimeLeft < 0) && (reminderTimeLeft >= -1))
			{
				showPush("Come Back!", "The word about your escape is spreading. Come and continue your escape quest.", 2);
			}
			
			if((healthTimeLeft < 0) && (healthTimeLeft >= -1))
			{
				showPush("Your purchase is complete", "Your purchase is complete", 3);
			}
			
			if((dailyTimeLeft < 0) && (dailyTimeLeft >= -1))
			{
				showPush("Your upgrade is complete", "Your upgrade is complete", 4);
			}
			
			if((weeklyTimeLeft < 0) && (weeklyTimeLeft >= -1))
			{
				showPush("Weekly competition has ended", "Click to Claim Your Rewards", 5);
			}
			
			if((monthlyTimeLeft < 0) && (monthlyTimeLeft >= -1))
			{
				showPush("Monthly competition has ended", "Click to Claim Your Rewards", 6);
			}
			
			// Stops only when every timer is below its window, meaning each notification is either
			// already shown or was skipped; otherwise the next tick is posted.
			if ((monthlyTimeLeft < -1) && (weeklyTimeLeft < -1) && (dailyTimeLeft < -1) && (healthTimeLeft < -1) && (reminderTimeLeft < -1) && (energyPushTimeLeft < -1000)) 
			{
				Log.e("", " Stopping Service ");
				stopSelf();
	        }
			else
			{
				mHandler.postDelayed(mUpdateTime, 1000);
			}
			
	    }
	 }
	

    /**
     * The id is used as both the PendingIntent request code and the notification id, so each of
     * the six kinds replaces only its own earlier notification.
     */
    @SuppressWarnings("deprecation")
	void showPush(CharSequence Title, CharSequence disc, int id) 
    {
		Log.e("showPush", Title.toString());
		
		android.app.NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	Resources res = getResources();
		int icon;
		try {
			PackageManager pm = this.getPackageManager();
			// Takes the icon from the installed package's application info; if that package is not
			// found, it looks up a drawable named "app_icon" in it instead.
			ApplicationInfo info = pm.getApplicationInfo(PackageName, 0);
			icon = info.icon;
		} catch (PackageManager.NameNotFoundException e1) {
			icon = res.getIdentifier("app_icon", "drawable", PackageName);
			e1.printStackTrace();
		}
		android.app.Notification notification = new android.app.Notification(icon, Title, System.currentTimeMillis());
	
		Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(PackageName);
		// FLAG_CANCEL_CURRENT discards any earlier PendingIntent with the same request code before
		// creating this one.
		PendingIntent contentIntent = PendingIntent.getActivity(this,  id,  notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	
		notification.setLatestEventInfo(this, Title, disc, contentIntent);
		// The notification is removed once the user taps it.
		notification.flags = notification.flags | android.app.Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		
		
		if(mNotificationManager != null)
		{
	    	mNotificationManager.notify(id, notification);
		}
     }
	
	/**
	 * Removes any pending tick; exceptions are ignored.
	 */
	public void stopTimer()
    {
    	try{  
    		mHandler.removeCallbacks(mUpdateTime); 
    	}catch(Exception e){}
    }
   
}

/*
 * Hosts the Unity player and links it to the LemonGame SDK, JPush, device queries and system
 * brightness and clipboard settings. Most static methods work through the static activity field,
 * which onCreate sets, so they cannot run before onCreate. Results reach the game asynchronously
 * through UnityPlayer.UnitySendMessage, addressed to the object named in SDKMan. Lifecycle
 * overrides pass each stage to LemonGame, and pause and resume also to JPush. The brightness mode
 * and level read in onCreate and onResume are what RecoverBrightness and onDestroy restore after
 * SetLowBrightness.
 */
package com.galrifen.tw.smapk;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.lemongame.android.LemonGame;
import com.lemongame.android.LemonGameUtil;
import com.lemongame.android.ad.LemonGameADSetting;
import com.quavoto.authorization.googlelogin.LemonGameGoogleLogin;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.yunva.im.sdk.lib.YvLoginInit;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
   
    /**
     * Set in onCreate; the static helpers that need a Context or call the SDK read it.
     */
    static Activity activity;
    /**
     * Name of the Unity object that receives every UnitySendMessage callback here;
     * SDKSetReceiverName replaces it.
     */
    static String SDKMan = "SDKMan";
    public static String Msg = "";
    /**
     * Starts true and becomes false only when the SDK init callback reports a non-zero code.
     */
    public static boolean InitSucced = true;

    

    //屏幕亮度
    private static int ScreenBrightness = 255;
    
    //是否设置自动亮度
    private static boolean IsAutoScreen_Brightness = false;
    /**
     * GetChannelID returns this value unchanged; SDKInit passes the UMENG_CHANNEL meta-data value
     * to the SDK instead.
     */
    private static String mChannelIDStr = "2001";

    /**
     * Next alarm request code. LocalNotify reloads it from shared preferences and saves it back,
     * so this initial 0 is used only when nothing is stored yet.
     */
    private static int ID = 0;
    //用于存储复制到粘贴板的字符串
    private static ClipboardManager clipboard = null;
    
    
    /**
     * Receives battery broadcasts from the registration in onCreate and forwards level and scale
     * to the game; -1 is used for a missing extra.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
    	 
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra("level", -1);
            int maxlevel = intent.getIntExtra("scale", -1);
            SendBatterLevel(level, maxlevel);
        }    
    };
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		try {
			// Registered before the SDK calls, so battery updates still arrive if a later step
			// throws; any exception here is only printed.
			registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

			//初始化 Yunva sdk
			YvLoginInit.initApplicationOnCreate(getApplication(),"1000060");
			JPushInterface.init(this);
			
			// Records whether automatic brightness was on, so that mode can be switched back after
			// SetLowBrightness forces manual mode.
			if(Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
				IsAutoScreen_Brightness = true;
			}
			// 255 is used when the setting is absent.
			ScreenBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//设置对方接收消息的名称
	public static void SDKSetReceiverName(String name)
	{  
		SDKMan = name;
	}

	//退出unity程序
	public static void QuitUnity()
	{
		// Exits by killing the app's own process; finish and System.exit follow it.
		Log.e("UE-Java-QuitUnity", "begin ");
		android.os.Process.killProcess(android.os.Process.myPid());
		
		activity.finish();
		System.exit(0);
		
		Log.e("UE-Java-QuitUnity", "end ");
	}
	
	//取消广播的注册
	public void UnRegisterReceiver()
	{
		// Stops battery updates to the game.
		unregisterReceiver(mReceiver);
	}
	
	//SDK 初始化
	public static void SDKInit(){
		
		   try {
		       // A missing package or missing meta-data throws into the catch, which only logs, so
		       // InitSDK is not called and no init callback reaches the game.
		       ApplicationInfo ap = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
		       String unionId = ap.metaData.getString("UMENG_CHANNEL");
			   String pkName = activity.getPackageName();
			   String clientVersion = activity.getPackageManager().getPackageInfo(pkName, 0).versionName;   
			   
			   Log.e("UE-Java-SDKInit", "get versionName is ok "+ clientVersion + " mChannelIDStr: "+unionId);   
			   InitSDK("1321009",clientVersion,unionId);
		   } catch (Exception e) {   
		        Log.e("UE-Java-SDKInit", "get versionName error "+e.getMessage());   
		        e.printStackTrace();   
		    } 
		
	}
	
	  /**
	   * Calls LemonGame.init with fixed locale and product strings; callback code 0 means success.
	   * Either way InitSucced is updated, and the SDK's content string goes to the game as
	   * InitSuccessCallBack or InitFailCallBack.
	   */
	  private static void InitSDK(String gameId,String clientVersion,String unionId){
			LemonGame.init(activity, "zh-tw2", gameId, clientVersion, unionId, "", "Hahaplay_Taiwan_Android", "zh-tw2", new LemonGame.IInitCallbackListener() {
		         @Override
		            public void onComplete(int msg, String content) {
		            	if (msg == 0) {
		                    //初始化成功
		            		Log.e("UE-Java-SDKInit", "succed");
		                    
		            		InitSucced = true;
		            		            		
		                    UnityPlayer.UnitySendMessage(SDKMan, "InitSuccessCallBack", content);
		                } else {
		                    // 初始化失败
		                	Log.e("UE-Java-SDKInit", "error");
		                	
		                	InitSucced = false;
		                	
		                	//转发回游戏客户端
		                	UnityPlayer.UnitySendMessage(SDKMan, "InitFailCallBack", content);
		                }
		            }
		        });
	}
	
	//获取初始化是否成功
	public static boolean IsInitSucced()
	{
		return InitSucced;
	}
	
	//获取渠道ID
	public static String GetChannelID()
	{
		return  mChannelIDStr;
	}
	//SDK登录
	public static void SDKLogin()
	{
		// Opens the SDK login screen. The game receives msg, user_id, user_name and sign joined by
		// commas; for example msg "ok" with ids 7, "a", "s" gives "ok,7,a,s". If a key is missing,
		// all three are skipped and only "ok," is sent.
		LemonGame.lemonLoginCenter(activity, new LemonGame.ILemonLoginCenterListener(){
			public void onComplete(String ret,int code,String msg,String data){
				String rolemsg = msg + ",";
				
	            try {
	    			JSONObject jsonObject = LemonGameUtil.parseJson(data);
	    			
		            String user_id = jsonObject.getString("user_id");
		            String user_name = jsonObject.getString("user_name");
		            String sign = jsonObject.getString("sign");
		            
		            rolemsg = rolemsg + user_id + ",";
		            rolemsg = rolemsg + user_name + ",";
		            rolemsg = rolemsg + sign;
	            } catch (JSONException e) {
	    			e.printStackTrace();
	            }
                // Code 0 selects LoginSuccessCallBack and any other code LoginFailCallBack, with
                // the same message format.
                if(code == 0) {
                    Log.e("LemonSDKLoginCallBack", "login succed:"+msg);
                    UnityPlayer.UnitySendMessage(SDKMan, "LoginSuccessCallBack", rolemsg);
                }else{
                    Log.e("LemonSDKLoginCallBack", "login error:"+msg);
                    UnityPlayer.UnitySendMessage(SDKMan, "LoginFailCallBack", rolemsg);
                }
            }
		});
	}

	
	//SDK 进行支付
	public static void SDKPay(String pay_ext,String productId,String serverId)
	{		
		Log.e("UE-Java-SDKPay", "pay_ext :"+ pay_ext + " productId:"+productId+ " serverId:" + serverId);
		// An exception while starting the purchase is only logged, and nothing is sent to the
		// game.
		try
		{
			LemonGame.LemonPurchase(activity, pay_ext, productId, serverId, new LemonGame.IPurchaseListener(){
				
				public void onComplete(int code,String msg){
					// Code 0 is success. A null msg sends no callback for either outcome.
					if(code == 0){
						Log.e("LemonSDKPayCallBack", "pay succed :"+msg);
						 if (msg != null) {
							 UnityPlayer.UnitySendMessage(SDKMan, "PaySuccessCallBack", msg);
						 }
					}else{
						Log.e("LemonSDKPayCallBack", "pay error:"+msg);
						if(msg != null){
							UnityPlayer.UnitySendMessage(SDKMan, "PayFailCallBack", msg);	
						}
					}
				}
			});
		}
		catch(Exception e2)
		{
			Log.e("UE-Java-SDKPay exception", e2.toString());   
		}
	}

	public static void SDKAddLevelEvent()
	{		
		try
		{
			// Forwards a level event to LemonGameADSetting; any exception is only logged.
			LemonGameADSetting.adLevelEvent(activity);
		}
		catch(Exception e2)
		{
			Log.e("UE-Java-SDKAddLevelEvent exception", e2.toString());   
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK reply to the Google account picker is passed on, as the chosen account
		// name.
		if (requestCode == LemonGameGoogleLogin.REQUEST_CODE_PICK_ACCOUNT && resultCode == RESULT_OK) {
			LemonGameGoogleLogin.getInstance().getUsername(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
		}
	}
	
	/**
	 * onStart, onRestart, onPause, onStop and onDestroy call super first and then the matching
	 * LemonGame hook; onResume reads brightness before calling super.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		LemonGame.lemonSDKonstart(activity);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		LemonGame.lemonSDKonRestart(activity);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		//统计游戏时间
		LemonGame.lemonSDKonPause(activity);

		JPushInterface.onPause(activity);
	}
	
	@Override
	protected void onResume() {
		//记录原始亮度
		ScreenBrightness = Settings.System.getInt(this.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS,255);
		try {
			// Unlike onCreate, this read has no default, so a missing setting throws and leaves
			// the previous flag. It also resets the flag to false in manual mode, which onCreate
			// never does.
			if(Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
				IsAutoScreen_Brightness = true;
			}else{
				IsAutoScreen_Brightness = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();

		//统计游戏时间
		LemonGame.lemonSDKonResume(activity);
		JPushInterface.onResume(activity);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		LemonGame.lemonSDKonStop(activity);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LemonGame.lemonSDKonDestory(activity);
		
		if(mReceiver != null)
		{
			unregisterReceiver(mReceiver);
		}
		
		// Turns automatic mode back on if it was on when last read, undoing SetLowBrightness's
		// switch to manual; the level itself is not restored here.
		if(IsAutoScreen_Brightness)
		{
			Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		}
		
		Log.e("UE-Java-onDestroy", "end: ");
	}
	
	//获取设备名
	public static String GetDeviceName()
	{
		String devicename = "";
		
		try {
			devicename = Build.MODEL;
			// On any exception, the value reached so far is returned: the raw model string or the
			// empty string.
			devicename = new String(devicename.getBytes(),"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return devicename;
	}
	
	//获取操作系统
	public static String GetSystemVersion()
	{
		String systemversion = "";
		
		try {
			systemversion = Build.VERSION.RELEASE;
			systemversion = new String(systemversion.getBytes(),"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return systemversion;
	}

	//获取Mac地址
	public static String GetMacAddress()
	{
		String macAddress = "";
		
		try {
			WifiManager wifiMgr = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE); 
			// A null manager or missing connection info leaves the result empty. If getMacAddress
			// returns null, getBytes throws, the exception is printed, and null is returned.
			WifiInfo wifiInfo = (null == wifiMgr ? null: wifiMgr.getConnectionInfo());   
			if (null != wifiInfo) 
		    {      
				macAddress = wifiInfo.getMacAddress()  ;  
				macAddress = new String(macAddress.getBytes(),"UTF-8");
		    }else{
				Log.e("UE-Java-GetMacAddress", "error wifiinfo == null" );
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return macAddress;
	}

	//获取当前CPU频率
	public static int GetCurCpuFreq()
	{
		return UECPUTools.GetCurCpuFreq();
	}

	//最大CPU频率
	public static int GetMaxCpuFreq()
	{
		return UECPUTools.GetMaxCpuFreq();
	}

	//获取最小CPU频率
	public static int GetMinCpuFreq()
	{
		return UECPUTools.GetMinCpuFreq();
	}

	//获取CPU名称
	public static String GetCurCpuName()
	{
		return UECPUTools.GetCpuName();
	}

	//获取未使用的内存
	public static long GetUnUsedMemery() {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);    
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();    
        am.getMemoryInfo(mi);   
        // availMem is in bytes, so the result is in kilobytes; for example 2147483648 bytes gives
        // 2097152.
        return mi.availMem / 1024;   
    }
	
	//获取全部的内存
	public static long GetTotalMemery()
	{
		    // 1024*1024 is returned when reading fails with an IOException.
		    long mTotal = 1024*1024;
	        String path = "/proc/meminfo";
	        String content = null;
	        BufferedReader br = null;
	        try {
	            br = new BufferedReader(new FileReader(path), 8192);
	            String line;
	            // Only the first line is parsed, normally the MemTotal line. The text between the
	            // colon and the first 'k' is the size in kB, so "MemTotal: 3884532 kB" gives
	            // 3884532.
	            if ((line = br.readLine()) != null) {
	                content = line;
	            }
	            int begin = content.indexOf(':');
	            int end = content.indexOf('k');
	            content = content.substring(begin + 1, end).trim();
	            mTotal = Integer.parseInt(content);
	            return mTotal;
	        } catch (IOException e) {
	            e.printStackTrace();
	        }finally{
	        	if(br != null){
	        		try {
	        			br.close();
	        		} catch (IOException e) {
	        			e.printStackTrace();
	        		}
	        	}
	        }
	        return mTotal;
	}
	
	//发送电池当前电量
	public static void SendBatterLevel(int level,int maxlevel)
	{
		// The charge is sent as a fraction of scale: level 45 and scale 100 give "0.45", and both
		// -1 defaults give "1.0".
		String msg = Float.toString(level/(float)maxlevel);
		UnityPlayer.UnitySendMessage(SDKMan, "BatterCallBack", msg);
	}
	
	//停止消息推送
	public static void StopPush()
	{
		JPushInterface.stopPush(activity);
	}
	//恢复消息推送
	public static void ResumePush()
	{
		// resumePush is called only when JPush reports push as stopped.
		if(IsPushStopped())
		{
			JPushInterface.resumePush(activity);
		}
	}
	//是否停止了消息推送
	public static  boolean IsPushStopped()
	{
		return JPushInterface.isPushStopped(activity);
	}
		
	//设置低亮度
	public static void SetLowBrightness(int brightness)
	{
		
		// Values of 1 or less, such as 0 or -5, become 1.
		if(brightness <= 1)
		{
			brightness = 1;
		}
		
		try {
			// Automatic mode is switched to manual before the level is written. The earlier mode
			// stays in IsAutoScreen_Brightness for RecoverBrightness and onDestroy; any failure is
			// only printed.
			if(Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
			{
				Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			}
			
			Log.e("SetLowBrightness", String.valueOf(brightness));
			
			Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,brightness);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//恢复亮度
	public static void RecoverBrightness()
	{
		Log.e("RecoverBrightness", String.valueOf(ScreenBrightness));
		// Writes back the level captured in the last onCreate or onResume, then re-enables
		// automatic mode if it was on then. Unlike SetLowBrightness, there is no try here, so a
		// settings failure propagates to the caller.
		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,ScreenBrightness);
		if(IsAutoScreen_Brightness)
		{
			Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		}
	}
	
	//设置Alarm消息提醒  name提示文字 title消息的标题 message消息内容 time多少秒后执行 repeat是否每天重复执行
	public static void LocalNotify(String name,String title,String message,int time,boolean repeat)
	{
		Log.e("UE-Java-LocalNotify", "name :"+ name + " title:"+title+ " message:" + message + " time:"+time+ " repeat:"+repeat);
		// The counter is kept across restarts, so a new alarm's request code never replaces a pending one.
		SharedPreferences sp = activity.getSharedPreferences("AlarmReceiver", Context.MODE_PRIVATE);
		// Example: a stored 4 schedules this alarm with request code 4 and saves 5. With nothing
		// stored, the in-memory ID is used.
		ID = sp.getInt("ID", ID);
		if(repeat)
		{
			AlarmReceiver.startAlarm(name,title,message, time, ID++,repeat);
		}else
		{
			AlarmReceiver.startAlarm(name,title,message, time, ID++,repeat);
		}
		sp.edit().putInt("ID", ID).commit();
	}
	
	public static void CancelLocalNotify(){
		// Cancels shown notifications and the alarms recorded by AlarmReceiver.startAlarm.
		AlarmReceiver.clearNotification(activity);
	}
	//复制字符串到剪切板
	public static void CopyTextToClipboard(String str)
	{
		Log.e("UE-Java-CopyTextToClipboard", "str :"+ str);
		try
		{
			// A thread without a Looper gets one prepared before the clipboard service is used.
			Looper looper = Looper.myLooper();
			if (looper == null) {
				Looper.prepare();
			}
			
			// Above Honeycomb, the content ClipboardManager is cached in the static field that
			// GetTextFromClipboard reuses; older versions use the uncached text ClipboardManager.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
				clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText("data", str));
				Log.e("UE-Java-CopyTextToClipboard", "android.content.ClipboardManager set str to primaryclip :"+ str);
			} else {
				  android.text.ClipboardManager c = (android.text.ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		          c.setText(str);
		          Log.e("UE-Java-CopyTextToClipboard", "android.text.ClipboardManager str to primaryclip :"+ str);
			}	
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	//从剪切板读取字符串
	public static String GetTextFromClipboard()
	{
		String cliptext = "";
		// Text copied before any CopyTextToClipboard call of this session is read too.
		if (clipboard == null) {
			clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		}
		
		// Only a plain-text primary clip is read, and only its first item; otherwise the empty
		// string is returned.
		if( clipboard != null && 
			clipboard.hasPrimaryClip() && 
			clipboard.getPrimaryClipDescription().hasMimeType("text/plain")) 
		{
			ClipData.Item clipitem = clipboard.getPrimaryClip().getItemAt(0);
			cliptext = clipitem.getText().toString();
		}  
	
		return cliptext;
	}
}

/*
 * Starts the EaseMob SDK in push mode, registers the device with an HTTP push server once, and
 * logs in to the messaging service with the id that server returns. On a first run, init hands
 * registration and subscription to a background task; onPostExecute then saves a registered flag
 * and credentials in default shared preferences, broadcasts a registration intent and logs in.
 * Later runs ping the server and log in with the stored credentials. The server address and the
 * three URL fields are static state that initEaseMob rewrites, so it runs before either task
 * builds a URL.
 */
package com.easemob.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.easemob.EaseMob;
import com.easemob.EaseMobService;
import com.easemob.core.EMConfig;
import com.easemob.util.EMLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * Public entry points are static; the single instance exists so the non-static inner AsyncTask
 * classes have an enclosing object.
 */
public class EaseMobPush {
	//消息接收intent filter action
	public static final String PUSH_INTENT_ACTION = "com.easemob.push.action";
	//Intent extra field for message type:  PUSH_TYPE_NOTIFICATION/PUSH_TYPE_MESSAGE/PUSH_TYPE_MULTIMEDIA/PUSH_TYPE_REGISTRATION
	public static final String PUSH_INTENT_TYPE = "EaseMobPush.MsgType";
	//普通通知类消息
	public static final int PUSH_TYPE_NOTIFICATION = 0;
	//普通消息类消息
	public static final int PUSH_TYPE_MESSAGE = 1;
	//其他多媒体消息
	public static final int PUSH_TYPE_MULTIMEDIA = 2;
	//设备注册
	public static final int PUSH_TYPE_REGISTRATION = 3;
	//设备注册后广播的注册ID
	public static final String PUSH_REGISTRATION_ID = "EaseMobPush.RegId";
	//通知类消息附带的通知ID
	public static final String PUSH_NOTIFICATION_ID = "EaseMobPush.NotifyId";
	//消息内容
	public static final String PUSH_MESSAGE = "EaseMob.Msg";
	//shared preference flag: 是否已经注册
	private static final String PREF_PUSH_REGISTERED = "EaseMobPush.registered";
	//shared preference flag: 用户名
	private static final String PREF_PUSH_USERNAME = "EaseMobPush.username";
	//shared preference flag: 密码
	private static final String PREF_PUSH_PASSWORD = "EaseMobPush.password";

	
	private static final String TAG = "EaseMobPush";

	private static EaseMobPush instance = null;

	// 注册extesion url: http://pushserver:port/subscribers
	private static String REG_URL = ":7894/subscribers";
	// 订阅extesion url: http://pushserver:port/subscriber/v5jid/subscriptions
	private static String SUBSCRIBE_URL = ":7894/subscriber/%jid%/subscriptions/";
	/**
	 * The user name is appended per request, giving PUSHSERVER + ":7894/subscriber/" + user.
	 */
	private static String PING_URL = ":7894/subscriber/"; // ping url
	
	private final static String CONFIG_EASEMOB_PUSH_ADDRESS = "EASEMOB_PUSH_ADDRESS"; //manifest meta-data key for the push server address
	
	/**
	 * A manifest meta-data value overwrites this on every init, but the URL fields take only the
	 * value present on the first init.
	 */
	private static String PUSHSERVER = "http://push.easemob.com"; //推送服务地址，客户端可通过application meta data接口自己配置

	/**
	 * 初始化和环信服务端连接
	 * 
	 * @param context
	 *            Android Context
	 */
	public static void init(Context context) {
		// Runs first so the URL fields carry the server prefix before registerDevice or pingServer
		// build a URL from them.
		getInstance().initEaseMob(context);
		// The flag defaults to false, so a first run, or a run after a failed registration,
		// registers again; login then happens later in onPostExecute, not here.
		if(!getRegistered()) {
			getInstance().registerDevice();
		} else {
			// The ping runs on a background thread while login starts right away, so the two are
			// not ordered.
			getInstance().pingServer(getUserName());
			EaseMob.login(getUserName(), getPassword());
		}

	}
	
	/**
	 * 停止接收消息推送
	 * 
	 * @param context
	 *            Android Context
	 */
	public static void stopPush(Context context) {
		// Only logs out; the registered flag and stored credentials remain, so resumePush later
		// takes the ping-and-login branch of init.
		EaseMob.logout();
		Log.i(TAG, "stop push");
	}
	
	/**
	 * 重新启动消息推送
	 * 
	 * @param context
	 *            Android Context
	 */	
	public static void resumePush(Context context) {
		Log.i(TAG, "resume push: app context:" + EaseMob.applicationContext);
		EaseMobPush.init(context);
	}

	/**
	 * 取得SDK单例实例
	 */
	private static EaseMobPush getInstance() {
		if (instance == null) {
			instance = new EaseMobPush();
		}
		return instance;
	}
	
	/**
	 * 初始化配置环信系统信息
	 * @param appContext
	 */
	private void initEaseMob(Context appContext) {
		EaseMob.isPushMode = true;
		EMConfig.debugEnabled = true;
		EaseMob.init(appContext);
		EaseMob.ORGKEY = "easemobpush";
		//检查是否配置了推送服务地址
		String packageName = appContext.getPackageName();
		try {
			ApplicationInfo ai =      
				appContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// A missing meta-data bundle and a missing key both yield null and keep the default
			// server.
			String pushServer = bundle == null ? null : bundle.getString(CONFIG_EASEMOB_PUSH_ADDRESS);
			if(pushServer == null) {
				EMLog.i(TAG, "use default push server");
			} else {
				PUSHSERVER = pushServer;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the default server address stays in use.
			e.printStackTrace();
		} 
		
		// prefix the server only once, init runs again on resumePush
		if (REG_URL.startsWith(":")) {
			REG_URL = PUSHSERVER + REG_URL;
			SUBSCRIBE_URL = PUSHSERVER + SUBSCRIBE_URL;
			PING_URL = PUSHSERVER + PING_URL;
		}

		EMLog.d("init easemob push:", " APPKEY:" + EaseMob.APPKEY + " domain:"
				+ EaseMob.DOMAIN + " HOST:" + EaseMob.HOST + " PUSHSERVER:"
				+ PUSHSERVER);
	}
	
	private void registerDevice() {
		new RegisterDeviceTask().execute();
	}

	private void pingServer(String user) {
		new PingServerTask().execute(user);
	}
	
	class RegisterDeviceTask extends AsyncTask<Void, Void, String> {

		/**
		 * Reads ro.serialno through reflection with "unknown" as its default, giving APPKEY + "-"
		 * + serial, e.g. "myapp-ABC123"; if reflection throws, a random UUID is used instead,
		 * which differs on each registration attempt.
		 */
		private String getDeviceId() {
			String deviceId;
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class, String.class);
				String serialnum = (String) (get.invoke(c, "ro.serialno",
						"unknown"));
				deviceId = EaseMob.APPKEY + "-" + serialnum;
				EMLog.d(TAG, "device id:" + deviceId);
			} catch (Exception e) {
				deviceId = UUID.randomUUID().toString();
				EMLog.e(TAG,
						"error when try to get device serial num, return uuid:"
								+ deviceId);
			}
			return deviceId;
		}

		@Override
		protected String doInBackground(Void... params) {
			String deviceId = getDeviceId();
			Log.i(TAG, "register device with device id:" + deviceId);

			StringBuffer sb = new StringBuffer();
			OutputStream os = null;
			BufferedReader rd = null;
			try {
				// The full body is, for example, "proto=xmpp&lang=zh&badge=0&token=myapp-ABC123",
				// with the token URL-encoded.
				String requestParams = "proto=xmpp&lang=zh&badge=0&";
				requestParams += String.format("token=%s", URLEncoder.encode(deviceId, "UTF-8"));
				EMLog.d(TAG, "url:" + REG_URL);
				EMLog.d(TAG, "data:" + requestParams);
				EMLog.d(TAG, "appkey:" + EaseMob.APPKEY);
				
				URL url = new URL(REG_URL);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				String authorization = "<push-user>:<push-password>";
				// NO_WRAP keeps the Base64 text on one line, since a header value cannot contain
				// line breaks.
				String authHeader = "Basic "+new String(Base64.encode(authorization.getBytes(), Base64.NO_WRAP));
				conn.setRequestProperty("Authorization", authHeader);
				conn.addRequestProperty("appkey", EaseMob.APPKEY);
				conn.connect();
				os = conn.getOutputStream();
				os.write(requestParams.getBytes());
				os.close();
				// Reading the response code completes the request and blocks until the server
				// replies.
				int respCode = conn.getResponseCode();

				// Both 201 and 204 go on to parse the body; a body that lacks a jid string makes
				// the JSON calls throw, ending in the catch and a null result.
				if ((respCode == HttpStatus.SC_NO_CONTENT)
						|| (respCode == HttpStatus.SC_CREATED)) {
					if (respCode == HttpStatus.SC_NO_CONTENT) {
						EMLog.w(TAG,
								"push server resp 204, already registered");
					} else {
						EMLog.d(TAG,
								"push server resp 201 ok for registration");
					}
				} else {
					EMLog.e(TAG,
							"push server resp error for registration, reponse code: "
									+ respCode + " msg:"
									+ conn.getResponseMessage());
					// Non-success responses put their details on the error stream, which is read
					// only for logging.
					rd = new BufferedReader(new InputStreamReader(
							conn.getErrorStream()));
					String line;
					while ((line = rd.readLine()) != null) {
						EMLog.d(TAG, "error msg: " + line);
					}
					rd.close();
					conn.disconnect();
					// A null result makes onPostExecute do nothing, so the flag stays false and
					// the next init registers again.
					return null;
				
				}

				rd = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				String line;
				while ((line = rd.readLine()) != null) {
					EMLog.d(TAG, "RESULT Message: " + line);
					sb.append(line);
				}
				rd.close();
				conn.disconnect();
				
				//get jid from server
				JSONObject resp = new JSONObject(sb.toString());
				String jid = resp.getString("jid");
				// Trims the domain: "myapp-1234@host" becomes "myapp-1234"; an '@' at index 0, or
				// none, leaves the jid unchanged.
				if (jid.indexOf("@") > 0) {
					jid = jid.substring(0, jid.indexOf("@"));
				}
				// the subscription url takes the jid without the appkey prefix
				String subscribeJid = jid;
				if (subscribeJid.startsWith(EaseMob.APPKEY)) {
					// Skips the app key plus one separator character, so "myapp-1234" becomes
					// "1234".
					subscribeJid = jid.substring(EaseMob.APPKEY.length() + 1);
				}
				//do subscription request
				String subscribeUrl = SUBSCRIBE_URL.replace("%jid%", subscribeJid);
				// Example result: PUSHSERVER + ":7894/subscriber/1234/subscriptions/myapp".
				subscribeUrl = subscribeUrl + EaseMob.APPKEY;
				EMLog.d(TAG, "subscribe url:" + subscribeUrl);
				url = new URL(subscribeUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.addRequestProperty("appkey", EaseMob.APPKEY);
				conn.connect();
				respCode = conn.getResponseCode();
				if (respCode == HttpStatus.SC_CREATED) {
					// 订阅成功
					EMLog.d(TAG, "push server resp 201 ok for subscribe");
				} else {
					EMLog.e(TAG,
							"push server resp error for subscribe, reponse code: "
									+ respCode);
					// not registered yet: the next init registers and subscribes again
					conn.disconnect();
					return null;
				}
				conn.disconnect();
				EMLog.d(TAG, "register device successfully. jid from server:" + jid);
				// The returned jid still carries the app key prefix; onPostExecute uses it as the
				// login name.
				return jid;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "error when try to register device:" + e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Failure leaves the preferences untouched.
			if (result == null) {
				return;
			}
			setRegistered(true);
			// we put jid in
			String userName = result;
			// The same jid string serves as both user name and password, for storage and for
			// login.
			String password = result;
			
			Intent intent = new Intent(PUSH_INTENT_ACTION);
			intent.putExtra(PUSH_INTENT_TYPE, PUSH_TYPE_REGISTRATION);
			intent.putExtra(PUSH_REGISTRATION_ID, userName);
			setUserName(userName);
			setPassword(password);
			EaseMobService service = EaseMobService.getInstance();
			// Without a running service instance the registration broadcast is skipped, but the
			// credentials are still saved and login still happens.
			if(service == null) {
				Log.e(TAG, "service is null");
			} else {
				Log.d(TAG, "send device registration intent:" + userName);
				service.sendOrderedBroadcast(intent, null);
			}
			EaseMob.login(userName, password);
		}

	}
	
	class PingServerTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// The user name comes from the preferences, passed in by init.
			String user = params[0];
			try {
				URL url = new URL(PING_URL + user);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setUseCaches(false);
				conn.setRequestMethod("POST"); 
				String authorization = "<push-user>:<push-password>";
				String authHeader = "Basic "+new String(Base64.encode(authorization.getBytes(), Base64.NO_WRAP));
				conn.setRequestProperty("Authorization", authHeader);
				conn.addRequestProperty("appkey", EaseMob.APPKEY);
				conn.connect();
				int respCode = conn.getResponseCode();
				// Only 201 counts as success; failures are logged only, and init has already
				// started the login anyway.
				if (respCode == HttpStatus.SC_CREATED) {
					EMLog.d(TAG, "push server resp 201 ok for ping");
				} else {
					EMLog.e(TAG,
							"push server resp error for ping, reponse code: "
									+ respCode);
				}
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				EMLog.e(TAG, e.getLocalizedMessage());
			}
			// The result is unused, since no onPostExecute is defined.
			return "";
		}
	}
	
	private static void setRegistered(boolean registered) {
		SharedPreferences.Editor edit = PreferenceManager
				.getDefaultSharedPreferences(EaseMob.applicationContext).edit();
		// Each key ends with APPKEY, so separate app keys keep separate state, e.g.
		// "EaseMobPush.registeredmyapp"; commit writes synchronously before returning.
		edit.putBoolean(PREF_PUSH_REGISTERED + EaseMob.APPKEY, registered);
		edit.commit();
	}

	private static boolean getRegistered() {
		return PreferenceManager
				.getDefaultSharedPreferences(EaseMob.applicationContext)
				.getBoolean(PREF_PUSH_REGISTERED + EaseMob.APPKEY, false);
	}

	private static void setUserName(String userName) {
		SharedPreferences.Editor edit = PreferenceManager
				.getDefaultSharedPreferences(EaseMob.applicationContext).edit();
		edit.putString(PREF_PUSH_USERNAME + EaseMob.APPKEY, userName);
		edit.commit();
	}

	/**
	 * Returns null when no registration has completed under the current app key.
	 */
	private static String getUserName() {
		return PreferenceManager
				.getDefaultSharedPreferences(EaseMob.applicationContext)
				.getString(PREF_PUSH_USERNAME + EaseMob.APPKEY, null);
	}
	
	private static void setPassword(String password) {
		SharedPreferences.Editor edit = PreferenceManager
				.getDefaultSharedPreferences(EaseMob.applicationContext).edit();
		edit.putString(PREF_PUSH_PASSWORD + EaseMob.APPKEY, password);
		edit.commit();
	}

	private static String getPassword() {
		return PreferenceManager
				.getDefaultSharedPreferences(EaseMob.applicationContext)
				.getString(PREF_PUSH_PASSWORD + EaseMob.APPKEY, null);
	}

}

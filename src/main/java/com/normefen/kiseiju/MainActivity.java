/*
 * Hosts the game activity and provides methods for account login and for packing purchase
 * receipts, both talking to a key server. onCreate must run first. It builds the client user
 * agent, creates the shared AuthUtil connection and Global.setting, and places this activity and a
 * Handler in Global. GetSecureTicket fetches the server key, resolves credentials by account grade
 * and obtains a ticket, then stores a DES key in Global.setting. EncodeReceipt later needs that
 * DES key, since every receipt field is encrypted first with DES and then with RSA in 96-character
 * chunks.
 */
package com.normefen.kiseiju;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.normefen.common.AuthUtil;
import com.normefen.common.DesEncrypter;
import com.normefen.common.GameSetting;
import com.normefen.common.Global;
import com.normefen.common.RsaManager;
import com.normefen.gcm.GcmRegister;
import com.normefen.object.OutReturn;
import com.normefen.object.Tuple;
import com.normefen.util.StringUtils;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity
{
	/**
	 * Status codes placed in the ERROR field of EncodeReceipt's JSON. DoEncrypt also returns the
	 * network and invalid-data codes in place of ciphertext, so a data field may hold one of them.
	 */
	public static String RECEIPT_TASK_OK                            = "RECEIPT_TASK_OK";
	public static String RECEIPT_TASK_ERR_200_OK_FALSE_RESULT       = "RECEIPT_TASK_ERR_200_OK_FALSE_RESULT";
	public static String RECEIPT_TASK_ERR_403                       = "RECEIPT_TASK_ERR_403";
	public static String RECEIPT_TASK_ERR_NETWORK                   = "RECEIPT_TASK_ERR_NETWORK";
	public static String RECEIPT_TASK_ERR_INVALID_DATA              = "RECEIPT_TASK_ERR_INVALID_DATA";

	/**
	 * Connection created in onCreate and reused by GetSecureTicket. EncodeReceipt builds its own
	 * local AuthUtil instead.
	 */
	AuthUtil conn;

	/**
	 * Account grade, re-read from Global.setting at the start of each GetSecureTicket call. 0
	 * takes the guest path and 1 the mail path; any other value skips both the user lookup and the
	 * ticket request.
	 */
	int grade;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get User Agent
		conn = new AuthUtil(this);
		// A throwaway WebView supplies the platform browser user agent. If it contains "Mobile"
		// the device is reported as a phone in the GameClient agent string, otherwise as a tablet.
		Global.defaultUserAgent = (new WebView(this)).getSettings().getUserAgentString();
		boolean isMobileDevice = Global.defaultUserAgent.contains("Mobile");
		String deviceType = (isMobileDevice ? "Mobile" : "Tablet");
		String userAgent = "GameClient/1.0 (Android " + Build.VERSION.RELEASE + "; " + deviceType + ")";
		AuthUtil.SetUserAgent(userAgent);
		
		Global.isResetting = false;

		Global.setting = new GameSetting(this);

        // EncodeReceipt reads Global.mainActivity, so this must be set before it runs.
        Global.mainActivity = this;
		Global.handler = new Handler();

		// Start logo over the game's view, until Global.hideStartLogo()
		addContentView(getLayoutInflater().inflate(R.layout.start_logo, null),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Each launch resets the grade in Global.setting to 0, so GetSecureTicket takes the guest
		// path unless the grade is changed after onCreate.
		Global.setting.setGrade(0);
		
		Log.d("ANDROID","Running from Android");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public void SetNickName(String nickname)
	{
		Global.nickname = nickname;
	}

	/**
	 * Builds {"result": code, "st": ""} so that failures have the same shape as GetSecureTicket's
	 * success result, with an empty ticket.
	 */
	private String MakeErrorJSON(String result)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("result", result);
			json.put("st", "");
		}
		catch(JSONException e)
		{
			//Do nothing so far
		}
		Log.v("info", json.toString());
		return json.toString();
	}

	/**
	 * A missing receipt key in info throws JSONException and yields ERROR
	 * RECEIPT_TASK_ERR_INVALID_DATA. On success the result holds data1 (the rebuilt receipt),
	 * data2 (originalData) and data3 (signature), each passed through DoEncrypt.
	 */
	public String EncodeReceipt(String info, String signature, String originalData)
	{
		JSONObject retCode = new JSONObject();
	    try
	    {
	    	JSONObject receiptJson = new JSONObject(info);
	    	String purchaseTime;
	    	// A purchaseTime of "0" is replaced by the current local time. Any other value is
	    	// parsed as epoch milliseconds; a non-numeric value throws NumberFormatException,
	    	// which lands in the generic catch.
	    	if (receiptJson.getString("purchaseTime").equals("0")) {
	    		purchaseTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
	    	} else {
		        purchaseTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
		        		.format(new Date(Long.parseLong(receiptJson.getString("purchaseTime"))));
	    	}

	    	// A client key pair is generated on every call. Only the first tuple value is sent, as
	    	// CLIENT_PUBLIC_KEY, and rm is reused for the RSA stage of all three DoEncrypt calls.
	    	OutReturn<Tuple<String, String>> rsa_key = new OutReturn<Tuple<String, String>>();
	    	RsaManager rm = new RsaManager();
	    	rm.tryCreateKey(rsa_key);
	    	String client_public_key = rsa_key.get().getValue1();

	        JSONObject data_json = new JSONObject();
	    	data_json.put("ORDER_ID",           receiptJson.getString("orderId"));
	    	data_json.put("PAKCAGE_NAME",       receiptJson.getString("packageName"));
		    data_json.put("PRODUCT_ID",         receiptJson.getString("productId"));
		    data_json.put("PURCHASE_DATE",      purchaseTime);
		    data_json.put("PURCHASE_STATUS",    receiptJson.getString("purchaseState"));
		    // developerPayload is optional and becomes an empty string when absent.
		    data_json.put("DEVELOPER_PAYLOAD",  receiptJson.has("developerPayload") ? receiptJson.getString("developerPayload") : "");
		    data_json.put("PURCHASE_TOKEN",     receiptJson.getString("purchaseToken"));
		    data_json.put("CLIENT_PUBLIC_KEY",  client_public_key);

		    // Fetch the server public key
	        AuthUtil conn = new AuthUtil(Global.mainActivity);
	    	OutReturn<String> outKey = new OutReturn<String>();
	    	// Without the server key nothing can be encrypted, so the result holds only an ERROR
	    	// field.
	    	if (!conn.tryGetKey(outKey)) {
	    		retCode.put("ERROR", RECEIPT_TASK_ERR_NETWORK);
	    		return retCode.toString();
	    	}
	        String server_public_key = outKey.get();
		    String tmp;

		    // Each field is encrypted separately. A failure in one shows up as an error-code
		    // string in that data field, not as ERROR.
		    tmp = DoEncrypt(data_json.toString(), server_public_key, rm);
	    	retCode.put("data1", tmp);
	    	tmp = DoEncrypt(originalData, server_public_key, rm);
	    	retCode.put("data2", tmp);
	    	tmp = DoEncrypt(signature, server_public_key, rm);
	    	retCode.put("data3", tmp);
	    	Log.v("@@@@ENCRYPTED_DATA", retCode.toString());
	    }
	    catch (JSONException e)
	    {
	        e.printStackTrace();

	        try {
	        	// JSONException reading values of data
		    	retCode.put("ERROR", RECEIPT_TASK_ERR_INVALID_DATA);
	        }
		    catch (JSONException ex)
		    {
		        ex.printStackTrace();
		    }
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();

	        try {
		    	retCode.put("ERROR", RECEIPT_TASK_ERR_NETWORK);
	        }
		    catch (JSONException ex)
		    {
		        ex.printStackTrace();
		    }
	    }
		return retCode.toString();
	}

	/**
	 * Encrypts in two stages: first DES with the key stored by GetSecureTicket, then RSA with the
	 * server key over the DES text. Returns the concatenated RSA pieces, or an error-code string
	 * in their place.
	 */
	private String DoEncrypt(String stringToEncrypt, String server_public_key, RsaManager rm) {
    	String retCode;

    	Log.v("info", "stringToEncript=" + stringToEncrypt);

		try {
	    	DesEncrypter de = new DesEncrypter(Global.setting.getDesKey());
			String data_des = de.encrypt(stringToEncrypt);
			if (data_des == null) {
				return RECEIPT_TASK_ERR_INVALID_DATA;
			}
			Log.v("info", "data_des=" + data_des);
	    	OutReturn<String> rsa_enc = new OutReturn<String>();

	    	// RSA-encrypt the DES output in chunks
	    	String data_rsa = "";
	    	// The DES text is cut into 96-character pieces, and each is RSA-encrypted on its own
	    	// and appended in order. For example, 200 characters give pieces of 96, 96 and 8. An
	    	// empty DES text skips the loop and returns an empty string.
	    	int partial_length = 96;
	    	for (int i = 0; i < data_des.length(); i += partial_length) {
	    		String partial_string;
	    		if (i + partial_length > data_des.length()) {
	    			partial_string = data_des.substring(i, data_des.length());
	    		} else {
	    			partial_string = data_des.substring(i, i + partial_length);
	    		}

	    		try {
					// One failed piece aborts the whole field. rsa_enc is reused across pieces, so
					// each get() reads the piece just encrypted.
					if (!rm.tryEncrypt(server_public_key, partial_string.getBytes("UTF8"), rsa_enc)) {
						return RECEIPT_TASK_ERR_INVALID_DATA;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Log.e("err", "UTF-8 convert failed");
					return RECEIPT_TASK_ERR_INVALID_DATA;
				}
	    		data_rsa += rsa_enc.get();
	    	}
			retCode = data_rsa;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			retCode = RECEIPT_TASK_ERR_NETWORK;
		} catch (IOException e) {
			e.printStackTrace();
			retCode = RECEIPT_TASK_ERR_NETWORK;
		} catch (Exception e) {
			e.printStackTrace();
			retCode = RECEIPT_TASK_ERR_NETWORK;
		}
		Log.v("info", "retCode=" + retCode);
		return retCode;
	}

	/**
	 * Saves gameId and apiUrl and optionally overrides the nickname. It then fetches a server key,
	 * resolves credentials, gets a ticket and then a DES key. Returns {result, st, ua} on success,
	 * or MakeErrorJSON with an Error_ code from the first failing step.
	 */
	public String GetSecureTicket(String gameId, String apiUrl, String nickname) {
		grade = Global.setting.getGrade();
		Log.v("info", "account grade = " + grade);

		Log.v("info","NickName" + Global.nickname);

		Log.v("info", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		Log.v("info", "gameId=" + gameId);
		Log.v("info", "apiUrl=" + apiUrl);
		Log.v("info", "nickname=" + nickname);
		Global.setting.setGameId(gameId);
		Global.setting.setServerUrl(apiUrl);
		Global.setting.saveSetting();

		Log.v("info", "setting.getGameId()=" + Global.setting.getGameId());
		Log.v("info", "setting.getServerUrl()=" + Global.setting.getServerUrl());

		// override name
		if (nickname != null && nickname.length() > 0) {

			// not server dependent process
			if (!conn.isSafeName(nickname)) {
				return MakeErrorJSON("Error_InvalidNickname");
			}

			Global.nickname = nickname;
		}
		OutReturn<String> outKey = new OutReturn<String>();
		if (!conn.tryGetKey(outKey))
		{
			return MakeErrorJSON("Error_Network");
		}

		// The stored credentials are the defaults. The guest path replaces both of them; the mail
		// path replaces only the user id and keeps the stored password.
		String userId       = Global.setting.getUserId();
		String pass         = Global.setting.getPass();


		// steps to make uniqueId, userId, pass for GUEST
		if (grade == 0)
		{
			// For guests, the unique id and stored password are sent with the server key, and a
			// user id and password come back.
			String uniqueId = Global.setting.getUniqueId();

			Log.v("info", "call tryGetUserInfo.");
			OutReturn<Tuple<String, String>> outInfo = new OutReturn<Tuple<String, String>>();
			if (!conn.tryGetGuestUserInfo(outKey.get(), uniqueId, pass, outInfo))
			{
				Log.v("info", "call tryGetUserInfo. error!");
				return MakeErrorJSON("Error_CannotCreateUser");
			}
			Log.v("info", "call tryGetUserInfo. finish.");
			userId = outInfo.get().getValue1();
			pass   = outInfo.get().getValue2();
		} else if (grade == 1) {
			// For grade 1, the stored unique id is sent as the mail address, along with the
			// literal "0" argument.
			String mail = Global.setting.getUniqueId();
			OutReturn<Tuple<String, String>> outInfo = new OutReturn<Tuple<String, String>>();
			if (!conn.tryGetMailUserInfo(outKey.get(), mail, pass, "0", outInfo)) {
				Log.v("info", "call tryRegisterUserInfo. error!");
				return MakeErrorJSON("Error_CannotCreateUser");
			}

			userId = outInfo.get().getValue1();
		}

		Log.v("info", "call tryGetTicket.");
		OutReturn<String> outTicket = new OutReturn<String>();
		if (grade == 0) {
			if (!conn.tryGetTicket(outKey.get(), userId, pass, outTicket))
			{
				return MakeErrorJSON("Error_Network");
			}
		} else if (grade == 1) {
			if (!conn.tryGetTicketForMailAccount(outKey.get(), userId, pass, outTicket))
			{
				return MakeErrorJSON("Error_CannotCreateMailUser");
			}
		}

		// Credentials are saved only after the ticket succeeds, so a failed login leaves the
		// previous ones in place.
		Global.setting.setUserId(userId);
		Global.setting.setPass(pass);
		Global.setting.saveSetting();

		// get the DES key for this user from server
		OutReturn<String> outDeskey = new OutReturn<String>();
		// The DES key is stored for later DoEncrypt calls. A failure here returns an error even
		// though the credentials were already saved.
		if (!conn.tryGetDesKey(outKey.get(), outDeskey)) {
			return MakeErrorJSON("Error_Network");
		}
		Global.setting.setDesKey(outDeskey.get());
		Global.setting.saveSetting();

		Log.v("info", "des key received");

		// The ticket is kept in Global.st as well as returned.
		String st = outTicket.get();
		Global.st = st;

		Log.v("info", "st received");

		JSONObject json = new JSONObject();
		try
		{
			json.put("result", "OK");
			json.put("st", st);
			json.put("ua", AuthUtil.getUserAgent());
		}
		catch(JSONException e)
		{
			//Do nothing so far
		}

		Log.v("info", "secure ticket result built");

		return json.toString();
	}

	/**
	 * Blanks and persists both values. UserIdPassExist checks for exactly these empty strings.
	 */
	public void ClearUserInfo() {
		Global.setting.setUserId("");
		Global.setting.setPass("");
		Global.setting.saveSetting();
	}

	public boolean UserIdPassExist() {
		return !StringUtils.isNullOrEmpty(Global.setting.getUserId()) && !StringUtils.isNullOrEmpty(Global.setting.getPass());
	}

	/**
	 * Returns versionName from the package manager, or an empty string if the lookup throws.
	 */
	public String GetAppVersion()
	{
		String app_ver = "";
		try {
			app_ver = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		}
		catch (Exception e) {
			Log.v("info", e.getMessage());
		}
		return app_ver;
	}

	/**
	 * Persists gameUrl and the sender id before registering, and returns whatever
	 * GcmRegister.register yields.
	 */
	public String RegisterPushNotification(String gameUrl, String gcmSenderId)
	{
		Log.v("info", "calling RegistPushNotification");

		Log.v("info", "gameUrl:" + gameUrl);
        Log.v("info", "gcmSenderId" + gcmSenderId);

        Global.setting.setGameUrl(gameUrl);
        Global.setting.setGcmSenderId(gcmSenderId);
        Global.setting.saveSetting();

		GcmRegister gcm_register = new GcmRegister();
		String gcmRegistrationId = gcm_register.register();

        return gcmRegistrationId;
	}
}

/*
 * Client-side login and account helpers for a game server. Two static HTTP wrappers send GET or
 * form-encoded POST requests with fixed timeouts and a shared User-Agent. Instance methods build
 * comma-joined "name=value" payloads, RSA-encrypt them with a key obtained from tryGetKey, post
 * the result in field "d", and read one field from the JSON reply. Results come back through
 * OutReturn holders beside a boolean success flag. Server URL and game id are read from
 * Global.setting, and the two user-registration methods write the unique id back to it.
 * tryGetDesKey runs a separate key exchange, and isSafeName checks a nickname locally and then
 * with the server's text filter.
 */
package com.normefen.common;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.normefen.object.OutReturn;
import com.normefen.object.Tuple;
import com.normefen.util.Base64Utils;
import com.normefen.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthUtil {
	
	/**
	 * Milliseconds (10 s); passed to setSoTimeout, which limits the wait for data once a
	 * connection is open.
	 */
	private static final int HTTP_TIMEOUT = 10000;	//10sec
	/**
	 * Milliseconds (10 s); passed to setConnectionTimeout, which limits the time spent opening the
	 * connection.
	 */
	private static final int SOCKET_TIMEOUT = 10000;	//10sec
	/**
	 * Sent as the "o=" field in the guest and mail user payloads.
	 */
	private static final String OS_ANDROID = "1";
	

    //--- for User-Agent settings
    private static String USER_AGENT = "";
    /**
     * The stored value is shared by every instance and caller. Both HTTP wrappers read it for each
     * request, so it must be set before the first call; until then the header value is an empty
     * string.
     */
    public static void SetUserAgent(String UserAgent){
        USER_AGENT=UserAgent;
    }
    static public String getUserAgent(){
        return USER_AGENT;
    }

    /**
     * Reads Global.defaultUserAgent rather than the value set through SetUserAgent. It returns
     * true when the text has no "Mobile" token, or when either of the two device markers occurs
     * after position 0. Example: a string that contains "Mobile" and neither marker returns false.
     */
    public static boolean isTablet(){
    	String ua =  Global.defaultUserAgent;
    	if( (ua.indexOf("Mobile")==-1) ||
    	    (ua.indexOf("A1_07") > 0) ||
            (ua.indexOf("SC-01C") > 0) //SC-01Cもタブレット
                ){
    		return true; 
    	}
    	return false;
    }

    private Activity activity = null ;
    private GameSetting setting = null ;
    /**
     * The activity must be non-null, because getUniqueId reads its content resolver.
     */
    public AuthUtil(Activity activity) {
    	this.activity = activity;
    	this.setting = new GameSetting(activity);
    }
    
    
    /**
     * Each call creates a new client and shuts it down in the finally block, so no connection is
     * reused between calls. The method sets out and returns true only when the response status is
     * 200. Any other status or any exception returns false, and out is left unchanged in that
     * case.
     */
    public static boolean tryHttpPost(String url, Map<String,String> paramMap, 
    		OutReturn<String> out) {
		// クライアントを生成
		DefaultHttpClient httpClient = new DefaultHttpClient();
        
		//タイムアウト設定
        HttpParams params = httpClient.getParams();
        HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_TIMEOUT);
		
        
        
		// Postメソッドを設定
		HttpPost httpPost = new HttpPost(url);
		
		// Pairs follow paramMap's iteration order. A HashMap gives no fixed order, which is why
		// isSafeName passes a LinkedHashMap.
		List<NameValuePair> params2 = new LinkedList<NameValuePair>();
		
		// リクエストパラメータの設定
		for (String key : paramMap.keySet()) {
			params2.add(new BasicNameValuePair(key, paramMap.get(key)));
		}
		
		
		//HttpリクエストにUser-Agentを直接指定
		httpPost.addHeader("User-Agent", AuthUtil.getUserAgent());
		
		try {
			// URLエンコードされた POST データを設定する
			httpPost.setEntity(new UrlEncodedFormEntity(params2, "UTF-8"));

			//ログ
			Log.v("http uri", String.valueOf(httpPost.getURI()));
			httpPost.getAllHeaders();
			httpPost.getParams();
			Log.v("http post is: ", httpPost.toString());
			
			
			//ログ
			Log.v("Post URL",url);
			
			
			// HTTP POST リクエストを実行
			HttpResponse res = httpClient.execute(httpPost);
			// The status is read before the body, so a non-200 reply is rejected without decoding
			// its entity.
			int status = res.getStatusLine().getStatusCode();
			Log.v("STATUS CODE",""+status);
			// Only an exact 200 succeeds; for example, 204 or 404 returns false here.
			if (status != HttpStatus.SC_OK) {
				return false;
				
			}
			// The body is decoded as UTF-8 and handed to the caller unparsed; each caller parses
			// the JSON itself.
			String tmp = EntityUtils.toString(res.getEntity(), "UTF-8");

			out.set(tmp);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Terminate process 
			httpClient.getConnectionManager().shutdown();
		}
    }
    
    
    /**
     * call http-get with http header
	 */
	public static boolean tryHttpGet(String url, OutReturn<String> out) {
		// クライアントを生成
		DefaultHttpClient httpClient = new DefaultHttpClient();
        
		//タイムアウト設定
        HttpParams params = httpClient.getParams();
        // Uses the same two 10-second limits as tryHttpPost, and also sets out only on a 200
        // reply.
        HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_TIMEOUT);
		
        
        
		// Getメソッドを設定
		HttpGet httpget = new HttpGet(url);
		//HttpリクエストにUser-Agentを直接指定
		httpget.addHeader("User-Agent", AuthUtil.getUserAgent());
		
		try {
			// HTTP GET リクエストを実行
			HttpResponse res = httpClient.execute(httpget);
			int status = res.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				return false;
			}
			String tmp = EntityUtils.toString(res.getEntity(), "UTF-8");

			out.set(tmp);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Terminate process 
			httpClient.getConnectionManager().shutdown();
		}		
	}
    /**
     * Joins three parts with underscores: a random UUID, the device's ANDROID_ID, and a 14-digit
     * local timestamp in yyyyMMddHHmmss form. Because the UUID is random, two calls in the same
     * second still give different ids.
     */
    private String getUniqueId() {
    	String android_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    	String uuid = UUID.randomUUID().toString();

    	DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
    	String time = df.format(Calendar.getInstance().getTime()) ;
    	
    	return uuid + "_" + android_id + "_" + time;
    }
    
    
    /**
     * Sends a GET to the login key endpoint and returns the JSON "key" field. The value is the
     * public key that the encrypting methods below take as their key argument. A failed request,
     * bad JSON or a missing field returns false, and out is not set.
     */
    public boolean tryGetKey(OutReturn<String> out) {
    	OutReturn<String> tmpOut = new OutReturn<String>();
    	if (!tryHttpGet(Global.setting.getServerUrl() + "/api/rest/login/@key", tmpOut)) {
    		return false;
    	}
    	
    	String key = "";
		try {
			JSONObject root = new JSONObject(tmpOut.get());
    		key = root.getString("key");
		} catch (JSONException e) {
			return false;
		}
    	
		
		
    	out.set(key);
        return true;
    }
    
    
    /**
     * Empty strings for pass or uniqueId mean "generate one", and both are generated before the
     * payload is built. On success out holds (server uid, pass), which hands the caller any
     * generated password. This method stores only the unique id.
     */
    public boolean tryGetGuestUserInfo(String key, String uniqueId, String pass, OutReturn<Tuple<String, String>> out) {
    	Log.v("info", "start tryGetUserInfo");
    	//-----パスの生成-------
    	if (pass.equals("")) {
        	// 62 letters and digits; createRandomString draws 32 of them with SecureRandom.
        	String arg = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        	pass = createRandomString(arg, 32);
    	}
    	//-----UUIDの生成-------
    	if (uniqueId.equals("")) {
    		// A generated id is saved to Global.setting only after the POST below succeeds.
    		uniqueId = this.getUniqueId();
    		if (StringUtils.isNullOrEmpty(uniqueId)) {
    			return false;
    		}
    	}
    	
    	StringBuilder encryptString =  new StringBuilder();
    	encryptString.append("gid=").append(Global.setting.getGameId());
    	encryptString.append(",pass=").append(pass);
    	encryptString.append(",uid=").append(uniqueId);
    	encryptString.append(",o=").append(OS_ANDROID);
    	// An empty nickname is replaced in the shared Global.nickname itself, so later readers see
    	// "dummy" as well.
    	if (Global.nickname.equals("")) {
    		Global.nickname = "dummy";
    	}
    	Log.v("info", "tryGetUserInfo nickname: " + Global.nickname);
    	
    	try {
        	// The nickname goes into the "n=" field as the output of StringUtils.bytesToHex over
        	// its UTF-8 bytes, not as raw text.
        	byte[] obj = Global.nickname.getBytes("UTF-8");
        	encryptString.append(",n=").append(StringUtils.bytesToHex(obj));
        	Log.v("info", "tryGetUserInfo nickname to hexString: " + StringUtils.bytesToHex(obj));
    	} catch (Exception e) {
    		Log.v("info", "tryGetUserInfo: nickname conversion error");
    		return false;
    	}
    	

    	Log.v("info","tryGetUserInfo encryptString= count: " + encryptString.length());
    	
    	
    	// Splits the payload into 110-character pieces. Example: a 250-character payload becomes
    	// pieces of 110, 110 and 30, and each piece is encrypted on its own in the loop below.
    	List<String> list = this.divString(encryptString.toString(), 110);
    	Log.v("info","tryGetUserInfo div: ok =>" + list.size());
    	
    	
    	RsaManager rsaManager = new RsaManager();
    	OutReturn<String> rsaResult = new OutReturn<String>();
    	try {
			if (rsaManager.tryEncrypt(key, encryptString.toString().getBytes("UTF-8"), rsaResult)) {
				Log.v("info","tryGetUserInfo encryptString: 変換成功");
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.v("info","tryGetUserInfo encryptString: UnsupportedEncodingException!");
		}
    	
    	
    	// The ciphertexts are joined with commas in the same order as the pieces. If any piece
    	// fails, the method returns false and nothing is posted.
    	StringBuilder sb = new StringBuilder();
    	try {
    		for (String divStr : list) {
    			Log.v("info", "divStr length: " + divStr.length());
    			OutReturn<String> outTmp = new OutReturn<String>();
    			if (!rsaManager.tryEncrypt(key, divStr.getBytes("UTF-8"), outTmp)) {
    				Log.v("info", "divStr(変換失敗)");
    				return false;
    			}
    			if (sb.length() > 0) {
    				sb.append(",");
    			}
    			sb.append(outTmp.get());
    			Log.v("info", "divStr append: " + outTmp.get());
    			Log.v("info", "divStr sb: " + sb.toString());
    		}
    	} catch (Exception e) {
	    	Log.v("info","tryGetUserInfo rsa error = " + e.getMessage());
    		return false;
    	}
    	
    	Log.v("info", "tryGetUserInfo post: d=" + sb.toString());
    	
    	Map<String, String> map = new HashMap<String, String>();
    	map.put("d", sb.toString());
    	
    	OutReturn<String> outInfo = new OutReturn<String>();
    	// The encrypted text is sent as the single form field "d".
    	if (!tryHttpPost(Global.setting.getServerUrl() + "/api/rest/login/@user", map, outInfo)) {
    		return false;
    	}
    	
		// This runs after the POST succeeds but before the reply is parsed. A reply that lacks
		// "uid" therefore still leaves the id stored, while the method returns false.
		Global.setting.setUniqueId(uniqueId);

		
		
		Log.v("info", "tryGetUserInfo post ok");
		
    	//解析
		String userId = "";
    	try {
			JSONObject root = new JSONObject(outInfo.get());

			userId = root.getString("uid");			
		} catch (JSONException e) {
			return false;
		}


        Tuple<String, String> tmpInfo = new Tuple<String, String>(userId, pass);
        out.set(tmpInfo);
        return true;
    }
    
    
    
    public boolean tryGetMailUserInfo(String key,String email, String pass, String uo, OutReturn<Tuple<String, String>> out) {
    	Log.v("REGISTERUSERINFO", "start tryRegisterUserInfo");

    	StringBuilder encryptString =  new StringBuilder();
    	encryptString.append("gid=").append(Global.setting.getGameId());
    	encryptString.append(",pass=").append(pass);
    	encryptString.append(",uid=").append(email);
    	encryptString.append(",o=").append(OS_ANDROID);
    	encryptString.append(",uo=").append(uo);

    	Log.v("info","tryGetUserInfo encryptString= count: " + encryptString.length());
    	
    	
    	// The same 110-character split applies; each piece is encrypted separately below.
    	List<String> list = this.divString(encryptString.toString(), 110);
    	Log.v("info","tryRegisterUserInfo div: ok =>" + list.size());
    	
    	
    	RsaManager rsaManager = new RsaManager();
    	OutReturn<String> rsaResult = new OutReturn<String>();
    	try {
			if (rsaManager.tryEncrypt(key, encryptString.toString().getBytes("UTF-8"), rsaResult)) {
				Log.v("info","tryRegisterUserInfo encryptString: 変換成功");
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.v("info","tryRegisterUserInfo encryptString: UnsupportedEncodingException!");
		}
    	
    	
    	StringBuilder sb = new StringBuilder();
    	try {
    		for (String divStr : list) {
    			Log.v("info", "divStr length: " + divStr.length());
    			OutReturn<String> outTmp = new OutReturn<String>();
    			if (!rsaManager.tryEncrypt(key, divStr.getBytes("UTF-8"), outTmp)) {
    				Log.v("info", "divStr(変換失敗)");
    				return false;
    			}
    			if (sb.length() > 0) {
    				sb.append(",");
    			}
    			sb.append(outTmp.get());
    			Log.v("info", "divStr append: " + outTmp.get());
    			Log.v("info", "divStr sb: " + sb.toString());
    		}
    	} catch (Exception e) {
	    	Log.v("info","tryGetUserInfo rsa error = " + e.getMessage());
    		return false;
    	}
    	
    	Log.v("tryRegisterUserInfo", "post: d=" + sb.toString());
    	
    	Map<String, String> map = new HashMap<String, String>();
    	map.put("d", sb.toString());
    	
    	OutReturn<String> outInfo = new OutReturn<String>();
    	if (!tryHttpPost(Global.setting.getServerUrl() + "/api/rest/login/mail/@user", map, outInfo)) {
    		Log.v("tryRegisterUserInfo", "post Failed=");
    		return false;
    	}
    	
		// The email becomes the stored unique id once the POST succeeds, even if parsing the reply
		// then fails.
		Global.setting.setUniqueId(email);

		
		
		Log.v("info", "tryGetUserInfo post ok");
		
    	//解析
    	String userId = "";
    	String state = "";
    	try {
			JSONObject root = new JSONObject(outInfo.get());
			state = root.getString("state");
			// Both "state" and "uid" must be present; if either is missing, getString throws and
			// the method returns false.
			userId = root.getString("uid");			
		} catch (JSONException e) {
			return false;
		}


        Tuple<String, String> tmpInfo = new Tuple<String, String>(userId, state);
        out.set(tmpInfo);
        return true;
    
    }
    
    public boolean tryVarificationAuthCode(String key, String email, String code, OutReturn<String> out) {
    	Log.v("REGISTERUSERINFO", "start tryRegisterUserInfo");

    	StringBuilder encryptString =  new StringBuilder();
    	encryptString.append("gid=").append(Global.setting.getGameId());
    	encryptString.append(",uid=").append(email);
    	encryptString.append(",code=").append(code);

    	Log.v("info","tryGetUserInfo encryptString= count: " + encryptString.length());
    	
    	
    	// Pieces are 110 characters long; a short payload gives a single piece.
    	List<String> list = this.divString(encryptString.toString(), 110);
    	Log.v("info","tryRegisterUserInfo div: ok =>" + list.size());
    	
    	
    	RsaManager rsaManager = new RsaManager();
    	OutReturn<String> rsaResult = new OutReturn<String>();
    	try {
			if (rsaManager.tryEncrypt(key, encryptString.toString().getBytes("UTF-8"), rsaResult)) {
				Log.v("info","tryRegisterUserInfo encryptString: 変換成功");
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.v("info","tryRegisterUserInfo encryptString: UnsupportedEncodingException!");
		}
    	
    	
    	StringBuilder sb = new StringBuilder();
    	try {
    		for (String divStr : list) {
    			Log.v("info", "divStr length: " + divStr.length());
    			OutReturn<String> outTmp = new OutReturn<String>();
    			if (!rsaManager.tryEncrypt(key, divStr.getBytes("UTF-8"), outTmp)) {
    				Log.v("info", "divStr(変換失敗)");
    				return false;
    			}
    			if (sb.length() > 0) {
    				sb.append(",");
    			}
    			sb.append(outTmp.get());
    			Log.v("info", "divStr append: " + outTmp.get());
    			Log.v("info", "divStr sb: " + sb.toString());
    		}
    	} catch (Exception e) {
	    	Log.v("info","tryGetUserInfo rsa error = " + e.getMessage());
    		return false;
    	}
    	
    	Log.v("tryRegisterUserInfo", "post: d=" + sb.toString());
    	
    	Map<String, String> map = new HashMap<String, String>();
    	map.put("d", sb.toString());
    	
    	OutReturn<String> outInfo = new OutReturn<String>();
    	// A failed POST returns false before any JSON is read, and out stays unset.
    	if (!tryHttpPost(Global.setting.getServerUrl() + "/api/rest/login/mail/@auth_apply", map, outInfo)) {
    		Log.v("tryRegisterUserInfo", "post Failed=");
    		return false;
    	}
    	
		
		
		Log.v("info", "tryGetUserInfo post ok");
		
    	//解析
    	String authSuccess = "";
    	try {
			JSONObject root = new JSONObject(outInfo.get());
			authSuccess = root.getString("result");			
		} catch (JSONException e) {
			return false;
		}

        out.set(authSuccess);
        return true;
    
    }
    
    
    
    public boolean tryResendAuthCode(String key, String email, OutReturn<String> out) {
    	Log.v("RESENDAUTHCODE", "start tryReSendAuthCode");

    	StringBuilder encryptString =  new StringBuilder();
    	encryptString.append("gid=").append(Global.setting.getGameId());
    	encryptString.append(",uid=").append(email);

    	Log.v("info","tryResendAuthCode encryptString= count: " + encryptString.length());
    	
    	
    	List<String> list = this.divString(encryptString.toString(), 110);
    	Log.v("info","tryResendAuthCode div: ok =>" + list.size());
    	
    	
    	RsaManager rsaManager = new RsaManager();
    	OutReturn<String> rsaResult = new OutReturn<String>();
    	try {
			if (rsaManager.tryEncrypt(key, encryptString.toString().getBytes("UTF-8"), rsaResult)) {
				Log.v("info","tryReSendAuthCode encryptString: 変換成功");
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.v("info","tryReSendAuthCode encryptString: UnsupportedEncodingException!");
		}
    	
    	
    	StringBuilder sb = new StringBuilder();
    	try {
    		for (String divStr : list) {
    			// This loop logs the piece text, not just its length.
    			Log.v("info", "divStr: " + divStr);
    			OutReturn<String> outTmp = new OutReturn<String>();
    			if (!rsaManager.tryEncrypt(key, divStr.getBytes("UTF-8"), outTmp)) {
    				Log.v("info", "divStr(変換失敗): " + divStr);
    				return false;
    			}
    			if (sb.length() > 0) {
    				sb.append(",");
    			}
    			sb.append(outTmp.get());
    			Log.v("info", "divStr append: " + outTmp.get());
    			Log.v("info", "divStr sb: " + sb.toString());
    		}
    	} catch (Exception e) {
	    	Log.v("info","tryReSendAuthCode rsa error = " + e.getMessage());
    		return false;
    	}
    	
    	Log.v("tryReSendAuthCode", "post: d=" + sb.toString());
    	
    	Map<String, String> map = new HashMap<String, String>();
    	map.put("d", sb.toString());
    	
    	OutReturn<String> outInfo = new OutReturn<String>();
    	if (!tryHttpPost(Global.setting.getServerUrl() + "/api/rest/login/mail/@auth_req", map, outInfo)) {
    		Log.v("tryReSendAuthCode", "post Failed=");
    		return false;
    	}
    	
		
		
		Log.v("info", "tryReSendAuthCode post ok");
		
    	//解析
    	String authSuccess = "";
    	try {
			JSONObject root = new JSONObject(outInfo.get());
			authSuccess = root.getString("result");			
		} catch (JSONException e) {
			return false;
		}

        out.set(authSuccess);
        return true;
    
    }
    
    
    
    /**
     * Encrypts the whole payload in one call, with no 110-character split and no comma joining. It
     * then posts the result as "d" to the login ticket endpoint and returns the JSON "st" field.
     * Field order is gid, pass, uid.
     */
    public boolean tryGetTicket(String key, String uid, String p, OutReturn<String> out) {
    	StringBuilder encryptString =  new StringBuilder();
    	encryptString.append("gid=").append(Global.setting.getGameId());
    	encryptString.append(",pass=").append(p);
    	encryptString.append(",uid=").append(uid);

    	RsaManager rsaManager = new RsaManager();
    	OutReturn<String> outTmp = new OutReturn<String>();
    	try {
			// A false return from the encryption leaves outTmp unused, and the method stops before
			// any request is sent.
			if (!rsaManager.tryEncrypt(key, encryptString.toString().getBytes("UTF-8"), outTmp)) {
				return false;
			}
    	} catch (UnsupportedEncodingException e) {
			return false;
		}

    	Map<String, String> map = new HashMap<String, String>();
    	map.put("d", outTmp.get());
    	
    	OutReturn<String> outInfo = new OutReturn<String>();
    	if (!tryHttpPost(Global.setting.getServerUrl() + "/api/rest/login/@ticket", map, outInfo)) {
    		return false;
    	}

    	String st = "";
    	try {
			JSONObject root = new JSONObject(outInfo.get());
			// A reply without "st" throws JSONException, which becomes a false return.
			st = root.getString("st");
		} catch (JSONException e) {
			return false;
		}
		
    	out.set(st);
        return true;
    }
    
    public boolean tryGetTicketForMailAccount(String key, String uid, String p, OutReturn<String> out) {
    	StringBuilder encryptString =  new StringBuilder();
    	encryptString.append("gid=").append(Global.setting.getGameId());
    	encryptString.append(",uid=").append(uid);
    	encryptString.append(",pass=").append(p);

    	RsaManager rsaManager = new RsaManager();
    	OutReturn<String> outTmp = new OutReturn<String>();
    	try {
			if (!rsaManager.tryEncrypt(key, encryptString.toString().getBytes("UTF-8"), outTmp)) {
				return false;
			}
    	} catch (UnsupportedEncodingException e) {
			return false;
		}

    	Map<String, String> map = new HashMap<String, String>();
    	map.put("d", outTmp.get());
    	
    	OutReturn<String> outInfo = new OutReturn<String>();
    	if (!tryHttpPost(Global.setting.getServerUrl() + "/api/rest/login/mail/@ticket", map, outInfo)) {
    		return false;
    	}

    	String st = "";
    	try {
			JSONObject root = new JSONObject(outInfo.get());
			st = root.getString("st");
		} catch (JSONException e) {
			return false;
		}
		
    	out.set(st);
        return true;
    }
    
    
    /**
     * Creates a new client RSA key pair on each call. The client public key is sent encrypted
     * under the server key, and the reply's "key" field is decrypted with the client private key.
     * The decrypted text becomes out's value.
     */
    public boolean tryGetDesKey(String server_public_key, OutReturn<String> out) {
        //-------------------
        // RSA鍵ペアをセットアップ
        //-------------------
        OutReturn<Tuple<String, String>> rsa_key = new OutReturn<Tuple<String,String>>();
        RsaManager rm = new RsaManager();
        rm.tryCreateKey(rsa_key);
        // getValue1 holds the public half and getValue2 the private half of the new pair.
        String client_public_key = rsa_key.get().getValue1();
        String client_private_key = rsa_key.get().getValue2();

        //send server via HTTP Post
        Map<String, String> map = new HashMap<String, String>();
        
        
        // クライアント公開鍵を96文字ずつサーバー公開鍵で暗号化して連結
        String encKeyStr = "";
        // One holder is reused for every chunk; each tryEncrypt call replaces its value before
        // that value is appended.
        OutReturn<String> rsa_enc = new OutReturn<String>();
        
        // Takes 96-character chunks, with a shorter last chunk. Example: a 300-character key gives
        // chunks starting at 0, 96, 192 and 288, the last one 12 characters long.
        for (int i = 0; i < client_public_key.length(); i += 96) {
	    	String tmp_buf;
			if (i + 96 > client_public_key.length()) {
				tmp_buf = client_public_key.substring(i, client_public_key.length());
			} else {
				tmp_buf = client_public_key.substring(i, i + 96);
			}
			try {
				if (!rm.tryEncrypt(server_public_key, tmp_buf.getBytes("UTF8"), rsa_enc)) {
					return false;
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				Log.e("err", "UTF-8 convert failed");
				return false;
			}
	    	// Ciphertexts are concatenated with no separator, unlike the comma-joined user
	    	// payloads. The reply is therefore split below by fixed width.
	    	encKeyStr += rsa_enc.get();
	    }
	    
	    // This exchange uses the form field "data", not the "d" field used by the other methods.
	    map.put("data", encKeyStr);

        OutReturn<String> outInfo = new OutReturn<String>();
        if (!tryHttpPost(Global.setting.getServerUrl() + "/api/rest/login/@clientkey", map, outInfo)) {
        	return false;
        }
        
        //-------------------
        //DES鍵を復号化して取得
        //-------------------
        
        //-----------------------------------
        //获取key
        //-----------------------------------
        String encrypted_des_key = "";
        try {
        	JSONObject json = new JSONObject(outInfo.get());
        	encrypted_des_key = json.getString("key");
        } catch (JSONException e) {
        	e.printStackTrace();
        	Log.e("err", "Parse JSON failed");
        	return false;
        }
		
		String tmp_buf = "";
		OutReturn<byte[]> rsa_dec = new OutReturn<byte[]>();
		String des_key = "";
		
		//一旦クライアントで復号化
		for (int i = 0; i < encrypted_des_key.length(); i += 256) {
			// Reads 256-character slices, so each encrypted block in the reply must occupy exactly
			// 256 characters. Example: a 512-character value gives two slices.
			if (i + 256 > encrypted_des_key.length()) {
				tmp_buf = encrypted_des_key.substring(i, encrypted_des_key.length());
			} else {
				tmp_buf = encrypted_des_key.substring(i, i + 256);
			}
			if (!rm.tryDecrypt(client_private_key, tmp_buf, rsa_dec)) {
				return false;
			}
			// The bytes are decoded with the platform default charset, and the pieces are joined
			// in the same order they were read.
			des_key += new String(rsa_dec.get());
		}

        out.set(des_key);
        //-----------------------------------
        // ここまでがServerとClientのAPI接続
        //-----------------------------------

        return true;
    }
    
    
    
    /**
     * Returns false for a name that is blank, longer than 12 characters, or contains < > ' or ". A
     * name that passes these checks is sent Base64-encoded with the game id to the text filter
     * endpoint. A reply whose "result" is true rejects the name, and an unparsable reply also
     * rejects it. If the request itself fails, the method returns true.
     */
    public boolean isSafeName(String nickname) {
    	//全角空白 or 半角空白
    	String tmp = "　";
    	// Example: a full-width space followed by an ASCII space loses the first to replaceAll and
    	// the second to trim, leaving length 0, so the method returns false.
    	if (nickname.replaceAll(tmp, "").trim().length() == 0) return false;
    	//12文字まで
    	else if (nickname.length() > 12) return false;
    	else if (nickname.indexOf("<") > -1) return false;
    	else if (nickname.indexOf(">") > -1) return false;
    	else if (nickname.indexOf("'") > -1) return false;
    	else if (nickname.indexOf("\"") > -1) return false;
    	else {
    		Log.v("info", "POST start!");
    		
    		// Insertion order sends "g" before "d" in the form body.
    		Map<String,String> map  = new LinkedHashMap<String,String>();
    		map.put("g", Global.setting.getGameId());
    		
    		try {
    			Log.v("info", "base64 get");
    			String base64 = Base64Utils.toBase64(nickname.getBytes("UTF-8")); //Base64のstringが返る 
        		Log.v("info", "base64 => " + base64);
    			map.put("d", base64); 
        	 } catch (Exception e) {
        		return false;
        		}
    		
    		OutReturn<String> out = new OutReturn<String>();
    		if (!tryHttpPost(Global.setting.getServerUrl() + "/api/rest/filter/@text", map, out)) {
    			return true;
    		}
    		try {
    			JSONObject root = new JSONObject(out.get());
				// Here "result" true means the filter matched, so the name is rejected.
				if (root.getBoolean("result")) {
					return false;
				}
			} catch (JSONException e) {
				return false;
			}
    	}
    	return true;
    }
    
    /**
     * chars must be non-empty, because nextInt(0) throws IllegalArgumentException. A length of 0
     * returns an empty string.
     */
    private static String createRandomString(String chars, int length) {
    	SecureRandom random = new SecureRandom();
    	StringBuilder sb = new StringBuilder(length);
    	for (int i = 0; i < length; i++) {
    		sb.append(chars.charAt(random.nextInt(chars.length())));
    	}
    	return sb.toString();
    }
    
    /**
     * Cuts src into pieces of exactly length characters, with a shorter final piece. Example: 225
     * characters at length 110 give 110, 110 and 5. An empty src gives an empty list. Length
     * counts UTF-16 chars, not UTF-8 bytes, so a piece with multibyte characters encodes to more
     * than 110 bytes. A length of 0 or less never matches, so the whole string comes back as a
     * single piece.
     */
    private List<String> divString(String src, int length) {
    	StringBuilder sb = new StringBuilder();
    	List<String> list = new ArrayList<String>();    	
    	for (char c : src.toCharArray()) {
    		sb.append(c);
    		if (sb.length() == length) {
    			list.add(sb.toString());
    			sb = new StringBuilder();
    		}
    	}
    	if (sb.length() > 0) {
    		list.add(sb.toString());
    	}
    	return list;
    }
    
}

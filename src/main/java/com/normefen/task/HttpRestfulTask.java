/*
 * Performs one HTTP request off the main thread and hands its status code and body to a callback
 * on the UI thread. The constructor stores URL, method, body and callback; doInBackground sends
 * the request with a form-encoded content type, a cookie built from Global state and a user agent,
 * and records the reply; onPostExecute then passes retData and retStatus to the callback in a map.
 * These two result fields are the only state carried from the background step to the UI step.
 */
package com.normefen.task;

import android.os.AsyncTask;
import android.util.Log;

import com.normefen.common.AuthUtil;
import com.normefen.common.Global;
import com.normefen.common.MyHttpUrlConnection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpRestfulTask extends AsyncTask<Void, Void, Void>{
	ICallbackWithArgsAndReturns callback = null;
	String path = "";
	String postData = "";
	String method = "";
	int retStatus = 0;
	String retData = "";
	
	public HttpRestfulTask(String path, String method, String postData, ICallbackWithArgsAndReturns callback){
		this.path = path;
		this.method = method;
		// A null body becomes an empty string, so a non-GET request still writes an empty body
		// instead of failing.
		this.postData = postData == null? "":postData;
		this.callback = callback;
		this.retData ="";
		this.retStatus = 0;
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		HttpURLConnection con = null;
		try{
			URL url = new URL(path);
			con = MyHttpUrlConnection.createMyHttpUrlConnection(url);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			con.setRequestProperty("Cookie", "st="+Global.st + ";g=" + Global.setting.getGameId());
			con.addRequestProperty("User-Agent", AuthUtil.getUserAgent());
			
            con.setRequestMethod(method);
            // Output must be enabled before connect, because HttpURLConnection rejects setDoOutput
            // once connected.
            if(!method.equals("GET"))  
            	con.setDoOutput(true);  
            con.connect();
            
            if(!method.equals("GET"))
            { 
	            OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
	            out.write(postData);
	            out.close();
            }
            
            // If any earlier step throws, retStatus keeps its initial 0 and the callback sees
            // status 0 with empty data.
            retStatus = con.getResponseCode();
            Log.v("info", "status: "+retStatus);
            // The body is read only for status 200; other codes leave retData empty.
            if (retStatus == 200) {
	        	retData = "";
	            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
	            String line;
	            while ((line = br.readLine()) != null) {
	                // readLine strips line breaks, so a multi-line body arrives joined into one
	                // line.
	                retData += line;
	            }
	            br.close();
	            Log.v("info", "retData: "+retData);
            }
        }catch(Exception e) {
        	e.printStackTrace();
        }finally {
        	if (con != null)
        		con.disconnect();
        }
		return null;
	}
	
    /**
     * 执行完成回调
     */
    @Override
    protected void onPostExecute(Void result) {
    	// retStatus is boxed to an Integer in the map; the callback's returned map is ignored.
    	Map<String, Object> args = new HashMap<String, Object>();
    	args.put("retData", this.retData);
    	args.put("retStatus", this.retStatus);
		callback.execute(args);
    }
}

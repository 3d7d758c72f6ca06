/*
 * A thread whose run performs one of four jobs chosen by the constructor, and does nothing when
 * p.b_4() is false. Jobs 2 to 4 build one or two o records and pass each through storeAndSend; job
 * 1 may create records by flag bits and then sends every file in j.a's files directory that
 * RecordFileFilter accepts, in RecordFileOrder. send reads each file's JSON, rebuilds an o from
 * tracking_mode and advertisement_type, and keeps the last non-null URL, which is posted to the
 * handler for a browser launch only when context is set. Fields a constructor does not set stay
 * null or zero.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.jalnedor.appdriver.sdk.AppDriverLogIntentServiceClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background thread whose job is picked by the constructor used; each constructor sets job to 1,
 * 2, 3 or 4.
 */
public final class k extends Thread
{
    Context context;
    private Handler handler;
    private int advertisementType;
    private String action;
    private String extraData;
    private int flags;
    // which job run() performs, chosen by the constructor
    private int job;
	private String transactionId;
	private String production;
	private float price;
	private int quantity;
	private String priceCurrency;

    public k(Context context, Handler handler, int flags, String action)
    {
        this.context = context;
        this.handler = handler;
        this.flags = flags;
        this.action = action;
        job = 1;
    }
    /**
     * No context is stored here, so send never launches a browser for this job; the same holds for
     * the last two constructors.
     */
    public k(Handler handler, String action, String extraData)
    {
        this.handler = handler;
        this.action = action;
        this.extraData = extraData;
        job = 2;
    }
    public k(Context context, Handler handler, String action)
    {
        this.context = context;
        this.handler = handler;
        this.action = action;
        job = 2;
    }

    public k(int advertisementType, String action)
    {
        this.advertisementType = advertisementType;
        this.action = action;
        job = 3;
    }

	public k(String transactionId, String production, float price, int quantity, String priceCurrency) 
    {
		this.transactionId = transactionId;
		this.production = production;
		this.price = price;
		this.quantity = quantity;
		this.priceCurrency = priceCurrency;
		job = 4;
	}
	
    // Sends the stored tracking records and opens the last returned URL in a browser.
    private void send(List<File> files)
    {
        String launchUrl = null;
        for (File file : files)
        {
            // A null result means the file is skipped without touching launchUrl.
            String json = p.c(file.getName());
            if(json == null)
	    			continue;

            String nextUrl;
			try {
	    		JSONObject jsonobject = new JSONObject(json);
	            int trackingMode = jsonobject.getInt("tracking_mode");
	            o entry = null;
	            String advertisement = jsonobject.getString("advertisement");
	            String requirement = null;
	            if(jsonobject.has("requirement"))
	                requirement = jsonobject.getString("requirement");
	            int advertisementType = jsonobject.getInt("advertisement_type");
		    	if (trackingMode == 1) {
		    		switch (advertisementType) {
					case 1:
						entry = new o(trackingMode, advertisementType, jsonobject.getString("transaction"), jsonobject
								.getString("production"), jsonobject.getInt("price"), jsonobject.getInt("quantity"), jsonobject
								.getString("price_currency"), "commodity", jsonobject.getString("date"));
						break;

					default:
						if (requirement != null) {
							entry = new o(trackingMode, advertisement, requirement);
						} else {
							entry = new o(trackingMode, advertisement);
						}
						break;
					}
					// The URL gathered from earlier files is passed to this entry through its a
					// field.
					entry.a = launchUrl;
				} else if (trackingMode == 2) {
					// With p.e() equal to "sandbox", mode 2 records are skipped entirely.
					if(p.e().equals("sandbox")){
		                p.b("AppDriverTrackerThread", "GYRO don't support sandbox");
		                continue;
		            }
					
		            switch (advertisementType) {
					case 1:
						entry = new o(trackingMode, advertisementType, advertisement);
						break;
						
					case 2:
						entry = new o(trackingMode, advertisementType, advertisement);
						break;
						
					case 3:
						entry = new o(trackingMode, advertisementType, jsonobject.getString("transaction"), jsonobject
								.getString("production"), jsonobject.getInt("price"), jsonobject.getInt("quantity"), jsonobject
								.getString("price_currency"), "commodity", jsonobject.getString("date"));
						break;
						
					default:
						entry = new o(trackingMode);
						entry.a = launchUrl;
						break;
					}
	    		}
	    		// When j.a_8 is null the file is skipped and launchUrl is left unchanged.
	    		if(j.a_8 == null){
                    continue;
                }
	    		
                if(entry.a_8())
                	nextUrl = null;
                else if(entry.b_4())
                	nextUrl = null;
                else
                {
	                entry.c_4();
	                nextUrl = entry.b_4;
                }
			} catch(JSONException ex) {
				p.a("AppDriverTrackerThread", "falied to parse json", ex);
				nextUrl = null;
			}

            // Only non-null URLs overwrite launchUrl, so the last successful file wins.
            if(nextUrl != null)
            {
                launchUrl = nextUrl;
            }
        }
        if(launchUrl != null && context != null)
        {
            p.a("AppDriverTrackerThread", "launch browser:" + launchUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(launchUrl));
            // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity; an
            // Activity gets NO_HISTORY instead.
            if(context instanceof Activity)
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            else
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            handler.post(new BrowserLauncher(this, intent));
        }
    }

    private void storeAndSend(o entry)
    {
        // entry.b() is called before its file is looked up by entry.c, and the one-item list goes
        // through the same send path as job 1.
        entry.b();
        File file = j.a.getFileStreamPath(entry.c);
        List<File> list = new ArrayList<File>();
        list.add(file);
        send(list);
    }

	@Override
	public final void run()	{
		if (!p.b_4()) {
			return;
		}
		String timestamp;
		switch (this.job) {
		case 1:
			if (this.action == null) {
				this.action = "install";
			}
			// Bits are checked in the order 0x2, 0x1, 0x4; for flags 3 both records are created
			// and no session is started.
			if ((this.flags & 0x2) == 2) {
				o record = new o(2);
				record.a_7();
			}
			if ((this.flags & 0x1) == 1) {
				o record = new o(1, this.action);
				record.a_7();
			}
			if ((this.flags & 0x4) == 4) {
				AppDriverLogIntentServiceClient.startSession();
			}
			File dir = j.a.getFilesDir();
			// Files are listed only after the new records above are created, so the scan includes
			// them.
			List<File> filelist = Arrays.asList(dir.listFiles(new RecordFileFilter(this)));
			Collections.sort(filelist, new RecordFileOrder(this));
			send(filelist);
			return;
		case 2:
			// An empty extraData is handled like null and selects the two-argument o constructor.
			if ((this.extraData == null) || ("".equals(this.extraData))) {
				storeAndSend(new o(1, this.action));
				return;
			}
			storeAndSend(new o(1, this.action, this.extraData));
			return;
		case 3:
			storeAndSend(new o(2, this.advertisementType, this.action));
			return;
		case 4:
	        // Both records share one timestamp; the mode 2 type 3 record is stored and sent before
	        // the mode 1 type 1 record.
	        timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date());
			storeAndSend(new o(2, 3, this.transactionId, this.production, this.price, this.quantity, this.priceCurrency, "commodity", timestamp));
			storeAndSend(new o(1, 1, this.transactionId, this.production, this.price, this.quantity, this.priceCurrency, "commodity", timestamp));
		}
	}
}

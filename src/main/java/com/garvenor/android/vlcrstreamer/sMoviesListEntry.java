/*
 * Holds one movie entry (name, a status string, a JSON params object and local bookkeeping) and
 * turns its status text into a numeric code, an icon, a readiness check and a localized detail
 * line. GetStatus, FailedToCreate and GetDetails share one rule for "not processed": it counts as
 * still processing for two minutes after the entry's date and as failed after that. The date comes
 * from the "date" key in params and is parsed by dateMillis, which caches it in a field that Copy
 * resets. Entries sort by name without case, with the newest first among equal names, and most
 * methods need name and status to be non-null.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.Context;

import com.garvenor.android.vlcrstreamer_free.R;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class sMoviesListEntry implements Comparable<sMoviesListEntry>
{		
	int type;
	String name;
	String status;
	JSONObject params;
	long rowId;
	String localPath;
	String ip;
	String displayName;
	/**
	 * When true, GetDetails replaces every non-live detail line with the download-error text.
	 */
	boolean error = false;
	Date lastError;
	/**
	 * Set by GetDetails: true for every result except a non-live complete entry, whose detail is
	 * just the set name.
	 */
	boolean detailsAreImportant = false;
	
	/**
	 * Cached date in milliseconds; 0 means not yet parsed or unparseable, so a failed parse is
	 * retried on every call.
	 */
	private long dateMillis = 0;
	
	/**
	 * Codes feed ImageToDisplay: complete gives 5, queued 1, downloading… 8, waiting… 9, not
	 * processed 3 or 6, and anything else (including segments-N) 4; the two prefixes are matched
	 * with case, the other statuses without.
	 */
	public int GetStatus()
	{
		if (status.equalsIgnoreCase("complete") == true)
			return 5;
		else if (status.equalsIgnoreCase("queued") == true)
			return 1;
		else if (status.startsWith("downloading") == true)
			return 8;
		else if (status.startsWith("waiting") == true)
			return 9;
		else if (status.equalsIgnoreCase("not processed")/*failed*/ == true) {
			// ok, how do we know if actually processing, or if it's failed
			long movieTime = dateMillis(); 
			Date date = new Date();
			long nowTime = date.getTime(); 
			// E.g. an entry dated 90 s ago gives 90000 and code 3, one dated 150 s ago gives
			// 150000 and code 6; with no parseable date movieTime is 0, so the entry counts as
			// failed at once.
			long diff = nowTime - movieTime;
			
			// if on queue for more than 2 mins, then we'll assume failed
			if (diff < 120000) {
				return 3;
			} else
				return 6;			
		} else {
			return 4;
		}
	}
	
	public int ImageToDisplay()
	{
		// The queue icon is the default, so a code without a case still gets an image; 3 and 4
		// share the rotating image, and 1 and 9 share the queue image.
		int resImageID = R.drawable.browse_queue;
		
		switch (GetStatus()) {
			case 1: {
				resImageID = R.drawable.browse_queue;
				break;			
			}			
			case 8: {
				resImageID = R.drawable.browse_download;
				break;			
			}			
			case 3: {
				resImageID = R.drawable.xml_rotate_white;
				break;			
			}			
			case 4: {
				resImageID = R.drawable.xml_rotate_white;
				break;			
			}			
			case 9: {
				resImageID = R.drawable.browse_queue;
				break;			
			}
			case 5: {
				resImageID = R.drawable.browse_movie;
				break;			
			}			
			case 6: {
				resImageID = R.drawable.browse_alert;
				break;			
			}			
		}	
		
		return resImageID;
	}
	
    /**
     * Returns null instead of throwing when the key is absent or dict is null, since every
     * exception is swallowed.
     */
    public String GetStringFromDict(JSONObject dict, String key)
    {
    	String szResult = null;
    	try {
    		szResult = dict.getString(key);
    	} catch (Exception e) {
    	}
		return szResult;     	
    }	
	
	/**
	 * Zero-pads each field and shows hours only when non-zero: 3725 gives "01:02:05" and 75 gives
	 * "01:15"; hours are not wrapped, so 90000 gives "25:00:00".
	 */
	private String timeStringFromSecs(int total)
	{
	     int secs = total % 60;
	     int mins = (total % 3600) / 60;
	     int hours = (total / 3600);
	     
	     String szSecs;
	     String szMins;
	     String szHours;
	     
	     if (secs < 10)
	    	 szSecs = String.format("0%d", secs);
	     else
	    	 szSecs = String.format("%d", secs);

	     if (mins < 10)
	    	 szMins = String.format("0%d", mins);
	     else
	    	 szMins = String.format("%d", mins);

	     if (hours < 10)
	    	 szHours = String.format("0%d", hours);
	     else
	    	 szHours = String.format("%d", hours);

	     if (hours > 0)	    
	    	 return String.format("%s:%s:%s", szHours, szMins, szSecs);
	     else
	    	 return String.format("%s:%s", szMins, szSecs);	    	 
	     
	}
	
	/**
	 * True once the entry is complete or any segments-N status appears, even while GetDetails
	 * still reports processing for it.
	 */
	public boolean ReadyToPlay()
	{
		if ((status.equalsIgnoreCase("complete") == true) || 
			(status.startsWith("segments-") == true)) 
			return(true);		
		else
			return(false);
	}
	
	/**
	 * Uses the same two-minute rule as GetStatus, so it is true exactly when GetStatus would
	 * return 6.
	 */
	public boolean FailedToCreate()
	{
		if (status.equalsIgnoreCase("not processed")/*failed*/ == true) {
			// ok, how do we know if actually processing, or if it's failed
			long movieTime = dateMillis(); 
			Date date = new Date();
			long nowTime = date.getTime(); 
			long diff = nowTime - movieTime;
			
			// if on queue for more than 2 mins, then we'll assume failed
			if (diff >= 120000) {
				return(true);
			} 
		}
		return(false);
	}
	
	/**
	 * Live captures ignore status and the error flag; otherwise a status branch picks the text,
	 * and the error flag, checked last, overrides it.
	 */
	public String GetDetails(Context ctx)
	{
		String details;
		
		detailsAreImportant = true;
		
		String szCaptureType = this.GetStringFromDict(this.params, "type");
		if ((szCaptureType != null) && (szCaptureType.equalsIgnoreCase("live") == true)) {			
			details = ctx.getString(R.string.live_stream);			
		} else {
			if (status.equalsIgnoreCase("complete") == true) {
				String szSetName = this.GetStringFromDict(this.params, "set");
				details = szSetName;	
				
				detailsAreImportant = false;
			} else if (status.equalsIgnoreCase("queued") == true) {
				details = ctx.getString(R.string.queued);
			} else if (status.startsWith("downloading") == true) {
				details = ctx.getString(R.string.downloading);
				// Keeps the progress suffix from the first " - " onward, e.g. "downloading - 40%"
				// becomes the localized word followed by " - 40%".
				int nDash = status.indexOf(" - ");
				if (nDash != -1)
					details = ctx.getString(R.string.downloading) + status.substring(nDash);
			} else if (status.startsWith("waiting") == true) {
				details = ctx.getString(R.string.waiting_conversion);
				int nDash = status.indexOf(" - ");
				if (nDash != -1)
					details = ctx.getString(R.string.waiting_conversion) + status.substring(nDash);
			} else if (status.equalsIgnoreCase("not processed")/*failed*/ == true) {
				details = ctx.getString(R.string.vlc_could_not_process);

				// ok, how do we know if actually processing, or if it's failed
				long movieTime = dateMillis(); 
				Date date = new Date();
				long nowTime = date.getTime(); 
				long diff = nowTime - movieTime;
				
				// if on queue for more than 2 mins, then we'll assume failed
				if (diff < 120000)
					details = ctx.getString(R.string.processing);
			} else if (status.startsWith("segments-") == true) {
				
				// Takes the count after the nine-character prefix; a non-numeric tail makes
				// Integer.valueOf throw NumberFormatException.
				String szSegs = status.substring(9/*"segments-".length()*/);			
				int nSegs = Integer.valueOf(szSegs);
				
				int nSegLength = 0;
				
				String szSegLength = GetStringFromDict(this.params, "seglen");
				if (szSegLength != null)
					nSegLength = Integer.valueOf(szSegLength);			
				
				// A missing or zero seglen falls back to 10 seconds per segment.
				if (nSegLength == 0)
					nSegLength = 10;			
							
				// E.g. "segments-12" with no seglen gives 120 seconds, shown as "02:00"; a total
				// under 10 seconds still reads as processing.
				int nTotalSecs = nSegs * nSegLength;             
				if (nTotalSecs >= 10) {
					details = String.format("%s %s)", ctx.getString(R.string.ready_to_play), timeStringFromSecs(nTotalSecs));
				} else
					details = ctx.getString(R.string.processing);	
			} else 
				details = status;
			
			if (error == true)
				details = ctx.getString(R.string.error_downloading);
		}

		return details;					
	}
	
	@Override
	public int compareTo(sMoviesListEntry other) 
	{		
		// Ties on name put the later date first, and equal dates return 0.
		int res = name.compareToIgnoreCase(other.name);
		if (res == 0) {
			// same names, so take most recent first
			long thisMillis = dateMillis(); 
			long otherMillis = other.dateMillis();
						
			if (thisMillis > otherMillis)
				res = -1;
			else if (thisMillis < otherMillis)
				res = 1;							
		}
		
		return res;
	}
	
	public long dateMillis() 
	{
		if (dateMillis != 0)
			return dateMillis;

		dateMillis = 0;
		
		// The value must match this pattern, including a numeric zone offset; a missing key or
		// null params ends in the caught NullPointerException, a bad format in the caught
		// ParseException, and both leave 0.
		Format formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss Z");
			
		Date whenDate;
		try
		{
			String dateinDict = GetStringFromDict(params, "date");
			whenDate = (Date)formatter.parseObject(dateinDict);
			dateMillis = whenDate.getTime();					
		}
		catch(ParseException e)
		{
		}
		catch(NullPointerException e)
		{
		}
		
		return dateMillis;
	}
	
		
	public boolean IsSame(sMoviesListEntry other)
	{
		// Type 7 entries must also share rowId and localPath, and localPath must then be non-null.
		return	( 	  name.equalsIgnoreCase(other.name) == true &&
					  type == other.type &&
					  status.equalsIgnoreCase(other.status) == true && 
					  (type != 7 || (
							  rowId == other.rowId && localPath.equalsIgnoreCase(other.localPath) == true)));
	
	}

	/**
	 * params is rebuilt from its JSON text, so later edits to either entry's object leave the
	 * other alone, and it becomes null if that text fails to parse; ip, displayName, error,
	 * lastError and detailsAreImportant keep this entry's values.
	 */
	public void Copy(sMoviesListEntry other)
	{
		this.type = other.type;			
		this.name = other.name;
		this.status = other.status;

		if (other.params == null)
			this.params = null;
		else {
			try
			{
				this.params = new JSONObject(other.params.toString());
			} 
			catch (JSONException e)
			{
				this.params = null;
			}
		}			
		
		this.rowId = other.rowId;
		this.localPath = other.localPath;
		// Clears the cached date so the next dateMillis call reads the copied params.
		this.dateMillis = 0;
	}
	
}

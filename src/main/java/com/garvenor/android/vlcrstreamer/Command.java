package com.garvenor.android.vlcrstreamer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.garvenor.android.vlcrstreamer_free.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the helper program on a computer.
 */
public class Command 
{
	/**
	 * @param bShowToast tell the user (a toast) when there is no Wi-Fi
	 */
	public static boolean IsWiFiConnected(Context ctx, boolean bShowToast)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = (cm != null) ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
		boolean bConnected = (ni != null) && ni.isConnected();
		if (!bConnected && bShowToast)
			Toast.makeText(ctx, ctx.getString(R.string.no_wifi_toast), Toast.LENGTH_SHORT).show();
		return bConnected;
	}

	/**
	 * @return the password main.SavePassword saved for ip, "" when none
	 */
	public static String GetPassword(Context ctx, String ip)
	{
		String passwords = Prefs.getStringPref(ctx, "passwords", "");
		if (passwords.length() == 0)
			return "";
		try 
		{
			return new JSONObject(passwords).optString(ip, "");
		} catch (JSONException e) 
		{
			return "";
		}
	}

	/**
	 * GETs url from the helper at ip with HTTP Basic auth (empty user name).
	 * @param password the password to send; null for the one saved for ip
	 * @param bPoll a repeated poll: short time-outs, and a time-out answers "timeout"
	 * @param cancel set to drop the request; the result is then null
	 * @param etag sent as If-None-Match when not null
	 */
	public static CommandResult SendCommandWithAuth(Context ctx, String url, String ip, String password, boolean bPoll, AtomicBoolean cancel, String etag)
	{
		CommandResult res = new CommandResult();
		if (password == null)
			password = GetPassword(ctx, ip);
		HttpURLConnection connection = null;
		try 
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(bPoll ? 5000 : 10000);
			connection.setReadTimeout(bPoll ? 10000 : 30000);
			if (password.length() > 0)
				connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
			if (etag != null)
				connection.setRequestProperty("If-None-Match", etag);

			res.HttpCode = connection.getResponseCode();
			res.etag = connection.getHeaderField("ETag");
			InputStream is = (res.HttpCode < 400) ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (is != null)
			{
				byte[] buf = new byte[8192];
				int n;
				while (!cancel.get() && ((n = is.read(buf)) != -1))
					body.write(buf, 0, n);
				is.close();
			}
			res.response = body.toString("UTF-8");
		}
		catch (SocketTimeoutException e) 
		{
			if (bPoll)
				res.response = "timeout";
		}
		catch (IOException e) 
		{
			Log.i("*** streamer ***", String.format("dbg: %s: %s", url, e));
		}
		finally 
		{
			if (connection != null)
				connection.disconnect();
		}
		return cancel.get() ? null : res;
	}
}

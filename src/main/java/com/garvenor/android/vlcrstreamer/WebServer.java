/*
 * Runs one accept loop on its own thread, bound to loopback only, and gives each connection a new
 * thread that serves one request and then closes it. run() creates and binds the socket under the
 * object's lock, and stopThread() closes it under the same lock. A stop that comes before the bind
 * is caught by the isInterrupted check. A stop after the bind closes the socket, so accept()
 * throws, the loop ends and mWebServerRunning is cleared. Replies are HTTP/1.0 with Connection:
 * close: either 200 with the whole file or 404 with an empty body.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.garvenor.android.vlcrstreamer.utils.Prefsx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The player's local HTTP server: on 127.0.0.1:PORT it answers GET /&lt;path&gt; with that file of
 * the download folder (Prefsx), so http://127.0.0.1:PORT/&lt;movie folder&gt;/stream.m3u8 plays a
 * movie kept on the device and its segments follow by their relative names.
 */
public class WebServer extends Thread
{
	public static final int PORT = 54341;

	/**
	 * Static and volatile so other threads can read it; it is true from a successful bind until
	 * run() exits.
	 */
	public static volatile boolean mWebServerRunning = false;

	private final Context mContext;
	private ServerSocket mServerSocket;

	public WebServer(Context ctx)
	{
		super("WebServer");
		mContext = ctx;
	}

	public void startThread()
	{
		start();
	}

	/**
	 * Closes the socket and waits for the thread, so a new server can take the port at once.
	 */
	public void stopThread()
	{
		interrupt();
		try
		{
			synchronized (this)
			{
				if (mServerSocket != null)
					mServerSocket.close();
			}
			// Waits at most 2 seconds for run() to return; an interrupt of the calling thread ends
			// the wait early.
			join(2000);
		}
		catch (IOException | InterruptedException e)
		{
		}
	}

	@Override
	public void run()
	{
		try
		{
			synchronized (this)
			{
				if (isInterrupted())
					return;
				mServerSocket = new ServerSocket();
				// Address reuse lets a new server bind the port while the previous socket still
				// lingers in TIME_WAIT.
				mServerSocket.setReuseAddress(true);
				mServerSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
			}
			mWebServerRunning = true;
			Log.i("local_server", "dbg: ### WebServer - listening on " + PORT + " ###");
			while (!isInterrupted())
			{
				final Socket client = mServerSocket.accept();
				new Thread(new Runnable()
				{
					public void run()
					{
						serve(client);
					}
				}).start();
			}
		}
		catch (IOException e)
		{
			Log.i("local_server", "dbg: ### WebServer - " + e + " ###");
		}
		finally
		{
			mWebServerRunning = false;
		}
	}

	private void serve(Socket client)
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
			String request = in.readLine();
			String line;
			// Header lines are read and dropped up to the blank line; only the request line
			// decides the reply.
			while (((line = in.readLine()) != null) && (line.length() > 0))
			{
			}
			OutputStream out = client.getOutputStream();
			String[] parts = (request == null) ? new String[0] : request.split(" ");
			// The root ends in a separator so the prefix test below cannot match a sibling folder
			// whose name starts the same way, such as "movies2" for "movies".
			String root = new File(new Prefsx(mContext).getDownloadFolder()).getCanonicalPath() + File.separator;
			File file = null;
			if ((parts.length > 1) && parts[0].equals("GET"))
			{
				String path = parts[1];
				int q = path.indexOf('?');
				if (q >= 0)
					path = path.substring(0, q);
				// The query is cut off before percent-decoding, so an encoded "%3F" in a file name
				// stays part of the path.
				file = new File(root, Uri.decode(path));
			}
			// Only files inside the download folder are served.
			if ((file == null) || !file.isFile() || !file.getCanonicalPath().startsWith(root))
			{
				out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
			}
			else
			{
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType(file.getName()) + "\r\nContent-Length: "
						+ file.length() + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
				InputStream is = new FileInputStream(file);
				byte[] buf = new byte[64 * 1024];
				int n;
				while ((n = is.read(buf)) > 0)
					out.write(buf, 0, n);
				is.close();
			}
			out.flush();
		}
		catch (IOException e)
		{
			Log.i("local_server", "dbg: ### WebServer - " + e + " ###");
		}
		finally
		{
			try
			{
				client.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	private static String contentType(String name)
	{
		String lower = name.toLowerCase();
		if (lower.endsWith(".m3u8"))
			return "application/vnd.apple.mpegurl";
		if (lower.endsWith(".ts"))
			return "video/mp2t";
		if (lower.endsWith(".txt"))
			return "text/plain";
		return "application/octet-stream";
	}
}

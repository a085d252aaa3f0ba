/*
 * Starts WebService through Robolectric and checks over HTTP on WebServer.PORT that it serves
 * files from Prefsx's download folder. Missing files and a path climbing above that folder get
 * 404. A second start command leaves serving intact, and destroying the service stops it.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garvenor.android.vlcrstreamer.utils.Prefsx;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Issue 5: the player's local web server, run by WebService. */
@RunWith(AppRunner.class)
public class WebServiceTest
{
	private static String get(String path) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WebServer.PORT + path).openConnection();
		// A non-200 answer comes back as its status code in text, so every check compares a single
		// string.
		return c.getResponseCode() == 200 ? new String(c.getInputStream().readAllBytes(), "UTF-8") : "" + c.getResponseCode();
	}

	@Test
	public void startedServiceServesTheDownloadFolderUntilStopped() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The folder string is joined to the name with no separator, so it is expected to end with
		// one.
		File movie = new File(new Prefsx(app).getDownloadFolder() + "Kept movie");
		movie.mkdirs();
		Files.write(new File(movie, "stream.m3u8").toPath(), "#EXTM3U\nseg0.ts\n".getBytes());
		Files.write(new File(movie, "seg0.ts").toPath(), new byte[70000]);
		// The file is placed in the download folder's parent, which is what the "/../outside.txt"
		// request would reach.
		Files.write(new File(movie.getParentFile().getParentFile(), "outside.txt").toPath(), "no".getBytes());

		ServiceController<WebService> sc = Robolectric.buildService(WebService.class).create().startCommand(0, 1);
		assertTrue(AppHost.waitFor(() -> WebServer.mWebServerRunning, 5000));
		assertEquals("#EXTM3U\nseg0.ts\n", get("/Kept%20movie/stream.m3u8?finish=1"));
		// Zero bytes decode to one character each in UTF-8, so a complete segment gives length
		// 70000.
		assertEquals(70000, get("/Kept%20movie/seg0.ts").length());
		assertEquals("404", get("/Kept%20movie/seg1.ts"));
		assertEquals("404", get("/../outside.txt"));

		// A second start command with start id 2 must leave the server running and serving.
		sc.startCommand(0, 2);
		assertTrue(AppHost.waitFor(() -> WebServer.mWebServerRunning, 5000));
		assertEquals("#EXTM3U\nseg0.ts\n", get("/Kept%20movie/stream.m3u8"));
		sc.destroy();
		assertFalse(WebServer.mWebServerRunning);
		try
		{
			get("/Kept%20movie/stream.m3u8");
			// Any answer from the server, even an error code, reaches this line and fails the
			// test, while a refused connection throws IOException and passes.
			throw new AssertionError("still served");
		}
		catch (IOException e)
		{
		}
	}
}

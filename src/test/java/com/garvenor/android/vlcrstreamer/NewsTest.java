/*
 * Exercises the news screen and the help links against one local HTTPS server, which each test
 * feeds by assigning sFeed before it opens or pulls the list. A test starts main and remote_main,
 * clicks the news button, and builds news_main from the intent that click queued. It then polls
 * with AppHost.waitFor until mNewsListItems holds the expected items, because the list fills in
 * asynchronously. Rows are read back through the adapter, where a leading "*" marks an unread
 * title. The remote screen is resumed afterwards to check its exclamation mark.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenor.android.vlcrstreamer_free.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * The vendor's feed and help pages. The run's hosts file (pom.xml, src/test/resources/test-hosts) sends the
 * vendor's host names to this machine, where an HTTPS server with a certificate made here serves the feed.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(AppRunner.class)
public class NewsTest
{
	private static final String OLD = "Tue, 07 Aug 2012 17:00:59 +0000";
	private static final String NEW = "Wed, 08 Aug 2012 09:30:00 +0000";
	private static HttpsServer sServer;
	/**
	 * Volatile because the server's handler reads it on the server's own thread while tests assign
	 * it on the test thread; it stays empty until a test sets a feed.
	 */
	private static volatile String sFeed = "";

	@BeforeClass
	public static void serveTheVendorsFeed() throws Exception
	{
		sServer = VendorHttps.create();
		// The handler reads sFeed at request time, so a test can swap the feed between pulls
		// without restarting the shared server.
		sServer.createContext("/category/android/vlc-free-android/feed", ex ->
		{
			byte[] body = sFeed.getBytes(StandardCharsets.UTF_8);
			// The declared length is the UTF-8 byte count, not the character count, so it matches
			// what is written even for non-ASCII text.
			ex.sendResponseHeaders(200, body.length);
			// Closing the response body completes the exchange after the bytes are written.
			try (OutputStream out = ex.getResponseBody())
			{
				out.write(body);
			}
		});
		sServer.start();
	}

	@AfterClass
	public static void stopServing()
	{
		// A zero delay stops the server at once, without waiting for open exchanges to finish.
		sServer.stop(0);
	}

	private static String feed(String... items)
	{
		// Wraps the given item strings, in order and unescaped, in an RSS 2.0 channel; passing no
		// items yields a channel with none.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Vendor blog</title>"
				+ "<link>https://blog.vendor.example/</link><description>The blog</description>"
				+ String.join("", items) + "</channel></rss>";
	}

	private static String item(String title, String body, String date)
	{
		return "<item><title>" + title + "</title><link>https://blog.vendor.example/" + title.length() + "</link>"
				+ "<category>Android</category><pubDate>" + date + "</pubDate><description><![CDATA[" + body
				+ "]]></description></item>";
	}

	private static ListView list(news_main news)
	{
		// The refreshable view is the inner ListView whose adapter holds the news rows.
		return ((PullToRefreshListView) news.findViewById(R.id.NewsList)).getRefreshableView();
	}

	/** Each row as the user reads it: "*" before an unread title. */
	private static List<String> rows(news_main news)
	{
		List<String> rows = new ArrayList<String>();
		ListView lv = list(news);
		// Starts at adapter position 1 and skips position 0, matching the item clicks below, where
		// position 2 is the second feed item.
		for (int i = 1; i < lv.getAdapter().getCount(); i++)
		{
			View row = lv.getAdapter().getView(i, null, lv);
			String unread = ((TextView) row.findViewById(R.id.title)).getText().toString();
			String read = ((TextView) row.findViewById(R.id.titleRead)).getText().toString();
			// Each row fills only one of its two text views: a nonempty title view means unread
			// and gets a "*" prefix, otherwise the titleRead text is used, e.g. "*Older post"
			// against "Newer post".
			rows.add(unread.isEmpty() ? read : "*" + unread);
		}
		return rows;
	}

	private static boolean listed(news_main news, int count)
	{
		// Requiring a nonempty url on the first entry keeps a list of the right size whose first
		// entry carries no link from counting as loaded.
		return (news.mNewsListItems.size() == count) && (news.mNewsListItems.get(0).url.length() > 0);
	}

	private static ActivityController<remote_main> startRemote() throws Exception
	{
		main m = AppHost.startMain().get();
		// The static init values go in before buildActivity().setup(), which runs the activity's
		// lifecycle through onResume.
		remote_main.RemoteMainInitValues(m, m.getString(R.string.movies_on_device), "", new HashMap<String, String>());
		return Robolectric.buildActivity(remote_main.class).setup();
	}

	private static ActivityController<news_main> openNews(ActivityController<remote_main> remote)
	{
		remote.get().findViewById(R.id.btnNews).performClick();
		// The click only queues the intent in Robolectric; the news activity is built from it by
		// hand.
		Intent intent = shadowOf(remote.get()).getNextStartedActivity();
		// Pausing the remote screen here lets a later remote.resume() run onResume again, and that
		// is when the tests look at the exclamation mark.
		remote.pause();
		return Robolectric.buildActivity(news_main.class, intent).setup();
	}

	private static int mark(remote_main remote)
	{
		return remote.findViewById(R.id.imgExclamation).getVisibility();
	}

	@Test
	public void newsButtonReadsTheFeedAndListsItUnread() throws Exception
	{
		// The title is written escaped as "Q&amp;A"; the parsed row reads "Q&A".
		sFeed = feed(item("Older post", "<p>old</p>", OLD), item("Q&amp;A post", "<p>new</p>", NEW));
		ActivityController<remote_main> remote = startRemote();
		// Before the news screen has read the feed, the remote screen shows its exclamation mark.
		assertEquals(View.VISIBLE, mark(remote.get()));

		news_main news = openNews(remote).get();
		// Right after setup, before the read finishes, the list holds one unread row carrying the
		// updating text.
		assertEquals(List.of("*" + news.getString(R.string.updating_feeds)), rows(news));
		assertTrue(AppHost.waitFor(() -> listed(news, 2), 10000));
		assertEquals(List.of("*Older post", "*Q&A post"), rows(news));

		remote.resume();
		// Once the feed has been read, the mark is hidden when the remote screen resumes.
		assertEquals(View.INVISIBLE, mark(remote.get()));
	}

	@Test
	public void tapMarksTheItemReadAndShowsItInTheTemplate() throws Exception
	{
		sFeed = feed(item("Older post", "<p>old body</p>", OLD), item("Newer post", "<p>new body</p>", NEW));
		ActivityController<news_main> nc = openNews(startRemote());
		news_main news = nc.get();
		assertTrue(AppHost.waitFor(() -> listed(news, 2), 10000));

		// Position 2 is "Newer post"; tapping it marks only that row read and starts web_screen.
		list(news).performItemClick(null, 2, 2);
		assertEquals(List.of("*Older post", "Newer post"), rows(news));
		Intent web = shadowOf(news).getNextStartedActivity();
		WebView wv = Robolectric.buildActivity(web_screen.class, web).setup().get().findViewById(R.id.wv);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(wv).getLastLoadDataWithBaseURL();
		// The page template puts the title in an h1 and the raw description in a div; historyUrl
		// is the item's link, where 10 is the length of "Newer post".
		assertTrue(page.data, page.data.contains("<h1>Newer post</h1>\n<div><p>new body</p></div>"));
		assertEquals("https://blog.vendor.example/10", page.historyUrl);

		// The read state survives a pause and resume of the news screen.
		nc.pause().resume();
		assertEquals(List.of("*Older post", "Newer post"), rows(news));
	}

	private static void pull(news_main news)
	{
		PullToRefreshListView ptr = news.findViewById(R.id.NewsList);
		long t = SystemClock.uptimeMillis();
		// Down at y=10, a move to y=400 after 50 ms, then up at 400: a 390-pixel downward drag on
		// the list, which starts a refresh.
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	@Test
	public void pullRereadsTheFeedAndAFailedReadLeavesTheMark() throws Exception
	{
		sFeed = feed(item("Older post", "<p>old</p>", OLD));
		ActivityController<remote_main> remote = startRemote();
		news_main news = openNews(remote).get();
		assertTrue(AppHost.waitFor(() -> listed(news, 1), 10000));

		// The second item has no pubDate and no description, and it is still listed.
		sFeed = feed(item("Older post", "<p>old</p>", OLD), "<item><title>Bare</title><link>https://blog.vendor.example/b</link></item>");
		pull(news);
		assertEquals(List.of("*" + news.getString(R.string.updating_feeds)), rows(news));
		// Tapping the updating row while the read is running starts no activity.
		list(news).performItemClick(null, 1, 1);
		assertNull(shadowOf(news).getNextStartedActivity());
		assertTrue(AppHost.waitFor(() -> listed(news, 2), 10000));
		assertEquals(List.of("*Older post", "*Bare"), rows(news));

		// A body that is not RSS leaves the list empty after the pull, and the remote screen keeps
		// its mark on resume.
		sFeed = "<html>gone</html>";
		pull(news);
		assertTrue(AppHost.waitFor(() -> news.mNewsListItems.isEmpty(), 10000));
		remote.resume();
		assertEquals(View.VISIBLE, mark(remote.get()));
	}

	private static String openedFromMainRow(main m, int type)
	{
		ListView lv = ((PullToRefreshListView) m.findViewById(R.id.MainList)).getRefreshableView();
		// Clicks every row of the requested type; list index i sits at adapter position i + 1. The
		// URL returned comes from the first intent queued.
		for (int i = 0; i < m.mMainListItems.size(); i++)
			if (m.mMainListItems.get(i).type == type)
				lv.performItemClick(null, i + 1, i + 1);
		return page(shadowOf(m).getNextStartedActivity());
	}

	private static String page(Intent intent)
	{
		WebView wv = Robolectric.buildActivity(web_screen.class, intent).setup().get().findViewById(R.id.wv);
		// web_screen is set up from the intent, and the URL its WebView last loaded is returned.
		return shadowOf(wv).getLastLoadedUrl();
	}

	@Test
	public void helpRowsAndButtonOpenTheirPages() throws Exception
	{
		main m = AppHost.startMain().get();
		// Waits up to 15 s for a row of type 293, since the main list fills in asynchronously.
		assertTrue(AppHost.waitFor(() -> MainRows.ofType(m, 293) != null, 15000));
		// Rows of type 298 and 293 open the same help page.
		assertEquals("https://vendor.example/MobileHelp/VLCStreamer_Site/help.htm", openedFromMainRow(m, 298));
		assertEquals("https://vendor.example/MobileHelp/VLCStreamer_Site/help.htm", openedFromMainRow(m, 293));

		ListView lv = ((PullToRefreshListView) m.findViewById(R.id.MainList)).getRefreshableView();
		// The row of type 295 starts add_computer, whose help button opens the manual-entry help
		// page.
		for (int i = 0; i < m.mMainListItems.size(); i++)
			if (m.mMainListItems.get(i).type == 295)
				lv.performItemClick(null, i + 1, i + 1);
		add_computer add = Robolectric.buildActivity(add_computer.class, shadowOf(m).getNextStartedActivity()).setup().get();
		add.findViewById(R.id.btnHelp).performClick();
		assertEquals("https://vendor.example/MobileHelp/VLCStreamer_Site/helpManualEntry.htm", page(shadowOf(add).getNextStartedActivity()));
	}
}

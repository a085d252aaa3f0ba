/*
 * Drives both player activities through their real controls while the test supplies the decoder
 * side. For VideoStreamActivity, ShadowMediaPlayer acts as the decoder; for VideoActivitySupport,
 * the test fires the VideoView's prepared, completion and error listeners itself. Main-thread time
 * passes only when a test idles the paused main looper, so idle, after, prepare, end and seek are
 * the building blocks, and displayed times follow the clock advanced. One test starts a
 * HelperServer on a temporary folder and plays through remote_main, and another serves the ad list
 * from a local HTTPS server. Static fields on VideoStreamActivity carry over between tests, so
 * tests that depend on them set them first.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.VideoView;

import com.garvenor.android.vlcrstreamer.activities.VideoActivitySupport;
import com.garvenor.android.vlcrstreamer.utils.Prefsx;
import com.garvenor.android.vlcrstreamer_free.R;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import streamhelper.HelperServer;

/**
 * Issue 5: the two players. The host's part, the device's decoder: ShadowMediaPlayer for the Vitamio player
 * (VideoStreamActivity), the test itself for Android's VideoView (VideoActivitySupport).
 */
@RunWith(AppRunner.class)
public class PlayerTest
{
	/**
	 * Gives each test a fresh folder for the helper's videos, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private HelperServer helper;
	private MediaPlayer decoder;

	@After
	public void stopHelper()
	{
		// Only one test starts a helper, so in the others the field stays null.
		if (helper != null)
			helper.stop();
	}

	static void idle(long ms)
	{
		// Runs every main-looper task due within the next ms milliseconds of simulated time, which
		// moves the players' clocks and timers forward.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static boolean after(long ms, BooleanSupplier done)
	{
		// Advances in one-second steps until done holds or ms is used up, then checks once more;
		// with ms at 400000 it takes at most 400 steps.
		for (long t = 0; (t < ms) && !done.getAsBoolean(); t += 1000)
			idle(1000);
		return done.getAsBoolean();
	}

	static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean loading(Activity a)
	{
		return a.findViewById(R.id.relSandClockPopup).getVisibility() == View.VISIBLE;
	}

	static VideoView view(Activity p)
	{
		// The player's VideoView is the frame layout's first child.
		return (VideoView) ((FrameLayout) p.findViewById(R.id.vv_frame_layout)).getChildAt(0);
	}

	static void prepare(Activity p, int ms)
	{
		// The duration is set before onPrepared fires, so the player already sees it while
		// handling that callback.
		shadowOf(view(p)).setDuration(ms);
		shadowOf(view(p)).getOnPreparedListener().onPrepared(new MediaPlayer());
	}

	/** The decoder reaches the end; reloaded, the player resumes there and ends again at once. */
	static void end(Activity p, int ms)
	{
		// Fires at most two completions and stops as soon as the activity is finishing; each
		// completion must bring back the loading popup before the view is prepared again.
		for (int i = 0; i < 2 && !p.isFinishing(); i++)
		{
			shadowOf(view(p)).getOnCompletionListener().onCompletion(null);
			assertTrue(loading(p));
			prepare(p, ms);
		}
	}

	static void seek(Activity p, int ms)
	{
		SeekBar sb = p.findViewById(R.id.player_seek);
		// Replays a user drag: start tracking, set the progress, stop tracking, then idle so
		// whatever the player queued in response runs.
		SeekBar.OnSeekBarChangeListener l = shadowOf(sb).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(sb);
		sb.setProgress(ms);
		l.onStopTrackingTouch(sb);
		AppHost.idle();
	}

	static void click(Activity a, int id)
	{
		a.findViewById(id).performClick();
	}

	static void ok(boolean closes, Activity p)
	{
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// Every error dialog these tests expect carries media_unknown_error; pressing its positive
		// button either closes the player or leaves it open, as closes says.
		assertEquals(p.getString(R.string.media_unknown_error), shadowOf(dlg).getMessage().toString());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(closes, p.isFinishing());
	}

	private <T extends Activity> ActivityController<T> open(Class<T> player, String path)
	{
		// Each player gets the stream path and the title "Bravo" as extras.
		return Robolectric.buildActivity(player, new Intent(app, player).putExtra("path", path).putExtra("name", "Bravo")).setup();
	}

	private ActivityController<VideoActivitySupport> play(ActivityController<remote_main> rc)
	{
		// Adapter position 3 of the movies list is the "Alpha" row in the test that plays from
		// remote_main; the remote screen is paused and stopped while the player is in front.
		RemoteMainTest.click(RemoteMainTest.list(rc.get(), R.id.MoviesList), 3);
		Intent intent = shadowOf(rc.get()).getNextStartedActivity();
		rc.pause().stop();
		return Robolectric.buildActivity(VideoActivitySupport.class, intent).setup();
	}

	private Intent leave(ActivityController<remote_main> rc, ActivityController<? extends Activity> pc)
	{
		// Backs out of the player, destroys it and brings the remote screen forward; returns
		// whatever the remote screen started on returning, or null if it started nothing.
		pc.get().onBackPressed();
		pc.pause().stop().destroy();
		rc.restart().start().resume();
		return shadowOf(rc.get()).getNextStartedActivity();
	}

	@Test
	public void movieRowPlaysAndResumesWithTheFullVersionInfoAfterTwoMinutes() throws Exception
	{
		File folder = tmp.newFolder("videos");
		Files.write(new File(folder, "Alpha.mp4").toPath(), new byte[4000]);
		helper = new HelperServer(folder, 0, null);
		helper.start();
		String address = "127.0.0.1:" + helper.getPort();
		// Asks the helper to create movie set "S" for Alpha.mp4 with the given date, then waits up
		// to 20 s for the movies listing to report it complete.
		RemoteMainTest.get("http://" + address + "/secure?command=create2&type=file&set=S&file="
				+ Uri.encode(new File(folder, "Alpha.mp4").getPath()) + "&date=" + Uri.encode("2020-01-01 10:00:00 +0000"));
		assertTrue(AppHost.waitFor(() -> RemoteMainTest.get("http://" + address + "/secure?command=movies").contains("\"complete\""), 20000));
		ActivityController<remote_main> rc = RemoteMainTest.openRemoteMain(address);
		assertTrue(RemoteMainTest.waitRows(rc.get(), "Read about the full version", "Movies", "Alpha", "Delete me"));

		// In seconds, the unit the start-time assertion below compares against.
		long before = System.currentTimeMillis() / 1000;
		ActivityController<VideoActivitySupport> pc = play(rc);
		VideoActivitySupport p = pc.get();
		assertEquals("http://" + address + "/Alpha/stream.m3u8?finish=1&integer=1", shadowOf(view(p)).getVideoPath());
		assertEquals("Alpha", text(p, R.id.player_title));
		assertTrue(loading(p));
		// 600000 ms is shown as a 10:00 total.
		prepare(p, 600000);
		assertFalse(loading(p));
		assertEquals("10:00", text(p, R.id.player_time_total));
		// 130.5 s of playback shows as 02:10 elapsed, with the seconds truncated.
		idle(130500);
		assertEquals("02:10", text(p, R.id.player_time_elapsed));
		Prefsx prefs = new Prefsx(app);
		// The start time was recorded when playback began; after it is moved back 100 s, leaving
		// starts nothing.
		long started = prefs.getMovieStartTime();
		assertTrue(started >= before && started <= System.currentTimeMillis() / 1000);
		prefs.setMovieStartTime(started - 100);
		assertNull(leave(rc, pc));

		pc = play(rc);
		prepare(pc.get(), 600000);
		// The second play resumes at 130000 ms, the whole seconds reached before leaving.
		assertEquals(130000, view(pc.get()).getCurrentPosition());
		assertEquals("02:10", text(pc.get(), R.id.player_time_elapsed));
		// With the start time now 220 s back and the position sought to 9:40, leaving opens
		// get_full_version.
		prefs.setMovieStartTime(prefs.getMovieStartTime() - 120);
		seek(pc.get(), 580000);
		assertEquals(580000, view(pc.get()).getCurrentPosition());
		assertEquals(get_full_version.class.getName(), leave(rc, pc).getComponent().getClassName());

		pc = play(rc);
		prepare(pc.get(), 600000);
		// After that, the next play starts at zero rather than at 9:40.
		assertEquals(0, view(pc.get()).getCurrentPosition());
		assertEquals("00:00", text(pc.get(), R.id.player_time_elapsed));
		prefs.setMovieStartTime(prefs.getMovieStartTime() - 120);
		idle(5000);
		// The start time goes another 120 s back and plays 5 s, leaving starts nothing, and the
		// following play resumes at 5000 ms.
		assertNull(leave(rc, pc));

		pc = play(rc);
		prepare(pc.get(), 600000);
		assertEquals(5000, view(pc.get()).getCurrentPosition());
	}

	@Test
	public void vitamioPlayerWithPathAndName() throws Exception
	{
		// The address serves only as a key: ShadowMediaPlayer answers for it from the registered
		// media info, whose 90000 ms duration appears as 01:30.
		String path = "http://127.0.0.1:54340/Bravo/stream.m3u8?finish=1&integer=1";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(90000, 40000));
		// Keeps the decoder the activity creates so the test can query its state.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> decoder = mp);
		// mMovieId is static and another test sets it, so it is cleared first.
		VideoStreamActivity.mMovieId = null;
		ActivityController<VideoStreamActivity> pc = open(VideoStreamActivity.class, path);
		VideoStreamActivity p = pc.get();
		assertEquals("Bravo", text(p, R.id.player_title));
		// After 100 ms the loading popup is up and no total is shown; after 10 s more the decoder
		// is playing and the total reads 01:30.
		idle(100);
		assertTrue(loading(p));
		assertEquals("", text(p, R.id.player_time_total));
		idle(10000);
		assertFalse(loading(p));
		assertEquals("01:30", text(p, R.id.player_time_total));
		assertEquals(DataSource.toDataSource(path), shadowOf(decoder).getDataSource());
		assertTrue(decoder.isPlaying());

		String shown = text(p, R.id.player_time_elapsed);
		// Pausing stops the decoder and freezes the elapsed label for 5 s; pressing again resumes
		// playback.
		click(p, R.id.player_play_pause);
		assertFalse(decoder.isPlaying());
		idle(5000);
		assertEquals(shown, text(p, R.id.player_time_elapsed));
		click(p, R.id.player_play_pause);
		assertTrue(decoder.isPlaying());
		// Seeking to 60000 ms and then pressing to-begin move both the decoder and the label,
		// first to 01:00 and then to 00:00.
		seek(p, 60000);
		assertEquals(60000, decoder.getCurrentPosition());
		assertEquals("01:00", text(p, R.id.player_time_elapsed));
		click(p, R.id.player_to_begin);
		AppHost.idle();
		assertEquals(0, decoder.getCurrentPosition());
		assertEquals("00:00", text(p, R.id.player_time_elapsed));

		assertEquals("Fit", text(p, R.id.player_aspect));
		// One press moves the aspect from Fit to Fill and stores 1.
		click(p, R.id.player_aspect);
		assertEquals("Fill", text(p, R.id.player_aspect));
		assertEquals(1, new Prefsx(app).getAspectRatio());

		((CheckBox) p.findViewById(R.id.player_loop)).setChecked(true);
		// With looping on, the activity is still open when elapsed reads 00:05; with it off, the
		// activity finishes within 400 s of simulated time.
		assertTrue(after(400000, () -> text(p, R.id.player_time_elapsed).equals("00:05")));
		assertFalse(p.isFinishing());
		((CheckBox) p.findViewById(R.id.player_loop)).setChecked(false);
		assertTrue(after(400000, p::isFinishing));
		pc.pause();
	}

	@Test
	public void webServerModeStartsTheServiceOnEveryResumeAndWaitsNotWhilePaused() throws Exception
	{
		String path = "http://127.0.0.1:" + WebServer.PORT + "/Bravo/stream.m3u8";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(90000, 40000));
		AtomicInteger decoders = new AtomicInteger();
		// Counts the decoders created rather than keeping one, to show that none is made while
		// paused.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> decoders.incrementAndGet());
		// mVideoMode is static; it is set to 1 for this test and put back to 0 in finally so later
		// tests see 0 again.
		VideoStreamActivity.mVideoMode = 1;
		try
		{
			ActivityController<VideoStreamActivity> pc = open(VideoStreamActivity.class, path);
			assertEquals(WebService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
			// Paused for 6 s: no error dialog appears and no decoder is created.
			pc.pause();
			idle(6000);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(0, decoders.get());
			pc.resume();
			// Resuming starts WebService a second time; the null check turns a missing start into
			// an assertion failure rather than an exception.
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(WebService.class.getName(), started == null ? null : started.getComponent().getClassName());
			// Robolectric only records started services, so the service is created and given a
			// start command by hand.
			ServiceController<WebService> sc = Robolectric.buildService(WebService.class, started).create().startCommand(0, 1);
			// Once the server flag is up and another second passes, exactly one decoder has been
			// created.
			assertTrue(AppHost.waitFor(() -> WebServer.mWebServerRunning, 5000));
			idle(1000);
			sc.destroy();
			assertEquals(1, decoders.get());
		}
		finally
		{
			VideoStreamActivity.mVideoMode = 0;
		}
	}

	@Test
	public void testStreamsOpenTheAndroidPlayerWithItsControls() throws Exception
	{
		test_streams_page page = Robolectric.buildActivity(test_streams_page.class).setup().get();
		ListView lv = page.findViewById(R.id.menuList);
		// All 10 test streams are listed, from "1. Low Bandwidth, MP3 audio" to "10. BipBop 738k".
		List<String> rows = RemoteMainTest.texts(lv, 0, 0);
		assertEquals(10, rows.size());
		assertEquals("1. Low Bandwidth, MP3 audio", rows.get(0));
		assertEquals("10. BipBop 738k", rows.get(9));
		// A stale movie id is set to check that choosing a test stream clears it.
		VideoStreamActivity.mMovieId = "earlier movie";
		// Position 6 is the seventh row, "7. BipBop 200k", and its name becomes the player title.
		lv.performItemClick(null, 6, 6);
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertNull(VideoStreamActivity.mMovieId);
		VideoActivitySupport p = Robolectric.buildActivity(VideoActivitySupport.class, intent).setup().get();
		assertEquals("http://devimages.apple.com/iphone/samples/bipbop/gear1/prog_index.m3u8", shadowOf(view(p)).getVideoPath());
		assertEquals("7. BipBop 200k", text(p, R.id.player_title));

		prepare(p, 60000);
		assertEquals("01:00", text(p, R.id.player_time_total));
		// Once prepared, the VideoView is started, and the play button toggles it between START
		// and PAUSE.
		assertEquals(ShadowVideoView.START, shadowOf(view(p)).getCurrentVideoState());
		click(p, R.id.player_play_pause);
		assertEquals(ShadowVideoView.PAUSE, shadowOf(view(p)).getCurrentVideoState());
		// Nothing plays while paused, so 3 s later the elapsed label still reads 00:00.
		idle(3000);
		assertEquals("00:00", text(p, R.id.player_time_elapsed));
		click(p, R.id.player_play_pause);
		assertEquals(ShadowVideoView.START, shadowOf(view(p)).getCurrentVideoState());
		seek(p, 30000);
		assertEquals(30000, view(p).getCurrentPosition());
		assertEquals("00:30", text(p, R.id.player_time_elapsed));
		click(p, R.id.player_to_begin);
		assertEquals(0, view(p).getCurrentPosition());
		assertEquals("00:00", text(p, R.id.player_time_elapsed));
		// Two presses go from Fit to Fill to Stretch and store 2.
		click(p, R.id.player_aspect);
		click(p, R.id.player_aspect);
		assertEquals("Stretch", text(p, R.id.player_aspect));
		assertEquals(2, new Prefsx(app).getAspectRatio());

		((CheckBox) p.findViewById(R.id.player_loop)).setChecked(true);
		// 61 s passes the 60 s duration. With looping on, the end leaves the player open, back at
		// 00:00 and started; with looping off, the same end finishes it.
		idle(61000);
		end(p, 60000);
		assertFalse(p.isFinishing());
		assertEquals("00:00", text(p, R.id.player_time_elapsed));
		assertEquals(ShadowVideoView.START, shadowOf(view(p)).getCurrentVideoState());
		((CheckBox) p.findViewById(R.id.player_loop)).setChecked(false);
		idle(61000);
		end(p, 60000);
		assertTrue(p.isFinishing());
	}

	@Test
	public void playbackErrorsAlertAndCodes1And100CloseThePlayer() throws Exception
	{
		String gone = "http://127.0.0.1:54340/Gone/stream.m3u8";
		// Setting the data source for this path throws, and the Vitamio player answers with the
		// error dialog that closes it.
		ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("not found"));
		ActivityController<VideoStreamActivity> vc = open(VideoStreamActivity.class, gone);
		idle(100);
		ok(true, vc.get());
		vc.pause();
		for (int code : new int[] { 100, 200 })
		{
			String path = "http://127.0.0.1:54340/E" + code + "/stream.m3u8";
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(90000, 0);
			// Each stream fails with its code 5 s into playback, and the 6.1 s of idling below
			// passes that offset. Code 100 closes the player, while 200 leaves it open.
			info.scheduleErrorAtOffset(5000, code, 0);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
			vc = open(VideoStreamActivity.class, path);
			idle(100);
			idle(6000);
			ok(code == 100, vc.get());
			vc.pause();
		}

		for (int code : new int[] { 1, 100, 200, 300 })
		{
			VideoActivitySupport p = open(VideoActivitySupport.class, "http://127.0.0.1:54340/E/stream.m3u8").get();
			prepare(p, 60000);
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			// The VideoView error listener returns true for codes 1, 100 and 200 and shows the
			// dialog, with 1 and 100 closing the player; for 300 it returns false and no new
			// dialog appears.
			assertEquals(code != 300, shadowOf(view(p)).getOnErrorListener().onError(null, code, 0));
			if (code == 300)
				assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
			else
				ok(code != 200, p);
		}
	}

	@Test
	public void rotationSettingWhilePlaying() throws Exception
	{
		for (boolean sensor : new boolean[] { true, false })
		{
			// With the rotation pref on, both players request SENSOR while playing and keep it
			// after pause; with it off, they request LANDSCAPE and go back to UNSPECIFIED on
			// pause.
			Prefs.setBooleanPref(app, "rotation", sensor);
			for (Class<? extends Activity> player : List.of(VideoStreamActivity.class, VideoActivitySupport.class))
			{
				ActivityController<? extends Activity> pc = open(player, "http://127.0.0.1:54340/R/stream.m3u8");
				assertEquals(sensor ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
						pc.get().getRequestedOrientation());
				pc.pause();
				assertEquals(sensor ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
						pc.get().getRequestedOrientation());
			}
		}
	}

	static String ad(Activity p)
	{
		// The ad text is read from the switcher's second child.
		return ((TextView) ((TextSwitcher) p.findViewById(R.id.player_ad_text)).getChildAt(1)).getText().toString();
	}

	static Uri adOpens(Activity p)
	{
		// Clicks the ad button and returns the data Uri of the activity it starts.
		click(p, R.id.player_ad_button);
		return shadowOf(p).getNextStartedActivity().getData();
	}

	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void ownAdsRotateOpenTheirAddressAndAreRefreshedOnceADay() throws Exception
	{
		// Two adverts: the first has text and a url, the second only lines and no url; defaultUrl
		// and adUrl sit beside them.
		String ads = "{\"adverts\":[{\"text\":\"Fresh one\",\"url\":\"https://vendor.example/one\"},{\"lines\":[\"Fresh\",\"two\"]}],"
				+ "\"defaultUrl\":\"https://vendor.example/all\",\"adUrl\":\"https://vendor.example/MobileHelp/androidAdverts.txt\"}";
		AtomicInteger asked = new AtomicInteger();
		HttpsServer server = VendorHttps.create();
		server.createContext("/MobileHelp/androidAdverts.txt", ex ->
		{
			asked.incrementAndGet();
			// The declared length is the character count, which equals the byte count here because
			// the JSON is all ASCII.
			ex.sendResponseHeaders(200, ads.length());
			ex.getResponseBody().write(ads.getBytes());
			ex.close();
		});
		server.start();
		try
		{
			AppHost.startMain();
			// The first main start fetches the list and stores it under "my_ads"; the immediate
			// second start does not fetch again.
			assertTrue(AppHost.waitFor(() -> Prefs.getStringPref(app, "my_ads", "").contains("Fresh one"), 10000));
			AppHost.startMain();
			// 86300000 ms is 100 s short of a day, so this start must not fetch; the one-second
			// wait gives any stray request time to arrive before the count is checked.
			Prefs.setLongPref(app, "adsLastTimeChecked", System.currentTimeMillis() - 86300000L);
			AppHost.startMain();
			AppHost.waitFor(() -> false, 1000);
			assertEquals(1, asked.get());
			// 86500000 ms is 100 s past a day, so this start fetches again.
			Prefs.setLongPref(app, "adsLastTimeChecked", System.currentTimeMillis() - 86500000L);
			AppHost.startMain();
			assertTrue(AppHost.waitFor(() -> asked.get() == 2, 10000));
		}
		finally
		{
			server.stop(0);
		}

		VideoActivitySupport p = open(VideoActivitySupport.class, "http://127.0.0.1:54340/A/stream.m3u8").get();
		prepare(p, 60000);
		// The entry without a url shows first, as its lines joined by a newline, and opens
		// defaultUrl; 10 s later the text entry follows and opens its own url.
		assertEquals("Fresh\ntwo", ad(p));
		assertEquals(Uri.parse("https://vendor.example/all"), adOpens(p));
		idle(10000);
		assertEquals("Fresh one", ad(p));
		assertEquals(Uri.parse("https://vendor.example/one"), adOpens(p));
		// The ad container view stays empty, while the text and button of the own ad are shown.
		assertEquals(0, ((ViewGroup) p.findViewById(R.id.player_mopub_view)).getChildCount());
		assertTrue(p.findViewById(R.id.player_ad_text).isShown());
		assertTrue(p.findViewById(R.id.player_ad_button).isShown());

		// With adsLastAddShown stored as 5, a new player starts on "Fresh one".
		Prefs.setIntPref(app, "adsLastAddShown", 5);
		p = open(VideoActivitySupport.class, "http://127.0.0.1:54340/A/stream.m3u8").get();
		assertEquals("Fresh one", ad(p));
		assertEquals(Uri.parse("https://vendor.example/one"), adOpens(p));
	}
}

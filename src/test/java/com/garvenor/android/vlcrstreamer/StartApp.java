package com.garvenor.android.vlcrstreamer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine (README: "Start the app"): runs main as a device would, prints the rows of
 * the main screen and writes its screenshot to target/main-screen.png. Not part of the test run.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		main m = AppHost.startMain().get();
		AppHost.waitFor(() -> !m.mNowScanning, 15000);
		AppHost.waitFor(() -> false, 500);
		System.out.println("main screen rows:");
		for (main.sMainListEntry row : m.mMainListItems)
			System.out.println((row.bSeperator ? "== " : "   ") + row.text);
		System.out.println("dialog at start: "
				+ (m.getFragmentManager().findFragmentByTag("SetupInstructionsFragment") != null ? "setup instructions" : "none"));
		View root = m.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png"))
		{
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/main-screen.png");
	}
}

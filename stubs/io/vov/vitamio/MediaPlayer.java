// Stands in for the Vitamio player library's MediaPlayer: a thin wrapper over Android's own
// android.media.MediaPlayer, with Vitamio's listener interfaces.
package io.vov.vitamio;

public class MediaPlayer
{
	public interface OnErrorListener
	{
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnCompletionListener
	{
		void onCompletion(MediaPlayer mp);
	}

	public interface OnPreparedListener
	{
		void onPrepared(MediaPlayer mp);
	}

	private final android.media.MediaPlayer mPlayer;

	public MediaPlayer(android.media.MediaPlayer player)
	{
		mPlayer = player;
	}

	public int getVideoWidth()
	{
		return mPlayer.getVideoWidth();
	}

	public int getVideoHeight()
	{
		return mPlayer.getVideoHeight();
	}
}

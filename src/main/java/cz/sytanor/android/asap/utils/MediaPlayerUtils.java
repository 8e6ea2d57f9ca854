/*
 * Plays raw audio resources through MediaPlayer, either as a single clip that can loop and be
 * stopped after a delay, or as a chain of clips with a fixed pause between them. Each path opens
 * the resource's file descriptor, hands it to the player, prepares asynchronously and starts
 * playback in the prepared callback, then releases the player on completion. The chain reuses one
 * player: a delayed Handler post resets it and recurses on the remaining ids. Handlers are created
 * on the calling thread, so that thread needs a Looper.
 */
package cz.sytanor.android.asap.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.IOException;
import java.util.Arrays;

public class MediaPlayerUtils {
	
	/**
	 * @return nullable 
	 */
	public static MediaPlayer Play(final Context context, final int resourceId) {
		// Delegates with looping off and no stop timer.
		return Play(context, resourceId, false);
	}
	
	public static MediaPlayer Play(final Context context, final int resourceId, final boolean looping) {
		return Play(context, resourceId, looping, null);
	}
	
	/**
	 * Returns the player at once; playback begins only after preparation finishes, and the chain
	 * itself releases the player at its end.
	 */
	public static MediaPlayer PlayMore(final Context context, final long durationMillis, final int...resourceIds) {
		final MediaPlayer mp = new MediaPlayer();
		
		// Only the application context is passed on, so the delayed steps hold no reference to the
		// caller's context.
		_PlayMore(context.getApplicationContext(), mp, durationMillis, resourceIds);
		
		return mp;
	}
	
	private static void _PlayMore(final Context context, final MediaPlayer mp, final long durationMillis, final int...resourceIds) {

		// With an empty id list this returns immediately, and the player stays as created and is
		// never prepared.
		if (resourceIds.length == 0) {
			return;
		}

		try {
			final AssetFileDescriptor afd = context.getResources().openRawResourceFd(resourceIds[0]);
			if (afd == null) {
				return;
			}

			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// The descriptor can be closed once setDataSource has taken it.
			afd.close();

			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(final MediaPlayer mp) {
					if (mp != null) {
						mp.start();
					}
				}
			});


			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(final MediaPlayer mediaPlayer) {
					if (mediaPlayer != null) {

						// After each clip ends this waits durationMillis before the next one, e.g.
						// ids {a, b} with 500 plays a, pauses 500 ms, plays b, then after another
						// 500 ms releases the player.
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								if (resourceIds.length > 1) {
									// Reset returns the player to idle so that a new data source
									// can be set; the listeners are cleared before the recursion
									// installs fresh ones.
									mediaPlayer.reset();
									mediaPlayer.setOnPreparedListener(null);
									mediaPlayer.setOnCompletionListener(null);									
									_PlayMore(context, mediaPlayer, durationMillis, Arrays.copyOfRange(resourceIds, 1, resourceIds.length));	
								} else {
									mediaPlayer.release();
								}
							}
						}, durationMillis);
					}
				}
			});

			mp.prepareAsync();

		} catch (final IOException e) {
			e.printStackTrace();
			mp.release();
		}
		
	}
	
	
	public static MediaPlayer Play(final Context context, final int resourceId, final boolean looping, final Long durationMillis) {

		final MediaPlayer mp = new MediaPlayer();
		mp.setLooping(looping);
		
		if (durationMillis != null) {
			// The stop timer is posted before preparation, so it counts from this call rather than
			// from the start of playback.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Stop(mp);
				}
			}, durationMillis);
		}

		try {
			final AssetFileDescriptor afd = context.getResources().openRawResourceFd(resourceId);
			if (afd == null) {
				// Returns null when the resource has no descriptor, so the caller gets no player
				// reference in that case.
				return null;
			}
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();

			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(final MediaPlayer mp) {
					if (mp != null) {
						mp.start();
					}
				}
			});
			
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(final MediaPlayer mediaPlayer) {
					if (mediaPlayer != null) {
						// Without looping, completion releases the player, so callers must not
						// reuse the returned reference afterwards.
						mediaPlayer.release();
					}
				}
			});

			mp.prepareAsync();

		} catch (final IOException e) {
			e.printStackTrace();
			// After an IOException the already released player is still returned.
			mp.release();
		}

		return mp;
	}
	
	
	public static void Stop(final MediaPlayer mediaPlayer) {
		
		// Exceptions from stop, e.g. on an unprepared or already released player, are ignored, and
		// release still runs.
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (final Exception e) {
				// ok
			} finally {
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
			}
		}
	}

}

/*
 * Plays a movie from the game's data directory on a SurfaceView placed over the screen area that
 * the Avg activity reports, and keeps a mode (none, play, pause, restart) that the other methods
 * read. load builds a MediaPlayer, and playback starts only after both the prepared and the
 * video-size callbacks have fired. pause stores position and looping in a RestartStatus and frees
 * the player; restart marks it for reload, and the next tick reloads it and seeks. getSaveString,
 * setSaveString and loadRestart carry this state through saved games as a comma-separated string.
 */
package jp.garrerix.tsuriotsu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

@SuppressLint({"ViewConstructor", "ClickableViewAccessibility"})
public class TMovie2 extends SurfaceView implements SurfaceHolder.Callback {
	// Appended to the requested name in load to form the file opened from the data directory.
	private static final String MovieExt = ".dat";
	private MediaPlayer mediaPlayer;
	private SurfaceHolder holder;
	private Context context;
	private int mode;
	private String saveTemp;
	private String filename;
	private boolean loop;
	private int videoWidth;
	private int videoHeight;
	// Both readiness flags must be true before startVideoPlayback runs; doCleanUp resets them for
	// each new player.
	private boolean isVideoSizeKnown = false;
	private boolean isVideoReadyToBePlayed = false;
	private static final int ModeNone = 0;
	private static final int ModePlay = 4;
	private static final int ModePause = 6;
	private static final int ModeRestart = 8;
	// Snapshot made by pause and consumed, then cleared, by tick; getSaveString also reads it
	// while paused.
	private RestartStatus restartStatus;
	
	class RestartStatus {
		private String filename;
		private int currentPosition;
		private boolean isLooping;
		private boolean isPlaying;
	}
	
	// The context must be the Avg activity, because it is cast to read the screen layout here and
	// storage, volume and key state later.
	public TMovie2(Context context, FrameLayout baseLayout) {
		super(context);
		this.context = context;
		holder = this.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mode = ModeNone;

		// The view takes the size and top-left offset of the surface area, so the movie covers the
		// same region as the game screen.
		TScreenStatus tst = ((Avg)context).tScreenStatus;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(tst.surfaceWidth, tst.surfaceHeight, Gravity.TOP | Gravity.LEFT);
		lp.leftMargin = tst.left;
		lp.topMargin = tst.top;
		setLayoutParams(lp);
		baseLayout.addView(this);
	}
	
	public void load(String filename, boolean loop) {
		setVisibility(VISIBLE);
		
		// Any previous player is stopped and freed so only one MediaPlayer exists at a time.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Resetting the flags makes the new video wait for its own prepared and size callbacks.
		doCleanUp();

		try {
			this.filename = filename;
			this.loop = loop;
			File f = new File(((Avg)context).tStorageBeta.getDataPath(), filename + MovieExt);
			String fp = f.getAbsolutePath();
			// The BGM setting is a percentage scaled to MediaPlayer's 0 to 1 range, e.g. 80
			// becomes 0.8 on both channels.
			float settingVolume = ((Avg)context).globaldata.environment.getBGMVolume();
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(fp);
			mediaPlayer.setDisplay(holder);
			mediaPlayer.prepare();
			mediaPlayer.setVolume(settingVolume / 100f, settingVolume / 100f);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setLooping(loop);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					// A looping player is not freed here; for the rest, mode returns to none so
					// isPlaying and getPlayingFilename report nothing.
					if (!mediaPlayer.isLooping()) {
						releaseMediaPlayer(mediaPlayer);
						mode = ModeNone;
					}
				}
			});
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					isVideoReadyToBePlayed = true;
					// Whichever of the two callbacks arrives second starts playback.
					if (isVideoReadyToBePlayed && isVideoSizeKnown) {
						startVideoPlayback();
					}
				}
			});
			mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
					// A zero width or height is ignored, leaving the size flag false so playback
					// keeps waiting.
					if (width == 0 || height == 0) {
						return;
					}
					isVideoSizeKnown = true;
					videoWidth = width;
					videoHeight = height;
					if (isVideoReadyToBePlayed && isVideoSizeKnown) {
						startVideoPlayback();
					}
				}
			});
		} catch (IOException e) {
			mode = ModeNone;
			e.printStackTrace();
		}
	}
	
	public void stop() {
		mode = ModeNone;
		releaseMediaPlayer(mediaPlayer);
	}

	// Does nothing without a player; otherwise it records filename, position, looping and playing
	// state before freeing the player, so restart has something to resume.
	public void pause() {
		if (mediaPlayer != null) {
			restartStatus = new RestartStatus();
			restartStatus.filename = filename;
			restartStatus.currentPosition = mediaPlayer.getCurrentPosition();
			restartStatus.isLooping = mediaPlayer.isLooping();
			restartStatus.isPlaying = mediaPlayer.isPlaying();
			mode = ModePause;
			releaseMediaPlayer(mediaPlayer);
		}
	}

	public void destroy() {
		filename = null;
		loop = false;
		mode = ModeNone;
		if (mediaPlayer != null) {
			releaseMediaPlayer(mediaPlayer);
		}
		hide();
	}
	
	public void hide() {
		setVisibility(INVISIBLE);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		;
	}

	// Works on the mediaPlayer field, clears the readiness flags and returns the surface to normal
	// type; calling it when the field is null only does the resets.
	private void releaseMediaPlayer(MediaPlayer mp) {
		doCleanUp();
		if (mediaPlayer != null) {
			mediaPlayer.setLooping(false);
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
	}

	private void startVideoPlayback() {
		// Sizes the surface buffer to the video's own dimensions; the view's layout size stays the
		// screen area.
		holder.setFixedSize(videoWidth, videoHeight);
		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			mode = ModePlay;
		}
	}
	
	// Returns at once while a movie is active, unless the key is DPAD center or skip mode is on;
	// otherwise the movie is stopped and the script tick and key state are reset so the script
	// continues.
	public void wait(TKey tKey) {
		if (tKey.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER && !((Avg)context).isSkip() && mode != ModeNone) {
			return;
		} else {
			stop();
		}
		((Avg)context).setInitScriptTick();
		((Avg)context).tKey.clear();
		((Avg)context).tKey.clearKeyCode();
	}
		
	private void doCleanUp() {
		videoWidth = 0;
		videoHeight = 0;
		isVideoReadyToBePlayed = false;
		isVideoSizeKnown = false;
	}

	// Returns an empty string, not null, unless mode is play.
	public String getPlayingFilename() {
		String ret = "";
		if (mode == ModePlay) {
			ret = filename;
		}
		return ret;
	}

	public boolean isPlaying() {
		return (mode == ModePlay);
	}

	// Only moves from pause to restart, and only when a snapshot exists; the reload itself waits
	// for tick.
	public void restart() {
		if (mode == ModePause) {
			if (restartStatus != null) {
				mode = ModeRestart;
			}
		}
	}

	public void tick() {
		if (mode == ModeRestart && restartStatus != null) { // 読み直しは一度: 再生の始まり (startVideoPlayback) を待つ
			load(restartStatus.filename, restartStatus.isLooping);
			if (mode == ModeRestart) mediaPlayer.seekTo(restartStatus.currentPosition); // 止めた位置から
			restartStatus = null;
		}
	}

	// Reads the string from getSaveString; e.g. "4,1,op,1234,true,false" shows the view and
	// reloads "op" looping, while any mode other than play only sets visibility.
	public void loadRestart() {
		if (mediaPlayer != null) {
			releaseMediaPlayer(mediaPlayer);
		}
		if (saveTemp != null) {
			String[] s = saveTemp.split(",");
			int md = Integer.parseInt(s[0]);
			int v = Integer.parseInt(s[1]);
			setVisibility((v == 1) ? VISIBLE : INVISIBLE);
			if (md == ModePlay) {
				load(s[2], s[4].equals("true"));
			}
		}
	}

	public void setSaveString(String s) {
		saveTemp = s;
	}

	// Builds "mode,visible,filename,position,looping,playing"; while paused, the values come from
	// the RestartStatus snapshot because the player has been freed.
	public String getSaveString() {
		String fn = filename;
		int vn = 0;
		int pos = 0;
		boolean lp = false;
		boolean pl = false;
		if (mode == ModePlay) {
			if (mediaPlayer != null) {
				pos = mediaPlayer.getCurrentPosition();
				pl = mediaPlayer.isPlaying();
				lp = mediaPlayer.isLooping();
			}
		} else if (mode == ModePause) {
			if (restartStatus != null) {
				fn = restartStatus.filename;
				pos = restartStatus.currentPosition;
				lp = restartStatus.isLooping;
				pl = restartStatus.isPlaying;
			}
		}
		if (getVisibility() == VISIBLE) {
			vn = 1;
		}
		String ret = mode + "," + vn + "," + fn + "," + pos + "," + lp + "," + pl;
		return ret;
	}

	// Returns null when hidden or idle; otherwise loads the "img" image with the same name as the
	// movie.
	public Bitmap getThumbnail() {
		Bitmap ret = null;
		if (getVisibility() == VISIBLE) {
			if (mode != ModeNone) {
				ret = ((Avg)context).tStorageBeta.loadImage("img", filename, false);
			}
		}
		return ret;
	}
}

/*
 * Plays a video file from the app's data directory in a SurfaceView that is laid over a
 * FrameLayout at the screen's offset and size. play() only creates and attaches the view; playback
 * then advances one step per call to tick(), driven by a status value the inner view sets as its
 * surface and player change. The status moves from none, to created, to play start, to play end,
 * to to-remove, and then the view is dropped. The caller is expected to call tick() repeatedly and
 * can poll isPlaying() to wait for the video to finish.
 */
package jp.garrerix.tsuriotsu;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class TMovie {

  /**
   * Appended to every name given to play(), so play("op") looks for "op.dat".
   */
  private static final String MovieExt = ".dat";

  private Context context;
  private FrameLayout layout;
  private String filename;
  private TMovieView view;
  private boolean isHttp;
  private TScreenStatus tScreenStatus;

  public TMovie(Context context, FrameLayout layout, TScreenStatus theScreenStatus) {
    this.context = context;
    this.layout = layout;
    this.tScreenStatus = theScreenStatus;
    this.isHttp = false;
  }

  public void destroy() {
    stop();
  }

  public void play(String filename) {
    // The stored name includes the extension because tick() later hands it to the view, which
    // resolves it against the same data path.
    this.filename = filename + MovieExt;
    //なかったら
    File file = new File(((Avg)context).tStorageBeta.getDataPath(), this.filename);
    if (!file.isFile()) {
      // The toast shows the name without the extension, and no view is created, so tick() and
      // isPlaying() keep reporting no video.
      Toast.makeText(context, "file not found: " + filename, Toast.LENGTH_SHORT).show();
      return;
    }
    // Any current view is released and marked for removal before the field is replaced by the new
    // view.
    stop();
    view = new TMovieView(context);
    // Size and margins come from the screen status held by the context, placing the video at the
    // surface's left and top offsets.
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
      ((Avg)context).tScreenStatus.surfaceWidth, ((Avg)context).tScreenStatus.surfaceHeight,
      Gravity.LEFT|Gravity.TOP);
    layoutParams.leftMargin = ((Avg)context).tScreenStatus.left;
    layoutParams.topMargin = ((Avg)context).tScreenStatus.top;
    view.setLayoutParams(layoutParams);
    layout.addView(view);
  }

  /**
   * The view's stop() and destroy() both release the player, and the second call finds it already
   * null. Release leaves the status at play end, which is then overwritten with to-remove so the
   * next tick() detaches the view.
   */
  public void stop() {
    //プレイヤーを止めてビューを削除待ちにする
    if (view != null) {
      view.stop();
      view.destroy();
      view.setToRemoveStatus();
      isHttp = false;
    }
  }

  /**
   * Returns true while a view exists and its status is one of the five known values, and returns
   * false otherwise. Each call performs at most one transition. For example, a finished video
   * takes one tick to mark the view for removal and one more tick to remove it.
   */
  public boolean tick() {
    if (view == null) {
      return false;
    }
    switch(view.getStatus()) {
      case TMovieView.StatusNone:
        break;
      case TMovieView.StatusCreated:
        // Playback is started from here rather than from play() because the surface only exists
        // once surfaceCreated has set this status.
        view.play(filename);
        break;
      case TMovieView.StatusPlayStart:
        break;
      case TMovieView.StatusPlayEnd:
        stop();
        break;
      case TMovieView.StatusToRemove:
        layout.removeView(view);
        view = null;
        break;
      default:
        return false;
    }
    return true;
  }

  public boolean isPlaying() {
    if (view == null) {
      return false;
    } else {
      // Any status before play end counts as playing, so a view still waiting for its surface or
      // player already reports true. From play end onward the result comes from the player, which
      // is false once it has been released.
      if (view.getStatus() < TMovieView.StatusPlayEnd) {
        return true;
      } else {
        return view.isPlaying();
      }
    }
  }

  public class TMovieView extends SurfaceView implements OnBufferingUpdateListener, OnCompletionListener, OnPreparedListener, OnVideoSizeChangedListener, SurfaceHolder.Callback {

    /**
     * The numeric order matters, because isPlaying() compares against StatusPlayEnd with "<".
     */
    public static final int StatusNone = 0;
    public static final int StatusCreated = 1;
    public static final int StatusPlayStart = 2;
    public static final int StatusPlayEnd = 3;
    public static final int StatusToRemove = 4;

    private MediaPlayer mediaPlayer;
    private int videoWidth;
    private int videoHeight;
    private boolean isVideoSizeKnown = false;
    private boolean isVideoReadyToBePlayed = false;
    private Context context;
    private int status;
    private SurfaceHolder holder;

    // Constructor
    public TMovieView(Context contexts) {
      super(contexts);
      context =contexts;
      status = StatusNone;
      holder = getHolder();
      holder.addCallback(this);
      holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void destroy() {
      releaseMediaPlayer();
    }

    @Override
    public void surfaceCreated(SurfaceHolder sh) {
      LogUtil.log("TSurfaceView#surfaceCreated");
      // This is the only place the created status is set, and it is what lets tick() call play().
      status = StatusCreated;

    }

    @Override
    public void surfaceChanged(SurfaceHolder sh, int format, int width, int height) {
      LogUtil.log("TSurfaceView#surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder sh) {
      LogUtil.log("TSurfaceView#surfaceDestroyed");
    }

    public boolean isPlaying() {
      return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
    }

    // Method to start video playback.
    public void play(String theFileName) {

      LogUtil.log("TSurfaceView#playVideo");
      // The status is set before the player is built, so tick() does not call play() again on
      // later ticks.
      status = StatusPlayStart;
      doCleanUp();
      try {
        String filename = new File(((Avg)context).tStorageBeta.getDataPath(), theFileName)
          .getAbsolutePath();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(filename);
        mediaPlayer.setDisplay(holder);
        // prepare() is synchronous and runs before the listeners below are registered. An
        // IOException from the data source or prepare is only printed, and the status stays at
        // play start.
        mediaPlayer.prepare();
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        float vol = ((Avg)context).globaldata.environment.getBGMVolume();
        // The BGM volume is treated as a percentage, so a setting of 50 gives 0.5 on both
        // channels.
        mediaPlayer.setVolume(vol / 100.0f, vol / 100.0f);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    public void stop() {
      releaseMediaPlayer();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
      LogUtil.log("TSurfaceView#onVideoSizeChanged");
      // A zero width or height is ignored, so the size stays unknown and playback is not started
      // from this callback.
      if (width == 0 || height == 0) {
        LogUtil.log("invalid video width(" + width + ") or height(" + height + ")");
        return;
      }
      isVideoSizeKnown = true;
      videoWidth = width;
      videoHeight = height;
      LogUtil.log("width:" + width + " height:" + height);
      // Playback begins only after both the size and the prepared flag are set, whichever of the
      // two callbacks arrives second.
      if (isVideoReadyToBePlayed && isVideoSizeKnown) {
        startVideoPlayback();
      }
    }

    //準備ができた
    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
      LogUtil.log("TSurfaceView#onPrepared");
      isVideoReadyToBePlayed = true;
      if (isVideoReadyToBePlayed && isVideoSizeKnown) {
        startVideoPlayback();
      }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
      LogUtil.log("TSurfaceView#onCompletion");
      // Releasing here moves the status to play end, which the next tick() turns into a stop and
      // removal.
      releaseMediaPlayer();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
      LogUtil.log("TSurfaceView#onBufferingUpdate");
    }

    // Release all media-related resources.
    private void releaseMediaPlayer() {
      LogUtil.log("TSurfaceView#releaseMediaPlayer");
      doCleanUp();
      if (mediaPlayer != null) {
        LogUtil.log("TSurfaceView#releaseMediaPlayer isplay");
        if (mediaPlayer.isPlaying()) {
          LogUtil.log("TSurfaceView#releaseMediaPlayer stop");
          mediaPlayer.stop();
        }
        mediaPlayer.release();
        mediaPlayer = null;
      }
      // Whatever path leads here, including completion, stop, and destroy, ends at play end, even
      // when no player existed.
      holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
      status = StatusPlayEnd;
    }

    // Reset the video size and ready state.
    private void doCleanUp() {
      LogUtil.log("TSurfaceView#doCleanUp");
      videoWidth = 0;
      videoHeight = 0;
      isVideoReadyToBePlayed = false;
      isVideoSizeKnown = false;
    }

    // Start video playback.
    private void startVideoPlayback() {
      LogUtil.log("TSurfaceView#startVideoPlayback");
      // The surface buffer is fixed to the video's own dimensions, while the view's on-screen size
      // comes from the layout params set in play().
      holder.setFixedSize(videoWidth, videoHeight);
      mediaPlayer.start();
    }


    public int getStatus() {
      return status;
    }

    public void setToRemoveStatus() {
      status = StatusToRemove;
    }

  }

}

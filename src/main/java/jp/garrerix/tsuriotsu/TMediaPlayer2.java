/*
 * Plays a single music stream whose source file is copied on a background thread before playback.
 * The outer class forwards each call to one MP object. MP keeps the playing entry in current and
 * the queued one in next, and moves through a status machine: play or stop set StatusToStop, tick
 * fades current out and then starts a Task whose background copySound yields a path, and tick in
 * StatusFileCopyEnd promotes next to current and starts the MediaPlayer. Completions and loop
 * repeats are also finished in tick, so the owner must call tick regularly on the main thread and
 * call destroy to release the player.
 */
package jp.garrerix.tsuriotsu;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.IOException;

public class TMediaPlayer2 {
    public static final int TrackBGM = 0;
    public static final int TrackSE0 = 1;
    public static final int TrackSE1 = 2;
    public static final int TrackSE2 = 3;
    public static final int TrackSE3 = 4;
    public static final int TrackVoice = 5;
    private static final int TrackMax = 6;

    private Context context;
    private MP mp;

    public TMediaPlayer2(Context context) {
        this.context = context;
        mp = new MP(context);
    }

    public void destroy() {
        mp.destroy();
    }

    public void play(String filename, boolean fadeout, int loopCount) {
        mp.play(filename, fadeout, loopCount);
    }

    public void play2(String filename, boolean fadeout, int loopCount) {
        mp.play2(filename, fadeout, loopCount);
    }

    public void stopall() {
        stop(false);
    }

    public void stop(boolean fadeout) {
        mp.stop(fadeout);
    }

    public void setVolumeSystem(int volume) {
        mp.setVolumeSystem(volume);
    }

    public String getPlayingName() {
        return mp.getPlayingName();
    }

    public int getPlayingCount() {
        return mp.getPlayingCount();
    }

    public boolean isPlaying() {
        return mp.isPlaying();
    }

    /**
     * Returns true while a copy task is being started or is pending.
     */
    public boolean tick() {
        return mp.tick();
    }

    class MP {
        /**
         * FadePitch is the volume step taken per tick during a fading stop.
         */
        private static final int VolumeMax = 100;
        private static final int FadePitch = 5;

        /**
         * StatusFileCopy is set by Task.onPreExecute and StatusFileCopyEnd by onPostExecute; tick
         * sets the other states.
         */
        private static final int StatusStop = 0;
        private static final int StatusToStop = 1;
        private static final int StatusTaskWait = 2;
        private static final int StatusFileCopy = 3;
        private static final int StatusFileCopyEnd = 4;
        private static final int StatusPlaying = 5;

        private Context context;
        private Status current;
        private Status next;
        private MediaPlayer mediaPlayer;
        /**
         * System level (0–100) that scales every stream volume in setVolume.
         */
        private int volumeSystem;
        private int status;
        /**
         * Set on completion when another play is due; tick restarts from repeatPath, the path of
         * the last started copy, without copying again.
         */
        private boolean repeatRequest;
        private String repeatPath;
        private Task task;

        private MP(Context context) {
            this.context = context;
            this.current = new Status();
            this.next = new Status();
            this.mediaPlayer = null;
            this.current.initialize();
            this.next.initialize();
            this.volumeSystem = VolumeMax;
            this.status = StatusStop;
            this.repeatRequest = false;
        }

        /**
         * Cancels any copy, stops and releases the player and deletes the current copied file,
         * leaving MP empty.
         */
        private void destroy() {
            if (null != task)
                task.cancel(true);
            task = null;
            if (null != mediaPlayer &&
                    mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            if (null != mediaPlayer) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (null != current.filename)
                ((Avg)context).tStorageBeta.rmDataFolder(current.filename);
            current.initialize();
            next.initialize();
        }

        private void play(String filename, boolean fadeout, int loopCount) {
            // Requesting the file already in current does nothing, even with a different loop
            // count; play2 always queues.
            if (!filename.equals(current.filename)) {
                next.filename = filename;
                next.loopCount = loopCount;
                next.volume = VolumeMax;
                stopsub(fadeout);
            }
        }

        private void play2(String filename, boolean fadeout, int loopCount) {
            next.filename = filename;
            next.loopCount = loopCount;
            next.volume = VolumeMax;
            stopsub(fadeout);
        }

        private void stop(boolean fadeout) {
            // Forgets both entries and deletes the current copy right away, while tick silences
            // the player. current is reset to full volume first, so a fading stop counts down from
            // 100 in 20 ticks.
            if (status != StatusStop) {
                next.initialize();
                if (null != current.filename)
                    ((Avg)context).tStorageBeta.rmDataFolder(current.filename);
                current.initialize();
                stopsub(fadeout);
            }
        }

        private void stopsub(boolean fadeout) {
            // Any pending copy is cancelled, and Task.onCancelled then removes its file; a
            // fadePitch of -100 takes any level to 0 in one tick.
            status = StatusToStop;
            repeatRequest = false;
            if (null != task)
                task.cancel(true);
            task = null;
            if (fadeout)
                current.fadePitch = -FadePitch;
            else
                current.fadePitch = -100;
        }

        private void setVolume(int volume) {
            current.volume = volume;
            if (mediaPlayer != null) {
                // Integer maths happens before the float divide: volume 55 with system 50 gives
                // 2750/100 = 27, i.e. 0.27.
                float v = current.volume * volumeSystem / 100 / 100.0F;
                mediaPlayer.setVolume(v, v);
            }
        }

        private void setVolumeSystem(int volume) {
            volumeSystem = volume;
            setVolume(current.volume);
        }

        /**
         * A queued entry wins, so during a switch the upcoming file is reported.
         */
        private String getPlayingName() {
            if (next.filename != null)
                return next.filename;
            return current.filename;
        }

        private int getPlayingCount() {
            if (next.filename != null)
                return next.loopCount;
            return current.loopCount;
        }

        private boolean tick() {
            switch (status) {
                case StatusStop:
                    break;
                case StatusToStop:
                    // One fade step; at or below 0 the player is stopped and reset.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        current.volume += current.fadePitch;
                        if (current.volume <= 0) {
                            mediaPlayer.stop();
                            mediaPlayer.reset();
                        }
                        else {
                            setVolume(current.volume);
                        }
                    }
                    // Once silent: if a file is queued, start copying it and wait; otherwise
                    // delete the old copy and go idle.
                    if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                        if (next.filename != null) {
                            if (null != task) {
                                task.cancel(true);
                                task = null;
                            }
                            task = new Task(context);
                            task.execute(next.filename);
                            // execute has already run onPreExecute, so this replaces
                            // StatusFileCopy; the task's onPostExecute later sets
                            // StatusFileCopyEnd.
                            status = StatusTaskWait;
                            return true;
                        }
                        if (current.filename != null) {
                            LogUtil.log("TMediaPlayer.MP#tick remove " + current.filename + " in datafolder");
                            ((Avg)context).tStorageBeta.rmDataFolder(current.filename);
                        }
                        current.initialize();
                        status = StatusStop;
                    }
                    break;
                case StatusTaskWait:
                    return true;
                case StatusFileCopy:
                    break;
                case StatusFileCopyEnd:
                    LogUtil.log("TMediaPlayer.MP#tick--StatusFileCopyEnd");
                    if (null != task) {
                        // Without a task there is no path, which ends in StatusStop below.
                        next.path = task.getPath();
                        task = null;
                    }
                    else
                        next.path = null;
                    // A repeat reuses the previous copy instead of a task result.
                    if (repeatRequest) {
                        next.path = repeatPath;
                        repeatRequest = false;
                    }
                    if (next.path != null) {
                        try {
                            // next is copied into current so that next can be cleared below
                            // without touching the playing entry.
                            current = next.clone();
                            if (null != mediaPlayer) {
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.stop();
                                    mediaPlayer.reset();
                                }
                            }
                            else
                                mediaPlayer = new MediaPlayer();
                            try (FileInputStream stream = new FileInputStream(current.path)) {
                                mediaPlayer.setDataSource(stream.getFD());
                            }
                            mediaPlayer.prepare();
                            setVolume(current.volume);
                            repeatPath = next.path;
                            mediaPlayer.start();
                            // Native looping is off; each repeat goes through repeatRequest and
                            // the StatusPlaying branch.
                            mediaPlayer.setLooping(false);
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    LogUtil.log("TMediaPlayer.MP#onCompletion:" + current.loopCount);
                                    // loopCount 0 repeats forever; otherwise a count of 2, for
                                    // example, repeats once, and then the player is reset and MP
                                    // goes to StatusStop.
                                    if (current.loopCount == 0 ||
                                            (--current.loopCount) > 0)
                                        //非同期になるので・・・
                                        repeatRequest = true;
                                    else {
                                        mediaPlayer.reset();
                                        status = StatusStop;
                                    }
                                }
                            });
                            // Reached only on success; after an exception, status stays
                            // StatusFileCopyEnd, and the next tick, finding no task, sets
                            // StatusStop.
                            next.initialize();
                            status = StatusPlaying;
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                        status = StatusStop;
                    break;
                case StatusPlaying:
                    // Repeat: the playing entry, with its remaining loop count, is copied back
                    // into next and started again through StatusFileCopyEnd.
                    if (repeatRequest) {
                        mediaPlayer.reset();
                        next = current.clone();
                        status = StatusFileCopyEnd;
                    }
                    break;
            }
            return false;
        }

        /**
         * True in every non-idle state, including fading, copying and waiting to repeat.
         */
        private boolean isPlaying() {
            if (StatusStop != status)
                return true;
            return false;
        }

        /**
         * Entry for one file; fadePitch is the volume change applied per tick while stopping.
         */
        private class Status implements Cloneable {
            String filename;
            String path;
            int loopCount;
            int volume;
            int fadePitch;

            private void initialize() {
                filename = null;
                loopCount = 1;
                volume = VolumeMax;
                fadePitch = 0;
            }

            @Override
            public Status clone() {
                try {
                    // Object.clone copies each field; the strings are shared but immutable.
                    return (Status) super.clone();
                } catch (CloneNotSupportedException t) {
                    throw new InternalError(t.toString());
                }
            }
        }

        class Task extends AsyncTask<String,Void,String> {
            private Context context;
            private String filename;
            private String path;

            private Task(Context context) {
                this.context = context;
            }

            @Override
            protected void onPreExecute() {
                //メインスレッドです
                LogUtil.log("TMediaPlayer.MP.Task#onPreExecute");
                status = StatusFileCopy;
            }
            /**
             * Runs on a worker thread; a task cancelled before it starts returns a null path.
             */
            @Override
            protected String doInBackground(String... param) {
                //別スレッドです。
                LogUtil.log("TMediaPlayer.MP.Task#doInBackground");
                if (!isCancelled()) {
                    filename = param[0];
                    path = ((Avg)context).tStorageBeta.copySound(filename);
                }
                else {
                    LogUtil.log("TMediaPlayer.MP.Task#doInBackground Cancelled");
                }
                return path;
            }
            @Override
            protected void onPostExecute(String result) {
                //メインスレッドです
                LogUtil.log("TMediaPlayer.MP.Task#onPostExecute");
                // Only switches status; tick then reads the result through getPath.
                status = StatusFileCopyEnd;
            }
            /**
             * Deletes whatever copySound produced for this task's file.
             */
            @Override
            protected void onCancelled() {
                //メインスレッドです。doInBackground の途中で cancel が呼ばれた場合は
                //onPostExecute の代わりにこのメソッドが呼ばれます
                LogUtil.log("TMediaPlayer.MP.Task#onCancelled");
                ((Avg)context).tStorageBeta.rmDataFolder(filename);
            }
            private String getPath() {
                return path;
            }
        }
    }
}

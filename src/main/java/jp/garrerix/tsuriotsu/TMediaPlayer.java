/*
 * Plays game audio on six fixed MediaPlayer slots: one BGM track, four SE tracks and one voice
 * track, each described by a MediaStatus entry. play, play2 and fadein turn a file name into a
 * path and start it through playsub and playsub2: BGM files are opened from the storage data path,
 * and other files come from copySound. stop and stopsub halt a slot and, for non-BGM slots, delete
 * the copied file. Fades, loop restarts and the switch to a queued next file happen in tick, which
 * the caller must invoke periodically. The context must be the Avg activity, which supplies
 * settings, storage and the saved volume percents (0–100).
 */
package jp.garrerix.tsuriotsu;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

//-------------------------------------------------------------
//TMediaPlayer
//  MediaPlayerのラッパー
//-------------------------------------------------------------
public class TMediaPlayer {
    /**
     * Number of slots; the track constants 0 to 5 index mediaStatus, so the slot methods expect a
     * track in that range.
     */
    private static final int TrackMax = 6;

    public static final int TrackBGM = 0;
    public static final int TrackSE0 = 1;
    public static final int TrackSE1 = 2;
    public static final int TrackSE2 = 3;
    public static final int TrackSE3 = 4;
    public static final int TrackVoice = 5;
    /**
     * Not a slot index; setVolume and getVolume map it to the voice volume setting.
     */
    public static final int TrackBackVoice = -1;

    /**
     * Per-slot state that tick switches on; the play and stop methods set STOP, FADEIN, PLAYING,
     * FADEOUT and FADEOUT_TIMESET, and tick also handles the three mute states.
     */
    private static final int STATUS_STOP = 0;
    private static final int STATUS_FADEIN = 1;
    private static final int STATUS_PLAYING = 2;
    private static final int STATUS_FADEOUT = 3;
    private static final int STATUS_FADEOUT_TIMESET = 4;
    private static final int STATUS_MUTEON_FADE = 5;
    private static final int STATUS_MUTE = 6;
    private static final int STATUS_MUTEOFF = 7;

    /**
     * Cast to Avg throughout to reach settings, tStorageBeta and globaldata.
     */
    private Context context;
    private MediaStatus []mediaStatus;

    /**
     * Builds all six slots idle, and players are created lazily in playsub; getVolume is called
     * here, so the Avg's globaldata must already be set up.
     */
    public TMediaPlayer(Context context) {
        this.context = context;
        mediaStatus = new MediaStatus[TrackMax];
        for (int i = 0; i < TrackMax; ++i) {
            mediaStatus[i] = new MediaStatus();
            mediaStatus[i].mediaPlayer = null;
            mediaStatus[i].currentFile = null;
            mediaStatus[i].nextFile = null;
            mediaStatus[i].path = null;
            mediaStatus[i].currentLoopCount = 1;
            mediaStatus[i].nextLoopCount = 1;
            mediaStatus[i].volume = getVolume(i);
            mediaStatus[i].status = STATUS_STOP;
            mediaStatus[i].soundBuffer = null;
            mediaStatus[i].repeatRequest = false;
            mediaStatus[i].fadetime = 0;
            mediaStatus[i].fadestarttime = 0;
        }
        disabledToast = false;
    }

    //------------------------------
    //BGM/SEファイル再生開始
    //------------------------------
    public void play(int track, String filename, boolean fadeout, int loopCount) {
        // Same file already current: restart it from the beginning without fading, even when
        // fadeout is requested.
        if (filename.equals(mediaStatus[track].currentFile)) {
            //filenameが同じ、再生中なら最初から再度再生
            stop(track, false);
            playsub(track, filename, false, loopCount);
        }
        else if (fadeout) {
            //次の再生ファイル名を記憶し、フェードアウト開始
            mediaStatus[track].nextFile = filename;
            // The switch happens later in tick: once the fade reaches 0, or if the player is not
            // playing, tick calls playsub with nextFile and nextLoopCount.
            mediaStatus[track].status = STATUS_FADEOUT;
            mediaStatus[track].nextLoopCount = loopCount;
        }
        else {
            stop(track, false);
            playsub(track, filename, false, loopCount);
        }
    }

    //------------------------------
    //BGM/SEファイル再生開始...音量を元に戻す
    //------------------------------
    public void play2(int track, String filename, boolean fadeout, int loopCount) {
        // Unlike play there is no check against currentFile, so the same file fades out and starts
        // again from scratch.
        if (fadeout) {
            //次の再生ファイル名を記憶し、フェードアウト開始
            mediaStatus[track].nextFile = filename;
            mediaStatus[track].status = STATUS_FADEOUT;
            mediaStatus[track].nextLoopCount = loopCount;
        }
        else {
            stop(track, false);
            playsub(track, filename, false, loopCount);
        }
    }

    public void playVoice(String filename) {
        // Voice setting off: the request is dropped silently; otherwise the file is looked up
        // under voice/ and played once.
        if (!((Avg)context).settings.voiceUse)
            return;
        play(TrackVoice, "voice/" + filename, false, 1);
    }

    //------------------------------
    //BGM/SEファイルフェードイン
    //------------------------------
    public void fadein(int track, String filename, int loopCount) {
        // Same file already current: keep it playing at its present volume rather than restarting
        // the fade.
        if (filename.equals(mediaStatus[track].currentFile)) {
            //filenameが同じ、再生中ならそのまま
            return;
        }
        stop(track, false);
        playsub(track, filename, true, loopCount);
    }

    private void playsub(int track, String filename, boolean fadein, int loopCount) {
        // Clearing nextFile here ends any queued switch, so a later tick cannot start the queued
        // file again.
        mediaStatus[track].nextFile = null; // 次のファイルはここで鳴らし始める
        if (track == TrackBGM) {
            // BGM keeps only the last path component and opens it from the storage data path, e.g.
            // bgm/title.ogg becomes title.ogg under getDataPath; it is not passed through
            // copySound, and stopsub does not delete it.
            int sla = filename.lastIndexOf('/');
            if (sla >= 0)
                filename = filename.substring(sla+1);
            mediaStatus[track].path = (new File(((Avg) context).tStorageBeta.getDataPath() , filename)).getAbsolutePath();
        }
        else {
            // Other tracks take their playable path from copySound; a null result leads to the
            // not-found toast below.
            mediaStatus[track].path = ((Avg) context).tStorageBeta.copySound(filename);
        }
        // A fade-in starts at volume 0, and tick raises it 2 per call up to the configured level.
        if (fadein) {
            mediaStatus[track].volume = 0;
            mediaStatus[track].status = STATUS_FADEIN;
        }
        else {
            mediaStatus[track].volume = getVolume(track);
            mediaStatus[track].status = STATUS_PLAYING;
        }

        // The slot's player is reused: it is stopped if playing, then reset to the idle state that
        // setDataSource requires; a new one is created only on first use.
        if (mediaStatus[track].mediaPlayer != null) {
            if (mediaStatus[track].mediaPlayer.isPlaying()) {
                //再生中なら一旦停止
                mediaStatus[track].mediaPlayer.stop();
            }
            mediaStatus[track].mediaPlayer.reset();
        }
        else
            mediaStatus[track].mediaPlayer = new MediaPlayer();

        // Cleared before the attempt so a failed start leaves currentFile null, and play and
        // fadein will not treat the file as already current.
        mediaStatus[track].currentFile = null;
        if (mediaStatus[track].path == null) {
            fileNotFound(filename);
            return;
        }
        playsub2(track, filename, loopCount);
    }

    private void playsub2(int track, String filename, int loopCount) {
        //再生
        try {
            // setDataSource takes the descriptor, and the stream is closed as the try block exits,
            // before prepare.
            try (FileInputStream stream = new FileInputStream(mediaStatus[track].path)) {
                mediaStatus[track].mediaPlayer.setDataSource(stream.getFD());
            }
            mediaStatus[track].mediaPlayer.prepare();
            // The stored percent becomes a 0.0–1.0 gain on both channels, e.g. 70 gives 0.7.
            mediaStatus[track].mediaPlayer.setVolume((float) mediaStatus[track].volume / 100, (float) mediaStatus[track].volume / 100);
            mediaStatus[track].mediaPlayer.start();
            // loopCount 0 means endless and uses native looping; a positive count is played that
            // many times through CompletionListener and tick.
            mediaStatus[track].mediaPlayer.setLooping((loopCount == 0));
            mediaStatus[track].mediaPlayer.setOnCompletionListener(new CompletionListener(track));
            // These fields are set only after start succeeds; any exception below skips them, so
            // currentFile stays null.
            mediaStatus[track].currentFile = filename;
            mediaStatus[track].currentLoopCount = loopCount;
            mediaStatus[track].repeatRequest = false;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Only I/O failures show the not-found toast; the other exceptions are just printed.
            fileNotFound(filename);
        }
    }

    /**
     * Bound to one slot index; the callback only flags a repeat, and tick performs the actual
     * restart.
     */
    class CompletionListener implements MediaPlayer.OnCompletionListener {
        private int track;

        CompletionListener(int track) {
            this.track = track;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            LogUtil.log("onCompletion");
            // Counts down the remaining plays: with loopCount 3, the first completion leaves 2 and
            // the second leaves 1, both requesting a repeat, and the third reaches 0 and stops the
            // player, giving three plays in all; 0 always repeats.
            if (mediaStatus[track].currentLoopCount == 0 ||
                    (--mediaStatus[track].currentLoopCount) > 0)
                //非同期になるので・・・
                mediaStatus[track].repeatRequest = true;
            else {
                mediaStatus[track].mediaPlayer.stop();
                mediaStatus[track].mediaPlayer.reset();
            }
        }
    }

    /**
     * When true, fileNotFound shows no toast.
     */
    boolean disabledToast;
    private void fileNotFound(String filename) {
        if (!disabledToast) {
            Toast.makeText(context, "file not found: " + filename,
                    Toast.LENGTH_SHORT).show();
        }
    }

    //------------------------------
    //BGMファイル停止
    //------------------------------
    public void stopBGM(boolean fadeout) {
        stop(TrackBGM, fadeout);
    }

    //------------------------------
    //SEファイル停止
    //------------------------------
    public void stopSE(boolean fadeout) {
        // The SE slots are the contiguous indices 1 to 4.
        for (int i = TrackSE0; i <= TrackSE3; ++i)
            stop(i, fadeout);
    }
    //------------------------------
    //Voiceファイル停止
    //------------------------------
    public void stopVoice(boolean fadeout) {
        stop(TrackVoice, fadeout);
    }

    //------------------------------
    //トラック指定ファイル停止
    //------------------------------
    public void stop(int track, boolean fadeout) {
        // Fading stop: nextFile is cleared, so tick only fades to 0 and stops, starting nothing
        // afterwards.
        if (fadeout) {
            mediaStatus[track].nextFile = null;
            mediaStatus[track].status = STATUS_FADEOUT;
        }
        else {
            stopsub(track);
        }
    }

    //------------------------------
    //stop ファイル停止
    //------------------------------
    public void stop(int track, int fadetime) {
        // Timed fade: tick scales the volume by the share of fadetime elapsed since fadestarttime;
        // a fadetime of 0 or less stops at once.
        if (fadetime > 0) {
            mediaStatus[track].fadestarttime = System.currentTimeMillis();
            mediaStatus[track].fadetime = fadetime;
            mediaStatus[track].nextFile = null;
            mediaStatus[track].status = STATUS_FADEOUT_TIMESET;
        }
        else {
            stopsub(track);
        }
    }

    //------------------------------
    //全ファイル停止
    //------------------------------
    public void stopall(boolean fadeout) {
        for (int i = 0; i < TrackMax; ++i)
            stop(i, fadeout);
    }

    /**
     * Stops and resets the player but keeps it for reuse; status is not changed here.
     */
    public void stopsub(int track) {
        if (mediaStatus[track].mediaPlayer != null) {
            mediaStatus[track].mediaPlayer.stop();
            mediaStatus[track].mediaPlayer.reset();
            if (mediaStatus[track].currentFile != null) {
                // Non-BGM files were copied by copySound, so the copy is removed: the name is cut
                // to its last component and gets .ogg appended if .ogg does not occur in it, e.g.
                // se/hit becomes hit.ogg.
                if (track != TrackBGM) {
                    String filename = mediaStatus[track].currentFile;
                    int pos = filename.lastIndexOf('/');
                    if (pos != -1)
                        filename = filename.substring(pos + 1);
                    if (filename.lastIndexOf(".ogg") == -1)
                        filename = filename + ".ogg";
                    ((Avg) context).tStorageBeta.rmDataFolder(filename);
                }
                mediaStatus[track].currentFile = null;
            }
        }
    }

    //------------------------------
    //音量設定（0～100）
    //  track: トラック（TrackBGM, TrackVoice...）
    //  volume: ％音量
    //------------------------------
    public void setVolume(int track, int volume) {
        // Saves the level to the global setting for the track's kind, with TrackBackVoice sharing
        // the voice setting, then applies it to the slot.
        if (track == TrackBGM)
            ((Avg)context).globaldata.environment.setBGMVolume(volume);
        else if (track == TrackVoice)
            ((Avg)context).globaldata.environment.setVoiceVolume(volume);
        else if (track == TrackBackVoice)
            ((Avg)context).globaldata.environment.setVoiceVolume(volume);
        else
            ((Avg)context).globaldata.environment.setSEVolume(volume);
        setVolume2(track, volume);
    }

    /**
     * With global false, the level is applied to the BGM slot only and the saved setting is left
     * unchanged.
     */
    public void setVolumeBGM(int volume, boolean global) {
        if (global)
            ((Avg)context).globaldata.environment.setBGMVolume(volume);
        setVolume2(TrackBGM, volume);
    }

    public void setVolumeSE(int volume, boolean global) {
        if (global)
            ((Avg)context).globaldata.environment.setSEVolume(volume);
        for (int i = TrackSE0; i <= TrackSE3; ++i)
            if (TrackBackVoice != i)
                setVolume2(i, volume);
    }

    public void setVolumeVoice(int volume, boolean global) {
        if (global)
            ((Avg)context).globaldata.environment.setVoiceVolume(volume);
        for (int i = TrackSE0; i <= TrackSE3; ++i)
            if (TrackBackVoice == i)
                setVolume2(i, volume);
        setVolume2(TrackVoice, volume);
    }

    /**
     * Applies a level to one slot; with no player yet, the stored volume is not updated, and
     * playsub later takes getVolume anyway.
     */
    public void setVolume2(int track, int volume) {
        if (mediaStatus[track].mediaPlayer != null) {
            mediaStatus[track].volume = volume;
            mediaStatus[track].mediaPlayer.setVolume((float)mediaStatus[track].volume / 100, (float)mediaStatus[track].volume / 100);
        }
    }

    /**
     * Reads the saved setting for the track's kind; this is the target of a fade-in and the level
     * that MUTEOFF restores.
     */
    private int getVolume(int track) {
        if (track == TrackBGM)
            return ((Avg)context).globaldata.environment.getBGMVolume();
        else if (track == TrackVoice)
            return ((Avg)context).globaldata.environment.getVoiceVolume();
        else if (track == TrackBackVoice)
            return ((Avg)context).globaldata.environment.getVoiceVolume();
        else
            return ((Avg)context).globaldata.environment.getSEVolume();
    }

    //------------------------------
    //定期処理用メソッド
    //------------------------------
    public void tick() {
        // Must be called periodically; every fade speed below is a step per call.
        for (int i = 0; i < TrackMax; ++i)
            tick(i);
    }

    private void tick(int track) {
        switch (mediaStatus[track].status) {
            case STATUS_FADEIN:
                // E.g. a target of 70 reached from 0 takes 35 calls; any overshoot is clamped to
                // the target before switching to PLAYING.
                mediaStatus[track].volume += 2;
                if (mediaStatus[track].volume >= getVolume(track)) {
                    mediaStatus[track].volume = getVolume(track);
                    mediaStatus[track].status = STATUS_PLAYING;
                }
                mediaStatus[track].mediaPlayer.setVolume((float) mediaStatus[track].volume / 100, (float) mediaStatus[track].volume / 100);
                break;

            case STATUS_PLAYING:
                // Deferred restart requested by CompletionListener: reset the player and reopen
                // the same path with the remaining count.
                if (mediaStatus[track].repeatRequest) {
                    mediaStatus[track].mediaPlayer.reset();
                    playsub2(track, mediaStatus[track].currentFile, mediaStatus[track].currentLoopCount);
                }
                break;

            case STATUS_FADEOUT:
                // Drops 5 per call, so a level of 100 fades in 20 calls; at 0 the slot is stopped
                // and the queued file, if any, is started. If the player is already silent, the
                // queued file starts at once.
                if (mediaStatus[track].mediaPlayer != null &&
                        mediaStatus[track].mediaPlayer.isPlaying()) {
                    mediaStatus[track].volume -= 5;
                    if (mediaStatus[track].volume <= 0) {
                        mediaStatus[track].volume = 0;
                        mediaStatus[track].status = STATUS_STOP;
                        stopsub(track);
                        if (mediaStatus[track].nextFile != null)
                            playsub(track, mediaStatus[track].nextFile, false, mediaStatus[track].nextLoopCount);
                    }
                    else
                        mediaStatus[track].mediaPlayer.setVolume((float) mediaStatus[track].volume / 100, (float) mediaStatus[track].volume / 100);
                }
                else if (mediaStatus[track].nextFile != null)
                    playsub(track, mediaStatus[track].nextFile, false, mediaStatus[track].nextLoopCount);
                break;

            case STATUS_FADEOUT_TIMESET:
                if (mediaStatus[track].mediaPlayer != null &&
                        mediaStatus[track].mediaPlayer.isPlaying()) {
                    if (mediaStatus[track].volume <= 0) {
                        mediaStatus[track].volume = 0;
                        mediaStatus[track].status = STATUS_STOP;
                        stopsub(track);
                        if (mediaStatus[track].nextFile != null)
                            playsub(track, mediaStatus[track].nextFile, false, mediaStatus[track].nextLoopCount);
                    }
                    else {
                        long now = System.currentTimeMillis();
                        // Milliseconds since stop(track, fadetime) was called.
                        float past = now - mediaStatus[track].fadestarttime;
                        if (past >= mediaStatus[track].fadetime) {
                            mediaStatus[track].volume = 0;
                        }
                        else {
                            // Scaled from the stored level, which stays fixed during the fade:
                            // volume 80, fadetime 1000 and past 250 give 80 - 80*0.25 = 60, i.e.
                            // 0.6. Once past reaches fadetime the volume is set to 0, and the next
                            // call stops the slot.
                            float target = mediaStatus[track].volume - ((float)mediaStatus[track].volume) * (past / (float)mediaStatus[track].fadetime);
                            mediaStatus[track].mediaPlayer.setVolume(target / 100, target / 100);
                        }
                    }
                }
                else if (mediaStatus[track].nextFile != null)
                    playsub(track, mediaStatus[track].nextFile, false, mediaStatus[track].nextLoopCount);
                break;

            case STATUS_MUTEON_FADE:
                if (mediaStatus[track].mediaPlayer != null &&
                        mediaStatus[track].mediaPlayer.isPlaying()) {
                    // A mute fade drops 10 per call and then holds at 0 in STATUS_MUTE while the
                    // player keeps running.
                    mediaStatus[track].volume -= 10;
                    if (mediaStatus[track].volume <= 0) {
                        mediaStatus[track].volume = 0;
                        mediaStatus[track].status = STATUS_MUTE;
                    }
                    mediaStatus[track].mediaPlayer.setVolume((float) mediaStatus[track].volume / 100, (float) mediaStatus[track].volume / 100);
                }
                break;

            case STATUS_MUTE:
                // Repeats continue while muted, restarting at volume 0.
                if (mediaStatus[track].repeatRequest) {
                    mediaStatus[track].volume = 0;
                    mediaStatus[track].mediaPlayer.reset();
                    playsub2(track, mediaStatus[track].currentFile, mediaStatus[track].currentLoopCount);
                }
                break;

            case STATUS_MUTEOFF:
                if (mediaStatus[track].mediaPlayer != null &&
                        mediaStatus[track].mediaPlayer.isPlaying()) {
                    // Unmute is immediate: the configured level is restored in a single call.
                    mediaStatus[track].status = STATUS_PLAYING;
                    mediaStatus[track].volume = getVolume(track);
                    mediaStatus[track].mediaPlayer.setVolume((float) mediaStatus[track].volume / 100, (float) mediaStatus[track].volume / 100);
                }
                break;
        }
    }

    //再生中のファイル名を返す（無音のときはnull）
    public String getFilenamePlayingBGM() {
        // While a fade-out leads to a queued file, the queued name is reported instead of the
        // fading one.
        if (mediaStatus[TrackBGM].nextFile != null)
            return mediaStatus[TrackBGM].nextFile;
        return mediaStatus[TrackBGM].currentFile;
    }

    //再生中の繰り返し数を返す
    public int getCountPlayingBGM() {
        // Same rule as the name: the queued count wins over the current one.
        if (mediaStatus[TrackBGM].nextFile != null)
            return mediaStatus[TrackBGM].nextLoopCount;
        return mediaStatus[TrackBGM].currentLoopCount;
    }

    public boolean isPlayingBGM() {
        return isPlaying(TrackBGM);
    }

    public boolean isPlayingSE() {
        for (int i = TrackSE0; i <= TrackSE3; ++i) {
            if (isPlaying(i)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPlayingVoice() {
        return isPlaying(TrackVoice);
    }

    /**
     * Reflects the MediaPlayer only, so a slot that has finished a pass and is waiting for tick to
     * restart it reports false.
     */
    public boolean isPlaying(int track) {
        if (mediaStatus[track].mediaPlayer != null)
            return mediaStatus[track].mediaPlayer.isPlaying();
        return false;
    }

    /**
     * Per-slot state: volume is the current percent (0–100), currentLoopCount is the number of
     * plays left (0 means endless), and nextFile and nextLoopCount hold a switch queued behind a
     * fade-out.
     */
    class MediaStatus {
        MediaPlayer mediaPlayer;
        String currentFile;
        String nextFile;
        int currentLoopCount, nextLoopCount;
        int volume;
        int status;
        String path;
        byte []soundBuffer;
        boolean repeatRequest;
        int fadetime;
        long fadestarttime;
    }
}

/*
 * Runs a bound service around one MediaPlayer. A client binds, gets the instance through
 * MusicBinder, then calls setList, setSong and playSong. playSong loads a track and prepares it
 * asynchronously, and onPrepared applies any pending seek and starts playback. When a track ends,
 * onCompletion moves to the next index, wrapping to the start, and plays it unless setEnded(true)
 * was called. playNextSong plays a given song outside the list with a short volume fade, and
 * onUnbind stops and releases the player.
 */
package com.talterix.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.talterix.entity.Song;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.List;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    //media player
    private MediaPlayer mMusicPlayer;

    /**
     * Must be set through setList before playSong or onCompletion runs, as both read it directly.
     */
    private List<Song> mListSong;       //playlist + solo song
    /**
     * Index into mListSong of the track playSong loads; set by setSong and advanced by
     * onCompletion.
     */
    private int mSongPosn;
    /**
     * When true, onCompletion still advances mSongPosn but does not start the next track.
     */
    private boolean mIsEnded = false;
    /**
     * Milliseconds to seek to at the next onPrepared; zero or less means the track starts from its
     * beginning.
     */
    private int seekToValue;

    /**
     * Static so getDeviceVolume can be called without an instance; it is assigned in onCreate, so
     * a service must have been created first.
     */
    private static AudioManager audioManager;

    // Binder given to clients
    private final IBinder musicBind = new MusicBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    // You can't call context.getSystemService(Context.AUDIO_SERVICE) in the service constructor
    @Override
    public void onCreate() {
        super.onCreate();

        // init variables
        mSongPosn = 0;
        mMusicPlayer = new MediaPlayer();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        initMusicPlayer();
    }

    public void initMusicPlayer() {
        // A partial wake lock keeps the CPU running during playback with the screen off; the call
        // needs the WAKE_LOCK permission.
        mMusicPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Registering the service itself links prepareAsync to onPrepared and the end of a track
        // to onCompletion.
        mMusicPlayer.setOnPreparedListener(this);
        mMusicPlayer.setOnCompletionListener(this);
        mMusicPlayer.setOnErrorListener(this);
    }

    public void setList(List<Song> theSongs) {
        this.mListSong = theSongs;
    }


    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The player is released here and cannot be used again on this instance; returning false
        // means onRebind is not called on a later bind.
        mMusicPlayer.stop();
        mMusicPlayer.release();
        return false;
    }

    public void pause() {
        mMusicPlayer.pause();
    }

    public void start() {
        mMusicPlayer.start();
    }

    public void stop() {
        // With the completion listener detached, the list does not advance after a stop; playSong
        // and playNextSong attach it again.
        mMusicPlayer.setOnCompletionListener(null);
        if (mMusicPlayer.isPlaying())
            mMusicPlayer.stop();
    }

    public void setEnded(boolean isEnded) {
        mIsEnded = isEnded;
    }

    public void release() {
        // stop runs first so the listener is detached before the player is freed.
        stop();
        mMusicPlayer.release();
    }

    public void playSong() {
        // Reattached because stop may have removed it.
        mMusicPlayer.setOnCompletionListener(this);
        // reset returns the player to the idle state, which setDataSource needs after an earlier
        // track.
        mMusicPlayer.reset();

        //get song
        Song playSong = mListSong.get(mSongPosn);
        // Saves the index being played under "current_playlist_song_index" so it can be read back
        // later.
        UserSharedPreferences.setValue(this, "current_playlist_song_index", mSongPosn);

        String path = playSong.getPath();

        Uri trackUri = Uri.fromFile(new File(path));
        //set the data source
        try {
            mMusicPlayer.setDataSource(getApplicationContext(), trackUri);
            // prepareAsync returns at once and playback begins only in onPrepared; if
            // setDataSource throws, the error is logged and nothing plays.
            mMusicPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("MUSIC SERVICE", "Error setting data source", e);
        }
    }

    /**
     * Plays the given song without changing mSongPosn or the list, so when it ends onCompletion
     * advances from the old index.
     */
    public void playNextSong(Song song) {
        mMusicPlayer.setOnCompletionListener(this);
        mMusicPlayer.reset();
        //get song

        String path = song.getPath();

        Uri trackUri = Uri.fromFile(new File(path));
        //set the data source
        try {
            mMusicPlayer.setDataSource(getApplicationContext(), trackUri);
            mMusicPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("MUSIC SERVICE", "Error setting data source", e);
            Crashlytics.logException(e);
        }
        // The fade starts from silence; onPrepared starts the song.
        fadeIn(mMusicPlayer, 200);
    }

    public int getCurrentPosition() {
        // Returns 0 whenever the player is not playing, including while it is paused.
        if (mMusicPlayer.isPlaying())
            return mMusicPlayer.getCurrentPosition();
        else
            return 0;
    }

    /**
     * Only stores the index; nothing plays until playSong, and the index must lie within mListSong
     * by then.
     */
    public void setSong(int songIndex) {
        mSongPosn = songIndex;
    }

    /**
     * Do next song Playlist
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        // Do next song playlist
        if (mSongPosn < mListSong.size() - 1)
            mSongPosn++;
        else if (mSongPosn >= mListSong.size() - 1)
            mSongPosn = 0;

        // With three songs the positions go 0, 1, 2, then back to 0; with an empty list mSongPosn
        // becomes 0 and nothing is played.
        if (mListSong.size() > 0 && !mIsEnded)
            playSong();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // return false: player will call onCompletion(...)
        return false;
    }

    public void setSeekTo(int seekTo) {
        seekToValue = seekTo;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A seek value set through setSeekTo applies to the next prepare only, so the songs that
        // follow start at their beginning.
        if (seekToValue > 0) {
            mp.seekTo(seekToValue);
            seekToValue = 0;
        }
        // Starts whichever track was just prepared, whether playSong or playNextSong loaded it.
        mp.start();
    }

    /**
     * Raises the player's volume in equal steps every 100 ms on a Handler bound to the calling
     * thread's Looper; called with 200 it sets 0.5 after 100 ms and 1.0 after 200 ms, then stops
     * posting.
     */
    public static void fadeIn(final MediaPlayer player, final int milliseconds) {
        final int FPS = 100;
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            private int time = 0;
            private float volume = 0.0f;

            @Override
            public void run() {

                time += FPS;
                // The step count is milliseconds / FPS, and each run adds 1 / steps to the volume.
                final float num = (milliseconds / FPS);
                final float delta = 1 / num;
                volume += delta;
                player.setVolume(volume, volume);

                // Keep raising the volume until the fade duration has passed
                if (time < milliseconds) {
                    // Runs again after 100 ms
                    handler.postDelayed(this, FPS);
                }
            }
        };
        // The first step runs 100 ms after the call, so the volume is left unchanged until then.
        handler.postDelayed(runnable, FPS);
    }

    /**
     * Returns the music stream volume as a fraction of its maximum; 5 out of 15 gives about 0.33.
     */
    public static float getDeviceVolume() {
        float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return currentVolume / maxVolume;
    }
}

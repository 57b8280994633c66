/*
 * Plays a shared, static list of tracks through one MediaPlayer and reports track changes to a
 * static receiver. Each element of tracks is a map read by its "songPath" key (parsed as a Uri)
 * and its "songTitle" key. onCreate prepares track 0 and installs a completion listener that moves
 * to the next track on its own. Bound clients reach the service through LocalBinder and call next,
 * prev, playSelected or playPause directly, while notification buttons arrive as intents in
 * onStartCommand and run the same calls. mp is only ever created in onCreate or updateData, so the
 * other methods need one of those to have succeeded first.
 */
package com.elvavel.markvirtualassistant.util;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.elvavel.markvirtualassistant.CardMusic.SongUpdatesReceiver;

import java.util.ArrayList;
import java.util.HashMap;

public class ServiceMusicCard extends Service{
    /**
     * Every onBind returns this same binder, and LocalBinder hands back the service object itself,
     * so callers must run in the same process.
     */
    private final IBinder binder = new LocalBinder();
    private static final String TAG = "ServiceMusicCard";
    private MediaPlayer mp;
    /**
     * Static, so the list outlives any one service instance and must be filled before onCreate for
     * the first track to load.
     */
    public static ArrayList tracks = new ArrayList<>();
    /**
     * Index into tracks; next and prev keep it in range by taking it modulo the list size.
     */
    int currentTrack = 0;

    public static final String ACTION_APP = "com.example.musicservicetester.ACTION_APP";
    public static final String ACTION_PLAY = "com.example.musicservicetester.ACTION_PLAY";
    public static final String ACTION_PREV = "com.example.musicservicetester.ACTION_PREV";
    public static final String ACTION_NEXT = "com.example.musicservicetester.ACTION_NEXT";
    public static final String ACTION_CLOSE = "com.example.musicservicetester.ACTION_CLOSE";
    /**
     * Messages sent through it use code 0 with an "index" int for track changes and code 1 with a
     * "status" boolean for play state.
     */
    public static SongUpdatesReceiver compReceiver = null;

    Intent intent = null;
    /**
     * Checked for null before each use, so the service also runs without a notification.
     */
    NotificationMusicCard notification = null;

    public String getName() {
        return (String) ((HashMap)ServiceMusicCard.this.tracks.get(currentTrack)).get("songTitle");
    }

    public int getPosition() {
        return currentTrack;
    }

    public boolean isPlaying() {
        return mp.isPlaying();
    }

    /**
     * Advances with wrap-around, e.g. with 3 tracks, index 2 becomes 3 % 3 = 0. An empty list
     * makes the modulo throw ArithmeticException outside the try. Returns the new index, or 0 if
     * loading failed.
     */
    public int next() {
        int retval = 0;
        currentTrack++;
        currentTrack = currentTrack % (ServiceMusicCard.this.tracks.size());
        try {
            Uri trackUri = Uri.parse((String) ((HashMap) ServiceMusicCard.this.tracks.get(currentTrack)).get("songPath"));
            try {
                // reset puts the player back in the idle state, the only state in which
                // setDataSource is accepted, and prepare runs synchronously before start.
                mp.stop();
                mp.reset();
                mp.setDataSource(ServiceMusicCard.this, trackUri);
                mp.prepare();
                mp.start();
                retval = currentTrack;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
            catch (IndexOutOfBoundsException e)
            {
                // Falls back to the first track when the lookup is out of range.
                mp.pause();
                currentTrack = 0;
                Uri trackUri = Uri.parse((String) ((HashMap) ServiceMusicCard.this.tracks.get(currentTrack)).get("songPath"));
                try {
                    mp.stop();
                    mp.reset();
                    mp.setDataSource(ServiceMusicCard.this, trackUri);
                    mp.prepare();
                    mp.start();
                    retval = currentTrack;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        return retval;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        LogMark.d("LogMark", TAG + " In onBind with intent = " + intent.getAction());
        this.intent = intent;
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogMark.d("LogMark", TAG + " In onCreate.");
        // Because tracks is initialised when declared, this test passes unless some other code
        // sets it to null.
        if (ServiceMusicCard.this.tracks != null) {
            try {
                // The Uri is parsed before the player is built. An empty list therefore throws
                // here and leaves mp null until updateData creates it.
                Uri trackUri = Uri.parse((String) ((HashMap) ServiceMusicCard.this.tracks.get(currentTrack)).get("songPath"));
                mp = new MediaPlayer();
                mp.setDataSource(ServiceMusicCard.this, trackUri);
                // The track is prepared but not started, so playback waits for playPause or
                // another call.
                mp.prepare();
                // When a track ends, the listener advances with wrap-around, starts the next track
                // and reports its index with code 0. The listener's mp parameter is the same
                // player as the field.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        currentTrack++;
                        currentTrack = currentTrack % (ServiceMusicCard.this.tracks.size());
                        Uri trackUri = Uri.parse((String) ((HashMap) ServiceMusicCard.this.tracks.get(currentTrack)).get("songPath"));
                        try {
                            mp.stop();
                            mp.reset();
                            mp.setDataSource(ServiceMusicCard.this, trackUri);
                            mp.prepare();
                            mp.start();

                            Bundle bndl = new Bundle();
                            bndl.putInt("index", currentTrack);
                            compReceiver.send(0, bndl);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                LogMark.d("LogMark", TAG + "Player failed" + e);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogMark.d("LogMark", TAG + " In onDestroy.");
        if (mp != null)
            mp.stop();
        if (notification != null)
            notification.shutdown();
        this.stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is possible when the system restarts the service after killing it.
        super.onStartCommand(intent, flags, startId);
        LogMark.d("LogMark", TAG + " In onStart.");

        if (intent != null) {
            LogMark.d("LogMark", TAG + "Got intent: " + intent);
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (action.equals(ACTION_PLAY)) {
                    LogMark.d("LogMark", TAG + "play notif buton pressed");
                    playPause();
                    if (notification != null)
                        notification.updateNotification();
                    if (compReceiver != null) {
                        Bundle bndl = new Bundle();
                        // Reports the state after the toggle: true means playback just started.
                        bndl.putBoolean("status", isPlaying());
                        compReceiver.send(1, bndl);
                    }
                }else
                if (action.equals(ACTION_NEXT)) {
                    next();
                    LogMark.d("LogMark", TAG + "next notif buton pressed");
                    if (notification != null)
                        notification.updateNotification();
                    if (compReceiver != null) {
                        Bundle bndl = new Bundle();
                        bndl.putInt("index", currentTrack);
                        compReceiver.send(0, bndl);
                    }
                }else
                if (action.equals(ACTION_PREV)) {
                    prev();
                    LogMark.d("LogMark", TAG + "prev notif buton pressed");
                    if (notification != null)
                        notification.updateNotification();
                    if (compReceiver != null) {
                        Bundle bndl = new Bundle();
                        bndl.putInt("index", currentTrack);
                        compReceiver.send(0, bndl);
                    }
                }else
                if (action.equals(ACTION_CLOSE)) {
                    // stopSelf only requests the stop. The notification and player are shut down
                    // here at once, and onDestroy repeats both steps when it runs later.
                    stopSelf();
                    LogMark.d("LogMark", TAG + "close notif buton pressed. Destroy service.");
                    if (notification != null)
                        notification.shutdown();
                    if (mp != null)
                        mp.stop();
                }
            }
        }
        // Asks the system to recreate the service if it is killed, using the compatibility form of
        // the sticky behaviour.
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * Returns true when it started playback and false when it paused. It needs mp to exist.
     */
    public boolean playPause() {
        boolean retval = false;
        if (mp.isPlaying()) {
            mp.pause();
        } else {
            mp.start();
            retval = true;
        }
        return retval;
    }

    /**
     * Reports the play status with code 1 rather than the index. An id that is out of range,
     * negative or too large, makes get throw, and track 0 is played instead, e.g. id 5 with 3
     * tracks plays track 0.
     */
    public void playSelected(int id) {
        currentTrack = id;
        try {
            Uri trackUri = Uri.parse((String) ((HashMap) ServiceMusicCard.this.tracks.get(currentTrack)).get("songPath"));
            try {
                mp.stop();
                mp.reset();
                mp.setDataSource(ServiceMusicCard.this, trackUri);
                mp.prepare();
                mp.start();
                Bundle bndl = new Bundle();
                bndl.putBoolean("status", isPlaying());
                compReceiver.send(1, bndl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IndexOutOfBoundsException e) {
            mp.pause();
            currentTrack = 0;
            Uri trackUri = Uri.parse((String) ((HashMap) ServiceMusicCard.this.tracks.get(currentTrack)).get("songPath"));
            try {
                mp.stop();
                mp.reset();
                mp.setDataSource(ServiceMusicCard.this, trackUri);
                mp.prepare();
                mp.start();
                Bundle bndl = new Bundle();
                bndl.putBoolean("status", isPlaying());
                compReceiver.send(1, bndl);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Goes back with wrap-around (from track 0 to the last) and returns the new index, or 0 if
     * loading failed.
     */
    public int prev() {
        int retval = 0;
        currentTrack--;
        // Adding the size before the modulo keeps the result non-negative, e.g. with 3 tracks,
        // index 0 becomes (-1 + 3) % 3 = 2.
        currentTrack = (currentTrack + ServiceMusicCard.this.tracks.size()) % (ServiceMusicCard.this.tracks.size());
        try {
            Uri trackUri = Uri.parse((String) ((HashMap) ServiceMusicCard.this.tracks.get(currentTrack)).get("songPath"));
            try {
                mp.stop();
                mp.reset();
                mp.setDataSource(ServiceMusicCard.this, trackUri);
                mp.prepare();
                mp.start();
                retval = currentTrack;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IndexOutOfBoundsException e) {
            mp.pause();
            currentTrack = 0;
            Uri trackUri = Uri.parse((String) ((HashMap) ServiceMusicCard.this.tracks.get(currentTrack)).get("songPath"));
            try {
                mp.stop();
                mp.reset();
                mp.setDataSource(ServiceMusicCard.this, trackUri);
                mp.prepare();
                mp.start();
                retval = currentTrack;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return retval;
    }

    /**
     * Loads currentTrack into the player without starting it. An existing player is reset, so it
     * stops and keeps its completion listener; a new one is built only when there is none.
     */
    public void updateData() {
        if (ServiceMusicCard.this.tracks != null) {
            try {
                // The caller sets currentTrack beforehand, e.g. 4 with 5 tracks loads the fifth
                // song.
                Uri trackUri = Uri.parse((String) ((HashMap) ServiceMusicCard.this.tracks.get(currentTrack)).get("songPath"));
                if (mp == null) mp = new MediaPlayer(); else mp.reset();
                mp.setDataSource(ServiceMusicCard.this, trackUri);
                mp.prepare();
            } catch (Exception e) {
                LogMark.d("LogMark", TAG + "Player failed" + e);
            }
        }
    }

    public class LocalBinder extends Binder {
        public ServiceMusicCard getService() {
            return ServiceMusicCard.this;
        }
    }

}

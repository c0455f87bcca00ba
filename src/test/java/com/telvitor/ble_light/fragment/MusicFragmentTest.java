/*
 * Drives the music page of the main screen under Robolectric: each song is an empty file
 * registered with the shadow player as 60 s long, saved to MusicDB, and the page is opened from
 * the drawer. Playback is read back through MediaUtil's player. ShadowVisualizer keeps the last
 * enabled visualizer, so capture() can push a flat waveform while rhythmFrames() counts the frames
 * the colour light receives. Every main screen opened through main() or start() goes into a static
 * list, and closeAll() tears them down after each test; MediaUtil's singleton is cleared before
 * each test.
 */
package com.telvitor.ble_light.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.telvitor.ble_light.Lights;
import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.MusicDB;
import com.telvitor.ble_light.entity.Music;
import com.telvitor.ble_light.utils.MediaUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The music page, reached from the drawer; songs are files the shadow player can open. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVisualizer.class)
public class MusicFragmentTest {
    /**
     * Song length in milliseconds, used both for the player's media info and for idling the looper
     * to a song's end; the page shows it as "01:00".
     */
    public static final int LENGTH = 60000;
    private final Application app = RuntimeEnvironment.getApplication();

    /** MediaUtil keeps the first context it is given; each test starts with a new one. */
    @Before
    public void newPlayer() {
        // Clearing the static instance makes the next getInstance build a new MediaUtil on this
        // test's application instead of reusing one bound to an earlier test's context.
        ReflectionHelpers.setStaticField(MediaUtil.class, "mInstance", null);
        // Granted on the application before any page is built, so the page finds them already held
        // when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    @After
    public void close() {
        // Runs after every test so no main screen from this test is still registered when the next
        // one begins.
        closeAll();
    }

    /**
     * Static, so main() can record controllers and closeAll() can reach them; cleared after each
     * teardown so a screen is never destroyed twice.
     */
    private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

    /** Closes the main screens (their music pages stop listening for broadcasts and free the player). */
    public static void closeAll() {
        for (ActivityController<MainActivity> c : started) {
            // Steps back through the lifecycle in order; calling destroy on a resumed controller
            // would skip the pause and stop callbacks.
            c.pause().stop().destroy();
        }
        started.clear();
    }

    public static MainActivity main() {
        // Recording the controller before returning its activity is what lets closeAll() shut this
        // screen down later.
        started.add(Lights.main());
        return started.get(started.size() - 1).get();
    }

    /** A song file on the phone (60 s long for the player). */
    public static Music song(int id, String title) throws IOException {
        Music m = new Music();
        m._id = id;
        m.title = title;
        m.artist = "Artist " + id;
        m.duration = LENGTH;
        // Each title gets its own file in the app's files dir, so two songs with the same title
        // would share one path.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), title + ".mp3");
        // Creates or empties the file; its content is never read, because the shadow player only
        // needs a path it has media info for.
        new FileOutputStream(file).close();
        m.data = file.getPath();
        // MediaInfo(duration, preparation delay): 60000 ms long and prepared with no delay, so
        // play starts as soon as the page asks.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m.data), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        return m;
    }

    /** Songs saved in the app's list, then the main screen with a colour light of that mac stored. */
    public static MainActivity start(String mac, Music... songs) {
        // The songs must be in the database before main() builds the screen, since the page reads
        // its list when it is created.
        MusicDB db = new MusicDB(RuntimeEnvironment.getApplication());
        for (Music m : songs) {
            db.insertMusic(m);
        }
        db.close();
        // The light is stored before the screen starts, so the screen finds it among the saved
        // lights from the start.
        Lights.store(mac, 3, 0);
        return main();
    }

    public static void openPage(MainActivity main, int drawerPosition) {
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, drawerPosition, drawerPosition);
        // Runs the fragment transaction the click posted, so the new page exists when this
        // returns.
        ShadowLooper.idleMainLooper();
    }

    /** The drawer's Music entry. */
    public static View musicPage(MainActivity main) {
        // Drawer index 2 opens Music.
        openPage(main, 2);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only the shown instance counts, because the fragment manager can also hold music
            // pages that are not visible.
            if (f instanceof MusicFragment && f.isVisible()) {
                return f.getView();
            }
        }
        throw new AssertionError("no music page");
    }

    public static void click(View page, int id) {
        page.findViewById(id).performClick();
        // Idling lets work the click posted (player callbacks, UI updates) finish before the test
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    public static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    public static MediaPlayer player() {
        // May return null before anything has been played, which playing() checks for.
        return MediaUtil.getInstance(RuntimeEnvironment.getApplication()).getMediaPlayer();
    }

    /** The file the player plays now (null when nothing plays). */
    public static DataSource playing() {
        MediaPlayer p = player();
        // Null both when there is no player and when the player is paused or stopped, so a pause
        // and an empty state look the same to the tests.
        return p != null && p.isPlaying() ? shadowOf(p).getDataSource() : null;
    }

    public static DataSource file(Music m) {
        return DataSource.toDataSource(m.data);
    }

    private static void capture(int level) {
        // 1024 bytes matches the upper bound of the capture size range ShadowVisualizer reports.
        byte[] wave = new byte[1024];
        // Every sample gets the same value, so a level of 140 is a flat wave at 140.
        Arrays.fill(wave, (byte) level);
        ShadowVisualizer.last.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] w) {
                // Copies as many bytes as the visualizer's buffer holds; a buffer larger than 1024
                // would make arraycopy throw.
                System.arraycopy(wave, 0, w, 0, w.length);
                // Returning 0 reports a successful read to the visualizer.
                return 0;
            }
        });
        // Fires the data capture listener as if the audio service had delivered this waveform.
        ShadowVisualizer.last.triggerDataCapture();
    }

    private static long rhythmFrames(String mac) {
        // Lights records each write as characteristic then bytes; frames starting "B8 01" on 1001
        // are the ones the rhythm sends.
        return Lights.writes(mac).stream().filter(w -> w.startsWith("0x1001 -> B8 01")).count();
    }

    @Test
    public void playFollowsTheRhythmAndPauseStops() throws Exception {
        String mac = "C0:00:00:00:09:01";
        Music one = song(1, "One");
        MainActivity main = start(mac, one, song(2, "Two"));
        Lights.connect(mac);
        View page = musicPage(main);
        // Title and artist are joined with " - "; 60000 ms shows as 01:00.
        assertEquals("One - Artist 1", text(page, R.id.music_txt_song_name));
        assertEquals("01:00", text(page, R.id.music_txt_duration));

        click(page, R.id.music_tBtn_play);
        assertEquals(file(one), playing());
        // One capture at level 140 while playing produces a frame at once.
        capture(140);
        assertEquals("0x1001 -> B8 01 FF 00 00 0C 09", Lights.writes(mac).get(Lights.writes(mac).size() - 1));

        click(page, R.id.music_tBtn_play);
        assertNull(playing());
        // Sleeping past the 125 ms gap between frames means that, if no second frame appears, the
        // pause is what held it back.
        Thread.sleep(200);
        capture(200);
        // Still only the frame sent before the pause.
        assertEquals(1, rhythmFrames(mac));
    }

    @Test
    public void rhythmFramesCycleColoursAtMostEvery125msToColourLightsOnly() throws IOException {
        String mac = "C0:00:00:00:09:02";
        String plain = "C0:00:00:00:09:03";
        MainActivity main = start(mac, song(1, "One"));
        Lights.store(plain, 2, 0);
        Lights.connect(mac);
        Lights.connect(plain);
        click(musicPage(main), R.id.music_tBtn_play);

        // A flat wave at 129 sends nothing.
        capture(129);
        assertEquals(0, rhythmFrames(mac));
        capture(140);
        // 140 then 160 with no wait: only the first is sent, as the second falls within 125 ms of
        // it.
        capture(160);
        assertEquals(1, rhythmFrames(mac));
        // Keeps capturing until enough time has passed for the second frame to go out.
        assertTrue(Lights.waitFor(() -> {
            capture(160);
            return rhythmFrames(mac) == 2;
        }));
        List<String> w = Lights.writes(mac);
        // The colour bytes differ from the first frame's, so each frame moves on to the next
        // colour.
        assertEquals("0x1001 -> B8 01 FF 7D 00 0F 09", w.get(w.size() - 1));
        // The light stored as type 2 receives no rhythm frames.
        assertEquals(0, rhythmFrames(plain));
    }

    @Test
    public void quietSongFallsBackToTheStoredWaveform() throws Exception {
        String mac = "C0:00:00:00:09:04";
        MainActivity main = start(mac, song(1, "One"));
        Lights.connect(mac);
        click(musicPage(main), R.id.music_tBtn_play);
        // 49 silent captures at 128 send nothing.
        for (int i = 0; i < 49; i++) {
            capture(128);
        }
        // Waits out the 125 ms gap so a missing frame can only mean silence, not throttling.
        Thread.sleep(300);
        assertEquals(0, rhythmFrames(mac));
        capture(128);
        // the stored waveform starts 128, 173: the first change is 45
        assertTrue(Lights.waitFor(() -> Lights.writes(mac).contains("0x1001 -> B8 01 FF 00 00 0F 09")));
    }

    @Test
    public void nextAndPreviousWrapAroundAndPlayOnlyWhenPlaying() throws IOException {
        Music one = song(1, "One");
        Music two = song(2, "Two");
        Music three = song(3, "Three");
        View page = musicPage(start("C0:00:00:00:09:05", one, two, three));
        // Next while stopped moves to the second song's title without starting playback.
        click(page, R.id.music_img_next);
        assertEquals("Two - Artist 2", text(page, R.id.music_txt_song_name));
        assertNull(playing());

        click(page, R.id.music_tBtn_play);
        // Playing from Two, next goes to Three; next again wraps to One; previous from One wraps
        // back to Three.
        click(page, R.id.music_img_next);
        assertEquals(file(three), playing());
        click(page, R.id.music_img_next);
        assertEquals(file(one), playing());
        click(page, R.id.music_img_previous);
        assertEquals(file(three), playing());
        assertEquals("Three - Artist 3", text(page, R.id.music_txt_song_name));
    }

    @Test
    public void playModeCyclesAndIsKeptForTheNextStart() throws IOException {
        View page = musicPage(start("C0:00:00:00:09:06", song(1, "One")));
        // The mode goes Loop all, Shuffle, Repeat one and back to Loop all, with a toast naming
        // each.
        click(page, R.id.music_img_playmode);
        assertEquals("Shuffle", ShadowToast.getTextOfLatestToast());
        click(page, R.id.music_img_playmode);
        assertEquals("Repeat one", ShadowToast.getTextOfLatestToast());
        // Repeat one is saved as 3 under play_mode in this settings file.
        assertEquals(3, app.getSharedPreferences("com.telvitor.ble_light.constant.SETTINGS", Context.MODE_PRIVATE)
                .getInt("play_mode", 0));

        // A fresh screen after closing the old one must read the mode back from the settings.
        closeAll();
        // The songs are still in the database from start(), so main() alone is enough here.
        page = musicPage(main());
        ImageView mode = page.findViewById(R.id.music_img_playmode);
        assertEquals(R.mipmap.music_mode_single, shadowOf(mode.getDrawable()).getCreatedFromResId());
        click(page, R.id.music_img_playmode);
        assertEquals("Loop all", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFinishedSongIsFollowedByPlayMode() throws IOException {
        Music one = song(1, "One");
        Music two = song(2, "Two");
        View page = musicPage(start("C0:00:00:00:09:07", one, two));
        click(page, R.id.music_tBtn_play);
        // Idling by one song length lets the shadow player finish One, and in Loop all the page
        // moves on to Two.
        ShadowLooper.idleMainLooper(LENGTH, TimeUnit.MILLISECONDS);
        assertEquals(file(two), playing());

        // Two clicks from Loop all reach Repeat one, so when Two ends it plays Two again.
        click(page, R.id.music_img_playmode);
        click(page, R.id.music_img_playmode);
        ShadowLooper.idleMainLooper(LENGTH, TimeUnit.MILLISECONDS);
        assertEquals(file(two), playing());

        // a player error starts the song again on a new player; its end still moves on
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(file(two), playing());
        // Back to Loop all: the end of Two, the last song, wraps round to One.
        click(page, R.id.music_img_playmode);
        ShadowLooper.idleMainLooper(LENGTH, TimeUnit.MILLISECONDS);
        assertEquals(file(one), playing());
    }

    @Test
    public void seekingMovesThePlayer() throws IOException {
        View page = musicPage(start("C0:00:00:00:09:08", song(1, "One")));
        click(page, R.id.music_tBtn_play);
        SeekBar bar = page.findViewById(R.id.music_seekBar);
        // The bar counts seconds: 30 on a 60 s song is 30000 ms.
        bar.setProgress(30);
        // The seek is only applied when the touch is released, so the listener is called by hand.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, player().getCurrentPosition());
        assertEquals("00:30", text(page, R.id.music_txt_current));
    }

    @Test
    public void muteAndVolumeUpUnmutes() throws IOException {
        MainActivity main = start("C0:00:00:00:09:09", song(1, "One"));
        View page = musicPage(main);
        AudioManager audio = main.getSystemService(AudioManager.class);
        click(page, R.id.music_tBtn_sound);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // onKeyDown returns true, so the activity handles the key and clears the mute.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void playingTakesTheAudioFocusAndLosingItPauses() throws IOException {
        MainActivity main = start("C0:00:00:00:09:11", song(1, "One"));
        View page = musicPage(main);
        click(page, R.id.music_tBtn_play);
        // The latest focus request made through the shadow audio manager is the one the page made
        // on play.
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(main.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint);
        // Calling its listener with a loss unchecks play and leaves MediaUtil paused.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(((ToggleButton) page.findViewById(R.id.music_tBtn_play)).isChecked());
        assertEquals(MediaUtil.STATE_PAUSED, MediaUtil.getInstance(app).getState());
    }

    @Test
    public void aCallOrAnotherPagePausesTheSong() throws IOException {
        // Granted before the screen starts, so the page can register for call state.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity main = start("C0:00:00:00:09:10", song(1, "One"));
        View page = musicPage(main);
        click(page, R.id.music_tBtn_play);
        // Setting the shadow call state to ringing notifies registered listeners; idling delivers
        // it.
        shadowOf(main.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        ShadowLooper.idleMainLooper();
        assertNull(playing());

        click(page, R.id.music_tBtn_play);
        assertNotNull(playing());
        // Drawer index 1 opens another page, which pauses the song.
        openPage(main, 1);
        assertNull(playing());
    }
}

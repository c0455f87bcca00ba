/*
 * Drives the music page's song list and the song picker the way a user reaches them. The tests
 * start the main activity through MusicFragmentTest helpers, click into each screen, and then
 * rebuild the activity the previous screen asked for from the exact intent it sent. The phone's
 * media store is replaced by an in-memory content provider. Results from the picker are handed
 * back to the list by hand, so the order is always click, then next, then done. Saved songs are
 * read back from MusicDB to check what each screen wrote.
 */
package com.telvitor.ble_light.ui;

import static com.telvitor.ble_light.fragment.MusicFragmentTest.click;
import static com.telvitor.ble_light.fragment.MusicFragmentTest.file;
import static com.telvitor.ble_light.fragment.MusicFragmentTest.musicPage;
import static com.telvitor.ble_light.fragment.MusicFragmentTest.playing;
import static com.telvitor.ble_light.fragment.MusicFragmentTest.song;
import static com.telvitor.ble_light.fragment.MusicFragmentTest.start;
import static com.telvitor.ble_light.fragment.MusicFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.MusicDB;
import com.telvitor.ble_light.entity.Music;
import com.telvitor.ble_light.fragment.MusicFragmentTest;
import com.telvitor.ble_light.fragment.ShadowVisualizer;
import com.telvitor.ble_light.utils.MediaUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;

/** The song list and the song picker, opened from the music page as a user opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVisualizer.class)
public class MusicListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newPlayer() {
        // Clears MediaUtil's static mInstance so a test does not begin with the value an earlier
        // test left in it.
        ReflectionHelpers.setStaticField(MediaUtil.class, "mInstance", null);
        // Grants the two audio permissions up front, so no test stops at a request for them.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    @After
    public void close() {
        MusicFragmentTest.closeAll();
    }

    /** The phone's media store holds these songs (listed as it sorts them, artist descending). */
    private static void mediaStore(Music... songs) {
        // Registers for the "media" authority, so queries against MediaStore URIs reach this
        // provider. It ignores the URI, the selection and the sort order and returns the songs in
        // exactly the order passed, which is why callers pass them already sorted.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // The cursor gets only the columns the caller asked for. add(column, value) skips
                // any of the five names not in that projection, so one row builder fits every
                // query.
                MatrixCursor c = new MatrixCursor(projection);
                for (Music m : songs) {
                    c.newRow().add("_id", m._id).add("artist", m.artist).add("_data", m.data)
                            .add("title", m.title).add("duration", m.duration);
                }
                return c;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    /** The activity the page asked for, started with the intent it sent. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Peeks without taking the request off the queue, so done() can still take it and pair the
        // picker's result with the request that opened it.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        // Fails early if the screen started a different activity from the one the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static MusicListActivity songList(MainActivity main) {
        click(musicPage(main), R.id.music_img_dir);
        return next(main, MusicListActivity.class);
    }

    /** The picker closes; the song list gets its result as Android hands it back. */
    private static void done(MusicListActivity list, MusicAddActivity add) {
        // Clicking done must finish the picker; its result code and intent are then read from its
        // shadow.
        add.findViewById(R.id.music_add_btn_done).performClick();
        assertTrue(add.isFinishing());
        // Takes the request off the queue now; otherwise the next call to next() would peek this
        // old request instead of the new one. receiveResult matches the result to the request that
        // opened the picker.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // Lets the list handle the result before the test reads the database or the page.
        ShadowLooper.idleMainLooper();
    }

    private static List<Music> saved() {
        // Opens a fresh MusicDB on the application context to read what the screens saved, and
        // closes it at once so no test holds it open.
        MusicDB db = new MusicDB(RuntimeEnvironment.getApplication());
        List<Music> all = db.getAllMusic();
        db.close();
        return all;
    }

    private static View row(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        // getChildAt counts only the rows on screen, so the adapter position is shifted by the
        // first visible one. For example, position 1 with row 0 at the top gives child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void songsTickedInThePhoneLibraryJoinTheList() throws IOException {
        Music one = song(1, "One");
        // Two is listed before One to match the store's artist-descending order, so row 1 of the
        // picker is One.
        mediaStore(song(2, "Two"), one);
        MainActivity main = start("C0:00:00:00:09:20");
        MusicListActivity list = songList(main);
        click(list.getWindow().getDecorView(), R.id.music_img_add);

        MusicAddActivity add = next(list, MusicAddActivity.class);
        // On its first open the picker asks to read storage; granting that and calling the result
        // handler by hand lets it load both songs.
        String[] asked = shadowOf(add).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        shadowOf(app).grantPermissions(asked);
        add.onRequestPermissionsResult(6, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((ListView) add.findViewById(R.id.music_add_listView)).getCount());
        // Closing without ticking anything returns RESULT_CANCELED and saves nothing.
        done(list, add);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
        assertTrue(saved().isEmpty());

        // The second open does not ask for the permission again, since it was granted above.
        click(list.getWindow().getDecorView(), R.id.music_img_add);
        add = next(list, MusicAddActivity.class);
        ListView phone = add.findViewById(R.id.music_add_listView);
        // Ticks row 1, which is the One song.
        phone.performItemClick(row(add, R.id.music_add_listView, 1), 1, 1);
        ShadowLooper.idleMainLooper();
        done(list, add);
        assertEquals(1, saved().size());
        assertEquals("One", saved().get(0).title);
        // The list, the database and the music page all show the one picked song, and play is
        // enabled now that there is something to play.
        assertEquals(1, ((ListView) list.findViewById(R.id.music_listView)).getCount());
        View page = musicPage(main);
        assertEquals("One - Artist 1", text(page, R.id.music_txt_song_name));
        assertTrue(page.findViewById(R.id.music_tBtn_play).isEnabled());
    }

    @Test
    public void aPickedSongPlaysAlsoWhileAnotherPlays() throws IOException {
        Music one = song(1, "One");
        Music two = song(2, "Two");
        MainActivity main = start("C0:00:00:00:09:21", one, two);
        for (Music picked : new Music[]{two, one}) {
            MusicListActivity list = songList(main);
            ListView songs = list.findViewById(R.id.music_listView);
            // The songs were saved in id order starting from 1, so _id - 1 is a song's row: Two is
            // row 1 and One is row 0. Picking Two first means One is picked while Two plays.
            songs.performItemClick(row(list, R.id.music_listView, picked._id - 1), picked._id - 1, picked._id - 1);
            ShadowLooper.idleMainLooper();
            // A pick closes the list.
            assertTrue(list.isFinishing());
            assertEquals(picked.title + " - " + picked.artist, text(musicPage(main), R.id.music_txt_song_name));
            assertEquals(file(picked), playing());
        }
    }

    @Test
    public void aSongPickedWhileAPausedOneIsStillLoadingIsPlayed() throws IOException {
        Music one = song(1, "One");
        Music two = song(2, "Two");
        // A preparation delay of -1 keeps Robolectric's player from ever finishing preparing One,
        // so the player is still loading when Two is picked.
        ShadowMediaPlayer.addMediaInfo(file(one), new ShadowMediaPlayer.MediaInfo(MusicFragmentTest.LENGTH, -1));
        MainActivity main = start("C0:00:00:00:09:24", one, two);
        View page = musicPage(main);
        // The first click starts One and the second pauses it, both before it has loaded.
        click(page, R.id.music_tBtn_play);
        click(page, R.id.music_tBtn_play);
        MusicListActivity list = songList(main);
        // as on a phone, a player still loading refuses a new file
        shadowOf(MusicFragmentTest.player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        ((ListView) list.findViewById(R.id.music_listView)).performItemClick(row(list, R.id.music_listView, 1), 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(file(two), playing());
    }

    private static void delete(MusicListActivity list, int position) {
        // Clicks the delete area of the row at this position, then lets the list finish handling
        // the click.
        row(list, R.id.music_listView, position).findViewById(R.id.item_music_lay_delete).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void removedSongsLeaveTheListAndThePage() throws IOException {
        MainActivity main = start("C0:00:00:00:09:22", song(1, "One"), song(2, "Two"));
        MusicListActivity list = songList(main);
        View edit = list.findViewById(R.id.music_tBtn_edit);
        assertTrue(edit.isEnabled());
        // Edit mode shows each row's delete area.
        click(list.getWindow().getDecorView(), R.id.music_tBtn_edit);
        View lay = row(list, R.id.music_listView, 0).findViewById(R.id.item_music_lay_delete);
        assertEquals(View.VISIBLE, lay.getVisibility());

        delete(list, 0);
        // After One is removed, Two is first in the database and takes One's place on the page.
        assertEquals("Two", saved().get(0).title);
        View page = musicPage(main);
        assertEquals("Two - Artist 2", text(page, R.id.music_txt_song_name));
        delete(list, 0);
        assertTrue(saved().isEmpty());
        // With no songs left, the edit button is disabled, the page shows the no-song text and
        // play is disabled.
        assertFalse(edit.isEnabled());
        assertEquals(app.getString(R.string.music_no_song), text(page, R.id.music_txt_song_name));
        assertFalse(page.findViewById(R.id.music_tBtn_play).isEnabled());
        // Finishing the list after removals reports RESULT_OK.
        list.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    @Test
    public void removingAnEarlierSongKeepsThePlaceForNext() throws IOException {
        MainActivity main = start("C0:00:00:00:09:23", song(1, "One"), song(2, "Two"), song(3, "Three"));
        // Moves the page from One (row 0) to Two (row 1) before One is removed.
        click(musicPage(main), R.id.music_img_next);
        MusicListActivity list = songList(main);
        click(list.getWindow().getDecorView(), R.id.music_tBtn_edit);
        delete(list, 0);
        View page = musicPage(main);
        // Removing the earlier song leaves Two current. Next then goes to Three rather than
        // skipping past it, and nothing has been played.
        assertEquals("Two - Artist 2", text(page, R.id.music_txt_song_name));
        click(page, R.id.music_img_next);
        assertEquals("Three - Artist 3", text(page, R.id.music_txt_song_name));
        assertNull(playing());
    }
}

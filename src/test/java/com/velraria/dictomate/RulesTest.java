/*
 * Checks the lower-level rules the recording features rest on, under Robolectric so that SQLite
 * and a Context are available. MP3 frames are built from raw header bytes, and their length and
 * timing are compared with the MPEG audio header layout. The frame scanner runs over a file
 * written here and must report every frame start. The level buffers and the text search are filled
 * and read back, older database schemas are upgraded, and file name incrementing is checked.
 */
package com.velraria.dictomate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velraria.dictomate.metadata.db.Bookmark;
import com.velraria.dictomate.metadata.db.BookmarkDAO;
import com.velraria.dictomate.metadata.db.DBUtil;
import com.velraria.dictomate.metadata.db.Recording;
import com.velraria.dictomate.metadata.db.RecordingDAO;
import com.velraria.dictomate.metadata.db.SearchResults;
import com.velraria.dictomate.metadata.db.TextSearchDAO;
import com.velraria.dictomate.util.FileUtil;
import com.velraria.dictomate.wave.WaveManager;
import com.velraria.media.audio.Mp3Frame;
import com.velraria.media.audio.Mp3FrameScanner;
import com.velraria.media.audio.fx.IntRingBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the jobs rest on: MP3 frame arithmetic and scanning, the level ring, the search query,
 * database upgrades and file name increments.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Fails at once if the frame rejects the header, so every length checked below comes from a
     * header the class accepts.
     */
    private static Mp3Frame header(int b1, int b2, int b3, int b4) {
        Mp3Frame frame = new Mp3Frame(0, 0);
        frame.setHeaderByte1((byte) b1);
        frame.setHeaderByte2((byte) b2);
        frame.setHeaderByte3((byte) b3);
        frame.setHeaderByte4((byte) b4);
        assertTrue(frame.isFrameValid());
        return frame;
    }

    @Test
    public void frameLengthsAndSecondsFollowTheHeader() {
        // 0xFB marks MPEG-1 Layer III, and 0x90 selects 128 kbps at 44100 Hz. The length is 144 ×
        // 128000 / 44100 = 417.96, cut to 417; the padding bit 0x02 adds one byte, giving 418.
        Mp3Frame mpeg1 = header(0xFF, 0xFB, 0x90, 0x00);
        assertEquals(417, mpeg1.getFrameLength());
        assertEquals(418, header(0xFF, 0xFB, 0x92, 0x00).getFrameLength());
        // A Layer III MPEG-1 frame holds 1152 samples, about 38.28 frames a second. So 10 s is
        // 382.8 frames, rounded to 383; 10 frames last 261 ms and 1000 frames last 26122 ms.
        assertEquals(383, mpeg1.secondsToFrames(10));
        assertEquals(261, mpeg1.FrameToMillisecs(10));
        assertEquals(26122, mpeg1.FrameToMillisecs(1000));
        // 0xF3 is MPEG-2 Layer III, and 0x40 selects 32 kbps at 22050 Hz, so 72 × 32000 / 22050 =
        // 104.49 gives 104, or 105 with padding. At 576 samples a frame, 4 s is 153.1 frames,
        // which comes out as 153, so seconds round to the nearest frame.
        Mp3Frame mpeg2 = header(0xFF, 0xF3, 0x40, 0xC4);
        assertEquals(104, mpeg2.getFrameLength());
        assertEquals(105, header(0xFF, 0xF3, 0x42, 0xC4).getFrameLength());
        assertEquals(153, mpeg2.secondsToFrames(4));
        assertEquals(312, header(0xFF, 0xFF, 0x90, 0x00).getFrameLength());
        assertEquals(316, header(0xFF, 0xFF, 0x92, 0x00).getFrameLength());
        // 0xE3 is MPEG 2.5 Layer III at 11025 Hz: 72 × 32000 / 11025 = 208.98 gives 208.
        assertEquals(208, header(0xFF, 0xE3, 0x40, 0xC4).getFrameLength());

        Mp3Frame fresh = new Mp3Frame(0, 0);
        fresh.setHeaderByte1((byte) 0xFF);
        fresh.setHeaderByte2((byte) 0xF3);
        fresh.setHeaderByte3((byte) 0x40);
        fresh.setHeaderByte4((byte) 0xC4);
        // 80 is 0b01010000. That is the eight bits running from the last two bits of 0x01 at index
        // 5 into the first six bits of 0x40 at index 6; the scanner test puts the same pair at
        // frame bytes 9 and 10.
        fresh.setGainBuffer(new byte[]{0, 0, 0, 0, 0, 0x01, 0x40, 0, 0, 0, 0});
        assertEquals(80, fresh.getGain());
        assertEquals(153, fresh.secondsToFrames(4));
    }

    @Test
    public void waveLevelsAreKeptInOrder() {
        // As the assertions show, appendInts and getHeldInts keep at most one value fewer than the
        // size. With size 4, appending 3, 4, 5 after 1, 2 leaves the newest three. Growing to 8
        // keeps them, and shrinking to 3 keeps the newest two.
        IntRingBuffer ring = new IntRingBuffer(4);
        ring.appendInts(new int[]{1, 2});
        assertArrayEquals(new int[]{1, 2}, ring.getHeldInts());
        ring.appendInts(new int[]{3, 4, 5});
        assertArrayEquals(new int[]{3, 4, 5}, ring.getHeldInts());
        ring.setSize(8);
        ring.appendInts(new int[]{6});
        assertArrayEquals(new int[]{3, 4, 5, 6}, ring.getHeldInts());
        ring.setSize(3);
        assertArrayEquals(new int[]{5, 6}, ring.getHeldInts());
        IntRingBuffer fresh = new IntRingBuffer();
        fresh.setSize(10);
        assertEquals(0, fresh.getHeldInts().length);

        // addInts and getBuffer use the whole size: four values in a buffer of 3 keep the newest
        // three, oldest first.
        IntRingBuffer full = new IntRingBuffer(3);
        full.addInts(new int[]{1, 2, 3, 4});
        assertArrayEquals(new int[]{2, 3, 4}, full.getBuffer());

        WaveManager store = new WaveManager(App.context(), new RecordingDAO(App.context()), "levels.dat");
        // resume comes before the first addValue; the single value then reads back as all the
        // data.
        store.resume();
        store.addValue(7);
        assertArrayEquals(new int[]{7}, store.getData());
    }

    @Test
    public void scannerFindsEveryFrameAcrossBufferEdgesAndCopiesARange() throws Exception {
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        // Five bytes that hold no frame come first, so the first frame starts at offset 5.
        mp3.write(new byte[]{'I', 'D', '3', 0, 0});
        List<Long> starts = new ArrayList<>();
        for (int i = 0; i < 300; i++) {
            // Every third frame sets the padding bit and is one byte longer, 105 instead of 104,
            // so frame starts do not fall on a fixed stride.
            int padding = i % 3 == 0 ? 2 : 0;
            byte[] frame = new byte[104 + padding / 2];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xF3;
            frame[2] = (byte) (0x40 | padding);
            frame[3] = (byte) 0xC4;
            frame[4] = (byte) i;
            frame[9] = 0x01;
            frame[10] = 0x40;
            starts.add((long) mp3.size());
            mp3.write(frame);
        }
        File file = File.createTempFile("frames", ".mp3");
        Files.write(file.toPath(), mp3.toByteArray());
        Mp3FrameScanner scanner = new Mp3FrameScanner();
        scanner.setInputMp3File(file.getPath());
        ArrayList<Mp3Frame> frames = scanner.scan();
        assertEquals(300, frames.size());
        for (int i = 0; i < 300; i++) {
            assertEquals(starts.get(i).longValue(), frames.get(i).getFramePosistion());
            assertEquals(80, frames.get(i).getGain());
        }

        File part = File.createTempFile("part", ".mp3");
        // The last two arguments are the first frame and a frame count. 150 frames from frame 100
        // span from the start of frame 100 to the start of frame 250.
        scanner.writePartMp3File(part.getPath(), file.getPath(), frames, 100, 150);
        byte[] expected = Arrays.copyOfRange(mp3.toByteArray(), starts.get(100).intValue(), starts.get(250).intValue());
        assertArrayEquals(expected, Files.readAllBytes(part.toPath()));
    }

    @Test
    public void searchTakesTheTextAsAParameterAndBringsTheBookmarksRecording() {
        Context context = App.context();
        Recording walk = new Recording();
        walk.setFilename("/walk.mp3");
        walk = new RecordingDAO(context).create(walk);
        walk.setName("Morning walk");
        walk.setDriveFilename("drive-walk");
        new RecordingDAO(context).update(walk);
        Bookmark bridge = new Bookmark();
        bridge.setR_id(walk.getId());
        // The apostrophe would break a query built by pasting the text in; finding it shows the
        // text is passed as a parameter.
        bridge.setName("O'Brien bridge");
        bridge.setPhotopath("/bridge.jpg");
        new BookmarkDAO(context).create(bridge);

        SearchResults hits = new TextSearchDAO(context).search("O'Brien");
        // Only the bookmark matches, yet its recording is in the results, and the bookmark is
        // reached through that recording's id.
        assertEquals(1, hits.getRecordings().size());
        assertEquals("O'Brien bridge", hits.getBookmarksForRecording(walk.getId()).get(0).getName());
        assertEquals("/bridge.jpg", hits.getBookmarksForRecording(walk.getId()).get(0).getPhotopath());
        Recording found = new TextSearchDAO(context).search("mor").getRecordings().get(0);
        assertEquals("Morning walk", found.getName());
        assertEquals("drive-walk", found.getDriveFilename());
    }

    /**
     * An install of database version 1 or 2 (before search; 1 with relative file names), 3 (before
     * Drive) or 4 (before photos).
     */
    private static void installVersion(int version) {
        Context context = App.context();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DBUtil.DATABASE), null);
        db.execSQL("CREATE TABLE recording (_id integer primary key autoincrement, filename text, name text, "
                + "timestamp int not null, length int not null" + (version >= 4 ? ", drive_filename text" : "") + ")");
        db.execSQL("CREATE TABLE bookmark (_id integer primary key autoincrement, r_id int not null, name text, time int not null)");
        db.execSQL("CREATE TABLE install (_id integer primary key autoincrement, name text, reccount integer, time int not null)");
        db.execSQL("INSERT INTO recording (filename, name, timestamp, length) VALUES ('/a.mp3', 'Lecture', 1, 2)");
        db.execSQL("INSERT INTO bookmark (r_id, name, time) VALUES (1, 'Question', 5)");
        // Versions 3 and 4 already have the full-text table, with one row for the recording and
        // one for its bookmark. Versions 1 and 2 have none, so the search checks pass for them
        // only if the upgrade builds it.
        if (version >= 3) {
            db.execSQL("CREATE VIRTUAL TABLE full_txt_search USING fts3 (txt, recordid, recording_bookmark)");
            db.execSQL("INSERT INTO full_txt_search VALUES ('Lecture', 1, 'RECORDING')");
            db.execSQL("INSERT INTO full_txt_search VALUES ('Question', 1, 'BOOKMARK')");
        }
        // Stamped as the database's user_version and closed, so the DAOs next open a file marked
        // with the old version.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void everyOlderDatabaseIsUpgradedToTheCurrentSchema() {
        for (int version = 1; version <= 4; version++) {
            // Deleted first, so each version starts from an empty file rather than the previous
            // loop's upgraded one.
            App.context().deleteDatabase(DBUtil.DATABASE);
            installVersion(version);
            Context context = App.context();
            Recording lecture = new RecordingDAO(context).load(1);
            assertEquals("Lecture", lecture.getName());
            Bookmark question = new BookmarkDAO(context).getBookmarksForRecording(1).get(0);
            // Saving a photo path works only if the upgrade added that column, which none of these
            // old schemas has.
            question.setPhotopath("/photo.jpg");
            new BookmarkDAO(context).update(question);
            assertEquals("/photo.jpg", new BookmarkDAO(context).load(question.getId()).getPhotopath());
            assertEquals("Lecture", new TextSearchDAO(context).search("lecture").getRecordings().get(0).getName());
            assertEquals(1, new TextSearchDAO(context).search("question").getBookmarksForRecording(1L).size());
        }
    }

    @Test
    public void fileNamesAreIncrementedPastExistingFiles() throws Exception {
        // A name with no number gets 1, a trailing 9 becomes 10, and the extension keeps its case.
        // A .txt name comes back unchanged.
        assertEquals("take1.mp3", FileUtil.incrementFileName("take.mp3"));
        assertEquals("take10.OGG", FileUtil.incrementFileName("take9.OGG"));
        assertEquals("notes.txt", FileUtil.incrementFileName("notes.txt"));
        File folder = Files.createTempDirectory("takes").toFile();
        // With take2.flac already present, incrementing take1.flac skips it and returns
        // take3.flac.
        new File(folder, "take2.flac").createNewFile();
        assertEquals(new File(folder, "take3.flac").getPath(), FileUtil.incrementFileName(new File(folder, "take1.flac").getPath()));
    }
}

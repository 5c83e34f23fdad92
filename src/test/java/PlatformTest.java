import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The device layer's rules, in the running MIDlet. */
public class PlatformTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // Every test runs in the started MIDlet, once it has reached its first menu.
        Emulator.waitForMenu(Emulator.MENU_FIRST_LANGUAGE);
    }

    /** Records: kept until persist() writes them to the record stores; null deletes. */
    @Test
    public void recordsAreWrittenReadAndDeleted() throws Exception {
        byte[] data = {1, 2, 3};
        Platform.writeRecord("test", data);
        // Reads see the write before persist() stores it.
        assertArrayEquals(data, Platform.readRecord("test"));
        Platform.persist();
        RecordStore store = RecordStore.openRecordStore("test", false);
        // The first record of a new store has id 1.
        assertArrayEquals(data, store.getRecord(1));
        store.closeRecordStore();
        Platform.writeRecord("test", new byte[] {4});
        Platform.persist();
        store = RecordStore.openRecordStore("test", false);
        // A second write replaces the record rather than adding one.
        assertEquals(1, store.getNumRecords());
        assertArrayEquals(new byte[] {4}, store.getRecord(1));
        store.closeRecordStore();
        Platform.writeRecord("test", null);
        assertNull(Platform.readRecord("test"));
        Platform.persist();
        // MIDP's listRecordStores returns null when the suite has no stores left.
        assertNull(RecordStore.listRecordStores());
    }

    /** Keys: the arrows and fire as the game's numbers, digits as themselves, others 0. */
    @Test
    public void keysMapToTheGameNumbers() {
        // The game numbers are the codes of the keypad digits: up '2', down '8', left '4', right
        // '6', fire '5'.
        assertEquals(50, Platform.toGameAction(Emulator.UP));
        assertEquals(56, Platform.toGameAction(Emulator.DOWN));
        assertEquals(52, Platform.toGameAction(Emulator.LEFT));
        assertEquals(54, Platform.toGameAction(Emulator.RIGHT));
        assertEquals(53, Platform.toGameAction(Emulator.FIRE));
        assertEquals(55, Platform.toGameAction('7'));
        assertEquals(0, Platform.toGameAction('*'));
    }

    /** Texts: markers filled, a previewed language, line breaks in the text files. */
    @Test
    public void textsAreLookedUpAndFormatted() {
        // Markers are filled by index, and the same marker can appear more than once.
        assertEquals("b a a", Platform.format("{1} {0} {0}", new String[] {"a", "b"}));
        String english = Platform.getString(232);
        // A previewed language changes the texts but not getLanguage(). setLanguage(0) brings
        // English back.
        Platform.setProperty(0, "de");
        String german = Platform.getString(232);
        assertEquals(false, english.equals(german));
        assertEquals(0, Platform.getLanguage());
        Platform.setLanguage(0);
        assertEquals(english, Platform.getString(232));
        assertEquals(true, Platform.getString(196).indexOf('\n') >= 0);
        // "\n" forces a break even when both parts fit in width 100.
        assertEquals(2, Menu.wrapText("a\nb", DCRock.textStyles[0], 100).length);
        assertEquals(true, Menu.wrapText(Platform.getString(196), DCRock.textStyles[0], 100).length > 3);
    }

    /** Resources: an id whose middle byte is 0x80 or more names its own entry. */
    @Test
    public void idsWithHighMiddleBytesLoad() throws Exception {
        // archive 0 is not shipped: entry 0 is an image record and entry 1 an animation with one
        // image box, both naming entry 0x8000, a 2x3 RGBA picture
        byte[][] entries = new byte[0x8001][];
        entries[0] = new byte[] {0, 0, 0, (byte) 0x80, 0, (byte) 255};
        entries[1] = new byte[] {0, 13, 0, 0, 0, 0, 0, 2, 0, 3, 1, 0, 0, 0, 0, (byte) 0x80, 0, (byte) 255, 0, 0, 0, 0};
        // A 4-byte header (width 2 at byte 1, height 3 at byte 3) followed by 2 * 3 * 4 = 24 bytes
        // of RGBA.
        entries[0x8000] = new byte[4 + 2 * 3 * 4];
        entries[0x8000][1] = 2;
        entries[0x8000][3] = 3;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(entries.length);
        // 2 bytes of count plus entries + 1 offsets. The extra offset marks the end: 2 + 0x8002 *
        // 4 = 131082.
        int offset = 2 + (entries.length + 1) * 4;
        for (int i = 0; i <= entries.length; i++) {
            out.writeInt(offset);
            // Null entries take no bytes, so their offset equals the next one.
            offset += i < entries.length && entries[i] != null ? entries[i].length : 0;
        }
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null) out.write(entries[i]);
        }
        byte[][] archives = (byte[][]) Emulator.field(Platform.class, "archives");
        archives[0] = bytes.toByteArray();
        try {
            assertEquals(2, Resources.loadImage(0).getWidth());
            short[] animation = Resources.loadData(1);
            Image[] images = (Image[]) Emulator.field(Resources.class, "images");
            // The low 11 bits of word 12 index the loaded images.
            assertEquals(3, images[animation[12] & 2047].getHeight());
        } finally {
            // Archive 0 is cleared again even if an assertion fails, so later loads don't find
            // these entries.
            archives[0] = null;
        }
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The device layer's rules, in the running MIDlet. */
public class PlatformTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.waitForMenu(Emulator.MENU_MAIN);
    }

    /** Records: kept until persist() writes them to the record stores; null deletes. */
    @Test
    public void recordsAreWrittenReadAndDeleted() throws Exception {
        byte[] data = {1, 2, 3};
        Platform.writeRecord("test", data);
        assertArrayEquals(data, Platform.readRecord("test"));
        Platform.persist();
        RecordStore store = RecordStore.openRecordStore("test", false);
        assertArrayEquals(data, store.getRecord(1));
        store.closeRecordStore();
        Platform.writeRecord("test", new byte[] {4});
        Platform.persist();
        store = RecordStore.openRecordStore("test", false);
        assertEquals(1, store.getNumRecords());
        assertArrayEquals(new byte[] {4}, store.getRecord(1));
        store.closeRecordStore();
        Platform.writeRecord("test", null);
        assertNull(Platform.readRecord("test"));
        Platform.persist();
        assertNull(RecordStore.listRecordStores());
    }

    /** Keys: the arrows and fire as the game's numbers, digits as themselves, others 0. */
    @Test
    public void keysMapToTheGameNumbers() {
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
        assertEquals("b a a", Platform.format("{1} {0} {0}", new String[] {"a", "b"}));
        String english = Platform.getString(232);
        Platform.setProperty(0, "de");
        String german = Platform.getString(232);
        assertEquals(false, english.equals(german));
        assertEquals(0, Platform.getLastSlot());
        Platform.setSelected(0);
        assertEquals(english, Platform.getString(232));
        assertEquals(true, Platform.getString(196).indexOf('\n') >= 0);
        assertEquals(2, Menu.wrapText("a\nb", DCRock.textStyles[0], 100).length);
        assertEquals(true, Menu.wrapText(Platform.getString(196), DCRock.textStyles[0], 100).length > 3);
    }
}

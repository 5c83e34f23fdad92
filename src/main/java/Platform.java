/*
 * Gives the rest of the game its device services. Screen size, key codes, soft keys and flushKeys
 * go through the GameEngine canvas, so they need it to exist. Texts are language files with one
 * string per line, read on first use; records are cached in memory and reach the record stores
 * only through persist; resources are slices of data archives read whole on first use; music is
 * one MIDI player at a time, scaled by the volume level.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The device layer: screen, keys, soft keys, texts, records, resources, sound and the optional
 * parts that the JAD switches on.
 */
public final class Platform {

    /**
     * Size of the commands table, so command ids run from 0 to 21.
     */
    private static final int MAX_COMMANDS = 22;
    /**
     * Top volume step; applyLevel scales the level to 0-100 by it.
     */
    private static final int MAX_LEVEL = 5;
    // command kinds of DCRock.registerMenuItems
    private static final int[] COMMAND_TYPES = {
        Command.OK, Command.SCREEN, Command.BACK, Command.EXIT, Command.HELP
    };

    static MIDlet midlet;
    /**
     * Commands by id; GameEngine.commandAction searches this table to turn a pressed Command back
     * into its id.
     */
    static final Command[] commands = new Command[MAX_COMMANDS];

    private static String[][] languages;
    private static int language;
    private static String[] texts;
    /**
     * One slot for each of the three archives, each read whole on first use and kept.
     */
    private static byte[][] archives = new byte[3][];
    /**
     * Record name to data; an empty array stands for no record, so an absent store is cached too.
     */
    private static Hashtable records = new Hashtable();
    /**
     * Names written since the last persist, each held once.
     */
    private static Vector dirty = new Vector();
    private static Player player;
    private static int level;

    private Platform() {
    }

    // screen

    public static final int getWidth() {
        return GameEngine.getInstance().getWidth();
    }

    public static final int getHeight() {
        return GameEngine.getInstance().getHeight();
    }

    /** A full-screen canvas leaves the bottom strip to the soft-key labels; else they are outside. */
    public static final int getSoftkeyHeight() {
        // FULL_SCREEN is false, so this returns 0.
        if (GameEngine.FULL_SCREEN) {
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 2;
        }
        return 0;
    }

    // keys

    public static final int toGameAction(int keyCode) {
        // Number keys pass through unchanged; other keys map through their game action onto the
        // number-key codes, so UP and key 2 both give KEY_NUM2, and a key with no direction or
        // fire gives 0.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return keyCode;
        }
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for a key code that is not valid,
            // which leaves action 0.
            action = GameEngine.getInstance().getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case Canvas.UP: return Canvas.KEY_NUM2;
            case Canvas.DOWN: return Canvas.KEY_NUM8;
            case Canvas.LEFT: return Canvas.KEY_NUM4;
            case Canvas.RIGHT: return Canvas.KEY_NUM6;
            case Canvas.FIRE: return Canvas.KEY_NUM5;
        }
        return 0;
    }

    // soft keys

    /** Registers command id, labelled with text textId; a command registered again is replaced. */
    public static final void registerCommand(int id, int textId, Image image, int type) {
        // The old Command is taken off the canvas first, since the table keeps only the new one.
        if (commands[id] != null) {
            GameEngine.getInstance().removeCommand(commands[id]);
        }
        // type indexes COMMAND_TYPES, so 2 makes a BACK command; every command gets priority 1.
        commands[id] = new Command(getString(textId), COMMAND_TYPES[type], 1);
    }

    public static final void addCommand(int id, int side) {
        GameEngine.getInstance().addCommand(commands[id]);
    }

    /**
     * Takes every registered command off the canvas but keeps it in the table for a later
     * addCommand.
     */
    public static final void removeCommands() {
        int l = MAX_COMMANDS;
        while (--l >= 0) {
            if (commands[l] != null) {
                GameEngine.getInstance().removeCommand(commands[l]);
            }
        }
    }

    // texts

    /** The languages as {name, code}, from langs.txt ("code name" a line). */
    public static final String[][] getLanguages() {
        if (languages == null) {
            String[] lines = readLines("/langs.txt");
            languages = new String[lines.length][];
            int l = lines.length;
            while (--l >= 0) {
                int space = lines[l].indexOf(' ');
                // The line "en English" gives {"English", "en"}.
                languages[l] = new String[] {lines[l].substring(space + 1), lines[l].substring(0, space)};
            }
        }
        return languages;
    }

    public static final void setLanguage(int index) {
        // An out-of-range index keeps the current language, but its texts are still read again.
        if (index >= 0 && index < getLanguages().length) {
            language = index;
        }
        texts = readLines("/" + getLanguages()[language][1] + ".txt");
    }

    public static final int getLanguage() {
        return language;
    }

    /** Key 0 is the language: its texts are shown without changing the chosen one. */
    public static final void setProperty(int key, String value) {
        if (key == 0) {
            // language stays as it was, so the next setLanguage call brings back the chosen
            // language's texts.
            texts = readLines("/" + value + ".txt");
        }
    }

    public static final String getString(int id) {
        // Texts load on first use; an id past the end gives an empty string.
        if (texts == null) {
            setLanguage(language);
        }
        return id < texts.length ? texts[id] : "";
    }

    /** Puts args[0], args[1] ... in place of the markers {0}, {1} ... */
    public static final String format(String s, String[] args) {
        // Each marker is replaced wherever it appears, from the last argument back: "{0} of {1}"
        // with {"3", "5"} gives "3 of 5".
        int l = args.length;
        while (--l >= 0) {
            String marker = "{" + l + "}";
            int at;
            while ((at = s.indexOf(marker)) >= 0) {
                s = s.substring(0, at) + args[l] + s.substring(at + marker.length());
            }
        }
        return s;
    }

    /** The lines of a UTF-8 resource; the two characters \n in a line stand for a line break. */
    private static String[] readLines(String name) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            InputStreamReader in = new InputStreamReader(Platform.class.getResourceAsStream(name), "UTF-8");
            int c;
            while ((c = in.read()) != -1) {
                // A '\r' is dropped, so CRLF files read the same; a backslash followed by n
                // becomes one line break character.
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
                    line.setCharAt(line.length() - 1, '\n');
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // On a read error the lines read so far are kept.
            in.close();
        } catch (IOException e) {
        }
        // A last line without a trailing newline is still kept.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // records: kept here until persist() writes them to the record stores

    public static final byte[] readRecord(String name) {
        // The first read of a name opens its store without creating it and takes record 1; a
        // missing store or any failure is cached as absent.
        if (!records.containsKey(name)) {
            byte[] data = null;
            try {
                RecordStore store = RecordStore.openRecordStore(name, false);
                if (store.getNumRecords() > 0) {
                    data = store.getRecord(1);
                }
                store.closeRecordStore();
            } catch (Exception e) {
            }
            records.put(name, data == null ? new byte[0] : data);
        }
        byte[] data = (byte[]) records.get(name);
        // Empty cached data means no record and comes back as null.
        return data.length == 0 ? null : data;
    }

    /** null deletes the record. */
    public static final void writeRecord(String name, byte[] data) {
        // Only the cache changes here; the stores are written by persist.
        records.put(name, data == null ? new byte[0] : data);
        if (!dirty.contains(name)) {
            dirty.addElement(name);
        }
    }

    public static final void persist() {
        Enumeration names = dirty.elements();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            byte[] data = (byte[]) records.get(name);
            try {
                // Empty data deletes the whole store; otherwise the data goes into record 1, added
                // when the store has none. Failures are ignored, and dirty is cleared either way.
                if (data.length == 0) {
                    RecordStore.deleteRecordStore(name);
                } else {
                    RecordStore store = RecordStore.openRecordStore(name, true);
                    if (store.getNumRecords() == 0) {
                        store.addRecord(data, 0, data.length);
                    } else {
                        store.setRecord(1, data, 0, data.length);
                    }
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        dirty.removeAllElements();
    }

    // resources: archive n is data<n>.bin, id = archive << 16 | index

    public static final byte[] loadBytes(int id) {
        // The low 16 bits of the id choose the entry, the bits above them the archive.
        int archive = id >> 16, index = id & 0xffff;
        byte[] data = archives[archive];
        if (data == null) {
            try {
                InputStream in = Platform.class.getResourceAsStream("/data" + archive + ".bin");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                in.close();
                data = out.toByteArray();
            } catch (IOException e) {
                // On a read error nothing is cached, so a later call reads the archive again.
                return null;
            }
            archives[archive] = data;
        }
        // The offset table starts at byte 2 with one big-endian int per entry, and an entry ends
        // where the next starts: index 3 reads its start at bytes 14 to 17 and its end at 18 to
        // 21.
        int table = 2 + (index << 2);
        int start = readInt(data, table), end = readInt(data, table + 4);
        byte[] entry = new byte[end - start];
        System.arraycopy(data, start, entry, 0, entry.length);
        return entry;
    }

    public static final DataInputStream openStream(int id) {
        return new DataInputStream(new ByteArrayInputStream(loadBytes(id)));
    }

    /**
     * Big-endian: the bytes 0x00 0x00 0x01 0x02 give 258.
     */
    static final int readInt(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | b[at + 3] & 0xff;
    }

    // sound

    /** Plays sound resource id, loops times (-1 forever), at the set volume; level 0 is silent. */
    public static final void playMusic(int id, int loops) {
        // Only one player exists at a time, so the old one is stopped and closed first.
        stopMusic();
        if (level > 0) {
            try {
                player = Manager.createPlayer(openStream(id), "audio/midi");
                player.realize();
                // loops goes to setLoopCount, where -1 repeats forever.
                player.setLoopCount(loops);
                applyLevel();
                player.start();
            } catch (Exception e) {
                // Any failure leaves no player, and the game goes on silent.
                player = null;
            }
        }
    }

    public static final void stopMusic() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }

    /** Sets the volume, 0 (off) to 5. */
    public static final void setLevel(int volume) {
        // Clamped to 0..5; 0 also stops the current music.
        level = Math.max(0, Math.min(volume, MAX_LEVEL));
        if (level == 0) {
            stopMusic();
        }
        applyLevel();
    }

    public static final int getLevel() {
        return level;
    }

    private static void applyLevel() {
        if (player != null) {
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                // Level 3 sets 3 * 100 / 5 = 60.
                volume.setLevel(level * 100 / MAX_LEVEL);
            }
        }
    }

    // optional parts: "Part-<n>" in the JAD or manifest

    public static final Object findPart(int part) {
        // The value of property Part-<n> from the JAD or manifest, or null when it is absent.
        return midlet.getAppProperty("Part-" + part);
    }

    public static final RankingTable createRankTable() {
        return new RankingTable();
    }

    public static final void cleanup() {
        System.gc();
    }

    /** Drops the keys still queued, so they do not act on the screen that opens now. */
    public static final void flushKeys() {
        GameEngine.getInstance().flushKeys();
    }
}

/*
 * Loads packaged resources, language strings, user options and save slots, and reports load
 * progress through GameView. A static initializer counts the language files and builds parallel
 * option tables, in which each option index selects an id, a value encoding, a current value and
 * an enabled flag. The stream readers feed a shared progress counter that startProgress arms and
 * endProgress disarms. loadTable decodes one resource file into a per-instance cache. Options,
 * save slots and a version marker live in record stores, and checkVersion wipes every store
 * whenever the stored marker differs from the MIDlet-Version property.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * All state except the table cache is static and shared by every caller.
 */
final class Settings {

    /**
     * Filled by loadLanguage with one line of the language file per entry.
     */
    static String[] strings = new String[115];

    /**
     * Counts consecutive resources /lang0, /lang1 and so on, stopping at the first gap.
     */
    private static byte langCount = 0;

    // progress
    private static int progressTotal = -1;
    /**
     * A progressTotal of -1 disables tracking, because advanceProgress only counts when the total
     * is positive.
     */
    private static int progressDone = 0;

    /**
     * Indexed like optionIds, optionValues and optionEnabled, and each value indexes its
     * optionValues entry.
     */
    static byte[] options;
    private static byte []defaultOptions;

    // values == null if not supported
    static short[] optionIds;
    /**
     * For example, {-100, 4, 0, 90} allows values 0 to 3, which map to 0, 90, 180 and 270.
     */
    static short[][] optionValues;
    static boolean []optionEnabled;
    
    static {
	// Calling getClass on a string literal yields String.class, so the lookup uses the absolute
	// resource path.
	while ("/lang".getClass().getResourceAsStream("/lang" + langCount) != null) {
	    ++langCount;
	}
	
	optionIds = new short[] {
	    22, 14, 15, 18, 24, 25, 57, 62, 76, 11
	    };
	// special options: -100=int range (count,start,step), -101=language
	optionValues = new short[][] {
		new short[] { 16, 17 },
		new short[] { -100, 5, 1, 1 },
		new short[] { 16, 17 },
		new short[] { 19, 20, 21 },
		new short[] { -100, 4, 0, 90 },
		new short[] { 16, 17 },
		new short[] { 58, 59, 60, 61 },
		new short[] { -100, 3, 3, 3 },
		new short[] { -101 },
		null
	};
	
	// default option values
	defaultOptions = new byte[] {
		0,
		2,
		
		0,
		1,
		
		0, 0, 0, 0, 0, 0,
	};
	
	// Holds the same values as defaultOptions until loadOptions or readAppOptions replaces them.
	options = new byte []
	{
		0,
		2,
		
		0,
		1,
		0,
		0,
		0,
		0,
		0,
		0,
	};

	// whether each option is available
	optionEnabled = new boolean[] 
	{
		true,
		true,
		true,
		false,
		true,
		false,
		false,
		false,
		langCount > 1,	// language choice only with several languages
		true,
	};
    }

    /**
     * loadTable compares against this name, so reloading the same file keeps the existing cache.
     */
    private String cachedName = null;
    private Hashtable cache = null;

    /* helper functions */

    private static short toUnsigned(byte b) {
        if (b < 0) {
            // For example, byte -1 becomes 255.
            return (short) (256 + b);
        } else {
            return (short) b;
        }
    }

    /**
    * Read an int from the byte array
    **/
    private static int readIntFromBytes(byte[] b, int offset) {
        // Big-endian: bytes 00 00 01 02 give 258, and a first byte of 0x80 or more gives a
        // negative int.
        int value = (toUnsigned(b[offset++]) << 24);
        value |= (toUnsigned(b[offset++]) << 16);
        value |= (toUnsigned(b[offset++]) << 8);
        value |= (toUnsigned(b[offset++]));
        return value;
    }

    /**
     * Big-endian 16-bit value from 0 to 65535, and the offset is not advanced.
     */
    static final int readShortFromBytes(byte[] data, int beginOffset) {
        int value = (toUnsigned(data[beginOffset]) << 8);
        value |= (toUnsigned(data[beginOffset + 1]));
        return value;
    }

    /**
    * Read an int from the stream
    **/
    static final int readInt(InputStream stream) {
        try {
            // Progress is counted before reading, and the operands are evaluated left to right,
            // which gives big-endian order.
            advanceProgress(4);
            return ((stream.read() & 0xFF) << 24)
                    | ((stream.read() & 0xFF) << 16)
                    | ((stream.read() & 0xFF) << 8)
                    | ((stream.read() & 0xFF));
        } catch (Throwable th) {
            // Rethrows the checked IOException unchecked, so none of the readers declares it.
            throw sneakyThrow(th);
        }
    }

    /**
    * Read a short from the stream
    **/
    static final int readUnsignedShort(InputStream stream) {
        try {
            advanceProgress(2);
            return (((stream.read() & 0xFF) << 8)
                    | ((stream.read() & 0xFF)));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
    * Read a byte from the stream
    **/
    static final short readByte(InputStream stream) {
        try {
            advanceProgress(1);
            // The cast keeps -1 at end of stream instead of turning it into a byte value.
            return (short) stream.read();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Returns the number of bytes actually read, which is smaller than amount if the stream ends
     * first.
     */
    static final int readBytes(InputStream stream, byte[] array, int offset, int amount) {
        try {
            int read = 0;
            int chunk = 0;

            do {
                // read at most 1024 bytes at a time
                chunk = amount - read;
                // For example, an amount of 2500 is read as 1024, 1024 and then 452 bytes.
                if (chunk > 1024) {
                    chunk = 1024;
                }

                int readNow = 0;
                // A result of -1 (end of stream) or 0 stops the loop early and returns the partial
                // count.
                if ((readNow = stream.read(array, offset, chunk)) < 1) {
                    return read;
                }
                read += readNow;
                offset += readNow;
                advanceProgress(readNow);
            } while (read < amount);

            return read;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    static final void skipBytes(InputStream stream, int amount) {
        try {
            int skipped = 0;
            int skippedNow = 0;
            // skip may move fewer bytes than asked, so the loop retries until amount is reached or
            // skip returns 0.
            while ((skippedNow = (int) stream.skip(amount - skipped)) >= 1) {
                skipped += skippedNow;
                advanceProgress(skippedNow);
                if (skipped >= amount) {
                    break;
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /* public data functions */
    /**
    * Clear all the data that was loaded into the table
    **/
    final void clearCache() {
        cache = null;
        cachedName = null;

        // Suggests that the dropped cache entries be reclaimed now.
        System.gc();
    }

    /**
    * Loads a table from a file
    **/
    final void loadTable(String name, boolean showProgress) {
        try {
            // A null name throws NullPointerException here, which the catch rethrows.
            if (name.equals(cachedName)) {
                return;
            }

            clearCache();

            InputStream stream = null;
            if ((stream = name.getClass().getResourceAsStream(name)) == null) {
                throw new IOException(name + " not found");
            }
            // The file holds a 4-byte header size, a 2-byte entry count, a header of 6-byte
            // records (4-byte length, version byte, id byte) and then each payload in header
            // order.
            int size = readInt(stream);

            int entries = readUnsignedShort(stream);

            byte[] array = new byte[size];
            // A header shorter than declared fails the whole load.
            if (readBytes(stream, array, 0, array.length) != array.length) {
                throw new IOException();
            }

            int offset = 0;
            int length = 0;

            if (showProgress) {
                // The total is the sum of payload lengths, so lengths of 100 and 300 give 400, and
                // finishing the first entry shows 25%.
                int beginTotalSize = totalEntrySize(array);
                startProgress(beginTotalSize);
            } else {
                // Disarms any earlier tracker, so payload reads do not update the progress
                // display.
                endProgress();
            }
            cache = new Hashtable(entries);

            byte version = 0;
            byte id = 0;
            for (int i = 0; i < entries; ++i) {
                length = readIntFromBytes(array, offset);
                offset += 4;
                // The version byte selects how the payload is decoded.
                version = (byte) array[offset++];
                id = (byte) array[offset++];

                switch (version) {
                    case 3:
                    {
                        byte[] data = new byte[length];
                        // The count returned here is not checked.
                        readBytes(stream, data, 0, data.length);

                        cache.put(new Integer(id), new SoundPlayer(data, 1));
                        break;
                    }
                    case 5:
                    {
                        // The header length is not used for this entry, so the constructor must
                        // consume exactly this payload for later entries to line up.
                        SpriteSheet sheet = new SpriteSheet(stream);

                        cache.put(new Integer(id), sheet);
                        System.gc();
                        break;
                    }
                    default: {
                        byte[] data = new byte[length];
                        readBytes(stream, data, 0, data.length);

                        // Keys come from the signed id byte, so id bytes above 127 become negative
                        // keys.
                        cache.put(new Integer(id), data);
                        break;
                    }
                }
            }

            stream.close();

            endProgress();

        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static int totalEntrySize(byte[] array) {
        int total = 0;

        // Steps through the header one 6-byte record at a time and sums the length fields.
        for (int i = 0; i < array.length; i += 6) {
            int size = readIntFromBytes(array, i);
            total += size;
        }

        return total;
    }

    /* data access functions */
    final SpriteSheet getObject(int id) {
        // Returns null for an unknown id, and the cast throws ClassCastException if that id holds
        // another kind of entry.
        return (SpriteSheet) cache.get(new Integer(id));
    }

    final SoundPlayer getData(int id) {
        return (SoundPlayer) cache.get(new Integer(id));
    }

    final byte[] getBytes(int id) {
        return (byte[]) cache.get(new Integer(id));
    }

    private static void deleteAllRecordStores() {
        try {
            // A failed deletion ends the loop, and any stores after it stay in place.
            String[] stores = RecordStore.listRecordStores();
            for (int i = 0; i < stores.length; i++) {
                RecordStore.deleteRecordStore(stores[i]);
            }
        } catch (Exception e) {
        }
    }
    
    static void checkVersion(MIDlet midlet) {
	String current = midlet.getAppProperty("MIDlet-Version");

	// With no version property, nothing is compared or wiped.
	if ((current == null) || (current.length() == 0)) {
	    return;
	}
	
	boolean compatible = false;
	
	try {
	    // read current version marker
	    RecordStore rs = RecordStore.openRecordStore("version", false);
	    // Only the first record is compared.
	    RecordEnumeration re = rs.enumerateRecords(null, null, false);
	    
	    if (re.hasNextElement()) {
		byte []old = re.nextRecord();
		rs.closeRecordStore();
		// If the store is missing, opening it throws, and compatible stays false.
		compatible = (current.compareTo(new String(old)) == 0);
	    }
	}
	catch (Exception ex) {
	}
	
	if (!compatible) {
	    // Wipes options, save slots and the old marker before writing the current version.
	    deleteAllRecordStores();

	    try {
		// mark current program version in storage
		RecordStore rs = RecordStore.openRecordStore("version", true);
		RecordEnumeration re = rs.enumerateRecords(null, null, false);
		byte []ver = current.getBytes();
		if (re.hasNextElement()) {
		    rs.setRecord(re.nextRecordId(), ver, 0, ver.length);
		}
		else {
		    rs.addRecord(ver, 0, ver.length);
		}
		rs.closeRecordStore();
	    }
	    catch (Exception ex) {
		ex.printStackTrace();
	    }
	}
    }
    
    static void resetStorage(MIDlet midlet) {	
	// readAppOptions applies defaults and deletes the options store, then every store is wiped,
	// and checkVersion finds no marker and writes a fresh one.
	readAppOptions(midlet);
	deleteAllRecordStores();
	checkVersion(midlet);
    }

    private static boolean isValidValue(short []ids, int v) {
	if (ids == null) {
	    return false;
	}

	// {-100, 5, 1, 1} accepts 0 to 4, and a list of three ids accepts 0 to 2.
	if (ids[0] == -100) {
	    if ((v < 0) || (v >= ids[1])) {
		return false;
	    }
	}
	else if (ids[0] == -101) {
	    if ((v < 0) || (v >= langCount)) {
		return false;
	    }
	}
	else if ((v < 0) || (v >= ids.length)) {
	    return false;
	}

	return true;
    }

    static int cycleValue(short []ids, int v, boolean dec) {
	// For the list {19, 20, 21}, incrementing 2 gives 3, which wraps to 0, and decrementing 0
	// gives -1, which wraps to 2.
	v = (byte) (v + (dec ? -1 : 1));

	if (ids[0] == -100) { // range of int values
	    if (v < 0) {
		v = ids[1] - 1;
	    }
	    else if (v >= ids[1]) {
		v = 0;
	    }
	}
	else if (ids[0] == -101) { // languages
	    if (v < 0) {
		v = langCount - 1;
	    }
	    else if (v >= langCount) {
		v = 0;
	    }
	}
	else { // list of text ids
	    if (v < 0) {
		v = ids.length - 1;
	    }
	    else if (v >= ids.length) {
		v = 0;
	    }
	}

	return (byte) v;
    }

    static boolean setOption(int which, int value) {
	// An index outside the table is not stored, but it is passed to GameView.forwardKey and
	// reported as success.
	if ((which < 0) || (which >= options.length)) {
	    GameView.forwardKey(which, value);
	    return true;
	}

	// An unchanged value, an invalid value or a null value table returns false, with nothing
	// written or forwarded.
	if ((value != options[which]) && isValidValue( optionValues[which], value)) {
	    options[which] = (byte) value;
	    
	    
	    try {
		// write updated options
		RecordStore rs = RecordStore.openRecordStore("options", true);
		RecordEnumeration re = rs.enumerateRecords(null, null, false);
		if (re.hasNextElement()) {
		    // The whole options array is kept as one record, which is replaced if it exists.
		    rs.setRecord(re.nextRecordId(), options, 0, options.length);
		}
		else {
		    rs.addRecord(options, 0, options.length);
		}
		rs.closeRecordStore();
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }

	    // Forwarded only after the value is stored, even if writing the record failed.
	    GameView.forwardKey(which, value);
	    return true;
	}

	return false;
    }

    static String getValueText(short []ids, int v) {
	if (ids == null) {
	    return null;
	}
	if (ids[0] == -100) {
	    // For {-100, 3, 3, 3} with v = 2, the text is "9".
	    return String.valueOf(computeRangeValue(ids, v));
	}
	else if (ids[0] == -101) {
	    // The language option shows strings[0] whatever v is.
	    return strings[0];
	}

	// v indexes the id list, and that id indexes strings.
	return strings[ids[v]];
    }
    
    static int getSlotValue(int slot) {
	// The slot argument is not used, and with options[7] = 0 the result is 3.
	short []ids = optionValues[7];
	return computeRangeValue(ids, options[7]);
    }
    
    private static int computeRangeValue(short []ids, int v) {
	if (ids[0] == -100) {
	    // start + v * step.
	    return ids[2] + v * ids[3];
	}
	return 0;
    }

    static void loadOptions(MIDlet midlet) {
	try {
	    // load persistent options if possible
	    RecordStore rs = RecordStore.openRecordStore("options", false);
	    RecordEnumeration re = rs.enumerateRecords(null, null, false);
	    if (re.hasNextElement()) {
		byte []data = re.nextRecord();
		rs.closeRecordStore();
		// A stored record is used only when its length matches the table, and otherwise the
		// defaults from app properties apply.
		if (data.length == options.length) {
		    options = data;
		    return;
		}
	    }
	} catch (Exception e) {
	}
	
	// read application properties
	readAppOptions(midlet);
    }
    
    private static void readAppOptions(MIDlet midlet) {
        // One digit per option index: "12" sets option 0 to 1 and option 1 to 2 if each is valid.
        String opts = midlet.getAppProperty("Kiloo-options");
        if (opts != null) {
            for (int i = 0; i < defaultOptions.length; ++i) {
                if (i >= opts.length()) {
                    break;
                }
                if (optionValues[i] == null) // option not supported by game
                {
                    continue;
                }
                char ch = opts.charAt(i);
                // Non-digit characters and invalid digits leave the built-in default.
                if (Character.isDigit(ch)) {
                    byte val = (byte) Character.digit(ch, 10);
                    if (isValidValue(optionValues[i], val)) {
                        defaultOptions[i] = val;
                    }
		}
            }
        }
        for (int i = 0; i < options.length; ++i) {
            // setOption writes and forwards only the values that differ from the current ones.
            setOption(i, defaultOptions[i]);
        }

        try {
            // The store is deleted after setOption wrote it, so the next loadOptions falls back to
            // app properties, and a missing store is ignored.
            RecordStore.deleteRecordStore("options");
        } catch (RecordStoreNotFoundException rsnfe) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    static byte getOption(int which) {
        return options[which];
    }

    static boolean isOptionOn(int which) {
        // True only when the id at the current value equals 16.
        return ((optionValues[which][options[which]] == 16) ? true : false);
    }

    static void startProgress(int totalPhases) {
        progressTotal = totalPhases;
        progressDone = 0;
        GameView.setProgress(0, true);
    }

    static void endProgress() {
        progressTotal = -1;
        GameView.setProgress(-1, true);
    }

    private static void advanceProgress(int phases) {
        // A total of -1 or 0 does nothing, which also avoids dividing by zero.
        if (progressTotal > 0) {
            progressDone += phases;
            // For example, 150 done of 400 gives 37, and the display updates only when the
            // percentage changes.
            int percent = progressDone * 100 / progressTotal;
            if (percent != GameView.getProgress()) {
                GameView.setProgress(percent, true);
            }
        }
    }

    static void loadLanguage(int lang) {
        try {
            DataInputStream dis = new DataInputStream("/lang".getClass().getResourceAsStream("/lang" + lang));
            // Each file must start with the three-byte UTF-8 byte order mark.
            if (dis.readUnsignedByte() != 0xEF
                    || dis.readUnsignedByte() != 0xBB
                    || dis.readUnsignedByte() != 0xBF) {
                throw new IOException("Invalid language file");
            }
            boolean eof = false;
            boolean esc = false;
            char ch;
            StringBuffer b = new StringBuffer();
            // Each entry is one line ending with '\n', and all 115 entries must be present.
            for (int i = 0; i < strings.length; i++) {
                if (eof) {
                    throw new IOException("Language file too short");
                }
                try {
                    while (true) {
                        ch = (char) dis.readUnsignedByte();
                        // Only a lead byte of the form 110xxxxx is joined with one following byte:
                        // 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
                        if ((ch & 0xe0) == 0xc0) {
                            ch = (char) (((ch & 0x1f) << 6) | ((char) dis.readUnsignedByte() & 0x3f));
                        }
                        if (esc) {
                            // A backslash followed by n becomes a newline, and any other escaped
                            // character is dropped.
                            if (ch == 'n') {
                                ch = '\n';
                                b.append(ch);
                            }
                            esc = false;
                            continue;
                        } else if (ch == '\n') {
                            break;
                        } else if (ch < 0x20) {
                            continue;
                        } else if (ch == '\\') {
                            esc = true;
                            continue;
                        }
                        b.append(ch);
                    }
                } catch (EOFException e) {
                    // End of file closes the current entry, so the last line may omit its '\n',
                    // but any entry after it throws.
                    eof = true;
                }
                strings[i] = b.toString();
                b.setLength(0);
            }
            dis.close();
        } catch (IOException e) {
            // The error is shown before being rethrown unchecked.
            GameView.showError(e.toString());
            throw new RuntimeException(e.toString());
        }
    }

    static boolean hasDataStore(int slot) {
        try {
            // check whether the saved data store exists
            RecordStore rs = RecordStore.openRecordStore("data" + slot, false);
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    static void saveData(byte[] data, int slot) {
        RecordStore rs;
        RecordEnumeration re;
        try {
            // write saved data for this slot
            rs = RecordStore.openRecordStore("data" + slot, true);
            re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                // replace existing record here
                rs.setRecord(re.nextRecordId(), data, 0, data.length);
            } else {
                // first time
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static byte[] loadData(int slot) {
        try {
            // try to restore from saved state
            RecordStore rs = RecordStore.openRecordStore("data" + slot, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                // Returns null when the store is missing or holds no record.
                byte[] data = re.nextRecord();
                rs.closeRecordStore();
                return data;
            }
        } catch (Exception e) {
        }
        return null;
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked throwable passes through unchanged, and the
        // declared return type lets callers write throw sneakyThrow(th).
        throw (T) thrown;
    }
}

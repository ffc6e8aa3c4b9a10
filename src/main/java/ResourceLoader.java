import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Static access to the jar's resources and to RMS records. Resources are looked up through the
 * MIDlet's class (this class until init runs), which the emulator's class loader and a plain JVM
 * both resolve; a missing resource gives null rather than an exception.
 */
public final class ResourceLoader {
    /**
     * Until init runs, lookups resolve against this class.
     */
    private static Class owner = ResourceLoader.class;

    public static void init(MIDlet midlet) {
        owner = midlet.getClass();
    }

    /**
     * Reads the whole resource, or returns null if it is missing or unreadable. The stream is read
     * to its end because available() may report less than the full size.
     */
    public static byte[] loadBytes(String name) {
        InputStream in = null;
        try {
            in = owner.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
            byte[] buffer = new byte[4096];
            int n;
            // read blocks until it has at least one byte or returns -1 at the end, so the loop
            // stops only at end of stream.
            while ((n = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the resource as 16-bit values, little-endian (low byte first) like the other game data
     * files; a trailing odd byte is ignored. Null if missing.
     */
    public static short[] loadShorts(String name) {
        byte[] data = loadBytes(name);
        if (data == null) {
            return null;
        }
        short[] values = new short[data.length >> 1];
        for (int i = 0; i < values.length; i++) {
            // The low byte is masked so its sign does not spread, and the cast cuts off the high
            // byte's sign extension. Bytes 0xFF, 0x80 give 0x80FF = -32513.
            values[i] = (short) (data[i << 1] & 0xFF | data[(i << 1) + 1] << 8);
        }
        return values;
    }

    /** Decodes a PNG resource; null if it is missing or cannot be decoded. */
    public static Image loadImage(String name) {
        try {
            byte[] data = loadBytes(name);
            // Undecodable data throws from createImage and is turned into null.
            return data == null ? null : Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** Size of the resource in bytes, or -1 if it is missing. */
    public static int fileSize(String name) {
        byte[] data = loadBytes(name);
        // The whole resource is read just to measure it.
        return data == null ? -1 : data.length;
    }

    /** The first size bytes of the resource (zero-padded if it is shorter); null if missing. */
    public static byte[] loadFile(String name, int size) {
        byte[] data = loadBytes(name);
        // A negative size returns null instead of failing on the array allocation.
        if (data == null || size < 0) {
            return null;
        }
        byte[] result = new byte[size];
        System.arraycopy(data, 0, result, 0, Math.min(size, data.length));
        return result;
    }

    /** Contents of the first record of the named record store, or null if there is none. */
    public static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // A missing store or a missing record 1 throws, which gives null.
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            // Every successful open is closed here, since RMS keeps a store open until each open
            // has its close.
            close(store);
        }
    }

    /** Stores length bytes of data as the first record of the named store; false on failure. */
    public static boolean saveRecord(String name, byte[] data, int length) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // A store with no records gets one through addRecord; once one exists, later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, length);
            } else {
                store.setRecord(1, data, 0, length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}

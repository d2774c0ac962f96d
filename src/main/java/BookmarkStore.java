/*
 * Keeps short string values in the record store "setBM", one record per byte key, stored as the
 * key byte followed by one byte per character. readValue and writeValue each open the store, find
 * the record through a ByteRecordFilter built from the key, and close the store again, so neither
 * depends on the other being called first.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// RecordStore wrapper for reading/writing string values stored under a byte key
public final class BookmarkStore {
    private RecordStore store;
    private transport owner;

    public BookmarkStore(transport midlet) {
        owner = midlet;
    }

    private void openStore() {
        try {
            // Passing true creates the store when it is absent; any failure leaves store null,
            // which both callers test before using it.
            store = RecordStore.openRecordStore("setBM", true);
        } catch (Exception e) {
            store = null;
        }
    }

    private void closeStore() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    // Read record by key, returns "-1" if not found
    public final String readValue(byte key) {
        openStore();
        // Returned unchanged when the store cannot be opened, no record matches, or reading
        // throws, since exceptions are swallowed.
        String value = "-1";

        try {
            if (store != null) {
                RecordEnumeration enumeration = store.enumerateRecords(new ByteRecordFilter(key), null, false);
                if (enumeration.numRecords() > 0) {
                    byte[] bytes = enumeration.nextRecord();
                    // Skips byte 0, which holds the key, and decodes the remaining bytes.
                    value = transport.decodeBytes(bytes, 1, bytes.length - 1);
                }

                enumeration.destroy();
            }
        } catch (Exception e) {
        }

        closeStore();
        return value;
    }

    // Write value to record by key
    public final void writeValue(byte key, String value) {
        openStore();

        try {
            if (store != null) {
                RecordEnumeration enumeration = store.enumerateRecords(new ByteRecordFilter(key), null, false);
                char[] chars = value.toCharArray();
                byte[] bytes = new byte[chars.length + 1];

                for (int i = 0; i < chars.length; i++) {
                    // Each char is cast to byte, which keeps only its low 8 bits.
                    bytes[i + 1] = (byte) chars[i];
                }

                bytes[0] = key;

                // Overwrites the first matching record in place, so repeated writes under one key
                // keep a single record; otherwise a new record is appended.
                if (enumeration.numRecords() > 0) {
                    int recordId = enumeration.nextRecordId();
                    store.setRecord(recordId, bytes, 0, bytes.length);
                } else {
                    store.addRecord(bytes, 0, bytes.length);
                }

                enumeration.destroy();
            }
        } catch (Exception e) {
        }

        closeStore();
    }

}

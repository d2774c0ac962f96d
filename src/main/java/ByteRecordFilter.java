/*
 * Accepts record-store records whose first byte equals the constructor's byte; an empty record
 * throws ArrayIndexOutOfBoundsException.
 */
import javax.microedition.rms.RecordFilter;

public final class ByteRecordFilter implements RecordFilter {
    private byte filterByte;

    public ByteRecordFilter(byte filterByte) {
        this.filterByte = filterByte;
    }

    public final boolean matches(byte[] record) {
        return record[0] == this.filterByte;
    }
}

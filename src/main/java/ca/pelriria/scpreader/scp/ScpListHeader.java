/*
 * Summary of a list with its schema version, timestamp and entry count, compared field by field
 * before downloading.
 */
package ca.pelriria.scpreader.scp;

public class ScpListHeader {
    public final int schemaVersion;
    public final long timestamp;
    public final int numScps;

    public ScpListHeader(
            int schemaVersion,
            long timestamp,
            int numScps
    ) {
        this.schemaVersion = schemaVersion;
        this.timestamp = timestamp;
        this.numScps = numScps;
    }
}

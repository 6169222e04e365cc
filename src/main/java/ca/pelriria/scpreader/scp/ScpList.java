/*
 * Holds a deserialized list of SCP entries with its schema version and timestamp, and reduces to a
 * header for update comparisons.
 */
package ca.pelriria.scpreader.scp;

import java.util.ArrayList;

public class ScpList {
    public final int schemaVersion;
    public final long timestamp;
    public final ArrayList<SCP> scps;

    public ScpList(
            int schemaVersion,
            long timestamp,
            ArrayList<SCP> scps
    ) {
        this.schemaVersion = schemaVersion;
        this.timestamp = timestamp;
        this.scps = scps;
    }

    /**
     * The entry count comes from scps.size(), so scps must be non-null.
     */
    public ScpListHeader toHeader() {
        return new ScpListHeader(
          schemaVersion,
          timestamp,
          scps.size()
        );
    }
}

package ca.pelriria.scpreader.scp;

/**
 * One entry of the SCP list, as Gson reads it from the seed and the list server.
 * Entries sort by index and are equal when they name the same page.
 */
public class SCP implements Comparable<SCP> {
    // Short name shown in the toolbar, e.g. "SCP-173"
    public final String name;

    // Name shown in listings, e.g. "SCP-173 - The Sculpture"
    public final String fullName;

    // Full wiki URL
    public final String fullURL;

    // SCP number, used to sort and to split the list into series
    public final int index;

    // Tags on Wikidot, each between semicolons: ";euclid;scp;"
    public final String tags;

    // Score on Wikidot; Integer.MIN_VALUE when unrated
    public final int rating;

    public SCP(String name, String fullName, String fullURL, int index, String tags, int rating) {
        this.name = name;
        this.fullName = fullName;
        this.fullURL = fullURL;
        this.index = index;
        this.tags = tags;
        this.rating = rating;
    }

    @Override
    public int compareTo(SCP another) {
        return Integer.compare(this.index, another.index);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SCP && fullURL.equals(((SCP) o).fullURL);
    }

    @Override
    public int hashCode() {
        return fullURL.hashCode();
    }
}

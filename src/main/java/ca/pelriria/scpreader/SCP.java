package ca.pelriria.scpreader;

import ca.pelriria.scpreader.utils.Tools;

public class SCP implements Comparable<SCP> {
    // SCP Number
    public final String Number;

    // Name of the scp
    public final String Name;

    // Constructed SCP Name
    public final String FullName;

    // Full wiki URL
    public final String fullURL;

    // Used to sort
    public final int index;

    // Score on Wikidot
    public final int score;

    // Tags on Wikidot
    public final String tags;

    /**
     * SCP Constructor
     *
     * @param number - SCP Number
     * @param name   - SCP Name
     * @param url    - Full URL to the page
     * @param tags   - Tags on Wikidot
     * @param score  - Score on Wikidot
     */
    public SCP(String number, String name, String url, String tags, int score) {
        Number = number;
        Name = name;

        // For example, number "173" and name "Name" give "173 Name".
        FullName = Number + " " + Name;

        fullURL = url;

        this.tags = tags;

        // The sort position comes from the URL alone, not from Number.
        index = Tools.getSCPIndexByUrl(url);

        this.score = score;
    }

    @Override
    public String toString() {
        return fullURL + " " + Number + " " + Name;
    }

    @Override
    public int compareTo(SCP another) {
        // Orders ascending by index alone: index 2 against 173 gives -171, so 2 comes first. Pages
        // with the same index compare equal even when other fields differ.
        return this.index - another.index;
    }
}

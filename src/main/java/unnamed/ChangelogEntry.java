package unnamed;

/**
 * One entry of the changelog XML: drawable id of its icon (0 when unknown), title, version
 * ("a.b.c") and text.
 */
public class ChangelogEntry {
    public int iconRes;
    public String title;
    public String version;
    public String content;
}

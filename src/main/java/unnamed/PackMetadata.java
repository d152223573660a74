package unnamed;

/**
 * The .metadata.json entry of an exported pack.
 */
public class PackMetadata {
    public String name;
    public String magic;
    public String publisher;
}

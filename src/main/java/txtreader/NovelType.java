package txtreader;

/**
 * Read modes (web book, local book, other) and the chapter type of loaded content.
 */
public final class NovelType {
    /** A web book, read from the host's data. */
    public static final int TYPE_A = 1;
    /** A local .txt book. */
    public static final int TYPE_B = 2;
    public static final int TYPE_D = 4;
    /** A chapter whose content is ready to show; NOVEL - 1 while it is still being read. */
    public static final int NOVEL = 1;

    private NovelType() {
    }
}

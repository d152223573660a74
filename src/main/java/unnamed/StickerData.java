package unnamed;

/**
 * One stock sticker of the picker grid: its image Uri string.
 */
public class StickerData {
    public String image;
}

// Stand-in for Fresco's ResizeOptions: the size a decoded image is fitted into.
package unnamed;

public class n40 {
    public final int width;
    public final int height;

    public n40(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

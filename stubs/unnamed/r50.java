// Stand-in for Fresco's CloseableImage: a decoded image.
package unnamed;

public abstract class r50 {
}

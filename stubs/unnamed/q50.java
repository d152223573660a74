// Stand-in for Fresco's CloseableBitmap: a decoded image backed by a Bitmap.
package unnamed;

public abstract class q50 extends r50 {
}

package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A finished stroke of the drawing tool: its path and paint, no longer changed.
 */
public class DrawnStroke {

    private final Path path;
    private final Paint paint;

    public DrawnStroke(Path path, Paint paint) {
        this.path = path;
        this.paint = paint;
    }

    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}

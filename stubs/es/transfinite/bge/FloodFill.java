// Part of the stand-ins for the native erasers and the segmentation model: the flood fill they share.
package es.transfinite.bge;

import java.util.ArrayDeque;
import java.util.function.IntPredicate;

public final class FloodFill {

    private FloodFill() {
    }

    /** Grows the pixels set in region over the 4-connected pixels that joins accepts. */
    public static void fill(boolean[] region, int w, int h, IntPredicate joins) {
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int i = 0; i < region.length; i++) {
            if (region[i]) {
                queue.add(i);
            }
        }
        while (!queue.isEmpty()) {
            int i = queue.poll();
            int x = i % w;
            int y = i / w;
            int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
            for (int n : next) {
                if (n >= 0 && !region[n] && joins.test(n)) {
                    region[n] = true;
                    queue.add(n);
                }
            }
        }
    }
}

// Stand-in for Fresco's SimpleDraweeView: an ImageView that shows what the image pipeline (xy)
// decodes for an ImageRequest. The decode runs off the main thread and the bitmap is set back on it,
// unless another request came in meanwhile; nothing is shown when the request fails.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.datasource.DataSource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ImageRequest;
import unnamed.d10;
import unnamed.fy;
import unnamed.kd;
import unnamed.r50;
import unnamed.s50;
import unnamed.xy;

public class SimpleDraweeView extends ImageView {

    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ImageRequest request;

    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleDraweeView(Context context, d10 hierarchy) {
        super(context);
        if (hierarchy.scaleType != null) {
            setScaleType(hierarchy.scaleType);
        }
    }

    public void setImageRequest(final ImageRequest request) {
        this.request = request;
        setImageDrawable(null);
        DECODER.execute(() -> {
            Bitmap bitmap = null;
            try {
                DataSource<fy<r50>> dataSource = xy.a().a(request, this);
                try {
                    bitmap = ((s50) kd.a(dataSource).d()).c;
                } finally {
                    dataSource.close();
                }
            } catch (Throwable ignored) {
            }
            final Bitmap result = bitmap;
            MAIN.post(() -> {
                if (this.request == request && result != null) {
                    setImageBitmap(result);
                }
            });
        });
    }
}

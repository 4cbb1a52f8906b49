package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's SurfaceView, whose holder never tells its callbacks of a surface and gives no
 * canvas: here, as on a device, a SurfaceView in a window gets a surface of its size when it is
 * first drawn there (a bitmap, which keeps what is drawn on it), and its callbacks hear that the
 * surface was created and its size.
 */
@Implements(SurfaceView.class)
public class ShownSurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView realSurfaceView;

    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        holder.surface = null;
        realSurfaceView.getViewTreeObserver().addOnPreDrawListener(holder);
    }

    /** What was drawn on the surface, or null before it is created. */
    public Bitmap surface() {
        return holder.surface;
    }

    /** The canvases posted to the surface so far. */
    public int framesPosted() {
        return holder.posted;
    }

    private class Holder implements SurfaceHolder, ViewTreeObserver.OnPreDrawListener {

        private final Set<Callback> callbacks = new CopyOnWriteArraySet<>();
        private volatile Bitmap surface;
        private volatile int posted;

        @Override
        public boolean onPreDraw() {
            int width = realSurfaceView.getWidth();
            int height = realSurfaceView.getHeight();
            if (surface == null && width > 0 && height > 0) {
                surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                for (Callback callback : callbacks) {
                    callback.surfaceCreated(this);
                }
                for (Callback callback : callbacks) {
                    callback.surfaceChanged(this, PixelFormat.TRANSPARENT, width, height);
                }
            }
            return true;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            Bitmap current = surface;
            return current == null ? null : new Canvas(current);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted++;
        }

        @Override
        public Rect getSurfaceFrame() {
            Bitmap current = surface;
            return current == null ? new Rect() : new Rect(0, 0, current.getWidth(), current.getHeight());
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }
}

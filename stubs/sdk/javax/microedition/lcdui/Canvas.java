// Stand-in for the J2ME engine (javax.microedition, not available here): a game screen of fixed size that takes keys and touches and holds its drawing area.
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * The game screen of a MIDlet. It is 240 x 320 pixels unless a subclass reports another size,
 * and is shown in a SurfaceView (innerView) built on first use. The drawing area inside that view
 * is either a custom rect set by the host or, by default, the largest area of the game's aspect
 * ratio centred in the view (the whole game size while the view size is unknown). Keys and
 * touches are passed straight to the keyPressed/pointerPressed family of methods, touches
 * converted to game pixels. No drawing loop runs here: paint() is called only for a screenshot.
 */
public abstract class Canvas extends Displayable {

    /**
     * Receives the frame-rate text the engine's drawing loop reports while FPS display is on.
     */
    public interface IFpsCounter {
        void updateFps(String stats);
    }

    private static final int DEFAULT_WIDTH = 240;
    private static final int DEFAULT_HEIGHT = 320;

    public static IFpsCounter iFpsCounter;
    public static boolean showFps;

    private static List<?> shaderConfigs = Collections.emptyList();
    private static boolean linearFilter;

    /** The view the game is shown in; null until getDisplayableView() first builds it. */
    public SurfaceView innerView;

    private boolean customDrawRect;
    private int customLeft;
    private int customTop;
    private int customRight;
    private int customBottom;
    private int viewWidth;
    private int viewHeight;

    protected Canvas() {
    }

    public int getWidth() {
        return DEFAULT_WIDTH;
    }

    public int getHeight() {
        return DEFAULT_HEIGHT;
    }

    protected abstract void paint(Graphics g);

    protected void showNotify() {
    }

    protected void hideNotify() {
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    public static void setShowFps(boolean show) {
        showFps = show;
    }

    public void showHideFps() {
        setShowFps(!showFps);
    }

    /**
     * Keeps the shader list and filter the host picked; this engine draws no frames with them.
     */
    public static synchronized void updateShaderConfigs(List<?> configs, boolean linear) {
        shaderConfigs = configs != null ? configs : Collections.emptyList();
        linearFilter = linear;
    }

    public void postKeyPressed(int keyCode) {
        keyPressed(keyCode);
    }

    public void postKeyReleased(int keyCode) {
        keyReleased(keyCode);
    }

    /**
     * Only the first pointer (id 0) is passed on, as J2ME has a single pointer. x and y are view
     * pixels; they are converted to game pixels through the current drawing area. The event
     * itself is not read.
     */
    public void processPointerEvent(MotionEvent event, int action, int pointerId, float x, float y) {
        if (pointerId != 0) {
            return;
        }
        int[] area = drawArea();
        int areaWidth = area[2] - area[0];
        int areaHeight = area[3] - area[1];
        if (areaWidth <= 0 || areaHeight <= 0) {
            return;
        }
        int gameX = Math.round((x - area[0]) * getWidth() / areaWidth);
        int gameY = Math.round((y - area[1]) * getHeight() / areaHeight);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerPressed(gameX, gameY);
                break;
            case MotionEvent.ACTION_MOVE:
                pointerDragged(gameX, gameY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                pointerReleased(gameX, gameY);
                break;
            default:
                break;
        }
    }

    /**
     * true: the rect from updateCustomDrawRect is used; false: the default centred area.
     */
    public void setCustomDrawRect(boolean custom) {
        customDrawRect = custom;
    }

    public void updateCustomDrawRect(int left, int top, int right, int bottom) {
        customLeft = left;
        customTop = top;
        customRight = right;
        customBottom = bottom;
    }

    /**
     * The area the game is drawn in, in view pixels.
     */
    public Rect GetCurrentScreenRect() {
        int[] area = drawArea();
        return new Rect(area[0], area[1], area[2], area[3]);
    }

    /**
     * Game width divided by game height, or 0 when the height is not positive.
     */
    public float GetGameAspectRatio() {
        int height = getHeight();
        if (height <= 0) {
            return 0f;
        }
        return (float) getWidth() / height;
    }

    /**
     * Reads the view's size again after the screen changed (rotation, resize). The default drawing
     * area also reads it each time it is worked out; the last size read is kept while there is no
     * view.
     */
    public void notifySizeChange() {
        if (innerView != null) {
            viewWidth = innerView.getWidth();
            viewHeight = innerView.getHeight();
        }
    }

    /**
     * A bitmap of the game's size with paint() drawn into it, or null when the size is not
     * positive.
     */
    public Bitmap getScreenShot() {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        paint(new Graphics(new android.graphics.Canvas(bitmap)));
        return bitmap;
    }

    @Override
    View createDisplayableView() {
        innerView = Views.newSurface();
        return Views.asView(innerView);
    }

    /**
     * left, top, right, bottom of the drawing area in view pixels.
     */
    private int[] drawArea() {
        if (customDrawRect) {
            return new int[]{customLeft, customTop, customRight, customBottom};
        }
        notifySizeChange();
        int gameWidth = getWidth();
        int gameHeight = getHeight();
        if (viewWidth <= 0 || viewHeight <= 0 || gameWidth <= 0 || gameHeight <= 0) {
            return new int[]{0, 0, Math.max(gameWidth, 0), Math.max(gameHeight, 0)};
        }
        int width = viewWidth;
        int height = (int) ((long) viewWidth * gameHeight / gameWidth);
        if (height > viewHeight) {
            height = viewHeight;
            width = (int) ((long) viewHeight * gameWidth / gameHeight);
        }
        int left = (viewWidth - width) / 2;
        int top = (viewHeight - height) / 2;
        return new int[]{left, top, left + width, top + height};
    }
}

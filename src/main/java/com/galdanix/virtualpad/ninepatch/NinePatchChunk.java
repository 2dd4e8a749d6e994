package com.galdanix.virtualpad.ninepatch;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Nine-patch description of a plain bitmap (one without the 1 px marker border of a .9.png).
 * {@link #toBytes()} gives the chunk that android.graphics.NinePatch takes: the Res_png_9patch
 * layout in native byte order, a 32-byte header followed by the x divs, the y divs and one colour
 * per region.
 */
public class NinePatchChunk {

    /**
     * Colour of a region that is not a single solid colour, so it is drawn from the bitmap.
     */
    private static final int NO_COLOR = 0x00000001;

    private static final int HEADER_SIZE = 32;

    /**
     * Stretchable spans along x as start/end pairs, in bitmap pixels (end exclusive).
     */
    private final int[] xDivs;
    /**
     * Stretchable spans along y as start/end pairs, in bitmap pixels (end exclusive).
     */
    private final int[] yDivs;
    /**
     * Content padding left, top, right, bottom, in bitmap pixels (none: the key text is placed by
     * its caller).
     */
    private final int[] padding = new int[4];
    /**
     * One colour per region, (xDivs.length + 1) * (yDivs.length + 1) regions in row order.
     */
    private final int[] colors;

    private NinePatchChunk(int[] xDivs, int[] yDivs) {
        this.xDivs = xDivs;
        this.yDivs = yDivs;
        this.colors = new int[(xDivs.length + 1) * (yDivs.length + 1)];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = NO_COLOR;
        }
    }

    /**
     * Chunk whose only stretchable part is the middle pixel column and row, so the four corners
     * and edges keep their size: a 9 x 9 bitmap stretches column 4 and row 4. A bitmap of width
     * or height 1 stretches that single pixel.
     */
    public static NinePatchChunk createChunkFromRawBitmapCenter(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int centerX = Math.max(0, (width - 1) / 2);
        int centerY = Math.max(0, (height - 1) / 2);
        return new NinePatchChunk(new int[]{centerX, centerX + 1}, new int[]{centerY, centerY + 1});
    }

    /**
     * Serialises the chunk. The first byte is non-zero so the framework reads it as a serialised
     * chunk; the three offset fields stay 0 because the data follows the header directly.
     */
    public byte[] toBytes() {
        int size = HEADER_SIZE + (xDivs.length + yDivs.length + colors.length) * 4;
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        buffer.put((byte) 1);
        buffer.put((byte) xDivs.length);
        buffer.put((byte) yDivs.length);
        buffer.put((byte) colors.length);
        // xDivsOffset, yDivsOffset
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(padding[0]);
        buffer.putInt(padding[2]);
        buffer.putInt(padding[1]);
        buffer.putInt(padding[3]);
        // colorsOffset
        buffer.putInt(0);
        for (int x : xDivs) {
            buffer.putInt(x);
        }
        for (int y : yDivs) {
            buffer.putInt(y);
        }
        for (int color : colors) {
            buffer.putInt(color);
        }
        return buffer.array();
    }
}

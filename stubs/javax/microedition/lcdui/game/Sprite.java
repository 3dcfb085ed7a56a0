package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for MicroEmulator 2.0.4's Sprite, which the build puts ahead of MicroEmulator's jar.
 * Its pixel-level collidesWith finds a frame's column in the sheet from the sheet's row count
 * instead of its column count, so on the game's 3x5 sheets it reads outside the image and throws.
 * Only what cnv calls is here: frames cut from one sheet, a frame sequence, a reference pixel,
 * TRANS_NONE and TRANS_MIRROR, pixel-level collision and painting. Position and size are Layer's.
 */
public class Sprite extends Layer {

    public static final int TRANS_NONE = 0;
    public static final int TRANS_MIRROR = 2;

    private Image img;
    private int cols;
    private int[] sequence;
    private int frame;
    private int refX;
    private int transform = TRANS_NONE;

    /**
     * Cuts the sheet into frames of the given size, numbered left to right, then top to bottom. The
     * sequence starts as every frame in that order.
     */
    public Sprite(Image image, int frameWidth, int frameHeight) {
        super(0, 0, frameWidth, frameHeight, true);
        img = image;
        cols = image.getWidth() / frameWidth;
        sequence = new int[cols * (image.getHeight() / frameHeight)];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
    }

    public void setFrameSequence(int[] seq) {
        sequence = seq;
        frame = 0;
    }

    public void nextFrame() {
        frame = (frame + 1) % sequence.length;
    }

    /**
     * Sets the reference pixel in the frame's own, untransformed coordinates. The sprite does not
     * move. Mirroring moves it sideways only, so y is not kept.
     */
    public void defineReferencePixel(int x, int y) {
        // y is ignored in this stub, whereas MIDP's Sprite keeps both coordinates of the reference
        // pixel.
        refX = x;
    }

    /**
     * Mirrors the sprite or puts it back, moving it so that the reference pixel stays where it is
     * on screen. A mirrored frame shows its column x at width - 1 - x.
     */
    public void setTransform(int t) {
        int screenRef = getX() + refColumn();
        // Only TRANS_MIRROR moves the sprite here. MIDP's Sprite also handles the rotations, which
        // swap width and height.
        transform = t;
        setPosition(screenRef - refColumn(), getY());
    }

    private int refColumn() {
        return transform == TRANS_MIRROR ? getWidth() - 1 - refX : refX;
    }

    /**
     * True where both sprites are visible and their frames overlap; at pixel level, only where a
     * pixel of this frame and the pixel of the other's under it, each as drawn, are both not
     * transparent.
     */
    public final boolean collidesWith(Sprite s, boolean pixelLevel) {
        int left = Math.max(getX(), s.getX());
        int top = Math.max(getY(), s.getY());
        int right = Math.min(getX() + getWidth(), s.getX() + s.getWidth());
        int bottom = Math.min(getY() + getHeight(), s.getY() + s.getHeight());
        if (!isVisible() || !s.isVisible() || left >= right || top >= bottom) {
            return false;
        }
        if (!pixelLevel) {
            return true;
        }
        int[] mine = pixels(left, top, right - left, bottom - top);
        int[] theirs = s.pixels(left, top, right - left, bottom - top);
        for (int i = 0; i < mine.length; i++) {
            if ((mine[i] >>> 24) != 0 && (theirs[i] >>> 24) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The current frame's ARGB pixels, as drawn, under the screen area w x h at (x, y), which
     * lies inside the sprite.
     */
    private int[] pixels(int x, int y, int w, int h) {
        int[] frameRgb = new int[getWidth() * getHeight()];
        int f = sequence[frame];
        img.getRGB(frameRgb, 0, getWidth(), (f % cols) * getWidth(), (f / cols) * getHeight(),
                getWidth(), getHeight());
        int[] area = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int fx = x - getX() + col;
                if (transform == TRANS_MIRROR) {
                    fx = getWidth() - 1 - fx;
                }
                area[row * w + col] = frameRgb[(y - getY() + row) * getWidth() + fx];
            }
        }
        return area;
    }

    public final void paint(Graphics g) {
        if (isVisible()) {
            int f = sequence[frame];
            g.drawRegion(img, (f % cols) * getWidth(), (f / cols) * getHeight(), getWidth(),
                    getHeight(), transform, getX(), getY(), Graphics.TOP | Graphics.LEFT);
        }
    }
}

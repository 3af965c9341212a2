/*
 * Loads a sprite sheet and its per-state frame lists from one binary resource, and draws a single
 * cell of that sheet with its bottom centre on an actor's feet, flipped to match facing. load runs
 * once per actor kind, and every actor of that kind shares the result. draw takes a frame picture
 * number, which Actor takes from the frames table. After dispose, draw does nothing.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Animation {
    /**
     * frames[state][i] packs the frame picture in its low 10 bits and the ticks it shows above
     * them, as Actor.setState and Actor.advanceFrame read it.
     */
    public short[][] frames;
    public Image image;
    public int frameWidth;
    public int frameHeight;

    /**
     * Reads a sprite set: the image's resource name (UTF), the frame width and height as shorts, a
     * state count as a short, then per state a frame count as a short and that many frame entries.
     * Frame picture n is cell n of the image, counted row by row.
     */
    public static Animation load(String name) throws Exception {
        // A missing resource makes load throw rather than return an Animation with no image or
        // frames.
        DataInputStream stream = new DataInputStream(Animation.class.getResourceAsStream(name));
        Animation anim = new Animation();
        try {
            anim.image = Image.createImage(stream.readUTF());
            anim.frameWidth = stream.readShort();
            anim.frameHeight = stream.readShort();
            // The state count sizes the outer array, and each state's row is sized by its own
            // count, so states may hold different numbers of frames.
            anim.frames = new short[stream.readShort()][];
            for (int i = 0; i < anim.frames.length; i++) {
                anim.frames[i] = new short[stream.readShort()];
                for (int j = 0; j < anim.frames[i].length; j++)
                    anim.frames[i][j] = stream.readShort();
            }
        } finally {
            stream.close();
        }
        return anim;
    }

    /**
     * (x, y) is the actor's feet, the bottom centre of the frame. facingLeft flips the picture
     * across and mirrored turns it upside down.
     */
    public void draw(Graphics g, int x, int y, boolean facingLeft, boolean mirrored, int frameId) {
        if (image == null)
            return;
        // Example: a 64-pixel-wide image with 16-pixel frames has 4 columns, so frameId 6 is
        // column 2 of row 1, cut from (32, frameHeight).
        int columns = image.getWidth() / frameWidth;
        int transform = Sprite.TRANS_NONE;
        // A horizontal mirror combined with an upside-down flip is a 180-degree turn.
        // TRANS_MIRROR_ROT180 alone gives the upside-down-only picture.
        if (facingLeft && mirrored)
            transform = Sprite.TRANS_ROT180;
        else if (facingLeft)
            transform = Sprite.TRANS_MIRROR;
        else if (mirrored)
            transform = Sprite.TRANS_MIRROR_ROT180;
        g.drawRegion(image, frameId % columns * frameWidth, frameId / columns * frameHeight, frameWidth,
                frameHeight, transform, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Actors of one kind share one Animation, so this may be called more than once.
     */
    public void dispose() {
        // The image is shared, so clearing it here stops draw for every actor of the kind at once.
        image = null;
    }
}

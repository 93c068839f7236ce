/*
 * Static drawing helpers and shared screen state for the game, built on the MIDP lcdui API and the
 * Nokia DirectGraphics extension. Images are named in one table and loaded lazily into a parallel
 * cache by index, so callers refer to pictures only by position. Text screens are read from a
 * resource into a fixed line buffer by loadLines and then painted a page at a time by drawLines,
 * which scrolls using GameCanvas.scrollOffset. Every text helper funnels into drawOutlinedString,
 * which gives text a coloured outline with a yellow face, and drawSoftKeyLabel records the size of
 * the label it last drew.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    /**
     * Screen size in pixels, used to centre lines and to place soft key labels at the right and
     * bottom edges; it must be set before any of those draws.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static final String[] fruitNames = {"苹果", "西瓜", "猕猴桃", "葡萄",
                                             "香蕉", "橙子", "桃子", "草莓"};

    /**
     * Position in this table is the image index used by loadImage, releaseImage and images; each
     * name is fetched as "/" + name + ".png".
     */
    private static String[] imageNames = new String[]{"logo",

                                          "menuBackground",

                                          "start1",
                                          "continue1",
                                          "set1",
                                          "help1",
                                          "rank1",
                                          "about1",
                                          "exit1",

                                          "start2",
                                          "continue2",
                                          "set2",
                                          "help2",
                                          "rank2",
                                          "about2",
                                          "exit2",

                                          "menu_box1",
                                          "menu_box2",
                                          "menu_box3",

                                          "frame",
                                          "fruit1",
                                          "fruit2",
                                          "fruit3",
                                          "fruit4",
                                          "fruit5",
                                          "fruit6",
                                          "fruit7",
                                          "fruit8",

                                          "clear1",
                                          "clear2",
                                          "clear3",
                                          "clear4",
                                          "clear5",
                                          "clear6",

                                          "mouse1",
                                          "mouse2",
                                          "mouse3",
                                          "mouse4",
                                          "mouse5",
                                          "mouse6",

                                          //time
                                          "time",


                                          // game background
                                          "gameBackground",
                                          "spirit1",
                                          "spirit2",
                                          "spirit3",

                                          "spiritSmall",
                                          "spiritSmall2",
                                          "refresh",
                                          "spirit",
                                          "nextLevel",
                                          "pass",
                                          "gameover",

                                          "pauseContinue1",
                                          "pauseContinue2",
                                          "newStart1",
                                          "newStart2",
                                          "mainMenu1",
                                          "mainMenu2",

                                          "normalMode1",
                                          "challengeMode1",
                                          "normalMode2",
                                          "challengeMode2"

                                          };

    /**
     * Cache parallel to imageNames, where a null slot means the picture is not loaded.
     */
    protected static Image[] images = new Image[imageNames.length];
    /**
     * Holds at most 100 lines, so a resource read by loadLines must not declare more.
     */
    private static String[] lines = new String[100];
    protected static int lineCount;
    /**
     * Rows shown on one page, which is lineCount capped at 15.
     */
    private static int visibleCount;
    /**
     * Width and height of the label last drawn by drawSoftKeyLabel, kept for callers that need its
     * bounds.
     */
    static int lastTextWidth;
    static int lastTextHeight;

    /**
     * Loads only when the slot is empty, so repeated calls reuse the cached image; if creation
     * fails the slot stays null and a later call tries again.
     */
    protected final static void loadImage(int imageIndex) {
        if (images[imageIndex] == null) {
            try {
                images[imageIndex] = Image.createImage("/" + imageNames[imageIndex] + ".png");
            }
            catch (Exception e) {}
        }
    }

    /**
     * Dropping the reference lets the image be garbage collected; a later loadImage reads it from
     * the resource again.
     */
    protected final static void releaseImage(int imageIndex) {
        if (images[imageIndex] != null) {
            images[imageIndex] = null;
        }
    }

    /**
     * Draws four copies in textColor shifted one pixel left, up, right and down, then yellow on
     * top, so x=10, y=5 paints at (9,5), (10,4), (11,5) and (10,6) before (10,5); anchor 20 is
     * TOP|LEFT.
     */
    protected final static void drawOutlinedString(Graphics g, String str,
                                          int x, int y, int textColor) {
        g.setColor(textColor);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(str, x-1, y, 20);
        g.drawString(str, x, y-1, 20);
        g.drawString(str, x+1, y, 20);
        g.drawString(str, x, y+1, 20);
        g.setColor(255, 255, 0);
        g.drawString(str, x, y, 20);
    }

    /**
     * Clears the old lines and resets scrolling to the top before reading, so a failed read leaves
     * a blank page rather than stale text.
     */
    protected final static void loadLines(String resName) {
        for (int i = 0; i < lines.length; i++) {
            lines[i] = null;
        }

        GameCanvas.scrollOffset = 0;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(GraphicsUtil.class.
                                       getResourceAsStream(resName));

            // The resource starts with a big-endian short count, followed by that many modified
            // UTF-8 strings.
            lineCount = dis.readShort();
            for (int i = 0; i < lineCount; i++) {
                lines[i] = dis.readUTF();
            }
            dis.close();
        }
        catch (Exception e) {}
    }

    protected final static void drawLines(Graphics g, int strCenterMaxLineCount)
    {
        // Caps the page at 15 rows; the caller must keep scrollOffset + visibleCount within
        // lineCount so no null line is drawn.
        if (lineCount <= 15)
        {
            visibleCount = lineCount;
        }
        else
        {
            visibleCount = 15;
        }
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (int i = GameCanvas.scrollOffset;
             i < visibleCount + GameCanvas.scrollOffset; i++)
        {
            // Lines with an index below strCenterMaxLineCount are centred, so with screenWidth 176
            // and a 60-pixel line x = 116 >> 1 = 58; all other lines sit at x = 3.
            int strposx = (i < strCenterMaxLineCount)
                          ? (GraphicsUtil.screenWidth - f.stringWidth(lines[i])) >> 1 : 3;
            // Rows are 20 pixels apart, measured from the first visible line, so a 15-row page
            // spans 300 pixels.
            GraphicsUtil.drawOutlinedString(g, lines[i], strposx, (i -
                GameCanvas.scrollOffset) * 20, 0xff00ff);
        }

    }

    // origin_pos 0 draws the text at the left edge, 1 aligns it to the right edge
    protected final static void drawSoftKeyLabel(Graphics g, String text, int origin_pos)
    {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        Font f = g.getFont();
        int str_pos_x;

        // With origin_pos 0 the product is 0, so x = 0; with 1 and a 40-pixel label on a 176-pixel
        // screen, x = 136, so the text ends at the right edge.
        str_pos_x = Math.abs((GraphicsUtil.screenWidth - f.stringWidth(text)) *
                             origin_pos);

        // The y value sets the label's top one font height above the bottom edge, so the label
        // sits on the bottom row.
        GraphicsUtil.drawOutlinedString(g, text, str_pos_x,
                                        GraphicsUtil.screenHeight -
                                        f.getHeight(),
                                        0xff00ff);
        lastTextWidth = f.stringWidth(text);
        lastTextHeight = f.getHeight();

    }


    // fills the rectangle whose top left corner is at x, y
    public static final void fillRect( Graphics g,
                                      int x, int y, int width, int height, int color)
    {
        // Corners (x,y), (x+width,y), (x+width,y+height), (x,y+height); DirectGraphics takes an
        // ARGB color, so its high byte sets the alpha.
        int[] x_pos = {x, x + width, x + width, x};
        int[] y_pos = {y, y, y + height, y + height};

        // Four points are read from index 0 of each array, and fillPolygon applies the ARGB
        // value's alpha byte.
        DirectUtils.getDirectGraphics(g).fillPolygon(x_pos, 0,
            y_pos, 0, 4, color);
    }


}

/*
 * Loads a bitmap font from a stream and draws text with it: a list of glyph rectangles, line
 * settings, a table of character codes (each mapped to one or more glyph layers) and one image
 * that holds every glyph. Each palette variation makes another copy of that image, and setStyle
 * picks which copy drawing uses. A glyph is drawn by clipping to its rectangle and drawing the
 * whole image shifted, so only that glyph shows. wrapText breaks text into {first, last, width}
 * lines, and drawTextBox, drawScrollText and drawWrappedText pass those lines to drawSegment.
 * Measuring uses the width of layer 0, while drawing advances by the widest layer.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Distance from a line's top to the drawing y: TOP anchors add it, so y then acts as the glyph
     * reference line; together with lineGap it is the step between wrapped lines.
     */
    public int lineHeight;

    /**
     * Extra advance added after each character; it is read with readByte, so it can be negative
     * and tighten the text.
     */
    public int charSpacing;

    /**
     * Extra vertical space between wrapped lines; drawText subtracts it from y for BOTTOM anchors.
     */
    public int lineGap;

    /**
     * Advance for ' '. drawChar uses it without a lookup, and charWidth falls back to it when ' '
     * has no glyph entry.
     */
    private int spaceWidth;

    private int metricCount;

    private int charCount;

    /**
     * Index into pages that drawGlyph draws from; only setStyle changes it after loading.
     */
    private int currentPage;

    /**
     * One row per glyph rectangle: [0],[1] source x,y in the page image, [2],[3] width and height,
     * [4],[5] signed offsets subtracted from the draw position.
     */
    private short[][] glyphMetrics;

    /**
     * Must be in ascending order, because findGlyphIndex does a binary search over it.
     */
    private char[] charCodes;

    /**
     * For each entry of charCodes, the glyphMetrics rows drawn on top of each other at the same
     * spot; row [0] also gives the measured width.
     */
    private byte[][] glyphIndexes;

    /**
     * Page 0 is the image as loaded; page i is that image after variations 1 to i have been
     * applied.
     */
    private Image[] pages;

    /**
     * Reads in order: a version byte, the metric count and six bytes per metric, the line
     * settings, the character table, and then the image bytes up to the end of the stream. Any
     * exception closes the stream and ends construction early, so fields not yet read stay unset.
     */
    public BitmapFont(DataInputStream dis, int[][] variations) {
        try {
            int version = dis.readByte();
            int i = 0;
            int j = 0;
            int layerCount = 0;
            metricCount = dis.readUnsignedByte();
            glyphMetrics = new short[metricCount][6];

            for (i = 0; i < metricCount; i++) {
                glyphMetrics[i][0] = (short) dis.readUnsignedByte();
                glyphMetrics[i][1] = (short) dis.readUnsignedByte();
                glyphMetrics[i][2] = (short) dis.readUnsignedByte();
                glyphMetrics[i][3] = (short) dis.readUnsignedByte();
                glyphMetrics[i][4] = (short) dis.readByte();
                glyphMetrics[i][5] = (short) dis.readByte();
            }

            lineHeight = dis.readUnsignedByte();
            charSpacing = dis.readByte();
            lineGap = dis.readUnsignedByte();
            spaceWidth = dis.readUnsignedByte();
            charCount = dis.readUnsignedByte();
            charCodes = new char[charCount];
            glyphIndexes = new byte[charCount][];
            for (i = 0; i < charCount; i++) {
                // Each character entry is a two-byte code, a layer count, and that many glyph row
                // indexes.
                charCodes[i] = dis.readChar();
                layerCount = dis.readUnsignedByte();
                glyphIndexes[i] = new byte[layerCount];
                for (j = 0; j < layerCount; j++) {
                    glyphIndexes[i][j] = (byte) dis.readUnsignedByte();
                }
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] data = new byte[128];
            // Everything after the character table is image data; it is copied in 128-byte chunks
            // until read returns -1.
            int rc = dis.read(data);
            while (rc != -1) {
                baos.write(data, 0, rc);
                rc = dis.read(data);
            }

            data = baos.toByteArray();
            // One page for the plain image, plus one for each variation row.
            pages = new Image[(variations == null ? 1 : variations.length + 1)];

            pages[0] = Image.createImage(data, 0, data.length);
            // each variation patches the palette on top of the previous one
            for (i = 1; i < pages.length; i++) {
                GameUtils.patchPalette(data, variations[i - 1]);
                pages[i] = Image.createImage(data, 0, data.length);
            }

            currentPage = 0;

            baos.close();
            baos = null;
            dis.close();
            dis = null;
        } catch (Exception ex) {
            try {
                dis.close();
            } catch (Exception closing) {
            }
            return;
        }
    }

    /**
     * A page at or above pages.length is ignored and the current page is kept; for example, with
     * two variations pages.length is 3, so setStyle(3) does nothing.
     */
    public final void setStyle(int page) {
        if (page < pages.length) {
            currentPage = page;
        }
    }

    /**
     * Scans once and adds up lineLength. A space after a non-space records a break just before it;
     * a newline or the last character forces a break. When the width reaches maxWidth or a break
     * is forced, a line ending at the last recorded break is added.
     */
    public final short[][] wrapText(char[] text, int maxWidth) {
        Vector lines = new Vector();

        int strIndex = 0;

        int lineStartIndex = 0;

        int wordStart = 0;

        int lineBreakIndex = 0;

        int lineBreakWidth = 0;

        // Stays true until the first non-space of a line, so leading spaces never become a line's
        // start.
        boolean waitNonspace = true;

        char strC;

        // state of the previous character: 'C' char, 'S' space, 'N' line end
        int last = '0';

        int lineLength = 0;

        while (strIndex < text.length) {
            switch (strC = text[strIndex]) {
                case '\n': {
                    last = 'N';
                    lineBreakIndex = strIndex - 1;
                    // The recorded width leaves out the spacing after the line's last character.
                    lineBreakWidth = lineLength - charSpacing;
                }
                break;
                case ' ': {
                    if (last == 'C') {
                        lineBreakIndex = strIndex - 1;
                        lineBreakWidth = lineLength - charSpacing;
                    }
                    last = 'S';
                    lineLength += this.spaceWidth + charSpacing;
                }
                break;
                default: {
                    if (waitNonspace) {
                        lineStartIndex = strIndex;
                        waitNonspace = false;
                    }

                    if (last != 'S') {
                        if (last == 'N') {
                            wordStart = strIndex;
                        }
                    } else {
                        wordStart = strIndex;
                    }

                    last = 'C';
                    lineLength += charWidth(strC) + charSpacing;
                }
                break;
            }

            // Example: for "ab cd" with 5-px glyphs, spacing 1 and space width 3, the length
            // reaches 28 at 'd'. Dropping the last spacing gives 27, so the line added is {0, 4,
            // 27}.
            if (strIndex == text.length - 1) {
                lineLength = lineLength - charSpacing;
                lineBreakIndex = strIndex;
                lineBreakWidth = lineLength;
                last = 'N';
            }

            if ((lineLength >= maxWidth) || (last == 'N')) {
                short[] m = new short[3];

                // A line that never got a non-space character is added as {0, 0, 0}; the drawing
                // methods skip it because its width is 0.
                if (!waitNonspace) {
                    m[0] = (short) lineStartIndex;
                    m[1] = (short) lineBreakIndex;
                    m[2] = (short) lineBreakWidth;
                }

                lines.addElement(m);

                // If the current word began at or before the break, it ends on this line and the
                // next line waits for a non-space; otherwise the unfinished word carries over as
                // the start of the next line.
                if (wordStart <= lineBreakIndex) {
                    waitNonspace = true;
                } else {
                    lineStartIndex = wordStart;
                    int strLength = (wordStart - lineBreakIndex) * this.spaceWidth - 2;
                    lineLength = lineLength - strLength;
                }

                // Removes the width just added plus one spacing, so lineLength keeps only the text
                // carried to the next line.
                lineLength = lineLength - (lineBreakWidth + charSpacing);
            }

            strIndex++;
        }

        short[][] ret = new short[lines.size()][];
        int i = 0;

        Enumeration e = lines.elements();

        for (i = 0; i < ret.length; i++) {
            ret[i] = (short[]) e.nextElement();
        }

        return ret;
    }

    /**
     * Uses the width of layer 0. A missing ' ' counts as spaceWidth; any other missing character
     * counts as 0 and prints a message.
     */
    private int charWidth(char charCode) {
        short[] metrics = findMetrics(charCode, 0);
        if (metrics == null) {
            if (charCode == ' ') {
                return spaceWidth;
            }
            System.out.println("Character " + charCode + " not found");

            return 0;
        } else {
            return metrics[2];
        }
    }

    /**
     * Returns the metrics row of the given layer, or null when the character is not in the table.
     */
    private short[] findMetrics(char charCode, int layer) {
        int charIndex = findGlyphIndex(charCode, 0, charCodes.length - 1);
        if (charIndex == -1) {
            return null;
        } else {
            return glyphMetrics[glyphIndexes[charIndex][layer]];
        }
    }

    /**
     * Recursive binary search over charCodes[index1..index2], both ends included; an empty range
     * returns -1.
     */
    private int findGlyphIndex(char charCode, int index1, int index2) {
        if (index2 < index1) {
            return -1;
        } else {
            int index = (index1 + index2) / 2;
            if (charCodes[index] == charCode) {
                return index;
            } else if (charCode < charCodes[index]) {
                return findGlyphIndex(charCode, index1, index - 1);
            } else {
                return findGlyphIndex(charCode, index + 1, index2);
            }
        }
    }

    /**
     * Layers are drawn in order at the same point, so later layers paint over earlier ones. The
     * advance is the widest layer; unknown characters draw nothing and advance 0.
     */
    private int drawChar(Graphics g, char charCode, int x, int y) {
        if (charCode == ' ') {
            return spaceWidth;
        }

        int charIndex = findGlyphIndex(charCode, 0, charCodes.length - 1);
        if (charIndex == -1) {
            return 0;
        }

        byte[] layers = glyphIndexes[charIndex];
        short[] metric = glyphMetrics[layers[0]];
        int width = drawGlyph(g, metric, x, y);
        for (int i = 1; i < layers.length; i++) {
            metric = glyphMetrics[layers[i]];
            width = Math.max(width, drawGlyph(g, metric, x, y));
        }
        return width;
    }

    /**
     * n characters give n widths plus n-1 spacings; for example, three 5-px glyphs with spacing 1
     * measure 17.
     */
    public final int measureText(char[] str) {
        if (str.length < 1) {
            return 0;
        }
        int len = charWidth(str[0]);
        for (int i = 1; i < str.length; i++) {
            len += charWidth(str[i]) + charSpacing;
        }
        return len;
    }

    /**
     * Clips to the glyph's destination (x minus offset [4], y minus offset [5]) and draws the
     * whole page shifted back by the glyph's source position. The caller's clip is replaced and
     * left as the glyph rectangle.
     */
    private int drawGlyph(Graphics g, short[] metric, int x, int y) {
        int sx = x - metric[4];
        int sy = y - metric[5];
        g.setClip(sx, sy, metric[2], metric[3]);
        g.drawImage(pages[currentPage], sx - metric[0], sy - metric[1], Graphics.TOP | Graphics.LEFT);

        return metric[2];
    }

    public final int drawTextWidth(Graphics g, char[] str, int x, int y, int anchor, int width) {
        if (measureText(str) > width) {
            StringBuffer b = new StringBuffer(str.length);
            for (int i = 0; i < str.length; i++) {
                // The budget counts glyph widths only. Example: with width 40, 'W' 8 px wide and
                // 5-px characters, the limit is 16; four characters fit (35, 30, 25, 20 left),
                // then 20-5=15 stops it and '.' is added.
                if (width - charWidth(str[i]) <= 2 * charWidth('W')) {
                    b.append('.');
                    break;
                }
                width -= charWidth(str[i]);
                b.append(str[i]);
            }

            return drawText(g, b.toString().toCharArray(), x, y, anchor);
        }

        return drawText(g, str, x, y, anchor);
    }

    /**
     * Vertical anchors move y before drawing: TOP down by lineHeight, BOTTOM up by lineGap,
     * VCENTER down by half a lineHeight. RIGHT and HCENTER measure first and move x left.
     */
    public final int drawText(Graphics g, char[] str, int x, int y, int anchor) {
        if ((anchor & Graphics.TOP) != 0) {
            y += lineHeight;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineGap;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y += lineHeight / 2;
        }

        int len = 0;
        if ((anchor & Graphics.RIGHT) != 0) {
            len = measureText(str);
            x -= len;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            len = measureText(str);
            x -= len / 2;
        }

        // Left-anchored text measures while drawing, so the returned width includes the spacing
        // after the last character. RIGHT and HCENTER return measureText instead.
        if (len == 0) {
            for (int i = 0; i < str.length; i++) {
                len += drawChar(g, str[i], x + len, y) + charSpacing;
            }
        } else {
            for (int i = 0; i < str.length; i++) {
                x += drawChar(g, str[i], x, y) + charSpacing;
            }
        }

        return len;
    }

    /**
     * Wraps to w and draws as many lines from the first as fit in h; the lines are returned so the
     * caller can page through them with drawWrappedText.
     */
    public final short[][] drawTextBox(Graphics g, char[] str, int x, int y, int w, int h, int anchor) {
        short[][] lines = wrapText(str, w);

        layoutLines(g, str, x, y, w, h, anchor, lines);

        return lines;
    }

    private short[][] layoutLines(Graphics g, char[] str, int x, int y, int w, int h, int anchor, short[][] lines) {
        // Example: lineHeight 10, lineGap 2, h 40 give 3 rows and a totalHeight of 36; a single
        // row counts only lineHeight.
        int visibleLines = h / (lineHeight + lineGap);

        if (visibleLines < 1) {
            visibleLines = 1;
        }

        if (lines.length < visibleLines) {
            visibleLines = lines.length;
        }

        int totalHeight = visibleLines == 1 ? visibleLines * lineHeight : visibleLines * (lineGap + lineHeight);

        int lineY = 0;

        if ((anchor & Graphics.BOTTOM) != 0) {
            lineY = y - totalHeight;
        } else {
            if ((anchor & Graphics.VCENTER) != 0) {
                // The starting y is the first line's reference y, so VCENTER adds half the unused
                // height after lineHeight; in the example above that is 2 px.
                lineY = y + lineHeight + (h - totalHeight >> 1);
            } else {
                lineY = y + lineHeight;
            }
        }

        if ((anchor & Graphics.RIGHT) != 0) {
            x += w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x += w / 2;
        }

        // Empty placeholder lines are not drawn but still take up a row.
        for (int i = 0; i < visibleLines; i++) {
            if (lines[i][2] != 0) {
                drawSegment(g, str, x, lineY, anchor, lines[i]);
            }

            lineY += lineGap + lineHeight;
        }

        return lines;
    }

    /**
     * Draws lines startLine to startLine+numLines-1. Here lineY is the top of the block;
     * drawWrappedText adds lineHeight itself.
     */
    public final short[][] drawScrollText(Graphics g, char[] str, int x, int y, int w, int h, int anchor, int startLine, int numLines) {
        short[][] lines = wrapText(str, w);

        int totalHeight = 0;
        // visibleLines only affects vertical placement. drawWrappedText still draws up to numLines
        // lines.
        int visibleLines = h / (lineHeight + lineGap);

        if (numLines < visibleLines) {
            visibleLines = numLines;
        }

        totalHeight = visibleLines == 1 ? visibleLines * lineHeight : visibleLines * (lineGap + lineHeight);

        int lineY = 0;
        if ((anchor & Graphics.BOTTOM) != 0) {
            lineY = y - totalHeight;
        } else {
            if ((anchor & Graphics.VCENTER) != 0) {
                lineY = y + (h - totalHeight >> 1);
            } else {
                lineY = y;
            }
        }

        drawWrappedText(g, str, lines, x, lineY, w, anchor, startLine, numLines);

        return lines;
    }

    /**
     * end is clamped to lines.length. x moves to the box's right edge or centre, and drawSegment
     * then shifts each line by its own stored width.
     */
    public final void drawWrappedText(Graphics g, char[] str, short[][] lines, int x, int y, int w, int anchor, int start, int num) {
        int end = start + num;
        if (end > lines.length) {
            end = lines.length;
        }

        int lineY = y + lineHeight;

        if ((anchor & Graphics.RIGHT) != 0) {
            x += w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x += w / 2;
        }

        for (int i = start; i < end; i++) {
            if (lines[i][2] != 0) {
                drawSegment(g, str, x, lineY, anchor, lines[i]);
            }

            lineY += lineGap + lineHeight;
        }
    }

    /**
     * Draws str[line[0]] through str[line[1]], both included, aligned by the width stored in
     * line[2] rather than by measuring again.
     */
    private void drawSegment(Graphics g, char[] str, int x, int y, int anchor, short[] line) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= line[2];
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= line[2] / 2;
        }

        for (int i = line[0]; i < line[1] + 1; i++) {
            x += drawChar(g, str[i], x, y) + charSpacing;
        }
    }
}

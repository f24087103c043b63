package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    public int width = 0;   // ctor

    public int height = 0;  // ctor

    private int padding = 2;

    private int borderColor = 0x000000; // setter

    private int fillColor = 0xffffff;   // setter

    private BitmapFont font = null; // ctor

    private StringBuffer buffer = null; // ctor

    private long lastKeyTime = 0;

    private int cycleIndex = 0;

    private int lastKey = 0;

    private char[][] keyChars = null;  // setter
    
    public TextRenderer(BitmapFont font, int capacity) {
        this.font = font;
        buffer = new StringBuffer(capacity);
        
        width = (capacity + 1) * (this.font.measureText("?".toCharArray()) + this.font.charSpacing) + padding * 5;
        height = this.font.lineHeight + padding * 4;
        
        // default
        setKeyTable(" 0+()[]", "1.,@!?", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9");
    }

    public final void setKeyTable(String k0, String k1, String k2, String k3, String k4, String k5, String k6, String k7, String k8, String k9) {
        keyChars = new char[10][];
        keyChars[0] = k0.toCharArray();
        keyChars[1] = k1.toCharArray();
        keyChars[2] = k2.toCharArray();
        keyChars[3] = k3.toCharArray();
        keyChars[4] = k4.toCharArray();
        keyChars[5] = k5.toCharArray();
        keyChars[6] = k6.toCharArray();
        keyChars[7] = k7.toCharArray();
        keyChars[8] = k8.toCharArray();
        keyChars[9] = k9.toCharArray();
    }

    public final void setColors(int fillColor, int borderColor) {
        this.fillColor = fillColor;
        this.borderColor = borderColor;
    }

    public final String getText() {
        return buffer.toString();
    }

    public final void pressKey(char key) {
        if ((key >= '0') && (key <= '9')) {
            int num = key - '0';
            if (((System.currentTimeMillis() < (lastKeyTime + 1000)) && (num == lastKey))) {
                cycleIndex = (cycleIndex + 1) % keyChars[num].length;
                buffer.setCharAt(buffer.length() - 1, keyChars[num][cycleIndex]);
            } else if (buffer.length() < buffer.capacity()) {
                lastKey = num;
                cycleIndex = 0;
                buffer.append(keyChars[num][cycleIndex]);
            }
            lastKeyTime = System.currentTimeMillis();
        } else if (((key == '\u0003') || (key == '\u0007')) && (buffer.length() > 0)) {
            // control codes 3 and 7 delete the last character and end the key cycle
            buffer.deleteCharAt(buffer.length() - 1);
            lastKeyTime = 0;
        } else if (key == '\u0004') {
            // control code 4 ends the current key cycle
            lastKeyTime = 0;
        }
    }

    public final void draw(Graphics g, int x, int y) {
        g.setClip(x, y, width + 1, height + 1);

        g.setColor(borderColor);
        g.fillRect(x, y, width, height);

        g.setColor(fillColor);
        g.fillRect(x + padding, y + padding, width - (padding * 2), height - (padding * 2));

        if (((System.currentTimeMillis() / 500) % 2) == 0) {
            g.setColor(borderColor);
            g.fillRect(x + font.measureText(buffer.toString().toCharArray()) + padding * 3, y + padding * 2, padding, height - padding * 4);
        }

        font.drawText(g, buffer.toString().toCharArray(), x + padding * 2, y + padding * 2, Graphics.LEFT | Graphics.TOP);
    }
}

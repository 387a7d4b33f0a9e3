import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet, which is also the bitmap font class: modules (pixel rectangles), frames built
 * from modules, animations built from frames, palettes, and for a font the glyphs and the text
 * layout. The static part holds the wrap buffer, the last measured text size and the pixel buffers.
 *
 * Sheet chunk read by load(data, offset). All values are little-endian, like the packs; u is
 * unsigned, s is signed two's complement.
 *
 *   u16 M                          module count
 *   M x { u16 width, u16 height }
 *   u16 F                          frame count
 *   F x { u8 P                     part count of the frame
 *         P x { u16 module, s16 x, s16 y, u8 flags } }    flags: bit 0 mirror x, bit 1 mirror y
 *   u16 A                          animation count
 *   A x { u8 S                     step count
 *         S x { u16 frame, u16 time, s16 x, s16 y, u8 flags } }
 *                                  time: milliseconds the step shows; x, y: offset of the step;
 *                                  flags as for parts
 *   u8  C                          palette count (may be 0)
 *   u16 N                          colours per palette
 *   C x N x u32 colour             0xAARRGGBB, alpha 0 is transparent
 *   u16 firstChar                  font part; a plain sheet writes six zero bytes:
 *   u16 G                          glyph count: glyph g is module g and stands for char firstChar + g
 *   u8  lineHeight                 text line height in pixels (0: height of module 0)
 *   u8  lineSpacing                default extra pixels between text lines
 *   u8  charSpacing                default extra pixels after each character
 *   u8  hasPixels                  0: no art, frames draw nothing and text uses Graphics.drawChar
 *   if hasPixels is 1, for each module in order: width * height u8 colour indexes, row by row
 *                                  (an index of N or more draws nothing; needs C of 1 or more)
 *
 * Text without glyph pixels is drawn with Graphics.drawChar (small system font) in colour 1 of the
 * current palette (colour 0 when N is 1, white when C is 0), each char advancing by its glyph width.
 *
 * Frame sizes and offsets come from the parts and module sizes, so they hold without pixels.
 * Draw flags: bit 0 mirror x, bit 1 mirror y, 8 puts the right edge of the frame at x, 32 puts its
 * bottom edge at y. A "part" (addPart, setPart, hasPart) is the set of module images of one palette.
 * Glyph widths come from pack "/2" chunk 3 (setGlyphWidths); entry g is the advance of glyph g.
 * The wrap result (measure, segmentBuffer) holds the line count at [0], then for line i the index
 * after its last char at [2i+1] and its width in pixels at [2i+2]. A space or '\n' ends a line and
 * is not drawn.
 */
final class GameData {

    /** Wrap result shared by every font: 1 + 2 * 100 lines. */
    static short[] segmentBuffer = new short[201];
    /** Shared pixel work buffer of the effect code. */
    static int[] pixelBuffer = new int[2048];
    private static int[] outputBuffer;
    private static int textWidth;
    private static int textHeight;
    private static Font systemFont;

    private static byte[] src;
    private static int pos;

    private int[] moduleW;
    private int[] moduleH;
    /** Per frame: module, x, y, flags for each part. */
    private int[][] frames;
    /** Per animation: frame, time, x, y, flags for each step. Animation reads them. */
    int[][] anims;
    private int[][] palettes;
    private int firstChar;
    private int glyphCount;
    private int lineHeight;
    private int defaultSpacing;
    private int defaultCharSpacing;
    private byte[][] pixels;
    private Image[][] images;
    private short[] glyphWidths;

    private int palette;
    private int spacing;
    private int charSpacing;

    GameData() {
    }

    // ------------------------------------------------------------------ loading

    void load(byte[] data, int offset) {
        src = data;
        pos = offset;
        int count = readU16();
        moduleW = new int[count];
        moduleH = new int[count];
        for (int i = 0; i < count; i++) {
            moduleW[i] = readU16();
            moduleH[i] = readU16();
        }
        count = readU16();
        frames = new int[count][];
        for (int i = 0; i < count; i++) {
            int parts = readU8();
            int[] f = frames[i] = new int[parts * 4];
            for (int k = 0; k < f.length; k += 4) {
                f[k] = readU16();
                f[k + 1] = readS16();
                f[k + 2] = readS16();
                f[k + 3] = readU8();
            }
        }
        count = readU16();
        anims = new int[count][];
        for (int i = 0; i < count; i++) {
            int steps = readU8();
            int[] a = anims[i] = new int[steps * 5];
            for (int k = 0; k < a.length; k += 5) {
                a[k] = readU16();
                a[k + 1] = readU16();
                a[k + 2] = readS16();
                a[k + 3] = readS16();
                a[k + 4] = readU8();
            }
        }
        count = readU8();
        int colours = readU16();
        palettes = new int[count][colours];
        for (int i = 0; i < count; i++) {
            for (int k = 0; k < colours; k++) {
                palettes[i][k] = readU16() | readU16() << 16;
            }
        }
        firstChar = readU16();
        glyphCount = readU16();
        lineHeight = readU8();
        spacing = defaultSpacing = readU8();
        charSpacing = defaultCharSpacing = readU8();
        if (readU8() != 0) {
            pixels = new byte[moduleW.length][];
            for (int i = 0; i < moduleW.length; i++) {
                int size = moduleW[i] * moduleH[i];
                pixels[i] = new byte[size];
                System.arraycopy(src, pos, pixels[i], 0, size);
                pos += size;
            }
        }
        src = null;
    }

    private static int readU8() {
        return src[pos++] & 0xFF;
    }

    private static int readU16() {
        return readU8() | readU8() << 8;
    }

    private static int readS16() {
        return (short) readU16();
    }

    /**
     * Builds the images of palette `part` for modules firstModule to lastModule (-1: the last one),
     * with the colours of palette colourPalette (-1: the same palette). Needs the pixel data, which
     * finish() drops.
     */
    void addPart(int part, int firstModule, int lastModule, int colourPalette) {
        if (pixels == null || part < 0 || part >= palettes.length) {
            return;
        }
        int[] colours = palettes[colourPalette < 0 || colourPalette >= palettes.length ? part : colourPalette];
        if (images == null) {
            images = new Image[palettes.length][];
        }
        if (images[part] == null) {
            images[part] = new Image[moduleW.length];
        }
        if (lastModule < 0 || lastModule >= moduleW.length) {
            lastModule = moduleW.length - 1;
        }
        for (int m = firstModule; m <= lastModule; m++) {
            int w = moduleW[m];
            int h = moduleH[m];
            if (w == 0 || h == 0) {
                continue;
            }
            byte[] index = pixels[m];
            int[] rgb = new int[w * h];
            for (int i = 0; i < rgb.length; i++) {
                int c = index[i] & 0xFF;
                rgb[i] = c < colours.length ? colours[c] : 0;
            }
            images[part][m] = Image.createRGBImage(rgb, w, h, true);
        }
    }

    /** Drops the pixel data once the wanted parts are built. */
    void finish() {
        pixels = null;
    }

    void release() {
        pixels = null;
        images = null;
    }

    /** colourPalette -1 drops the images of palette `part`; otherwise rebuilds them from it. */
    void setPart(int part, int colourPalette) {
        if (colourPalette < 0) {
            if (images != null && part >= 0 && part < images.length) {
                images[part] = null;
            }
        } else {
            addPart(part, 0, -1, colourPalette);
        }
    }

    boolean hasPart(int part) {
        return images != null && part >= 0 && part < images.length && images[part] != null;
    }

    // ------------------------------------------------------------------ palettes

    void setStyle(int p) {
        palette = p;
    }

    int getStyle() {
        return palette;
    }

    /** Images of the current palette, built on first use while the pixel data is still there. */
    private Image[] currentImages() {
        if (palettes.length == 0) {
            return null;
        }
        int p = palette >= 0 && palette < palettes.length ? palette : 0;
        if ((images == null || images[p] == null) && pixels != null) {
            addPart(p, 0, -1, -1);
        }
        return images == null ? null : images[p];
    }

    // ------------------------------------------------------------------ frames

    private static int transform(int flags) {
        // drawRegion transforms: 2 mirrors x, 1 mirrors y (mirror + rotate 180), 3 does both.
        switch (flags & 3) {
            case 1:
                return 2;
            case 2:
                return 1;
            case 3:
                return 3;
            default:
                return 0;
        }
    }

    private void drawModule(Graphics g, Image[] set, int m, int x, int y, int flags) {
        if (set == null || m < 0 || m >= set.length || set[m] == null) {
            return;
        }
        g.drawRegion(set[m], 0, 0, moduleW[m], moduleH[m], transform(flags), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Bounds of frame f drawn with `flags` at 0,0 into rect: x, y, width, height. */
    private void frameBounds(int f, int flags, int[] rect) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        if (f >= 0 && f < frames.length) {
            int[] parts = frames[f];
            for (int k = 0; k < parts.length; k += 4) {
                int m = parts[k];
                int w = m < moduleW.length ? moduleW[m] : 0;
                int h = m < moduleH.length ? moduleH[m] : 0;
                int px = (flags & 1) != 0 ? -parts[k + 1] - w : parts[k + 1];
                int py = (flags & 2) != 0 ? -parts[k + 2] - h : parts[k + 2];
                if (k == 0 || px < left) {
                    left = px;
                }
                if (k == 0 || py < top) {
                    top = py;
                }
                if (k == 0 || px + w > right) {
                    right = px + w;
                }
                if (k == 0 || py + h > bottom) {
                    bottom = py + h;
                }
            }
        }
        rect[0] = left;
        rect[1] = top;
        rect[2] = right - left;
        rect[3] = bottom - top;
    }

    private static final int[] bounds = new int[4];

    void drawFrame(Graphics g, int f, int x, int y, int flags) {
        if (f < 0 || f >= frames.length) {
            return;
        }
        if ((flags & 40) != 0) {
            frameBounds(f, flags, bounds);
            if ((flags & 8) != 0) {
                x -= bounds[0] + bounds[2];
            }
            if ((flags & 32) != 0) {
                y -= bounds[1] + bounds[3];
            }
        }
        Image[] set = currentImages();
        if (set == null) {
            return;
        }
        int[] parts = frames[f];
        for (int k = 0; k < parts.length; k += 4) {
            int m = parts[k];
            if (m >= moduleW.length) {
                continue;
            }
            int px = (flags & 1) != 0 ? -parts[k + 1] - moduleW[m] : parts[k + 1];
            int py = (flags & 2) != 0 ? -parts[k + 2] - moduleH[m] : parts[k + 2];
            drawModule(g, set, m, x + px, y + py, parts[k + 3] ^ flags);
        }
    }

    /** Draws step `step` of animation `anim`: its frame at the step offset, with the step flags. */
    boolean hasStep(int anim, int step) {
        return anim >= 0 && anim < anims.length && step >= 0 && step * 5 < anims[anim].length;
    }

    void drawPart(Graphics g, int anim, int step, int x, int y, int flags) {
        if (!hasStep(anim, step)) {
            return;
        }
        int[] a = anims[anim];
        int k = step * 5;
        drawFrame(g, a[k], x + ((flags & 1) != 0 ? -a[k + 2] : a[k + 2]), y + ((flags & 2) != 0 ? -a[k + 3] : a[k + 3]),
                flags ^ (a[k + 4] & 3));
    }

    /** Draws frame f at `percent` of its size; x, y and the anchor flags scale with it. */
    void drawScaled(Graphics g, int f, int x, int y, int flags, int percent) {
        if (percent == 100) {
            drawFrame(g, f, x, y, flags);
            return;
        }
        if (f < 0 || f >= frames.length || percent <= 0) {
            return;
        }
        if ((flags & 40) != 0) {
            frameBounds(f, flags, bounds);
            if ((flags & 8) != 0) {
                x -= (bounds[0] + bounds[2]) * percent / 100;
            }
            if ((flags & 32) != 0) {
                y -= (bounds[1] + bounds[3]) * percent / 100;
            }
        }
        Image[] set = currentImages();
        if (set == null) {
            return;
        }
        int[] parts = frames[f];
        for (int k = 0; k < parts.length; k += 4) {
            int m = parts[k];
            if (m >= set.length || set[m] == null) {
                continue;
            }
            int w = moduleW[m];
            int h = moduleH[m];
            int px = (flags & 1) != 0 ? -parts[k + 1] - w : parts[k + 1];
            int py = (flags & 2) != 0 ? -parts[k + 2] - h : parts[k + 2];
            int sw = w * percent / 100;
            int sh = h * percent / 100;
            if (sw <= 0 || sh <= 0) {
                continue;
            }
            int[] rgb = new int[w * h];
            set[m].getRGB(rgb, 0, w, 0, 0, w, h);
            int mirror = parts[k + 3] ^ flags;
            int[] out = new int[sw * sh];
            for (int j = 0; j < sh; j++) {
                int sy = j * h / sh;
                if ((mirror & 2) != 0) {
                    sy = h - 1 - sy;
                }
                for (int i = 0; i < sw; i++) {
                    int sx = i * w / sw;
                    if ((mirror & 1) != 0) {
                        sx = w - 1 - sx;
                    }
                    out[j * sw + i] = rgb[sy * w + sx];
                }
            }
            g.drawRGB(out, 0, sw, x + px * percent / 100, y + py * percent / 100, sw, sh, true);
        }
    }

    int frameWidth(int f) {
        frameBounds(f, 0, bounds);
        return bounds[2];
    }

    int frameHeight(int f) {
        frameBounds(f, 0, bounds);
        return bounds[3];
    }

    int frameOffsetX(int f) {
        frameBounds(f, 0, bounds);
        return bounds[0];
    }

    int frameOffsetY(int f) {
        frameBounds(f, 0, bounds);
        return bounds[1];
    }

    /** Bounds (x, y, width, height) of step `step` of animation `anim`, step offset included. */
    void getFrameRect(int anim, int step, int[] rect, int flags) {
        if (!hasStep(anim, step)) {
            rect[0] = rect[1] = rect[2] = rect[3] = 0;
            return;
        }
        int[] a = anims[anim];
        int k = step * 5;
        frameBounds(a[k], flags ^ (a[k + 4] & 3), rect);
        rect[0] += (flags & 1) != 0 ? -a[k + 2] : a[k + 2];
        rect[1] += (flags & 2) != 0 ? -a[k + 3] : a[k + 3];
    }

    /** Rectangle (x, y, width, height) of part `part` of the frame of step `step` of `anim`. */
    void getPartRect(int anim, int step, int part, int[] rect, int flags) {
        rect[0] = rect[1] = rect[2] = rect[3] = 0;
        if (!hasStep(anim, step) || anims[anim][step * 5] >= frames.length) {
            return;
        }
        int[] a = anims[anim];
        int k = step * 5;
        int mirror = flags ^ (a[k + 4] & 3);
        int[] parts = frames[a[k]];
        if (part < 0 || part * 4 >= parts.length || parts[part * 4] >= moduleW.length) {
            return;
        }
        int m = parts[part * 4];
        int w = moduleW[m];
        int h = moduleH[m];
        rect[0] = ((mirror & 1) != 0 ? -parts[part * 4 + 1] - w : parts[part * 4 + 1]) + ((flags & 1) != 0 ? -a[k + 2] : a[k + 2]);
        rect[1] = ((mirror & 2) != 0 ? -parts[part * 4 + 2] - h : parts[part * 4 + 2]) + ((flags & 2) != 0 ? -a[k + 3] : a[k + 3]);
        rect[2] = w;
        rect[3] = h;
    }

    int getPointCount(int f) {
        return f >= 0 && f < frames.length ? frames[f].length / 4 : 0;
    }

    int getPointX(int f, int part) {
        return f >= 0 && f < frames.length && part >= 0 && part * 4 < frames[f].length ? frames[f][part * 4 + 1] : 0;
    }

    int getPointY(int f, int part) {
        return f >= 0 && f < frames.length && part >= 0 && part * 4 < frames[f].length ? frames[f][part * 4 + 2] : 0;
    }

    int getModuleSize(int m) {
        return m >= 0 && m < moduleW.length ? moduleW[m] : 0;
    }

    // ------------------------------------------------------------------ font

    void setGlyphWidths(short[] widths) {
        glyphWidths = widths;
    }

    /** Takes the glyph widths and character range of another font. */
    void useGlyphsOf(GameData font) {
        glyphWidths = font.glyphWidths;
        firstChar = font.firstChar;
        if (glyphCount == 0) {
            glyphCount = font.glyphCount;
        }
    }

    /**
     * Fills the width of every glyph that the width table lacks from its module, and builds the
     * glyph images of every palette while the pixel data is there.
     */
    void buildGlyphs() {
        int count = Math.min(glyphCount, moduleW.length);
        short[] widths = new short[Math.max(count, glyphWidths == null ? 0 : glyphWidths.length)];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = glyphWidths != null && i < glyphWidths.length ? glyphWidths[i] : (short) moduleW[i];
        }
        glyphWidths = widths;
        for (int p = 0; p < palettes.length && count > 0; p++) {
            if (!hasPart(p)) {
                addPart(p, 0, count - 1, -1);
            }
        }
    }

    void setMode(int lineSpacing) {
        spacing = lineSpacing;
    }

    int getSpacing() {
        return spacing;
    }

    /** Back to the sheet's own line spacing. */
    void endBlock() {
        spacing = defaultSpacing;
    }

    void setFrameDelay(int extra) {
        charSpacing = extra;
    }

    /** Back to the sheet's own character spacing. */
    void prepare() {
        charSpacing = defaultCharSpacing;
    }

    int getLineHeight() {
        if (lineHeight != 0) {
            return lineHeight;
        }
        if (moduleH.length > 0) {
            return moduleH[0];
        }
        return font().getHeight();
    }

    int getLinesHeight(int lines) {
        return lines <= 0 ? 0 : lines * getLineHeight() + (lines - 1) * spacing;
    }

    private static Font font() {
        if (systemFont == null) {
            systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return systemFont;
    }

    private int glyphWidth(int glyph) {
        if (glyphWidths != null && glyph >= 0 && glyph < glyphWidths.length) {
            return glyphWidths[glyph];
        }
        if (glyph >= 0 && glyph < glyphCount && glyph < moduleW.length) {
            return moduleW[glyph];
        }
        return -1;
    }

    private int charWidth(char c) {
        int w = glyphWidth(c - firstChar);
        if (w < 0) {
            w = glyphWidth(' ' - firstChar);
            if (w < 0) {
                w = getLineHeight() >> 1;
            }
        }
        return w + charSpacing;
    }

    private int textColour() {
        if (palettes.length == 0) {
            return 0xFFFFFF;
        }
        int[] colours = palettes[palette >= 0 && palette < palettes.length ? palette : 0];
        if (colours.length == 0) {
            return 0xFFFFFF;
        }
        return colours[colours.length > 1 ? 1 : 0] & 0xFFFFFF;
    }

    /** Draws chars from..to-1 of s on one line from x, y (top left); returns the x after them. */
    private int drawChars(Graphics g, String s, int from, int to, int x, int y) {
        Image[] set = currentImages();
        int colour = g.getColor();
        Font old = g.getFont();
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            int glyph = c - firstChar;
            if (set != null && glyph >= 0 && glyph < glyphCount && glyph < set.length && set[glyph] != null) {
                drawModule(g, set, glyph, x, y, 0);
            } else if (c != ' ') {
                g.setColor(textColour());
                g.setFont(font());
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth(c);
        }
        g.setColor(colour);
        g.setFont(old);
        return x;
    }

    private int stringWidth(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    private static int alignX(int x, int width, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - (width >> 1);
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - width;
        }
        return x;
    }

    private static int alignY(int y, int height, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (height >> 1);
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            return y - height;
        }
        return y;
    }

    /** One line of text; '\n' starts a new line. */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        int lines = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            lines++;
        }
        y = alignY(y, getLinesHeight(lines), anchor);
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            drawChars(g, s, start, end, alignX(x, stringWidth(s, start, end), anchor), y);
            y += getLineHeight() + spacing;
            start = end + 1;
        }
    }

    /** Measures s (widest line, height of its lines) for getTextWidth and lastTextHeight. */
    void setText(String s) {
        int lines = 0;
        int widest = 0;
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            widest = Math.max(widest, stringWidth(s, start, end));
            lines++;
            start = end + 1;
        }
        textWidth = widest;
        textHeight = getLinesHeight(lines);
    }

    static int getTextWidth() {
        return textWidth;
    }

    static int lastTextHeight() {
        return textHeight;
    }

    /**
     * Wraps s into lines no wider than `width`; the first line is `indent` pixels shorter. Lines
     * break after the last space that fits, inside a word only when no space fits, and at '\n'.
     * The result is segmentBuffer.
     */
    short[] measure(String s, int width, int indent) {
        short[] out = segmentBuffer;
        int maxLines = (out.length - 1) >> 1;
        int len = s.length();
        int lines = 0;
        int start = 0;
        int room = width - indent;
        while (lines < maxLines) {
            int w = 0;
            int breakAt = -1;
            int breakWidth = 0;
            int end = start;
            int endWidth;
            while (true) {
                if (end == len || s.charAt(end) == '\n') {
                    endWidth = w;
                    break;
                }
                char c = s.charAt(end);
                int cw = charWidth(c);
                if (c == ' ') {
                    breakAt = end;
                    breakWidth = w;
                }
                if (w + cw > room && end > start) {
                    if (breakAt > start) {
                        end = breakAt;
                        endWidth = breakWidth;
                    } else {
                        endWidth = w;
                    }
                    break;
                }
                w += cw;
                end++;
            }
            out[(lines << 1) + 1] = (short) end;
            out[(lines << 1) + 2] = (short) endWidth;
            lines++;
            if (end >= len) {
                break;
            }
            char c = s.charAt(end);
            start = c == ' ' || c == '\n' ? end + 1 : end;
            room = width;
        }
        out[0] = (short) lines;
        return out;
    }

    void drawText(Graphics g, String s, short[] lines, int x, int y, int firstLine, int maxLines, int anchor) {
        drawTextBlock(g, s, lines, x, y, firstLine, maxLines, anchor, -1);
    }

    /**
     * Draws wrapped lines firstLine .. firstLine + maxLines - 1 of s as a block placed by `anchor`.
     * Only the first charLimit chars from the start of the first line show (-1: all of them).
     */
    void drawTextBlock(Graphics g, String s, short[] lines, int x, int y, int firstLine, int maxLines, int anchor, int charLimit) {
        int last = Math.min(lines[0], firstLine + maxLines);
        int count = last - firstLine;
        if (count <= 0) {
            return;
        }
        int pitch = getLineHeight() + spacing;
        y = alignY(y, getLinesHeight(count), anchor);
        int blockStart = firstLine == 0 ? 0 : lines[((firstLine - 1) << 1) + 1];
        for (int i = firstLine; i < last; i++) {
            int start = i == 0 ? 0 : lines[((i - 1) << 1) + 1];
            if (i > 0 && start < s.length() && (s.charAt(start) == ' ' || s.charAt(start) == '\n')) {
                start++;
            }
            int end = Math.min(lines[(i << 1) + 1], s.length());
            if (charLimit >= 0 && end - blockStart > charLimit) {
                end = blockStart + charLimit;
            }
            if (end > start) {
                drawChars(g, s, start, end, alignX(x, lines[(i << 1) + 2], anchor), y);
            }
            if (charLimit >= 0 && end - blockStart >= charLimit) {
                return;
            }
            y += pitch;
        }
    }

    // ------------------------------------------------------------------ pixel helpers

    /** The shared pixel buffer, grown to the length of `pixels` when that is given and longer. */
    static int[] obtainBuffer(int[] pixels) {
        if (pixels != null && pixels.length > pixelBuffer.length) {
            pixelBuffer = new int[pixels.length];
        }
        return pixelBuffer;
    }

    /** A shared buffer of at least width * height pixels that is not the array `pixels`. */
    static int[] obtainOutputBuffer(int[] pixels, int width, int height) {
        int size = width * height;
        if (outputBuffer == null || outputBuffer.length < size || outputBuffer == pixels) {
            outputBuffer = new int[Math.max(size, 1)];
        }
        return outputBuffer;
    }

    /**
     * Returns a new array with `pixels` transformed: bit 0 mirrors x, bit 1 mirrors y, bit 2
     * (value 4) swaps rows and columns. width and height are those of the result, so with bit 2
     * the source is height pixels wide.
     */
    static int[] transformPixels(int[] pixels, int width, int height, int transform) {
        int[] out = new int[width * height];
        boolean swap = (transform & 4) != 0;
        int srcWidth = swap ? height : width;
        for (int y = 0; y < height; y++) {
            int ty = (transform & 2) != 0 ? height - 1 - y : y;
            for (int x = 0; x < width; x++) {
                int tx = (transform & 1) != 0 ? width - 1 - x : x;
                out[y * width + x] = swap ? pixels[tx * srcWidth + ty] : pixels[ty * srcWidth + tx];
            }
        }
        return out;
    }
}

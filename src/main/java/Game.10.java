import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable, LevelTable {
    public static Animation audioLayer;
    public static Animation mapPanel;
    public static Animation backgroundEffect;
    public static Animation backSprite;
    public static int currentLevel2;
    private static short[] entryWidths;
    public static boolean hasMusic;
    static boolean allowInput;
    public static int scrollY;
    public static Graphics graphics = null;
    private static Display display;
    private static int effectFlags;
    private static int[][] effectParams;
    static boolean pixelsChanged;
    static int lastWidth;
    static int lastHeight;
    private static int effectFlagsAux;

    /**
     * Draws the outline of a rectangle with a translucent colour.
     *
     * @param g The graphics context.
     * @param x The left coordinate.
     * @param y The top coordinate.
     * @param width The rectangle width.
     * @param height The rectangle height.
     * @param argbColor The colour, alpha in the top byte.
     */
    static void drawBorder(Graphics g, int x, int y, int width, int height, int argbColor) {
        // The % binds before >>>, so the shift is 24 and alpha is the whole top byte, 0 to 255.
        int alpha = argbColor >>> 24 % 32;
        argbColor &= 0xFFFFFF;

        drawGradientLine(g, x + 1, y, x + width, y, argbColor, alpha, alpha);
        drawGradientLine(g, x, y, x, y + height, argbColor, alpha, alpha);
        drawGradientLine(g, x + width, y + height, x + width, y, argbColor, alpha, alpha);
        drawGradientLine(g, x + width + 1, y + height, x, y + height, argbColor, alpha, alpha);
    }

    /**
     * This method is called in order to reduce a color to a gray level taken
     * from its red channel.
     *
     * @param color The true color.
     *
     * @return The gray color, the top byte is kept.
     */
    static final int redToGray(int color) {
        // 16 % 32 is 16, so red is bits 16 to 23. Alpha and red are kept, and green and blue are
        // replaced by red: 0x80336699 becomes 0x80333333.
        int red = color >> (16 % 32) & 255;
        return (color & ~0xFFFF)
                | (red << 8)
                | red;
    }

    /**
     * This method is called in order to draw the pixels of a RGB array in a
     * surface.
     *
     * @param g The graphics context.
     * @param pixels The pixel array.
     * @param unused -- unused --
     * @param scanLength The number of array entries per row.
     * @param x The left coordinate.
     * @param y The top coordinate.
     * @param width The drawn width.
     * @param height The drawn height.
     * @param alpha If <i>true</i>, alpha is present.
     */
    private static final void drawPixels2(Graphics g, int[] pixels, int unused, int scanLength, int x, int y, int width, int height, boolean alpha) {

        // The unused argument is dropped, and the offset is always 0.
        drawPixels(g, pixels, 0, scanLength, x, y, width, height, alpha);
    }

    /**
     * This method is called in order to set the default values for the
     * parameters of the specified Effect.
     *
     * @param effectId The effect type ID.
     */
    private static void setEffectDefaults(int effectId) {
        // Init the effect params
        switch (effectId) {
            // Effects 0, 1 and 9 have no parameters to reset.
            case 0:
                return;
            case 1:
                return;
            case 7:
                // Mode -1 is neither 1 nor 2, so the caller's alpha default applies.
                effectParams[7][1] = -1;
                effectParams[7][0] = -1;
                effectParams[7][2] = 0;
                return;
            case 8:
                effectParams[8][1] = 0;
                // Defaults: a band 40 wide, white, placed as an image column, with shift 8 so
                // levels reach 255.
                effectParams[8][2] = 40;
                effectParams[8][3] = 0xFFFFFF;
                effectParams[8][4] = 0;
                effectParams[8][5] = 8;
                effectParams[8][0] = -1;
                return;
            case 9:
                return;
            case 10:
                effectParams[10][1] = 255;
                effectParams[10][0] = -1;
                return;
            case 11:
                // These defaults make effect 11 do nothing: both scales are 100 and there is no
                // mask alpha.
                effectParams[11][1] = 100;
                effectParams[11][2] = -1;
                effectParams[11][0] = -1;
                effectParams[11][3] = 100;
                effectParams[11][4] = 100;
                return;
            case 12:
                // Opaque black fill. An opaque fill leaves pixelsChanged unset.
                effectParams[12][0] = 0xFF000000;
                break;
            default:
                break;
        }
    }

    /**
     * Apply a new effect.
     *
     * @param effectId The effect type ID.
     */
    static final void enableEffect(int effectId) {
        int i = 0;

        int effectBit = 1 << effectId;
        effectFlags |= effectBit;

        if ((effectBit & 639) != 0) {
            effectFlags &= ~639;
        }

        // IDs 0 to 4 are also recorded in the aux flags.
        if ((effectBit & 31) != 0) {
            effectFlagsAux |= effectBit;
        }

    }

    /**
     * Disable effect 11; the given ID is not used.
     *
     * @param effectId The effect type ID (ignored).
     */
    static final void disableEffect(int effectId) {
        int j = 0;
        int effectBit = 11;

        // Disable the effect
        effectFlags &= ~(1 << effectBit);

        if ((1 << effectBit & 31) != 0) {
            // Aux flags
            effectFlagsAux &= ~(1 << effectBit);
        }
    }

    /**
     * Check if the specified Effect is currently applied or not.
     *
     * @param effectId The effect ID to check.
     *
     * @return <i>true</i> if the effect was effectively applied, <i>false</i>
     * otherwise.
     */
    static final boolean isEffectEnabled(int effectId) {
        // The shift count is taken modulo 32, so IDs must stay within 0 to 31.
        return ((effectFlags & 1 << effectId) != 0);
    }

    /**
     * This method is called in order to get the flags of the enabled image
     * effects (bits 5, 6, 7, 8, 10, 11 and 12).
     *
     * @return The flags.
     */
    static final int getEffectFlags() {
        return effectFlags & 0x1DE0;
    }

    /**
     * This method is called in order to disable all the image effects
     * reported by {@link #getEffectFlags()}.
     */
    static final void clearEffectFlags() {
        effectFlags &= ~0x1DE0;
    }

    /**
     * This method is called in order to set a parameter of an effect.
     *
     * @param effectId The effect ID.
     * @param index The parameter index.
     * @param value The parameter value.
     */
    static final void setEffectParam(int effectId, int index, int value) {
        effectParams[effectId][index] = value;
    }

    /**
     * This method is called in order to get a parameter value of an effect.
     *
     * @param effectId The effect ID.
     * @param index The parameter index.
     *
     * @return The parameter value.
     */
    static final int getEffectParam(int effectId, int index) {
        return effectParams[effectId][index];
    }

    /**
     * This method is called in order to get the horizontal scale of the fade
     * effect (11).
     *
     * @return The horizontal scale in percentage.
     */
    static final int getFadeStart() {
        // A common level overrides the horizontal one
        int level = effectParams[11][1];

        // A common level of 50 gives 50 for both scales, whatever params 3 and 4 hold. The
        // separate levels count only at exactly 100.
        if (level != 100) {
            return level;
        }
        return effectParams[11][3];
    }

    /**
     * This method is called in order to get the vertical scale of the fade
     * effect (11).
     *
     * @return The vertical scale in percentage.
     */
    static final int getFadeEnd() {
        // A common level overrides the vertical one
        int level = effectParams[11][1];

        if (level != 100) {
            return level;
        }
        return effectParams[11][4];
    }

    /**
     * This method is called in order to set the common, horizontal and
     * vertical levels of the fade effect at once.
     *
     * @param level The level value in percentage.
     */
    static final void setFadeLevel(int level) {
        // All three are set so the common level cannot hide the per-axis ones.
        setEffectParam(11, 1, level);
        setEffectParam(11, 3, level);
        setEffectParam(11, 4, level);
    }

    /**
     * This method is called in order to get if an effect should be applied
     * using alpha color or not.
     *
     * @param defaultMode The default alpha color mode value ('true' for an
     * image having alpha color).
     * @param mode The effect application mode: 0 (default), 1 (disabled), 2
     * (enabled).
     *
     * @return 'true' if the effect should be applied using alpha color or not.
     */
    private static final boolean resolveAlphaMode(boolean defaultMode, int mode) {
        // Any mode other than 1 or 2, including the -1 defaults, keeps defaultMode.
        boolean alphaMode = defaultMode;

        // Change?
        if (mode == 1) {
            alphaMode = false;
        } else if (mode == 2) {
            alphaMode = true;
        }

        return alphaMode;
    }

    /**
     * This method is called in order to read the pixels of an image and apply
     * the front most enabled effect to them.
     *
     * @param g The graphics context.
     * @param ig The source image.
     * @param x The left x-coordinate of the image data.
     * @param y The top y-coordinate of the image data.
     * @param width The source image width.
     * @param height The source image height.
     * @param flags Transformation flags; bit 4 swaps width and height.
     * @param colorKey <i>true</i> if the colour 0xFF00FF stands for
     * transparent pixels.
     * @param useAlpha The alpha channel mode used when the effect does not set
     * its own.
     *
     * @return See {@link #applyEffects}.
     */
    static final int[] applyEffectsToImage(Graphics g, Image ig, int x, int y, int width, int height, int flags, boolean colorKey, boolean useAlpha) {
        // Lock the pixel array
        int[] pixels = GameData.obtainBuffer(null);

        // Lock and init the data
        getImageRgb(ig, pixels, 0, width, 0, 0, width, height);

        // Process the data then
        return applyEffects(g, pixels, x, y, width, height, flags, colorKey, useAlpha);
    }

    /**
     * This method is called in order to apply the front most enabled effect
     * to an RGB array of pixels.
     *
     * @param graphics The graphics context.
     * @param imageData The source pixels.
     * @param x The left x-coordinate of the image data.
     * @param y The top y-coordinate of the image data.
     * @param width The source image width.
     * @param height The source image height.
     * @param flags Transformation flags; bit 4 swaps width and height.
     * @param colorKey <i>true</i> if the colour 0xFF00FF stands for
     * transparent pixels.
     * @param useAlpha The alpha channel mode used when the effect does not set
     * its own.
     *
     * @return The processed RGB array; the source array when the fade effect
     * has nothing to do; 'null' when the fade effect drew the pixels itself or
     * no effect applies.
     */
    static final int[] applyEffects(Graphics graphics, int[] imageData, int x, int y, int width, int height, int flags, boolean colorKey, boolean useAlpha) {
        // pixelsChanged starts as the colour-key setting. Effects that rewrite alpha set it to
        // true.
        pixelsChanged = colorKey;
        lastWidth = width;
        lastHeight = height;

        // Only effects 7, 8, 10, 11 and 12 transform the source pixels before processing.
        if ((effectFlags & 0x1D80) != 0) {
            // Transposition?
            if ((flags & 4) != 0) {
                lastWidth = height;
                lastHeight = width;
                width = lastWidth;
                height = lastHeight;
            }

            imageData = GameData.transformPixels(imageData, width, height, flags);
        }

        // Allocate the output pixels array
        int[] outPixels = GameData.obtainOutputBuffer(imageData, width, height);

        // Scaled fade
        if ((effectFlags & 0x800) != 0) {
            boolean alphaMode = resolveAlphaMode(useAlpha, effectParams[11][0]);

            // Nothing to do here?
            if (getFadeStart() == 100 && getFadeEnd() == 100 && effectParams[11][2] == -1) {
                return imageData;
            }
            int scaleX = getFadeStart();
            int scaleY = getFadeEnd();
            int maskAlpha = effectParams[11][2];
            int sourceLength = imageData.length;
            int outIndex = 0;
            // Rounds up so a partial pixel still gets a column: width 31 at 50% gives 1550 / 100 =
            // 15 with remainder 50, so 16 columns.
            int newWidth = width * scaleX / 100 + (width * scaleX % 100 != 0 ? 1 : 0);
            int newHeight = height * scaleY / 100 + (height * scaleY % 100 != 0 ? 1 : 0);
            if (newWidth > 0 && newHeight > 0) {
                // Lines that fit in the output buffer at once
                int blockHeight;
                // Output is drawn in blocks of whole lines that fit the output buffer. If not even
                // one line fits, nothing is drawn and null is still returned.
                if ((blockHeight = outPixels.length / newWidth) > 0) {
                    int linesLeft = blockHeight;
                    int drawY = y;
                    // The steps carry 8 fractional bits, since every use shifts the position right
                    // by 8 before indexing the source.
                    int stepX = fixedDivide(width << 8, newWidth << 8);
                    int stepY = fixedDivide(height << 8, newHeight << 8);

                    if (maskAlpha < 0) {
                        // Fill from the last line upwards, drawing each full block
                        int fullBlockSize = blockHeight * newWidth;
                        int lastColumnPos = (newWidth - 1) * stepX;
                        int blockLines;
                        // The bottom block takes the leftover lines so the later blocks are full.
                        // For example, 10 lines with blocks of 4 give 2 lines at y + 8, then 4 at
                        // y + 4, then 4 at y.
                        if ((blockLines = newHeight - newHeight / blockHeight * blockHeight) == 0) {
                            blockLines = blockHeight;
                        }
                        int drawLines = blockLines;
                        int writePos = blockLines * newWidth;
                        int blockY = y + newHeight - blockLines;
                        int row = newHeight;
                        int srcY = newHeight * stepY;
                        // Rows and columns fill backwards from the end of the block, so writePos
                        // reaches 0 exactly when a block is complete.
                        while (--row >= 0) {
                            int srcPos = (((srcY -= stepY) >> 8) * width << 8) + lastColumnPos;
                            int column = newWidth;
                            while (--column >= 0) {
                                writePos--;
                                outPixels[writePos] = imageData[srcPos >> 8];
                                srcPos -= stepX;
                            }
                            // Block full?
                            if (--blockLines == 0) {
                                // This path keeps the source alpha, so colorKey alone decides
                                // whether the drawn pixels carry alpha.
                                drawPixels2(graphics, outPixels, 0, newWidth, x, blockY, newWidth, drawLines, colorKey);
                                drawLines = blockHeight;
                                blockY -= blockHeight;
                                blockLines = blockHeight;
                                writePos = fullBlockSize;
                            }
                        }
                    } else {
                        if (!alphaMode && !colorKey) {
                            int alpha = maskAlpha << 24;
                            int row = 0;
                            int srcY = 0;
                            while (row < newHeight) {
                                int rowStart = (srcY >> 8) * width;
                                int column = 0;
                                int srcX = 0;
                                while (column < newWidth) {
                                    int srcIndex;
                                    // Positions past the end of the source become fully
                                    // transparent instead of reading beyond the array.
                                    if ((srcIndex = rowStart + (srcX >> 8)) < sourceLength) {
                                        // Source alpha is dropped, and every pixel takes the mask
                                        // alpha.
                                        outPixels[outIndex++] = alpha | imageData[srcIndex] & 0xFFFFFF;
                                    } else {
                                        outPixels[outIndex++] = 0;
                                    }
                                    column++;
                                    srcX += stepX;
                                }
                                // Block full?
                                if (--linesLeft == 0) {
                                    drawPixels2(graphics, outPixels, 0, newWidth, x, drawY, newWidth, blockHeight, true);
                                    drawY += blockHeight;
                                    linesLeft = blockHeight;
                                    outIndex = 0;
                                }
                                row++;
                                srcY += stepY;
                            }
                        } else if (!alphaMode && colorKey) {
                            int alpha = maskAlpha << 24;
                            int row = 0;
                            int srcY = 0;
                            while (row < newHeight) {
                                int rowStart = (srcY >> 8) * width;
                                int column = 0;
                                int srcX = 0;
                                while (column < newWidth) {
                                    int srcIndex;
                                    if ((srcIndex = rowStart + (srcX >> 8)) < sourceLength) {
                                        int color;
                                        // Colour-key magenta becomes fully transparent, and every
                                        // other pixel takes the mask alpha.
                                        if ((color = imageData[srcIndex] & 0xFFFFFF) != 0xFF00FF) {
                                            outPixels[outIndex++] = alpha | color;
                                        } else {
                                            outPixels[outIndex++] = 0;
                                        }
                                    } else {
                                        outPixels[outIndex++] = 0;
                                    }
                                    column++;
                                    srcX += stepX;
                                }
                                // Block full?
                                if (--linesLeft == 0) {
                                    drawPixels2(graphics, outPixels, 0, newWidth, x, drawY, newWidth, blockHeight, true);
                                    drawY += blockHeight;
                                    linesLeft = blockHeight;
                                    outIndex = 0;
                                }
                                row++;
                                srcY += stepY;
                            }
                        } else {
                            int row = 0;
                            int srcY = 0;
                            while (row < newHeight) {
                                int rowStart = (srcY >> 8) * width;
                                int column = 0;
                                int srcX = 0;
                                while (column < newWidth) {
                                    int srcIndex;
                                    if ((srcIndex = rowStart + (srcX >> 8)) < sourceLength) {
                                        // Scale the source alpha by the mask alpha
                                        int alpha = ((imageData[srcIndex] >>> 24) * maskAlpha >> 8 & 0xFF) << 24;
                                        outPixels[outIndex++] = alpha | imageData[srcIndex] & 0xFFFFFF;
                                    } else {
                                        outPixels[outIndex++] = 0;
                                    }
                                    column++;
                                    srcX += stepX;
                                }
                                // Block full?
                                if (--linesLeft == 0) {
                                    drawPixels2(graphics, outPixels, 0, newWidth, x, drawY, newWidth, blockHeight, true);
                                    drawY += blockHeight;
                                    linesLeft = blockHeight;
                                    outIndex = 0;
                                }
                                row++;
                                srcY += stepY;
                            }
                        }

                        // Final block?
                        if (linesLeft != blockHeight) {
                            drawPixels2(graphics, outPixels, 0, newWidth, x, drawY, newWidth, blockHeight - linesLeft, true);
                        }
                    }
                }
                return null;
            }
            // Invalid size
            return null;
        }

        // Alpha level
        if ((effectFlags & 0x400) != 0) {
            boolean alphaMode = resolveAlphaMode(useAlpha, effectParams[10][0]);
            int level = effectParams[10][1];
            int count = width * height;
            // The level is clamped to 0..255 so the shift into the top byte cannot spill.
            int clamped = (level < 0 ? 0 : level > 255 ? 255 : level) & 0xFF;
            if (alphaMode) {
                while (count > 0) {
                    count--;
                    // Source alpha is scaled by the level: alpha 255 at level 128 gives 127.
                    int alpha = ((imageData[count] >>> 24) * clamped >> 8 & 0xFF) << 24;
                    outPixels[count] = imageData[count] & 0xFFFFFF | alpha;
                }
            } else if (colorKey) {
                int alpha = clamped << 24;
                while (count > 0) {
                    count--;
                    if ((imageData[count] & 0xFFFFFF) != 0xFF00FF) {
                        outPixels[count] = imageData[count] & 0xFFFFFF | alpha;
                        continue;
                    }
                    outPixels[count] = 0;
                }
            } else {
                int alpha = clamped << 24;
                while (count > 0) {
                    count--;
                    outPixels[count] = imageData[count] & 0xFFFFFF | alpha;
                }
            }
            pixelsChanged = true;
            return outPixels;
        }

        // Gray levels from the red channel
        if ((effectFlags & 0x80) != 0) {
            boolean alphaMode = resolveAlphaMode(useAlpha, effectParams[7][0]);
            int saturation = effectParams[7][2];
            int alphaLevel = effectParams[7][1];
            int count = width * height;
            int[] result = outPixels;
            // A negative alpha level keeps the source alpha and leaves pixelsChanged as it was.
            if (alphaLevel < 0) {
                if (saturation <= 0) {
                    while (count != 0) {
                        count--;
                        int color = imageData[count];
                        int red = color >> 16 & 0xFF;
                        result[count] = color & ~0xFFFF | red << 8 | red;
                    }
                } else if (saturation < 255) {
                    // Blend green and blue between the gray level and their own value
                    while (count != 0) {
                        count--;
                        int color = imageData[count];
                        int red = color >> 16 & 0xFF;
                        result[count] = color & ~0xFFFF;
                        // Green and blue move from red towards their own value by saturation/256.
                        // Red 100 and green 200 at 128 give 100 + (100 * 128 >> 8) = 150.
                        result[count] |= (red + (((color >> 8 & 0xFF) - red) * saturation >> 8) & 0xFF) << 8;
                        result[count] |= red + (((color & 0xFF) - red) * saturation >> 8) & 0xFF;
                    }
                } else {
                    // At 255 or more, the source array is returned untouched rather than the
                    // output buffer.
                    result = imageData;
                }
            } else {
                pixelsChanged = true;
                if (alphaMode) {
                    while (count != 0) {
                        count--;
                        int red = imageData[count] >> 16 & 0xFF;
                        result[count] = ((imageData[count] >>> 24) * alphaLevel >> 8 & 0xFF) << 24 | red << 16 | red << 8 | red;
                    }
                } else if (colorKey) {
                    int alpha = alphaLevel << 24;
                    while (count != 0) {
                        count--;
                        int color;
                        // Only red and blue are tested here. Any pixel whose red and blue bytes
                        // are both 0xFF turns fully transparent.
                        if (((color = imageData[count]) & 0xFF00FF) != 0xFF00FF) {
                            int red = color >> 16 & 0xFF;
                            result[count] = alpha | red << 16 | red << 8 | red;
                            continue;
                        }
                        result[count] = 0;
                    }
                } else {
                    int alpha = alphaLevel << 24;
                    while (count != 0) {
                        count--;
                        int red = imageData[count] >> 16 & 0xFF;
                        result[count] = alpha | red << 16 | red << 8 | red;
                    }
                }
            }
            return result;
        }

        // Glowing vertical band
        if ((effectFlags & 0x100) != 0) {
            boolean alphaMode = resolveAlphaMode(useAlpha, effectParams[8][0]);
            int bandStart = effectParams[8][1];
            int bandWidth = effectParams[8][2];
            int color = effectParams[8][3] & 0xFFFFFF;
            int shift = effectParams[8][5];
            int maxLevel = (1 << shift) - 1;
            int index = 0;
            if (effectParams[8][4] != 0) {
                // Band position given as its centre on the screen
                bandStart = bandStart - x - (bandWidth >> 1);
            }
            // The image is drawn here first. The returned array holds only the glow overlay in the
            // band colour.
            drawPixels2(graphics, imageData, 0, width, x, y, width, height, true);
            if (!alphaMode) {
                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        int level = 0;
                        // Only columns strictly inside the band glow, and only pixels with some
                        // alpha. A band narrower than 2 has no such column, so the division by
                        // half its width is never reached.
                        if (column > bandStart && column < bandStart + bandWidth && (imageData[index] & ~0xFFFFFF) != 0) {
                            int distance = column - (bandStart + (bandWidth >> 1));
                            // The level peaks at the centre and falls linearly. With shift 8
                            // (maxLevel 255) and half width 20, distance 10 gives 255 - 2559 / 20
                            // = 255 - 127 = 128.
                            level = maxLevel - (((distance < 0 ? -distance : distance) << shift) - 1) / (bandWidth >> 1);
                        }
                        outPixels[index] = (level & 0xFF) << 24 | color;
                        index++;
                    }
                }
            } else {
                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        int level = 0;
                        if (column > bandStart && column < bandStart + bandWidth && (imageData[index] & ~0xFFFFFF) != 0) {
                            int distance = column - (bandStart + (bandWidth >> 1));
                            // In alpha mode, the level scales the source alpha instead of standing
                            // as the alpha.
                            level = maxLevel - ((distance < 0 ? -distance : distance) << shift) / (bandWidth >> 1);
                        }
                        outPixels[index] = ((imageData[index] >>> 24) * level >> 8 & 0xFF) << 24 | color;
                        index++;
                    }
                }
            }
            pixelsChanged = true;
            return outPixels;
        }

        // Fill the visible pixels with one colour
        if ((effectFlags & 0x20) == 0 && (effectFlags & 0x40) == 0 && (effectFlags & 0x1000) != 0) {
            int fillColor = effectParams[12][0];
            int count = width * height;
            while (count > 0) {
                count--;
                // Any pixel with non-zero alpha takes the fill colour. Fully transparent pixels
                // are copied unchanged.
                if ((imageData[count] & ~0xFFFFFF) != 0) {
                    outPixels[count] = fillColor;
                    continue;
                }
                outPixels[count] = imageData[count];
            }
            // A fully opaque fill does not by itself mark the pixels as changed.
            if ((fillColor & ~0xFFFFFF) != 0xFF000000) {
                pixelsChanged = true;
            }
            return outPixels;
        }

        // No effect to manage
        return null;
    }

    // Fills a rectangle with a colour gradient line by line; alignment 4/8 runs horizontally, 16/32 vertically
    public static void drawGradientLineRange(int xStart, int yStart, int width, int height, int startColor, int endColor, int alignment) {
        int startRed = (startColor >> 16) & 0xFF;
        int startGreen = (startColor >> 8) & 0xFF;
        int startBlue = startColor & 0xFF;
        int endRed = (endColor >> 16) & 0xFF;
        int endGreen = (endColor >> 8) & 0xFF;
        int endBlue = endColor & 0xFF;
        int deltaRed = endRed - startRed;
        int deltaGreen = endGreen - startGreen;
        int deltaBlue = endBlue - startBlue;
        int xEnd = xStart + width - 1;
        int yEnd = yStart + height - 1;
        // Colours run in 16.16 fixed point. Red 0 to 255 over 256 columns steps by (255 << 16) /
        // 255 = 65536, one level per column.
        int red = startRed << 16;
        int green = startGreen << 16;
        int blue = startBlue << 16;

        int stepRed;
        int stepGreen;
        int stepBlue;

        // Needs a span of at least 2 columns (2 rows for 16 and 32), since the steps divide by it.
        // Any other alignment value draws nothing.
        if (alignment == 4) {
            stepRed = (deltaRed << 16) / (xEnd - xStart);
            stepGreen = (deltaGreen << 16) / (xEnd - xStart);
            stepBlue = (deltaBlue << 16) / (xEnd - xStart);
            // Alignment 4 puts the start colour at the right edge and moves left, while 8 starts
            // at the left.
            for (int lineX = xEnd; lineX >= xStart; lineX--) {
                setColorRgb(red >> 16, green >> 16, blue >> 16);
                drawLine(lineX, yStart, lineX, yEnd);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (alignment == 8) {
            stepRed = (deltaRed << 16) / (xEnd - xStart);
            stepGreen = (deltaGreen << 16) / (xEnd - xStart);
            stepBlue = (deltaBlue << 16) / (xEnd - xStart);
            for (int lineX = xStart; lineX <= xEnd; lineX++) {
                setColorRgb(red >> 16, green >> 16, blue >> 16);
                drawLine(lineX, yStart, lineX, yEnd);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (alignment == 16) {
            stepRed = (deltaRed << 16) / (yEnd - yStart);
            stepGreen = (deltaGreen << 16) / (yEnd - yStart);
            stepBlue = (deltaBlue << 16) / (yEnd - yStart);
            // Alignment 16 puts the start colour at the bottom edge, while 32 starts at the top.
            for (int lineY = yEnd; lineY >= yStart; lineY--) {
                setColorRgb(red >> 16, green >> 16, blue >> 16);
                drawLine(xStart, lineY, xEnd, lineY);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (alignment == 32) {
            stepRed = (deltaRed << 16) / (yEnd - yStart);
            stepGreen = (deltaGreen << 16) / (yEnd - yStart);
            stepBlue = (deltaBlue << 16) / (yEnd - yStart);
            for (int lineY = yStart; lineY <= yEnd; lineY++) {
                setColorRgb(red >> 16, green >> 16, blue >> 16);
                drawLine(xStart, lineY, xEnd, lineY);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        }
    }

    // Anti-aliased line whose alpha runs from colorAStart to colorAEnd
    private static void drawGradientLine(Graphics g, int xStart, int yStart, int xEnd, int yEnd,
                                         int rgbColor, int colorAStart, int colorAEnd) {
        int dx = xEnd - xStart;
        int dy = yEnd - yStart;
        if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
            // Steps always run towards larger x. The alphas swap with the ends so the fade still
            // goes from the first given point to the second.
            if (xEnd < xStart) {
                int tmp = xStart;
                xStart = xEnd;
                xEnd = tmp;
                tmp = yStart;
                yStart = yEnd;
                yEnd = tmp;
                tmp = colorAStart;
                colorAStart = colorAEnd;
                colorAEnd = tmp;
            }

            int xLen = xEnd - xStart;
            int yLen = yEnd - yStart;
            // The slope is in 16.16 fixed point. A zero length gives a flat step, and no pixels
            // are drawn because the loop needs x below xEnd.
            int yIncFixed = ((xLen != 0) ? (yLen << 16) / xLen : 0);
            int x = xStart;
            int yFixed = (yStart << 16) + 0;
            yFixed += yIncFixed;
            int alphaIncFixed = ((xLen != 0) ? (colorAEnd - colorAStart << 16) / xLen : 0);
            int alphaFixed = colorAStart << 16;

            // The buffer needs at least two entries, since each step draws a column of two pixels.
            int[] colors = GameData.obtainBuffer(null);
            // The end column itself is never drawn.
            while (x < xEnd) {
                int newY = yFixed >> 16;
                // The fraction of yFixed splits the alpha between the pixel at newY and the one
                // below it, so a line halfway between rows lights both at about half strength.
                int subAlpha = yFixed & 65535;
                // alphaFixed holds alpha << 16, so the product puts the blended alpha in the top
                // byte, and only that byte is kept. Overflow into the sign bit does no harm. With
                // weight 255 and alpha 255 the product is 65025 << 16, whose top byte is 254.
                colors[0] = (((65535 - subAlpha) >> 8) * alphaFixed & (~16777215)) | rgbColor;
                colors[1] = ((subAlpha >> 8) * alphaFixed & (~16777215)) | rgbColor;
                drawPixels(g, colors, 0, 1, x, newY, 1, 2, true);
                x++;
                yFixed += yIncFixed;
                alphaFixed += alphaIncFixed;
            }
        } else {
            if (yEnd < yStart) {
                int tmp = xStart;
                xStart = xEnd;
                xEnd = tmp;
                tmp = yStart;
                yStart = yEnd;
                yEnd = tmp;
                tmp = colorAStart;
                colorAStart = colorAEnd;
                colorAEnd = tmp;
            }

            int xLen = xEnd - xStart;
            int yLen = yEnd - yStart;
            int xIncFixed = ((yLen != 0) ? (xLen << 16) / yLen : 0);
            int y = yStart;
            int xFixed = (xStart << 16) + 0;
            xFixed += xIncFixed;
            int yEnd2 = yEnd;
            int alphaIncFixed = ((yLen != 0) ? (colorAEnd - colorAStart << 16) / yLen : 0);
            int alphaFixed = colorAStart << 16;
            int[] colors = GameData.pixelBuffer;
            while (y < yEnd2) {
                int newX = xFixed >> 16;
                int subAlpha = xFixed & 65535;
                // Same alpha split as the other branch, but across two horizontally adjacent
                // pixels.
                colors[0] = (((65535 - subAlpha) >> 8) * alphaFixed & (~16777215)) | rgbColor;
                colors[1] = ((subAlpha >> 8) * alphaFixed & (~16777215)) | rgbColor;
                drawPixels(g, colors, 0, 2, newX, y, 2, 1, true);
                y++;
                xFixed += xIncFixed;
                alphaFixed += alphaIncFixed;
            }
        }
    }
}

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final
class Game extends Canvas
implements Runnable, LevelTable {

public final void paint(Graphics g) {
    final Graphics g2 = g;
    final Game g3 = this;
    overlayBuffer = g2;
    long l = (System.currentTimeMillis() - endTime);
    endTime = System.currentTimeMillis();
    // A gap of more than 2.5 s between paints is taken as a suspension, and the game is cycled
    // through pause and resume.
    if (l > 2500)
        if (endTime != 0L) {
            pauseGame();
            g3.resumeGame();
        }
    if (paused)
        return;
    // Re-entry guard. It is released after the try, so an exception does not leave it set.
    if (displayReady)
        return;
    displayReady = true;
    // Each frame copies raw input into keyState, then ages it. A positive count grows by one per
    // frame up to 126, and a negative (released) value is seen for exactly one frame, then
    // cleared. keyState 1 means pressed this frame, above 1 held, below 0 released this frame.
    for (int i1 = 0; i1 < bufferSize; i1++) {
        keyState[i1] = inputBuffer[i1];
        if (
            inputBuffer[i1] != 0
        )
            if (inputBuffer[i1] < 0)
                inputBuffer[i1] = 0;
            else
                if (inputBuffer[i1] < 126) {
                    inputBuffer[i1]++;
                    // Slots 18 and up are one-shot. After one frame reported as pressed they are
                    // turned into a release, so the next frame sees them released even while the
                    // key is still held.
                    if (i1 >= 18) {
                        inputBuffer[i1] = (byte)
                            -inputBuffer[i1];
                    }
                }
    }

    // While positive, input is cleared every frame. The countdown uses the previous frame's delta,
    // since frameDelta is updated below; Integer.MAX_VALUE blocks input without counting down.
    if (lastSpawnTick > 0) {
        if (lastSpawnTick != Integer.MAX_VALUE)
            lastSpawnTick -= frameDelta;
        clearKeyState();
    }
    frameDelta = (int) ((currentTime = System
        .currentTimeMillis()) - nextTick);
    // Clamped to 0..1000 ms, so a clock step back gives 0 and a long stall counts as one second.
    if (frameDelta < 0)
        frameDelta = 0;
    if (frameDelta > 1000)
        frameDelta = 1000;
    nextTick = currentTime;
    elapsedTotal += frameDelta;
    frameCount++;

    try {
        frontBuffer = g2;
        graphics = g2;
        final Game g21 = g3;
        // A release in any slot but 0 resets the idle timer.
        if (
            findReleasedKey() > 0
        ) {
            idleSince = 0L;
        }
        final Game g22 = g21;
        if (awaitingConfirm) {
            if (isLoading || forceRedraw) {
                g22.dispatchMessage(2);
                isLoading = false;
            }
            // The box is the text height plus 32 px, centred on y 148; textHeight 20 gives y 122
            // to 174.
            final int _j = textHeight + 32;
            if (
                sprites[1] == null
            ) {
                openResource("/7");
                sprites[1] = createSprite(
                    1,
                    1,
                    false, false);
                closeResource();
            }
            if (comboCount == 0) {
                setFillColor(-1);
                fillRect2(
                    15,
                    148 - (_j >> 1),
                    210,
                    _j);
                graphics.setColor(-1);
                drawRect(
                    15, 148 - (_j >> 1),
                    210, _j);
                sprites[121]
                    .drawString(
                        graphics,
                        cacheName,
                        120,
                        153,
                        3);
            } else
                if (comboCount == 1) {
                    final int yy = _j + 66 + 36;
                    if (sprites[1] != null)
                        sprites[1].drawFrame(graphics, 1, 0, 0,
                            0);
                    sprites[117]
                        .drawFrame(
                            graphics,
                            12 + 2,
                            120,
                            148 - (yy >> 1) - 35,
                            0);
                    final int cH = (textHeight >> 1);
                    final int y2 = 148 - (yy >> 1) + 16 + cH;
                    textWidths = sprites[121]
                        .wrapText(cacheName, 220,
                            0);
                    sprites[121].setLineSpacing(10);
                    sprites[121].drawWrappedText(
                        graphics,
                        cacheName,
                        textWidths,
                        120,
                        y2,
                        0,
                        999,
                        3);
                    sprites[121].resetLineSpacing();
                    final int yCoins = (textHeight >> 1) + 16 + 35;
                    final int y3 = y2 + yCoins;
                    int BAR_COUNT;
                    // the selected option blinks
                    if (
                        blinkPhase == 0
                    )
                        BAR_COUNT = (
                            System
                            .currentTimeMillis()
                            & 512) != 0 ?
                            151 :
                            150;
                    else
                        BAR_COUNT = 150;
                    sprites[0].drawFrame(graphics, BAR_COUNT,
                        65,
                        148,
                        0);
                    if (
                        dialogVisible
                    )
                        if (
                            coinPanel != null
                        )
                            coinPanel.draw();
                    // blinkPhase 0 blinks the option at x 65 and 1 the one at x 131. Clock bit 512
                    // swaps frames, e.g. 152/153, every 512 ms.
                    if (
                        blinkPhase == 1
                    )
                        BAR_COUNT = (
                            System
                            .currentTimeMillis()
                            & 512) !=
                            0 ? 153
                                : 152;
                    else
                        BAR_COUNT = 152;
                    sprites[0].drawFrame(graphics, BAR_COUNT,
                        131,
                        148,
                        0);
                    if (
                        confirmVisible
                    )
                        if (
                            confirmSprite != null
                        )
                            confirmSprite.draw();
                    sprites[117]
                        .drawFrame(
                            graphics,
                            12 + 3,
                            120,
                            y3 +
                                (yy >> 1)
                                - 10,
                            0);
                }
            // The cursor and fade values saved here are passed back to requestTransition after
            // paintOverlay, so the dialog's settings do not outlive this frame.
            int i2 = cursorX;
            int j2 = cursorY;
            boolean flag1 = fadeActive;
            if (
                comboCount == 1
            )
                if (
                    dialogWrap
                )
                    requestTransition(2, 0,
                        true);
                else
                    requestTransition(-1,
                        0, true);
            else {
                requestTransition(-1, 1,
                    true);
            }
            paintOverlay();
            requestTransition(j2, i2, flag1);
        } else {
            g22.dispatchMessage(2);
            paintOverlay();
        }
        // black out the area below the 297 pixel high playfield
        if (
            (runCounter = (short) ((Displayable) g21)
                .getHeight()) -
                297 > 0
        ) {
            graphics.setColor(0);
            setClip(graphics, 0, 297, 240,
                runCounter - 297);
            fillRect(graphics, 0, 297, 240,
                runCounter - 297);
            // The clip is left at the 240 x 297 playfield.
            setClip(
                graphics,
                0,
                0, 240, 297
            );
        }
    } catch (Exception exception) {
        // The error is recorded instead of propagated, so the frame still finishes.
        errorCode = -1;
    }
    displayReady = false;
    overlayBuffer = null;
}

protected final void keyPressed(int key) {
    byte keyOrdinal = getKeyValue(key);
    // Held keys ignore further press events, so auto-repeat does not reset the held count.
    if (inputBuffer == null) {}
    else if (inputBuffer[keyOrdinal] > 0) {}
    else {
        // A release not yet seen by a frame is dropped, so the frame sees a fresh press.
        if (inputBuffer[keyOrdinal] < 0)
            inputBuffer[keyOrdinal] = 0;
        if (inputBuffer[keyOrdinal] < 126)
            inputBuffer[keyOrdinal]++;
    }
}

protected final void keyReleased(int key) {
    byte keyOrdinal = getKeyValue(key);
    if (inputBuffer == null) {}
    else if (inputBuffer[keyOrdinal] > 0)
        inputBuffer[keyOrdinal] =
            (byte) -inputBuffer[keyOrdinal];
}

private static
void setKeyCount(boolean flag, int n, int gameKey) {
    Integer integer = new Integer(n);
    Integer _tmp = (Integer) imageCache.get(integer);
    if (_tmp != null) {
        imageCache.remove(integer);
    }
    imageCache.put(integer,
        new Integer(gameKey));
}

private static
byte getKeyValue(int data) {
    Integer integer = new Integer(data);
    if (imageCache == null) {
        return 0;
    }
    Integer o = (Integer) imageCache.get(integer);
    if (o != null) {
        return o.byteValue();
    }
    Object _tmp = (Integer) defaultKeyMap.get(integer);
    if (_tmp != null) {
        return ((Integer) _tmp).byteValue();
    } else {
        return 0;
    }
}

public static
void clearKeyState() {
    if (keyState != null)
        if (inputBuffer != null)
            for (int b0 = 0; b0 < bufferSize; b0++) {
                keyState[b0] = 0;
                inputBuffer[b0] = 0;
            }
}

public static
boolean isKeyDown(int GameKey) {
    if (keyState[GameKey] > 0)
        return true;
    else
        return false;
}

public static
int findFirstTapped() {
    for (int b0 = bufferSize; --b0 >= 0;) {
        if (keyState[b0] == 1) {
            return b0;
        }
    }

    return -1;
}

public static
int findReleasedKey() {
    int b0;
    for (b0 = bufferSize; --b0 >= 0;) {
        if (keyState[b0] < 0)
            return b0;
    }

    return -1;
}

static final
int toFixed(int iNum) {
    return iNum << 8;
}

static final
int fromFixed(int iNum) {
    return iNum + (_fixedOne >> 1) >> 8;
}

private static
boolean sameSign(long a, long b) {
    if ((a ^ b) >= 0L)
        return true;
    else
        return false;
}

// Intersects segment (x1,y1)-(x2,y2) with segment (x3,y3)-(x4,y4).
// Returns 1 and stores the point in intersectX/intersectY, 0 if they miss,
// -1 if they are parallel.
static
int segmentIntersection(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
    // Bounding boxes are rejected per axis first. dx2 and dy2 are start minus end of the second
    // segment.
    long dx1 = x2 - x1;
    long dx2 = x3 - x4;
    int minX;
    int maxX;
    if (dx1 < 0L) {
        minX = x2;
        maxX = x1;
    } else {
        maxX = x2;
        minX = x1;
    }
    if (dx2 > 0L) {
        if (maxX < x4 || x3 < minX) {
            return 0;
        }
    } else if (maxX < x3 || x4 < minX) {
        return 0;
    }
    long dy1 = y2 - y1;
    long dy2 = y3 - y4;
    int minY;
    int maxY;
    if (dy1 < 0L) {
        minY = y2;
        maxY = y1;
    } else {
        maxY = y2;
        minY = y1;
    }
    if (dy2 > 0L) {
        if (maxY < y4 || y3 < minY) {
            return 0;
        }
    } else if (maxY < y3 || y4 < minY) {
        return 0;
    }
    long ox = x1 - x3;
    long oy = y1 - y3;
    // numA/denom is the fraction along the first segment and numB/denom along the second. Both
    // must lie in 0..1, checked against the sign of denom instead of dividing.
    long numA = dy2 * ox - dx2 * oy;
    long denom;
    if ((denom = dy1 * dx2 - dx1 * dy2) > 0L) {
        if (numA < 0L || numA > denom) {
            return 0;
        }
    } else if (numA > 0L || numA < denom) {
        return 0;
    }
    long numB = dx1 * oy - dy1 * ox;
    if (denom > 0L) {
        if (numB < 0L || numB > denom) {
            return 0;
        }
    } else if (numB > 0L || numB < denom) {
        return 0;
    }
    // With denom 0 the checks above have already returned 0 unless numA and numB are both 0, so -1
    // comes back only for collinear segments whose boxes overlap; parallel segments apart from
    // each other give 0.
    if (denom == 0L) {
        return -1;
    }
    long prodX;
    // Adding half the divisor with the product's sign makes the truncating division round half
    // away from zero: 7/2 gives 4, -7/2 gives -4.
    long roundX = sameSign(prodX = numA * dx1, denom) ? denom >> 1 : -denom >> 1;
    intersectX = (int) (x1 + (prodX + roundX) / denom);
    long prodY;
    long roundY = sameSign(prodY = numA * dy1, denom) ? denom >> 1 : -denom >> 1;
    intersectY = (int) (y1 + (prodY + roundY) / denom);
    return 1;
}

// Rounded 8-bit fixed point division.
private static
int fixedDivide(int a, int b) {
    // Divides with one extra fraction bit, then adds 1 and halves to round. a 1, b 3 gives 512 / 3
    // = 170, then 171 >> 1 = 85 (about 0.332).
    return (int) (((long) a << 8 << 1) / b + 1L) >> 1;
}

static final
int absolute(int i) {
    int j = i;

    // Integer.MIN_VALUE stays negative.
    if (j < 0)
        j = -j;

    return j;
}

private static
byte[] loadChunk(int i) {
    int j = selectChunk(i);

    byte dataArray[] = null;
    if (
        audioEnabled
    )

        try {
            // the chunk is LZMA compressed: 13 byte header, then the range coded data
            InputStream stream = fileStream;
            byte in[] = new byte[j + 1];
            readFromStream(stream, in, 0, j);
            int outSize = 0;
            // The output size is the low 4 bytes of the 8-byte little-endian size at offset 5. The
            // dictionary size is not read, since the whole output buffer serves as the dictionary.
            for (int k = 0; k < 4; k++) {
                outSize += (in[k + 5] & 0xff) << (k << 3);
            }
            int props;
            // The props byte packs (pb * 5 + lp) * 9 + lc. E.g. 93 gives pb 2, lp 0, lc 3 and 1846
            // + (768 << 3) = 7990 probabilities.
            int pb = (props = in[0] & 0xff) / 45;
            int rest;
            int lp = (rest = props % 45) / 9;
            int lc = rest % 9;
            // Probability layout by offset: 0 isMatch, 192 isRep, 204/216/228 rep choices, 240
            // rep0 long, 432 slot trees, 688 distance bits, 802 align bits, 818 match lengths,
            // 1332 rep lengths, 1846 literal coders of 768 each.
            int probCount = 1846 + (768 << lc + lp);
            buffer = new byte[outSize];
            probabilities = new short[probCount];
            int probBytes = probCount << 1;
            int needed = 1846 + (768 << lc + lp);
            short[] probs = probabilities;
            int state = 0;
            int matchMode = 0;
            int prevByte = 0;
            int rep0 = 1;
            int rep1 = 1;
            int rep2 = 1;
            int rep3 = 1;
            int outPos = 0;
            int posMask = (1 << pb) - 1;
            int literalPosMask = (1 << lp) - 1;
            if (probBytes >= needed << 1) {
                for (int k = 0; k < needed; k++) {
                    // 1024 is half of the 11-bit probability scale, so every bit starts at even
                    // odds.
                    probs[k] = 1024;
                }
                rangeInput = in;
                rangeInputLength = in.length;
                rangeInputPos = 13;
                rangeCode = 0L;
                rangeHigh = 4294967295L;
                // The array is one byte longer than the data, and that byte is 0xFF, so the
                // decoder can normalise past the last data byte without an index error.
                in[rangeInputLength - 1] = -1;
                // The range coder is primed from the first 5 bytes after the 13-byte header.
                for (int k = 0; k < 5; k++) {
                    rangeCode = rangeCode << 8 | rangeInput[rangeInputPos++] & 0xff;
                }
                while (outPos < outSize) {
                    int posState = outPos & posMask;
                    if (decodeBit(0 + (state << 4) + posState) == 0) {
                        // literal
                        int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
                        // State after a literal: 0..3 go to 0, 4..9 drop by 3, 10..11 drop by 6.
                        if (state < 4) {
                            state = 0;
                        } else if (state < 10) {
                            state -= 3;
                        } else {
                            state -= 6;
                        }
                        // After a match, the next literal is coded against the byte at the rep0
                        // distance. Once a bit differs from that byte, the rest decode as a plain
                        // literal.
                        if (matchMode != 0) {
                            byte matchByte = buffer[outPos - rep0];
                            int base = literalBase;
                            int symbol = 1;
                            do {
                                int matchBit = matchByte >> 7 & 1;
                                matchByte <<= 1;
                                int bit = decodeBit(base + (matchBit + 1 << 8) + symbol);
                                symbol = symbol << 1 | bit;
                                if (matchBit != bit) {
                                    for (; symbol < 256; symbol = symbol << 1 | decodeBit(base + symbol)) {}
                                    break;
                                }
                            } while (symbol < 256);
                            prevByte = symbol & 0xff;
                            matchMode = 0;
                        } else {
                            int base = literalBase;
                            int symbol = 1;
                            while ((symbol = symbol << 1 | decodeBit(base + symbol)) < 256) {}
                            prevByte = symbol & 0xff;
                        }
                        buffer[outPos++] = (byte) prevByte;
                        continue;
                    }
                    matchMode = 1;
                    int length;
                    if (decodeBit(state + 192) == 1) {
                        // repeated match
                        if (decodeBit(state + 204) == 0) {
                            // A rep0 match of length 1 copies a single byte and skips the length
                            // decoder.
                            if (decodeBit(240 + (state << 4) + posState) == 0) {
                                state = state < 7 ? 9 : 11;
                                prevByte = buffer[outPos - rep0] & 0xff;
                                buffer[outPos++] = (byte) prevByte;
                                continue;
                            }
                        } else {
                            int distance;
                            if (decodeBit(state + 216) == 0) {
                                distance = rep1;
                            } else {
                                if (decodeBit(state + 228) == 0) {
                                    distance = rep2;
                                } else {
                                    distance = rep3;
                                    // A reused distance moves to the front and the ones before it
                                    // shift down, keeping the four in most-recent order.
                                    rep3 = rep2;
                                }
                                rep2 = rep1;
                            }
                            rep1 = rep0;
                            rep0 = distance;
                        }
                        length = decodeLength(1332, posState);
                        state = state < 7 ? 8 : 11;
                    } else {
                        // new match
                        rep3 = rep2;
                        rep2 = rep1;
                        rep1 = rep0;
                        state = state < 7 ? 7 : 10;
                        length = decodeLength(818, posState);
                        int posSlot;
                        // The slot tree is picked by the 0-based match length, capped at 3.
                        if ((posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4) {
                            int numDirectBits = (posSlot >> 1) - 1;
                            // Slots 4 and up give (2 or 3) << numDirectBits plus extra bits; slot
                            // 9 gives 24 plus 3 reverse-coded bits. From slot 14 the middle bits
                            // come straight from the range coder and only the low 4 from the align
                            // tree.
                            int base = (2 | posSlot & 1) << numDirectBits;
                            if (posSlot < 14) {
                                rep0 = base + decodeReverseBitTree(base + 688 - posSlot - 1, numDirectBits);
                            } else {
                                int count = numDirectBits - 4;
                                long range = rangeHigh;
                                long code = rangeCode;
                                int direct = 0;
                                for (int k = count; k > 0; k--) {
                                    range >>= 1;
                                    direct <<= 1;
                                    if (code >= range) {
                                        code -= range;
                                        direct |= 1;
                                    }
                                    if (range < 16777216L) {
                                        range <<= 8;
                                        code = code << 8 | rangeInput[rangeInputPos++] & 0xff;
                                    }
                                }
                                rangeHigh = range;
                                rangeCode = code;
                                rep0 = base + (direct << 4) + decodeReverseBitTree(802, 4);
                            }
                        } else {
                            rep0 = posSlot;
                        }
                        // rep0 holds the distance plus one, so buffer[outPos - rep0] addresses the
                        // source byte directly. The initial value 1 means the previous byte.
                        rep0++;
                    }
                    // Lengths are stored minus 2. The copy also stops at outSize, so a match
                    // running past the declared size is cut short.
                    length += 2;
                    do {
                        prevByte = buffer[outPos - rep0] & 0xff;
                        buffer[outPos++] = (byte) prevByte;
                    } while (--length > 0 && outPos < outSize);
                }
            }
            // On an exception the method returns null, the position is not advanced and
            // probabilities and rangeInput stay allocated.
            probabilities = null;
            rangeInput = null;
            System.gc();

            // The compressed bytes came through readFromStream, so the position is advanced here
            // by the entry size.
            currentTransformIdx += j;

            dataArray = buffer;
            buffer = null;
        }
        catch (Exception exception) {}
    else

    {
        // Uncompressed entries are read as they are; readFully advances the position itself.
        byte rawData[] = new byte[j];
        readFully(rawData, 0, rawData.length);
        dataArray = rawData;
    }
    return dataArray;
}

private static
void loadBlockTable() {
    // Entries in the current file are the next file's first key minus this one's, and the last
    // file uses totalFileCount. First keys {0, 40} give file 0 40 entries.
    int totalSize = 0;
    if (
        currentFileIdx == fileCount - 1
    )
        totalSize = totalFileCount
                - fileTable[currentFileIdx];
    else
        totalSize = fileTable[currentFileIdx + 1]
            - fileTable[currentFileIdx];

    // One more offset than entries, so entry i spans blockTable[i] up to blockTable[i+1]. Offsets
    // are little-endian ints counted from the start of the file's stream, header included, because
    // selectChunk compares them with currentTransformIdx.
    blockTable = new int[totalSize + 1];

    for (int i = 0; i < totalSize + 1; i++) {
        blockTable[i] = readByte() & 0xff |
                  (readByte() & 0xff) << 8 |
                 (readByte() & 0xff) << 16 |
                (readByte() & 0xff) << 24;
    }
}

static final
void openResource(String languageCode) {
    langDataType = 1;
    Object o = null;
    // Asking for the open name does nothing, keeping the stream and its position.
    if (
        languageCode != null
        && currentLanguage != null
        && languageCode
            .compareTo(currentLanguage) == 0
    ) {
    } else
    {
        closeResource();
        currentLanguage = languageCode;
        fileBuffer = null;
        fileOffset = 0;
        fileStream = openStream(
            currentLanguage);
        // The header holds the total entry count, the file count and each file's first key as
        // little-endian shorts, then file 0's offset table.
        totalFileCount = (short) readShort();
        fileCount = (short) readShort();
        fileTable = new short[fileCount];
        for (int i = 0; i < fileCount; i++)
            fileTable[i] = (short) readShort();

        currentFileIdx = 0;
        loadBlockTable();
    }
}

private static
InputStream openStream(String f) {
    InputStream is = null;
    // Type 3 reads fileBuffer from fileOffset and type 2 yields null. Type 1 is a class-path
    // resource, where a leading '/' means from the root.
    if (langDataType == 3) {
        is = new ByteArrayInputStream(
            fileBuffer, fileOffset,
            fileBuffer.length
                - fileOffset);
    } else
    if (langDataType != 2)
        if (langDataType == 1)
            is = "".getClass()
                .getResourceAsStream(
                    f);
    return is;
}

static final
void closeResource() {
    closeStream();
    if (langDataType == 3)
        fileBuffer = null;
    System.gc();
}

private static final
void closeStream() {
    if (fileStream != null) {
        try {
            fileStream.close();
        }
        catch (Exception _ex) {}
        fileStream = null;
    }
    // The next stream opened starts at byte 0.
    currentTransformIdx = 0;
}

// Positions the stream at the start of the given entry and returns its size.
private static
int selectChunk(int key) {
    int newFileIdx;
    // Finds the last file whose first key is not above key; fileTable must be ascending.
    for (newFileIdx = fileCount - 1
        ; newFileIdx >= 0
            && fileTable[newFileIdx] > key
        ; newFileIdx--);

    boolean only_load_block_table = false;

    if (currentFileIdx != newFileIdx) {
        currentFileIdx = newFileIdx;
        closeResource();
        if (currentFileIdx == 0)
        {
            // currentLanguage is cleared first so openResource does not see the name as already
            // open and skip rereading the header.
            String s = currentLanguage;
            currentLanguage = null;
            openResource(s);
        } else {
            // Files after the first are "<name>.<index>" and start directly with their offset
            // table.
            fileStream = openStream(
                currentLanguage + "." + currentFileIdx);
            only_load_block_table = true;
        }
    } else if (fileStream == null) {
        if (currentFileIdx == 0) {
            String s = currentLanguage;
            currentLanguage = null;
            openResource(s);
        } else {
            fileStream = openStream(
                currentLanguage + "." + currentFileIdx);
        }
    }

    if (
        only_load_block_table
    )
        loadBlockTable();


    int fullLength = 0;
    int partLength = 0;
    partLength = key - fileTable[currentFileIdx];
    fullLength = blockTable[partLength];
    int skip = blockTable[partLength + 1]
        - blockTable[partLength];

    // Streams only move forward. A target behind the current position reopens the file and skips
    // from byte 0; otherwise only the difference is skipped.
    int order = fullLength;
    if (currentTransformIdx != order) {
        if (currentTransformIdx > order) {
            closeStream();
            if (currentFileIdx == 0)
            {
                fileStream = openStream(currentLanguage);
            } else {
                fileStream = openStream(
                    currentLanguage + "." + currentFileIdx);
            }
        } else
            order -= currentTransformIdx;
        skipBytes(order);
    }

    // A non-empty entry starts with a flag byte, which is left out of the returned size. E.g. a
    // 10-byte entry whose first byte is 130 is compressed, sets loadStep to 3 and returns 9.
    audioEnabled = false;
    if (skip > 0) {
        setFlags(readByte() & 0xff);
        skip--;
    }
    return skip;
}

private static
void setFlags(int i) {
    loadStep = i;

    // Values of 127 and above mark compressed data; the remainder goes to loadStep.
    if (i >= 127) {
        loadStep -= 127;

        audioEnabled = true;
    }
}

static final
byte[] loadData(int fileIndex) {
    return loadChunk(fileIndex);
}

private static
void skipBytes(int i) {
    if (i == 0)
        return;
    // Memory streams are skipped directly; others are read through a 256-byte scratch buffer.
    if (langDataType == 3)
    {
        currentTransformIdx += i;
        try {
            while (
                i > 0) {
                i = (int) (i
                    - fileStream.skip(i));
            }
        }
        catch (Exception exception1) {}
        return;
    }
    if (audioBuffer == null)
        audioBuffer = new byte[256];
    while (i > 256) {
        readFully(audioBuffer, 0, 256);
        i -= 256;
    }
    if (i > 0)
        readFully(audioBuffer, 0, i);
}

private static
int readByte() {
    int i = 0;
    try {
        // A read failure gives 0 and end of stream gives -1, but the position still advances by
        // one.
        i = fileStream.read();
    }
    catch (Exception exception) {}
    currentTransformIdx++;
    return i;
}

private static
int readShort() {
    return readByte() & 0xff
         | (readByte() & 0xff) << 8;
}

private static
int readFully(byte transform[], int pos, int partLength) {
    int r = 0;
    int t = partLength;

    try {
        while (
            t > 0
        ) {
            int _b = fileStream.read(transform, r,
                t);
            t -= _b;
            r += _b;
        }
    }
    catch (Exception exception) {}

    // Advances by the requested count even when fewer bytes arrive.
    currentTransformIdx += partLength;
    return partLength;
}

public static int currentState;
private static Animation mainAnimation;
public static Animation menuAnimation;
public static Animation coinPanel;
public static Animation confirmSprite;
public static Animation overlayAnimation;
public static Animation backgroundAnimation;
public static int cursorX;
public static int cursorY;
private static boolean fadeActive;
private static int[] valueTable;
private static String[] textTable;
private static int[] dataTable;
public static int[] values;
private static short[] shortValues;
private static byte[] byteValues;
private static boolean awaitingConfirm;
private static int comboCount;
private static String cacheName;
private static int blinkPhase;
private static boolean dialogWrap;
private static int textHeight;
public static boolean active;
private static byte[] dataBuffer;
static boolean ready;
public static int stateIndex;
public static Element[] elements;
private static byte[][] byteArrays;
public static int rowCount;
public static int columnCount;
private static byte[][][] byteTables;
public static int baseValue;
public static boolean dialogVisible;
public static boolean confirmVisible;
private static Vector queue;
static Countdown runState;
public static Sprite[] sprites;
public static short[] textWidths;
public static boolean isLoading;
private static int runCounter;
private static long idleSince;
public static Graphics graphics = null;
private static Graphics frontBuffer = null;
private static Graphics overlayBuffer = null;
static boolean paused;
private static int errorCode;
private static long currentTime;
private static long endTime;
private static boolean forceRedraw;
private static boolean displayReady;
static int frameDelta;
private static long nextTick;
private static int elapsedTotal;
private static int frameCount;
private static byte keyState[];
private static byte inputBuffer[];
private static int lastSpawnTick;
private static Hashtable imageCache;
private static Hashtable defaultKeyMap;
private static int bufferSize = 24;
private static int _fixedOne = 256;
static int intersectX;
static int intersectY;
private static String currentLanguage;
private static InputStream fileStream;
private static int langDataType;
private static byte[] fileBuffer;
private static int fileOffset;
private static int currentTransformIdx;
private static short totalFileCount;
private static int[] blockTable;
private static short fileCount;
private static short[] fileTable;
private static int currentFileIdx;
static int loadStep;
private static boolean audioEnabled;
private static byte[] audioBuffer;
private static byte[] rangeInput;
private static int rangeInputLength;
private static long rangeHigh;
private static long rangeCode;
private static byte[] buffer;
private static int rangeInputPos;
private static short[] probabilities;

}

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * An animation player: plays the animations of one sheet (GameData) at a position and draws the
 * current step to Game.graphics. The static part holds the four tile layers of a level (layer 3 is
 * the collision grid) and the sound channels.
 *
 * Layers: a level gives each layer a cell grid (one byte per cell, row by row), optional cell flags
 * (bit 0 mirror x, bit 1 mirror y) and a size chunk (u16 columns, u16 rows, little-endian). A drawn
 * layer shows frame frameBase + cell of its sheet in every cell. The lowest drawn layer is kept in a
 * buffer image of bufferCols x bufferRows cells (setViewport), redrawn when the view leaves it;
 * higher drawn layers are drawn cell by cell.
 *
 * Sounds: entry id of pack "/3" holds a whole sound file (MIDI, WAV, AMR or MP3, told apart by its
 * first bytes; an empty entry is silent). The entries are read through the main class's pack reader.
 * Playback goes through javax.microedition.media, one player per channel.
 */
final class Animation {

    /** The sheet whose animations this player shows. */
    GameData frameSet;
    /** Draw flags: bit 0 mirrors x, bit 1 mirrors y. */
    int flags;
    private int x;
    private int y;
    private int anim = -1;
    private int step;
    private int time;
    private int loops;
    private int playCount;
    private boolean done = true;
    /** Time of every step in milliseconds, or 0 for the times of the sheet. */
    private int delay;

    Animation(GameData sheet, int x, int y) {
        frameSet = sheet;
        this.x = x;
        this.y = y;
    }

    /**
     * Starts animation a from its first step; loops 1 plays it once, -1 (or 0) repeats it. While
     * a is already the current animation, it goes on where it is (callers set it every frame).
     */
    void play(int a, int count) {
        setFrame(a, count, false);
    }

    /** As play; restart true starts a from its first step even when it is the current one. */
    void setFrame(int a, int count, boolean restart) {
        if (a == anim && !restart) {
            return;
        }
        anim = a;
        step = 0;
        time = 0;
        loops = count;
        playCount = count;
        done = frameSet == null || !frameSet.hasStep(a, 0);
    }

    /** Gives every step the same time in milliseconds; 0 goes back to the times of the sheet. */
    void setDelay(int ms) {
        delay = ms;
    }

    /** Advances by dt milliseconds. A step with time 0 lasts one update. */
    void update(int dt) {
        if (done) {
            return;
        }
        if (!frameSet.hasStep(anim, step)) {
            done = true;
            return;
        }
        int[] steps = frameSet.anims[anim];
        time += dt;
        while (!done) {
            int length = delay > 0 ? delay : steps[step * 5 + 1];
            if (length > 0 && time < length) {
                break;
            }
            time = length > 0 ? time - length : 0;
            if ((step + 1) * 5 < steps.length) {
                step++;
            } else if (loops > 0 && --loops == 0) {
                done = true;
                time = 0;
            } else {
                step = 0;
            }
            if (length <= 0) {
                break;
            }
        }
    }

    void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    void draw() {
        if (frameSet != null) {
            frameSet.drawPart(Game.graphics, anim, step, x, y, flags);
        }
    }

    /** True once a counted play has ended, or when the sheet lacks the animation. */
    boolean isDone() {
        return done;
    }

    int getAnimation() {
        return anim;
    }

    /** Sheet frame shown by the current step, or -1. */
    int getFrame() {
        return frameSet != null && frameSet.hasStep(anim, step) ? frameSet.anims[anim][step * 5] : -1;
    }

    GameData getSheet() {
        return frameSet;
    }

    /** Plays the same animation from the start on another sheet. */
    void copyFrom(GameData other) {
        frameSet = other;
        setFrame(anim, playCount, true);
    }

    // ================================================================== tile layers

    private static final int LAYERS = 4;
    private static int viewWidth = 240;
    private static int viewHeight = 297;
    private static int bufferCols;
    private static int bufferRows;
    private static final byte[][] cells = new byte[LAYERS][];
    private static final byte[][] cellFlags = new byte[LAYERS][];
    private static final GameData[] layerSheets = new GameData[LAYERS];
    private static final int[] columns = new int[LAYERS];
    private static final int[] rows = new int[LAYERS];
    private static final int[] tileSizes = new int[LAYERS];
    private static final int[] frameBases = new int[LAYERS];
    private static final int[] scrollDivX = new int[LAYERS];
    private static final int[] scrollDivY = new int[LAYERS];
    private static final boolean[] visible = new boolean[LAYERS];
    private static final int[] scrollX = new int[LAYERS];
    private static final int[] scrollY = new int[LAYERS];
    private static final Image[] layerImages = new Image[LAYERS];
    private static final Graphics[] layerGraphics = new Graphics[LAYERS];
    private static final int[] bufferX = new int[LAYERS];
    private static final int[] bufferY = new int[LAYERS];
    private static final boolean[] bufferValid = new boolean[LAYERS];

    /** View size in pixels and buffer size in cells. */
    static void setViewport(int width, int height, int cols, int rowCount) {
        viewWidth = width;
        viewHeight = height;
        bufferCols = cols;
        bufferRows = rowCount;
        for (int l = 0; l < LAYERS; l++) {
            layerImages[l] = null;
            layerGraphics[l] = null;
            bufferValid[l] = false;
        }
    }

    private static void setLayer(int l, byte[] grid, byte[] gridFlags, byte[] size, GameData tiles, int base, int tile,
            int divX, int divY, boolean drawn) {
        releaseLayer(l);
        cells[l] = grid;
        cellFlags[l] = gridFlags;
        columns[l] = (size[0] & 0xFF) | (size[1] & 0xFF) << 8;
        rows[l] = (size[2] & 0xFF) | (size[3] & 0xFF) << 8;
        layerSheets[l] = tiles;
        frameBases[l] = base;
        tileSizes[l] = tile;
        scrollDivX[l] = divX > 0 ? divX : 1;
        scrollDivY[l] = divY > 0 ? divY : 1;
        visible[l] = drawn;
    }

    static void loadLayer(int l, byte[] grid, byte[] gridFlags, byte[] size, GameData tiles, int base, int tile,
            int divX, int divY, boolean drawn) {
        setLayer(l, grid, gridFlags, size, tiles, base, tile, divX, divY, drawn);
    }

    static void loadObjectLayer(int l, byte[] grid, byte[] size, byte[] gridFlags, GameData tiles, boolean drawn,
            int tile, int divX, int divY) {
        setLayer(l, grid, gridFlags, size, tiles, 0, tile, divX, divY, drawn);
    }

    /** Value of a cell, or -1 outside the grid. */
    static int getTile(int l, int col, int row) {
        if (cells[l] == null || col < 0 || row < 0 || col >= columns[l] || row >= rows[l]) {
            return -1;
        }
        return cells[l][row * columns[l] + col] & 0xFF;
    }

    /** Sets the cell under pixel px, py; flags -1 keeps the cell's flags. */
    static void setTile(int l, int px, int py, int value, int f) {
        if (cells[l] == null || px < 0 || py < 0) {
            return;
        }
        int col = px / tileSizes[l];
        int row = py / tileSizes[l];
        if (col >= columns[l] || row >= rows[l]) {
            return;
        }
        int i = row * columns[l] + col;
        cells[l][i] = (byte) value;
        if (f >= 0 && cellFlags[l] != null && i < cellFlags[l].length) {
            cellFlags[l][i] = (byte) f;
        }
        bufferValid[l] = false;
    }

    static int getColumns(int l) {
        return columns[l];
    }

    static int getRows(int l) {
        return rows[l];
    }

    static int layerWidth(int l) {
        return columns[l] * tileSizes[l];
    }

    static int layerHeight(int l) {
        return rows[l] * tileSizes[l];
    }

    static void setLayerScroll(int l, int sx, int sy) {
        scrollX[l] = sx;
        scrollY[l] = sy;
    }

    /** The buffer is drawn again from the cells before it is next shown. */
    static void resetLayer(int l) {
        bufferValid[l] = false;
    }

    static void releaseLayer(int l) {
        cells[l] = null;
        cellFlags[l] = null;
        layerSheets[l] = null;
        columns[l] = 0;
        rows[l] = 0;
        visible[l] = false;
        layerImages[l] = null;
        layerGraphics[l] = null;
        bufferValid[l] = false;
    }

    private static void makeBuffer(int l) {
        if (layerImages[l] == null) {
            int tile = tileSizes[l];
            int w = Math.max(bufferCols * tile, viewWidth + tile);
            int h = Math.max(bufferRows * tile, viewHeight + tile);
            layerImages[l] = Image.createImage(w, h);
            layerGraphics[l] = layerImages[l].getGraphics();
            bufferValid[l] = false;
        }
    }

    /** Graphics of the layer's buffer image (made if missing). */
    static Graphics loadGraphics(int l) {
        makeBuffer(l);
        return layerGraphics[l];
    }

    static Image loadImage(int l) {
        makeBuffer(l);
        return layerImages[l];
    }

    private static int floorTo(int v, int tile) {
        return v >= 0 ? v - v % tile : v - (tile + v % tile) % tile;
    }

    private static void drawCells(Graphics g, int l, int left, int top, int width, int height, int ox, int oy) {
        int tile = tileSizes[l];
        GameData tiles = layerSheets[l];
        if (tiles == null || tile <= 0) {
            return;
        }
        int col0 = Math.max(floorTo(left, tile) / tile, 0);
        int row0 = Math.max(floorTo(top, tile) / tile, 0);
        int col1 = Math.min((left + width + tile - 1) / tile, columns[l]);
        int row1 = Math.min((top + height + tile - 1) / tile, rows[l]);
        byte[] grid = cells[l];
        byte[] gridFlags = cellFlags[l];
        for (int r = row0; r < row1; r++) {
            for (int c = col0; c < col1; c++) {
                int i = r * columns[l] + c;
                int f = gridFlags != null && i < gridFlags.length ? gridFlags[i] & 3 : 0;
                tiles.drawFrame(g, frameBases[l] + (grid[i] & 0xFF), c * tile - ox, r * tile - oy, f);
            }
        }
    }

    /** Brings the layer's buffer up to date with its scroll position. */
    static void refreshLayer(int l) {
        if (cells[l] == null || !visible[l]) {
            return;
        }
        makeBuffer(l);
        int tile = tileSizes[l];
        int sx = scrollX[l] / scrollDivX[l];
        int sy = scrollY[l] / scrollDivY[l];
        int w = layerImages[l].getWidth();
        int h = layerImages[l].getHeight();
        if (bufferValid[l] && sx >= bufferX[l] && sy >= bufferY[l] && sx + viewWidth <= bufferX[l] + w
                && sy + viewHeight <= bufferY[l] + h) {
            return;
        }
        bufferX[l] = floorTo(sx, tile);
        bufferY[l] = floorTo(sy, tile);
        Graphics g = layerGraphics[l];
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        drawCells(g, l, bufferX[l], bufferY[l], w, h, bufferX[l], bufferY[l]);
        bufferValid[l] = true;
    }

    /**
     * Draws the drawn layers from firstLayer up at x, y: the lowest one from its buffer, the others
     * cell by cell.
     */
    static void drawAll(Graphics g, int x, int y, int firstLayer) {
        boolean buffered = false;
        for (int l = firstLayer; l < LAYERS; l++) {
            if (cells[l] == null || !visible[l]) {
                continue;
            }
            int sx = scrollX[l] / scrollDivX[l];
            int sy = scrollY[l] / scrollDivY[l];
            if (!buffered) {
                refreshLayer(l);
                g.drawImage(layerImages[l], x + bufferX[l] - sx, y + bufferY[l] - sy, Graphics.TOP | Graphics.LEFT);
                buffered = true;
            } else {
                drawCells(g, l, sx, sy, viewWidth, viewHeight, sx - x, sy - y);
            }
        }
    }

    /** Stamps a frame into the layer's buffer at world position wx, wy. */
    static void drawFrame(int l, GameData frames, int frame, int wx, int wy, int f) {
        if (frames != null && layerGraphics[l] != null && bufferValid[l]) {
            frames.drawFrame(layerGraphics[l], frame, wx - bufferX[l], wy - bufferY[l], f);
        }
    }

    // ================================================================== sounds

    private static final int CHANNELS = 4;
    /** Master volume 0-100, kept in the save. */
    static int soundLevel = 100;
    private static byte[][] entries;
    private static Player[] entryPlayers;
    private static final Player[] channelPlayers = new Player[CHANNELS];
    private static final int[] channelSounds = { -1, -1, -1, -1 };
    private static final int[] channelLoops = new int[CHANNELS];
    private static final int[] channelVolumes = new int[CHANNELS];
    private static final int[] channelDelays = new int[CHANNELS];

    static void initSounds(int count) {
        entries = new byte[count][];
        entryPlayers = new Player[count];
    }

    static boolean isEntryLoaded(int id) {
        return entries != null && id >= 0 && id < entries.length && entries[id] != null;
    }

    /** Reads entry id of pack `pack`; an entry that gives no data is a silent sound. */
    static void loadEntry(String pack, int id) {
        Game.openResource(pack);
        byte[] data = Game.loadData(id);
        Game.closeResource();
        entries[id] = data != null ? data : new byte[0];
    }

    /** Drops entry id and its player. */
    static void loadEntryDirect(int id) {
        if (entryPlayers[id] != null) {
            entryPlayers[id].close();
            entryPlayers[id] = null;
        }
        entries[id] = null;
    }

    private static String typeOf(byte[] d) {
        if (d.length >= 4 && d[0] == 'M' && d[1] == 'T' && d[2] == 'h' && d[3] == 'd') {
            return "audio/midi";
        }
        if (d.length >= 4 && d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F') {
            return "audio/x-wav";
        }
        if (d.length >= 5 && d[0] == '#' && d[1] == '!' && d[2] == 'A' && d[3] == 'M' && d[4] == 'R') {
            return "audio/amr";
        }
        if (d.length >= 3 && (d[0] == 'I' && d[1] == 'D' && d[2] == '3' || d[0] == (byte) 0xFF && (d[1] & 0xE0) == 0xE0)) {
            return "audio/mpeg";
        }
        return null;
    }

    private static Player playerOf(int id) throws Exception {
        if (entryPlayers[id] == null) {
            Player p = Manager.createPlayer(new ByteArrayInputStream(entries[id]), typeOf(entries[id]));
            p.realize();
            p.prefetch();
            entryPlayers[id] = p;
        }
        return entryPlayers[id];
    }

    /** Makes the players of all loaded entries ready. */
    static void prepareSounds() {
        if (entries == null) {
            return;
        }
        for (int id = 0; id < entries.length; id++) {
            if (entries[id] != null && entries[id].length > 0) {
                try {
                    playerOf(id);
                } catch (Exception e) {
                    entryPlayers[id] = null;
                }
            }
        }
    }

    /**
     * Plays sound id on a channel, replacing what it played: loops 0 repeats, n plays n times;
     * volume 0-100 is scaled by soundLevel; the sound starts after `delay` ticks.
     */
    static void playSound(int channel, int id, int loops, int volume, int delay) {
        stopMusic(channel);
        if (!isEntryLoaded(id) || entries[id].length == 0) {
            return;
        }
        channelSounds[channel] = id;
        channelLoops[channel] = loops;
        channelVolumes[channel] = volume;
        channelDelays[channel] = delay;
        if (delay <= 0) {
            start(channel);
        }
    }

    private static void start(int channel) {
        try {
            Player p = playerOf(channelSounds[channel]);
            p.stop();
            p.setLoopCount(channelLoops[channel] == 0 ? -1 : channelLoops[channel]);
            try {
                p.setMediaTime(0);
            } catch (Exception e) {
                // Players that cannot seek start from where they stopped.
            }
            VolumeControl volume = (VolumeControl) p.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(channelVolumes[channel] * soundLevel / 100);
            }
            p.start();
            channelPlayers[channel] = p;
        } catch (Exception e) {
            channelSounds[channel] = -1;
        }
    }

    /** Stops a channel. */
    static void stopMusic(int channel) {
        Player p = channelPlayers[channel];
        channelPlayers[channel] = null;
        channelSounds[channel] = -1;
        channelDelays[channel] = 0;
        if (p != null) {
            try {
                p.stop();
            } catch (Exception e) {
                // The player was closed or had already stopped.
            }
        }
    }

    static void stopSounds() {
        for (int c = 0; c < CHANNELS; c++) {
            stopMusic(c);
        }
    }

    /** Stops a channel and closes its player. */
    static void reset(int channel) {
        Player p = channelPlayers[channel];
        stopMusic(channel);
        if (p != null) {
            p.close();
            for (int id = 0; entryPlayers != null && id < entryPlayers.length; id++) {
                if (entryPlayers[id] == p) {
                    entryPlayers[id] = null;
                }
            }
        }
    }

    /** Stops every channel and closes its player (the game is paused). */
    static void release() {
        for (int c = 0; c < CHANNELS; c++) {
            reset(c);
        }
    }

    /** True while the channel plays. */
    static boolean isReady(int channel) {
        Player p = channelPlayers[channel];
        return p != null && p.getState() == Player.STARTED;
    }

    /** Once per frame: starts delayed sounds and frees channels whose sound has ended. */
    static void tick() {
        for (int c = 0; c < CHANNELS; c++) {
            if (channelPlayers[c] == null) {
                if (channelSounds[c] >= 0 && --channelDelays[c] <= 0) {
                    start(c);
                }
            } else if (channelPlayers[c].getState() != Player.STARTED) {
                channelPlayers[c] = null;
                channelSounds[c] = -1;
            }
        }
    }
}

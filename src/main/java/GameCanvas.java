import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas whose drawing and per-frame logic both branch on currentScene (101, 102, 103, 105, 106,
 * 107). All state is static, so any instance shares one set of fields, and every draw goes through
 * the shared graphics field.
 */
public final class GameCanvas extends Canvas implements Runnable, LevelTable {
    private static int frameTick;
    public static int elapsedMs;
    private static Animation arrowUpSprite;
    private static Animation arrowDownSprite;
    public static Animation dataStore;
    public static Animation audioLayer;
    public static Animation coinPanel;
    public static Animation confirmSprite;
    public static Animation mapPanel;
    private static Animation cursorSprite;
    public static Animation backgroundEffect;
    public static Animation aboutScreen;
    public static Animation backSprite;
    public static int cursorY;
    private static int[] frameCounts;
    public static int[] activeIndices;
    public static int currentLevel;
    public static int elapsedFrames;
    public static int currentLevel2;
    private static boolean fullScreen;
    static int alpha;
    static int fadeColorRgb;
    static boolean dirty2;
    static int noticeId;
    static boolean allowInput;
    static boolean autoFire;
    private static boolean bossActive;
    static boolean dirty3;
    static boolean menuReady;
    static boolean blocked;
    static boolean debugMode;
    static int coinsCollected;
    private static int[] ammoCounts;
    private static int bonusCounter;
    private static int flashTicks;
    private static boolean flipDirection;
    public static int currentScene;
    public static int bannerY;
    private static short[] animTable;
    public static boolean cinematicLoaded;
    private static boolean fadingOut;
    private static boolean effectPending;
    private static int animOffset;
    public static int scrollX;
    public static int scrollY;
    public static int cameraX3;
    public static int cameraY2;
    public static int delayTimer;
    public static int dragDeltaY;
    public static boolean hasSpecialItem;
    public static boolean hasBonus;
    public static boolean aboutShown;
    public static boolean shopOpen;
    public static boolean debugMode2;
    public static boolean dialogVisible;
    public static boolean confirmVisible;
    public static boolean hintVisible;
    public static boolean bossDefeated;
    private static boolean needsSaveReset;
    private static boolean exitRequested2;
    static KeyInput activePopup;
    static int pointerX;
    static int pointerY;
    public static GameData[] sprites;
    public static Sprite currentScript;
    public static String statusText;
    public static short[] textWidths;
    public static Graphics graphics = null;
    static int frameDelta;

    public static void clearDisplay() {
        Animation.clearCache(0);
    }

    /**
     * Reports false unless fullScreen is set, and also when Animation.isReady throws, so a failed
     * readiness check counts as not loaded rather than escaping to the caller.
     */
    public static boolean isLoaded() {
        if (!fullScreen) {
            return false;
        }
        try {
            if (!Animation.isReady(0)) {
                return false;
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    public static void setDrawColor(int color) {
        graphics.setColor(color);
    }

    public static void fillRect(int x, int y, int width, int height) {
        fillRect2(x, y, width, height);
    }

    // Replaces every "$$" marker in text with the replacement.
    private static String substituteMarker(String text, String replacement) {
        String result = "";
        if (text.indexOf('$') < 0) {
            return text;
        }
        int start = 0;
        int pos = 0;
        do {
            // Past the last '$', or with '$' as the final character, the rest of the text from
            // start is appended and pos = -1 ends the loop.
            if ((pos = text.indexOf('$', pos)) < 0 || pos == text.length() - 1) {
                result = new StringBuffer().append(result).append(text.substring(start)).toString();
                pos = -1;
                continue;
            }
            char next = text.charAt(pos + 1);
            if (next == '$') {
                result = new StringBuffer().append(result).append(text.substring(start, pos)).toString();
                result = new StringBuffer().append(result).append(replacement).toString();
                // Skips both marker characters, so the replacement is never rescanned for markers.
                start = (pos += 2);
                continue;
            }
            ++pos;
        } while (pos >= 0);
        return result;
    }

    private static void paintState() {
        // Clip to the full 240x297 drawing area before any scene draws; later draws in each branch
        // paint over earlier ones.
        setClip(0, 0, 240, 297);
        if (currentScene == 102) {
            if (!blocked && !debugMode) {
                Stats.draw();
                return;
            }
            Animation.drawAll(graphics, 0, 0, 0);
            Sprite.drawLayers(false);
            Sprite.drawLayer(3, false);
            if (sprites[0] != null) {
                sprites[0].drawFrame(graphics, 178, 120, 265, 0);
            }
            if (!debugMode && blocked) {
                drawLabel(120, 0, new StringBuffer().append(getSlotString(122)).append("  ").append(Stats.score).toString(), 120, 197, 17);
                drawLabel(120, 1, getSlotString(287 + Stats.levelIndex), 120, 210, 17);
                String hint = getSlotString(206);
                sprites[120].setStyle(0);
                sprites[120].drawWrapped(graphics, hint, sprites[120].wrapText(hint, 230, 0), 120, 223, 0, 1000, 17);
            } else if (debugMode) {
                statusText = substituteMarker(getSlotString(2050), "5");
                textWidths = sprites[120].wrapText(statusText, 210, 0);
                sprites[120].setStyle(1);
                int spacing = sprites[120].getSpacing();
                sprites[120].setSpacing(spacing);
                sprites[120].drawWrapped(graphics, statusText, textWidths, 120, 224, 0, 999, 3);
                sprites[120].setSpacing(spacing);
            }
            // The cursor uses 8 fractional bits; + binds before <<, so scrollX = 10 gives (10 +
            // 117) << 8 = 32512.
            ScriptedScene.cursor.x = scrollX + 117 << 8;
            ScriptedScene.cursor.y = scrollY + 247 << 8;
            ScriptedScene.cursor.render();
            if (Sprite.isRegionPressed(0, 0, 50, 40)) {
                sprites[0].drawFrame(graphics, 17, 0, 297, 0);
            } else {
                sprites[0].drawFrame(graphics, 16, 0, 297, 0);
            }
            if (mapPanel != null && debugMode2) {
                mapPanel.draw();
            }
        } else if (currentScene == 107) {
            if (sprites[0] != null) {
                sprites[0].drawFrame(graphics, 143, 0, 0, 0);
            }
            if (!blocked && !debugMode) {
                if (sprites[0] != null) {
                    sprites[0].drawFrame(graphics, 147, 120, 0, 0);
                }
                if (!autoFire) {
                    int key = findReleasedKey();
                    drawCenteredLabel(85, 0);
                    if (coinsCollected == 0) {
                        drawLabel(119, 0, getSlotString(418), 120, 148, 17);
                    } else {
                        for (int row = -1; row < 2; ++row) {
                            // With flashTicks 0 only the middle row is drawn. With flashTicks 1
                            // (two entries), flipDirection hides either the row below or the row
                            // above, so the list never wraps back to the same entry.
                            if ((flashTicks != 0 || row == 0) && (flashTicks != 1 || (!flipDirection || row != 1) && (flipDirection || row != -1))) {
                                sprites[0].drawFrame(graphics, row != 0 ? 148 : 149, 14, 83 + (row + 1) * 50, 0);
                                // Adding flashTicks + 1 before % keeps the index non-negative,
                                // since Java % takes the sign of the dividend. With three entries
                                // (flashTicks 2) and bonusCounter 0, row -1 gives (0 - 1 + 3) % 3
                                // = 2.
                                drawLabel(120, row != 0 ? 2 : 3, getSlotString(287 + ammoCounts[(bonusCounter + row + (flashTicks + 1)) % (flashTicks + 1)]), 126, 91 + (row + 1) * 50, 17);
                                // The number shown is the stored value plus one, so entry 0
                                // displays as "1".
                                drawLabel(121, row != 0 ? 0 : 2, new StringBuffer().append("").append(ammoCounts[(bonusCounter + row + (flashTicks + 1)) % (flashTicks + 1)] + 1).toString(), 24, 96 + (row + 1) * 50, 17);
                            }
                        }
                    }
                    if (coinsCollected != 0) {
                        drawLabel(121, 0, getSlotString(0), 7, 290, 36);
                    }
                    drawLabel(121, 0, getSlotString(2), 233, 290, 40);
                    if (shopOpen) {
                        audioLayer.setPosition(209, 266);
                        audioLayer.draw();
                    }
                    // The up arrow appears with three or more entries, or with exactly two when
                    // flipDirection allows moving up; the check at 529 uses the same rule.
                    if (flashTicks > 0 && (flashTicks >= 2 || flipDirection)) {
                        if (hintVisible && backgroundEffect != null) {
                            backgroundEffect.draw();
                        } else if (key != 8 && key != 1 && (!hasSpecialItem && !hasBonus || activePopup == null || activePopup.id != 203)) {
                            arrowUpSprite.draw();
                        } else {
                            sprites[117].drawFrame(graphics, 3, 120, 58, 0);
                        }
                    }
                    if (flashTicks > 0 && (flashTicks >= 2 || !flipDirection)) {
                        if (bossDefeated && aboutScreen != null) {
                            aboutScreen.draw();
                        } else if (key != 14 && key != 2 && (!hasSpecialItem && !hasBonus || activePopup == null || activePopup.id != 204)) {
                            arrowDownSprite.draw();
                        } else {
                            sprites[117].drawFrame(graphics, 5, 120, 248, 0);
                        }
                    }
                } else {
                    // level is 1-based, so level - 1 indexes levelData and both slot-string
                    // tables.
                    int level = ammoCounts[bonusCounter] + 1;
                    sprites[0].drawFrame(graphics, 148, 14, 48, 0);
                    drawLabel(120, 2, getSlotString(level + 287 - 1), 127, 57, 17);
                    drawLabel(121, 0, new StringBuffer().append("").append(level).toString(), 24, 60, 17);
                    // the selected option blinks every 512 ms
                    if (!bossActive) {
                        sprites[0].drawFrame(graphics, 150, 65, 178, 0);
                        sprites[0].drawFrame(graphics, (System.currentTimeMillis() & 512L) != 0L ? 153 : 152, 130, 178, 0);
                    } else {
                        sprites[0].drawFrame(graphics, (System.currentTimeMillis() & 512L) != 0L ? 151 : 150, 65, 178, 0);
                        sprites[0].drawFrame(graphics, 152, 130, 178, 0);
                    }
                    drawLabel(121, 0, getSlotString(0), 7, 290, 36);
                    if (confirmVisible) {
                        confirmSprite.draw();
                    }
                    int difficulty = LevelTable.levelData[level - 1][7];
                    // Each level owns 12 consecutive slot strings starting at 4097, so level 3
                    // reads slot 4121. The string must parse as an integer or parseInt throws
                    // NumberFormatException.
                    int target = Integer.parseInt(getSlotString(4097 + (level - 1) * 12));
                    int lineHeight = sprites[121].getLineHeight();
                    drawLabel(121, 0, new StringBuffer().append(getSlotString(204)).append(" ").append(target).toString(), 120, lineHeight + 148, 3);
                    // Two slots per difficulty value: difficulty 2 reads slot 106 + 4 = 110.
                    drawLabel(121, 0, getSlotString(106 + (difficulty << 1)), 120, 148 - lineHeight, 3);
                }
            } else {
                if (sprites[0] != null) {
                    sprites[0].drawFrame(graphics, 178, 120, 183, 0);
                }
                if (!debugMode && blocked) {
                    drawLabel(120, 0, new StringBuffer().append(getSlotString(122)).append("  ").append(Stats.score).toString(), 120, 118, 17);
                    drawLabel(120, 1, getSlotString(287 + Stats.levelIndex), 120, 136, 17);
                    drawLabel(120, 0, getSlotString(206), 120, 154, 17);
                } else if (debugMode) {
                    statusText = substituteMarker(getSlotString(2050), "5");
                    textWidths = sprites[120].wrapText(statusText, 177, 0);
                    sprites[120].setStyle(1);
                    sprites[120].drawWrapped(graphics, statusText, textWidths, 120, 141, 0, 999, 3);
                }
                // Bit 9 of the millisecond clock flips every 512 ms, so this prompt shows for half
                // of each second-long cycle.
                if ((System.currentTimeMillis() & 512L) != 0L) {
                    setClip(0, 0, 240, 297);
                    drawLabel(120, 1, getSlotString(40), 120, 275, 3);
                }
            }
            if (Sprite.isRegionPressed(0, 0, 50, 40)) {
                sprites[0].drawFrame(graphics, 17, 0, 297, 0);
            } else if (currentScene != 107) {
                sprites[0].drawFrame(graphics, 16, 0, 297, 0);
            }
            if (mapPanel != null && debugMode2) {
                mapPanel.draw();
            }
        } else if (currentScene == 106) {
            graphics.setColor(0);
            fillRect2(0, 0, 240, 297);
            drawLabel(121, 6, getSlotString(455), 120, 20, 3);
            sprites[0].drawFrame(graphics, 195, 120, 108, 0);
            sprites[4].drawAnimFrame(graphics, 0, 0, 55, 145, 0);
            sprites[3].drawAnimFrame(graphics, 0, 0, 185, 145, 1);
            drawLabel(121, 0, getSlotString(451), 220, 272, 40);
            int style = sprites[120].getStyle();
            int spacing = sprites[120].getSpacing();
            sprites[120].setStyle(4);
            sprites[120].setSpacing(4);
            // Style and spacing are saved and restored around this draw because sprites[120] is
            // shared by other text draws.
            sprites[120].drawWrappedLimited(graphics, statusText, textWidths, 120, 207, 0, 1000, 3, 1000);
            sprites[120].setStyle(style);
            sprites[120].setSpacing(spacing);
            // Visible on ticks 6 to 9 of every 10.
            if (frameTick % 10 > 5) {
                drawLabel(120, 1, getSlotString(40), 120, 287, 33);
            }
        } else if (currentScene == 105) {
            if (sprites[1] != null) {
                sprites[1].drawFrame(graphics, 1, 0, 0, 0);
                sprites[1].drawFrame(graphics, 0, 0, 0, 0);
                if (sprites[0] != null) {
                    sprites[0].drawFrame(graphics, 141, 120, 148, 0);
                }
                sprites[1].drawFrame(graphics, 2 + currentLevel2, 120, 134, 0);
                drawLabel(121, 0, getSlotString(107 + 2 * currentLevel2), 120, 188, 3);
            }
            if (bannerY != 202 && bannerY != 200) {
                if ((elapsedFrames > textWidths[0] || currentScene == 105) && (System.currentTimeMillis() & 512L) != 0L) {
                    setClip(0, 0, 240, 297);
                    drawLabel(120, 0, getSlotString(40), 121, 283, 3);
                    drawLabel(120, 2, getSlotString(40), 120, 282, 3);
                }
            } else {
                // The clamps at 357 and 365 keep alpha within 0..255, so alpha << 24 fills only
                // the top byte above the 24-bit fadeColorRgb.
                setDrawColor(alpha << 24 | fadeColorRgb);
                fillRect2(0, 0, 240, 297);
            }
        } else {
            Animation.drawAll(graphics, 0, 0, 0);
            Sprite.drawLayers(false);
            Sprite.drawLayer(3, false);
            if (currentScene == 101) {
                currentScript.render();
                if (currentScript.sprite.isFinished()) {
                    currentScript.setAction(4);
                }
            }
            if (!fadingOut || currentScene == 103) {
                sprites[0].drawFrame(graphics, 99, 165, 62, 0);
                if (Sprite.isRegionPressed(350, 0, 50, 45) || Sprite.isRegionTouched(350, 0, 50, 45)) {
                    sprites[0].drawFrame(graphics, 46, 199, 297, 0);
                } else if (ScriptedScene.menuOpen) {
                    sprites[0].drawFrame(graphics, 32, 199, 297, 0);
                } else if (elapsedMs > 60000) {
                    // After more than 60000 ms the counter restarts from this frame's delta; in
                    // that frame no button frame is drawn.
                    elapsedMs = frameDelta;
                } else if (!allowInput) {
                    if (ScriptedScene.sceneState != 1 && !cinematicLoaded) {
                        sprites[0].drawFrame(graphics, 31, 227, 284, 0);
                    } else if (currentScene != 103) {
                        sprites[0].drawFrame(graphics, 197, 120, 297, 0);
                    }
                }
                if (dirty2) {
                    drawLabel(120, 2, getSlotString(noticeId), 76, 6, 20);
                }
            }
            if (currentScene == 103) {
                ScriptedScene.drawScene();
            }
            if (currentScene != 103 && !ScriptedScene.menuOpen || allowInput) {
                if (!allowInput) {
                    sprites[0].drawFrame(graphics, 93, 120, 297, 0);
                }
            } else {
                sprites[0].drawFrame(graphics, 196, 120, 297, 0);
            }
            if (bannerY == 202 || bannerY == 200) {
                setDrawColor(alpha << 24 | fadeColorRgb);
                fillRect2(0, 0, 240, 297);
            }
            if (currentScene == 101) {
                Sprite.drawLayer(4, false);
            }
            ScriptedScene.drawMenuOverlay();
            if (fadingOut && currentScene == 101) {
                if (effectPending) {
                    setDrawColor(alpha << 24);
                    fillRect2(0, 25, 240, 247);
                    // fade in to full alpha, then back out
                    if (ScriptedScene.heldPiece == 0) {
                        // animOffset must be 1..255: zero throws ArithmeticException, and above
                        // 255 the step is 0 so the fade never finishes. With animOffset 10 the
                        // step is 25, and the clamp lifts 275 to exactly 255 on the 11th frame so
                        // the equality check can fire.
                        alpha += 255 / animOffset;
                        if (alpha > 255) {
                            alpha = 255;
                        }
                        if (alpha == 255) {
                            ScriptedScene.heldPiece = 1;
                        }
                    } else {
                        alpha -= 255 / animOffset;
                        if (alpha < 0) {
                            alpha = 0;
                        }
                        if (alpha == 0) {
                            effectPending = false;
                        }
                    }
                }
                graphics.setColor(0);
                fillRect2(0, 0, 240, 25);
                fillRect2(0, 272, 240, 25);
                sprites[0].drawFrame(graphics, 196, 120, 297, 0);
                sprites[0].drawFrame(graphics, 197, 120, 297, 0);
            }
            if (Sprite.isRegionPressed(0, 0, 50, 40)) {
                sprites[0].drawFrame(graphics, 17, 0, 297, 0);
            } else if (!allowInput) {
                sprites[0].drawFrame(graphics, 16, 0, 297, 0);
            }
            if (mapPanel != null && debugMode2) {
                mapPanel.draw();
            }
        }
    }

    private static void drawCenteredLabel(int labelId, int y) {
        int width = sprites[0].getFrameWidth(162);
        int height = sprites[0].getFrameHeight(162);
        // Centers frame 162 on x = 120, half the 240-pixel width; a 100-pixel frame starts at x =
        // 70.
        sprites[0].drawFrame(graphics, 162, 120 - (width >> 1), 0, 0);
        sprites[121].drawString(graphics, getSlotString(labelId), 120, height >> 1, 17);
    }

    private static void updateState() {
        if (currentScene == 102) {
            if (aboutShown && activePopup != null && activePopup.id == 201 && !debugMode2 && Stats.state == 0) {
                debugMode2 = true;
                mapPanel.setAnimation(42, 1);
                mapPanel.setPosition(0, 297);
                // mapPanel must already exist in this scene; unlike scenes 107 and the default
                // scene, it is not created here.
                resetPointerState();
            }
            if (debugMode2) {
                mapPanel.update(frameDelta);
            }
            if (blocked || debugMode) {
                if (debugMode) {
                    if (findReleasedKey() == 11 || findReleasedKey() == 5) {
                        if (blocked) {
                            debugMode = false;
                        } else {
                            if (Stats.trigger != null && Stats.trigger.type == 105) {
                                // Type 105 triggers enter scene 103 first; the currentScene check
                                // after it only falls back to 101 when that did not happen.
                                setScreen(103);
                                ScriptedScene.enterScene(Stats.trigger.params[7], Stats.trigger.params[8], Stats.trigger.params[16]);
                                ScriptedScene.activeActor = Stats.trigger;
                                debugMode = false;
                            }
                            if (currentScene != 103) {
                                setScreen(101);
                                debugMode = false;
                            }
                        }
                    }
                } else if ((findReleasedKey() == 11 || findReleasedKey() == 5) && !debugMode) {
                    if (Stats.trigger != null && Stats.trigger.type == 105) {
                        setScreen(103);
                        ScriptedScene.enterScene(Stats.trigger.params[7], Stats.trigger.params[8], Stats.trigger.params[16]);
                        ScriptedScene.activeActor = Stats.trigger;
                        blocked = false;
                    }
                    if (currentScene != 103) {
                        setScreen(101);
                        blocked = false;
                    }
                }
            } else {
                Stats.update();
            }
        } else if (currentScene == 103) {
            // commands holds three entries per scene step, and key 19 forces an advance only when
            // the current step's first entry is not 101.
            if (findReleasedKey() == 19 && ScriptedScene.commands[ScriptedScene.sceneIndex * 3] != 101) {
                ScriptedScene.forceAdvance = true;
            }
            if (!debugMode2) {
                ScriptedScene.updateScene();
            }
            // Runs updateScene repeatedly until it clears forceAdvance itself; nothing else here
            // ends the loop.
            while (ScriptedScene.forceAdvance) {
                ScriptedScene.updateScene();
            }
        } else if (currentScene == 107) {
            if (aboutShown && activePopup != null && activePopup.id == 201 && !debugMode2 && Stats.state == 0) {
                debugMode2 = true;
                mapPanel.setAnimation(42, 1);
                mapPanel.setPosition(0, 297);
                resetPointerState();
            }
            if (debugMode2) {
                mapPanel.update(frameDelta);
            }
            if (blocked || debugMode) {
                if (findReleasedKey() == 11 || findReleasedKey() == 5) {
                    if (debugMode) {
                        debugMode = false;
                    } else {
                        blocked = false;
                    }
                }
            } else {
                if (menuReady) {
                    clearWidgets();
                    // The full-screen widget is added first. The three row widgets sit 50 pixels
                    // apart at y 83, 133 and 183, matching the rows drawn at 83 + (row + 1) * 50.
                    addWidget(0, 0, 240, 297, 213);
                    requestTransition(-1, -3, false);
                    addWidget(0, 0, 62, 40, 201);
                    if (!autoFire) {
                        addWidget(0, 257, 62, 40, 202);
                        for (int row = 0; row < 3; ++row) {
                            addWidget(14, 83 + row * 50, 480, 45, row);
                        }
                        addWidget(105, 51, 60, 30, 203);
                        addWidget(105, 241, 60, 30, 204);
                    } else {
                        addWidget(130, 178, 125, 82, 354);
                        addWidget(65, 178, 125, 82, 309);
                    }
                    menuReady = false;
                }
                int key = findReleasedKey();
                if (aboutShown && activePopup != null && activePopup.id == 201 && !debugMode2) {
                    debugMode2 = true;
                    mapPanel = new Animation(sprites[0], 0, 0);
                    mapPanel.setAnimation(42, 1);
                    mapPanel.setPosition(0, 297);
                    resetPointerState();
                }
                if (debugMode2) {
                    mapPanel.update(frameDelta);
                }
                if (!autoFire) {
                    if (key == 19) {
                        dirty3 = false;
                        bonusCounter = 0;
                        shopOpen = false;
                        audioLayer = null;
                        setScreen(101);
                        showScreen(18);
                    }
                    if (coinsCollected == 0) {
                        // This early return, like those at 571, 589 and 592, skips the reset of
                        // aboutShown at the end, so a tap stays set into the next update.
                        return;
                    }
                    if (arrowUpSprite != null) {
                        arrowUpSprite.setPosition(120, 58);
                        arrowUpSprite.update(frameDelta);
                    }
                    if (arrowDownSprite != null) {
                        arrowDownSprite.setPosition(120, 248);
                        arrowDownSprite.update(frameDelta);
                    }
                    if (key == 11 || key == 5 || key == 18) {
                        needsSaveReset = false;
                        cursorSprite = null;
                        resetPointerState();
                        autoFire = true;
                        menuReady = true;
                        showScreen(17);
                        bossActive = false;
                    }
                    if (key == 8 || key == 1) {
                        if (flashTicks >= 2 || flipDirection) {
                            // Same wrap rule as the drawing code: moving up from entry 0 with
                            // three entries lands on 2. flipDirection toggles on every move so
                            // that, with two entries, only the opposite direction is offered next.
                            bonusCounter = (bonusCounter - 1 + (flashTicks + 1)) % (flashTicks + 1);
                            flipDirection = !flipDirection;
                        }
                    }
                    if (key == 14 || key == 2) {
                        if (flashTicks >= 2 || !flipDirection) {
                            bonusCounter = (bonusCounter + 1 + (flashTicks + 1)) % (flashTicks + 1);
                            flipDirection = !flipDirection;
                        }
                    }
                } else {
                    // Keys 10, 3, 12 and 4 all flip between the two options drawn at x 65 and 130.
                    if (key == 10 || key == 3 || key == 12 || key == 4) {
                        bossActive = !bossActive;
                    }
                    if (key == 11 || key == 5 || key == 18) {
                        if (!bossActive) {
                            autoFire = false;
                            menuReady = true;
                            confirmVisible = false;
                            confirmSprite = null;
                            showScreen(18);
                        } else {
                            currentLevel = 18;
                            // Shares the frameCounts array rather than copying it, so later writes
                            // through either field affect both.
                            activeIndices = frameCounts;
                            dirty3 = true;
                            dialogVisible = false;
                            coinPanel = null;
                            // Passes the 0-based stored entry, not the 1-based level shown on
                            // screen.
                            Stats.startLevel(ammoCounts[bonusCounter], null, null);
                            setScreen(102);
                            showScreen(17);
                        }
                    }
                }
            }
        } else if (currentScene == 106) {
            if (findReleasedKey() == 11 || findReleasedKey() == 5 || aboutShown) {
                exitRequested2 = true;
                setPendingIndex(19);
            }
        } else if (currentScene == 105) {
            if (!updateFade()) {
                return;
            }
            int key;
            // Confirmation is ignored until frameTick exceeds 6.
            if (((key = findReleasedKey()) == 11 || key == 5 || aboutShown) && frameTick > 6) {
                setScreen(101);
                sprites[1] = null;
                Sprite.touchState = 0;
                Animation.clearCache(0);
                // Collapses currentLevel2 onto screens: 0 and 1 map to 0 and 1, 2 to 4 map to 1 to
                // 3, and 5 or more drop by 2. So 5 shows screen 3 + 3 = 6, and 1 and 2 both show
                // screen 4.
                int screen = currentLevel2;
                if (currentLevel2 >= 5) {
                    screen -= 2;
                } else if (currentLevel2 >= 2) {
                    screen--;
                }
                showScreenAnimated(screen + 3, false);
            }
        } else {
            if (!updateFade()) {
                return;
            }
            if (bannerY == 202) {
                return;
            }
            if (aboutShown && activePopup != null && activePopup.id == 201 && !debugMode2) {
                debugMode2 = true;
                mapPanel = new Animation(sprites[0], 0, 0);
                mapPanel.setAnimation(42, 1);
                mapPanel.setPosition(0, 297);
                resetPointerState();
            }
            if (debugMode2) {
                mapPanel.update(frameDelta);
            }
            if (cinematicLoaded && !ScriptedScene.menuOpen) {
                if (findReleasedKey() == 19) {
                    // Advances until the cinematic ends or the scene leaves 101, so a change of
                    // scene during advancing also stops the loop.
                    while (cinematicLoaded && currentScene == 101) {
                        advanceCinematic();
                    }
                    clearKeyState();
                } else {
                    advanceCinematic();
                }
            }
            ScriptedScene.step();
            updateCamera();
            // Sprites only update once no cinematic is running, no delay is pending and the menu
            // is closed; layer 1 below updates regardless.
            if (!cinematicLoaded && delayTimer == 0 && !ScriptedScene.menuOpen) {
                dirty2 = false;
                Sprite.updateAll();
            }
            Sprite.updateLayer(1);
            if (!cinematicLoaded && aboutShown) {
                // The pointer position is added to the scroll offset and shifted into the same
                // 8-bit fixed-point form as the cursor.
                currentScript.x = scrollX + pointerX << 8;
                currentScript.y = scrollY + pointerY << 8;
                currentScript.startAction(4);
            }
        }
        // aboutShown lasts one update: every branch that reaches here clears it, so the next
        // update only sees a new tap.
        aboutShown = false;
    }
}

/*
 * Draws the game's current screen. render() branches on levelIndex2: some screens go to helper
 * draw methods, and others are drawn inline here. The inline screens are a chain of rotatable
 * pieces, a piece dragged inside a bounded area, three priced slots, lists, and a digit readout.
 * After that branch it draws the shared chrome on top: the optional level select, the title bar
 * with its centred or scrolling localized title, and two buttons whose animations advance only
 * under their flags. All state is in static fields. Screens that use firstFrame paint their fixed
 * parts once into the current GameCanvas.screenGraphics. They then switch screenGraphics to
 * backBuffer and copy background into it every call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameWorld implements InputListener {

    /**
     * Chooses which screen branch render() draws; values with no case draw only the shared chrome.
     */
    private static int levelIndex2;
    /**
     * Used as the level number: it indexes InputListener.levelTable, picks the title string 4100 +
     * score * 12, and selects layouts and text ids in screens 1 and 3.
     */
    public static int score;
    private static int goal;
    private static boolean finished2;
    private static boolean dirty;
    /**
     * Added to frame 72 of sheet 76 to pick the title bar frame.
     */
    private static int levelHeight;
    /**
     * In screen 2 these form a linked chain through next, starting at index 7. In other screens
     * they are used by position, or by dragCell and chosenIndex.
     */
    private static Sprite[] sprites;
    /**
     * Advanced only while the right button is shown and helpArmed is set.
     */
    public static Animation overlay;
    /**
     * Advanced only while the left button is shown and dialogPending is set.
     */
    private static Animation popup;
    private static boolean dialogPending;
    public static boolean helpArmed;
    /**
     * When true, drawLevelSelect() runs after the screen and before the title bar, so the title
     * bar sits on top of it.
     */
    private static boolean canMoveLeft;
    /**
     * When true, the left button at (210, 201) is drawn.
     */
    private static boolean animating3;
    /**
     * One of four conditions, with blockInput == 0, levelTable[score][6] == 0 and dirty2, that
     * must all hold for the right button to be drawn.
     */
    private static boolean canFall;
    private static Image background;
    /**
     * Once a firstFrame screen has baked its fixed parts, every later draw in that screen goes
     * here on top of a fresh copy of background.
     */
    private static Graphics backBuffer;
    /**
     * Starts true so the first render of screens 1, 2 and 4 paints their fixed parts once. It must
     * be set true again before re-entering such a screen, or those parts are not repainted.
     */
    public static boolean firstFrame = true;
    private static int moveCount2;
    private static int cursorX5;
    private static int currentRow;
    private static int cursorX;
    private static int buttonYBottom;
    private static int cooldown;
    private static boolean dirty2;
    /**
     * bannerX and bannerY position the title when it scrolls; bannerTimer must exceed 20 before
     * scrolling starts.
     */
    private static int bannerX;
    private static int bannerY;
    private static int bannerTimer;
    /**
     * Value shown by screen 1 in readout mode 0, as up to six digits with leading zeros
     * suppressed.
     */
    private static int entered;
    /**
     * Four values shown by screen 1 in readout mode 1, each as frame 10 plus the value, with frame
     * 22 between the second and third.
     */
    private static int[] digitValues;
    private static int digitCount;
    /**
     * When zero, screen 1 readout mode 0 draws no digits at all.
     */
    private static int showScore;
    /**
     * Nonzero hides the right button and stops pointer hover from lighting list entries in screen
     * 3.
     */
    public static int blockInput;
    private static int coinCount;
    /**
     * Selects the readout in screen 1: 0 for the six-digit number, 1 for the four-digit pair, and
     * nothing for other values.
     */
    private static int cursorY2;
    private static Animation cannonSprite;
    /**
     * Read by screen 1 only while an action is queued: 0 selects frame 12, 1 to 9 select frame 2 +
     * dragX, and other values draw nothing.
     */
    private static int dragX;
    private static int currentLevel;
    private static int dashTimer;
    /**
     * activeIndex and hoverSprite are sprite indices, or -1 for none; in screen 2 they pick the
     * lit frames and the pieces redrawn every call.
     */
    private static int activeIndex;
    private static int hoverSprite;
    /**
     * attackTimer and boardOffsetX position the marker frame 64 in screen 2, relative to the board
     * origin (72, 44).
     */
    private static int attackTimer;
    private static int boardOffsetX;
    private static int listMode;
    /**
     * Index of the highlighted entry in the screen 3 lists; that entry's animation is the only one
     * advanced.
     */
    private static int ammoCount;

    /**
     * Number of sprites, from index 0, that the screen 3 lists draw.
     */
    private static int actorCount;
    private static int animIndex;
    /**
     * costValues and levelValues hold one value per slot in screen 4. Each levelValues entry must
     * be at least 1, because levelValues - 1 is the frame passed to drawFramePart.
     */
    private static int[] costValues;

    private static int[] levelValues;
    /**
     * Slot in screen 4 whose own animation is playing, or -1 for none. That slot's static picture
     * and cost are hidden until its animation finishes.
     */
    private static int chosenIndex;
    private static int boardX;
    private static int boardY;
    private static int choiceTimer;
    private static int frameTickF;
    private static int dashSpeed;
    private static int bonusTimer;
    /**
     * Set by screen 31 whenever the displayed level number changes.
     */
    private static boolean moved;
    private static boolean blocked;
    private static int aimAngle;
    private static int dragBase;
    private static int bestTimes;
    private static int columnSpriteCount;
    private static int columnMode;
    private static int columnSpacing;
    private static int frameCounter;
    private static int gridHeight;
    /**
     * Sprite dragged in screen 10, or -1; it is only drawn while bonusActive or isFinalStage is
     * set.
     */
    private static int dragCell;
    /**
     * Rows of x, y pairs; screen 31 reads row choiceLevel - 1, so it needs at least choiceLevel
     * rows.
     */
    private static int[][] layoutGrid;
    private static int choiceLevel;
    private static int choiceBase;
    /**
     * Last level number shown by screen 31, kept so a change can be detected.
     */
    private static int choiceSaved;
    private static boolean isOverlayOn;

    /**
     * Draws one frame: first the branch for levelIndex2, then the level select, title bar and
     * buttons. The title bar and buttons are shared by every screen and drawn last, so they always
     * sit on top.
     */
    private static void render() {
        switch (levelIndex2) {
            case 8:
                drawScreen8();
                break;
            case 5:
                // Shows the elapsed difference frameTickF - bonusTimer; for example 500 - 320
                // gives 180.
                drawCounter(frameTickF - bonusTimer, 138, 325, 50);
                drawAllSprites();
                // When blocked is set, localized string 202 is drawn centred at (216, 120) over
                // the sprites.
                if (blocked) {
                    GameCanvas.sheets[123].drawText(GameCanvas.screenGraphics, GameCanvas.getLocalizedString(202), 216, 120, 3);
                }
                break;
            case 2: {
                // Chain head. Each step follows sprites[node].next to its index, and a null next
                // ends the walk with -1, so the chain must not loop back on itself.
                int node = 7;
                // The idle pieces are baked once into the surface that is current before the
                // switch to backBuffer. Later calls redraw only the active and hovered pieces over
                // that copy.
                if (firstFrame) {
                    firstFrame = false;
                    GameCanvas.sheets[76].drawFrame(GameCanvas.screenGraphics, 80, 432, 44, 0);
                    GameCanvas.sheets[76].drawFrame(GameCanvas.screenGraphics, 77, 342, 45, 0);

                    // walk the sprite chain starting at index 7 and draw the idle pieces into the background
                    while (node != -1) {
                        int offsetY = 44;
                        int offsetX = 72;
                        int idx = node;
                        int frame = 0;
                        // Kind 7 switches its sheet to palette 1. Resetting to 0 first keeps that
                        // setting from carrying over to the next piece drawn from the same sheet.
                        sprites[idx].animation.sheet.setPalette(0);
                        // Each kind has a plain base frame and a lit one 49 higher: kinds 1 and 2
                        // use 16/65, kinds 4 and 5 use 32/81, kind 0 uses 24/73, kind 3 uses 0/49
                        // and kind 6 uses 8/57. Kind 7 takes 43, 41 or 45 by currentLevel and is
                        // never lit. Any other kind uses frame 0.
                        if (sprites[idx].kind != 1 && sprites[idx].kind != 2) {
                            if (sprites[idx].kind != 4 && sprites[idx].kind != 5) {
                                if (sprites[idx].kind == 0) {
                                    // In this pass a hovered piece counts as lit only while
                                    // bonusActive is off; the active piece is always lit.
                                    frame = idx != activeIndex && (idx != hoverSprite || GameCanvas.bonusActive) ? 24 : 73;
                                } else if (sprites[idx].kind == 3) {
                                    frame = idx != activeIndex && (idx != hoverSprite || GameCanvas.bonusActive) ? 0 : 49;
                                } else if (sprites[idx].kind == 6) {
                                    frame = idx != activeIndex && (idx != hoverSprite || GameCanvas.bonusActive) ? 8 : 57;
                                } else if (sprites[idx].kind == 7) {
                                    sprites[idx].animation.sheet.setPalette(1);
                                    if (currentLevel == 0) {
                                        frame = 43;
                                    } else if (currentLevel == 1) {
                                        frame = 41;
                                    } else if (currentLevel == 2) {
                                        frame = 45;
                                    }
                                }
                            } else {
                                frame = idx != activeIndex && (idx != hoverSprite || GameCanvas.bonusActive) ? 32 : 81;
                            }
                        } else {
                            frame = idx != activeIndex && (idx != hoverSprite || GameCanvas.bonusActive) ? 16 : 65;
                        }
                        // Adds one frame per 45 degrees of rotation. For example, a plain kind 3
                        // piece at 135 degrees draws frame 3, and the lit one draws 52. An angle
                        // of 0, or one that is not a multiple of 45, adds nothing.
                        switch (sprites[idx].angle) {
                            case 45: {
                                frame++;
                                break;
                            }
                            case 90: {
                                frame += 2;
                                break;
                            }
                            case 135: {
                                frame += 3;
                                break;
                            }
                            case 180: {
                                frame += 4;
                                break;
                            }
                            case 225: {
                                frame += 5;
                                break;
                            }
                            case 270: {
                                frame += 6;
                                break;
                            }
                            case 315: {
                                frame += 7;
                                break;
                            }
                        }
                        // Only pieces that are neither active nor hovered are baked. The other two
                        // change from call to call, so the second pass draws them fresh.
                        if (activeIndex != idx && hoverSprite != idx) {
                            sprites[idx].animation.sheet.drawFrame(GameCanvas.screenGraphics, frame, offsetX + sprites[idx].x, offsetY + sprites[idx].y, 0);
                        }
                        if (sprites[node].next != null) {
                            node = sprites[node].next.index;
                        } else {
                            node = -1;
                        }
                    }
                }
                // Copying background first wipes the previous call's active and hovered pieces,
                // while keeping everything baked above.
                GameCanvas.screenGraphics = backBuffer;
                GameCanvas.screenGraphics.drawImage(background, 0, 0, 0);
                // The frame at (12, 51) switches from 78 to 79 only on the final stage, while
                // event 318 is current and a piece is hovered.
                if (GameCanvas.isFinalStage && GameCanvas.currentEvent != null && GameCanvas.currentEvent.code == 318 && hoverSprite != -1) {
                    GameCanvas.sheets[76].drawFrame(GameCanvas.screenGraphics, 79, 12, 51, 0);
                } else {
                    GameCanvas.sheets[76].drawFrame(GameCanvas.screenGraphics, 78, 12, 51, 0);
                }
                // second pass: only the active and hovered pieces are drawn on top
                node = 7;
                while (node != -1) {
                    int offsetY = 44;
                    int offsetX = 72;
                    int idx = node;
                    int frame = 0;
                    sprites[idx].animation.sheet.setPalette(0);
                    if (sprites[idx].kind != 1 && sprites[idx].kind != 2) {
                        if (sprites[idx].kind != 4 && sprites[idx].kind != 5) {
                            if (sprites[idx].kind == 0) {
                                // Unlike the first pass, any hovered piece is lit here regardless
                                // of bonusActive.
                                frame = idx != activeIndex && idx != hoverSprite ? 24 : 73;
                            } else if (sprites[idx].kind == 3) {
                                frame = idx != activeIndex && idx != hoverSprite ? 0 : 49;
                            } else if (sprites[idx].kind == 6) {
                                frame = idx != activeIndex && idx != hoverSprite ? 8 : 57;
                            } else if (sprites[idx].kind == 7) {
                                sprites[idx].animation.sheet.setPalette(1);
                                if (currentLevel == 0) {
                                    frame = 43;
                                } else if (currentLevel == 1) {
                                    frame = 41;
                                } else if (currentLevel == 2) {
                                    frame = 45;
                                }
                            }
                        } else {
                            frame = idx != activeIndex && idx != hoverSprite ? 32 : 81;
                        }
                    } else {
                        frame = idx != activeIndex && idx != hoverSprite ? 16 : 65;
                    }
                    switch (sprites[idx].angle) {
                        case 45: {
                            frame++;
                            break;
                        }
                        case 90: {
                            frame += 2;
                            break;
                        }
                        case 135: {
                            frame += 3;
                            break;
                        }
                        case 180: {
                            frame += 4;
                            break;
                        }
                        case 225: {
                            frame += 5;
                            break;
                        }
                        case 270: {
                            frame += 6;
                            break;
                        }
                        case 315: {
                            frame += 7;
                            break;
                        }
                    }
                    // The active piece is lifted 20 pixels and clamped to at least x 10 and y 15
                    // before the board offset is added. For a piece at (4, 30): x becomes 10 and y
                    // becomes 15, so it draws at (82, 59).
                    if (activeIndex == idx) {
                        int x24 = sprites[activeIndex].x;
                        int y24 = sprites[activeIndex].y - 20;
                        if (x24 < 10) {
                            x24 = 10;
                        }
                        if (y24 < 15) {
                            y24 = 15;
                        }
                        sprites[activeIndex].animation.sheet.drawFrame(GameCanvas.screenGraphics, frame, x24 + offsetX, y24 + offsetY, 0);
                    } else if (hoverSprite == idx) {
                        sprites[idx].animation.sheet.drawFrame(GameCanvas.screenGraphics, frame, offsetX + sprites[idx].x, offsetY + sprites[idx].y, 0);
                    }
                    if (sprites[node].next != null) {
                        node = sprites[node].next.index;
                    } else {
                        node = -1;
                    }
                }
                // The marker is drawn only while a piece is active.
                if (activeIndex != -1) {
                    GameCanvas.sheets[76].drawFrame(GameCanvas.screenGraphics, 64, attackTimer + 72, boardOffsetX + 44, 0);
                }
                break;
            }
            case 10:
                // Draws three slot frames at x 115, 190 and 265, each with item icons 3, 4 and 5
                // on top. The frame 8 drawn first at x 190 lies beneath that slot's frame 9.
                GameCanvas.sheets[96].drawFrame(GameCanvas.screenGraphics, 8, 190, 178, 0);
                GameCanvas.sheets[96].drawFrame(GameCanvas.screenGraphics, 9, 115, 178, 0);
                GameCanvas.sheets[96].drawFrame(GameCanvas.screenGraphics, 9, 190, 178, 0);
                GameCanvas.sheets[96].drawFrame(GameCanvas.screenGraphics, 9, 265, 178, 0);
                drawItemIcon(3, 115, 178);
                drawItemIcon(4, 190, 178);
                drawItemIcon(5, 265, 178);
                if ((GameCanvas.bonusActive || GameCanvas.isFinalStage) && dragCell != -1) {
                    // ax is the sheet's y offset and bx is half the width of the dragged sprite's
                    // frame, which is its own index. Both are used in the clamps below.
                    int ax = sprites[dragCell].animation.sheet.getYOffset(0 + sprites[dragCell].index);
                    int bx = sprites[dragCell].animation.sheet.getWidth(0 + sprites[dragCell].index) >> 1;
                    // The vertical position comes from GameCanvas.pointerX, minus a quarter of the
                    // sprite's InputListener.frameOffsets entry. For example, pointerX 100 with
                    // offset 40 gives 240 - 100 - 10 = 130.
                    int y = 240 - GameCanvas.pointerX - InputListener.frameOffsets[sprites[dragCell].index] / 4;
                    int x = GameCanvas.cameraOffset;
                    // keep the dragged piece inside the play area
                    if (y < ax + 44) {
                        y = ax + 44;
                    }
                    if (y > 198) {
                        y = 198;
                    }
                    if (x > 317 - bx) {
                        x = 317 - bx;
                    }
                    if (x < bx + 5) {
                        x = bx + 5;
                    }
                    // The clamped position is written back, so the sprite keeps it after the drag.
                    sprites[dragCell].x = x;
                    sprites[dragCell].y = y;
                    sprites[dragCell].animation.sheet.drawFrame(GameCanvas.screenGraphics, 0 + sprites[dragCell].index, sprites[dragCell].x, sprites[dragCell].y, 0);
                }
                drawCounter(moveCount2, 140, 322, 44);
                break;
            case 4:
                // The frame 166 base under each of the three slots is baked once at y 173.
                if (firstFrame) {
                    firstFrame = false;
                    GameCanvas.sheets[83].drawFrame(GameCanvas.screenGraphics, 166, InputListener.slotPositions[0][0], 173, 0);
                    GameCanvas.sheets[83].drawFrame(GameCanvas.screenGraphics, 166, InputListener.slotPositions[1][0], 173, 0);
                    GameCanvas.sheets[83].drawFrame(GameCanvas.screenGraphics, 166, InputListener.slotPositions[2][0], 173, 0);
                }
                GameCanvas.screenGraphics = backBuffer;
                GameCanvas.screenGraphics.drawImage(background, 0, 0, 0);
                // The chosen slot's own animation is advanced once per call. When it finishes,
                // chosenIndex goes back to -1, so the slot's static picture returns on the next
                // call.
                if (chosenIndex != -1) {
                    sprites[chosenIndex].animation.update();
                    if (sprites[chosenIndex].animation.isFinished()) {
                        chosenIndex = -1;
                    }
                }
                if (chosenIndex != 0) {
                    // Each slot draws part of frame levelValues - 1, sized by its cost, and puts
                    // the cost text below. The text drops 8 more pixels when the level is low:
                    // below 8, 5 and 3 for slots 0, 1 and 2. For example, slot 1 at level 4 puts
                    // its cost at slot y + 20.
                    sprites[0].animation.sheet.drawFramePart(GameCanvas.screenGraphics, levelValues[0] - 1, costValues[0], InputListener.slotPositions[0][0], InputListener.slotPositions[0][1], 0);
                    GameCanvas.drawTextOnLayer(123, 0, "" + costValues[0], InputListener.slotPositions[0][0], InputListener.slotPositions[0][1] + (levelValues[0] < 8 ? 8 : 0), 17);
                }
                if (chosenIndex != 1) {
                    sprites[1].animation.sheet.drawFramePart(GameCanvas.screenGraphics, levelValues[1] - 1, costValues[1], InputListener.slotPositions[1][0], InputListener.slotPositions[1][1], 0);
                    GameCanvas.drawTextOnLayer(123, 0, "" + costValues[1], InputListener.slotPositions[1][0], InputListener.slotPositions[1][1] + 12 + (levelValues[1] < 5 ? 8 : 0), 17);
                }
                if (chosenIndex != 2) {
                    sprites[2].animation.sheet.drawFramePart(GameCanvas.screenGraphics, levelValues[2] - 1, costValues[2], InputListener.slotPositions[2][0], InputListener.slotPositions[2][1], 0);
                    GameCanvas.drawTextOnLayer(123, 0, "" + costValues[2], InputListener.slotPositions[2][0], InputListener.slotPositions[2][1] + 24 + (levelValues[2] < 3 ? 8 : 0), 17);
                }
                // Level labels are always drawn at y 193, even for a slot whose animation is
                // playing.
                GameCanvas.drawTextOnLayer(123, 0, "" + levelValues[0] + "L", InputListener.slotPositions[0][0], 193, 17);
                GameCanvas.drawTextOnLayer(123, 0, "" + levelValues[1] + "L", InputListener.slotPositions[1][0], 193, 17);
                GameCanvas.drawTextOnLayer(123, 0, "" + levelValues[2] + "L", InputListener.slotPositions[2][0], 193, 17);
                drawCounter(boardX, 140, 15, 65);
                break;
            case 17:
                drawScreen17();
                break;
            case 3:
                // Selects one of three list layouts; any other mode draws no list.
                switch (listMode) {
                    case 0: {
                        GameCanvas.sheets[84].drawFrame(GameCanvas.screenGraphics, 1, 150, 60, 0);
                        // Mode 0: each entry draws frame i + 2 forty pixels to its left and frame
                        // 43 at its position. Only the highlighted entry's animation advances.
                        for (int i = 0; i < actorCount; i++) {
                            GameCanvas.sheets[84].drawFrame(GameCanvas.screenGraphics, i + 2, sprites[i].x - 20 - 20, sprites[i].y, 0);
                            GameCanvas.sheets[76].drawFrame(GameCanvas.screenGraphics, 43, sprites[i].x, sprites[i].y, 0);
                            if (i == ammoCount) {
                                sprites[i].animation.update();
                            }
                        }
                        break;
                    }
                    case 1: {
                        // Level 24 has its own layout: a box (frame 0) with frame 1 below it, and
                        // text id 4740 + i. The highlighted entry uses palette 1 and text style 2.
                        if (score == 24) {
                            for (int i = 0; i < actorCount; i++) {
                                if (i == ammoCount) {
                                    // The palette is set before every entry, because sheet 84 is
                                    // shared and keeps the last palette set.
                                    GameCanvas.sheets[84].setPalette(1);
                                } else {
                                    GameCanvas.sheets[84].setPalette(0);
                                }
                                GameCanvas.sheets[84].drawFrame(GameCanvas.screenGraphics, 0, sprites[i].x, sprites[i].y, 0);
                                GameCanvas.sheets[84].drawFrame(GameCanvas.screenGraphics, 1, sprites[i].x - 20, sprites[i].y + 75, 0);
                                if (i == ammoCount) {
                                    sprites[i].animation.update();
                                }
                                if (ammoCount == i) {
                                    GameCanvas.drawTextOnLayer(123, 2, GameCanvas.getLocalizedString(i + 4740), sprites[i].x + 80 - 40, sprites[i].y + 20 + 75, 3);
                                } else {
                                    GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(i + 4740), sprites[i].x + 80 - 40, sprites[i].y + 20 + 75, 3);
                                }
                            }
                        } else {
                            // Other levels draw frame i + 1 per entry, using palette 1 only for
                            // the highlighted one.
                            for (int i = 0; i < actorCount; i++) {
                                if (i == ammoCount) {
                                    GameCanvas.sheets[84].setPalette(1);
                                } else {
                                    GameCanvas.sheets[84].setPalette(0);
                                }
                                GameCanvas.sheets[84].drawFrame(GameCanvas.screenGraphics, i + 1, sprites[i].x, sprites[i].y, 0);
                                if (i == ammoCount) {
                                    sprites[i].animation.update();
                                }
                            }
                        }
                        break;
                    }
                    case 2: {
                        int textId;
                        // Base text id per level; entry i shows base + i. Unlisted levels fall
                        // back to 4736, the same base as level 10.
                        if (score == 38) {
                            textId = 4732;
                        } else if (score == 10) {
                            textId = 4736;
                        } else if (score == 21) {
                            textId = 4743;
                        } else if (score == 43) {
                            textId = 4753;
                        } else if (score == 46) {
                            textId = 4746;
                        } else if (score == 47) {
                            textId = 4750;
                        } else {
                            textId = 4736;
                        }
                        for (int i = 0; i < actorCount; i++) {
                            // Because && binds tighter, the highlighted entry is always lit. A
                            // hovered entry is lit only while blockInput is zero. Lit entries use
                            // frame 88 with text style 0; the others use frame 87 with style 2.
                            if (ammoCount == i || Sprite.hitTest(sprites[i].x - 5, sprites[i].y, 75, 40) && blockInput == 0) {
                                GameCanvas.sheets[76].drawFrame(GameCanvas.screenGraphics, 88, sprites[i].x, sprites[i].y, 0);
                                GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(textId + i), sprites[i].x + 40, sprites[i].y + 20, 3);
                            } else {
                                GameCanvas.sheets[76].drawFrame(GameCanvas.screenGraphics, 87, sprites[i].x, sprites[i].y, 0);
                                GameCanvas.drawTextOnLayer(123, 2, GameCanvas.getLocalizedString(textId + i), sprites[i].x + 40, sprites[i].y + 20, 3);
                            }
                        }
                        break;
                    }
                }
                break;
            case 7:
                drawScreen7();
                break;
            case 1: {
                // Default icon position and frame. Levels not listed below, and level 41 except
                // for its frame, keep (91, 135) with frame 0.
                int x = 91;
                int y = 135;
                int frame = 0;
                if (firstFrame) {
                    firstFrame = false;
                    GameCanvas.sheets[78].drawFrame(GameCanvas.screenGraphics, 2, 206, 50, 0);
                    // placement of the level icon
                    switch (score) {
                        case 0: {
                            x = 91;
                            GameCanvas.sheets[76].drawFrame(GameCanvas.screenGraphics, 0, 91, 135, 0);
                            y = 127;
                            break;
                        }
                        case 20: {
                            x = 91;
                            y = 125;
                            break;
                        }
                        case 23: {
                            y = 85;
                            frame = 0;
                            x = 41;
                            break;
                        }
                        case 34: {
                            y = 85;
                            frame = 0;
                            x = 41;
                            break;
                        }
                        case 14: {
                            y = 135;
                            frame = 0;
                            x = 86;
                            break;
                        }
                        case 16: {
                            x = 91;
                            y = 135;
                            frame = 0;
                            break;
                        }
                        case 18: {
                            y = 60;
                            frame = 0;
                            x = 46;
                            break;
                        }
                        case 48: {
                            frame = 5;
                            y = 110;
                            x = 41;
                            break;
                        }
                        case 41: {
                            frame = 26;
                            break;
                        }
                        case 9: {
                            frame = 16;
                            y = 155;
                            x = 91;
                            break;
                        }
                        case 4: {
                            frame = 16;
                            y = 45;
                            x = 26;
                            break;
                        }
                        case 50: {
                            frame = 2;
                            y = 155;
                            x = 96;
                            break;
                        }
                        case 37: {
                            frame = 25;
                            y = 75;
                            x = 26;
                            break;
                        }
                    }
                    // Sheet 116 may be absent, in which case no level icon is baked.
                    if (GameCanvas.sheets[116] != null) {
                        GameCanvas.sheets[116].drawFrame(GameCanvas.screenGraphics, frame, x, y, 0);
                    }
                }
                GameCanvas.screenGraphics = backBuffer;
                GameCanvas.screenGraphics.drawImage(background, 0, 0, 0);

                // An action queued in GameCanvas is enough on its own. Otherwise a frame is drawn
                // only on the final stage or during a bonus, with an event whose code is 0 to 9.
                if ((GameCanvas.isFinalStage || GameCanvas.bonusActive) && GameCanvas.currentEvent != null && GameCanvas.currentEvent.code >= 0 && GameCanvas.currentEvent.code < 10 && !GameCanvas.actionQueued || GameCanvas.actionQueued) {
                    GameCanvas.sheets[78].setPalette(1);
                    // Maps 0 to frame 12 and 1 to 9 to frame 2 plus the value, whether the value
                    // comes from dragX or the event code. For example, event code 3 draws frame 5.
                    if (GameCanvas.actionQueued) {
                        if (dragX == 0) {
                            GameCanvas.sheets[78].drawFrame(GameCanvas.screenGraphics, 12, 206, 50, 0);
                        } else if (dragX > 0 && dragX < 10) {
                            GameCanvas.sheets[78].drawFrame(GameCanvas.screenGraphics, 2 + dragX, 206, 50, 0);
                        }
                    } else if (GameCanvas.currentEvent.code == 0) {
                        GameCanvas.sheets[78].drawFrame(GameCanvas.screenGraphics, 12, 206, 50, 0);
                    } else if (GameCanvas.currentEvent.code < 10) {
                        GameCanvas.sheets[78].drawFrame(GameCanvas.screenGraphics, 2 + GameCanvas.currentEvent.code, 206, 50, 0);
                    }
                }
                // Restored to 0 so the panel frame below and later draws from sheet 78 use the
                // normal palette.
                GameCanvas.sheets[78].setPalette(0);
                // Frame 1 replaces frame 0 at (342, 68) while event 304 is current on the final
                // stage or during a bonus.
                if ((GameCanvas.isFinalStage || GameCanvas.bonusActive) && GameCanvas.currentEvent != null && GameCanvas.currentEvent.code == 304) {
                    GameCanvas.sheets[78].drawFrame(GameCanvas.screenGraphics, 1, 342, 68, 0);
                } else {
                    GameCanvas.sheets[78].drawFrame(GameCanvas.screenGraphics, 0, 342, 68, 0);
                }
                // cannonSprite is advanced here and again after the readout, so this screen moves
                // it forward twice per call.
                cannonSprite.update();
                switch (cursorY2) {
                    case 0: {
                        // leading zeros are not drawn
                        if (showScore != 0) {
                            // Six digits, right-aligned from x 259 to 329 in steps of 14, each as
                            // frame 10 plus the digit; the units digit is always drawn. For 4070
                            // the tests skip the first two places and draw 4, 0, 7, 0. The %
                            // 1000000 keeps only the lowest six digits of larger values.
                            if (entered / 100000 != 0) {
                                GameCanvas.sheets[79].drawFrame(GameCanvas.screenGraphics, 10 + entered % 1000000 / 100000, 259, 71, 24);
                            }
                            if (entered / 100000 != 0 || entered / 10000 != 0) {
                                GameCanvas.sheets[79].drawFrame(GameCanvas.screenGraphics, 10 + entered % 100000 / 10000, 273, 71, 24);
                            }
                            if (entered / 10000 != 0 || entered / 1000 != 0) {
                                GameCanvas.sheets[79].drawFrame(GameCanvas.screenGraphics, 10 + entered % 10000 / 1000, 287, 71, 24);
                            }
                            if (entered / 1000 != 0 || entered / 100 != 0) {
                                GameCanvas.sheets[79].drawFrame(GameCanvas.screenGraphics, 10 + entered % 1000 / 100, 301, 71, 24);
                            }
                            if (entered / 100 != 0 || entered / 10 != 0) {
                                GameCanvas.sheets[79].drawFrame(GameCanvas.screenGraphics, 10 + entered % 100 / 10, 315, 71, 24);
                            }
                            GameCanvas.sheets[79].drawFrame(GameCanvas.screenGraphics, 10 + entered % 10, 329, 71, 24);
                        }
                        break;
                    }
                    case 1: {
                        // digitValues needs at least four entries; frame 22 sits between the pairs
                        // at x 289.
                        GameCanvas.sheets[79].drawFrame(GameCanvas.screenGraphics, 10 + digitValues[0], 249, 71, 24);
                        GameCanvas.sheets[79].drawFrame(GameCanvas.screenGraphics, 10 + digitValues[1], 269, 71, 24);
                        GameCanvas.sheets[79].drawFrame(GameCanvas.screenGraphics, 10 + digitValues[2], 309, 71, 24);
                        GameCanvas.sheets[79].drawFrame(GameCanvas.screenGraphics, 10 + digitValues[3], 329, 71, 24);
                        GameCanvas.sheets[79].drawFrame(GameCanvas.screenGraphics, 22, 289, 71, 24);
                        break;
                    }
                }
                cannonSprite.update();
                break;
            }
            case 11:
                drawScreen11();
                break;
            case 15:
                drawScreen15();
                break;
            case 12:
                drawSlots();
                break;
            case 13:
                drawScreen13();
                break;
            case 14:
                drawScreen14();
                break;
            case 9:
                drawScreen9();
                break;
            case 16:
                drawScreen16();
                break;
            case 18:
                drawScreen18();
                break;
            case 19:
                drawRewards();
                break;
            case 21:
                drawScreen21();
                break;
            case 6:
                drawScreen6();
                break;
            case 25:
                drawScreen25();
                break;
            case 27:
                drawScreen27();
                break;
            case 22:
                drawScreen22();
                break;
            case 24:
                drawScene();
                break;
            case 23:
                drawScreen23();
                break;
            case 31: {
                // Shows choiceBase + 1 until choiceLevel passes 1, then choiceBase. For example,
                // base 3 shows 4 at choiceLevel 0 or 1 and 3 from 2 onward.
                int shownLevel = choiceBase + 1;
                if (choiceLevel > 1) {
                    shownLevel = choiceBase;
                }
                // moved is raised only on a change, because choiceSaved remembers the last shown
                // value.
                if (choiceSaved != shownLevel) {
                    moved = true;
                    choiceSaved = shownLevel;
                }
                drawCellGrid();
                drawCounter(shownLevel, 138, 272, 55);
                // The marker for the current choice level is drawn at row choiceLevel - 1 of
                // layoutGrid.
                if (choiceLevel > 0) {
                    GameCanvas.sheets[104].drawFrame(GameCanvas.screenGraphics, 2, layoutGrid[choiceLevel - 1][0], layoutGrid[choiceLevel - 1][1], 0);
                }
                if (choiceLevel > 1) {
                    drawStrokeLines();
                }
                if (isOverlayOn) {
                    GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(202), 200, 150, 3);
                }
                break;
            }
            case 34:
                drawPolygons();
                drawAnswerButtons();
                break;
            case 28:
                drawHud();
                break;
            case 29:
                drawScreen29();
                break;
            case 32:
                drawSelection();
                break;
            case 33:
                drawCutPanel();
                break;
        }
        // Shared chrome follows in a fixed order, so each part covers what the screen drew before
        // it.
        if (canMoveLeft) {
            drawLevelSelect();
        }
        GameCanvas.sheets[76].drawFrame(GameCanvas.screenGraphics, 72 + levelHeight, 0, 21, 0);
        // level title: drawn in place when coords[0] == 1, otherwise scrolled inside the title bar
        GameCanvas.currentLabel = GameCanvas.getLocalizedString(4100 + score * 12);
        GameCanvas.sheets[122].setPalette(2);
        // The measure result is kept in GameCanvas.coords. coords[0] picks wrapped or scrolling
        // drawing, and coords[2] gives the text extent used to reset the scroll.
        GameCanvas.coords = GameCanvas.sheets[122].measure(GameCanvas.currentLabel, 360, 0);
        if (GameCanvas.coords[0] == 1) {
            GameCanvas.sheets[122].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, 236, bannerY, 0, 999, 3);
        } else {
            // After bannerTimer passes 20, the title moves one pixel left per call. Once bannerX
            // drops below 72 - coords[2] - 100 it jumps back to 432. For an extent of 500, that
            // happens after bannerX goes below -528.
            if (bannerTimer > 20) {
                bannerX--;
            }
            if (bannerX < 72 - GameCanvas.coords[2] - 100) {
                bannerX = 432;
            }
            // Clips the scrolling title to the title bar area, x 72 to 432 and y 14 to 48, then
            // restores the full 432 by 240 clip.
            GameCanvas.setClip(72, 14, 360, 34);
            GameCanvas.sheets[122].drawText(GameCanvas.screenGraphics, GameCanvas.currentLabel, bannerX, bannerY, 6);
            GameCanvas.setClip(0, 0, 432, 240);
        }
        if (animating3) {
            // Event 304 on the final stage or during a bonus switches this button from frame 18 to
            // 19, matching the panel change in screen 1.
            if ((GameCanvas.isFinalStage || GameCanvas.bonusActive) && GameCanvas.currentEvent != null && GameCanvas.currentEvent.code == 304) {
                GameCanvas.sheets[76].drawFrame(GameCanvas.screenGraphics, 19, 210, 201, 0);
            } else {
                GameCanvas.sheets[76].drawFrame(GameCanvas.screenGraphics, 18, 210, 201, 0);
            }
            if (dialogPending && popup != null) {
                popup.update();
            }
        }
        // The right button needs input unblocked, canFall, a zero in column 6 of the level's table
        // row, and dirty2. Event 303 switches it from frame 15 to 16.
        if (blockInput == 0 && canFall && InputListener.levelTable[score][6] == 0 && dirty2) {
            if ((GameCanvas.bonusActive || GameCanvas.isFinalStage) && GameCanvas.currentEvent != null && GameCanvas.currentEvent.code == 303) {
                GameCanvas.sheets[76].drawFrame(GameCanvas.screenGraphics, 16, 364, 202, 0);
            } else {
                GameCanvas.sheets[76].drawFrame(GameCanvas.screenGraphics, 15, 364, 202, 0);
            }
            if (helpArmed && overlay != null) {
                overlay.update();
            }
        }
    }

}

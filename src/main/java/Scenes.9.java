/*
 * Runs one frame of a puzzle's result phase from shared static state. updateLevel2 first rebuilds
 * the touch areas whenever Game.exitRequested is set. It then counts animSpeed down and counts
 * idle frames, and checks the puzzle picked by cursorIndex, leaving the verdict in animating.
 * Later frames use animating and idleFrames to pick the result screen, pay out the bonus
 * countdown, show the hint and finish the level. Nearly every branch writes flags that a later
 * frame reads, so the effects build up over several calls rather than in one pass.
 */
import javax.microedition.lcdui.Image;

final class Scenes implements GameListener {
    public static int score;
    /**
     * Picks which puzzle check the switch in updateLevel2 runs; values with no case leave
     * animating unchanged.
     */
    private static int cursorIndex;
    public static int level;
    /**
     * Target compared against different state by different puzzles: the entered number,
     * activeItem, both flagsB entries, and the chain length in case 6, where 5 - targetValue steps
     * are required.
     */
    private static int targetValue;
    public static int coinCount2;
    /**
     * Verdict of the last check: true means solved. It chooses which result sprites advance, which
     * screen is shown and whether a press later counts as a failure.
     */
    private static boolean animating;
    /**
     * The puzzle check runs only while this is true and finishing is false; the fallback branch
     * clears both, so a forced result is applied only once.
     */
    private static boolean finished2;
    /**
     * Set true when the level is taken as won, either by the auto-advance path or the confirm
     * button, and false by the cancel button.
     */
    private static boolean levelWon;
    private static int scrollOffset;
    private static int dragOffsetY;
    private static Actor lastPiece;
    private static int count;
    /**
     * Puzzle pieces, read by position (x, y), angle, kind and startSprite.nextIndex links; several
     * checks index them directly, so each puzzle needs enough entries (case 13 reads up to index
     * 12).
     */
    private static Actor[] items;
    /**
     * Index 0 is advanced while animating is true, index 1 while it is false, the same as
     * entriesB.
     */
    private static Actor[] cells;
    private static Actor[] entriesB;
    private static Sprite arrowLayerA;
    private static Sprite cornerLayerB;
    /**
     * While true, the puzzle check is skipped and the fallback branch marks the result as solved.
     */
    private static boolean finishing;
    public static boolean finished = false;
    private static boolean needsRefresh;
    private static boolean extraButtonEnabled;
    private static boolean finished3;
    private static Image background;
    /**
     * Ticks still owed to the time bonus; each counted frame moves one into bonusScore until it
     * reaches zero.
     */
    private static int bonusTicks;
    /**
     * idleFrames value when the bonus was cashed in early; the later delays count from it.
     */
    private static int bonusStartTick;
    public static int bonusScore = 0;
    /**
     * Count per level index, raised on each unsolved result and read as a number of tries; level
     * must stay below 100.
     */
    public static int[] history = new int[100];
    /**
     * Countdown that delays the result phase: it drops by 6 per frame and clamps at zero, so the
     * starting value 40 takes 7 frames (40, 34, ..., 4, 0).
     */
    private static int animSpeed = 40;
    private static int entered;
    /**
     * Four decimal digits combined into one number when digitMode is 1.
     */
    private static int[] digits;
    private static boolean loadingScreen = false;
    private static boolean levelComplete;
    private static boolean ended;
    private static boolean showHint;
    /**
     * Frames counted since animSpeed reached zero; every delay in the result phase is measured
     * against it.
     */
    private static int idleFrames = 0;
    /**
     * Set when the player cashes in the remaining bonus at once, which shortens the wait before
     * the hint.
     */
    private static boolean timeBonusAwarded = false;
    private static int digitMode;
    private static int choiceIndex;
    private static int activeItem;
    private static int[] flagsB;
    private static int boardX;
    private static int cycleIndex;
    private static int delayFrames;
    private static int listHead;
    private static int lastMove;
    /**
     * Tallies for cursorIndex 8: index 4 must reach 5 and the first two pairs must sum to 13 and
     * 12.
     */
    private static int[] counts = {0, 0, 0, 0, 0};
    private static int[] grid;
    private static int[] cutCursorY;
    private static int[] colCounts;
    private static boolean onLeftSide;
    private static int levelIndex;
    private static int discCount;
    private static Sprite cursorLayer;
    private static int ballCount;
    private static int[] chain;
    private static int gridSize;
    private static int[][] cells2;
    private static int gridSize2;
    private static int[][] goalPattern;
    private static int[][] boardCells;
    private static int[] clickCounts;
    private static int[] clickTotals;
    private static int remainingMoves;
    private static int[] chainCounts;
    private static int[] chainTotals;
    private static int moveBudget;
    private static int[] foldCounts;
    private static int[] foldTotals;
    private static int pendingCount;
    private static int[] grid2;
    private static int cellTotal;
    private static int[][] fixedGrid;
    private static int[] colorLinks;
    private static int[] colorDone;
    private static int[] counts5;
    private static int[] counts6;
    private static int[][] linePoints;
    private static int pointCount;
    private static int holeCount;
    private static int dragX2;
    private static int dragY2;
    private static int cellSize5;
    private static int dragCount;
    private static int levelIndex2;
    private static int cutPointCount;
    private static int[][] cellStates2;
    private static int[][] pointsB;
    private static int[] cellStates;
    private static int[] colorAssign;

    // Checks whether the current puzzle is solved and drives the result screen that follows.
    private static void updateLevel2() {
        // On a pending exit, rebuild the hit areas for the 800x480 screen. When ended is set, only
        // two buttons at (230,250) and (470,250) exist, ids 309 and 354, which the ended branch
        // treats as confirm and cancel. Otherwise corner areas 202, 351 and 201 plus play areas 0
        // and 1 are registered. Clearing exitRequested makes this happen once per request, and
        // setting animSpeed to 0 lets idle frames start counting at once.
        if (Game.exitRequested) {
            Game.setPendingAction(-1, -3, false);
            Game.clearHitAreas();
            Game.addHitArea(0, 0, 800, 480, 213);
            if (ended) {
                Game.addHitArea(230, 250, 85, 80, 309);
                Game.addHitArea(470, 250, 85, 80, 354);
            } else {
                // Id 351 opens the corner animation further down and id 201 is excluded from every
                // fire-press branch, so this corner never ends the level.
                Game.addHitArea(665, 404, 130, 80, 202);
                Game.addHitArea(0, 404, 130, 80, 351);
                Game.addHitArea(0, 0, 800, 400, 0);
                Game.addHitArea(130, 400, 540, 80, 1);
            }
            Game.addHitArea(0, 0, 130, 80, 201);
            timeBonusAwarded = false;
            needsRefresh = false;
            animSpeed = 0;
            Game.exitRequested = false;
        }

        // Clamp keeps the countdown from going negative, so animSpeed == 0 holds from then on and
        // idle frames keep counting.
        if ((animSpeed -= 6) < 0) {
            animSpeed = 0;
        }
        if (animSpeed == 0) {
            ++idleFrames;
        }

        // Only the sprites that match the current verdict advance, and only after the countdown
        // has run out.
        if (animating) {
            if (animSpeed == 0) {
                cells[0].sprite.update(Game.frameDelta);
                entriesB[0].sprite.update(Game.frameDelta);
            }
        } else {
            if (animSpeed == 0) {
                cells[1].sprite.update(Game.frameDelta);
            }
            if (animSpeed == 0) {
                entriesB[1].sprite.update(Game.frameDelta);
            }
        }

        // Once levelComplete is set, the check, bonus and hint logic stop and only the input
        // handling at the end of the method runs.
        if (!levelComplete) {
            if (!finishing && finished2) {
                check:
                switch (cursorIndex) {
                    case 1:
                        // Mode 0 compares one entered value; mode 1 builds a four-digit number,
                        // e.g. digits 1,2,0,5 give 1000+200+0+5 = 1205; any other mode leaves
                        // animating unchanged.
                        switch (digitMode) {
                            case 0:
                                if (entered == targetValue) {
                                    animating = true;
                                    break;
                                }
                                animating = false;
                                break;
                            case 1:
                                if (digits[0] * 1000 + digits[1] * 100 + digits[2] * 10 + digits[3] == targetValue) {
                                    animating = true;
                                    break;
                                }
                                animating = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2: {
                        // Layout 1 counts a piece as matched when it is strictly within 15 px of
                        // any target spot on both axes, e.g. target 100 accepts 86 to 114. The
                        // angle must equal that spot's angle, except kind 0, which accepts any
                        // multiple of 90. Positions and angles of kinds 1, 2, 4 and 5 are also
                        // recorded for the pairing rules.
                        if (choiceIndex == 1) {
                            int matched = 0;
                            int xOf4 = 0;
                            int yOf4 = 0;
                            int xOf5 = 0;
                            int yOf5 = 0;
                            int angleOf4 = 0;
                            int angleOf5 = 0;
                            int angleOf1 = 0;
                            int angleOf2 = 0;
                            int xOf1 = 0;
                            int yOf1 = 0;
                            int xOf2 = 0;
                            int yOf2 = 0;
                            if (choiceIndex < 3) {
                                // Each targetPoints entry holds x,y pairs, so spot << 1 is the x
                                // index and the next slot is y, while targetAngles holds one angle
                                // per spot.
                                for (int piece = 0; piece < targetPoints[choiceIndex].length; ++piece) {
                                    for (int spot = 0; spot < targetPoints[choiceIndex][piece].length / 2; ++spot) {
                                        int targetX = targetPoints[choiceIndex][piece][spot << 1];
                                        int targetY = targetPoints[choiceIndex][piece][(spot << 1) + 1];
                                        int targetAngle = targetAngles[choiceIndex][piece][spot];
                                        if (items[piece].x > targetX - 15 && items[piece].x < targetX + 15
                                                && items[piece].y > targetY - 15 && items[piece].y < targetY + 15
                                                && (items[piece].kind == 0 ? items[piece].angle % 90 == 0
                                                : items[piece].angle == targetAngle)) {
                                            ++matched;
                                            break;
                                        }
                                    }

                                    if (items[piece].kind == 1) {
                                        angleOf1 = items[piece].angle;
                                        xOf1 = items[piece].x;
                                        yOf1 = items[piece].y;
                                    }

                                    if (items[piece].kind == 2) {
                                        angleOf2 = items[piece].angle;
                                        xOf2 = items[piece].x;
                                        yOf2 = items[piece].y;
                                    }

                                    if (items[piece].kind == 4) {
                                        angleOf4 = items[piece].angle;
                                        xOf4 = items[piece].x;
                                        yOf4 = items[piece].y;
                                    }

                                    if (items[piece].kind == 5) {
                                        angleOf5 = items[piece].angle;
                                        xOf5 = items[piece].x;
                                        yOf5 = items[piece].y;
                                    }
                                }

                                // At least 7 matched pieces are needed; a piece counts once
                                // however many spots it fits, because of the break.
                                if (matched < 7) {
                                    animating = false;
                                    break;
                                }

                                // The two kind-1/kind-2 pieces must have angles summing to a
                                // multiple of 180 without being equal, e.g. 45 and 135 pass (sum
                                // 180) but 90 and 90 fail. Kinds 4 and 5 need different angles,
                                // and neither pair may sit at exactly the same point.
                                if ((angleOf1 + angleOf2) % 180 != 0 || angleOf1 == angleOf2
                                        || angleOf4 == angleOf5 && choiceIndex != 2
                                        || xOf4 == xOf5 && yOf4 == yOf5 || xOf1 == xOf2 && yOf1 == yOf2) {
                                    animating = false;
                                    break;
                                }
                            } else {
                                // Each stepRules row is {kind, x, y, angle} with a strict 30 px
                                // tolerance. Kind 0 checks items[0] with angle mod 90, and kinds
                                // 1/2 and 4/5 accept either piece of the pair, failing only when
                                // both miss. Any other kind checks items[kind] with angle mod 180.
                                for (int rule = 0; rule < stepRules[choiceIndex].length; ++rule) {
                                    int ruleX = stepRules[choiceIndex][rule][1];
                                    int ruleY = stepRules[choiceIndex][rule][2];
                                    int ruleKind = stepRules[choiceIndex][rule][0];
                                    int ruleAngle = stepRules[choiceIndex][rule][3];
                                    if (ruleKind != 1 && ruleKind != 2) {
                                        if (ruleKind != 4 && ruleKind != 5) {
                                            if (ruleKind == 0) {
                                                if (items[0].x <= ruleX - 30 || items[0].x >= ruleX + 30
                                                        || items[0].y <= ruleY - 30 || items[0].y >= ruleY + 30
                                                        || items[0].angle % 90 != ruleAngle) {
                                                    animating = false;
                                                    break check;
                                                }
                                            } else if (items[ruleKind].x <= ruleX - 30 || items[ruleKind].x >= ruleX + 30
                                                    || items[ruleKind].y <= ruleY - 30 || items[ruleKind].y >= ruleY + 30
                                                    || items[ruleKind].angle % 180 != ruleAngle) {
                                                animating = false;
                                                break check;
                                            }
                                        } else if ((items[4].x <= ruleX - 30 || items[4].x >= ruleX + 30
                                                || items[4].y <= ruleY - 30 || items[4].y >= ruleY + 30
                                                || items[4].angle != ruleAngle)
                                                && (items[5].x <= ruleX - 30 || items[5].x >= ruleX + 30
                                                || items[5].y <= ruleY - 30 || items[5].y >= ruleY + 30
                                                || items[5].angle != ruleAngle)) {
                                            animating = false;
                                            break check;
                                        }
                                    } else if ((items[1].x <= ruleX - 30 || items[1].x >= ruleX + 30
                                            || items[1].y <= ruleY - 30 || items[1].y >= ruleY + 30
                                            || items[1].angle != ruleAngle)
                                            && (items[2].x <= ruleX - 30 || items[2].x >= ruleX + 30
                                            || items[2].y <= ruleY - 30 || items[2].y >= ruleY + 30
                                            || items[2].angle != ruleAngle)) {
                                        animating = false;
                                        break check;
                                    }
                                }
                            }

                            // Reached only when no rule failed; the break skips the overlap test
                            // below.
                            animating = true;
                            break;
                        }

                        // Any two pieces overlapping, or a piece outside the board, fails the puzzle.
                        boolean overlapping;
                        // Each of the 8 pieces is tested against every other piece, and the first
                        // conflict ends both loops through the outer label.
                        int piece = 0;
                        outer:
                        while (true) {
                            if (piece >= 8) {
                                overlapping = false;
                                break;
                            }
                            int angle = items[piece].angle;
                            int frame = toFrameIndex(items[piece].kind);
                            // Shapes are stored per 45-degree step, e.g. angle 135 selects entry
                            // 3, so angles are expected to be multiples of 45.
                            int[] shape = shapeTable[frame][angle / 45];

                            for (int other = 0; other < 8; ++other) {
                                if (piece != other) {
                                    int otherAngle = items[other].angle;
                                    int otherFrame = toFrameIndex(items[other].kind);
                                    int[] otherShape = shapeTable[otherFrame][otherAngle / 45];
                                    // When the outlines overlap, the pair conflicts at once.
                                    // Otherwise the pair still conflicts if this piece's origin
                                    // lies inside the other shape, or the other shape overlaps
                                    // outerPolygon for this layout.
                                    if (!polygonsOverlap(shape, otherShape, items[piece].x, items[piece].y, items[other].x, items[other].y)) {
                                        int pieceX = items[piece].x;
                                        int pieceY = items[piece].y;
                                        int otherX = items[other].x;
                                        int otherY = items[other].y;
                                        // Four slots cover both shapes handled here: cornerCount
                                        // is half the coordinate count, so 3 for triangles and 4
                                        // for quads.
                                        int[] corners = new int[4];
                                        int cornerCount = otherShape.length >> 1;

                                        for (int corner = 0; corner < cornerCount; ++corner) {
                                            // The modulo closes the polygon, so the last corner
                                            // pairs with corner 0.
                                            int next = (corner + 1) % cornerCount;
                                            corners[corner] = crossProduct(pieceX, pieceY,
                                                    otherShape[corner * 2] + otherX, otherShape[corner * 2 + 1] + otherY,
                                                    otherShape[next << 1] + otherX, otherShape[(next << 1) + 1] + otherY);
                                        }

                                        // A point is strictly inside a convex polygon when the
                                        // cross products for all edges share one sign; a zero
                                        // (point on an edge) or any other corner count counts as
                                        // outside.
                                        boolean inside = cornerCount == 3 && (corners[0] > 0 && corners[1] > 0 && corners[2] > 0
                                                || corners[0] < 0 && corners[1] < 0 && corners[2] < 0)
                                                || cornerCount == 4 && (corners[0] > 0 && corners[1] > 0 && corners[2] > 0 && corners[3] > 0
                                                || corners[0] < 0 && corners[1] < 0 && corners[2] < 0 && corners[3] < 0);
                                        if (!inside && !polygonsOverlap(outerPolygon[choiceIndex], otherShape, 0, 0, items[other].x, items[other].y)) {
                                            continue;
                                        }
                                    }
                                    overlapping = true;
                                    break outer;
                                }
                            }
                            ++piece;
                        }

                        // With no conflicts, each (piece, region) pair where the piece origin lies
                        // inside a ring polygon is counted. The ring coordinates are shifted by
                        // (20, 10) before testing.
                        if (!overlapping) {
                            int[] sides = new int[8];
                            int inRegion = 0;

                            for (int item = 0; item < 8; ++item) {
                                int itemX = items[item].x;
                                int itemY = items[item].y;

                                for (int region = 0; region < ringPolygons[choiceIndex].length; ++region) {
                                    int cornerCount = ringPolygons[choiceIndex][region].length >> 1;
                                    int[] ring = ringPolygons[choiceIndex][region];

                                    for (int corner = 0; corner < cornerCount; ++corner) {
                                        int next = (corner + 1) % cornerCount;
                                        // Signs are reduced to -1, 0 or 1 so the all-same-sign
                                        // tests below only compare against zero.
                                        sides[corner] = crossProduct(itemX, itemY, ring[corner * 2] + 20, ring[corner * 2 + 1] + 10,
                                                ring[next << 1] + 20, ring[(next << 1) + 1] + 10);
                                        if (sides[corner] > 0) {
                                            sides[corner] = 1;
                                        } else if (sides[corner] < 0) {
                                            sides[corner] = -1;
                                        }
                                    }

                                    // Triangles, quads and seven-sided regions are supported; a
                                    // region with any other corner count never adds to inRegion.
                                    if (cornerCount == 3 && (sides[0] > 0 && sides[1] > 0 && sides[2] > 0
                                            || sides[0] < 0 && sides[1] < 0 && sides[2] < 0)) {
                                        ++inRegion;
                                    } else if (cornerCount == 4 && (sides[0] > 0 && sides[1] > 0 && sides[2] > 0 && sides[3] > 0
                                            || sides[0] < 0 && sides[1] < 0 && sides[2] < 0 && sides[3] < 0)) {
                                        ++inRegion;
                                    } else if (cornerCount == 7 && (sides[0] > 0 && sides[1] > 0 && sides[2] > 0 && sides[3] > 0
                                            && sides[4] > 0 && sides[5] > 0 && sides[6] > 0 || sides[0] < 0 && sides[1] < 0
                                            && sides[2] < 0 && sides[3] < 0 && sides[4] < 0 && sides[5] < 0 && sides[6] < 0)) {
                                        ++inRegion;
                                    }
                                }
                            }

                            // Exactly 7 hits are required, counted over all pairs, so e.g. 7
                            // pieces each inside one region pass while 8 hits fail.
                            if (inRegion == 7) {
                                animating = true;
                                break;
                            }
                        }

                        // Any conflict, or a hit total other than 7, ends here as unsolved.
                        animating = false;
                        break;
                    }
                    case 3:
                        if (targetValue == activeItem) {
                            animating = true;
                            break;
                        }
                        animating = false;
                        break;
                    case 4:
                        // When boardX is 0 both flags must equal the target; when boardX is
                        // positive only the first is compared.
                        if (boardX == 0 && flagsB[0] == targetValue && flagsB[1] == targetValue || boardX > 0 && flagsB[0] == targetValue) {
                            animating = true;
                            break;
                        }
                        animating = false;
                        break;
                    case 5:
                        // groupRules[cycleIndex] lists alternative solutions, each a set of {item
                        // index, column, row, angle} rules on a 35 px grid with a strict 40 px
                        // tolerance. Column 3, for example, means centre 105 and accepts x 66 to
                        // 144. The first fully satisfied group solves the puzzle.
                        for (int group = 0; group < groupRules[cycleIndex].length; ++group) {
                            boolean allPlaced = true;

                            for (int rule = 0; rule < groupRules[cycleIndex][group].length; ++rule) {
                                if (items[groupRules[cycleIndex][group][rule][0]].x >= groupRules[cycleIndex][group][rule][1] * 35 + 40
                                        || items[groupRules[cycleIndex][group][rule][0]].x <= groupRules[cycleIndex][group][rule][1] * 35 - 40
                                        || items[groupRules[cycleIndex][group][rule][0]].y >= groupRules[cycleIndex][group][rule][2] * 35 + 40
                                        || items[groupRules[cycleIndex][group][rule][0]].y <= groupRules[cycleIndex][group][rule][2] * 35 - 40
                                        || items[groupRules[cycleIndex][group][rule][0]].angle != groupRules[cycleIndex][group][rule][3]) {
                                    allPlaced = false;
                                    break;
                                }
                            }

                            if (allPlaced) {
                                animating = true;
                                break check;
                            }
                        }
                        animating = false;
                        break;
                    case 6: {
                        // Walks the linked pieces from delayFrames through startSprite.nextIndex.
                        // Reaching entry 4 after exactly 5 - targetValue steps solves, e.g.
                        // targetValue 2 needs 3 steps; a chain that ends with -1 before entry 4
                        // fails.
                        int nextEntry = delayFrames;
                        int steps = 0;

                        while (nextEntry != -1) {
                            if (nextEntry == 4) {
                                if (steps == 5 - targetValue) {
                                    animating = true;
                                    break check;
                                }
                                animating = false;
                                break check;
                            }

                            if (items[nextEntry].startSprite != null) {
                                nextEntry = items[nextEntry].startSprite.nextIndex;
                            } else {
                                nextEntry = -1;
                            }

                            ++steps;
                        }
                        animating = false;
                        break;
                    }
                    case 7:
                        animating = false;
                        break;
                    case 8:
                        // Solved when counts[4] is 5 and the other four tallies split as 13 and 12
                        // in either order, e.g. 6+7 and 5+7.
                        if (counts[4] == 5) {
                            for (int attempt = 0; attempt < 4; ++attempt) {
                                if (counts[0] + counts[1] == 13 && counts[2] + counts[3] == 12
                                        || counts[0] + counts[1] == 12 && counts[2] + counts[3] == 13) {
                                    animating = true;
                                    break;
                                }
                            }
                            break;
                        }
                        animating = false;
                        break;
                    case 9:
                        // All three cutCursorY entries and all three colCounts entries must be
                        // exactly 1.
                        if (cutCursorY[0] == 1 && cutCursorY[1] == 1 && cutCursorY[2] == 1 && colCounts[0] == 1 && colCounts[1] == 1 && colCounts[2] == 1) {
                            animating = true;
                            break;
                        }
                        animating = false;
                        break;
                    case 10: {
                        // Counts the nodes linked from chain[5], the start included; the chain
                        // must hold exactly ballCount nodes, so a start of -1 gives a count of 0.
                        int node = chain[5];
                        int laneHits = 0;

                        while (node != -1) {
                            ++laneHits;
                            if (items[node].startSprite != null) {
                                node = items[node].startSprite.nextIndex;
                                continue;
                            }
                            node = -1;
                        }

                        if (laneHits == ballCount) {
                            animating = true;
                            break;
                        }
                        animating = false;
                        break;
                    }
                    case 11:
                        // Treats boardCells as 5x5 indexed [col][row] and fails if any value
                        // repeats 1 to 4 steps away along its row, its column or the down-right
                        // diagonal in either direction.
                        for (int cell = 1; cell < 25; ++cell) {
                            int col = cell % 5;
                            int row = cell / 5;

                            for (int distance = 1; distance < 5; ++distance) {
                                if (col - distance >= 0) {
                                    if (boardCells[col][row] == boardCells[col - distance][row]) {
                                        animating = false;
                                        break check;
                                    }
                                    if (row - distance >= 0 && boardCells[col][row] == boardCells[col - distance][row - distance]) {
                                        animating = false;
                                        break check;
                                    }
                                }

                                if (col + distance < 5) {
                                    if (boardCells[col][row] == boardCells[col + distance][row]) {
                                        animating = false;
                                        break check;
                                    }
                                    if (row + distance < 5 && boardCells[col][row] == boardCells[col + distance][row + distance]) {
                                        animating = false;
                                        break check;
                                    }
                                }

                                if (row + distance < 5 && boardCells[col][row] == boardCells[col][row + distance]) {
                                    animating = false;
                                    break check;
                                }

                                if (row - distance >= 0 && boardCells[col][row] == boardCells[col][row - distance]) {
                                    animating = false;
                                    break check;
                                }
                            }
                        }
                        animating = true;
                        break;
                    case 13:
                        // Slots 0/1 and 8/9 must be kind 0 together or non-zero together.
                        if (items[0].kind == 0 && items[1].kind != 0) {
                            animating = false;
                            break;
                        }

                        if (items[1].kind == 0 && items[0].kind != 0) {
                            animating = false;
                            break;
                        }

                        if (items[8].kind == 0 && items[9].kind != 0) {
                            animating = false;
                            break;
                        }

                        if (items[9].kind == 0 && items[8].kind != 0) {
                            animating = false;
                            break;
                        }

                        // Slots 2 to 7 may not be kind 0, and no two neighbouring slots may share
                        // a non-zero kind; the neighbour test reads items[slot + 1] up to index
                        // 12.
                        for (int slot = 0; slot < 12; ++slot) {
                            if (items[slot].kind == 0 && slot > 1 && slot < 8) {
                                animating = false;
                                break check;
                            }

                            if (items[slot].kind != 0 && items[slot].kind == items[slot + 1].kind) {
                                animating = false;
                                break check;
                            }
                        }
                        animating = true;
                        break;
                    case 14:
                        // Solved only when every cell in the gridSize by gridSize area of cells2
                        // is zero.
                        for (int row = 0; row < gridSize; ++row) {
                            for (int col = 0; col < gridSize; ++col) {
                                if (cells2[row][col] != 0) {
                                    animating = false;
                                    break check;
                                }
                            }
                        }
                        animating = true;
                        break;
                    case 15:
                        // A 3x3 magic square with centre 4 and every row, column and diagonal
                        // summing to 12, e.g. 3,8,1 / 2,4,6 / 7,0,5.
                        if (grid[4] == 4) {
                            if (grid[0] + grid[1] + grid[2] == 12 && grid[3] + grid[4] + grid[5] == 12
                                    && grid[6] + grid[7] + grid[8] == 12 && grid[0] + grid[3] + grid[6] == 12
                                    && grid[1] + grid[4] + grid[7] == 12 && grid[2] + grid[5] + grid[8] == 12
                                    && grid[0] + grid[4] + grid[8] == 12 && grid[2] + grid[4] + grid[6] == 12) {
                                animating = true;
                            }
                            break;
                        }
                        animating = false;
                        break;
                    case 16:
                        if (remainingMoves == 0) {
                            animating = true;
                            break;
                        }
                        animating = false;
                        break;
                    case 17:
                        // All six click counters and all six totals must be exactly 1, with
                        // onLeftSide false.
                        if (clickCounts[0] == 1 && clickCounts[1] == 1 && clickCounts[2] == 1 && clickCounts[3] == 1 && clickCounts[4] == 1 && clickCounts[5] == 1
                                && clickTotals[0] == 1 && clickTotals[1] == 1 && clickTotals[2] == 1 && clickTotals[3] == 1 && clickTotals[4] == 1
                                && clickTotals[5] == 1 && !onLeftSide) {
                            animating = true;
                            break;
                        }
                        animating = false;
                        break;
                    case 18:
                        // Discs must match kindOrder[levelIndex] slot by slot; on success
                        // cursorLayer is dropped.
                        for (int disc = 0; disc < discCount; ++disc) {
                            if (items[disc].kind != kindOrder[levelIndex][disc]) {
                                animating = false;
                                break check;
                            }
                        }
                        cursorLayer = null;
                        animating = true;
                        break;
                    case 19:
                        // Like the six-counter check, but with four counters and totals plus a
                        // limit of at most 15 on moveBudget.
                        if (chainCounts[0] == 1 && chainCounts[1] == 1 && chainCounts[2] == 1 && chainCounts[3] == 1 && chainTotals[0] == 1 && chainTotals[1] == 1
                                && chainTotals[2] == 1 && chainTotals[3] == 1 && !onLeftSide && moveBudget <= 15) {
                            animating = true;
                            break;
                        }
                        animating = false;
                        break;
                    case 21: {
                        boolean allLit = true;

                        // Only the inner 3x3 of the 5x5 grid2 is checked: cell 6 (column 1, row 1)
                        // must be 1, while border cells such as 5 are ignored.
                        for (int cell = 0; cell < 25; ++cell) {
                            if (cell % 5 > 0 && cell % 5 < 4 && cell / 5 > 0 && cell / 5 < 4 && grid2[cell] != 1) {
                                allLit = false;
                                break;
                            }
                        }

                        if (allLit) {
                            animating = true;
                            break;
                        }
                        animating = false;
                        break;
                    }
                    case 22:
                        // Each patternRules[lastMove] entry is an alternative. The list from
                        // listHead is walked while each node's kind equals the pattern at the same
                        // position, and it passes when the walk runs off the end of the list (node
                        // -1).
                        for (int rule = 0; rule < patternRules[lastMove].length; ++rule) {
                            int node = listHead;

                            for (int pos = 0; node != -1 && items[node].kind == patternRules[lastMove][rule][pos]; ++pos) {
                                if (items[node].startSprite != null) {
                                    node = items[node].startSprite.nextIndex;
                                } else {
                                    node = -1;
                                }
                            }

                            if (node == -1) {
                                animating = true;
                                break check;
                            }
                        }
                        animating = false;
                        break;
                    case 23:
                        // The cell total must be exactly 16 before the 3x3 fixedGrid is compared
                        // with targetGrid entry by entry.
                        if (cellTotal != 16) {
                            animating = false;
                            break;
                        }

                        for (int row = 0; row < 3; ++row) {
                            for (int col = 0; col < 3; ++col) {
                                if (fixedGrid[row][col] != targetGrid[row][col]) {
                                    animating = false;
                                    break check;
                                }
                            }
                        }
                        animating = true;
                        break;
                    case 24: {
                        // Rows, columns and the anti-diagonal (row + col == n - 1) of goalPattern
                        // must each sum to n(n-1), e.g. 12 for a 4x4 grid.
                        int target = gridSize2 * (gridSize2 - 1);
                        int[] rows = new int[gridSize2];
                        int[] cols = new int[gridSize2];
                        int diagonal = 0;

                        for (int row = 0; row < gridSize2; ++row) {
                            for (int col = 0; col < gridSize2; ++col) {
                                rows[row] += goalPattern[row][col];
                                cols[col] += goalPattern[row][col];
                                if (row + col == gridSize2 - 1) {
                                    diagonal += goalPattern[row][col];
                                }
                            }
                        }

                        for (int line = 0; line < gridSize2; ++line) {
                            if (rows[line] != target || cols[line] != target || diagonal != target || diagonal != target) {
                                animating = false;
                                break check;
                            }
                        }
                        animating = true;
                        break;
                    }
                    case 25:
                        // Solved when either group is fully connected; only both failing counts as
                        // unsolved.
                        if (!allGroup1Connected() && !allGroup2Connected()) {
                            animating = false;
                            break;
                        }
                        animating = true;
                        break;
                    case 27:
                        // Neighbouring entries of colorLinks and of colorDone must differ, and
                        // each of the first four link entries must differ from the done entry at
                        // the same index. The first four of each must sum alike, to exactly 8;
                        // index 4 is used only in the neighbour tests.
                        if (colorLinks[0] != colorLinks[1] && colorLinks[1] != colorLinks[2] && colorLinks[2] != colorLinks[3] && colorLinks[3] != colorLinks[4]
                                && colorDone[0] != colorDone[1] && colorDone[1] != colorDone[2] && colorDone[2] != colorDone[3] && colorDone[3] != colorDone[4]
                                && colorLinks[0] != colorDone[0] && colorLinks[1] != colorDone[1] && colorLinks[2] != colorDone[2] && colorLinks[3] != colorDone[3]
                                && colorLinks[0] + colorLinks[1] + colorLinks[2] + colorLinks[3] == colorDone[0] + colorDone[1] + colorDone[2] + colorDone[3]
                                && colorLinks[0] + colorLinks[1] + colorLinks[2] + colorLinks[3] == 8) {
                            animating = true;
                            break;
                        }
                        animating = false;
                        break;
                    case 28:
                        // Same pattern as the colour-link check over four entries of counts5 and
                        // counts6, with both totals equal to 6.
                        if (counts5[0] != counts5[1] && counts5[1] != counts5[2] && counts5[2] != counts5[3] && counts6[0] != counts6[1]
                                && counts6[1] != counts6[2] && counts6[2] != counts6[3] && counts5[0] != counts6[0] && counts5[1] != counts6[1]
                                && counts5[2] != counts6[2] && counts5[3] != counts6[3]
                                && counts5[0] + counts5[1] + counts5[2] + counts5[3] == counts6[0] + counts6[1] + counts6[2] + counts6[3]
                                && counts5[0] + counts5[1] + counts5[2] + counts5[3] == 6) {
                            animating = true;
                            break;
                        }
                        animating = false;
                        break;
                    case 29:
                        if (pendingCount == 0) {
                            animating = true;
                            break;
                        }
                        animating = false;
                        break;
                    case 31:
                        // No holes may remain, and every interior grid point must lie on the drawn
                        // polyline. Loop indices 1 to dragCount - 2 become offsets of index + 1
                        // cells from (dragX2, dragY2), e.g. dragCount 5 gives offsets 2, 3 and 4
                        // cells.
                        if (holeCount == 0) {
                            boolean covered = true;

                            rowLoop:
                            for (int row = 1; row < dragCount - 1; ++row) {
                                for (int col = 1; col < dragCount - 1; ++col) {
                                    int pointX = dragX2 + cellSize5 * (row + 1);
                                    int pointY = dragY2 + cellSize5 * (col + 1);
                                    boolean onLine = false;

                                    // The grid point must lie on one of the drawn segments.
                                    for (int segment = 0; segment < pointCount - 1; ++segment) {
                                        int startX = linePoints[segment][0];
                                        int startY = linePoints[segment][1];
                                        int endX = linePoints[segment + 1][0];
                                        int endY = linePoints[segment + 1][1];
                                        // A zero cross product means the point is collinear with
                                        // the segment; it must then fall inside the segment's x
                                        // span, and for vertical segments the y direction is
                                        // compared instead.
                                        if ((startX - pointX) * (endY - pointY) - (endX - pointX) * (startY - pointY) == 0
                                                && (startX < endX && pointX <= endX && startX <= pointX
                                                || startX > endX && pointX >= endX && startX >= pointX
                                                || startX == endX && (startY > endY && pointY >= endY && startY >= pointY || startY < endY && pointY <= endY && startY <= pointY))) {
                                            onLine = true;
                                            break;
                                        }
                                    }

                                    if (!onLine) {
                                        covered = false;
                                        break rowLoop;
                                    }
                                }
                            }

                            if (covered) {
                                animating = true;
                                break;
                            }
                        }
                        animating = false;
                        break;
                    case 32:
                        if (foldCounts[0] == 1 && foldCounts[1] == 1 && foldCounts[2] == 1 && foldCounts[3] == 1 && foldCounts[4] == 1 && foldCounts[5] == 1
                                && foldTotals[0] == 1 && foldTotals[1] == 1 && foldTotals[2] == 1 && foldTotals[3] == 1 && foldTotals[4] == 1
                                && foldTotals[5] == 1 && !onLeftSide) {
                            animating = true;
                            break;
                        }
                        animating = false;
                        break;
                    case 33:
                        cutCheck:
                        {
                            // Level 0 treats consecutive point pairs in cellStates2 as cuts and
                            // compares each cut with the next one, wrapping around; any crossing
                            // fails the puzzle.
                            if (levelIndex2 == 0) {
                                for (int cut = 0; cut < cutPointCount; cut += 2) {
                                    int nextStart = (cut + 2) % cutPointCount;
                                    int nextEnd = (cut + 3) % cutPointCount;
                                    if (segmentsCross(cellStates2[cut][0], cellStates2[cut][1], cellStates2[cut + 1][0], cellStates2[cut + 1][1],
                                            cellStates2[nextStart][0], cellStates2[nextStart][1], cellStates2[nextEnd][0], cellStates2[nextEnd][1])) {
                                        break cutCheck;
                                    }
                                }
                            }

                            // Three cuts are required. Each cut's line must split pointsB so one
                            // side holds pieceCounts[levelIndex2] points or its complement, e.g. 3
                            // or 6 of 9, and a point exactly on a line fails.
                            if (cutPointCount == 6) {
                                boolean balanced = true;

                                cutLoop:
                                for (int cut = 0; cut < cutPointCount - 1; cut += 2) {
                                    int onOneSide = 0;

                                    for (int point = 0; point < pointsB.length; ++point) {
                                        int pointX = pointsB[point][0];
                                        int pointY = pointsB[point][1];
                                        int side = (cellStates2[cut][0] - pointX) * (cellStates2[cut + 1][1] - pointY)
                                                - (cellStates2[cut + 1][0] - pointX) * (cellStates2[cut][1] - pointY);
                                        if (side == 0) {
                                            balanced = false;
                                            break cutLoop;
                                        }

                                        if (side > 0) {
                                            ++onOneSide;
                                        }
                                    }

                                    if (onOneSide != pieceCounts[levelIndex2] && onOneSide != pointsB.length - pieceCounts[levelIndex2]) {
                                        balanced = false;
                                        break;
                                    }
                                }

                                if (balanced) {
                                    boolean piecesValid;
                                    pieceCheck:
                                    {
                                        // Every piece must then be in state 2 on level 0, or in
                                        // state 1 or 2 on level 1; other levels pass this step,
                                        // and a null cellStates fails.
                                        if (cellStates == null) {
                                            piecesValid = false;
                                        } else {
                                            for (int piece = 0; piece < pieceGroups[levelIndex2].length; ++piece) {
                                                if (levelIndex2 == 0) {
                                                    if (cellStates[piece] != 2) {
                                                        piecesValid = false;
                                                        break pieceCheck;
                                                    }
                                                } else if (levelIndex2 == 1 && cellStates[piece] != 2 && cellStates[piece] != 1) {
                                                    piecesValid = false;
                                                    break pieceCheck;
                                                }
                                            }
                                            piecesValid = true;
                                        }
                                    }

                                    if (piecesValid) {
                                        animating = true;
                                        break check;
                                    }
                                }
                            }
                        }
                        animating = false;
                        break;
                    case 34: {
                        int distinctColors = 0;
                        int colorsUsed;
                        if (colorAssign == null) {
                            colorsUsed = 0;
                        } else {
                            // Counts distinct colours, skipping uncoloured -1 entries. Region 0
                            // counts once, and a later region counts only when the inner loop
                            // reaches region - 1 without meeting its colour. For example, [0,1,0]
                            // counts 1, then 1 (new colour), then nothing (0 seen earlier), giving
                            // 2.
                            for (int region = 0; region < colorAssign.length; ++region) {
                                if (colorAssign[region] != -1) {
                                    if (region == 0) {
                                        ++distinctColors;
                                    }

                                    for (int earlier = 0; earlier < region && colorAssign[earlier] != colorAssign[region]; ++earlier) {
                                        if (earlier == region - 1) {
                                            ++distinctColors;
                                        }
                                    }
                                }
                            }
                            colorsUsed = distinctColors;
                        }

                        // Two regions of the same colour may not share an edge.
                        neighbourCheck:
                        {
                            // Exactly three colours must be used and every region coloured. Two
                            // same-coloured regions sharing an edge end the check as unsolved.
                            if (colorsUsed == 3) {
                                for (int first = 0; first < regionPolygons.length; ++first) {
                                    for (int second = first + 1; second < regionPolygons.length; ++second) {
                                        if (colorAssign[first] == -1 || colorAssign[second] == -1) {
                                            animating = false;
                                            break check;
                                        }

                                        if (colorAssign[first] == colorAssign[second]) {
                                            int[][] overlapLeft = regionPolygons[first];
                                            int[][] overlapRight = regionPolygons[second];
                                            boolean sharesEdge;
                                            edgeCheck:
                                            {
                                                if (overlapLeft != null && overlapRight != null) {
                                                    for (int leftEdge = 0; leftEdge < overlapLeft.length; ++leftEdge) {
                                                        int leftNext = (leftEdge + 1) % overlapLeft.length;

                                                        for (int rightEdge = 0; rightEdge < overlapRight.length; ++rightEdge) {
                                                            int rightNext = (rightEdge + 1) % overlapRight.length;
                                                            // Edges are shared when both endpoints of one edge
                                                            // are collinear with the other edge and one edge
                                                            // lies between the endpoints of the other, as judged
                                                            // by isCollinear and isBetween.
                                                            if (isCollinear(overlapLeft[leftEdge][0], overlapLeft[leftEdge][1], overlapRight[rightEdge][0], overlapRight[rightEdge][1], overlapRight[rightNext][0], overlapRight[rightNext][1])
                                                                    && isCollinear(overlapLeft[leftNext][0], overlapLeft[leftNext][1], overlapRight[rightEdge][0], overlapRight[rightEdge][1], overlapRight[rightNext][0], overlapRight[rightNext][1])
                                                                    && (isBetween(overlapLeft[leftEdge][0], overlapLeft[leftEdge][1], overlapRight[rightEdge][0], overlapRight[rightEdge][1], overlapRight[rightNext][0], overlapRight[rightNext][1])
                                                                    && isBetween(overlapLeft[leftNext][0], overlapLeft[leftNext][1], overlapRight[rightEdge][0], overlapRight[rightEdge][1], overlapRight[rightNext][0], overlapRight[rightNext][1])
                                                                    || isBetween(overlapRight[rightEdge][0], overlapRight[rightEdge][1], overlapLeft[leftEdge][0], overlapLeft[leftEdge][1], overlapLeft[leftNext][0], overlapLeft[leftNext][1])
                                                                    && isBetween(overlapRight[rightNext][0], overlapRight[rightNext][1], overlapLeft[leftEdge][0], overlapLeft[leftEdge][1], overlapLeft[leftNext][0], overlapLeft[leftNext][1]))) {
                                                                sharesEdge = true;
                                                                break edgeCheck;
                                                            }
                                                        }
                                                    }
                                                    sharesEdge = false;
                                                } else {
                                                    sharesEdge = false;
                                                }
                                            }

                                            if (sharesEdge) {
                                                break neighbourCheck;
                                            }
                                        }
                                    }
                                }

                                animating = true;
                                break;
                            }
                        }
                        animating = false;
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // While finishing is set or finished2 is clear, no check runs: the result is
                // forced to solved and both flags are cleared.
                animating = true;
                finishing = false;
                finished2 = false;
            }

            // On the first counted idle frame the result screen is chosen: 15 when solved, 16
            // otherwise.
            if (idleFrames == 1) {
                if (animating) {
                    Game.setScreen(15, false);
                } else {
                    Game.setScreen(16, false);
                }
            }

            // From idle frame 40 on, when solved outside a battle, each frame moves one tick from
            // bonusTicks to bonusScore. A fire press pays the rest at once, e.g. 25 left adds 25,
            // and records the frame in bonusStartTick.
            if (animating && idleFrames >= 40 && bonusTicks > 0 && !Game.battleStarted) {
                --bonusTicks;
                ++bonusScore;
                if (Game.firePressed) {
                    bonusScore += bonusTicks;
                    timeBonusAwarded = true;
                    bonusTicks = 0;
                    bonusStartTick = idleFrames;
                }
            }

            // The hint appears 36 frames after bonusStartTick once the countdown has run out, or
            // on the frame after a cash-in. In a battle it appears from frame 41 when solved, and
            // exactly at frame 37 when unsolved.
            if (animating && bonusTicks == 0 && !Game.battleStarted && !timeBonusAwarded && idleFrames >= 36 + bonusStartTick
                    || !Game.battleStarted && timeBonusAwarded && animating && idleFrames > bonusStartTick
                    || Game.battleStarted && animating && idleFrames >= 41 || !animating && idleFrames == 37) {
                showHint = true;
            }

            // Pressing area 351 after the hint starts a one-shot corner animation at (0, 404) and
            // requests screen 17; extraButtonEnabled keeps a second press from restarting it.
            if (Game.firePressed && Game.currentEvent != null && Game.currentEvent.id == 351 && !extraButtonEnabled && showHint) {
                extraButtonEnabled = true;
                cornerLayerB = new Sprite(Game.sprites[76], 0, 0);
                cornerLayerB.play(11, 1);
                cornerLayerB.x = 0;
                cornerLayerB.y = 404;
                Game.requestScreen(17);
                Game.resetInput();
            }

            if (extraButtonEnabled) {
                cornerLayerB.update(Game.frameDelta);
            }

            // These thresholds run one frame or more after the hint ones, so the hint is visible
            // before a press can end the level.
            if (animating && bonusTicks == 0 && (!Game.battleStarted && !timeBonusAwarded && animating && idleFrames > 36 + bonusStartTick
                    || !Game.battleStarted && timeBonusAwarded && animating && idleFrames > bonusStartTick)
                    || !animating && idleFrames > 41 || Game.battleStarted && animating && idleFrames > 38) {
                // When the corner animation has finished, the level closes: animSpeed goes back to
                // 40 so the countdown restarts, and idleFrames resets to time the next phase.
                if (extraButtonEnabled && cornerLayerB != null && cornerLayerB.isFinished()) {
                    animSpeed = 40;
                    levelComplete = true;
                    showHint = false;
                    idleFrames = 0;
                    extraButtonEnabled = false;
                    cornerLayerB = null;
                } else if (Game.firePressed && Game.currentEvent != null && Game.currentEvent.id != 351 && Game.currentEvent.id != 201) {
                    // An unsolved result raises the try count and switches to the confirm/cancel
                    // choice, unless isActionKey(level) holds outside free play. In that case the
                    // level is taken as won at once and the choice is skipped.
                    if (!animating) {
                        history[level] += 1;

                        levelComplete = true;
                        showHint = false;
                        ended = true;
                        if (isActionKey(level) && !Game.freePlay) {
                            levelWon = true;
                            resetStage();
                            ended = false;
                            levelComplete = false;
                            Game.exitRequested = true;
                        }
                    } else {
                        showHint = false;
                        resetStage();
                    }

                    // Setting exitRequested makes the next frame rebuild the hit areas for the new
                    // state, e.g. the two choice buttons once ended is set.
                    Game.exitRequested = true;
                    Game.currentEvent = null;
                }
            }
        }

        // Read every frame even though only the non-ended branch uses it.
        int pressedKey = Game.findPressedKey();
        if (ended) {
            // Each choice button reacts once: the shown flag keeps a repeated press from creating
            // a new sprite, and resetInput drops the press.
            if (Game.firePressed && Game.currentEvent != null && (Game.currentEvent.id == 309 && !Game.confirmShown || Game.currentEvent.id == 354 && !Game.cancelShown)) {
                if (Game.currentEvent.id == 309) {
                    Game.confirmShown = true;
                    Game.confirmButton = new Sprite(Game.sprites[0], 0, 0);
                    Game.confirmButton.play(40, 1);
                    Game.confirmButton.x = 230;
                    Game.confirmButton.y = 250;
                } else if (Game.currentEvent.id == 354) {
                    Game.cancelShown = true;
                    Game.cancelButton = new Sprite(Game.sprites[0], 0, 0);
                    Game.cancelButton.play(41, 1);
                    Game.cancelButton.x = 470;
                    Game.cancelButton.y = 250;
                }

                Game.resetInput();
            }

            if (Game.confirmShown) {
                Game.confirmButton.update(Game.frameDelta);
            }

            if (Game.cancelShown) {
                Game.cancelButton.update(Game.frameDelta);
            }

            // The choice takes effect only after its button animation has played out: confirm wins
            // the level and requests screen 17.
            if (Game.confirmShown && Game.confirmButton != null && Game.confirmButton.isFinished()) {
                levelWon = true;
                resetStage();
                Game.confirmShown = false;
                Game.confirmButton = null;
                Game.exitRequested = true;
                Game.requestScreen(17);
            }

            // Cancel marks the level lost, requests screen 18 and returns at once.
            if (Game.cancelShown && Game.cancelButton != null && Game.cancelButton.isFinished()) {
                resetStage();
                Game.cancelShown = false;
                Game.cancelButton = null;
                levelWon = false;
                Game.exitRequested = true;
                Game.requestScreen(18);
                return;
            }
        } else if ((pressedKey == 5 || Game.firePressed && Game.currentEvent != null && Game.currentEvent.id >= 0 && Game.currentEvent.id != 201) && levelComplete && idleFrames > 5) {
            if (!animating) {
                history[level] += 1;
                // On this path the count is capped at 3, e.g. a fourth unsolved try leaves it at
                // 3.
                if (history[level] > 3) {
                    history[level] = 3;
                }

                ended = true;
                if (isActionKey(level) && !Game.freePlay) {
                    levelWon = true;
                    resetStage();
                    ended = false;
                    Game.exitRequested = true;
                }
            } else {
                // A solved result simply resets the stage; exitRequested below then rebuilds the
                // hit areas.
                resetStage();
            }

            Game.exitRequested = true;
            Game.currentEvent = null;
        }
    }

}

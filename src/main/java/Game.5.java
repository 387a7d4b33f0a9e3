import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class Game extends Canvas implements Runnable, LevelTable {
	private static Animation arrowUpSprite;
	private static Animation arrowDownSprite;
	public static Animation audioLayer;
	public static Animation hudSprite;
	public static Animation backSprite;
	private static String[] labels;
	private static int[] colorTable;
	public static final int[] defaultLevels;
	public static int[] activeIndices;
	public static int currentLevel;
	public static int currentLevel2;
	private static int[] cursorOffsets;
	private static int[] branchTable;
	public static boolean compiling;
	private static boolean textScreenShown;
	private static boolean needsRedraw3;
	static int alpha;
	static int fadeColorRgb;
	static boolean dirty3;
	static boolean menuReady;
	static boolean blocked;
	static int coinsCollected;
	private static int[] ammoCounts;
	private static int bonusCounter;
	private static int flashTicks;
	public static int cameraX2;
	public static Sprite[] entries;
	private static int scriptBase;
	public static int currentScene;
	public static int cursorY2;
	private static int cameraShake;
	public static int bannerY;
	public static boolean menuActive;
	private static byte[][][] mapData;
	private static short[] animTable;
	private static short[] collisionTable;
	private static byte[] paletteData;
	public static boolean cinematicLoaded;
	private static boolean helpShown;
	private static boolean fadingOut;
	private static boolean effectPending;
	private static int animOffset;
	private static int maxX;
	private static int bulletCount;
	public static int scrollX;
	public static int scrollY;
	public static int cursorY3;
	public static int distance;
	public static int delayTimer;
	private static boolean cameraTrackActive;
	private static Vector messageQueue;
	static boolean exitRequested;
	public static GameData[] sprites;
	public static Sprite activeActor;
	public static Sprite currentScript;
	public static String statusText;
	public static short[] textWidths;

	private static void compileScript(byte[] data) {
		cameraX2 = 0;
		Sprite.removeAll();
		int pos = 0;
		while (pos < data.length) {
			// Each record is a signed length byte followed by that many 16-bit fields, low byte
			// first, so the length must be 1 to 127. A length of 0 leaves no fields[0], and a
			// negative length cannot size the array.
			int length = data[pos++];
			Sprite sprite = null;
			int[] fields = new int[length];
			for (int i = 0; i < length; i++) {
				fields[i] = (data[pos++] & 0xff) + (data[pos++] << 8);
				// The cast keeps each field in the signed short range. For example, bytes 0xFF
				// 0xFF read as 255 + (-256) = -1.
				fields[i] = (short) fields[i];
			}
			int type = fields[0];
			switch (type) {
			default:
				sprite = Sprite.create(type, 1, fields);
				if (type == 53 && sprite.sprite.currentFrame() == 36) {
					sprite.sprite.setData(sprites[109]);
					sprite.sprite.setFrame(0, 1);
					sprite.setFlag(4096);
					sprite.setFlag(4);
					sprite.timer = 0;
				}
				break;
			case 54:
			case 92:
			case 93:
			case 95:
			case 96:
			case 101:
			case 102:
			case 104:
			case 107:
			case 108:
				if (type == 54 && (fields[5] == 0 || fields[5] == 39 || fields[5] == 60 || fields[5] == 45)) {
					sprite = Sprite.create(type, 3, fields);
				} else {
					sprite = Sprite.create(type, 0, fields);
				}
				break;
			case 103:
			case 105:
			case 106:
				sprite = Sprite.create(type, 2, fields);
				break;
			case 110:
				sprite = Sprite.create(type, 4, fields);
				break;
			}
			entries[cameraX2++] = sprite;
			if (needsRedraw3) {
				Sprite i = sprite;
				// only these kinds of entries take their saved state back
				if (i.layer != 1 && i.layer != 2
						&& (i.type != 54 || i.sprite.currentFrame() != 45 && i.sprite.currentFrame() != 46)
						&& (i.type != 96 || i.sprite.currentFrame() != 8 && i.sprite.currentFrame() != 10 && i.sprite.currentFrame() != 11)
						&& i.type != 110) {
					continue;
				}
				// branchTable holds five ints per entry: uid, flags, x, y and a frame or state
				// value. A flags value of 32768 marks the entry as removed, and only the first
				// matching uid is applied.
				for (int k = 0; k < branchTable.length; k += 5) {
					if (branchTable[k] == i.uid) {
						if (branchTable[k + 1] == 32768) {
							removeScript(i);
							break;
						} else {
							i.flags = branchTable[k + 1];
							i.x = branchTable[k + 2];
							i.y = branchTable[k + 3];
							if (i.sprite != null) {
								// For types 55 and 56, a saved value of 4 or more is stored offset
								// by 4, so 6 restores frame 2.
								if (i.type == 55 && branchTable[k + 4] >= 4) {
									i.sprite.setFrame(branchTable[k + 4] - 4, -1);
									break;
								} else if (i.type == 56 && branchTable[k + 4] >= 4) {
									i.sprite.setFrame(branchTable[k + 4] - 4, -1);
									break;
								} else if (i.type == 53 && (branchTable[k + 4] == 31 || branchTable[k + 4] == 32 || branchTable[k + 4] == 11)) {
									i.sprite.setFrame(branchTable[k + 4], 1);
									break;
								}
								i.sprite.setFrame(branchTable[k + 4], -1);
								break;
							} else if (i.type == 106) {
								i.state = branchTable[k + 4];
								break;
							}
							break;
						}
					}
				}
			}
		}
		sortScripts(0);
		if (needsRedraw3) {
			Sprite.resortLayer(1);
			loadData(false, true, false);
		} else {
			Sprite.pendingDir = 0;
			compiling = true;
			for (int i = cameraX2; --i >= 0;) {
				recordEvent(entries[i], false);
			}
			saveData(false);
		}
	}

	private static void sortScripts(int start) {
		for (int i = start; i < cameraX2 - 1; i++) {
			for (int k = i; k < cameraX2; k++) {
				if (entries[i].uid > entries[k].uid) {
					Sprite tmp = entries[i];
					entries[i] = entries[k];
					entries[k] = tmp;
				}
			}
		}
		// Entries must be non-null from start to cameraX2 - 1, and cameraX2 must be at least 1. If
		// uids are contiguous, scriptBase is the uid of index 0. For example, uids 10 to 14 with a
		// count of 5 give 14 - 5 + 1 = 10, so uid = scriptBase + index.
		scriptBase = entries[cameraX2 - 1].uid - cameraX2 + 1;
	}

	public static Sprite findScriptByKey(int key) {
		if (key <= 0) {
			return null;
		}
		// This bisection is bounded by the contiguous-uid layout. With scriptBase 10, count 5 and
		// key 12, the bounds are 1 and 4. Index 4 holds uid 14, which is too high, so mid is 2,
		// which holds uid 12 and is returned.
		int min = Math.min(cameraX2 - 1, key);
		int max = Math.max(0, (key - scriptBase) - 1);
		int index = min;
		while (max <= min) {
			int uid = entries[index].uid;
			if (uid > key) {
				min = index;
			} else if (uid < key) {
				max = index;
			} else if (!entries[index].hasFlag(1024)) {
				return entries[index];
			}
			int mid = (max + min) / 2;
			if (index == mid) {
				return null;
			}
			index = mid;
		}
		return null;
	}

	public static void removeScript(Sprite sprite) {
		for (int i = cameraX2; --i > 0;) {
			if (entries[i] == sprite) {
				cameraX2--;
				// The last entry fills the hole, and the array is re-sorted from just before that
				// slot.
				entries[i] = entries[cameraX2];
				entries[cameraX2] = null;
				sortScripts(i - 1);
				break;
			}
		}
		// The event is recorded and the sprite unlinked even if it was not found in entries.
		recordEvent(sprite, true);
		if (sprite.layer > 0) {
			sprite.unlink();
		}
	}

	public static Sprite addScript(int type, int extra, int x, int y) {
		Sprite sprite = new Sprite();
		// The next uid after the current range keeps entries sorted without a re-sort.
		sprite.uid = scriptBase + cameraX2;
		entries[cameraX2++] = sprite;
		sprite.type = type;
		if (extra != -1) {
			// x and y are kept in the scripts' fixed-point units, while the Animation gets the
			// converted position.
			sprite.sprite = new Animation(sprites[extra], Game.fromFixed(x), Game.fromFixed(y));
		}
		sprite.setFlag(1024);
		sprite.x = x;
		sprite.y = y;
		if (sprite.type == 300) {
			Sprite.insertIntoLayer(sprite, 3);
		} else if (sprite.type == 301) {
			Sprite.insertIntoLayer(sprite, 4);
		} else {
			Sprite.insertIntoLayer(sprite, 1);
		}
		return sprite;
	}

	private static void clearScripts() {
		for (int i = 0; i < 1000; i++) {
			entries[i] = null;
		}
		ScriptedScene.gridPieces = null;
	}

	private static void resetState() {
		currentScene = 105;
		cursorY2 = -1;
		cameraShake = 0;
		delayTimer = 0;
		currentLevel2 = 0;
		scrollX = 0;
		scrollY = 0;
		if (!Stats.initialized) {
			Stats.stage = 5;
		}
		currentScript = null;
		clearSavedEvents();
		for (int i = 0; i < Stats.levelFlags.length; i++) {
			Stats.levelFlags[i] = 0;
		}
		for (int i = 0; i < Stats.counterA.length; i++) {
			Stats.counterA[i] = 0;
			Stats.counterB[i] = 0;
		}
		for (int i = 0; i < Stats.sideCounters.length; i++) {
			Stats.sideCounters[i] = 0;
		}
		Stats.totalScore = 0;
		Stats.selectedIndex = 0;
		Stats.resetPending = 0;
		exitRequested = false;
		dirty3 = false;
		menuActive = false;
		Sprite.alarmActive = false;
		Sprite.spawnLimit = -1;
		blocked = false;
		cursorOffsets[0] = 0;
	}

	public static void setScreen(int screen) {
		// cursorY2 keeps the previous scene, and cameraShake holds the requested one.
		cursorY2 = currentScene;
		cameraShake = screen;
		if (screen != 102) {
			if (cameraShake == 103) {
				currentScene = cameraShake;
				activeActor.state = 0;
				activeActor.setDirection(Sprite.facing, 0);
				return;
			}
			if (cameraShake == 106) {
				currentScene = cameraShake;
				if (sprites[0] == null) {
					openResource("/7");
					sprites[0] = createSprite(0, 1, true, false);
					closeResource();
				}
				statusText = getString(456);
				textWidths = sprites[120].wrapText(statusText, 230, 0);
				loadData(false, true, false);
				textScreenShown = true;
				compiling = false;
				saveData(false);
				return;
			}
			if (cameraShake != 105) {
				if (cameraShake == 101 && cursorY2 == 102) {
					addWidget(0, 0, 50, 40, 201);
					addWidget(150, 0, 90, 50, 202);
				} else if (cameraShake == 107) {
					loadData(false, false, true);
					if (sprites[117] == null) {
						openResource("/4");
						sprites[117] = createSprite(3, 3, false, false);
						closeResource();
					}
					if (arrowUpSprite == null) {
						Game.arrowUpSprite = new Animation(Game.sprites[117], 0, 0);
					}
					if (arrowDownSprite == null) {
						Game.arrowDownSprite = new Animation(Game.sprites[117], 0, 0);
					}
					Game.arrowDownSprite.setFrame(1, -1);
					Game.arrowDownSprite.setOffset(0x78, 0xf8);
					Game.arrowUpSprite.setFrame(0, -1);
					Game.arrowUpSprite.setOffset(0x78, 0x3a);
					if (blocked) {
						clearWidgets();
						addWidget(0, 0, 240, 297, 213);
						addWidget(0, 0, 50, 40, 201);
					}
					ammoCounts = new int[LevelTable.levelTable.length];
					coinsCollected = 0;
					for (int i = 0; i < LevelTable.levelTable.length; i++) {
						// A level is skipped when flag bit 4 is set or its column 7 is not below
						// currentLevel2. Bit 8 has no effect on its own, because the two flag
						// tests together reduce to bit 4.
						if (((((Stats.getFlags(i) & 8) != 0) || ((Stats.getFlags(i) & 4) != 0)) && ((Stats.getFlags(i) & 8) != 8 || (Stats.getFlags(i) & 4) == 4)) || LevelTable.levelTable[i][7] >= currentLevel2) {
							continue;
						}
						ammoCounts[coinsCollected] = i;
						coinsCollected++;
					}
					int last;
					// The result is always coinsCollected - 1, which is -1 when nothing qualifies.
					// The clamps below then keep bonusCounter between 0 and max(0, coinsCollected
					// - 1).
					if (coinsCollected > 0 && coinsCollected < 2) {
						last = 0;
					} else {
						last = coinsCollected - 1;
					}
					flashTicks = last;
					if (bonusCounter > flashTicks) {
						bonusCounter = flashTicks;
					}
					if (bonusCounter < 0) {
						bonusCounter = 0;
					}
					menuReady = true;
				} else if (cursorY2 != 102 && cursorY2 != 103 && cursorY2 != 107 && cursorY2 != 105) {
					// start fading out; the screen switches once the fade is done
					bannerY = 202;
					alpha = 0;
					if (cursorY2 == 101) {
						menuActive = true;
					}
					return;
				}
			}
		}
		currentScene = cameraShake;
	}

	private static boolean updateFade() {
		if (bannerY == 202) {
			if (alpha == 255) {
				if (currentLevel2 > 6) {
					// setScreen(106) runs before currentLevel2 is capped at 6.
					setScreen(106);
					currentLevel2 = 6;
				} else if (menuActive) {
					// Returning to the menu releases scripts, cinematics, all four animation
					// layers and sprite set 122 before entering scene 105.
					clearScripts();
					clearCinematics();
					Animation.releaseLayer(0);
					Animation.releaseLayer(1);
					Animation.releaseLayer(2);
					Animation.releaseLayer(3);
					sprites[122].release();
					sprites[122] = null;
					resetSlots();
					processSprites();
					scrollX = 0;
					scrollY = 0;
					activeIndices = colorTable;
					currentLevel = 18;
					setScreen(105);
					menuActive = false;
					setPendingIndex(4);
				}
				return true;
			}
			// A step of 51 reaches 255 in exactly five ticks, so the equality test above is
			// reached.
			alpha = (alpha += 51) > 255 ? 255 : alpha;
			return false;
		} else if (bannerY == 200) {
			if (alpha != 0) {
				alpha = (alpha -= 51) < 0 ? 0 : alpha;
				return false;
			} else {
				bannerY = 201;
				return true;
			}
		} else {
			// The return value is true when no fade is running or a fade has completed this tick.
			return true;
		}
	}

	private static void startScript(int i) {
		byte[][] movement = mapData[i];
		// collisionTable holds the script's frame counter, and a negative value means the script
		// is idle. paletteData bit 1 marks it running, bit 2 makes it restart when finished, and
		// bit 4 marks it done.
		collisionTable[i] = 0;
		paletteData[i] |= 1;
		cinematicLoaded = true;
		delayTimer = 1;
		activeActor.state = 0;
		for (int k = 0; k < movement.length; k++) {
			byte[] d = movement[k];
			// Camera tracks start reading commands at byte 4, and entity tracks start after their
			// 2-byte key at byte 6.
			int byteLength = 4;
			switch (d[0]) {
			case 1:
				cameraTrackActive = true;
				break;
			case 2:
				Sprite e = findScriptByKey(Game.readShort(d, 2));
				// The key must resolve to an entry, or this dereference fails.
				e.flags |= 512;
				byteLength = 6;
				break;
			case 3:
				int eid = Game.readShort(d, 2);
				if ((paletteData[i] & 2) == 0) {
					if (eid >= Game.sprites.length || Game.sprites[eid] == null) {
						new StringBuffer().append("Error, can not find sprite id: ").append(eid);
					}
					Game.writeShort(d, 2, (short) ((Sprite) null).uid);
				}
				byteLength = 6;
				break;
			}
			// the last two bytes of a track hold its read position
			Game.writeShort(d, d.length - 2, (short) byteLength);
		}
	}

	private static int updateScripts() {
		// The count covers running scripts that do not have restart bit 2 set.
		int playerActive = 0;
		for (int i = 0; i < animTable.length; i++) {
			if (collisionTable[i] >= 0) {
				if ((paletteData[i] & 2) == 0) {
					playerActive++;
				}
				boolean finished = true;
				byte[][] movement = mapData[i];
				int frame = collisionTable[i]++;
				for (int k = 0; k < movement.length; k++) {
					byte[] d = movement[k];
					Sprite e = null;
					switch (d[0]) {
					case 2:
					case 3:
						if ((e = findScriptByKey(Game.readShort(d, 2))) != null) {
							e.flags |= 512;
							// On the first frame, flag 4 is cleared on the tracked entry.
							if (frame == 0) {
								e.flags &= -5;
							}
							break;
						}
						// A track whose entry cannot be found is skipped for this tick.
						continue;
					}
					int mi = Game.readShort(d, d.length - 2);
					int movLen = d.length - 2;
					int nx = 0;
					int ny = 0;
					int ni = -1;
					while (mi < movLen) {
						int fi = Game.readShort(d, mi);
						if (frame < fi) {
							finished = false;
							if (frame + 1 == fi) {
								// The cursor is saved only when the next key frame is the very
								// next tick, so later ticks resume there instead of rescanning.
								Game.writeShort(d, d.length - 2, (short) mi);
							}
						}
						mi += 2;
						boolean breakOut = false;
						// Each key frame is a 2-byte frame number, a 1-byte command count and the
						// commands. Every command must consume exactly its operand bytes. Codes
						// that are not listed consume none, and any other layout misaligns the
						// cursor.
						int commandLen = d[mi++];
						for (int j = 0; j < commandLen; j++) {
							int command = d[mi++] & 0xff;
							switch (command) {
							case 11:
							case 12:
							case 21:
							case 31:
							case 41:
								int dx = Game.readShort(d, mi);
								mi += 2;
								int dy = Game.readShort(d, mi);
								mi += 2;
								// Only the first position key frame at or after the current frame
								// is used as the move target.
								if (fi >= frame) {
									nx = dx;
									ny = dy;
									if (command == 12) {
										nx -= 120;
										ny -= 148;
									}
									ni = fi;
									breakOut = true;
								}
								break;
							case 22:
							case 42:
								int af = d[mi++] & 0xff;
								// e is null on camera tracks, so frame commands are valid only on
								// entity tracks.
								if (fi == frame && af != e.sprite.currentFrame()) {
									e.sprite.setFrame(af, -1);
								}
								break;
							case 23:
							case 43:
								mi += 4;
								break;
							case 24:
							case 44:
								mi += 4;
								break;
							case 32:
								mi += 2;
								fadingOut = true;
								break;
							case 34:
								int anime = Game.readShort(d, mi);
								mi += 2;
								short val = Game.readShort(d, mi);
								mi += 2;
								if (fi == frame) {
									switch (val) {
									case 0:
										if ((e = findScriptByKey(anime)) != null) {
											e.setStopped(false);
										}
										break;
									case 1:
										if ((e = findScriptByKey(anime)) != null) {
											e.setStopped(true);
										}
										break;
									}
								}
								break;
							case 37:
								int moveTo = Game.readShort(d, mi);
								if (fi == frame) {
									showScreen(moveTo);
								}
								mi += 2;
								break;
							case 39:
								mi += 2;
								mi += 2;
								mi += 2;
								break;
							case 101:
								int sceneId = Game.readShort(d, mi);
								mi += 2;
								int paletteIndex = Game.readShort(d, mi);
								mi += 2;
								if (fi == frame) {
									setScreen(103);
									ScriptedScene.enterScene(sceneId, paletteIndex, -1);
								}
								break;
							case 102:
								int help = d[mi++] & 0xff;
								int bg = d[mi++] & 0xff;
								if (fi == frame) {
									Game.currentLevel2 = help;
									Game.helpShown = true;
									if (bg == 1) {
										Game.fadeColorRgb = 0xffffff;
									} else {
										Game.fadeColorRgb = 0;
									}
								}
								break;
							case 103:
								int sid = d[mi++] & 0xff;
								if (fi == frame) {
									showScreen(sid);
								}
								break;
							case 104:
								int max = d[mi++] & 0xff;
								if (fi == frame) {
									Sprite.spawnLimit = max;
								}
								break;
							case 105:
								int off = d[mi++] & 0xff;
								if (fi == frame) {
									Game.animOffset = off;
									Game.effectPending = true;
									Game.alpha = 0;
									ScriptedScene.heldPiece = 0;
								}
								break;
							}
						}
						if (!breakOut) {
							continue;
						}
						if (frame == fi && mi < movLen) {
							finished = false;
							int nextFrame = Game.readShort(d, mi);
							if (frame + 1 == nextFrame) {
								Game.writeShort(d, d.length - 2, (short) mi);
							}
						}
						break;
					}
					if (d[0] == 1) {
						delayTimer = 1;
						if (ni >= 0) {
							// The remaining distance is split over the frames left, including this
							// one. For example, 100 pixels to go with the target at frame 4 and
							// the current frame 0 gives a step of 100 / 5 = 20, and the track
							// arrives exactly on frame 4.
							nx = (nx - scrollX) / ((ni - frame) + 1);
							ny = (ny - scrollY) / ((ni - frame) + 1);
							scrollX += nx;
							scrollY += ny;
							scrollX = clamp(scrollX, 0, maxX);
							scrollY = clamp(scrollY, 0, bulletCount);
						}
					} else if (e != null && ni >= 0) {
						// Entity positions are scaled by 256, so the target is shifted up to
						// match.
						nx <<= 8;
						ny <<= 8;
						e.x += (nx - e.x) / ((ni - frame) + 1);
						e.y += (ny - e.y) / ((ni - frame) + 1);
						if (e == activeActor) {
							Sprite.facing = Sprite.dirFromIndex(activeActor.sprite.currentFrame());
							// The player's last five positions and directions shift down one slot
							// so the newest sits at index 0.
							for (int j = 4; j > 0; j--) {
								Sprite.trailX[j] = Sprite.trailX[j - 1];
								Sprite.trailY[j] = Sprite.trailY[j - 1];
								Sprite.trailDir[j] = Sprite.trailDir[j - 1];
							}
							Sprite.trailX[0] = e.x;
							Sprite.trailY[0] = e.y;
							Sprite.trailDir[0] = Sprite.facing;
						}
					}
				}
				if (finished) {
					if (collisionTable[i] >= 0) {
						fadingOut = false;
						effectPending = false;
						byte[][] movement2 = mapData[i];
						// The value -2 marks the script idle, so triggerScript can start it again.
						collisionTable[i] = -2;
						paletteData[i] |= 4;
						paletteData[i] = (byte) (paletteData[i] & -2);
						cinematicLoaded = false;
						for (int k2 = messageQueue.size() - 1; k2 >= 0; k2--) {
							KeyInput key = (KeyInput) messageQueue.elementAt(k2);
							if (key.bottom == 173 && key.right == 257 && key.top == 67 && key.left == 40) {
								messageQueue.removeElementAt(k2);
								break;
							}
						}
						if (helpShown) {
							helpShown = false;
							setScreen(101);
						}
						delayTimer = 0;
						cameraTrackActive = false;
						for (int k2 = 0; k2 < movement2.length; k2++) {
							byte[] d2 = movement2[k2];
							Sprite e2 = null;
							switch (d2[0]) {
							case 1:
								cameraTrackActive = false;
								break;
							case 2:
								e2 = findScriptByKey(Game.readShort(d2, 2));
								// Every tracked key must still resolve to an entry here, or this
								// dereference fails.
								e2.flags &= -513;
								break;
							}
						}
					}
					if ((paletteData[i] & 2) != 0) {
						startScript(i);
					}
				}
			}
		}
		return playerActive;
	}

	public static Sprite triggerScript(int id) {
		if (id > 0) {
			int first = 0;
			while (first < animTable.length && animTable[first] != id) {
				first++;
			}
			// A script starts only if its id is listed and it is not already running. The method
			// always returns null.
			if (first < animTable.length && collisionTable[first] < 0) {
				if (id == 257) {
					showScreen(31);
				}
				startScript(first);
			}
		}
		return null;
	}
}

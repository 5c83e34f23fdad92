/*
 * Drives one game screen through shared static state. `state` selects what runs: the scene with
 * its eight tabs (1), item lists (2 to 5 and 12), an overview of the units (7), a message dialog
 * (8), a lane-and-note minigame (10) and staged loading (11). Key handlers only record a
 * pendingAction or steering values; the next tick clears any overlay, dispatches that action to
 * handleConfirm or handleBack, then refreshes music and softkey commands. Each tick also advances
 * play time, the three ProceduralSim units on staggered turn timers and many sprite animations,
 * while paint draws the current state, mostly by copying a cached off-screen buffer that
 * repaintNeeded forces to be redrawn. init must run before tick or paint, and progress lives in a
 * "missions" record plus one record per unit.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the private constructor only stops instances; all public methods work
 * on the one shared set of fields below.
 */
public final class MissionScreen {
	private MissionScreen() {
	}
	/**
	 * Enters the overview (state 7). Unless force is set, the save, time label refresh, release of
	 * the scene sprites and reload of the overview sprites happen only when arriving from another
	 * state, so re-entering state 7 keeps what is loaded. Because releaseAssets frees the scene
	 * sprites, the scene has to go through advanceLoading (state 11) before state 1 can be painted
	 * again.
	 */
	public static final void showOverview(final boolean force) {
		if (force || state != 7) {
			saveCheckpoint();
			updateTimeLabel(false);
			releaseAssets();
			loadMapSprites();
		}
		// Clearing menu and overlayTimer drops any open dialog, so paint takes the state-7 branch
		// on the next frame and draws it in full.
		repaintNeeded = true;
		state = 7;
		menu = null;
		overlayTimer = 0;
	}
	/**
	 * Caches the heights of the two text styles: style 1 is used for list rows and dialog text,
	 * style 0 for every other line, and the layout code below multiplies and divides by these
	 * values.
	 */
	private static void initFontMetrics() {
		menuLineHeight = DCRock.textStyles[1].getHeight();
		lineHeight = DCRock.textStyles[0].getHeight();
	}
	/**
	 * One-time setup: it fills the sine table, measures fonts, loads the HUD sprites and saved
	 * progress, reads the mission bytes and a header offset, sizes the per-slot arrays, loads hint
	 * images and finally creates the three units. loadProgress has to run before loadUnits because
	 * applyMissionRewards, called at the end of loadUnits, reads progressFlags and missionIndex.
	 */
	public static final void init() {
		// half-wave sine table built by rotation, the second half its negation (256 entries = one turn)
		int value = 0;
		// Rotation recurrence: each step turns the vector by about 804/32768 radians (2*pi/256), so
		// 128 steps cover a half turn, peaking at index 64. The value is doubled on store, so entries
		// run to 65536 and callers shift right by 16 to scale.
		int velocity = 32768;
		for (int i = 0; i < 128; i++) {
			sineTable[i] = value << 1;
			velocity -= value * 804 >> 15;
			value += velocity * 804 >> 15;
		}
		// Second half of the turn: entry 128 + k is the negation of entry k, so sine(a + 128)
		// equals -sine(a) and lookups can wrap with angle & 255.
		int l = 256;
		while (--l >= 128) {
			sineTable[l] = -sineTable[l - 128];
		}
		initFontMetrics();
		// Finds the widest digit glyph 0 to 9 in the list style; buildMenu reserves five of these
		// widths on each row for the price column.
		l = 10;
		while (--l >= 0) {
			maxDigitWidth = Math.max(maxDigitWidth, DCRock.textStyles[1].charWidth(Integer.toString(l).charAt(0)));
		}
		loadHudSprites();
		loadProgress();
		missionData = Platform.loadBytes(131421);
		cameraY = 0;
		cameraX = 0;
		// Ten slot positions stored as x,y pairs read from map points: slot i uses entries 2i and
		// 2i + 1, and the per-slot arrays below get one entry per pair, 10 in all.
		slotPositions = new int[] {
				Resources.pointX(26), Resources.pointY(26), Resources.pointX(42), Resources.pointY(42), Resources.pointX(50), Resources.pointY(50), Resources.pointX(37), Resources.pointY(37), Resources.pointX(30), Resources.pointY(30), Resources.pointX(49), Resources.pointY(49), Resources.pointX(16), Resources.pointY(16), Resources.pointX(55), Resources.pointY(55), Resources.pointX(4), Resources.pointY(4), Resources.pointX(5), Resources.pointY(5)
		};
		slotTypes = new int[slotPositions.length >> 1];
		slotCounts = new int[slotTypes.length];
		slotTargets = new int[slotCounts.length];
		slotAlarm = new boolean[slotTypes.length];
		// Previous shade of each turret-grid cell, 13 by 13 = 169 cells, the largest grid
		// paintTurrets draws; it is compared with frameCur so only changed cells are redrawn.
		framePrev = new byte[169];
		// The header read sets savedOffset, the number of bytes loadUnits skips in the same stream
		// to reach a unit's default data when it has no saved record. An IOException leaves
		// savedOffset unchanged, which is 0 on a first run.
		try {
			final DataInputStream is = Platform.openStream(65544);
			savedOffset = ProceduralSim.readHeader(is);
			is.close();
		} catch (final IOException localIOException) {
		}
		// Indexed directly by paintMenuList: 0 is drawn when a row can't be bought, 1 when it is
		// owned, 2 when it is locked, 5 and 6 as filled and empty level pips; buildMenu also sizes
		// rows from image 5.
		hintImages = new Image[] {
				Resources.loadImage(131147), Resources.loadImage(131149), Resources.loadImage(131151), null, null, Resources.loadImage(131153), Resources.loadImage(131155)
		};
		loadUnits();
	}
	/**
	 * Creates the three units and restores each from its own record (c1, c2 or c3) when one
	 * exists, else from default data in the bundled stream after savedOffset. Units are built from
	 * index 2 down to 0 and every saved record writes the single cashLevel, so the lowest-index
	 * unit that has a record decides the value that remains. Mission rewards are then reapplied,
	 * which also rebuilds unlocks and cityUnlock.
	 */
	private static final void loadUnits() {
		final int[] upgrades = new int[4];
		int l = 4;
		while (--l >= 0) {
			upgrades[l] = musicRows[l][0];
		}
		l = 3;
		while (--l >= 0) {
			// Every unit starts with the first column of each music row (items 29 to 32) as its
			// list of boosted items.
			final ProceduralSim unit = new ProceduralSim((int) System.currentTimeMillis(), upgrades);
			units[l] = unit;
			final byte[] data;
			if (l == 0) data = Platform.readRecord("c1");
			else if (l == 1) data = Platform.readRecord("c2");
			else data = Platform.readRecord("c3");
			// A read failure is swallowed, leaving the unit as constructed or with whatever was
			// read before the error.
			try {
				DataInputStream is;
				if (data == null) {
					is = Platform.openStream(65544);
					is.skip(savedOffset);
					unit.loadState(l, is);
				} else {
					is = new DataInputStream(new ByteArrayInputStream(data));
					// Record layout written by saveUnit: the unit's own data, then actionPoints,
					// cashLevel and bonusGranted; the read order here and the write order there
					// must stay the same.
					unit.readTables(is);
					unit.actionPoints = is.readInt();
					cashLevel = is.readInt();
					unit.bonusGranted = is.readBoolean();
				}
				is.close();
			} catch (final IOException localIOException) {
			}
		}
		applyMissionRewards();
		// The startup reward pass returns a reached goal index, but it is dropped here, so no goal
		// announcement is queued at start.
		pendingMission = -1;
		Platform.cleanup();
	}
	/**
	 * Hands control to DCRock: its state 2 is entered now and also set as the next state.
	 * keyPressed calls this for softkey command 9.
	 */
	public static final void openPauseMenu() {
		DCRock.switchState(2, 5);
		DCRock.setNextState(2);
	}
	private static final void updateRankSampler() {
		// Runs once per 20 s of non-idle play. The rank entry grows as the combined score grows
		// faster over that window.
		if (frameAccum > 20000 && !cheatUnlocked) {
			currentTotal = sumScores();
			// On the very first sample there is no earlier total, so lastTotal is set to the
			// current one and the gain comes out as zero.
			if (firstFrame) {
				firstFrame = false;
				lastTotal = currentTotal;
			}
			// Example: a total that rose by 104 over the window gives gain 104 * 200 / 208 = 100;
			// with frameAccum just over 20000 the entry is 20000 / 450 - 140000 / (3600 + 2400) =
			// 44 - 23 = 21, while zero gain gives 44 - 38 = 6.
			final int gain = Math.max((currentTotal - lastTotal) * 200 / 208, 0);
			DCRock.addRankEntry(frameAccum / 450 - 7 * frameAccum / (3600 + 24 * gain));
			lastTotal = currentTotal;
			// The window restarts after each sample; tick stops adding to frameAccum once idleTime
			// passes 30 s, so time without key presses is not sampled.
			frameAccum = 0;
		}
	}
	/**
	 * Runs the back action queued as pendingAction 2. In state 1 it switches into awaitingInput
	 * mode without a repaint; dialogs and lists return to state 1; the overview either closes its
	 * final subState 5 dialog or saves and returns through DCRock; the minigame can be left from
	 * its intro (0) or during play (1) but not from its result dialog (2).
	 */
	private static void handleBack() {
		boolean repaint = true;
		switch (state) {
			case 1:
				awaitingInput = true;
				repaint = false;
				break;
			// Declining the open hints question turns hints off before this case falls through to
			// the return to state 1.
			case 8:
				needsNewMission = false;
				if (hintsQuestionOpen) {
					DCRock.setHints(false);
					hintsQuestionOpen = false;
				}
				// falls through
			case 2:
			case 3:
			case 4:
			case 5:
			case 12:
				repaint = true;
				state = 1;
				break;
			case 7:
				// Back on the final subState 5 dialog only closes it; any other back from the
				// overview saves first and leaves the screen.
				if (subState == 5) {
					subState = -1;
					break;
				}
				saveCheckpoint();
				DCRock.returnToGame();
				break;
			case 10:
				switch (controlState) {
					case 0:
					case 1:
						repaint = true;
						state = 1;
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		if (repaint) repaintNeeded = true;
	}
	/**
	 * Does one slice of scene loading per tick, keyed by loadStep in steps of 10: slices 10 to 70
	 * and 90 do work while 0 and 80 do nothing, so the loading bar drawn by paint moves between
	 * slices. Reaching 100 finishes: the buffer is allocated, the camera clamped and state 1
	 * entered with music and commands refreshed.
	 */
	private static final void advanceLoading() {
		// Step 10 stops the music and frees the overview sprites, any earlier scene sprites and
		// the buffer before loading the scene sprites, which depend on activeUnit.
		if (loadStep == 10) {
			Platform.removeCommands();
			setMusic(-1);
			subState = -1;
			releaseMapSprites();
			releaseAssets();
			releaseBuffer();
			loadSceneSprites();
		} else if (loadStep == 20) {
			final int h = Platform.getHeight() - 18;
			final int w = Platform.getWidth();
			// A backdrop is loaded only when the screen is larger than the 144 by 160 play area
			// below the 18-pixel header; paintCamera tiles it around that area.
			if (w > 144 || h > 160) backdrop = Resources.loadImage(131286);
			cameraY = 0;
			cameraX = 0;
		} else if (loadStep == 30) {
			// Every slot starts empty (-1); assignEnemies fills them once the active unit
			// completes a turn.
			int l = slotTypes.length;
			while (--l >= 0) {
				slotTypes[l] = -1;
			}
			refreshTabLabels();
		} else if (loadStep == 40) {
			controlAnim = -1;
			slotIcons = new Resources[4][];
			int l = 4;
			while (--l >= 0) {
				// Each button row holds sprite ids in its first half and matching points in its
				// second half, so the row length must be even.
				slotIcons[l] = new Resources[buttonRows[l].length >> 1];
				for (int i = 0; i < slotIcons[l].length; i++) {
					slotIcons[l][i] = loadAnimSprite(buttonRows[l][i]);
					// moveToPoint places each icon at the map point taken from the row's second
					// half, so paintSlotBars can later draw them at the camera offset alone.
					slotIcons[l][i].moveToPoint(buttonRows[l][i + slotIcons[l].length]);
				}
			}
			overlaySprite = loadAnimSprite(131321);
			slotSprites = new Resources[] {
					loadAnimSprite(131324), loadAnimSprite(131327), loadAnimSprite(131330), loadAnimSprite(131333)
			};
			alarmSprite = loadAnimSprite(131336);
			dropSprite = loadAnimSprite(131340);
			statusSprites = new Resources[] {
					loadAnimSprite(131343), loadAnimSprite(131345), loadAnimSprite(131346)
			};
			slotSpritesAlt = new Resources[] {
					loadAnimSprite(131347), loadAnimSprite(131348), loadAnimSprite(131349), loadAnimSprite(131350)
			};
		} else if (loadStep == 50) {
			loadTrackSprites();
		} else if (loadStep == 60) {
			loadTurretImages();
		} else if (loadStep == 70) {
			buildRings();
		} else if (loadStep == 90) {
			Platform.cleanup();
			Resources.resetCrcTable();
		}
		loadStep += 10;
		// At 100 the scene is ready. A pending attack or defense mode gets a 5 s transition,
		// during which tick freezes the scene and paint shakes it, and the outcome is applied when
		// it runs out.
		if (loadStep == 100) {
			repaintNeeded = true;
			ensureBuffer();
			if (defenseMode) transitionTime = 5000;
			else if (attackMode) transitionTime = 5000;
			awaitingInput = true;
			clampCamera();
			state = 1;
			updateMusic();
			updateCommands();
			GameEngine.getInstance().requestRepaint();
		}
	}
	/**
	 * Restarts loading from step 0 only if it never reached 100, so a finished scene is not loaded
	 * again; either way the screen repaints in full and commands and music are refreshed.
	 */
	public static final void restart() {
		if (loadStep != 100) loadStep = 0;
		repaintNeeded = true;
		hudDirty = true;
		updateCommands();
		updateMusic();
	}
	/**
	 * Wraps each of the eight tab captions, whose text id is column 1 of labelRows, to the screen
	 * width minus room for the side arrow on both sides. The shift applies to (5 + arrow width),
	 * so a 176-pixel screen with a 7-pixel arrow wraps to 176 - 24 = 152 pixels.
	 */
	private static void refreshTabLabels() {
		for (int l = 0; l < 8; ++l) {
			tabLabels[l] = Menu.wrapText(Platform.getString(labelRows[l][1]), DCRock.textStyles[0], Platform.getWidth() - (5 + edgeSprites[sideLeft].getWidth() << 1));
		}
	}
	/**
	 * Begins the overview encounter sequence: subState 0 waits for a confirm, hitTimers[0] counts
	 * down 4 s (3 s in attack mode) before tick queues that confirm itself, and hitTimers[1] picks
	 * at random which side paint slides targetIcon in from.
	 */
	private static final void startBattle() {
		subState = 0;
		showOverview(false);
		hitTimers[0] = 4000;
		if (attackMode) hitTimers[0] = 3000;
		hitTimers[1] = ProceduralSim.random(2);
		targetIcon.play(0, true, false);
		updateCommands();
	}
	/**
	 * Decides the encounter outcome with a random(2) roll and plays the matching icon animation.
	 * rollFailed is read on the next confirm in subState 1: a failed roll loads the target unit's
	 * scene, a successful one ends attack and defense mode.
	 */
	private static final void rollEncounter() {
		rollFailed = ProceduralSim.random(2) == 0;
		targetIcon.play(2, false, false);
		if (rollFailed) targetIcon.play(1, false, false);
	}
	/**
	 * Runs the confirm action queued as pendingAction 1. Each state branch leaves with break
	 * select, which skips the tab code after the switch; only state 1, and state 8 when a hint was
	 * just shown, use a plain break and so reach that code.
	 */
	private static final void handleConfirm() {
		boolean repaint = true;
		select: {
			switch (state) {
				case 1:
					break;
				case 2:
				case 3:
				case 4:
				case 5: {
					// Buying from a list: the row's item is deployed to the active unit. The
					// tutorial stage only advances when the expected item is bought at the
					// expected stage (0 at stage 3, 16 at 4, 12 at 5), each step queuing its
					// message, unlocking the next item and flagging a tab.
					final int item = targetTable[cursor][0];
					state = 1;
					units[activeUnit].deployUnit(item);
					if (item == 0 && stage == 3) {
						stage = 4;
						queueMessage(15);
						ProceduralSim.unlock(16);
						unlockFlags[0] = true;
					} else if (item == 16 && stage == 4) {
						stage = 5;
						queueMessage(16);
						ProceduralSim.unlock(12);
						unlockFlags[0] = true;
					} else if (item == 12 && stage == 5) {
						stage = 6;
						queueMessage(17);
						unlockFlags[4] = true;
					} else if (selectedTab == 4) {
						shieldTime = 5000;
						alertFlags[activeUnit] = true;
						ammoTimers[activeUnit] = 0;
						repairTimers[activeUnit] = 0;
						healthTimers[activeUnit] = 0;
						speedTimers[activeUnit] = 0;
						if (stage == 6) {
							stage = 7;
							queueMessage(18);
							ProceduralSim.unlock(6);
							ProceduralSim.unlock(1);
							ProceduralSim.unlock(13);
							ProceduralSim.unlock(17);
							unlockFlags[0] = true;
						}
					} else if (item == 21) {
						bonusTime = 10000;
					}
					// triggerBoost(false) then gets a 75% chance to act on the alert just armed.
					triggerBoost(false);
					// Rows 126 and 127 (the isCity rows of the list) open the next mission unit
					// instead of adding gear: missionIndex rises, a new-mission dialog is queued,
					// and 127 also unlocks item 23.
					if (item != 126 && item != 127) {
						// Otherwise the first time the unit holds the top item of every build line
						// (ownsAllItems) it gets its one-off bonus and a dialog chosen by unit:
						// 219, 220 or 221.
						if (!units[activeUnit].bonusGranted && ownsAllItems()) {
							units[activeUnit].grantBonus();
							messageId = 219;
							if (activeUnit == 1) {
								messageId = 220;
							} else if (activeUnit == 2) {
								messageId = 221;
							}
							showDialog();
							state = 8;
						}
					} else {
						missionIndex++;
						needsNewMission = true;
						messageId = 189;
						if (item == 127) {
							messageId = 190;
							ProceduralSim.unlock(23);
							unlockFlags[0] = true;
						}
						showDialog();
						state = 8;
					}
					saveAfterChange();
					break select;
				}
				// Overview confirm, checked in priority order: a waiting low-health warning, the
				// two intro stages, an active encounter or ending subState, and finally entering
				// the highlighted unit's scene, which is allowed only for units up to
				// missionIndex.
				case 7:
					if (lowHealthUnit != -1) {
						messageId = 222;
						if (lowHealthUnit == 1) {
							messageId = 223;
						} else if (lowHealthUnit == 2) {
							messageId = 224;
						}
						lowHealthUnit = -1;
						subState = 6;
						showDialog();
						break select;
					}
					if (stage == 0) {
						stage = 1;
						break select;
					}
					if (stage == 1) {
						stage = 2;
						break select;
					}
					// Encounter and ending steps: 0 rolls the outcome, 1 resolves it, 2 and 6
					// close their dialog, 3 shows and submits the final score, 4 moves on to the
					// closing dialog of step 5, and 5 starts a new game.
					if (subState != -1) {
						if (subState == 0) {
							subState = 1;
							rollEncounter();
						} else if (subState == 2) {
							subState = -1;
						} else if (subState == 3) {
							messageId = 229;
							// getTotalScore is read before scoreSubmitted is set, since it returns
							// -1 once the score counts as submitted.
							messageArgs[0] = getTotalScore();
							showDialog();
							DCRock.updateHighScores();
							scoreSubmitted = true;
							saveCheckpoint();
							subState = 4;
						} else if (subState == 4) {
							subState = 5;
							messageId = 230;
							showDialog();
						} else if (subState == 6) {
							subState = -1;
							updateCommands();
						} else if (subState == 5) {
							DCRock.startNewGame();
						} else if (subState == 1) {
							if (rollFailed) {
								subState = -1;
								activeUnit = targetUnit;
								state = 11;
								loadStep = 0;
							} else {
								defenseMode = false;
								attackMode = false;
								subState = 2;
								messageId = 228;
								showDialog();
							}
						}
						break select;
					}
					if (activeUnit <= missionIndex) {
						state = 11;
						loadStep = 0;
					}
					break select;
				// Closing a dialog: a new mission returns to the overview with the new unit
				// highlighted; at stage 7 the hints question is asked; with no encounter pending
				// it returns to state 1 and a confirmed hints question turns hints on; otherwise
				// the pending encounter starts.
				case 8:
					if (needsNewMission) {
						// menuTimer 300 makes the overview's stat text slide up from below: paint
						// offsets it by menuTimer * screenH / 600, half a screen at the start.
						menuTimer = 300;
						showOverview(false);
						needsNewMission = false;
						activeUnit = missionIndex;
						break select;
					}
					if (stage == 7) {
						hintsQuestionOpen = true;
						stage = 8;
						saveCheckpoint();
						queueMessage(19);
						break select;
					}
					if (!attackMode && !defenseMode) {
						if (hintsQuestionOpen) {
							DCRock.setHints(true);
							hintsQuestionOpen = false;
						}
						state = 1;
						// After a tab hint hintShown is still true, so this break leaves only the
						// switch and the tab code below runs at once, opening the list the hint
						// was about; openShop then clears hintShown.
						if (hintShown) break;
						break select;
					}
					startBattle();
					break select;
				// Minigame flow: 0 intro dialog, 1 playing (tick calls updateTrack), 2 result
				// dialog, then back to state 1. The move from 1 to 2 comes from the confirm that
				// updateTrack queues when the track ends.
				case 10:
					switch (controlState) {
						case 0:
							controlState = 1;
							break;
						case 1:
							controlState = 2;
							showDialog();
							break;
						case 2:
							state = 1;
							break;
						default:
							break;
					}
					break select;
				default:
					break select;
			}
			// the map screen acts on the selected tab
			if (transitionTime > 0) return;
			// Queued work comes first: an event from the last turn, then the announcement of a
			// reached goal, then leaving awaitingInput mode; only when none applies does confirm
			// act on the selected tab.
			if (pendingEvent[0] != -1) {
				handleMissionEvent();
				pendingEvent[0] = -1;
			} else if (pendingMission >= 0) {
				// The announcement text is column 1 of the reached goal's row; its argument is the
				// next goal's threshold (column 2), and after the last goal the previous argument
				// is kept.
				messageId = missionTable[missionIndex][pendingMission][1];
				if (pendingMission + 1 < missionTable[missionIndex].length) {
					messageArgs[0] = missionTable[missionIndex][pendingMission + 1][2];
				}
				showDialog();
				state = 8;
				pendingMission = -1;
			} else if (awaitingInput) {
				awaitingInput = false;
				repaint = false;
			} else {
				switch (selectedTab) {
					case 0:
						// Each tab shows a one-off hint first while hints are on;
						// hintShown then lets the next confirm open the shop.
						if (!hintShown && DCRock.hintsOn()) {
							queueMessage(4);
							break;
						}
						openShop(2);
						break;
					case 1:
						if (!hintShown && DCRock.hintsOn()) {
							queueMessage(8);
							break;
						}
						openShop(5);
						break;
					case 2:
						if (!hintShown && DCRock.hintsOn()) {
							queueMessage(7);
							break;
						}
						openShop(3);
						break;
					case 3:
						// Tab 3 is gated by item 38 being unlocked, not by stage. Its hint uses
						// its own specialHintShown flag, so it is shown once until progress is
						// reset, while the other tabs' hints come back after each list is opened.
						if (isLocked(3)) {
							queueMessage(14);
							break;
						}
						if (!specialHintShown && DCRock.hintsOn()) {
							specialHintShown = true;
							queueMessage(9);
							break;
						}
						useSpecial();
						repaint = false;
						break;
					case 4:
						if (!hintShown && DCRock.hintsOn()) {
							queueMessage(10);
							break;
						}
						openShop(4);
						break;
					case 5:
						if (!hintShown && DCRock.hintsOn()) {
							queueMessage(5);
							break;
						}
						openShop(12);
						break;
					case 6:
						showOverview(false);
						break;
					// Tab 7 needs a full cashLevel of 80000 unless the cheat is on; entering it
					// starts minigame state 10 on a newly generated track.
					case 7:
						if (cashLevel < 80000 && !cheatUnlocked) {
							queueMessage(6);
							break;
						}
						messageId = 180;
						showDialog();
						state = 10;
						controlState = 0;
						generateTrack();
						break;
					default:
						break;
				}
			}
		}
		if (repaint) repaintNeeded = true;
	}
	/**
	 * Re-plans the ten slotTypes of the active unit. Values are -1 empty, 0 to 3 weighted kinds, 4
	 * one slot per owned item 45 to 47, and 5 a kind driven by a negative balance. It computes a
	 * target count per kind, clears surplus entries scanning from the front, adds missing ones at
	 * random empty indices below the capacity, and finally sets slotAlarm for every slot.
	 */
	private static final void assignEnemies() {
		final ProceduralSim unit = units[activeUnit];
		final int totalSlots = computeSlots();
		int owned = 0;
		int placed = 0;
		int l = 3;
		while (--l >= 0) {
			// owned counts the items 45 to 47 held; each reserves a type-4 slot taken out of the
			// free count.
			if (unit.hasItem(45 + l)) ++owned;
		}
		// free is what the weighted kinds and type 5 share; for example 6 slots with 2 owned items
		// leave 4, and a count below zero becomes 0.
		int free = Math.max(totalSlots - owned, 0);
		l = slotTargets.length;
		while (--l >= 0) {
			slotTargets[l] = 0;
			slotCounts[l] = 0;
		}
		specialCount = 0;
		specialTarget = 0;
		l = slotTypes.length;
		while (--l >= 0) {
			// Slots past the current capacity are cleared first, so the random fills below only
			// ever pick indices below getSlotCapacity.
			if (l >= getSlotCapacity()) slotTypes[l] = -1;
		}
		for (int i = 0; i < slotTypes.length; ++i) {
			if (slotTypes[i] == 5) ++specialCount;
			else {
				if (slotTypes[i] != -1 && slotTypes[i] != 4) ++slotCounts[slotTypes[i]];
				if (slotTypes[i] == 4) ++placed;
			}
		}
		l = slotTargets.length;
		while (--l >= 0) {
			slotTargets[l] = 0;
		}
		// A negative balance converts into type-5 slots, capped at a quarter of the free ones:
		// balance -3 with free 8 gives min(3, 8 / 4) = 2 and leaves 6 free.
		if (units[activeUnit].getBalance() < 0) {
			specialTarget = -units[activeUnit].getBalance();
			specialTarget = Math.min(specialTarget, free / 4);
			free -= specialTarget;
		}
		// slotScores starts as the unit's weights and sortOrder as the indices of the kinds.
		final int[] weights = units[activeUnit].weights;
		l = weights.length;
		while (--l >= 0) {
			slotScores[l] = weights[l];
			sortOrder[l] = l;
		}
		// Each free slot goes to the kind with the highest remaining score: the nested swap sorts
		// sortOrder by descending score, and the winner's score then drops by 256 / free. Example
		// with free 4 and weights 200, 100, 0, 0: the step is 64, so slots go to kind 0 (136
		// left), kind 0 (72), kind 1 (36) and kind 0 (8), targets 3 and 1. With free 0 the loop
		// doesn't run, so 256 / free is never reached.
		for (int i = 0; i < free; ++i) {
			for (int a = 0; a < slotScores.length; ++a) {
				for (int b = 0; b < slotScores.length; ++b) {
					if (a != b && slotScores[sortOrder[a]] > slotScores[sortOrder[b]]) {
						final int tmp = sortOrder[a];
						sortOrder[a] = sortOrder[b];
						sortOrder[b] = tmp;
					}
				}
			}
			++slotTargets[sortOrder[0]];
			slotScores[sortOrder[0]] -= 256 / free;
		}
		int i = 0;
		// Surplus type-4 and type-5 entries are cleared from the front; the counts taken above
		// match the array, so the scans find enough entries before the end.
		while (placed > owned) {
			if (slotTypes[i] == 4) {
				slotTypes[i] = -1;
				--placed;
			}
			++i;
		}
		i = 0;
		while (specialCount > specialTarget) {
			if (slotTypes[i] == 5) {
				slotTypes[i] = -1;
				--specialCount;
			}
			++i;
		}
		// Same front-to-back removal for each weighted kind 0 to 3.
		for (int j = 0; j < slotScores.length; ++j) {
			i = 0;
			while (slotCounts[j] > slotTargets[j]) {
				if (slotTypes[i] == j && slotTypes[i] < 4) {
					slotTypes[i] = -1;
					--slotCounts[j];
				}
				++i;
			}
		}
		// Random fills retry until an empty slot is hit. They end only when enough -1 slots exist
		// below getSlotCapacity, so the targets must fit within capacity.
		for (int j = 0; j < slotScores.length; ++j) {
			while (slotCounts[j] < slotTargets[j]) {
				final int index = ProceduralSim.random(getSlotCapacity());
				if (slotTypes[index] == -1) {
					++slotCounts[j];
					slotTypes[index] = j;
				}
			}
		}
		while (specialCount < specialTarget) {
			final int index = ProceduralSim.random(getSlotCapacity());
			if (slotTypes[index] == -1) {
				slotTypes[index] = 5;
				++specialCount;
			}
		}
		while (placed < owned) {
			final int index = ProceduralSim.random(getSlotCapacity());
			if (slotTypes[index] == -1) {
				slotTypes[index] = 4;
				++placed;
			}
		}
		// An owned item's unit sprite restarts at frame 0 when its turn count is exactly 1, so its
		// animation starts over; updateTimers advances it while the count is 1 or less.
		l = 3;
		while (--l >= 0) {
			if (unit.hasItem(45 + l) && unit.getTurnsLeft(18 + l) == 1) unitSprites[l].setFrame(0);
		}
		// slotAlarm starts from the unit's alarmed flag; shieldTime marks kinds 0 to 3 whose
		// matching item 29 + kind is held, and item 21 with bonusTime marks every slot.
		l = slotTypes.length;
		while (--l >= 0) {
			slotAlarm[l] = unit.alarmed;
			if (shieldTime > 0 && slotTypes[l] >= 0 && slotTypes[l] <= 3 && unit.hasItem(29 + slotTypes[l])) slotAlarm[l] = true;
			if (unit.hasItem(21) && bonusTime > 0) slotAlarm[l] = true;
		}
	}
	/**
	 * Starts an encounter only for event codes 8 (attack) and 9 (defense) from a unit's last turn,
	 * and returns false for anything else so the caller goes on. In the overview the sequence
	 * starts at once; elsewhere a confirm is queued, which shows the encounter message through
	 * handleMissionEvent and starts the sequence when that dialog closes.
	 */
	private static final boolean beginEncounter(final int unitIndex) {
		if (pendingEvent[0] != 8 && pendingEvent[0] != 9) {
			return false;
		}
		targetUnit = unitIndex;
		attackMode = pendingEvent[0] == 8;
		defenseMode = !attackMode;
		if (state == 7) startBattle();
		else pendingAction = 1;
		encounterTimer = 0;
		return true;
	}
	/**
	 * True when no action is queued, no overlay is open or opening, and no encounter runs; play
	 * time, the encounter timer and the turn simulation advance only then.
	 */
	private static final boolean isIdle() {
		return pendingAction == 0 && overlayTimer == 0 && !attackMode && !defenseMode;
	}
	/**
	 * Advances one frame. Play and encounter time use DCRock.elapsedMillis rather than deltaMs. A
	 * queued action is dispatched and returns early, so nothing else runs that frame; otherwise
	 * the current state updates and then an open overlay animates.
	 */
	public static final void tick(final int deltaMs) {
		final int screenW = Platform.getWidth();
		final int screenH = Platform.getHeight();
		idleTime += deltaMs;
		// After 30 s without a key press rank sampling pauses; keyPressed resets idleTime to 0.
		if (idleTime <= 30000) {
			frameAccum += deltaMs;
			updateRankSampler();
		}
		animTime += deltaMs;
		if (state != 11 && isIdle()) {
			playTime += DCRock.elapsedMillis;
			encounterTimer += DCRock.elapsedMillis;
			// After 6000000 ms (100 minutes) of play the game ends once: the overview opens in
			// subState 3 and a confirm is queued that shows the final score.
			if (!scoreSubmitted && playTime >= 6000000) {
				showOverview(false);
				subState = 3;
				pendingAction = 1;
			}
		}
		// A queued action first drops all list and dialog data, so the handlers start from a
		// closed overlay; they may open a new one.
		if (pendingAction != 0) {
			DCRock.requestFade();
			menuLines = null;
			menuValues = null;
			rowTextIds = null;
			titleLines = null;
			menu = null;
			overlayTimer = 0;
			if (pendingAction == 1) handleConfirm();
			else handleBack();
			hudDirty = true;
			pendingAction = 0;
			updateMusic();
			updateCommands();
			return;
		}
		if (state == 7) {
			// Intro stages 0 and 1 show their messages while staying in state 7, since
			// queueMessage keeps state 7 for these two; the open dialog makes overlayTimer
			// non-zero, so they are not queued again.
			if (overlayTimer == 0) {
				if (stage == 0) queueMessage(1);
				else if (stage == 1) queueMessage(2);
				updateTimeLabel(false);
				// labelSprites 2 to 14 animate here; entry 5 is null, hence the check.
				for (int i = 2; i <= 14; i++) {
					if (labelSprites[i] != null) {
						labelSprites[i].update(deltaMs);
					}
				}
				int l = 2;
				while (--l >= 0) {
					if (tabSprites[l].isFinished()) tabSprites[l].play(0, true, false);
					tabSprites[l].update(deltaMs);
				}
				menuTimer = Math.max(menuTimer - deltaMs, 0);
				// When hitTimers[0] runs out, confirm is queued automatically.
				if (attackMode) {
					if (hitTimers[0] > 0) {
						hitTimers[0] = Math.max(hitTimers[0] - deltaMs, 0);
						if (hitTimers[0] == 0) {
							pendingAction = 1;
							hitTimers[0] = 1;
						}
					}
				} else if (defenseMode) {
					targetIcon.update(deltaMs);
					if (subState == 1) {
						if (targetIcon.isFinished()) {
							pendingAction = 1;
						}
					} else if (hitTimers[0] > 0) {
						hitTimers[0] = Math.max(hitTimers[0] - deltaMs, 0);
						if (hitTimers[0] == 0) {
							pendingAction = 1;
						}
					}
				}
				// The overview runs the simulation with activeUnit set to 0 for the call, so
				// advanceBattle visits every active unit, at half speed; its result is ignored, so
				// slots are not re-planned here.
				final int prevUnit = activeUnit;
				activeUnit = 0;
				advanceBattle(deltaMs >> 1, deltaMs >> 1);
				activeUnit = prevUnit;
			}
		} else if (state == 11) {
			advanceLoading();
		} else if (state == 10) {
			if (controlState == 1) updateTrack(deltaMs);
		} else {
			// Steering moves the camera target one unit per ms on each axis (steerX and steerY are
			// -1, 0 or 1); clampCamera divides by 8, so the view scrolls 125 pixels per second.
			if (state == 1) {
				transitionOld = transitionTime;
				camTargetX += steerX * deltaMs;
				camTargetY += steerY * deltaMs;
				transitionTime -= deltaMs;
				// During a transition only the six particles move and the rest of the frame is
				// skipped; a particle whose life runs out respawns at a random screen spot with a
				// new random life.
				if (transitionTime > 0) {
					int l = particleLife.length;
					while (--l >= 0) {
						particleLife[l] -= deltaMs;
						if (particleLife[l] < 0) {
							particleX[l] = ProceduralSim.random(screenW);
							particleY[l] = ProceduralSim.random(screenH);
							particleLife[l] = ProceduralSim.random(512);
						}
					}
					return;
				}
				// The frame on which the transition ends applies the outcome once: unless the
				// target unit holds item 23, an attack evicts random slots and a defense resets
				// them; removeUnit(23) then runs either way and the closing message is queued.
				if (transitionOld > 0) {
					final int i = targetUnit;
					if (!units[i].hasItem(23)) {
						if (attackMode) units[i].evictRandomSlots();
						else units[i].resetSlots();
					}
					saveAfterChange();
					if (attackMode) {
						attackMode = false;
						queueMessage(12);
					} else {
						defenseMode = false;
						queueMessage(13);
					}
					units[i].removeUnit(23);
				}
				clampCamera();
				updateAnimations(deltaMs);
				updateTimers(deltaMs);
				// distance counts up to 400 ms after a tab change and drives the slide of the tab
				// strip in paint.
				distance = Math.min(distance + deltaMs, 400);
				// Stages below 3 end on the first scene frame with the stage-3 message.
				if (stage <= 2) {
					stage = 3;
					queueMessage(3);
				} else {
					// A one-off prompt shown when hints are on and the unit has a category-6 item
					// other than 15 equipped.
					if (promptEnabled && DCRock.hintsOn() && !promptShown) {
						final int a = units[activeUnit].getEquipped(6, 0);
						if (a != -1 && a != 15) {
							promptShown = true;
							queueMessage(11);
						}
					}
				}
				// A true result means the active unit finished a turn without an encounter:
				// mission goals are rechecked, a goal reached by the unit being shown is queued
				// for announcement, slots are re-planned, and any event or announcement queues a
				// confirm.
				if (advanceBattle(deltaMs, deltaMs >> 1)) {
					hudDirty = true;
					final int reward = applyMissionRewards();
					if (reward >= 0) {
						saveCheckpoint();
						if (missionIndex == activeUnit) pendingMission = reward;
					}
					assignEnemies();
					if (pendingEvent[0] != -1) pendingAction = 1;
					else if (pendingMission >= 0) pendingAction = 1;
				}
			} else if (overlayTimer != 0 && menu == null) {
				scrollX += deltaMs;
				scrollX %= 2000 * menuLines[cursor].length;
				scrollY += deltaMs;
				scrollY %= 2000 * titleLines.length;
			}
			flagIcon.update(deltaMs);
		}
		// The overlay opens over 500 ms; overlayTimer 500 means fully open, which keyPressed and
		// paint both test for.
		if (overlayTimer != 0) {
			updateScroll(deltaMs);
			overlayTimer = Math.min(overlayTimer + deltaMs, 500);
			if (menu != null) menu.update(deltaMs);
		}
	}
	/**
	 * Counts checks on which the unit's health is below a third of the maximum; the 60th resets
	 * the count and warns. In state 1 the warning dialog opens at once; in the overview
	 * lowHealthUnit is kept and a confirm queued, so handleConfirm shows it. Returns true when a
	 * warning fired, which makes advanceBattle stop for that frame.
	 */
	private static final boolean trackLowHealth(final int i) {
		if (units[i].getHealth() < ProceduralSim.getMaxHealth() / 3) {
			++lowHealthCounters[i];
			if (lowHealthCounters[i] >= 60) {
				lowHealthCounters[i] = 0;
				lowHealthUnit = i;
				if (state == 1) {
					messageId = 222;
					if (lowHealthUnit == 1) {
						messageId = 223;
					} else if (lowHealthUnit == 2) {
						messageId = 224;
					}
					lowHealthUnit = -1;
					state = 8;
					showDialog();
					updateCommands();
				} else if (state == 7) {
					pendingAction = 1;
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * Fills the cash meter by ownStep (capped at 80000) and advances the turn timers of the active
	 * units. Unit u takes a turn every 1000 + 333u ms (1000, 1333, 1666). The other units get
	 * otherStep and the active unit ownStep. Returns true only when the active unit finished a
	 * turn without an encounter; a warning or encounter on any unit returns false at once and
	 * leaves the rest for the next frame.
	 */
	private static final boolean advanceBattle(final int ownStep, final int otherStep) {
		if (isIdle()) {
			cashLevel = Math.min(cashLevel + ownStep, 80000);
			for (int i = 1; i <= missionIndex; ++i) {
				final int unitIndex = (activeUnit + i) % (missionIndex + 1);
				// Other units are visited starting after activeUnit: with missionIndex 2 and
				// activeUnit 1 the order is 2 then 0.
				fireTimers[unitIndex] += otherStep;
				if (fireTimers[unitIndex] >= 1000 + unitIndex * 333) {
					fireTimers[unitIndex] -= 1000 + unitIndex * 333;
					if (trackLowHealth(unitIndex)) return false;
					pendingEvent = units[unitIndex].advanceTurn();
					if (beginEncounter(unitIndex)) return false;
				}
			}
			// Marks any other unit's non-encounter event as handled, so only the active unit's own
			// turn can leave an event for tick.
			pendingEvent[0] = -1;
			fireTimers[activeUnit] += ownStep;
			if (fireTimers[activeUnit] >= 1000 + activeUnit * 333) {
				fireTimers[activeUnit] -= 1000 + activeUnit * 333;
				if (state == 7 && trackLowHealth(activeUnit)) return false;
				pendingEvent = units[activeUnit].advanceTurn();
				if (!beginEncounter(activeUnit)) return true;
			}
		}
		return false;
	}
	/**
	 * Advances the scene sprites of the active unit and rebuilds frameCur, the turret grid shades
	 * that paintTurrets draws. Sprite arrays are indexed by item id minus the first id of the
	 * category: category-7 items from 16, category-6 items from 12.
	 */
	private static final void updateAnimations(final int deltaMs) {
		final ProceduralSim unit = units[activeUnit];
		final int weapon = unit.getEquipped(7, 0);
		if (weapon != -1) {
			weaponSprites[weapon - 16].update(deltaMs);
			int l = armorSprites.length;
			while (--l >= 0) {
				armorSprites[l].update(deltaMs);
			}
		}
		warnIcon.update(deltaMs);
		final int head = unit.getEquipped(0, 0);
		if (head != -1) {
			headSprites[head - 0].update(deltaMs);
			headSpritesAlt[head - 0].update(deltaMs);
		}
		smokeA.update(deltaMs);
		smokeB.update(deltaMs);
		warningMarker.update(deltaMs);
		int l = footerSprites.length;
		while (--l >= 0) {
			footerSprites[l].update(deltaMs);
		}
		panelSprites[0].update(deltaMs);
		panelSprites[1].update(deltaMs);
		overlaySprite.update(deltaMs);
		secondarySprites[0].update(deltaMs);
		secondarySprites[1].update(deltaMs);
		updateParticles(deltaMs);
		// controlAnim plays sprite 0 once, then sprite 1 repeatCount times in all (8 when started
		// by useSpecial), then sprite 2, and stops at -1.
		switch (controlAnim) {
			case 0:
				controlSprites[0].update(deltaMs);
				if (controlSprites[0].isFinished()) {
					controlAnim = 1;
					controlSprites[1].setFrame(0);
				}
				break;
			case 1:
				controlSprites[1].update(deltaMs);
				if (controlSprites[1].isFinished()) {
					if (--repeatCount > 0) {
						controlSprites[1].setFrame(0);
						break;
					}
					controlAnim = 2;
					controlSprites[2].setFrame(0);
				}
				break;
			case 2:
				controlSprites[2].update(deltaMs);
				if (controlSprites[2].isFinished()) {
					controlAnim = -1;
				}
				break;
			default:
				break;
		}
		iconA.update(deltaMs);
		int index = 0;
		final int turret = unit.getEquipped(6, 0);
		if (turret != -1) {
			turretSprites[turret - 12].update(deltaMs);
			// Turret 15 uses the fixed glowTable: the level a climbs 0 to 3 over 600 ms and falls
			// back over the next 600, and each cell shows its table value once a reaches it, else
			// 0.
			if (turret > 14) {
				final int p = animTime % 600;
				final int a;
				if (animTime % 1200 < 600) {
					a = p / 150;
				} else {
					a = 3 - p / 150;
				}
				int j = 169;
				while (--j >= 0) {
					final byte threshold = glowTable[j];
					byte value = 0;
					if (a >= threshold) {
						value = threshold;
					}
					frameCur[j] = value;
				}
			} else {
				// Smaller turrets get animated rings on a size-by-size grid: each cell's shade is
				// half its approximate distance from the centre plus a time term, offset by a
				// checkerboard parity, taken mod 4 and capped by limit.
				int size = 7;
				if (turret == 13) {
					size = 9;
				} else if (turret == 14) {
					size = 11;
				}
				int rowParity = 0;
				// sine >> 15 lies in -2..2 (2 only at the peak, index 64), so limit is 0 to 4 and caps the
				// wave brightness (0 to 3) as it pulses.
				final int limit = (sine(animTime >> 2) >> 15) + 2;
				int row = size;
				while (--row >= 0) {
					int phase = rowParity;
					int col = size;
					while (--col >= 0) {
						final int wave = (approxDistance(row - (size >> 1), col - (size >> 1)) + (animTime >> 6 & 0xff) >> 1) + (phase++ & 1) & 3;
						frameCur[index++] = (byte) Math.min(wave, limit);
					}
					rowParity = rowParity + 1 & 1;
				}
			}
		}
		hubSprite.update(deltaMs);
	}
	/**
	 * Moves the 24 sparks used by paintSwarm in fixed point: velocities are applied for twice
	 * deltaMs and vertical speed drops by 5 per unit of that. A spark whose vertical speed falls
	 * below -2500 restarts at the origin with an upward speed of 7500 + random(2500) and random
	 * sideways speeds. With deltaMs 50 a spark starting at 7500 loses 500 per frame and restarts
	 * on the 21st frame.
	 */
	private static final void updateParticles(final int deltaMs) {
		final int amountMs = deltaMs << 1;
		int l = 24;
		while (--l >= 0) {
			sparkX[l] += sparkVX[l] * amountMs;
			sparkY[l] += sparkVY[l] * amountMs;
			sparkZ[l] += sparkVZ[l] * amountMs;
			sparkVY[l] -= 5 * amountMs;
			if (sparkVY[l] < -2500) {
				sparkVX[l] = ProceduralSim.random(1250);
				sparkVZ[l] = ProceduralSim.random(1250);
				sparkVY[l] = 7500 + ProceduralSim.random(2500);
				sparkX[l] = 0;
				sparkY[l] = 0;
				sparkZ[l] = 0;
			}
		}
	}
	/**
	 * With alertFlags set for the active unit, 192 of 256 rolls (75%) act on the unit's
	 * category-11 item (29 to 32). Without force, items 30, 31 and 32 clear the alert and start a
	 * 10 s, 5 s or 10 s timer when the paired item 22, 11 or 20 is held. With force, from
	 * useSpecial, only item 29 acts, clearing the alert and starting a 10 s health timer.
	 */
	private static final void triggerBoost(final boolean force) {
		if (alertFlags[activeUnit] && 192 > ProceduralSim.random(256)) {
			final int s = units[activeUnit].getEquipped(11, 0);
			if (!force) {
				if (s != -1 && s != 29) {
					alertFlags[activeUnit] = false;
				}
				if (s == 30 && units[activeUnit].hasItem(22)) {
					ammoTimers[activeUnit] = 10000;
					return;
				}
				if (s == 31 && units[activeUnit].hasItem(11)) {
					repairTimers[activeUnit] = 5000;
					return;
				}
				if (s == 32 && units[activeUnit].hasItem(20)) {
					speedTimers[activeUnit] = 10000;
					return;
				}
			} else if (s == 29) {
				alertFlags[activeUnit] = false;
				healthTimers[activeUnit] = 10000;
			}
		}
	}
	/**
	 * Counts down the shared shield, bonus and throw-out timers and the active unit's four boost
	 * timers, and advances the effect sprites. Timers go below zero without a clamp because every
	 * reader tests for > 0. Only the active unit's boost timers run, so another unit's timers hold
	 * still while it is not shown.
	 */
	private static final void updateTimers(final int deltaMs) {
		final ProceduralSim unit = units[activeUnit];
		shieldTime -= deltaMs;
		bonusTime -= deltaMs;
		healthFx.update(deltaMs);
		ammoFx.update(deltaMs);
		speedFx.update(deltaMs);
		shieldFx.update(deltaMs);
		healthTimers[activeUnit] -= deltaMs;
		repairTimers[activeUnit] -= deltaMs;
		ammoTimers[activeUnit] -= deltaMs;
		speedTimers[activeUnit] -= deltaMs;
		starField.update(deltaMs);
		throwOutTime -= deltaMs;
		statusSprites[2].update(deltaMs);
		statusSprites[1].update(deltaMs);
		statusSprites[0].update(deltaMs);
		final int i = unit.getEquipped(11, 0);
		if (i != -1) {
			// The category-11 item 29 to 32 picks its row of slotIcons.
			final Resources[] icons = slotIcons[i - 29];
			for (int l = icons.length; --l >= 0;) {
				icons[l].update(deltaMs);
			}
		}
		alarmSprite.update(deltaMs);
		for (int l = slotSpritesAlt.length; --l >= 0;) {
			slotSpritesAlt[l].update(deltaMs);
		}
		for (int l = slotSprites.length; --l >= 0;) {
			slotSprites[l].update(deltaMs);
		}
		dropSprite.update(deltaMs);
		crateSprite.update(deltaMs);
		for (int l = 3; --l >= 0;) {
			if (unit.hasItem(45 + l) && unit.getTurnsLeft(18 + l) <= 1) {
				unitSprites[l].update(deltaMs);
			}
		}
	}
	/**
	 * Turns camTargetX and camTargetY, kept at eight times pixel scale, into the draw offset of
	 * the 144 by 160 play area below the 18-pixel header. Scroll is clamped to 0 .. 144 - screen
	 * width and 0 .. 160 - view height and written back into the targets, so steering can't build
	 * up past an edge; a screen larger than the area centres it instead. Example: width 128 and
	 * camTargetX 200 give scroll 25, clamped to 16, so cameraX becomes -16.
	 */
	private static final void clampCamera() {
		final int screenW = Platform.getWidth();
		final int screenH = Platform.getHeight();
		cameraX = camTargetX >> 3;
		cameraY = camTargetY >> 3;
		camTargetX = Math.max(camTargetX, 0);
		camTargetY = Math.max(camTargetY, 0);
		cameraX = Math.max(cameraX, 0);
		cameraY = Math.max(cameraY, 0);
		final int over = screenH - 18;
		if (over + cameraY > 160) {
			cameraY = 160 - over;
			camTargetY = cameraY << 3;
		}
		if (cameraX + screenW > 144) {
			cameraX = 144 - screenW;
			camTargetX = cameraX << 3;
		}
		cameraX = -cameraX;
		cameraY = 18 - cameraY;
		if (screenW > 144) cameraX = screenW - 144 >> 1;
		if (over > 160) {
			cameraY = (over - 160 >> 1) + 18;
		}
	}
	/**
	 * Sum of all three units' scores, or -1 when the cheat is on, the score was already submitted,
	 * or the units aren't built yet.
	 */
	public static final int getTotalScore() {
		if (!cheatUnlocked && !scoreSubmitted && units[0] != null) return sumScores();
		return -1;
	}
	/**
	 * Picks the track from the state: none while loading, one for the minigame, one for the
	 * overview, and elsewhere one per category-11 item 29 to 32, falling back to the overview's
	 * track when none is equipped.
	 */
	public static final void updateMusic() {
		int next;
		if (state != 11) {
			if (state == 10) {
				next = 65540;
			} else {
				next = 65538;
				if (state != 7) {
					final int i = units[activeUnit].getEquipped(11, 0);
					if (i == 29) {
						next = 65541;
					} else if (i == 30) {
						next = 65542;
					} else if (i == 31) {
						next = 65536;
					} else if (i == 32) {
						next = 65537;
					}
				}
			}
		} else {
			next = -1;
		}
		setMusic(next);
	}
	/**
	 * Changes the track only when the id differs from lastMusic. musicEnabled is set true on every
	 * call, so clearing it skips exactly one change; lastMusic then keeps the old id and the next
	 * call tries again.
	 */
	public static final void setMusic(final int i) {
		if (i != lastMusic && musicEnabled) {
			if (i == -1) {
				Platform.stopMusic();
			} else {
				Platform.playMusic(i, -1);
			}
			lastMusic = i;
		}
		musicEnabled = true;
	}
	private static final int sumScores() {
		return units[0].getScore() + units[1].getScore() + units[2].getScore();
	}
	/**
	 * Redraws the overview backdrop into the buffer only when needed and always copies the buffer
	 * to the screen. The health layer's frame scales the total health of the active units against
	 * three full units, and a frame change forces a redraw. Example: 12 frames and a total of 150
	 * out of 3 * 100 give frame 11 * 150 / 300 = 5.
	 */
	private static void paintOverviewBackground(final Graphics graphics) {
		ensureBuffer();
		final Graphics g = buffer.getGraphics();
		int healthSum = 0;
		for (int l = 0; l <= missionIndex; ++l) {
			healthSum += units[l].getHealth();
		}
		final int frame = (labelSprites[1].getFrameCount() - 1) * healthSum / (ProceduralSim.getMaxHealth() * 3);
		repaintNeeded |= frame != labelSprites[1].frameIndex;
		labelSprites[1].setFrame(frame);
		if (repaintNeeded) {
			g.setColor(994358);
			g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
			labelSprites[0].draw(g, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
			// In attack mode the health layer is left out of the backdrop.
			if (!attackMode) labelSprites[1].draw(g, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
			GameEngine.getInstance().requestRepaint();
		}
		graphics.drawImage(buffer, 0, 0, 20);
	}
	/**
	 * On screens larger than the play area it tiles the backdrop below the header and draws a 146
	 * by 162 frame one pixel around the area; it then copies the buffer at the camera offset,
	 * clipped to the 144 by 160 area and kept below the header.
	 */
	private static void paintCamera(final Graphics graphics) {
		final int screenH = Platform.getHeight() - 18;
		final int screenW = Platform.getWidth();
		if (screenW > 144 || screenH > 160) {
			graphics.setClip(0, 18, screenW, screenH);
			tileImage(graphics, backdrop, 0, 18, screenW, screenH);
			graphics.setColor(0);
			graphics.fillRect(cameraX - 1, cameraY - 1, 146, 162);
		}
		graphics.setClip(cameraX, Math.max(cameraY, 18), 144, 160);
		graphics.drawImage(buffer, cameraX, cameraY, 20);
	}
	/**
	 * Tabs 0 and 6 are always open, tab 4 opens at stage 6, tab 3 once item 38 is unlocked, and
	 * the other tabs at stage 8.
	 */
	private static boolean isLocked(final int i) {
		if (i == 6 || i == 0) return false;
		if (i == 4) {
			if (stage < 6) return true;
			return false;
		} else if (i == 3) {
			if (!ProceduralSim.isUnlocked(38)) return true;
			return false;
		} else {
			if (stage < 8) return true;
			return false;
		}
	}
	/**
	 * Rebuilds every text that depends on strings or screen size: the open dialog, the open list,
	 * the stat lines, the time label and the tab captions.
	 */
	public static final void onShow() {
		refreshDialog();
		rebuildShop();
		buildStatLines();
		updateTimeLabel(true);
		refreshTabLabels();
	}
	/**
	 * Draws the current state. The main branch runs only when no overlay is showing or a full
	 * repaint is due, so an open overlay leaves the picture beneath it unchanged; the overlay and
	 * the defense transition effect are drawn on top afterwards, and repaintNeeded is cleared at
	 * the end.
	 */
	public static final void paint(final Graphics graphics) {
		final ProceduralSim unit = units[activeUnit];
		final int screenW = Platform.getWidth();
		final int screenH = Platform.getHeight();
		if (overlayTimer == 0 || repaintNeeded) {
			if (state == 7) {
				paintOverviewBackground(graphics);
				final int midX = screenW >> 1;
				final int midY = screenH >> 1;
				// During an encounter the overview highlights the target unit instead of the
				// active one.
				int target = activeUnit;
				if (attackMode || defenseMode) {
					target = targetUnit;
				}
				if (attackMode) {
					if (subState == 1 && !rollFailed) {
						labelSprites[2].setFrame(0);
					}
					labelSprites[2].draw(graphics, midX, midY);
				} else {
					// Per unit the overview sprites sit four apart from index 3: 3 + 4i base, 4 +
					// 4i highlight for a unit up to missionIndex, 5 + 4i highlight for one beyond
					// it, and 6 + 4i the health gauge.
					for (int i = 0; i < 3; ++i) {
						if (i <= missionIndex) labelSprites[3 + (i << 2)].draw(graphics, midX, midY);
						if (i == target) {
							if (i <= missionIndex) labelSprites[4 + (i << 2)].draw(graphics, midX, midY);
							else labelSprites[5 + (i << 2)].draw(graphics, midX, midY);
						}
						if (i <= missionIndex) {
							final Resources sprite = labelSprites[6 + (i << 2)];
							sprite.setFrame(units[i].getHealth() * (sprite.getFrameCount() - 1) / ProceduralSim.getMaxHealth());
							sprite.draw(graphics, midX, midY);
						}
					}
				}
				// In defense mode the health layer's frame records (a count, then five shorts each
				// starting with id, x and y) give the target unit's anchor, and targetIcon slides
				// from just off one screen edge to that point as hitTimers[0] runs from 4000 to 0.
				if (defenseMode) {
					final Resources sprite = labelSprites[1];
					final short[] frames = sprite.getData();
					int l = sprite.frameOffset;
					int n = frames[l++];
					while (--n >= 0) {
						final short id = frames[l++];
						final short fx = frames[l++];
						final short fy = frames[l++];
						if (id == targetUnit) {
							final int py = fy + midY;
							final int px = fx + midX;
							final int timer = hitTimers[0];
							final int base = px * (4000 - timer) / 4000;
							final int wx;
							if (hitTimers[1] == 0) {
								wx = -targetIcon.getWidth() * timer / 4000 + base;
							} else {
								wx = (screenW + targetIcon.getWidth()) * timer / 4000 + base;
							}
							targetIcon.draw(graphics, wx, py);
						}
						l += 2;
					}
				}
				// The top-right total is right-aligned by measuring it first: drawNumber with null
				// graphics only returns the width.
				final int balance = sumScores();
				final int x = screenW - 0 - drawNumber(null, 0, 0, balance) - 3;
				labelIcons[2].draw(graphics, x - 2 - labelIcons[2].getWidth(), 9);
				drawNumber(graphics, x, 9, balance);
				final TextStyle style = DCRock.textStyles[0];
				for (int l = timeLines.length; --l >= 0;) {
					// Time lines are drawn from the top, centred on y 9 when a line is no taller
					// than 18 pixels.
					style.drawString(graphics, timeLines[l], 3, Math.max(9, lineHeight >> 1) - (lineHeight >> 1) + l * lineHeight, 20);
				}
				final int offset = Math.max(digitSprite.getHeight(), labelIcons[1].getHeight()) + 2;
				final int maxLines = Math.max(Math.max(statLines[0].length, statLines[1].length), statLines[2].length);
				// baseY stacks upward from the softkey bar: the tallest of the three stat texts,
				// the score row and the arrow sprites, so switching units doesn't move the arrows.
				final int baseY = screenH - Platform.getSoftkeyHeight() - maxLines * lineHeight - offset - tabSprites[0].getHeight();
				tabSprites[0].draw(graphics, 0, baseY);
				tabSprites[1].draw(graphics, screenW, baseY);
				int n = baseY + tabSprites[0].getHeight() + menuTimer * screenH / 600;
				for (int i = 0; i < statLines[target].length; i++) {
					style.drawString(graphics, statLines[target][i], screenW >> 1, n, 17);
					n += lineHeight;
				}
				final int score = units[target].getScore();
				final int scoreY = n + (offset >> 1);
				final int scoreX = midX - (drawNumber(null, 0, 0, score) + labelIcons[1].getWidth() + 2 >> 1);
				labelIcons[1].draw(graphics, scoreX, scoreY);
				drawNumber(graphics, scoreX + labelIcons[1].getWidth() + 2, scoreY, score);
			} else if (state == 11) {
				paintBackground(graphics);
				Menu.paintLoadingBar(graphics, loadStep, true);
			} else if (state == 10) {
				paintTrack(graphics);
			} else if (state == 1 || repaintNeeded) {
				final int oldCX = cameraX;
				final int oldCY = cameraY;
				int shake = 0;
				// The transition shake range is 6 * (remaining % 1000) / 1000 pixels, or in attack
				// mode 18 * remaining / 5000 capped at 12, and the offset is random within about
				// half that range either way.
				if (transitionTime > 0) {
					int range = Math.min(6 * (transitionTime % 1000) / 1000, 6);
					if (attackMode) {
						range = Math.min(18 * transitionTime / 5000, 12);
					}
					shake = ProceduralSim.random(range) - (range >> 1);
					cameraX += shake;
					cameraY += shake;
				}
				cameraX = shake;
				cameraY = shake;
				// A full repaint redraws the whole scene into the buffer; otherwise only changed
				// turret cells are redrawn, and not at all during a transition.
				if (repaintNeeded) {
					paintScene(buffer.getGraphics());
					GameEngine.getInstance().requestRepaint();
				} else if (transitionTime <= 0) {
					paintTurrets(buffer.getGraphics());
				}
				cameraX = oldCX + shake;
				cameraY = oldCY + shake;
				if (transitionTime > 0 && 144 >= Platform.getWidth() && 160 >= Platform.getHeight() - 18) {
					graphics.setClip(0, 18, Platform.getWidth(), Platform.getHeight() - 18);
					graphics.setColor(2500134);
					graphics.fillRect(0, 18, Platform.getWidth(), Platform.getHeight() - 18);
				}
				paintCamera(graphics);
				if (unit.hasItem(21)) warnIcon.draw(graphics, Resources.pointX(88), Resources.pointY(88));
				paintHubFrame(graphics);
				paintStatus(graphics);
				paintSlotBars(graphics);
				paintWeapons(graphics);
				paintControls(graphics);
				paintArmor(graphics);
				paintSwarm(graphics);
				paintUnits(graphics);
				paintSecondary(graphics);
				final int footer = unit.getEquipped(2, 0);
				if (footer != -1) {
					footerSprites[1 + footer - 6].draw(graphics, Resources.pointX(32), Resources.pointY(32));
				} else {
					footerSprites[0].draw(graphics, Resources.pointX(32), Resources.pointY(32));
				}
				paintShield(graphics);
				paintHeads(graphics);
				paintHeadRings(graphics);
				paintDust(graphics);
				paintBeams(graphics);
				final int ax = Resources.pointX(58);
				final int ay = Resources.pointY(58);
				// Warning markers appear over equipment of categories 12, 13 and 11 with 7 or
				// fewer turns left, centred on the related sprite's bounds.
				if (unit.getEquipped(12, 0) != -1 && unit.getTurnsLeft(12) <= 7) {
					warningMarker.draw(graphics, ax - statusSprites[0].getAnchorX() + (statusSprites[0].getWidth() >> 1), ay - statusSprites[0].getAnchorY() + (statusSprites[0].getHeight() >> 1));
				}
				if (unit.getEquipped(13, 0) != -1 && unit.getTurnsLeft(13) <= 7) {
					final int dx = Resources.pointX(39);
					final int dy = Resources.pointY(39);
					warningMarker.draw(graphics, dx - dropSprite.getAnchorX() + (dropSprite.getWidth() >> 1), dy - dropSprite.getAnchorY() + (dropSprite.getHeight() >> 1));
				}
				if (unit.getEquipped(11, 0) != -1 && unit.getTurnsLeft(11) <= 7) {
					warningMarker.draw(graphics, Resources.pointX(38), Resources.pointY(38));
				}
				cameraX = oldCX;
				cameraY = oldCY;
				graphics.setClip(0, 0, screenW, screenH);
				// Nothing below is drawn during a full repaint or a transition. In awaitingInput
				// mode bouncing arrows show which sides can still scroll; otherwise the tab strip
				// and the selected tab's caption are drawn.
				if (!repaintNeeded && transitionTime <= 0) {
					final int bounce = (animTime >> 7) % 5;
					if (awaitingInput) {
						final int sideY = (screenH - 18 >> 1) + 18;
						// cameraY below 18 means the area is scrolled down and more lies above;
						// the other three tests work the same way for their edges.
						if (cameraY < 18) edgeSprites[sideTop].draw(graphics, screenW >> 1, 23 - bounce);
						if (cameraY > screenH - 160) edgeSprites[sideBottom].draw(graphics, screenW >> 1, screenH - 5 + bounce);
						if (cameraX < 0) edgeSprites[sideLeft].draw(graphics, 5 - bounce, sideY);
						if (cameraX > screenW - 144) edgeSprites[sideRight].draw(graphics, screenW - 5 + bounce, sideY);
					} else {
						int textH = 0;
						for (int i = 8; --i >= 0;) {
							textH = Math.max(textH, tabLabels[i].length * lineHeight);
						}
						final int textTop = screenH - Platform.getSoftkeyHeight() - textH;
						final int rankW = rankSprites[0].getWidth();
						final int colW = rankW + 2;
						final int rankH = rankSprites[0].getHeight();
						// The strip lays out eight columns from startX, three columns left of the
						// centred one, and the clip shows only the five columns from startX +
						// colW.
						final int startX = (screenW - rankW >> 1) - colW * 3;
						final int halfH = rankH >> 1;
						final int centerTop = textTop - rankH;
						// offsetX eases from one column to 0 as distance reaches 400 ms: with colW
						// 20 and distance 100 it is 300 * 20 / 400 = 15 pixels. A left move gives
						// step -1, or 7 when wrapping from tab 0 to 7, and slides the other way.
						int offsetX = (400 - distance) * colW / 400;
						final int step = selectedTab - previousTab;
						if (step == -1 || step == 7) offsetX = -offsetX;
						graphics.setClip(startX + colW, 0, (colW << 2) + rankW, screenH);
						int slotX = startX + offsetX;
						for (int i = 0; i < 8; ++i) {
							// Draws eight tabs with the selected one fourth, which is the middle
							// of the five inside the clip window.
							final int tab = (selectedTab + 5 + i) % 8;
							final boolean locked = isLocked(tab);
							rankSprites[tab].setFrame(0);
							if (locked) rankSprites[tab].setFrame(1);
							int slotY = centerTop;
							if (selectedTab == tab) slotY += 2;
							rankSprites[tab].draw(graphics, slotX, slotY);
							if (!locked) {
								graphics.setColor(0);
								int barH = 0;
								// Tab 7 shows a bar for cashLevel out of 80000 and tab 3 for
								// actionPoints out of 20, changing colour once full; rankH 22 and
								// cashLevel 40000 give a bar 20 * 40000 / 80000 = 10 pixels high.
								if (tab == 7) {
									graphics.fillRect(slotX, slotY, 3, rankH);
									graphics.setColor(16711680);
									if (cashLevel == 80000) graphics.setColor(65280);
									barH = (rankH - 2) * cashLevel / 80000;
								} else if (tab == 3) {
									graphics.fillRect(slotX, slotY, 3, rankH);
									graphics.setColor(16711680);
									if (unit.actionPoints >= 20) graphics.setColor(65280);
									barH = (rankH - 2) * unit.actionPoints / 20;
								}
								graphics.fillRect(slotX + 1, slotY + rankH - barH - 1, 1, barH);
							}
							// unlockFlags marks tabs with something new; openShop clears the flag
							// of the tab it opens.
							if (unlockFlags[tab]) {
								flagIcon.draw(graphics, slotX + (rankW >> 1), slotY + (rankH >> 1));
							}
							slotX += colW;
						}
						graphics.setClip(0, 0, screenW, screenH);
						final int arrowY = halfH + centerTop;
						edgeSprites[sideLeft].draw(graphics, 5 - bounce, arrowY);
						edgeSprites[sideRight].draw(graphics, screenW - 5 + bounce, arrowY);
						int textY = centerTop + rankSprites[0].getHeight();
						final TextStyle style = DCRock.textStyles[0];
						for (int i = 0; i < tabLabels[selectedTab].length; i++) {
							style.drawString(graphics, tabLabels[selectedTab][i], screenW >> 1, textY, 17);
							textY += lineHeight;
						}
					}
				}
				paintBadges(graphics);
				// paintCamera clips the scene below the header, so the header keeps what earlier
				// frames drew unless hudDirty or a full repaint asks for it again.
				if (hudDirty || repaintNeeded) {
					paintHud(graphics);
				}
			}
		}
		// The overlay frame animates open first; its contents appear only when fully open at 500.
		if (overlayTimer != 0) {
			paintScroller(graphics);
			if (overlayTimer == 500) {
				if (menu != null) menu.draw(graphics, dialogX, dialogY);
				else paintMenuList(graphics);
			}
		}
		// Defense transition effect: the area blinks black every 150 ms, and each particle draws
		// an 8-segment jagged line whose brightness, length and jitter shrink with its remaining
		// life.
		if (transitionTime > 0 && defenseMode) {
			graphics.setColor(0);
			graphics.setClip(cameraX, Math.max(cameraY, 18), 144, 160);
			if (transitionTime <= 0 || (transitionTime / 150 & 1) == 0) {
				graphics.fillRect(0, 18, screenW, screenH - 18);
			}
			int l = particleLife.length;
			while (--l >= 0) {
				final int shade = 255 * Math.min(particleLife[l], 256) >> 8;
				graphics.setColor(shade, shade, shade);
				final int px = particleX[l];
				final int py = particleY[l];
				final int radius = particleLife[l] >> 3;
				final int a = 32 + (particleLife[l] >> 1);
				final int px2 = sine(a) * radius >> 16;
				final int pX = px2 + px;
				final int py2 = sine(a + 64) * radius >> 16;
				final int pY = py2 + py;
				final int spanX = px - px2 - pX;
				final int spanY = py - py2 - pY;
				final int jitter = particleLife[l] >> 5;
				final int x = pX - (jitter >> 1);
				final int y = pY - (jitter >> 1);
				int oX = pX;
				int oY = pY;
				for (int i = 1; i < 9; i++) {
					final int nX = x + (spanX * i >> 3) + ProceduralSim.random(jitter + 1);
					final int nY = y + (spanY * i >> 3) + ProceduralSim.random(jitter + 1);
					graphics.drawLine(oX, oY, nX, nY);
					oX = nX;
					oY = nY;
				}
			}
		}
		repaintNeeded = false;
	}
	/**
	 * Draws the category-7 item's second sprite: items 16, 17 and 18 each have their own sprite
	 * and map point, any other item uses armorSprites[1] at point 33. drawMarker adds smoke when
	 * the category has 7 or fewer turns left.
	 */
	private static final void paintArmor(final Graphics graphics) {
		final int i = units[activeUnit].getEquipped(7, 0);
		if (i != -1) {
			Resources s = armorSprites[1];
			int x = Resources.pointX(33);
			int y = Resources.pointY(33);
			if (i == 16) {
				s = weaponSprites[0];
				x = Resources.pointX(59);
				y = Resources.pointY(59);
			} else if (i == 17) {
				s = weaponSprites[1];
				x = Resources.pointX(7);
				y = Resources.pointY(7);
			} else if (i == 18) {
				s = armorSprites[0];
				x = Resources.pointX(15);
				y = Resources.pointY(15);
			}
			s.draw(graphics, x, y);
			drawMarker(s, 7, x, y, graphics);
		}
	}
	/**
	 * Draws one of four sprites for category-7 items 16 to 19, each at its own map point, with the
	 * same smoke marker.
	 */
	private static final void paintWeapons(final Graphics graphics) {
		final int s = units[activeUnit].getEquipped(7, 0);
		if (s != -1) {
			Resources sprite = weaponSprites[0];
			int x = Resources.pointX(34);
			int y = Resources.pointY(34);
			if (s == 17) {
				sprite = weaponSprites[1];
				x = Resources.pointX(67);
				y = Resources.pointY(67);
			} else if (s == 18) {
				sprite = weaponSprites[2];
				x = Resources.pointX(12);
				y = Resources.pointY(12);
			} else if (s == 19) {
				sprite = weaponSprites[3];
				x = Resources.pointX(46);
				y = Resources.pointY(46);
			}
			sprite.draw(graphics, x, y);
			drawMarker(sprite, 7, x, y, graphics);
		}
	}
	/**
	 * With item 11, draws two jagged beams, from map points 51 and 68, towards a point that sways
	 * across above the play area. Each of 17 segments is pushed along the perpendicular (dx, dy,
	 * scaled by 256) by a product of sines clamped to plus or minus 2i, so the beam is straight at
	 * its base and swings more further out.
	 */
	private static final void paintBeams(final Graphics graphics) {
		if (units[activeUnit].hasItem(11)) {
			int x = Resources.pointX(51);
			int y = Resources.pointY(51);
			for (int n = 2; --n >= 0;) {
				int x2 = x;
				int y2 = y;
				final int pX = x + (sine(animTime >> 5) * Platform.getWidth() >> 19);
				final int pY = cameraY - 24;
				final int distance = approxDistance(x - pX, y - pY);
				// hitStep sweeps along the beam: segments before it are not drawn and a ring image
				// marks the front; it cycles from 51 down to 0 and holds there, and values of 17
				// or more hide the beam, as during a transition.
				int hitStep = Math.max(51 - (n * 17 + (animTime >> 4)) % 85, 0);
				final int dx = (pY - y << 8) / distance;
				final int dy = -(pX - x << 8) / distance;
				if (transitionTime > 0) {
					hitStep = 17;
				}
				for (int i = 0; i < 17; i++) {
					final int osc = Math.max(Math.min(sine(i * 45 + (i + 3) * (i + 1) + (animTime >> 2)) * (sine((i << 5) + (animTime >> 1)) * 12 >> 16) >> 16, i << 1), -i << 1);
					final int newX = x + (pX - x) * i / 17 + (dx * osc >> 8);
					final int newY = y + (pY - y) * i / 17 + (dy * osc >> 8);
					if (i >= hitStep) {
						if (i == hitStep && i != 0) {
							graphics.drawImage(ringImages[(animTime >> 6) % (ringImages.length - 1)], newX, newY, 3);
						}
						graphics.setColor(34986);
						graphics.drawLine(x2 - 1, y2, newX - 1, newY);
						graphics.drawLine(x2 + 1, y2, newX + 1, newY);
						graphics.setColor(13434879);
						graphics.drawLine(x2, y2, newX, newY);
					}
					x2 = newX;
					y2 = newY;
				}
				if (hitStep > 0) iconB.draw(graphics, x, y);
				else iconA.draw(graphics, x, y);
				drawMarker(iconA, 5, x, y, graphics);
				x = Resources.pointX(68);
				y = Resources.pointY(68);
			}
		}
	}
	/**
	 * Draws the turret grid as isometric tiles: each cell's image is picked by its shade in
	 * frameCur, a column step goes half a tile right and down and a row step half a tile left and
	 * down. Grid size follows the item, 12 to 15 giving 7, 9, 11 and 13 cells per side.
	 */
	private static final void paintTurrets(final Graphics graphics) {
		int s = units[activeUnit].getEquipped(6, 0);
		if (s != -1) {
			int size = 7;
			if (s == 15) {
				size = 13;
			} else if (s == 14) {
				size = 11;
			} else if (s == 13) {
				size = 9;
			}
			s -= 12;
			int sx = Resources.pointX(slotIds[s]);
			int sy = Resources.pointY(slotIds[s]);
			final Image[] img = turretImages[activeUnit];
			int index = 0;
			final int w = img[0].getWidth() >> 1;
			final int h = (img[0].getHeight() >> 1) + 1;
			for (int row = size; --row >= 0;) {
				int y = sy;
				int x = sx;
				for (int col = size; --col >= 0;) {
					// A cell is drawn only when its shade differs from framePrev or on a full
					// repaint, which is what lets paint call this alone on the buffer each frame.
					if (frameCur[index] != framePrev[index] || repaintNeeded) {
						framePrev[index] = frameCur[index];
						graphics.drawImage(img[framePrev[index]], x, y, 20);
					}
					index++;
					y += h;
					x += w;
				}
				sy += h;
				sx -= w;
			}
			final byte point = turretIds[s];
			turretSprites[s].draw(graphics, Resources.pointX(point), Resources.pointY(point));
		}
	}
	/**
	 * With item 22, five starField sprites drift right across the 144-pixel area and wrap at its
	 * edge; odd ones move at half speed because the shift is 3 + (i & 1).
	 */
	private static final void paintDust(final Graphics graphics) {
		if (units[activeUnit].hasItem(22)) {
			for (int i = 0; i < 5; ++i) {
				final int x = (i * 144 / 5 + (animTime >> 3 + (i & 1))) % 144;
				starField.draw(graphics, x + cameraX, 20 + (i * 160 >> 5) + cameraY);
			}
		}
	}
	/**
	 * The category-12 item's status sprite, by priority: throw-out time running (with the crate),
	 * then hasBonus, then the unit's warned flag, then the normal sprite.
	 */
	private static final void paintShield(final Graphics graphics) {
		if (units[activeUnit].getEquipped(12, 0) != -1) {
			final int x = Resources.pointX(58);
			final int y = Resources.pointY(58);
			if (throwOutTime > 0) {
				statusSprites[1].draw(graphics, x, y);
				crateSprite.draw(graphics, x - (crateSprite.getWidth() >> 1), y + (crateSprite.getHeight() >> 2));
				return;
			}
			if (hasBonus) {
				statusSprites[1].draw(graphics, x, y);
				return;
			}
			if (units[activeUnit].warned) {
				statusSprites[2].draw(graphics, x, y);
				return;
			}
			statusSprites[0].draw(graphics, x, y);
		}
	}
	/**
	 * Draws each non-empty slot, shifted by the offset between the equipped category-6 item's grid
	 * point (item 12 when none) and the grid point at index 3. Type 5 uses the alarm sprite, kinds
	 * 0 to 3 their own sprite or its alarm variant, and type 4 a crate.
	 */
	private static final void paintUnits(final Graphics graphics) {
		final ProceduralSim unit = units[activeUnit];
		final boolean showBonus = unit.hasItem(20);
		final int s = Math.max(unit.getEquipped(6, 0), 12);
		final int offsetX = Resources.pointX(slotIds[s - 12]) - Resources.pointX(slotIds[3]) + cameraX;
		final int offsetY = Resources.pointY(slotIds[s - 12]) - Resources.pointY(slotIds[3]) + cameraY;
		int l = 0;
		for (int i = 0; i < slotTypes.length; ++i) {
			final int n = slotTypes[i];
			if (n != -1) {
				Resources s2;
				if (slotTypes[i] == 5) {
					s2 = alarmSprite;
				} else if (n == 4) {
					if (!units[activeUnit].hasItem(39)) {
						s2 = crateSprite;
						// Type-4 slots take the owned items 45 to 47 in order, one per slot, and
						// show that item's sprite instead of the crate once its turn count is 1 or
						// less; with item 39 held they are not drawn.
						for (int j = l; j < 3; j++) {
							l++;
							if (unit.hasItem(45 + j)) {
								if (unit.getTurnsLeft(18 + j) <= 1) s2 = unitSprites[j];
								break;
							}
						}
					} else {
						s2 = null;
					}
				} else {
					s2 = slotSprites[n];
					if (slotAlarm[i]) {
						s2 = slotSpritesAlt[n];
					}
				}
				if (s2 != null) {
					final int px = slotPositions[i << 1] + offsetX;
					final int py = slotPositions[i << 1 | 1] + offsetY;
					// getFrameAfter returns the drawn frame's offset. The short after it starts an
					// icon record (index, dx, dy). The odd slots are drawn 256 ms further into their animation.
					int end = s2.getFrameAfter(graphics, px, py, (i & 1) << 8) + 1;
					if (showBonus && n != 4) {
						final short[] gp = s2.getData();
						final short fi = gp[end++];
						final short dx = gp[end++];
						final short dy = gp[end];
						iconSprites[fi].draw(graphics, px + dx, py + dy);
					}
					// A held kind during shield or bonus time gets the overlay and is also marked
					// in slotAlarm for later frames.
					if ((shieldTime > 0 && slotTypes[i] <= 3 || bonusTime > 0) && unit.hasItem(29 + slotTypes[i])) {
						overlaySprite.draw(graphics, px, py - (5 * s2.getHeight() >> 4));
						slotAlarm[i] = true;
					}
				}
			}
		}
		if (unit.getEquipped(13, 0) != -1) {
			dropSprite.draw(graphics, Resources.pointX(39), Resources.pointY(39));
		}
	}
	/**
	 * Each unit has its own fixed set of decorations at fixed map points.
	 */
	private static final void paintDecor(final Graphics graphics) {
		if (activeUnit == 2) {
			decorSprites[0].draw(graphics, Resources.pointX(57), Resources.pointY(57));
			decorSprites[1].draw(graphics, Resources.pointX(25), Resources.pointY(25));
			decorSprites[2].draw(graphics, Resources.pointX(3), Resources.pointY(3));
		} else if (activeUnit == 1) {
			decorSprites[3].draw(graphics, Resources.pointX(75), Resources.pointY(75));
			decorSprites[3].draw(graphics, Resources.pointX(76), Resources.pointY(76));
			decorSprites[0].draw(graphics, Resources.pointX(82), Resources.pointY(82));
			decorSprites[0].draw(graphics, Resources.pointX(83), Resources.pointY(83));
			decorSprites[0].draw(graphics, Resources.pointX(84), Resources.pointY(84));
			decorSprites[2].draw(graphics, Resources.pointX(85), Resources.pointY(85));
			decorSprites[2].draw(graphics, Resources.pointX(86), Resources.pointY(86));
			decorSprites[2].draw(graphics, Resources.pointX(87), Resources.pointY(87));
			decorSprites[1].draw(graphics, Resources.pointX(77), Resources.pointY(77));
			decorSprites[1].draw(graphics, Resources.pointX(78), Resources.pointY(78));
			decorSprites[1].draw(graphics, Resources.pointX(79), Resources.pointY(79));
			decorSprites[1].draw(graphics, Resources.pointX(80), Resources.pointY(80));
			decorSprites[1].draw(graphics, Resources.pointX(81), Resources.pointY(81));
		} else {
			decorSprites[4].draw(graphics, Resources.pointX(29), Resources.pointY(29));
			decorSprites[0].draw(graphics, Resources.pointX(27), Resources.pointY(27));
			decorSprites[0].draw(graphics, Resources.pointX(28), Resources.pointY(28));
			decorSprites[1].draw(graphics, Resources.pointX(70), Resources.pointY(70));
			decorSprites[2].draw(graphics, Resources.pointX(72), Resources.pointY(72));
			decorSprites[3].draw(graphics, Resources.pointX(73), Resources.pointY(73));
			decorSprites[3].draw(graphics, Resources.pointX(74), Resources.pointY(74));
		}
	}
	/**
	 * With item 10, draws the 24 sparks at map points 54 and 60, projecting their fixed-point 3D
	 * positions: x is scaled by 144 / 256 and y combines height and depth; smoke is added when the
	 * related turn count is 7 or fewer.
	 */
	private static final void paintSwarm(final Graphics graphics) {
		if (units[activeUnit].hasItem(10)) {
			int x = Resources.pointX(54);
			int y = Resources.pointY(54);
			for (int n = 2; --n >= 0;) {
				for (int i = 24; --i >= 0;) {
					swarmSprite.setFrame((i + (animTime >> 7)) % swarmSprite.getFrameCount());
					final int py = y - ((sparkY[i] >> 17) * 144 + (sparkZ[i] >> 16) >> 8);
					final int px = x + ((sparkX[i] >> 16) * 144 >> 8);
					swarmSprite.draw(graphics, px, py);
				}
				if (units[activeUnit].getTurnsLeft(4) <= 7) {
					smokeA.draw(graphics, x, y);
					smokeB.draw(graphics, x, y);
				}
				x = Resources.pointX(60);
				y = Resources.pointY(60);
			}
		}
	}
	/**
	 * Items 41 and 42 show badges placed leftward from the right edge; with 7 or fewer turns left
	 * they blink, visible 400 ms of every 800.
	 */
	private static final void paintBadges(final Graphics graphics) {
		int x = Platform.getWidth() - 3;
		final boolean blink = animTime % 800 < 400;
		final ProceduralSim unit = units[activeUnit];
		if (unit.hasItem(41)) {
			x -= sideImages[0].getWidth();
			if (unit.getTurnsLeft(14) > 7 || blink) graphics.drawImage(sideImages[0], x, 21, 20);
		}
		if (unit.hasItem(42)) {
			x -= sideImages[1].getWidth();
			if (unit.getTurnsLeft(15) > 7 || blink) graphics.drawImage(sideImages[1], x, 21, 20);
		}
	}
	/**
	 * The resting control sprite shows once item 38 is unlocked or item 10 is held; an active
	 * controlAnim sprite is drawn over it at the same two points.
	 */
	private static final void paintControls(final Graphics graphics) {
		final int ax1 = Resources.pointX(54);
		final int ay1 = Resources.pointY(54);
		final int ax2 = Resources.pointX(60);
		final int ay2 = Resources.pointY(60);
		if (ProceduralSim.isUnlocked(38) || units[activeUnit].hasItem(10)) {
			controlSprites[3].draw(graphics, ax1, ay1);
			controlSprites[3].draw(graphics, ax2, ay2);
		}
		if (controlAnim != -1) {
			controlSprites[controlAnim].draw(graphics, ax1, ay1);
			controlSprites[controlAnim].draw(graphics, ax2, ay2);
		}
	}
	/**
	 * Draws the icon row of the category-11 item 29 to 32; an icon whose sprite id matches a
	 * running boost timer is swapped for that boost's effect sprite. Icons were placed by
	 * moveToPoint, so they are drawn at the camera offset alone.
	 */
	private static final void paintSlotBars(final Graphics graphics) {
		final ProceduralSim unit = units[activeUnit];
		int s = unit.getEquipped(11, 0);
		if (s != -1) {
			s -= 29;
			final Resources[] slots = slotIcons[s];
			final boolean showBonus = unit.hasItem(20);
			for (int l = 0; l < slots.length; l++) {
				Resources sprite = slots[l];
				if (healthTimers[activeUnit] > 0 && buttonRows[s][l] == 131320) sprite = healthFx;
				else if (ammoTimers[activeUnit] > 0 && buttonRows[s][l] == 131307) sprite = ammoFx;
				else if (repairTimers[activeUnit] > 0 && buttonRows[s][l] == 131304) sprite = speedFx;
				else if (speedTimers[activeUnit] > 0 && buttonRows[s][l] == 131295) sprite = shieldFx;
				sprite.draw(graphics, cameraX, cameraY);
				// With item 20, an icon frame may carry an extra record (non-zero id, then index,
				// dx, dy) naming a small icon drawn relative to the sprite.
				if (showBonus) {
					final short[] gp = sprite.getData();
					int c = sprite.frameOffset;
					final short id = gp[c];
					if (id != 0) {
						c++;
						final short ix = gp[c];
						c++;
						final short dx = gp[c];
						c++;
						final short dy = gp[c];
						iconSprites[ix].draw(graphics, dx + sprite.getX(), dy + sprite.getY());
					}
				}
				if (shieldTime > 0) {
					overlaySprite.draw(graphics, sprite.getX() - sprite.getAnchorX() + (sprite.getWidth() >> 1), sprite.getY() - sprite.getAnchorY() + (sprite.getHeight() >> 1));
				}
			}
		}
	}
	/**
	 * Draws the category-1 item's sprite at a map point that depends on the unit.
	 */
	private static final void paintHubFrame(final Graphics graphics) {
		if (units[activeUnit].getEquipped(1, 0) != -1) {
			int x = Resources.pointX(44);
			int y = Resources.pointY(44);
			if (activeUnit == 2) {
				x = Resources.pointX(11);
				y = Resources.pointY(11);
			} else if (activeUnit == 1) {
				x = Resources.pointX(22);
				y = Resources.pointY(22);
			}
			hubSprite.draw(graphics, x, y);
			drawMarker(hubSprite, 1, x, y, graphics);
		}
	}
	/**
	 * With item 9, draws the two copies of the secondary sprite, the second started half-way
	 * through its frames.
	 */
	private static final void paintSecondary(final Graphics graphics) {
		if (units[activeUnit].hasItem(9)) {
			secondarySprites[0].draw(graphics, Resources.pointX(20), Resources.pointY(20));
			secondarySprites[1].draw(graphics, Resources.pointX(6), Resources.pointY(6));
		}
	}
	/**
	 * Category-2 item 7 draws another panel at its own point; other items draw the base panel, and
	 * item 8 adds gauges at the seven statusIds points. The smoke marker always uses the base
	 * panel's bounds.
	 */
	private static final void paintStatus(final Graphics graphics) {
		final ProceduralSim unit = units[activeUnit];
		final int i = unit.getEquipped(2, 0);
		if (i != -1) {
			final int x = Resources.pointX(71);
			final int y = Resources.pointY(71);
			if (i == 7) {
				panelSprites[1].draw(graphics, Resources.pointX(10), Resources.pointY(10));
			} else {
				panelSprites[0].draw(graphics, x, y);
				if (i == 8) {
					final int maxFrame = panelSprites[2].getFrameCount() - 1;
					for (int l = statusIds.length; --l >= 0;) {
						// Each gauge's frame follows a sine 32 angle steps behind the previous
						// gauge, swinging about half the frame range either side of the middle,
						// clamped to valid frames.
						final int frame = Math.max(Math.min((sine((l << 5) + (animTime >> 3)) * maxFrame >> 17) + (maxFrame >> 1), maxFrame), 0);
						panelSprites[2].setFrame(frame);
						panelSprites[2].draw(graphics, Resources.pointX(statusIds[l]), Resources.pointY(statusIds[l]));
					}
				}
			}
			drawMarker(panelSprites[0], 2, x, y, graphics);
		}
	}
	/**
	 * Draws both smoke sprites centred on the sprite's bounds when the given category has 7 or
	 * fewer turns left; x and y are the sprite's anchor point.
	 */
	private static final void drawMarker(final Resources sprite, final int i, final int x, final int y, final Graphics graphics) {
		if (units[activeUnit].getTurnsLeft(i) <= 7) {
			final int y2 = y - (sprite.getAnchorY() - (sprite.getHeight() >> 1));
			final int x2 = x - (sprite.getAnchorX() - (sprite.getWidth() >> 1));
			smokeA.draw(graphics, x2, y2);
			smokeB.draw(graphics, x2, y2);
		}
	}
	/**
	 * The category-0 item is drawn twice: the main sprite at point 64 and the alternate sprite at
	 * point 43.
	 */
	private static final void paintHeads(final Graphics graphics) {
		final int i = units[activeUnit].getEquipped(0, 0);
		if (i != -1) {
			Resources sprite = headSprites[i - 0];
			int x = Resources.pointX(64);
			int y = Resources.pointY(64);
			for (int l = 2; --l >= 0;) {
				sprite.draw(graphics, x, y);
				drawMarker(sprite, 0, x, y, graphics);
				x = Resources.pointX(43);
				y = Resources.pointY(43);
				sprite = headSpritesAlt[i - 0];
			}
		}
	}
	/**
	 * For both head sprites, reads the current frame's record list (a count, one skipped short,
	 * then five shorts per entry starting with x and y) and flashes a ring at each entry.
	 */
	private static final void paintHeadRings(final Graphics graphics) {
		final int i = units[activeUnit].getEquipped(0, 0);
		if (i != -1) {
			Resources sprite = headSprites[i - 0];
			int x = Resources.pointX(64);
			int y = Resources.pointY(64);
			for (int l = 0; l < 2; ++l) {
				final short[] gp = sprite.getData();
				int c = sprite.frameOffset;
				final short n = gp[c];
				c += 2;
				for (int j = 0; j < n; ++j) {
					final int px = x + gp[c++];
					final int py = y + gp[c];
					c += 4;
					final int a = ringImages.length;
					// Each entry runs a cycle of 3 * ringImages.length steps of 128 ms, staggered
					// by (j + 1)(j + 2): for the first two thirds nothing is drawn, then the ring
					// grows through the images.
					final int d = (-a << 1) + ((j + 1) * (j + 2) + (animTime >> 7)) % (a * 3);
					if (d >= 0) {
						graphics.drawImage(ringImages[Math.min(d, a - 1)], px, py, 3);
					}
				}
				x = Resources.pointX(43);
				y = Resources.pointY(43);
				sprite = headSpritesAlt[i - 0];
			}
		}
	}
	/**
	 * Draws the rows of an open list: a page of pageSize rows kept around the cursor when the list
	 * is longer, with arrows when rows lie above or below. Build-list rows (state 2) show level
	 * pips, and each row ends in an owned mark, or its price with blinking lock or can't-afford
	 * marks.
	 */
	private static final void paintMenuList(final Graphics graphics) {
		final ProceduralSim unit = units[activeUnit];
		final int top = dialogY + (lineHeight + 4);
		final Resources[] arrows = Menu.arrowSprites;
		final int markH = hintImages[5].getHeight() + 0;
		final int rowH = menuLineHeight + markH;
		final int screenH = Platform.getHeight();
		final int screenW = Platform.getWidth();
		int first = 0;
		boolean more = false;
		if (menuLines.length > pageSize) {
			// Example: 10 rows, pageSize 4, cursor 7 give first 5; 5 + 4 is below 10, so the down
			// arrow shows, and first above 0 shows the up arrow too. Cursor 9 gives first 7, moved
			// back to 6 with no down arrow.
			first = Math.max(cursor - (pageSize >> 1), 0);
			more = true;
			if (first + pageSize >= menuLines.length) {
				first = menuLines.length - pageSize;
				more = false;
			}
			if (first > 0) {
				arrows[0].draw(graphics, screenW - arrows[0].getWidth() >> 1, top);
			}
		}
		int rowY = top + (2 + arrows[0].getHeight());
		final TextStyle style = DCRock.textStyles[1];
		int rows = Math.min(pageSize, menuLines.length);
		while (--rows >= 0) {
			final int textX = dialogX + 2;
			if (first == cursor) {
				graphics.setColor(5769481);
				graphics.fillRect(dialogX, rowY, dialogW, rowH);
			}
			int steps = 1;
			int filled = 1;
			final int item = targetTable[first][0];
			final boolean isCity = item == 126 || item == 127;
			if (state == 2) {
				if (isCity) {
					steps = 3;
					filled = missionIndex + 1;
				} else {
					final int category = ProceduralSim.getItemInfo(item, 1);
					final int equipped = unit.getEquipped(category, 0);
					// Pips per category: 6 has four levels from item 12, 7 four from 16, 2 three
					// from 6, 0 three from 0; filled is the equipped level, so 14 equipped fills 3
					// of 4, and nothing equipped fills none. Mission-unit rows fill missionIndex +
					// 1 of 3.
					if (category == 6) {
						filled = 1 + (equipped - 12);
						steps = 4;
					} else if (category == 2) {
						filled = 1 + (equipped - 6);
						steps = 3;
					} else if (category == 0) {
						filled = 1 + (equipped - 0);
						steps = 3;
					} else if (category == 7) {
						filled = 1 + (equipped - 16);
						steps = 4;
					}
					if (equipped == -1) {
						filled = 0;
					}
				}
				int markX = textX;
				for (int i = 0; i < steps; i++) {
					if (i < filled) {
						graphics.drawImage(hintImages[5], markX, rowY + rowH - markH, 20);
					} else {
						graphics.drawImage(hintImages[6], markX, rowY + rowH - markH, 20);
					}
					markX += hintImages[5].getWidth() - 1;
				}
			}
			int scroll = 0;
			// A wrapped name scrolls vertically within one line's height, and only on the cursor
			// row.
			if (menuLines[first].length > 1) {
				graphics.setClip(0, rowY, screenW, menuLineHeight);
				if (cursor == first) {
					scroll = scrollOffset(menuLines[first].length, menuLineHeight);
				}
			}
			int l = menuLines[first].length;
			while (--l >= 0) {
				style.drawString(graphics, menuLines[first][l], textX, rowY + scroll + 0 + l * menuLineHeight, 20);
			}
			graphics.setClip(0, 0, screenW, screenH);
			boolean owned = false;
			final int midY = rowY + (rowH >> 1);
			final int rightX = dialogX + dialogW - 2;
			// In the goals list (state 12) a row counts as reached by its progress flag; elsewhere
			// owned means the item is held and, on build rows, every pip is filled.
			if (state == 12) {
				owned = progressFlags[activeUnit][first] != 0;
			} else if (isCity || unit.hasItem(targetTable[first][0])) {
				owned = filled == steps;
			}
			if (owned) {
				graphics.drawImage(hintImages[1], rightX, midY, 10);
			} else {
				style.drawString(graphics, menuValues[first], rightX, rowY + (rowH - menuLineHeight >> 1), 24);
				// Marks blink on the cursor row: hidden for the first 512 ms of every 1024.
				final boolean visible = !(first == cursor && (animTime & 0x3ff) <= 511);
				if (state == 12) {
					if (visible) {
						labelIcons[1].draw(graphics, rightX - labelIcons[1].getWidth(), rowY + (rowH >> 1));
					}
				} else {
					// Mission-unit rows are locked while cityUnlock is 0, and row 127 also while
					// it is 1.
					final boolean locked = isCity ? (cityUnlock == 0 | (cityUnlock == 1 && targetTable[first][0] == 127)) : !ProceduralSim.isUnlocked(targetTable[first][0]);
					if (locked && visible) {
						graphics.drawImage(hintImages[2], rightX, midY, 10);
					}
					if (visible && !locked && !unit.canBuy(targetTable[first][0])) {
						graphics.drawImage(hintImages[0], rightX, rowY + (rowH >> 1), 10);
					}
				}
			}
			rowY += rowH;
			first++;
		}
		if (more) {
			arrows[2].draw(graphics, screenW - arrows[0].getWidth() >> 1, rowY + 2);
		}
	}
	/**
	 * Draws the overlay panel opening from its centre line: eased = t * t / 500, so at t 250 eased
	 * is 125 and the panel is h * 125 / 500, a quarter of its height. The scroller sprite is drawn
	 * only when fully open, its gradient band 26 pixels deep or pulsing between 0 and 52 when
	 * celebrate is set; wrapped titles scroll.
	 */
	private static final void paintScroller(final Graphics graphics) {
		final int x = dialogX;
		final int y = dialogY;
		final int h = dialogH;
		final int eased = overlayTimer * overlayTimer / 500;
		final int top = y + (500 - eased) * (h >> 1) / 500;
		final int height = h - (500 - eased) * h / 500;
		graphics.setClip(x, top, dialogW, height);
		fillGradient(x, top, dialogW, height, 13439245, 10162709, graphics);
		scroller.gradientEnabled = true;
		scroller.gradientHeight = height;
		scroller.gradientY = top;
		scroller.gradientOffset = 26;
		if (celebrate) {
			scroller.gradientOffset = 26 + (sine(animTime / 6) * 26 >> 16);
		}
		if (scroller.gradientOffset > 0 && height != 0 && overlayTimer >= 500) {
			scroller.draw(graphics, x + (dialogW >> 1), top + (height >> 1));
		}
		final int screenW = Platform.getWidth();
		graphics.setClip(0, 0, screenW, Platform.getHeight());
		graphics.setColor(0);
		graphics.drawRect(x - 1, top - 1, dialogW + 1, height + 1);
		graphics.setColor(16777215);
		final int border = Math.max(2, 2);
		// A black edge, then two white frames one pixel further out each.
		for (int i = 0; i < border; i++) {
			graphics.drawRect(x - 2 - i, top - 2 - i, dialogW + 3 + (i << 1), height + 3 + (i << 1));
		}
		if (titleLines != null && overlayTimer == 500) {
			int offset = 2;
			if (titleLines.length > 1) {
				graphics.setClip(0, top + 2, screenW, lineHeight);
				offset = 2 + scrollOffset(titleLines.length, lineHeight);
			}
			final int textY = top + offset;
			final int textX = x + (dialogW >> 1);
			final TextStyle style = DCRock.textStyles[0];
			int l = titleLines.length;
			while (--l >= 0) {
				style.drawString(graphics, titleLines[l], textX, textY + l * lineHeight, 17);
			}
		}
	}
	/**
	 * Loads the minigame sprites. Each of the 60 notes gets its own animation object over the
	 * shared cached data so they can play independently.
	 */
	private static final void loadTrackSprites() {
		noteTailImage = Resources.loadImage(131351);
		waveSprite = loadStaticSprite(131353);
		noteSprites = new Resources[60];
		int l = 60;
		while (--l >= 0) {
			noteSprites[l] = createCachedAnimation(new int[] {
					131359, 131361, 131364, 131368
			}, false);
		}
		holdSprites = new Resources[] {
				loadAnimSprite(131375), loadAnimSprite(131377), loadAnimSprite(131379)
		};
		carSprite = createCachedAnimation(new int[] {
				131382, 131385, 131387, 131388, 131391, 131392
		}, false);
		// laneHeight is read at frameOffset + 4 of the note sprite's data, the same field
		// drawNumber uses as a glyph's advance width.
		laneHeight = noteSprites[0].getData()[noteSprites[0].frameOffset + 4];
		curvePoints = new int[4];
	}
	/**
	 * Builds a random 60-block track. Blocks 2 to 9 hold single notes in one lane, each with a 2
	 * in 3 chance; 10 to 39 mix held groups with single notes; 40 to 49 scatter single notes that
	 * move up to three lanes; 50 to 59 run back-to-back held groups of 2 or 3 in new lanes, ending
	 * in single notes. A held group has a note only on its first block.
	 */
	private static final void generateTrack() {
		noteFlags = new byte[61];
		noteLanes = new byte[61];
		noteGroups = new byte[61];
		laneFlash = new short[5];
		laneColors = new int[5];
		int l = 60;
		while (--l >= 0) {
			noteSprites[l].play(0, true, true);
			noteSprites[l].setFrame(l % noteSprites[l].getFrameCount());
		}
		// opening: loose single notes
		int pos = 2;
		int lane = ProceduralSim.random(5);
		for (; pos < 10; pos++) {
			if (ProceduralSim.random(3) != 0) {
				noteFlags[pos] = 1;
				noteLanes[pos] = (byte) lane;
			}
		}
		// held groups separated by runs of single notes
		int groupLeft = 3;
		// In blocks 10 to 39 groups of 2 or 3 blocks are separated by one single note while gap
		// counts down; at 0 it jumps to between -3 and -5 and counts up, giving a run of single
		// notes in random lanes, and at -1 a new group starts with gap reset to 2 or 3.
		int gap = 2 + ProceduralSim.random(2);
		boolean groupStart = true;
		byte group = 1;
		for (; pos < 40; pos++) {
			noteLanes[pos] = (byte) lane;
			if (groupLeft > 0) {
				noteGroups[pos] = group;
				if (groupStart) {
					groupStart = false;
					noteFlags[pos] = 1;
				}
			} else {
				lane = ProceduralSim.random(5);
				noteFlags[pos] = 1;
				if (gap <= 0 && gap != -1) {
					if (gap == 0) {
						gap = -(ProceduralSim.random(3) + 3);
					}
					gap++;
				} else {
					if (40 - pos > 3) {
						group++;
						groupStart = true;
						groupLeft = 4;
						if (ProceduralSim.random(3) == 0) {
							groupLeft = 3;
						}
					}
					if (gap == -1) {
						gap = 2 + ProceduralSim.random(2);
					} else {
						gap--;
					}
				}
			}
			groupLeft--;
		}
		// Each scattered note has a 3 in 4 chance; its lane moves by 0 to 3 steps modulo 5.
		for (; pos < 50; pos++) {
			if (ProceduralSim.random(4) != 0) {
				lane = (lane + ProceduralSim.random(4)) % 5;
				noteFlags[pos] = 1;
				noteLanes[pos] = (byte) lane;
			}
		}
		boolean groupStart2 = true;
		int groupLeft2 = 3;
		byte group2 = (byte) (group + 1);
		int lane2 = ProceduralSim.random(5);
		for (; pos < 60; pos++) {
			noteLanes[pos] = (byte) lane2;
			if (groupLeft2 > 0) {
				noteGroups[pos] = group2;
				if (groupStart2) {
					groupStart2 = false;
					noteFlags[pos] = 1;
				}
				if (--groupLeft2 == 0) {
					lane2 = ProceduralSim.random(5);
					if (60 - pos > 3) {
						group2++;
						groupStart2 = true;
						groupLeft2 = 3;
						if (ProceduralSim.random(3) == 0) {
							groupLeft2 = 2;
						}
					}
				}
			} else {
				noteFlags[pos] = 1;
				lane2 = ProceduralSim.random(5);
			}
		}
		// Blocks 0 and 1 copy block 2's lane, so the curve starts level.
		l = 2;
		while (--l >= 0) {
			noteLanes[l] = noteLanes[2];
		}
		// empty blocks take the lane of the next note so the curve leads into it
		for (int i = 2; i < 60; i++) {
			if (noteFlags[i] == 0 && noteGroups[i] == 0) {
				for (int j = i + 1; j < 60; j++) {
					if (noteFlags[j] != 0) {
						lane2 = noteLanes[j];
						break;
					}
				}
				noteLanes[i] = (byte) lane2;
			}
		}
		// Resets the run: trackState 2 means playing, endBlock -1 means the end is not chosen yet,
		// and cashLevel is emptied, so tab 7 needs a full meter again.
		trackPosition = 0;
		holdState = 0;
		trackScore = 0;
		comboLevel = 0;
		lastTiming = -1;
		lastPoints = 0;
		trackElapsed = 0;
		updateCurve();
		trackState = 2;
		cashLevel = 0;
		endBlock = -1;
		// blockWidth is twice laneHeight, and visibleBlocks covers the screen plus one extra
		// block: width 176 with laneHeight 20 gives blockWidth 40 and (176 + 40) / 40 + 1 = 6.
		blockWidth = laneHeight << 1;
		visibleBlocks = (Platform.getWidth() + blockWidth) / blockWidth + 1;
		trackHeight = 5 * laneHeight;
		carSprite.play(5, true, false);
	}
	/**
	 * Plays a hit animation only on a note still on its idle sequence 0 and reports whether it
	 * did, so a note is scored or penalised at most once.
	 */
	private static final boolean hitNote(final int block, final int anim) {
		if (noteSprites[block].sequence == 0) {
			noteSprites[block].play(anim, false, true);
			return true;
		}
		return false;
	}
	/**
	 * From the block at offset from the current one, removes a held group, the given one or, when
	 * group is -1, the one found there, by zeroing noteGroups forward while they match, and plays
	 * the hit animation on its notes. Returns whether any of them was still idle, which
	 * updateTrack counts as a missed group.
	 */
	private static final boolean clearGroup(final int offset, int group) {
		boolean hit = false;
		int block = currentBlock() + offset;
		if (block >= 0) {
			if (group == -1) {
				group = noteGroups[block];
			}
			if (group != 0) {
				for (; block < 60 && noteGroups[block] == group; block++) {
					if (noteFlags[block] != 0) {
						hit |= hitNote(block, 1);
					}
					noteGroups[block] = 0;
				}
			}
		}
		return hit;
	}
	/**
	 * Positions the car between lanes. A block is 800 position units, and the lanes of blocks b -
	 * 1 to b + 2 (clamped to 0..60) feed a Catmull-Rom spline at t = position % 800. The result is
	 * lane * 160 + 80; for example four lanes of 2 give 1600 / 5 + 80 = 400, and laneAt(5) turns
	 * that back into lane 2.
	 */
	private static final void updateCurve() {
		final int[] points = curvePoints;
		final int block = trackPosition / 800;
		int l = 4;
		while (--l >= 0) {
			points[l] = block + l - 1;
			points[l] = Math.max(points[l], 0);
			points[l] = Math.min(points[l], 60);
			points[l] = noteLanes[points[l]];
		}
		// cubic spline through the lanes of the surrounding blocks
		final int t = trackPosition % 800;
		final int t2 = t * t / 800;
		final int t3 = t2 * t / 800;
		trackCurve = (-points[0] + points[2]) * t + ((points[0] << 1) - 5 * points[1] + (points[2] << 2) - points[3]) * t2
				+ (-points[0] + 3 * points[1] - 3 * points[2] + points[3]) * t3 >> 1;
		trackCurve += points[1] * 800;
		trackCurve /= 5;
		trackCurve += 80;
	}
	/**
	 * Adds the points earned over a finished hold to the score and ends the hold.
	 */
	private static final void commitHold() {
		if (holdState == 2) {
			trackScore += lastPoints;
			holdState = 0;
		}
	}
	/**
	 * Runs the minigame one frame while trackState is 2: it drives the car animation from whether
	 * blocks ahead have notes, fixes the end block once about three quarters of the playable time
	 * has passed, scores holds and misses, and moves forward at a speed set by comboLevel.
	 * trackState 3 then posts the result once and queues a confirm.
	 */
	private static final void updateTrack(final int deltaMs) {
		int block = currentBlock();
		switch (trackState) {
			case 2: {
				final int next = Math.min(block + 1, 60);
				final int anim = carSprite.sequence;
				// Car animation codes: 5 resting, 3 before notes arrive, 0 ready, 4 settling back
				// when the road ahead is empty, 1 after a miss or bad hit and 2 after a hit.
				if (anim == 5) {
					if (noteGroups[next] != 0 || noteFlags[next] != 0) {
						carSprite.play(3, false, false);
					}
				} else if (anim == 3) {
					if (carSprite.isFinished()) {
						carSprite.play(0, true, false);
					}
				} else if (anim == 4) {
					if (carSprite.isFinished()) {
						carSprite.play(5, true, false);
					}
				} else if (anim == 0) {
					if (noteGroups[next] == 0 && noteFlags[next] == 0 && noteGroups[block] == 0 && noteFlags[block] == 0) {
						carSprite.play(4, false, false);
					}
				} else if ((anim == 1 || anim == 2) && carSprite.isFinished() && holdState == 0) {
					carSprite.play(0, true, false);
					if (noteGroups[next] == 0 && noteFlags[next] == 0 && noteGroups[block] == 0 && noteFlags[block] == 0) {
						carSprite.play(4, false, false);
					}
				}
				trackElapsed += deltaMs;
				// Example: with visibleBlocks 6 the end is chosen after (60 - 6) * 800 * 3 / 4 =
				// 32400 ms of play. From the first block off screen, notes and groups are cleared
				// starting at the first block that has a note or lies outside a group, so a group
				// already on screen keeps its tail and endBlock extends to its last block.
				if (endBlock == -1 && trackElapsed >= (60 - visibleBlocks) * 800 * 3 / 4) {
					boolean cut = false;
					int i = Math.min(block + visibleBlocks, 60);
					endBlock = i;
					for (; i < 60; i++) {
						if (noteFlags[i] != 0 || noteGroups[i] == 0) {
							noteFlags[i] = 0;
							cut = true;
						}
						if (cut) {
							noteGroups[i] = 0;
						} else {
							endBlock = Math.max(endBlock, i);
						}
					}
				}
				// Leaving the held group's blocks banks its points.
				if (noteGroups[block] != holdGroup) {
					commitHold();
				}
				// holdState 1 is a fresh press recorded by keyPressed; pressNote resolves it here
				// once, and anything but a started hold returns it to 0.
				if (holdState != 0) {
					pressNote();
					if (holdState != 2) {
						holdState = 0;
					}
				}
				// Not holding: an unhit group behind the car costs 500, and an unhit single note
				// on the previous block costs 250.
				if (holdState != 2) {
					if (clearGroup(-1, -1)) {
						applyPenalty(-500);
					}
					if (--block >= 0 && noteFlags[block] != 0 && hitNote(block, 1)) {
						applyPenalty(-250);
					}
				} else {
					// While holding, lastPoints tracks the hold's value so far, per 800 units
					// held: 250, or 100 if the hold started on a good press and -150 on a bad one;
					// a perfect hold over 1600 units is worth 500.
					int rate = 250;
					if (lastTiming == timingBad) {
						rate = -150;
					} else if (lastTiming == timingGood) {
						rate = 100;
					}
					lastPoints = (trackPosition - holdStart) * rate / 800;
				}
				final int step;
				// Combo 1 to 3 speeds the track up to 1.2, 1.4 and 1.5 times; each advance is
				// capped at 799, so a long frame can't skip a whole block.
				if (comboLevel == 1) {
					step = deltaMs * 12;
				} else if (comboLevel == 2) {
					step = deltaMs * 14;
				} else if (comboLevel == 3) {
					step = deltaMs * 15;
				} else {
					step = deltaMs * 10;
				}
				trackPosition += Math.min(step / 10, 799);
				if (endBlock != -1 && trackPosition >= endBlock * 800) {
					trackState = 3;
				}
				updateCurve();
				break;
			}
			// Adds the track score to the active unit's balance and queues the confirm that shows
			// finishTrack's message; trackState -1 stops further updates.
			case 3:
				finishTrack();
				units[activeUnit].adjustBalance(trackScore);
				trackState = -1;
				pendingAction = 1;
				break;
			default:
				break;
		}
		int l = 5;
		while (--l >= 0) {
			laneFlash[l] = (short) Math.max(laneFlash[l] - deltaMs, 0);
		}
		// Only notes within visibleBlocks of the car are animated.
		for (int i = Math.max(block - visibleBlocks, 0); i < Math.min(block + visibleBlocks, 60); i++) {
			noteSprites[i].update(deltaMs);
		}
		l = holdSprites.length;
		while (--l >= 0) {
			holdSprites[l].update(deltaMs);
		}
		carSprite.update(deltaMs);
	}
	/**
	 * Maps trackCurve, 160 units per lane with an 80 offset, onto a range of scale: 5 gives the
	 * lane index rounded to the nearest, trackHeight gives the car's pixel offset at the centre of
	 * that lane.
	 */
	private static final int laneAt(final int scale) {
		return trackCurve * scale / 800;
	}
	/**
	 * Repeats the image from (x, y) over the given rectangle; the last row and column can extend
	 * past it.
	 */
	private static final void tileImage(final Graphics graphics, final Image image, int x, int y, int width, int height) {
		width += x;
		height += y;
		while (y < height) {
			int tx = x;
			while (tx < width) {
				graphics.drawImage(image, tx, y, 20);
				tx += image.getWidth();
			}
			y += image.getHeight();
		}
	}
	/**
	 * Copies the buffered background, painted into the buffer only on a full repaint, then draws
	 * the wave strip moving right with the notes: one blockWidth per 800 position units, wrapping
	 * every sprite width.
	 */
	private static final void paintScroll(final Graphics graphics, final int y) {
		final int screenW = Platform.getWidth();
		final Graphics g = buffer.getGraphics();
		if (repaintNeeded) {
			paintBackground(g);
		}
		graphics.drawImage(buffer, 0, 0, 20);
		// Starting one sprite width left of the edge and drawing one extra sprite when the width
		// doesn't divide the screen leaves no gap at either end.
		int x = -waveSprite.getWidth() + trackPosition * blockWidth / 800 % waveSprite.getWidth();
		int n = screenW / waveSprite.getWidth() + 1;
		if (screenW % waveSprite.getWidth() != 0) {
			n++;
		}
		for (; --n >= 0; x += waveSprite.getWidth()) {
			waveSprite.draw(graphics, x, y);
		}
	}
	/**
	 * Draws the minigame: five lane lines, the one under the car brighter; then notes from the
	 * car's block leftward, one blockWidth apart and sliding right as the position grows, with
	 * held groups drawn as bars; then the car at the right edge, with a hold glow while holding.
	 */
	private static final void paintTrack(final Graphics graphics) {
		final int screenH = Platform.getHeight();
		final int screenW = Platform.getWidth();
		final int top = Math.max(screenH - trackHeight >> 1, 18);
		paintScroll(graphics, top);
		labelIcons[0].draw(graphics, 3, 9);
		drawNumber(graphics, labelIcons[0].getWidth() + 3 + 0 + 2, 9, trackScore / 10);
		final int lineW = Math.max(1, laneHeight / 25);
		final int flashW = Math.max(2, laneHeight / 6);
		final int firstBlock = trackPosition / 800;
		final int activeLane = laneAt(5);
		final int laneTop = top + (laneHeight >> 1);
		int laneY = laneTop;
		for (int i = 0; i < 5; i++) {
			final short flash = laneFlash[i];
			final int wobble = flash * laneHeight / 400;
			int bright = 128;
			if (activeLane == i) {
				bright = 255;
			}
			// Colour mix: with laneFlash at 400 the line is fully laneColors, at 0 it is grey 128,
			// or 255 on the active lane; the line also thickens and wobbles while the flash runs
			// down.
			final int base = bright * (400 - flash) / 400;
			graphics.setColor(base + (laneColors[i] >> 16) * flash / 400, base + (laneColors[i] >> 8 & 0xff) * flash / 400,
					base + (laneColors[i] & 0xff) * flash / 400);
			final int thickness = lineW + flashW * flash / 400;
			graphics.fillRect(0, laneY + (sine(ProceduralSim.random(256)) * wobble >> 18) - (thickness >> 1), screenW, thickness);
			laneY += laneHeight;
		}
		final int carX = screenW - blockWidth;
		int blockX = carX + trackPosition % 800 * blockWidth / 800;
		final int lastBlock = Math.min(60, firstBlock + visibleBlocks);
		for (int i = firstBlock; i < lastBlock; i++) {
			final int noteY = laneTop + noteLanes[i] * laneHeight;
			if (noteGroups[i] != 0) {
				int clipW = blockX;
				if (holdState == 2) {
					clipW = Math.min(blockX, carX);
				}
				graphics.setClip(0, 0, clipW, screenH);
				final int tailY = noteY - (noteTailImage.getHeight() >> 1);
				// A block followed by one of the same group draws the hold bar toward that next
				// block, which lies to the left; the group's last block draws the tail cap
				// instead. During a hold the clip stops at the car.
				if (noteGroups[i + 1] == noteGroups[i]) {
					final int reach = blockWidth + (laneHeight >> 1);
					Resources hold = holdSprites[0];
					// A hold started on a perfect press uses the highlighted bar.
					if (holdState == 2 && holdGroup == noteGroups[i] && lastTiming == timingPerfect) {
						hold = holdSprites[1];
					}
					for (int x = blockX - reach; x < clipW; x += hold.getWidth()) {
						hold.draw(graphics, x, tailY);
					}
				} else {
					graphics.drawImage(noteTailImage, blockX - (laneHeight >> 1) - noteTailImage.getWidth(), tailY + 1, 20);
				}
				graphics.setClip(0, 0, screenW, screenH);
			}
			if (noteFlags[i] != 0) {
				noteSprites[i].draw(graphics, blockX, noteY);
			}
			blockX -= blockWidth;
		}
		graphics.setClip(0, 0, screenW, screenH);
		final int carY = top + laneAt(trackHeight);
		if (holdState == 2) {
			holdSprites[2].draw(graphics, carX, carY);
		}
		carSprite.draw(graphics, carX, carY);
	}
	/**
	 * The block the car is judged on: the next one once the phase passes half of the timing
	 * window. The window is laneHeight * 800 / blockWidth = 400 since blockWidth is twice
	 * laneHeight, so position 1250 (block 1, phase 450 past 200) counts as block 2.
	 */
	private static int currentBlock() {
		int block = trackPosition / 800;
		final int half = laneHeight * 800 / blockWidth >> 1;
		if (trackPosition % 800 > half) {
			block++;
		}
		return Math.min(block, 60);
	}
	/**
	 * Grades a press by phase within the block: 0 perfect, 1 good, 2 bad, 3 miss, with a 400-unit
	 * window around each block edge. Below phase 200 the grade is 3 * phase / 200, so 50 gives 0
	 * and 150 gives 2; from phase 200 to 600 it is a miss.
	 */
	private static int timingAt() {
		final int window = laneHeight * 800 / blockWidth;
		final int phase = trackPosition % 800;
		final int half = window >> 1;
		if (phase >= half) {
			if (phase > 800 - half) {
				// Mirrored for the approach to the next block edge: the grade falls to 0 (perfect) at the edge.
				return 3 * (half - (phase - (800 - half))) / half;
			}
			return timingMiss;
		}
		return 3 * phase / half;
	}
	/**
	 * Records a miss: the score drops by the penalty but not below zero, any hold ends and the
	 * combo resets.
	 */
	private static final void applyPenalty(final int points) {
		lastTiming = timingMiss;
		lastPoints = points;
		trackScore = Math.max(trackScore + lastPoints, 0);
		holdState = 0;
		comboLevel = 0;
	}
	/**
	 * Resolves one press: it hits when the timing is inside the window, the car's rounded lane
	 * matches the block's lane and the block has a note. A miss outside a hold plays the miss
	 * animation and costs 250; while holding a miss is ignored.
	 */
	private static final void pressNote() {
		boolean hit = false;
		final int block = currentBlock();
		final int timing = timingAt();
		if (timing != timingMiss) {
			final int lane = laneAt(5);
			if (lane == noteLanes[block] && noteFlags[block] != 0) {
				hit = true;
				// A hit on a held group's first block starts a hold from the current position.
				if (noteGroups[block] != 0 && holdState != 2) {
					holdStart = trackPosition;
					holdState = 2;
					holdGroup = noteGroups[block];
				}
				laneColors[lane] = 15834256;
				laneFlash[lane] = 400;
			}
		}
		// A hit scores 100 for good, 250 for perfect (raising the combo up to 3) or -150 for bad,
		// which also resets the combo and cancels a hold. While holding, the immediate points are
		// 0 because updateTrack values the hold by time, and only positive points are added.
		if (!hit) {
			if (holdState != 2) {
				carSprite.play(1, false, false);
				applyPenalty(-250);
				return;
			}
		} else {
			int anim = 1;
			if (timing == timingGood) {
				anim = 2;
			} else if (timing == timingPerfect) {
				anim = 3;
			}
			if (hitNote(block, anim)) {
				lastTiming = timing;
				lastPoints = 100;
				carSprite.play(2, false, false);
				if (timing == timingBad) {
					lastPoints = -150;
					carSprite.play(1, false, false);
					comboLevel = 0;
					if (holdState == 2) {
						clearGroup(0, holdGroup);
						holdState = 0;
					}
				} else if (timing == timingPerfect) {
					lastPoints = 250;
					if (comboLevel < 3) {
						comboLevel++;
					}
				}
				if (holdState == 2) {
					lastPoints = 0;
				}
				trackScore += Math.max(lastPoints, 0);
			}
		}
	}
	/**
	 * Chooses the result text by score: 197 when score / 10 is 0, 198 below 5000, 199 below 8000
	 * and 200 otherwise; messageArgs[0] is the score divided by 10, as shown during play.
	 */
	private static final void finishTrack() {
		messageId = 200;
		messageArgs[0] = trackScore / 10;
		if (messageArgs[0] == 0) {
			messageId = 197;
			return;
		}
		if (trackScore < 5000) {
			messageId = 198;
			return;
		}
		if (trackScore < 8000) {
			messageId = 199;
		}
	}
	/**
	 * Draws the 17-pixel header and the line under it: balance on the left, clamped to 0..999999
	 * and shown divided by 10, score right-aligned on the right, and in the middle the health bar
	 * with an arrow.
	 */
	private static final void paintHud(final Graphics graphics) {
		final int screenW = Platform.getWidth();
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenW, 17);
		graphics.setColor(6776679);
		graphics.fillRect(0, 17, screenW, 1);
		final int cash = Math.max(0, Math.min(units[activeUnit].getBalance(), 999999)) / 10;
		final int barW = healthBarSprites[0].getWidth() + healthBarSprites[1].getWidth();
		labelIcons[0].draw(graphics, 3, 9);
		drawNumber(graphics, 5 + labelIcons[0].getWidth(), 9, cash);
		final int score = units[activeUnit].getScore();
		final int scoreX = screenW - 3 - 0 - drawNumber(null, 0, 0, score);
		drawNumber(graphics, scoreX, 9, score);
		labelIcons[1].draw(graphics, scoreX - 2 - labelIcons[1].getWidth(), 9);
		final int barX = (screenW - barW >> 1) + 0 + 4 + 0;
		final int maxFrame = healthBarSprites[0].getFrameCount() - 1;
		healthBarSprites[0].setFrame(units[activeUnit].getHealth() * maxFrame / ProceduralSim.getMaxHealth());
		healthBarSprites[0].draw(graphics, barX, 9);
		final int arrowX = barX + healthBarSprites[0].getWidth();
		// lastIncome is 256 times a health value; the arrow shows the way health is changing.
		if (units[activeUnit].lastIncome >> 8 < units[activeUnit].getHealth()) {
			healthBarSprites[1].draw(graphics, arrowX, 9);
		} else if (units[activeUnit].lastIncome >> 8 > units[activeUnit].getHealth()) {
			healthBarSprites[2].draw(graphics, arrowX, 9);
		}
		hudDirty = false;
	}
	/**
	 * Draws a value of 0 or more digit by digit and returns its width; with null graphics it only
	 * measures. The divisor starts at the highest power of ten not above the value, so 507 uses
	 * 100, 10 and 1 and 0 still draws one digit; each advance is read from the digit's frame data.
	 */
	private static final int drawNumber(final Graphics graphics, int x, final int y, int value) {
		final int startX = x;
		int divisor = 1;
		while (divisor * 10 <= value) {
			divisor *= 10;
		}
		while (divisor != 0) {
			final int digit = value / divisor;
			value -= digit * divisor;
			digitSprite.setFrame(digit);
			if (graphics != null) {
				digitSprite.draw(graphics, x, y);
			}
			x += digitSprite.getData()[digitSprite.frameOffset + 4];
			divisor /= 10;
		}
		return x - startX;
	}
	/**
	 * Redraws the play area into the buffer: during a transition small screens get a flat fill and
	 * larger ones use a zero camera offset; then the per-unit ground colour, the diamonds under
	 * the turret grid, the map sprite, every turret cell and the decorations.
	 */
	private static final void paintScene(final Graphics graphics) {
		if (transitionTime > 0) {
			if (144 >= Platform.getWidth() && 160 >= Platform.getHeight() - 18) {
				graphics.setClip(0, 0, 144, 178);
				graphics.setColor(2500134);
				graphics.fillRect(0, 0, 144, 178);
			} else {
				cameraY = 0;
				cameraX = 0;
			}
		}
		if (activeUnit == 2) {
			graphics.setColor(140337);
		} else if (activeUnit == 1) {
			graphics.setColor(1059617);
		} else {
			graphics.setColor(4005411);
		}
		graphics.fillRect(cameraX, cameraY, 144, 160);
		final int turret = units[activeUnit].getEquipped(6, 0);
		if (turret != -1) {
			final int centerX = Resources.pointX(slotIds[turret - 12]) + 6;
			final int centerY = Resources.pointY(slotIds[turret - 12]);
			int size = 7;
			if (turret == 13) {
				size = 9;
			} else if (turret == 14) {
				size = 11;
			} else if (turret == 15) {
				size = 13;
			}
			final int topX = centerX;
			final int bottomX = centerX;
			// Draws three concentric diamonds in shades 2, 1 and 0 of colorTable[activeUnit]; each
			// pass shrinks by 5 px vertically and 12 px sideways. The ring count comes from the
			// length of colorTable (3 units), not from a row (4 shades), so shade 3 is unused.
			int topY = centerY - 5 * colorTable.length;
			int leftX = centerX - 6 * size - 12 * colorTable.length;
			final int leftY = centerY + 3 * size;
			final int rightY = leftY;
			int rightX = centerX + 6 * size + 12 * colorTable.length;
			int bottomY = centerY + 6 * size + 5 * colorTable.length;
			int l = colorTable.length;
			while (--l >= 0) {
				graphics.setColor(colorTable[activeUnit][l]);
				Resources.fillTriangle(graphics, topX, topY, leftX, leftY, bottomX, bottomY);
				Resources.fillTriangle(graphics, topX, topY, bottomX, bottomY, rightX, rightY);
				topY += 5;
				leftX += 12;
				rightX -= 12;
				bottomY -= 5;
			}
		}
		mapSprite.draw(graphics, cameraX, cameraY);
		paintTurrets(graphics);
		paintDecor(graphics);
	}
	/**
	 * Fills 4-pixel bands, stepping each channel in fixed point: red stays in bits 16 to 23 while
	 * green and blue are shifted up by 8 and 16, so all three carry 16 fraction bits. Steps are
	 * per band (* 4 / height); a height of 0 or less draws nothing, and the last band can reach up
	 * to 3 pixels past the bottom.
	 */
	private static final void fillGradient(final int x, int y, final int width, final int height, final int startColor, final int endColor, final Graphics graphics) {
		if (height > 0) {
			int red = startColor & 0xff0000;
			final int redStep = ((endColor & 0xff0000) - red) * 4 / height;
			int green = (startColor & 0xff00) << 8;
			final int greenStep = (((endColor & 0xff00) << 8) - green) * 4 / height;
			int blue = (startColor & 0xff) << 16;
			final int blueStep = (((endColor & 0xff) << 16) - blue) * 4 / height;
			final int end = height + y;
			for (; y < end; y += 4) {
				graphics.setColor(red & 0xff0000 | green >> 8 & 0xff00 | blue >> 16);
				graphics.fillRect(x, y, width, 4);
				red += redStep;
				green += greenStep;
				blue += blueStep;
			}
		}
	}
	/**
	 * A gradient under a repeated tile, filling the screen; used behind the loading bar and the
	 * minigame.
	 */
	public static final void paintBackground(final Graphics graphics) {
		fillGradient(0, 0, Platform.getWidth(), Platform.getHeight(), 13439245, 10162709, graphics);
		tileImage(graphics, backgroundTile, 0, 0, Platform.getWidth(), Platform.getHeight());
	}
	/**
	 * Rebuilds the softkey commands for the state. keyPressed treats commands 5, 7 and 13 as back,
	 * 0, 1, 2 and 17 as confirm (0 and 17 act as fire in state 1 outside awaitingInput), 18 to 20
	 * as buy in lists, and 9 as the pause menu.
	 */
	private static void updateCommands() {
		Platform.removeCommands();
		switch (state) {
			case 1:
				if (awaitingInput) {
					if (transitionTime <= 0) {
						Platform.addCommand(17, 0);
					}
					Platform.addCommand(9, 0);
					return;
				}
				Platform.addCommand(0, 0);
				Platform.addCommand(5, 0);
				return;
			case 2:
			case 3:
			case 4:
			case 5:
				if (state != 3 && state != 4) {
					if (state == 5) {
						Platform.addCommand(19, 0);
					} else {
						Platform.addCommand(20, 0);
					}
				} else {
					Platform.addCommand(18, 0);
				}
				Platform.addCommand(5, 0);
				return;
			case 7:
				// Overview softkeys: the intro stages and subStates 2, 4 and 6 offer command 1;
				// subState 5 offers 2 and 7; subStates 0, 1 and 3 offer only 13; with no subState
				// both 17 and 13.
				if (stage != 0 && stage != 1) {
					if (subState != -1) {
						if (subState == 5) {
							Platform.addCommand(2, 0);
							Platform.addCommand(7, 0);
							return;
						}
						if (subState != 4 && subState != 2 && subState != 6) {
							Platform.addCommand(13, 0);
							return;
						}
						Platform.addCommand(1, 0);
						return;
					}
					Platform.addCommand(17, 0);
					Platform.addCommand(13, 0);
					break;
				}
				Platform.addCommand(1, 0);
				return;
			case 8:
				if (!needsNewMission && !hintsQuestionOpen) {
					Platform.addCommand(1, 0);
					return;
				}
				Platform.addCommand(2, 0);
				Platform.addCommand(7, 0);
				return;
			case 10:
				switch (controlState) {
					case 0:
						Platform.addCommand(5, 0);
						// falls through
					case 2:
						Platform.addCommand(1, 0);
						break;
					case 1:
						Platform.addCommand(9, 0);
						return;
					default:
						break;
				}
				return;
			case 12:
				Platform.addCommand(5, 0);
				return;
			default:
				break;
		}
	}
	/**
	 * The item the build list offers for a row: item 3 becomes 4 or 5 for units 1 and 2; for rows
	 * 6, 16, 12 and 0 with an item of that category equipped, the item after it, capped at the top
	 * of the line (8, 19, 15, 2). Anything else is returned as is; with 17 equipped, row 16 offers
	 * 18.
	 */
	private static final int nextUpgrade(final int item) {
		int equipped = units[activeUnit].getEquipped(ProceduralSim.getItemInfo(item, 1), 0);
		if (item == 3) {
			if (activeUnit == 1) {
				return 4;
			}
			if (activeUnit == 2) {
				return 5;
			}
		} else if (equipped != -1) {
			equipped++;
			if (item == 6) {
				return Math.min(equipped, 8);
			}
			if (item == 16) {
				return Math.min(equipped, 19);
			}
			if (item == 12) {
				return Math.min(equipped, 15);
			}
			if (item == 0) {
				return Math.min(equipped, 2);
			}
		}
		return item;
	}
	/**
	 * Opens a shop overlay for the given state and fills targetTable, rowTextIds and rowValues.
	 * Only the Build list (shopState 2) gets each item's next upgrade, in a fresh table; the shared
	 * rows of the other lists are written back unchanged.
	 */
	private static final void openShop(final int shopState) {
		DCRock.resetGameState();
		hintShown = false;
		menuTitleId = 98;
		targetTable = missionTable[activeUnit];
		if (shopState == 3) {
			menuTitleId = 102;
			targetTable = staffRows;
		} else if (shopState == 2) {
			menuTitleId = 100;
			targetTable = new int[encounterIds.length][1];
			int l = targetTable.length;
			while (--l >= 0) {
				targetTable[l] = new int[] {
						encounterIds[l]
				};
			}
		} else if (shopState == 5) {
			menuTitleId = 103;
			targetTable = extrasRows;
		} else if (shopState == 4) {
			menuTitleId = 101;
			targetTable = musicRows;
		}
		// Opening a tab clears its new-item flag, and goals at progress 2 move to 3.
		unlockFlags[selectedTab] = false;
		int l = progressFlags[missionIndex].length;
		while (--l >= 0) {
			if (progressFlags[missionIndex][l] == 2) {
				progressFlags[missionIndex][l] = 3;
			}
		}
		rowTextIds = new int[targetTable.length];
		rowValues = new int[rowTextIds.length];
		l = rowValues.length;
		while (--l >= 0) {
			int item = targetTable[l][0];
			// The goals list (shopState 12, tab 5) shows each goal's points threshold instead of
			// a price.
			if (shopState == 12) {
				item = missionTable[activeUnit][l][0];
				rowValues[l] = missionTable[activeUnit][l][2];
			} else {
				if (shopState == 2) {
					// Row 126 stands for the next mission unit: priced 30000, or shown as 127 for
					// 45000 once missionIndex is at least 1.
					if (item == 126) {
						rowValues[l] = 30000;
						if (missionIndex >= 1) {
							item = 127;
							rowValues[l] = 45000;
						}
					} else {
						item = nextUpgrade(item);
						rowValues[l] = ProceduralSim.getItemInfo(item, 0);
					}
				} else {
					rowValues[l] = ProceduralSim.getItemInfo(item, 0);
				}
				// Prices are kept as one tenth, the same scale as the balance in the header.
				rowValues[l] /= 10;
				targetTable[l][0] = item;
				// A reached goal (1) whose item appears in this list moves to 2.
				int k = progressFlags[missionIndex].length;
				while (--k >= 0) {
					if (progressFlags[missionIndex][k] == 1 && targetTable[l][0] == missionTable[missionIndex][k][0]) {
						progressFlags[missionIndex][k] = 2;
					}
				}
			}
			rowTextIds[l] = itemNameId(item);
		}
		state = shopState;
		overlayTimer = 1;
		cursor = 0;
		scrollX = 0;
		rebuildShop();
		repaintNeeded = true;
		// Reseeds the shared random generator from the clock.
		ProceduralSim.setSeed((int) System.currentTimeMillis());
	}
	private static void rebuildShop() {
		if (rowTextIds != null) {
			buildMenu(menuTitleId, rowTextIds, rowValues);
		}
	}
	/**
	 * Spends 20 action points, or nothing with the cheat, to fire tab 3: deploys item 38, plays
	 * the control animation with 8 repeats (restarting it unless already in its first two phases)
	 * and forces triggerBoost. The scene then returns to awaitingInput mode.
	 */
	private static final void useSpecial() {
		if (cheatUnlocked || units[activeUnit].spendPoints(20)) {
			unlockFlags[3] = false;
			if (!cheatUnlocked) {
				units[activeUnit].deployUnit(38);
			}
			repeatCount = 8;
			if (controlAnim != 1 && controlAnim != 0) {
				controlAnim = 0;
				controlSprites[0].setFrame(0);
			}
			triggerBoost(true);
			awaitingInput = true;
		}
	}
	/**
	 * True when the unit holds the offered item of every build row except 23 and 126; nextUpgrade
	 * caps at the top item, so this means the top of each upgrade line.
	 */
	private static boolean ownsAllItems() {
		int l = encounterIds.length;
		while (--l >= 0) {
			if (encounterIds[l] != 23 && encounterIds[l] != 126 && !units[activeUnit].hasItem(nextUpgrade(encounterIds[l]))) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Releasing number keys 4 or 6 (codes 52, 54) or 2 or 8 (50, 56) stops steering on that axis;
	 * in the minigame any release ends a hold, banking its points and clearing the rest of its
	 * group. The release is then passed to an open dialog menu.
	 */
	public static final void keyReleased(final int keyCode, final int command) {
		if (state == 1 && awaitingInput) {
			if (keyCode != 52 && keyCode != 54) {
				if (keyCode == 50 || keyCode == 56) {
					steerY = 0;
				}
			} else {
				steerX = 0;
			}
		} else if (state == 10) {
			if (holdState == 2) {
				commitHold();
				clearGroup(0, holdGroup);
			}
			holdState = 0;
		}
		if (menu != null) {
			menu.keyEvent(command, 1);
		}
	}
	/**
	 * Handles a key or command event. Any event resets idleTime and input is ignored while an
	 * action is queued. eventType 0 is tested for key presses and 3 for softkey commands, and key
	 * code 53 (number key 5) acts as fire.
	 */
	public static final void keyPressed(final int keyCode, final int eventType, final int command) {
		idleTime = 0;
		if (pendingAction != 0) {
			return;
		}
		// Fire on a half-open overlay snaps it fully open; on an open dialog the event goes to the
		// menu and fire also queues a confirm.
		boolean fire = eventType == 0 && keyCode == 53;
		if (overlayTimer != 0) {
			if (overlayTimer == 500) {
				if (menu != null) {
					menu.keyEvent(command, eventType);
					if (fire) {
						pendingAction = 1;
						return;
					}
				}
			} else if (fire && overlayTimer < 500) {
				overlayTimer = 500;
				return;
			}
		}
		// Softkey commands are handled only when the overlay is closed or fully open.
		if (eventType == 3 && (overlayTimer == 0 || overlayTimer == 500)) {
			if (command != 5 && command != 7 && command != 13) {
				if (command != 0 && command != 2 && command != 1 && command != 17) {
					if (command == 9) {
						openPauseMenu();
					}
				} else if (state == 1 && !awaitingInput) {
					fire = true;
				} else {
					pendingAction = 1;
				}
			} else {
				pendingAction = 2;
			}
		}
		switch (state) {
			case 1:
				if (transitionTime <= 0) {
					if (awaitingInput) {
						if (eventType == 0) {
							if (keyCode == 52) {
								steerX = -1;
							} else if (keyCode == 54) {
								steerX = 1;
							} else if (keyCode == 50) {
								steerY = -1;
							} else if (keyCode == 56) {
								steerY = 1;
							}
						}
						// In awaitingInput mode commands are matched against cheatCode one at a
						// time and a wrong one restarts the match; completing it turns the cheat
						// on and shows a dialog. After that every command goes to the unit's
						// applyCommand.
						if (!cheatUnlocked) {
							if (command == cheatCode[cheatIndex]) {
								cheatIndex++;
								if (cheatIndex == cheatCode.length) {
									cheatUnlocked = true;
									messageId = 191;
									showDialog();
									state = 8;
									updateCommands();
									return;
								}
							} else {
								cheatIndex = 0;
							}
						} else {
							units[activeUnit].applyCommand(command, activeUnit);
						}
						if (fire) {
							pendingAction = 1;
							return;
						}
						break;
					}
					// Outside awaitingInput mode, 4 and 6 step the selected tab through 0 to 7
					// (adding 7 is one step left), remembering the previous tab and restarting the
					// slide.
					if (eventType == 0 && (keyCode == 52 || keyCode == 54)) {
						previousTab = selectedTab;
						distance = 0;
						if (keyCode != 52) {
							selectedTab++;
						} else {
							selectedTab += 7;
						}
						selectedTab %= 8;
					}
					// Fire acts on an open tab; tab 3 passes even when locked so handleConfirm can
					// show its locked message.
					if (fire && (!isLocked(selectedTab) || selectedTab == 3)) {
						pendingAction = 1;
						return;
					}
				}
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				// List navigation wraps, up adding length - 1 modulo the length. Buying needs fire
				// or a buy command, canBuy, and then an item not yet held and unlocked, or for
				// mission-unit rows a cityUnlock above missionIndex.
				if (overlayTimer == 500) {
					if (eventType == 0) {
						if (keyCode == 50) {
							scrollX = 0;
							cursor += menuLines.length - 1;
						} else if (keyCode == 56) {
							scrollX = 0;
							cursor++;
						}
						cursor %= menuLines.length;
					}
					if (!fire && (eventType != 3 || command != 20 && command != 18 && command != 19)) {
						break;
					}
					final int item = targetTable[cursor][0];
					boolean buy = false;
					if (units[activeUnit].canBuy(item)) {
						if (item != 126 && item != 127) {
							buy = !units[activeUnit].hasItem(item) && ProceduralSim.isUnlocked(item);
						} else {
							buy = missionIndex < cityUnlock;
						}
					}
					if (buy) {
						pendingAction = 1;
						return;
					}
				}
				break;
			case 7:
				// In the overview, 4 and 6 cycle the highlighted unit (4 goes 0, 1, 2, 0 and 6 the
				// other way) and restart the stat text slide; both are ignored during an
				// encounter.
				if (eventType == 0 && !attackMode && !defenseMode) {
					if (keyCode != 52) {
						if (keyCode == 54) {
							menuTimer = 300;
							if (activeUnit == 0) {
								activeUnit = 2;
							} else if (activeUnit == 1) {
								activeUnit = 0;
							} else {
								activeUnit = 1;
							}
							tabSprites[1].play(1, false, false);
						}
					} else {
						menuTimer = 300;
						if (activeUnit == 0) {
							activeUnit = 1;
						} else if (activeUnit == 1) {
							activeUnit = 2;
						} else {
							activeUnit = 0;
						}
						tabSprites[0].play(1, false, false);
					}
					if (fire) {
						pendingAction = 1;
						return;
					}
				}
				break;
			case 10:
				// A press of 5 during play sets holdState 1 for updateTrack to resolve; any other
				// key clears it.
				if (eventType == 0) {
					switch (controlState) {
						case 1:
							holdState = 0;
							if (trackState == 2 && keyCode == 53) {
								holdState = 1;
							}
							break;
						default:
							break;
					}
				}
				break;
			// The goals list only scrolls; it has no buy action.
			case 12:
				if (eventType == 0) {
					if (keyCode == 50) {
						cursor += menuLines.length - 1;
					} else if (keyCode == 56) {
						cursor++;
					}
					cursor %= menuLines.length;
					return;
				}
				break;
			default:
				break;
		}
	}
	private static final void updateScroll(final int deltaMs) {
		scroller.update(deltaMs);
	}
	/**
	 * Shares sprite data by id in a 531-entry cache filled from the top index down: the scan stops
	 * at the first empty entry, loading into it, or at the same id. Filled entries sit above every
	 * empty one, so reaching an empty entry means the id is not cached; releaseAssets drops the
	 * whole cache and spriteIds is only read for filled entries.
	 */
	private static final short[] loadCachedData(final int id) {
		if (spriteCache == null) {
			spriteCache = new short[531][];
		}
		int i = 531;
		while (--i >= 0) {
			if (spriteCache[i] == null) {
				spriteCache[i] = Resources.loadData(id);
				spriteIds[i] = id;
				break;
			}
			if (id == spriteIds[i]) {
				break;
			}
		}
		return spriteCache[i];
	}
	/**
	 * A single-part sprite over cached data, created with the looping flag true.
	 */
	private static final Resources loadAnimSprite(final int id) {
		return new Resources(new short[][] {
				loadCachedData(id)
		}, true);
	}
	private static Resources loadStaticSprite(final int id) {
		return new Resources(new short[][] {
				loadCachedData(id)
		}, false);
	}
	/**
	 * Unlike the cached loaders, createAnimation reads each part fresh through Resources.loadData,
	 * bypassing the cache.
	 */
	public static final Resources createSprite(final int id, final boolean looping) {
		return createAnimation(new int[] {
				id
		}, looping);
	}
	private static final Resources createAnimation(final int[] ids, final boolean looping) {
		final short[][] data = new short[ids.length][];
		for (int i = 0; i < ids.length; i++) {
			data[i] = Resources.loadData(ids[i]);
		}
		return new Resources(data, looping);
	}
	private static final Resources createCachedAnimation(final int[] ids, final boolean looping) {
		final short[][] data = new short[ids.length][];
		for (int i = 0; i < ids.length; i++) {
			data[i] = loadCachedData(ids[i]);
		}
		return new Resources(data, looping);
	}
	/**
	 * Frees the overview sprites; called before reloading them and at the first step of scene
	 * loading.
	 */
	public static final void releaseMapSprites() {
		releaseSprite(targetIcon);
		releaseSprites(tabSprites);
		releaseSprites(labelSprites);
	}
	/**
	 * labelSprites layout: 0 and 1 are drawn by paintOverviewBackground, 2 in attack mode, then
	 * four per unit from 3 as paint reads them; entry 5 is null.
	 */
	private static final void loadMapSprites() {
		releaseMapSprites();
		targetIcon = createAnimation(new int[] {
				65603, 65605, 65607
		}, true);
		tabSprites = new Resources[] {
				createAnimation(new int[] {
						65610, 65612
				}, true), createAnimation(new int[] {
						65614, 65615
				}, true)
		};
		labelSprites = new Resources[] {
				createSprite(65616, false), createSprite(65617, true), createSprite(65632, true), createSprite(65644, true), createSprite(65646, true), null,
				createSprite(65653, true), createSprite(65656, true), createSprite(65657, true), createSprite(65664, true), createSprite(65666, true), createSprite(65667, true),
				createSprite(65668, true), createSprite(65672, true), createSprite(65673, true)
		};
	}
	/**
	 * Loads what every state uses: background tile, overlay scroller, header icons, digits and the
	 * four edge arrows indexed by sideLeft, sideRight, sideTop and sideBottom, then builds text
	 * that depends on fonts. releaseAssets doesn't free these.
	 */
	private static final void loadHudSprites() {
		backgroundTile = Resources.loadImage(65556);
		scroller = loadAnimSprite(65558);
		labelIcons = new Resources[] {
				createSprite(65559, false), createSprite(65561, false), createSprite(65563, false)
		};
		digitSprite = createSprite(65564, false);
		edgeSprites = new Resources[] {
				loadStaticSprite(65575), loadStaticSprite(65577), loadStaticSprite(65578), loadStaticSprite(65580)
		};
		buildStatLines();
		updateTimeLabel(true);
	}
	/**
	 * Creates the off-screen buffer at least 144 by 160, the play area, calling System.gc() before
	 * the allocation.
	 */
	private static final void ensureBuffer() {
		if (buffer == null) {
			System.gc();
			buffer = Image.createImage(Math.max(144, Platform.getWidth()), Math.max(160, Platform.getHeight()));
		}
	}
	private static final void releaseBuffer() {
		buffer = null;
	}
	/**
	 * Rewraps the play time text only when the whole-minute count changes or force is set.
	 */
	private static final void updateTimeLabel(final boolean force) {
		final int minutes = playTime / 60000;
		if (lastMinutes != minutes || force) {
			lastMinutes = minutes;
			timeLines = Menu.wrapText(Platform.format(Platform.getString(232), new String[] {
				Integer.toString(minutes)
			}), DCRock.textStyles[0], Platform.getWidth());
			Platform.cleanup();
		}
	}
	/**
	 * One wrapped text per unit, indexed by unit in the overview.
	 */
	private static final void buildStatLines() {
		final int width = Platform.getWidth() - 8;
		statLines = new String[][] {
				Menu.wrapText(Platform.getString(192), DCRock.textStyles[0], width), Menu.wrapText(Platform.getString(193), DCRock.textStyles[0], width),
				Menu.wrapText(Platform.getString(194), DCRock.textStyles[0], width)
		};
	}
	public static final void releaseSprite(final Resources sprite) {
		if (sprite != null) {
			sprite.release();
		}
	}
	private static final void releaseSprites(final Resources[] sprites) {
		if (sprites != null) {
			int l = sprites.length;
			while (--l >= 0) {
				releaseSprite(sprites[l]);
			}
		}
	}
	/**
	 * Drops the scene and minigame sprites, images and the sprite data cache; the HUD sprites,
	 * overview sprites, hint images and buffer are left alone. turretImages keeps its outer array
	 * and clears each unit's entry.
	 */
	public static final void releaseAssets() {
		if (slotIcons != null) {
			int l = slotIcons.length;
			while (--l >= 0) {
				releaseSprites(slotIcons[l]);
			}
		}
		releaseSprites(panelSprites);
		releaseSprites(secondarySprites);
		releaseSprite(iconA);
		releaseSprite(iconB);
		releaseSprites(controlSprites);
		releaseSprites(headSprites);
		releaseSprites(weaponSprites);
		releaseSprite(swarmSprite);
		releaseSprite(mapSprite);
		releaseSprite(warnIcon);
		releaseSprites(armorSprites);
		releaseSprites(headSpritesAlt);
		releaseSprites(turretSprites);
		releaseSprites(decorSprites);
		releaseSprites(footerSprites);
		releaseSprite(hubSprite);
		releaseSprite(flagIcon);
		releaseSprite(overlaySprite);
		releaseSprites(slotSprites);
		releaseSprite(alarmSprite);
		releaseSprite(dropSprite);
		releaseSprites(statusSprites);
		releaseSprites(slotSpritesAlt);
		releaseSprite(crateSprite);
		releaseSprites(unitSprites);
		releaseSprite(smokeA);
		releaseSprite(smokeB);
		releaseSprite(warningMarker);
		releaseSprite(healthFx);
		releaseSprite(ammoFx);
		releaseSprite(speedFx);
		releaseSprite(shieldFx);
		releaseSprites(iconSprites);
		releaseSprite(starField);
		releaseSprites(healthBarSprites);
		releaseSprites(rankSprites);
		backdrop = null;
		sideImages = null;
		turretImages[0] = null;
		turretImages[1] = null;
		turretImages[2] = null;
		ringImages = null;
		noteTailImage = null;
		releaseSprite(waveSprite);
		releaseSprites(noteSprites);
		releaseSprites(holdSprites);
		releaseSprite(carSprite);
		spriteCache = null;
	}
	private static final void loadSceneSprites() {
		iconA = loadAnimSprite(65674);
		iconB = loadAnimSprite(131073);
		warnIcon = loadAnimSprite(131074);
		controlSprites = new Resources[] {
				loadStaticSprite(131077), loadStaticSprite(131081), loadStaticSprite(131084), loadStaticSprite(131089)
		};
		flagIcon = loadAnimSprite(131090);
		swarmSprite = loadAnimSprite(131096);
		smokeA = loadAnimSprite(131102);
		smokeB = loadAnimSprite(131109);
		warningMarker = loadAnimSprite(131112);
		panelSprites = new Resources[] {
				loadAnimSprite(131114), loadAnimSprite(131115), loadAnimSprite(131116)
		};
		starField = loadAnimSprite(131121);
		healthFx = loadAnimSprite(131124);
		healthFx.moveToPoint(31);
		ammoFx = loadAnimSprite(131129);
		ammoFx.moveToPoint(23);
		speedFx = loadAnimSprite(131132);
		speedFx.moveToPoint(31);
		shieldFx = loadAnimSprite(131135);
		shieldFx.moveToPoint(31);
		iconSprites = new Resources[] {
				loadStaticSprite(131138), loadStaticSprite(131140), loadStaticSprite(131141)
		};
		sideImages = new Image[] {
				Resources.loadImage(131143), Resources.loadImage(131145)
		};
		crateSprite = loadAnimSprite(131157);
		// Three separate instances of the same sprite, so each owned item's sprite can animate on
		// its own.
		unitSprites = new Resources[] {
				loadStaticSprite(131160), loadStaticSprite(131160), loadStaticSprite(131160)
		};
		rankSprites = new Resources[8];
		for (int i = 0; i < 8; i++) {
			rankSprites[i] = loadAnimSprite(labelRows[i][0]);
		}
		footerSprites = new Resources[] {
				loadAnimSprite(131185), loadAnimSprite(131187), loadAnimSprite(131189), loadAnimSprite(131192)
		};
		// Per-unit hub, map, turret and decor sprites. decorSprites has 3, 4 or 5 entries,
		// matching the indices paintDecor uses.
		if (activeUnit == 2) {
			hubSprite = loadAnimSprite(131229);
			mapSprite = loadStaticSprite(131240);
			turretSprites = new Resources[] {
					loadAnimSprite(131241), loadAnimSprite(131242), loadAnimSprite(131243), loadAnimSprite(131244)
			};
			decorSprites = new Resources[] {
					loadStaticSprite(131245), loadStaticSprite(131247), loadStaticSprite(131248)
			};
		} else if (activeUnit == 1) {
			hubSprite = loadAnimSprite(131215);
			mapSprite = loadStaticSprite(131220);
			turretSprites = new Resources[] {
					loadAnimSprite(131221), loadAnimSprite(131222), loadAnimSprite(131223), loadAnimSprite(131224)
			};
			decorSprites = new Resources[] {
					loadStaticSprite(131209), loadStaticSprite(131225), loadStaticSprite(131211), loadStaticSprite(131227)
			};
		} else {
			hubSprite = loadAnimSprite(131193);
			mapSprite = loadStaticSprite(131200);
			turretSprites = new Resources[] {
					loadAnimSprite(131201), loadAnimSprite(131202), loadAnimSprite(131203), loadAnimSprite(131204)
			};
			decorSprites = new Resources[] {
					loadStaticSprite(131205), loadStaticSprite(131207), loadStaticSprite(131209), loadStaticSprite(131211), loadStaticSprite(131213)
			};
		}
		secondarySprites = new Resources[] {
				loadAnimSprite(131250), loadAnimSprite(131250)
		};
		secondarySprites[1].setFrame(secondarySprites[1].getFrameCount() >> 1);
		headSprites = new Resources[] {
				loadAnimSprite(131253), loadAnimSprite(131258), loadAnimSprite(131261)
		};
		headSpritesAlt = new Resources[] {
				loadAnimSprite(131262), loadAnimSprite(131263), loadAnimSprite(131264)
		};
		weaponSprites = new Resources[] {
				loadAnimSprite(131266), loadAnimSprite(131272), loadAnimSprite(131274), loadAnimSprite(131275)
		};
		armorSprites = new Resources[] {
				loadAnimSprite(131276), loadAnimSprite(131277)
		};
		healthBarSprites = new Resources[] {
				loadStaticSprite(131278), loadStaticSprite(131283), loadStaticSprite(131285)
		};
	}
	/**
	 * Four tile images for the active unit, one per shade 0 to 3 that frameCur holds.
	 */
	private static final void loadTurretImages() {
		if (activeUnit == 2) {
			turretImages[2] = new Image[] {
					Resources.loadImage(131394), Resources.loadImage(131396), Resources.loadImage(131398), Resources.loadImage(131400)
			};
			return;
		}
		if (activeUnit == 1) {
			turretImages[1] = new Image[] {
					Resources.loadImage(131402), Resources.loadImage(131404), Resources.loadImage(131406), Resources.loadImage(131408)
			};
			return;
		}
		turretImages[0] = new Image[] {
				Resources.loadImage(131410), Resources.loadImage(131412), Resources.loadImage(131414), Resources.loadImage(131416)
		};
	}
	/**
	 * Builds five white glow images as PNGs with alpha, sized (2 + ring) * 3: 6, 9, 12, 15 and 18
	 * pixels. Alpha combines an X-shaped term strongest where |x| equals |y| (absent for ring 0)
	 * and a centre term falling with distance, both scaled by a radial falloff.
	 */
	private static final void buildRings() {
		ringImages = new Image[5];
		int count = 0;
		for (int ring = 0; ring < 5; ring++) {
			final int size = (2 + ring) * 12 >> 2;
			final byte[] pixels = new byte[size * size << 2];
			int index = 0;
			for (int y = -(size >> 1); y < size >> 1; y++) {
				for (int x = -size >> 1; x < size >> 1; x++) {
					final int sx = (5 - ring) * x >> 1;
					final int sy = (5 - ring) * y >> 1;
					int spread = Math.abs(sx * sx - sy * sy) / (ring * 2 + 1);
					spread++;
					final int glow = (ring << 8) / (spread * (ring + 1)) + (64 + ring * 192) / (x * x + y * y + 1);
					final int radius = size >> 1;
					int falloff = (x * x + y * y << 8) / (radius * radius);
					if (falloff < 0) {
						falloff = 0;
					}
					final int alpha = Math.max(Math.min(glow * (256 - falloff) >> 8, 255), 0);
					pixels[index++] = -1;
					pixels[index++] = -1;
					pixels[index++] = -1;
					// Alpha below 40 is left at 0, fully clear.
					if (alpha >= 40) {
						pixels[index] = (byte) alpha;
					}
					index++;
				}
			}
			final byte[] png = Resources.encodePng(null, pixels, size, size, 255, 0, 0, 1);
			ringImages[count++] = Image.createImage(png, 0, png.length);
		}
	}
	/**
	 * Usable slots from the item held, checked from 12 upward so the first held wins: 12 gives 4,
	 * 13 gives 6, 14 gives 8, 15 gives 10, none 3; 10 is the length of slotTypes.
	 */
	private static final int getSlotCapacity() {
		if (units[activeUnit].hasItem(12)) {
			return 4;
		}
		if (units[activeUnit].hasItem(13)) {
			return 6;
		}
		if (units[activeUnit].hasItem(14)) {
			return 8;
		}
		if (units[activeUnit].hasItem(15)) {
			return 10;
		}
		return 3;
	}
	/**
	 * Vertical offset for text cycling through its wrapped lines: each line holds 1.5 s then
	 * scrolls up over 0.5 s, and the last 0.5 s of the cycle scrolls back to the first line.
	 * Example: 3 lines of 10 pixels at scrollX 3750 give base -10 and -(1750 - 1500) * 10 / 500 =
	 * -5 more, so -15.
	 */
	private static final int scrollOffset(final int lines, final int lineH) {
		final int period = 2000 * lines;
		final int base = -lineH * (scrollX % period / 2000);
		final int offset;
		if (scrollX > period - 500) {
			offset = base + (scrollX - (period - 500)) * (-1 + period / 2000) * lineH / 500;
		} else {
			offset = base - Math.max(0, scrollX % 2000 - 1500) * lineH / 500;
		}
		return offset;
	}
	/**
	 * Interpolates the slot count linearly across the level band the unit's available count falls
	 * in, then caps it by capacity. For instance, if thresholds 1 and 2 were 100 and 200, a count
	 * of 150 would give 4 + 50 * 2 / 100 = 5; below threshold 0 the band runs from 0 with 1 to 3
	 * slots.
	 */
	private static final int computeSlots() {
		int low = 1;
		int high = 3;
		int from = 0;
		int to = ProceduralSim.levelThresholds[0];
		final int population = units[activeUnit].getAvailable();
		if (population > ProceduralSim.levelThresholds[3]) {
			low = 8;
			high = 10;
			from = ProceduralSim.levelThresholds[3];
			to = ProceduralSim.levelThresholds[4];
		} else if (population > ProceduralSim.levelThresholds[2]) {
			low = 6;
			high = 8;
			from = ProceduralSim.levelThresholds[2];
			to = ProceduralSim.levelThresholds[3];
		} else if (population > ProceduralSim.levelThresholds[1]) {
			low = 4;
			high = 6;
			from = ProceduralSim.levelThresholds[1];
			to = ProceduralSim.levelThresholds[2];
		} else if (population > ProceduralSim.levelThresholds[0]) {
			low = 3;
			high = 4;
			from = ProceduralSim.levelThresholds[0];
			to = ProceduralSim.levelThresholds[1];
		}
		return Math.min(low + (population - from) * (high - low) / (to - from), getSlotCapacity());
	}
	/**
	 * Opens a dialog for a numbered message, mostly in state 8; intro messages 1 and 2 stay in
	 * state 7. Tab hints (4, 5, 7 to 10 and 14) pick stage-dependent text and, unless tab 3 is
	 * selected, set hintShown so the next confirm opens that tab's list.
	 */
	private static final void queueMessage(final int message) {
		state = 8;
		switch (message) {
			case 1:
				messageId = 161;
				state = 7;
				break;
			case 2:
				messageId = 160;
				state = 7;
				break;
			case 3:
				messageId = 162;
				break;
			case 4:
			case 5:
			case 7:
			case 8:
			case 9:
			case 10:
			case 14:
				messageId = 178;
				if (message == 8) {
					messageId = 176;
				} else if (message == 9) {
					messageId = 177;
				} else if (message == 7) {
					messageId = 175;
				} else if (message == 4) {
					messageId = 173;
					if (stage <= 3) {
						messageId = 163;
					} else if (stage <= 4) {
						messageId = 167;
					} else if (stage <= 5) {
						messageId = 169;
					}
				} else if (message == 10) {
					messageId = 174;
					if (stage <= 6) {
						messageId = 171;
					}
				} else if (message == 5) {
					messageId = 179;
				}
				if (selectedTab != 3) {
					hintShown = true;
				}
				break;
			case 6:
				messageId = 181;
				break;
			case 11:
				messageId = 183;
				break;
			case 12:
				messageId = 187;
				if (units[targetUnit].hasItem(23)) {
					messageId = 188;
				}
				break;
			case 13:
				messageId = 185;
				if (units[targetUnit].hasItem(23)) {
					messageId = 186;
				}
				break;
			case 15:
				messageId = 164;
				break;
			case 16:
				messageId = 168;
				break;
			case 17:
				messageId = 170;
				break;
			case 18:
				messageId = 172;
				// The closing tutorial message quotes unit 0's first goal threshold.
				messageArgs[0] = missionTable[0][0][2];
				break;
			case 19:
				messageId = 233;
				break;
			default:
				break;
		}
		showDialog();
		updateCommands();
	}
	/**
	 * Turns the event from a unit's turn (code in pendingEvent[0], item in [1]) into a dialog.
	 * Codes 0, 2 and 14 look the item up in the table for its category, taking column 1, or 2 for
	 * code 14; categories 11 to 13 have a table only for code 0, and code 2 without an item shows
	 * nothing. Codes 8 and 9 announce an encounter per target unit, 10 starts a 3 s throw-out
	 * timer and 1 shows a hint when hints are on.
	 */
	private static final void handleMissionEvent() {
		int column = 1;
		messageId = -1;
		switch (pendingEvent[0]) {
			case 14:
				column = 2;
				// falls through
			case 2:
				if (pendingEvent[1] == -1) {
					break;
				}
				// falls through
			case 0: {
				int[][] table = null;
				switch (ProceduralSim.getItemInfo(pendingEvent[1], 1)) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						table = eventRows;
						break;
					case 11:
						if (pendingEvent[0] == 0) {
							table = musicRows;
						}
						break;
					case 12:
					case 13:
						if (pendingEvent[0] == 0) {
							table = staffRows;
						}
						break;
					default:
						break;
				}
				if (table != null) {
					int l = table.length;
					while (--l >= 0) {
						// There is no break on a match, so the last matching row wins.
						if (table[l][0] == pendingEvent[1]) {
							messageId = table[l][column];
						}
					}
				}
				break;
			}
			case 1:
				if (DCRock.hintsOn()) {
					messageId = 182;
				}
				break;
			case 8:
			case 9:
				messageId = 225;
				if (targetUnit == 1) {
					messageId = 226;
					break;
				}
				if (targetUnit == 2) {
					messageId = 227;
				}
				break;
			case 10:
				messageId = 184;
				throwOutTime = 3000;
				break;
			default:
				break;
		}
		if (messageId != -1) {
			showDialog();
			state = 8;
		}
	}
	/**
	 * Rebuilds an open dialog, re-wrapping its text.
	 */
	private static void refreshDialog() {
		if (menu != null) {
			showDialog();
		}
	}
	/**
	 * Builds a dialog Menu for messageId, with both messageArgs as format arguments. It starts the
	 * overlay opening (overlayTimer 1) and sets celebrate for goal, bonus, tutorial-end and
	 * new-mission messages.
	 */
	private static final void showDialog() {
		DCRock.resetGameState();
		final int screenW = Platform.getWidth();
		final int screenH = Platform.getHeight();
		// Box: 90% of the width, the height minus at least 18 pixels top and bottom, inset 3
		// pixels per side. A 176 by 208 screen with 16-pixel softkeys gives x 12, y 21, width 152
		// and height 166.
		dialogW = screenW * 9 / 10;
		dialogX = screenW - dialogW >> 1;
		dialogH = screenH - (Math.max(18, Platform.getSoftkeyHeight()) << 1);
		dialogY = screenH - dialogH >> 1;
		final int inset = 1 + Math.max(2, 2);
		dialogX += inset;
		dialogY += inset;
		final int margin = inset << 1;
		dialogW -= margin;
		dialogH -= margin;
		menu = new Menu();
		menu.add(2, 1, 0);
		final String[] args = {
				Integer.toString(messageArgs[0]), Integer.toString(messageArgs[1])
		};
		menu.add(0, 1, Platform.format(Platform.getString(messageId), args), null, 0);
		menu.setStyle(DCRock.textStyles[1]);
		menu.layout(dialogW, dialogH);
		overlayTimer = 1;
		Platform.cleanup();
		repaintNeeded = true;
		celebrate = false;
		if (pendingMission >= 0 || messageId == 219 || messageId == 220 || messageId == 221 || messageId == 172 || messageId == 189 || messageId == 190) {
			celebrate = true;
		}
		GameEngine.getInstance().requestRepaint();
	}
	/**
	 * Lays out a list overlay in the same box as showDialog, fits pageSize rows below the title
	 * and arrows, wraps each name leaving room for a five-digit price and stores prices as text.
	 */
	private static final void buildMenu(final int titleId, final int[] textIds, final int[] prices) {
		final int screenW = Platform.getWidth();
		final int screenH = Platform.getHeight();
		menuLines = new String[textIds.length][];
		menuValues = new String[prices.length];
		final int rowH = menuLineHeight + hintImages[5].getHeight();
		final int arrowsH = Menu.arrowSprites[0].getHeight() << 1;
		dialogH = screenH - (Math.max(18, Platform.getSoftkeyHeight()) << 1);
		dialogY = screenH - dialogH >> 1;
		dialogW = screenW * 9 / 10;
		dialogX = screenW - dialogW >> 1;
		final int inset = 1 + Math.max(2, 2);
		dialogX += inset;
		dialogY += inset;
		final int margin = inset << 1;
		dialogW -= margin;
		dialogH -= margin;
		// Example with the box above, lineHeight 12, two 8-pixel arrows and 20-pixel rows: (166 -
		// 12 - 10 - 16) / 20 = 6 rows per page.
		pageSize = (dialogH - lineHeight - 10 - arrowsH) / rowH;
		titleLines = Menu.wrapText(Platform.getString(titleId), DCRock.textStyles[0], dialogW - 2);
		final int textW = dialogW - 4 - maxDigitWidth * 5;
		for (int i = 0; i < menuLines.length; i++) {
			menuLines[i] = Menu.wrapText(Platform.getString(textIds[i]), DCRock.textStyles[1], textW);
			menuValues[i] = Integer.toString(prices[i]);
		}
		Platform.cleanup();
		repaintNeeded = true;
		celebrate = false;
		GameEngine.getInstance().requestRepaint();
	}
	/**
	 * Angle wraps to 0..255 with 256 a full turn; 64 is a quarter turn, so sine(a + 64) gives the
	 * cosine.
	 */
	private static final int sine(final int angle) {
		return sineTable[angle & 255];
	}
	/**
	 * Writes one unit, then actionPoints, the shared cashLevel and bonusGranted, in the order
	 * loadUnits reads them, to record c1, c2 or c3 by index. A write error is swallowed and
	 * whatever bytes were written are still stored.
	 */
	private static final void saveUnit(final int index) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		try {
			units[index].saveState(out);
			out.writeInt(units[index].actionPoints);
			out.writeInt(cashLevel);
			out.writeBoolean(units[index].bonusGranted);
			out.close();
		} catch (final IOException localIOException) {
		}
		if (index == 0) {
			Platform.writeRecord("c1", bytes.toByteArray());
			return;
		}
		if (index == 1) {
			Platform.writeRecord("c2", bytes.toByteArray());
			return;
		}
		Platform.writeRecord("c3", bytes.toByteArray());
	}
	/**
	 * Writes null to the missions record and to each unit record, then reloads progress and units.
	 */
	public static final void resetProgress() {
		Platform.writeRecord("missions", null);
		Platform.writeRecord("c1", null);
		Platform.writeRecord("c2", null);
		Platform.writeRecord("c3", null);
		loadProgress();
		loadUnits();
	}
	/**
	 * Resets every progress field for a new game, then overlays the missions record if there is
	 * one. The read order must match saveProgress: progress flags from the last unit and goal
	 * backwards, unlock flags from 7 down, then stage, missionIndex and cityUnlock as single
	 * bytes, scoreSubmitted, playTime and encounterTimer.
	 */
	private static final void loadProgress() {
		healthTimers = new int[3];
		repairTimers = new int[3];
		ammoTimers = new int[3];
		speedTimers = new int[3];
		alertFlags = new boolean[3];
		unlockFlags = new boolean[8];
		unlockFlags[0] = true;
		progressFlags = new byte[missionTable.length][];
		int l = progressFlags.length;
		while (--l >= 0) {
			progressFlags[l] = new byte[missionTable[l].length];
		}
		pendingMission = -1;
		needsNewMission = false;
		cityUnlock = 0;
		missionIndex = 0;
		lowHealthUnit = -1;
		lowHealthCounters[0] = 0;
		lowHealthCounters[1] = 0;
		lowHealthCounters[2] = 0;
		pendingEvent[0] = -1;
		specialHintShown = false;
		hintShown = false;
		promptEnabled = false;
		promptShown = false;
		hintsQuestionOpen = false;
		// A new game starts with a full cash meter.
		cashLevel = 80000;
		attackMode = false;
		defenseMode = false;
		scoreSubmitted = false;
		hitTimers[0] = 0;
		transitionTime = 0;
		transitionOld = 0;
		stage = 0;
		// Play time starts at one minute.
		playTime = 60000;
		subState = -1;
		menuLines = null;
		menuValues = null;
		rowTextIds = null;
		titleLines = null;
		menu = null;
		overlayTimer = 0;
		encounterTimer = 0;
		// A read error keeps whatever was read before it.
		final byte[] data = Platform.readRecord("missions");
		if (data != null) {
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			try {
				l = progressFlags.length;
				while (--l >= 0) {
					int k = progressFlags[l].length;
					while (--k >= 0) {
						progressFlags[l][k] = in.readByte();
					}
				}
				int i = 8;
				while (--i >= 0) {
					unlockFlags[i] = in.readBoolean();
				}
				stage = in.read();
				// A saved stage of 7 or more is restored as 8.
				if (stage >= 7) {
					stage = 8;
				}
				missionIndex = in.read();
				cityUnlock = in.read();
				scoreSubmitted = in.readBoolean();
				playTime = in.readInt();
				encounterTimer = in.readInt();
				in.close();
			} catch (final IOException localIOException) {
			}
		}
		Platform.cleanup();
	}
	private static final void saveAfterChange() {
		saveCheckpoint();
	}
	/**
	 * Hands off to DCRock.switchState(5, 0); the records are written by saveProgress.
	 */
	private static final void saveCheckpoint() {
		DCRock.switchState(5, 0);
	}
	/**
	 * Writes nothing while the cheat is on or before the units exist. Otherwise it writes the
	 * missions record in loadProgress's read order, then one record per unit.
	 */
	public static final void saveProgress() {
		if (!cheatUnlocked && units[0] != null) {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			try {
				int l = progressFlags.length;
				while (--l >= 0) {
					int k = progressFlags[l].length;
					while (--k >= 0) {
						out.writeByte(progressFlags[l][k]);
					}
				}
				int i = 8;
				while (--i >= 0) {
					out.writeBoolean(unlockFlags[i]);
				}
				// write keeps only the low byte, which holds stage, missionIndex and cityUnlock at
				// their small values.
				out.write(stage);
				out.write(missionIndex);
				out.write(cityUnlock);
				out.writeBoolean(scoreSubmitted);
				out.writeInt(playTime);
				out.writeInt(encounterTimer);
				out.close();
			} catch (final IOException localIOException) {
			}
			Platform.writeRecord("missions", bytes.toByteArray());
			saveUnit(0);
			saveUnit(1);
			saveUnit(2);
			Platform.cleanup();
		}
	}
	/**
	 * Marks missions of the newest unit (missionIndex) whose score threshold is reached. Returns the index of
	 * the last one reached, or -1, then re-applies all unlocks.
	 */
	private static final int applyMissionRewards() {
		final int score = units[missionIndex].getScore();
		int reached = -1;
		for (int i = 0; i < progressFlags[missionIndex].length; i++) {
			if (progressFlags[missionIndex][i] == 0 && score >= missionTable[missionIndex][i][2]) {
				progressFlags[missionIndex][i] = 1;
				reached = i;
				final int item = missionTable[missionIndex][i][0];
				// The reached goal's item flags the tab where it appears: 38 flags tab 3, items in
				// extrasRows tab 1, staffRows tab 2, anything else tab 0.
				if (item == 38) {
					unlockFlags[3] = true;
				} else {
					boolean general = true;
					int l = extrasRows.length;
					while (--l >= 0) {
						if (item == extrasRows[l][0]) {
							unlockFlags[1] = true;
							general = false;
						}
					}
					l = staffRows.length;
					while (--l >= 0) {
						if (item == staffRows[l][0]) {
							unlockFlags[2] = true;
							general = false;
						}
					}
					if (general) {
						unlockFlags[0] = true;
					}
				}
			}
		}
		// Every reached goal of every unit, or every goal with the cheat on, is unlocked again;
		// goals 126 and 127 set cityUnlock to 1 and 2 instead, and unit 1's goal 127 is visited
		// after unit 0's 126, so 2 wins.
		for (int i = 0; i < progressFlags.length; i++) {
			int l = progressFlags[i].length;
			while (--l >= 0) {
				if (progressFlags[i][l] == 0 && !cheatUnlocked) {
					continue;
				}
				final int item = missionTable[i][l][0];
				if (item == 126) {
					cityUnlock = 1;
					continue;
				}
				if (item == 127) {
					cityUnlock = 2;
					continue;
				}
				ProceduralSim.unlock(item);
			}
		}
		return reached;
	}
	/**
	 * Octagonal estimate of the length of (x, y): the larger part plus 53/128 (about 0.41) of the
	 * smaller. (3, 4) gives 4 + (159 >> 7) = 5.
	 */
	private static final int approxDistance(int x, int y) {
		x = Math.abs(x);
		y = Math.abs(y);
		return Math.max(x, y) + (Math.min(x, y) * 53 >> 7);
	}
	/**
	 * The text id of an item's name, from the pairs of itemNameIds; the last match wins, and -1 if none.
	 */
	private static final int itemNameId(final int n) {
		int result = -1;
		for (int i = 0; i < itemNameIds.length; i += 2) {
			if (itemNameIds[i] == n) result = itemNameIds[i | 1];
		}
		return result;
	}
	/**
	 * One row of four shades per unit, indexed by activeUnit.
	 */
	private static final int[][] colorTable = {
			{
					9374464, 7802900, 6232864, 4857122
			}, {
					9391616, 6831646, 5125151, 3549986
			}, {
					10158592, 8130826, 6167326, 3811378
			}
	};
	/**
	 * Map points of the seven gauges paintStatus draws for item 8.
	 */
	private static final byte[] statusIds = new byte[] {
			19, 53, 48, 24, 52, 47, 65
	};
	/**
	 * Map point of the category-6 sprite, indexed by item minus 12.
	 */
	private static final byte[] turretIds = new byte[] {
			9, 1, 8, 0
	};
	/**
	 * Map point where the turret grid starts, indexed by item minus 12; paintUnits offsets slots
	 * by the difference from entry 3.
	 */
	private static final byte[] slotIds = new byte[] {
			35, 21, 17, 45
	};
	/**
	 * -1 means no track is playing; setMusic compares against it.
	 */
	public static int lastMusic = -1;
	public static boolean musicEnabled = true;
	private static int[] sineTable = new int[256];
	/**
	 * Turret grid shades 0 to 3, row by row, written by updateAnimations.
	 */
	private static byte[] frameCur = new byte[169];
	private static byte[] framePrev;
	private static boolean celebrate;
	/**
	 * Per-unit time toward the next turn; see advanceBattle.
	 */
	private static int[] fireTimers = new int[3];
	public static byte[] missionData;
	private static int dialogX;
	private static int dialogY;
	private static int dialogW;
	private static int dialogH;
	private static String[] titleLines;
	private static String[][] menuLines;
	private static String[] menuValues;
	private static int menuLineHeight;
	private static int lineHeight;
	private static int scrollX;
	private static int scrollY;
	private static int pageSize;
	private static int selectedTab;
	private static int cursor;
	public static int cameraX;
	public static int cameraY;
	private static int camTargetX;
	private static int camTargetY;
	/**
	 * 0 none, 1 confirm, 2 back; set by input or timers and run at the start of the next tick.
	 */
	private static int pendingAction;
	public static int state;
	/**
	 * Loading progress from 0 to 100 in steps of 10; 100 means loaded.
	 */
	private static int loadStep;
	private static int playTime;
	private static int animTime;
	public static int encounterTimer;
	private static boolean scoreSubmitted;
	/**
	 * Code and item from the last turn; -1 in entry 0 means none.
	 */
	private static int[] pendingEvent = new int[2];
	private static int controlState;
	private static int[] slotTypes;
	private static boolean[] slotAlarm;
	private static int[] slotScores = new int[4];
	private static int[] sortOrder = new int[4];
	/**
	 * When set, the next paint redraws buffered content in full instead of incrementally, then
	 * clears it.
	 */
	public static boolean repaintNeeded;
	private static boolean hudDirty;
	/**
	 * Parallel to spriteIds: spriteIds[i] is the id whose data sits in spriteCache[i].
	 */
	private static short[][] spriteCache;
	private static int[] spriteIds = new int[531];
	private static Resources scroller;
	private static Resources starField;
	private static Resources speedFx;
	private static Resources healthFx;
	private static Resources ammoFx;
	private static Resources shieldFx;
	private static Resources[] iconSprites;
	private static Resources[] panelSprites;
	private static Resources[] secondarySprites;
	private static Resources warnIcon;
	private static Resources[] decorSprites;
	private static Resources[] controlSprites;
	private static Resources iconA;
	private static Resources iconB;
	private static Resources hubSprite;
	private static Resources[] slotSprites;
	private static Resources[] slotSpritesAlt;
	private static Resources[][] slotIcons;
	private static Resources digitSprite;
	private static Resources dropSprite;
	private static Resources crateSprite;
	private static Resources[] unitSprites;
	private static Resources alarmSprite;
	private static Resources[] statusSprites;
	private static Resources overlaySprite;
	private static Resources flagIcon;
	private static Resources mapSprite;
	private static Resources smokeA;
	private static Resources smokeB;
	private static boolean hasBonus;
	private static Resources[] turretSprites;
	private static Resources[] footerSprites;
	private static Resources targetIcon;
	private static int[] hitTimers = new int[2];
	private static Resources[] labelSprites;
	private static Resources[] tabSprites;
	private static Resources[] headSprites;
	private static Resources[] headSpritesAlt;
	private static Resources[] weaponSprites;
	private static Resources[] armorSprites;
	private static Resources warningMarker;
	private static Image[] sideImages;
	private static Resources[] rankSprites;
	private static Resources swarmSprite;
	private static Resources[] healthBarSprites;
	private static Resources[] labelIcons;
	private static Image[] hintImages;
	private static Resources[] edgeSprites;
	/**
	 * Indices into edgeSprites.
	 */
	private static int sideLeft = 0;
	private static int sideRight = 1;
	private static int sideTop = 2;
	private static int sideBottom = 3;
	private static Image backgroundTile;
	private static int[] healthTimers;
	private static int[] repairTimers;
	private static int[] ammoTimers;
	private static int[] speedTimers;
	private static boolean[] alertFlags;
	private static Image backdrop;
	private static Image buffer;
	private static Image[] ringImages;
	/**
	 * All three are created by loadUnits; advanceBattle only runs those up to missionIndex.
	 */
	private static ProceduralSim[] units = new ProceduralSim[3];
	/**
	 * Milliseconds since the last tab change, capped at 400.
	 */
	private static int distance;
	private static int previousTab;
	private static int throwOutTime;
	private static int[][] targetTable;
	private static boolean specialHintShown;
	public static int stage;
	private static int[] slotPositions;
	/**
	 * Six particles for the defense transition effect.
	 */
	private static int[] particleX = new int[6];
	private static int[] particleY = new int[6];
	private static int[] particleLife = new int[6];
	/**
	 * Unit shown in the scene; it indexes most per-unit arrays and picks the scene sprites.
	 */
	private static int activeUnit;
	/**
	 * 0, 1 or 2: how many mission-unit rows can be bought.
	 */
	private static int cityUnlock;
	private static int menuTimer;
	/**
	 * 0 closed, 1 to 499 opening, 500 fully open.
	 */
	private static int overlayTimer;
	/**
	 * -1 none, otherwise the overview's encounter or ending step.
	 */
	private static int subState;
	private static boolean rollFailed;
	private static int targetUnit;
	private static boolean attackMode;
	private static boolean defenseMode;
	private static boolean awaitingInput;
	private static int[] slotCounts;
	private static int[] slotTargets;
	private static int specialCount;
	private static int specialTarget;
	/**
	 * Swarm sparks: fixed-point 3D positions and velocities.
	 */
	private static int[] sparkX = new int[24];
	private static int[] sparkY = new int[24];
	private static int[] sparkZ = new int[24];
	private static int[] sparkVX = new int[24];
	private static int[] sparkVY = new int[24];
	private static int[] sparkVZ = new int[24];
	private static int endBlock;
	/**
	 * Per track block, 61 entries so block 60 can be read by updateCurve and paintTrack: note
	 * present, lane 0 to 4, and held-group id with 0 for none.
	 */
	private static byte[] noteFlags;
	private static byte[] noteLanes;
	private static byte[] noteGroups;
	private static int[] laneColors;
	private static short[] laneFlash;
	/**
	 * Distance along the track, 800 units per block.
	 */
	private static int trackPosition;
	private static Image noteTailImage;
	private static int holdStart;
	private static Resources[] noteSprites;
	private static Resources[] holdSprites;
	private static int lastPoints;
	private static int lastTiming;
	/**
	 * Grades returned by timingAt; lower is better.
	 */
	private static int timingPerfect = 0;
	private static int timingGood = 1;
	private static int timingBad = 2;
	private static int timingMiss = 3;
	private static int laneHeight;
	/**
	 * 0 none, 1 a press to resolve, 2 holding a group.
	 */
	private static int holdState;
	private static int holdGroup;
	private static int visibleBlocks;
	private static int[] curvePoints;
	private static int blockWidth;
	private static int trackHeight;
	private static int cheatIndex;
	private static boolean cheatUnlocked;
	/**
	 * Command sequence matched one step at a time in keyPressed.
	 */
	private static final byte[] cheatCode = new byte[] {
			52, 51, 56, 52, 55, 50, 55, 56, 57
	};
	/**
	 * Byte offset of the default unit data in the bundled stream.
	 */
	private static int savedOffset;
	private static int maxDigitWidth;
	private static String[][] statLines;
	private static int lastMinutes = -1;
	private static String[] timeLines;
	private static boolean hintShown;
	private static boolean promptEnabled;
	private static boolean promptShown;
	private static int shieldTime;
	private static int bonusTime;
	private static int transitionTime;
	private static int transitionOld;
	/**
	 * Per unit and goal: 0 not reached, 1 reached, then 2 and 3 as lists show it; saved in the
	 * missions record.
	 */
	public static byte[][] progressFlags;
	private static int pendingMission;
	private static int steerX;
	private static int steerY;
	/**
	 * Meter from 0 to 80000, filled by play time in advanceBattle and emptied by starting the
	 * minigame.
	 */
	private static int cashLevel;
	private static int currentTotal;
	private static int lastTotal;
	private static int frameAccum;
	private static boolean firstFrame = true;
	private static int idleTime;
	private static boolean needsNewMission;
	private static boolean hintsQuestionOpen;
	public static int missionIndex;
	private static Menu menu;
	private static int messageId;
	private static int[] messageArgs = new int[2];
	private static Resources waveSprite;
	private static Image[][] turretImages = new Image[3][];
	private static Resources carSprite;
	private static int trackElapsed;
	private static int trackState;
	private static int trackCurve;
	private static int comboLevel;
	private static int trackScore;
	private static int repeatCount;
	private static int controlAnim;
	private static int[] lowHealthCounters = new int[3];
	private static int lowHealthUnit;
	private static int[] rowTextIds;
	private static int[] rowValues;
	private static int menuTitleId;
	/**
	 * 169 shade thresholds, 13 by 13, for turret 15.
	 */
	private static final byte[] glowTable;
	/**
	 * Tab-4 list rows: item and a message id.
	 */
	private static final int[][] musicRows;
	/**
	 * Item, then message ids for event codes 0 or 2 (column 1) and 14 (column 2).
	 */
	private static final int[][] eventRows;
	private static final int[][] staffRows;
	private static final int[][] extrasRows;
	private static final int[][] labelRows;
	private static boolean[] unlockFlags;
	private static String[][] tabLabels = new String[8][];
	private static final int[][] buttonRows;
	/**
	 * Per unit, goals as item, announcement text id and score threshold.
	 */
	private static final int[][][] missionTable;
	/**
	 * Rows of the build list (openShop state 2), also checked by ownsAllItems.
	 */
	private static final byte[] encounterIds;
	private static final int[] itemNameIds;
	static {
		glowTable = new byte[] {
				0, 0, 1, 2, 2, 2, 2, 1, 1, 0, 0, 0, 0, 0, 1, 2, 2, 3, 3, 3, 2, 2, 1, 0, 0, 0, 1, 2, 3, 3, 3, 3,
				2, 2, 3, 2, 1, 0, 0, 2, 2, 3, 3, 3, 3, 2, 2, 3, 2, 1, 0, 0, 2, 3, 3, 3, 3, 2, 2, 3, 3, 2, 1, 0,
				0, 2, 3, 3, 3, 2, 3, 3, 3, 3, 2, 1, 0, 0, 2, 3, 2, 2, 2, 3, 2, 2, 3, 2, 1, 0, 0, 1, 2, 2, 2, 3,
				3, 2, 3, 3, 3, 1, 1, 0, 1, 2, 3, 3, 3, 3, 3, 3, 3, 2, 1, 2, 1, 0, 1, 2, 2, 2, 2, 2, 3, 2, 1, 2,
				3, 2, 0, 0, 1, 1, 1, 1, 1, 1, 1, 2, 3, 3, 2, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 3, 2, 1, 0, 0, 0, 0,
				0, 0, 0, 0, 1, 2, 2, 1, 0
		};
		musicRows = new int[][] {
				{
						29, 149
				}, {
						30, 149
				}, {
						31, 149
				}, {
						32, 149
				}
		};
		eventRows = new int[][] {
				{
						0, 144, 136
				}, {
						1, 144, 136
				}, {
						2, 144, 136
				}, {
						16, 137, 129
				}, {
						17, 137, 129
				}, {
						18, 137, 129
				}, {
						19, 137, 129
				}, {
						12, 138, 130
				}, {
						13, 138, 130
				}, {
						14, 138, 130
				}, {
						15, 138, 130
				}, {
						9, 141, 133
				}, {
						10, 140, 132
				}, {
						11, 139, 131
				}, {
						6, 142, 134
				}, {
						7, 142, 134
				}, {
						8, 142, 134
				}, {
						3, 143, 135
				}, {
						4, 143, 135
				}, {
						5, 143, 135
				}
		};
		staffRows = new int[][] {
				{
						39, 152
				}, {
						40, 153
				}
		};
		extrasRows = new int[][] {
				{
						41
				}, {
						42
				}, {
						21
				}, {
						20
				}, {
						22
				}
		};
		labelRows = new int[][] {
				{
						131161, 100
				}, {
						131164, 103
				}, {
						131167, 102
				}, {
						131170, 105
				}, {
						131173, 101
				}, {
						131176, 106
				}, {
						131179, 107
				}, {
						131182, 104
				}
		};
		buttonRows = new int[][] {
				{
						131314, 131317, 131320, 13, 38, 31
				}, {
						131307, 131308, 131311, 13, 38, 31
				}, {
						131298, 131301, 131304, 13, 38, 31
				}, {
						131288, 131291, 131295, 13, 38, 31
				}
		};
		encounterIds = new byte[] {
				0, 16, 12, 6, 9, 3, 10, 126, 23, 11
		};
		missionTable = new int[][][] {
				{
						{
								9, 206, 200
						}, {
								42, 207, 400
						}, {
								3, 208, 800
						}, {
								126, 209, 1600
						}
				}, {
						{
								21, 210, 300
						}, {
								10, 211, 600
						}, {
								4, 212, 1200
						}, {
								127, 213, 2500
						}
				}, {
						{
								20, 214, 500
						}, {
								22, 215, 1000
						}, {
								5, 216, 1500
						}, {
								11, 217, 2500
						}, {
								38, 218, 4000
						}
				}
		};
		itemNameIds = new int[] {
				41, 154, 42, 155, 21, 156, 20, 157, 22, 158, 39, 150, 40, 151, 0, 108, 1, 109, 2, 110, 16, 111,
				17, 112, 18, 113, 19, 114, 12, 115, 13, 116, 14, 117, 15, 118, 9, 122, 10, 126, 11, 128, 6, 119, 7, 120,
				8, 121, 3, 123, 4, 124, 5, 125, 23, 127, 38, 105, 126, 193, 127, 194, 29, 145, 30, 146, 31, 147, 32, 148
		};
	}
}

/*
 * Runs the game's screen flow as one static state machine: handleInput turns key presses and
 * command events into flags or state changes, update advances the current state, and draw paints
 * whatever that state shows. Transitions are requested by writing nextState (directly, through
 * showMenu or through loadScene) and take effect at the start of the next update call, where
 * per-state entry code resets menus and commands. Scenes that need sprite sets go through
 * loadScene, which marks the sets, and state 1000, which loads one set per update before
 * finishLoading builds the scene. Map, camera and cursor positions are kept in 16.16 fixed point.
 * Progress, score, upgrades and settings are written to the "g2" and "s2" records and read back
 * during start-up.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCTuxedo extends GameCanvas
{
	/**
	 * Logical screen size in pixels. Both drawStartupProgress and step 60 of state 24 set it to
	 * 176 by 206, and every layout, camera clamp and popup position is computed from it.
	 */
	public static int screenHeight;

	public static int screenWidth;

	private static String message;

	private static Image[] images;

	/**
	 * Set once the key sequence below is entered in state 0. It unlocks the star-key shortcuts and
	 * key 7 in handleInput, and it stops saveGame and score submission.
	 */
	private static boolean cheatsEnabled = false;

	/**
	 * Index of the next sequence entry the player must press. It returns to 0 on any wrong key and
	 * after the sequence completes.
	 */
	private static int sequenceChecker;

	/* Key sequence that enables the cheat keys */
	private static byte[] sequence = new byte[] { 50, 54, 56, 50, 55, 50, 56, 52, 50 };

	/**
	 * Makes the splash sound in state 2 play only once, when progress first passes 5000 ms.
	 */
	private static boolean thresholdPassed;

	/**
	 * Pending state, or -1 when none. update copies it into state at the start of its next call,
	 * so a write made during one update or key event takes effect on the following tick.
	 */
	private static int nextState;

	/**
	 * Current screen: 0 menus, 1 initial loading, 2 splash, 6 to 9 message screens, 13 map, 15
	 * scores, 16 link carousel, 17 settings save, 18 dialogue, 20 upgrade screen, 21 prompt before
	 * replaying a completed node, 22 map pan, 24 start-up, 1000 scene loading, and 1001 and 1002
	 * the two GameState scenes.
	 */
	public static int state;

	/**
	 * State before the last transition. The pause menu uses it to decide its entries, and menus
	 * use it to return to scene 1001 or 1002.
	 */
	private static int previousState;

	/**
	 * Copy of previousState kept across menu hops, so that buildPauseMenu and the back commands of
	 * menus 24 to 26 can restore it after previousState has become 0.
	 */
	private static int savedState;

	/* Resource loading management for the next scene */
	private static int loadIndex;

	/**
	 * Number of sprite sets loaded so far in state 1000. Together with loadTotal and frameCounter
	 * it drives the load bar.
	 */
	private static int loadedCount;

	/**
	 * Number of sprite sets marked by loadScene for the scene now loading.
	 */
	private static int loadTotal;

	/**
	 * Set by draw once the load bar has been painted. State 1000 loads nothing until then, so the
	 * bar is on screen before the first blocking load.
	 */
	private static boolean loadBarDrawn;

	/**
	 * Scene requested by loadScene. State 1000 switches to it once finishLoading has run enough
	 * steps.
	 */
	private static int sceneId;

	/**
	 * Number of finishLoading steps done. Single-step scenes jump it straight to 12, while 1001
	 * and 1002 advance it by one per update, so GameState receives steps 0 to 11.
	 */
	private static int frameCounter;

	/**
	 * When set, the dialogue state ends by calling loadScene on its target instead of switching
	 * state directly, so the target scene's sprites get loaded.
	 */
	private static boolean pendingSceneLoad;

	public static boolean soundEnabled;

	/**
	 * Menus indexed 1 to 26. showMenu and the item commands of updateMenu use the same numbers.
	 */
	private static Menu[] menus;

	/**
	 * Menu index that each menu's back soft key (command 5) leads to, indexed by menu.
	 */
	private static int[] menuNextStates;

	/**
	 * Menu index waiting to become active, or -1. showMenu sets it together with nextState 0, and
	 * update activates it only once state 0 is in force.
	 */
	private static int queuedState;

	/**
	 * Index into menus of the menu shown in state 0, or -1 before any menu has been shown.
	 */
	private static int activeMenu = -1;

	private static AnimatedSprite[] sprites;

	private static AnimatedSprite[] buttonImages;

	/**
	 * Bit set of inputs filled by handleInput. In scenes 1001 and 1002, bits 1, 2, 4 and 8 follow
	 * keys 4, 6, 2 and 8, and bit 16 follows key 5. Message screens use the bits only to tell a
	 * confirm (16) from other answers. Every transition clears it.
	 */
	public static int keyFlags;

	/**
	 * Score-table objects from GameEngine.createScoreTable. Entry 2 is used as the score Menu and
	 * entry 3 as a boolean array.
	 */
	private static Object[] scores;

	private static Tutorial dialogue;

	/**
	 * Millisecond counter for the splash and loading states. It is reset when states 0, 1, 6 to 9
	 * and 22 are entered.
	 */
	private static int progress;

	/**
	 * Small counters, one per purpose. Entry 0 is 1 while a sound start is pending and 2 once it
	 * has played. Entry 1 is the step of staged states 1, 17, 23 and 24. Entry 3 marks unsaved
	 * settings. Entries 4 and 5 hold the state and menu to open after saving settings, entries 6
	 * and 7 the same after the dialogue. Entry 8 holds the last selection of menu 0.
	 */
	private static int[] stateCounters = new int[9];

	/**
	 * Set from the dialogue result (any result but 1) or when the start-up dialogue is shown.
	 * While it is set, saveGame writes nothing, saveSettings leaves saving disabled afterwards,
	 * and menu 22 shows a different text.
	 */
	private static boolean limitedMode;

	private static boolean mainMenuRebuilt = false;

	private boolean needsRedraw;

	/**
	 * Milliseconds gathered since the last logic step. The tick-gated states run only when it
	 * exceeds 20, and they clamp it to 200 before use.
	 */
	private static int accumulatedTime;

	/**
	 * Face, style and size for the three fonts built in start-up step 30: large, medium and small
	 * monospace.
	 */
	private static final int[][] fontSpecs = new int[][] {
			{ Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE },
			{ Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM },
			{ Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL } };

	public static Font[] fonts;

	/**
	 * Loaded animation data for sprite sets 1 to 48, or null where a set is not loaded.
	 */
	public static Object[][][] spriteFrames;

	/**
	 * Load status of each sprite set: 0 not needed, 1 marked by loadScene and waiting, 2 loaded.
	 */
	private static byte[] loadFlags;

	/**
	 * Resource offset of each sprite set, read for indices 1 to 48 during initial loading. Index 0
	 * is never read or loaded.
	 */
	private static int[] loadOffsets;

	/* Map related fields */
	private static int cameraX;

	/**
	 * With cameraX above, the top-left corner of the map view in 16.16 fixed point. The pixel
	 * position is the value shifted right by 16.
	 */
	private static int cameraY;

	/**
	 * Camera velocity in fixed-point units per millisecond. focusCamera sets it, and updateCamera
	 * zeroes it when cameraTimer runs out.
	 */
	private static int cameraVelX;

	private static int cameraVelY;

	/* Timer for camera movement */
	private static int cameraTimer;

	/* Target camera position */
	private static int targetX;

	private static int targetY;

	/* The map node under the cursor */
	public static int selectedNode;

	/**
	 * Map sprites built in finishLoading from the loaded sets. They are null while the map sets
	 * are not loaded, and drawMap then paints a plain fill instead.
	 */
	private static AnimatedSprite[] mapSprites;

	/* Cursor position */
	private static int cursorX;

	private static int cursorY;

	private static int destX;

	private static int destY;

	/**
	 * Direction the map cursor is sliding: 0 up, 1 right, 2 down, 3 left, -1 at rest. Map moves
	 * and the command that enters a node are accepted only at -1.
	 */
	private static int moveMode;

	private static AnimatedSprite cursorSprite;

	public static boolean busy;

	public static boolean paused;

	public static boolean hasBase;

	public static boolean debugMode;

	/**
	 * Progress of each map node. Values 0 and 1 mean not completed. Values 2 to 4 mean completed
	 * with one to three stars (stars plus one). Value 5 means completed without a star frame.
	 */
	public static byte[] nodeProgress;

	/**
	 * Best mission score for each node. When a node's best improves, the sum over all nodes is
	 * submitted to the score table.
	 */
	public static int[] nodeScores;

	/**
	 * Total stars over all nodes. It is compared with getUpgradeCost to decide when the upgrade
	 * screen opens, and the cheat shortcut adds 3 directly.
	 */
	private static int score;

	private static int starsEarned;

	/**
	 * Current chapter. Map nodes whose column 5 is not below it are hidden, and in chapter 6 an
	 * ended mission leads to showEnding instead of scene 22.
	 */
	public static byte chapter;

	private static int animTime;

	/* Upgrade progress/flags */
	private static int upgradeLevel;

	/**
	 * One bit per bought upgrade; applyUpgrade sets bit n for upgrade id n. During scene 1002,
	 * flag value 32 allows boosts, and values 1 and 128 each allow two extra hits.
	 */
	public static int upgradeFlags;

	/* Active upgrade menu */
	private static Menu upgradeMenu;

	/**
	 * Phase of the upgrade screen, changed only through setMenuMode: 0 short wait, 1 choosing, 2
	 * wait, 3 confirming, 4 wait before returning to choosing, 5 wait before returning to the map.
	 */
	private static byte menuMode;

	private static int menuTimer;

	/* Sub menu */
	private static Menu subMenu;

	/**
	 * Score-blink timer in ms, or -1 when off. showHint starts it at 1, state 13 raises it until
	 * it passes 15000, and draw hides the score during alternate seconds.
	 */
	private static int alertTimer = -1;

	/**
	 * Popup slide state: 0 hidden, 1 sliding in, 2 shown, 3 sliding out. popupPhase is its timer.
	 */
	private static int popupState;

	/**
	 * Height of the popup box. Start-up step 90 sets it to the medium font height plus 10.
	 */
	private static int popupHeight = 0;

	private static boolean promptShown;

	private static int popupPhase;

	private static Menu popup;

	public static boolean[] unlockedFlags;

	private static boolean carouselInteracted;

	public static int retries = 2;

	public static int hintCredits;

	public static boolean hasSpecialUpgrade;

	/**
	 * Stars needed for the next upgrade, rising with the number already bought: 7 for the first,
	 * 60 for the fifth, and 159 from the ninth on. For example, after three upgrades upgradeLevel
	 * is 3, so the cost is 45.
	 */
	private static int getUpgradeCost()
	{
		switch (upgradeLevel)
		{
			case 0:
				return 7;
			case 1:
				return 15;
			case 2:
				return 30;
			case 3:
				return 45;
			case 4:
				return 60;
			case 5:
				return 75;
			case 6:
				return 90;
			case 7:
				return 120;
			default:
				return 159;
		}
	}

	/**
	 * Allows upgrades while fewer than nine have been bought (levels 0 to 8), matching the nine
	 * upgrade ids that applyUpgrade accepts.
	 */
	private static boolean canUpgrade()
	{
		if (upgradeLevel > 8)
			return false;
		return true;
	}

	public final Menu newMenu()
	{
		return new Menu();
	}

	/**
	 * Routes one key event by the current state. eventType 0 is a press and 1 a release, both
	 * carrying a raw code that getGameKey maps to a game key. eventType 3 carries a command id, as
	 * registered in registerCommands. Most states only set keyFlags or forward the event to the
	 * state's menu, and update performs the reaction.
	 */
	public final void handleInput(int keyCode, int eventType)
	{
		// No input is accepted while a scene is loading.
		if (DCTuxedo.state == 1000)
			return;

		// Translate raw keys to game keys
		int gameKey = GameEngine.getGameKey(keyCode);

		switch (DCTuxedo.state)
		{
			case 0:
				if (eventType == 0)
				{
					// Key codes are compared with the sequence in order. A wrong key restarts it
					// from the first entry, and a complete match unlocks the shortcuts and shows
					// menu 9.
					if (keyCode == sequence[sequenceChecker])
					{
						if (++sequenceChecker == sequence.length)
						{
							sequenceChecker = 0;
							cheatsEnabled = true;
							showMenu(9);
						}
					}
					else
					{
						sequenceChecker = 0;
					}
				}

				// After handleSystemEvent has cleared the sound flag, the first key event in state
				// 0 makes the sound start pending again.
				if (stateCounters[0] == 0)
				{
					stateCounters[0] = 1;
				}

				if (DCTuxedo.activeMenu != -1)
				{
					menus[DCTuxedo.activeMenu].handleKey(keyCode, eventType);
					return;
				}
				break;
			case 1:
				return;
			case 2:
				if (eventType == 0 && (gameKey == KEY_NUM5 || gameKey == KEY_STAR))
				{
					DCTuxedo.keyFlags |= 16;
					return;
				}
				break;
			case 3:
				if (eventType == 3 && keyCode == 14)
				{
					DCTuxedo.keyFlags |= 16;
				}

				if (eventType == 0 && gameKey == KEY_NUM5)
				{
					DCTuxedo.keyFlags |= 16;
					return;
				}
				break;
			case 6:
			case 7:
			case 8:
			case 9:
				if (eventType == 3 && keyCode == 7)
				{
					DCTuxedo.keyFlags |= 1;
					return;
				}

				if (eventType == 3 && keyCode == 2)
				{
					DCTuxedo.keyFlags |= 16;
					return;
				}

				if (eventType == 3 && keyCode == 1)
				{
					DCTuxedo.keyFlags |= 16;
					return;
				}

				// Each message state has its own menu: 6 uses menus[16], 7 uses 17, 8 uses 18 and
				// 9 uses 19.
				if (DCTuxedo.state == 6)
				{
					menus[16].handleKey(keyCode, eventType);
				}
				else if (DCTuxedo.state == 7)
				{
					menus[17].handleKey(keyCode, eventType);
				}
				else if (DCTuxedo.state == 9)
				{
					menus[19].handleKey(keyCode, eventType);
				}
				else
				{
					menus[18].handleKey(keyCode, eventType);
				}

				if (eventType == 0 && gameKey == KEY_NUM5)
				{
					DCTuxedo.keyFlags |= 16;
					return;
				}
				break;
			case 13:
				if (eventType == 0)
				{
					// Move the cursor on the map
					switch (gameKey)
					{
						case KEY_STAR:
							// Shortcut for a node not yet completed. A type-3 node is marked 5.
							// Any other node gets three stars, adding 3 to score and starsEarned.
							// The map scene is then reloaded.
							if (cheatsEnabled && nodeProgress[selectedNode] < 2)
							{
								if (GameEngine.mapNodes[selectedNode][4] == 3)
								{
									nodeProgress[selectedNode] = 5;
								}
								else
								{
									nodeProgress[selectedNode] = 4;
									score += 3;
									starsEarned += 3;
								}

								loadScene(13);
							}
							break;
						case KEY_NUM2:
							moveCursor(2);
							break;
						case KEY_NUM4:
							moveCursor(0);
							break;
						case KEY_NUM5:
							moveCursor(4);
							break;
						case KEY_NUM6:
							moveCursor(1);
							break;
						case KEY_NUM7:
							if (cheatsEnabled)
							{
								// Chapter stars are counted once, lazily, before showEnding picks
								// the ending from score.
								if (GameEngine.chapterStars == null)
								{
									GameEngine.chapterStars = new short[32];

									GameEngine.countChapterStars();
								}

								showEnding();
							}
							break;
						case KEY_NUM8:
							moveCursor(3);
							break;
						default:
							break;
					}
				}

				if (eventType == 3)
				{
					if (keyCode == 9)
					{
						showMenu(4);
					}

					// This command enters the node under a resting cursor, with the same
					// exclusions as setMapCommands: node 61 and type-0 nodes. A completed node
					// goes through the prompt in state 21 first.
					if (keyCode == 205 && DCTuxedo.moveMode == -1
							&& DCTuxedo.selectedNode != 61
							&& GameEngine.mapNodes[selectedNode][4] > 0)
					{
						DCTuxedo.popupState = 0;
						DCTuxedo.popupPhase = 0;
						DCTuxedo.promptShown = false;

						if (DCTuxedo.nodeProgress[selectedNode] >= 2)
						{
							DCTuxedo.nextState = 21;
							return;
						}

						loadScene(1001);
						return;
					}
				}
				break;
			case 14:
				return;
			case 15:
				if (scores[2] != null)
				{
					((Menu) scores[2]).handleKey(keyCode, eventType);
				}

				return;
			case 16:
				// Any event counts as interaction with the carousel except command 5, which clears
				// the flag again. update reads the flag when the next menu is activated.
				carouselInteracted = true;

				if (eventType == 3 && keyCode == 5)
				{
					carouselInteracted = false;
				}

				if (Carousel.current != null)
				{
					if (Carousel.pages != null)
					{
						int carouselKey = 0;

						if (eventType == 0)
						{
							carouselKey = GameEngine.getGameKey(keyCode);
						}

						// Keys 4 and 6 step targetIndex with wrap-around, for example from 0 to
						// pages.length - 1, and update switches the shown page on its next call.
						// Paging is ignored while a negative currentIndex shows the error or
						// no-link page.
						if (Carousel.currentIndex >= 0)
						{
							if (carouselKey == KEY_NUM4)
							{
								if (--Carousel.targetIndex < 0)
								{
									Carousel.targetIndex = Carousel.pages.length - 1;
								}
							}
							else if (carouselKey == KEY_NUM6
									&& ++Carousel.targetIndex > Carousel.pages.length - 1)
							{
								Carousel.targetIndex = 0;
							}
						}
					}

					Carousel.current.handleKey(keyCode, eventType);
				}
				return;
			case 17:
				return;
			case 18:
				// Keys reach the dialogue menu only while the dialogue is enabled and not closing.
				if (dialogue.enabled && !dialogue.closing)
				{
					if (dialogue.menu != null)
					{
						dialogue.menu.handleKey(keyCode, eventType);
					}
					break;
				}
				return;
			case 20:
				// In choosing mode keys go to the upgrade list; in confirming mode they go to the
				// confirmation message.
				if (DCTuxedo.menuMode == 1)
				{
					upgradeMenu.handleKey(keyCode, eventType);
				}
				else if (DCTuxedo.menuMode == 3)
				{
					subMenu.handleKey(keyCode, eventType);
				}

				if (eventType == 0)
				{
					switch (gameKey)
					{
						// Key 5 in confirming mode buys the selected upgrade and returns straight
						// to state 13. The upgrade scene marks the same sprite sets as the map, so
						// nothing needs reloading. In choosing mode it opens the confirmation with
						// the upgrade's description.
						case KEY_NUM5:
							if (DCTuxedo.menuMode == 3)
							{
								GameEngine.clearCommands();
								applyUpgrade(upgradeMenu.getSelected());
								showHint(3);
								DCTuxedo.nextState = 13;
								break;
							}

							if (DCTuxedo.menuMode == 1)
							{
								DCTuxedo.subMenu = createMessageMenu(null,
										GameEngine.getString(getUpgradeTextId(upgradeMenu.getSelected())));
								DCTuxedo.subMenu.setSoftKey(5, 1);
								DCTuxedo.subMenu.setSoftKey(201, 0);
								setMenuMode(3);
							}
							break;
						default:
							break;
					}
				}

				if (eventType == 3)
				{
					if (keyCode == 0)
					{
						if (DCTuxedo.menuMode == 1)
						{
							DCTuxedo.subMenu = createMessageMenu(null,
									GameEngine.getString(getUpgradeTextId(upgradeMenu.getSelected())));
							DCTuxedo.subMenu.setSoftKey(5, 1);
							DCTuxedo.subMenu.setSoftKey(201, 0);
							setMenuMode(3);
							return;
						}
						break;
					}

					// Command 201 confirms like key 5 but reloads the map through loadScene.
					if (keyCode == 201)
					{
						if (DCTuxedo.menuMode == 3)
						{
							GameEngine.clearCommands();
							applyUpgrade(upgradeMenu.getSelected());
							loadScene(13);
							return;
						}
						break;
					}

					// Command 5 steps back: from confirming to choosing, and from choosing to mode
					// 5, which returns to the map after 500 ms.
					if (keyCode == 5)
					{
						if (DCTuxedo.menuMode == 3)
						{
							setMenuMode(1);
							return;
						}

						if (DCTuxedo.menuMode == 1)
						{
							setMenuMode(5);
							return;
						}
					}
				}
				break;
			case 21:
				// In the replay prompt, command 2 and key 5 set bit 16, which makes update start
				// the mission. Command 7 sets bit 8, which returns to the map.
				if (eventType == 3 && keyCode == 2)
				{
					DCTuxedo.keyFlags |= 16;
					return;
				}

				if (eventType == 3 && keyCode == 7)
				{
					DCTuxedo.keyFlags |= 8;
					return;
				}

				if (eventType == 0)
				{
					switch (gameKey)
					{
						case KEY_NUM5:
							DCTuxedo.keyFlags |= 16;
							break;
						default:
							break;
					}
				}

				DCTuxedo.menus[21].handleKey(keyCode, eventType);
				return;
			case 22:
				if (eventType == 3 && keyCode == 14)
				{
					DCTuxedo.keyFlags |= 16;
				}

				if (eventType == 0 && gameKey == KEY_NUM5)
				{
					DCTuxedo.keyFlags |= 16;
				}

				if (eventType == 3 && keyCode == 9)
				{
					showMenu(4);
					return;
				}
				break;
			case 24:
				return;
			case 1001:
				// During scene 1001, keys go to the menu that the current GameState phase shows:
				// phase 2 the result menu, 5 the summary, 6 the detail page.
				if (GameState.phase == 2)
				{
					GameState.resultMenu.handleKey(keyCode, eventType);
				}
				else if (GameEngine.summaryMenu != null)
				{
					if (GameState.phase == 5)
					{
						GameEngine.summaryMenu.handleKey(keyCode, eventType);
					}
					else if (GameState.phase == 6)
					{
						GameEngine.detailMenu.handleKey(keyCode, eventType);
					}
				}

				// Presses set the direction and confirm bits of keyFlags and releases clear them,
				// so a held key stays active across update ticks.
				if (eventType == 0)
				{
					// Move the agent
					switch (gameKey)
					{
						// Shortcut, unless busy: sets the pickups to the total and jumps to phase
						// 3.
						case KEY_STAR:
							if (cheatsEnabled && !busy)
							{
								hidePopup();

								GameState.pickups = GameEngine.pickupCount = GameState.totalPickups;

								GameState.phase = 3;
							}
							break;
						case KEY_NUM2:
							DCTuxedo.keyFlags |= 4;
							break;
						case KEY_NUM4:
							DCTuxedo.keyFlags |= 1;
							break;
						case KEY_NUM5:
							DCTuxedo.keyFlags |= 16;
							GameState.firePressed = true;
							break;
						case KEY_NUM6:
							DCTuxedo.keyFlags |= 2;
							break;
						case KEY_NUM8:
							DCTuxedo.keyFlags |= 8;
							break;
						default:
							break;
					}
				}

				if (eventType == 1)
				{
					// Stop the agent
					switch (gameKey)
					{
						case KEY_NUM2:
							DCTuxedo.keyFlags &= ~4;
							break;
						case KEY_NUM4:
							DCTuxedo.keyFlags &= ~1;
							break;
						case KEY_NUM5:
							DCTuxedo.keyFlags &= ~16;
							GameState.firePressed = false;
							break;
						case KEY_NUM6:
							DCTuxedo.keyFlags &= ~2;
							break;
						case KEY_NUM8:
							DCTuxedo.keyFlags &= ~8;
							break;
						default:
							break;
					}
				}

				// In phase 2, command 202 continues the mission and command 203 leaves it for the
				// map. Both first reset the commands to the single pause command 9.
				if (GameState.phase == 2)
				{
					if (eventType == 3 && keyCode == 202)
					{
						GameEngine.clearCommands();
						GameEngine.addCommand(9, 0);
						GameState.continueGame();
						DCTuxedo.keyFlags &= ~16;
						return;
					}

					if (eventType == 3 && keyCode == 203)
					{
						GameEngine.clearCommands();
						GameEngine.addCommand(9, 0);
						loadScene(13);
						return;
					}
					break;
				}

				// Outside the summary phases only the pause command is handled here. The code
				// below applies to phases 5 and 6.
				if (GameState.phase != 5 && GameState.phase != 6)
				{
					if (eventType == 3 && keyCode == 9)
					{
						showMenu(4);
						return;
					}
					break;
				}

				// Command 200 opens the detail page and command 5 returns to the summary. Both
				// restart the menu timers, so the page animation plays again.
				if (keyCode == 1)
				{
					GameState.firePressed = true;
				}

				if (keyCode == 200)
				{
					GameEngine.menuTime = 0;
					GameEngine.detailMenu.reset();
					GameState.phase = 6;
				}

				if (keyCode == 5)
				{
					GameEngine.summaryTime = 0;
					GameEngine.menuTime = 0;
					GameEngine.summaryMenu.reset();
					GameState.phase = 5;
					return;
				}
				break;
			// Scene 1002 has the same summary and detail menus, chosen by GameState.launchPhase 3
			// and 4.
			case 1002:
				if (GameEngine.summaryMenu != null)
				{
					if (GameState.launchPhase == 3)
					{
						GameEngine.summaryMenu.handleKey(keyCode, eventType);
					}
					else if (GameState.launchPhase == 4)
					{
						GameEngine.detailMenu.handleKey(keyCode, eventType);
					}
				}

				if (eventType == 3)
				{
					if (keyCode == 9)
					{
						hidePopup();
						showMenu(4);
					}

					if (GameState.launchPhase == 3 || GameState.launchPhase == 4)
					{
						if (keyCode == 1)
						{
							GameState.actionPressed = true;
						}

						if (keyCode == 200)
						{
							GameEngine.menuTime = 0;
							GameEngine.detailMenu.reset();
							GameState.launchPhase = 4;
						}

						if (keyCode == 5)
						{
							GameEngine.summaryTime = 0;
							GameEngine.menuTime = 0;
							GameEngine.summaryMenu.reset();
							GameState.launchPhase = 3;
						}
					}
				}

				if (eventType == 0)
				{
					switch (gameKey)
					{
						case KEY_STAR:
							// Shortcut, unless busy: hits every target. With a base, it then plays
							// the recall phase 5 while the camera scrolls to the base over 3500
							// ms. Without one, it goes straight to the summary build in phase 2.
							if (cheatsEnabled && !busy)
							{
								hidePopup();

								int targetCount = GameEngine.getTargetCount();
								for (int hit = 0; hit < targetCount; hit++)
								{
									GameEngine.applyHit(7, 1);
								}

								if (hasBase)
								{
									GameState.recallTimer = 0;

									GameState.launchPhase = 5;

									int baseX = GameEngine.base.x;
									int baseY = GameEngine.base.y;

									// Scroll the camera to the base
									GameEngine.scrollTo(baseX - (screenWidth >> 1),
											baseY - (screenHeight >> 1), 3500);
									break;
								}

								GameState.launchPhase = 2;
							}
							break;
						case KEY_NUM2:
							DCTuxedo.keyFlags |= 4;
							break;
						case KEY_NUM4:
							DCTuxedo.keyFlags |= 1;
							break;
						case KEY_NUM5:
							DCTuxedo.keyFlags |= 16;
							GameState.actionPressed = true;
							break;
						case KEY_NUM6:
							DCTuxedo.keyFlags |= 2;
							break;
						case KEY_NUM8:
							DCTuxedo.keyFlags |= 8;
							break;
						default:
							break;
					}
				}

				// A release clears its matching bit, and the method then returns for every
				// release.
				if (eventType == 1)
				{
					switch (gameKey)
					{
						case KEY_NUM2:
							DCTuxedo.keyFlags &= ~4;
							return;
						case KEY_NUM4:
							DCTuxedo.keyFlags &= ~1;
							return;
						case KEY_NUM5:
							DCTuxedo.keyFlags &= ~16;
							GameState.actionPressed = false;
							break;
						case KEY_NUM6:
							DCTuxedo.keyFlags &= ~2;
							return;
						case KEY_NUM8:
							DCTuxedo.keyFlags &= ~8;
							return;
						default:
							break;
					}
					return;
				}
				break;
			case 1004:
				return;
			default:
				break;
		}
	}

	/**
	 * Chooses between two ending scenes by total stars: 165 or more loads scene 9, fewer loads
	 * scene 7. Neither scene marks sprite sets, so loadScene switches to it at once.
	 */
	private static void showEnding()
	{
		if (score >= 165)
		{
			loadScene(9);
			return;
		}

		loadScene(7);
	}

	/* Camera movement towards the selected node */
	private static final void focusCamera(int duration)
	{
		// Aims the camera so the selected node is centred, and sets the cursor destination to the
		// node, all in 16.16. Velocity is the remaining distance divided by duration ms, so
		// duration must not be 0. Example: camera at 0, target 100 px (6553600), duration 1024
		// gives 6400 per ms, which covers exactly 100 px in 1024 ms.
		targetX = ((GameEngine.mapNodes[selectedNode][0] - (screenWidth >> 1)) << 16);
		targetY = ((GameEngine.mapNodes[selectedNode][1] - (screenHeight >> 1)) << 16);
		destX = GameEngine.mapNodes[selectedNode][0] << 16;
		destY = GameEngine.mapNodes[selectedNode][1] << 16;
		cameraVelX = (targetX - cameraX) / duration;
		cameraVelY = (targetY - cameraY) / duration;
		DCTuxedo.cameraTimer = duration;
	}

	/**
	 * Reacts to platform events by number. Event 2 restarts through the start-up state 24. Event 0
	 * clears input repeat and opens the pause menu in play states, or the main menu on the splash.
	 * Event 1 resets held keys. Event 5 frees the scene sprites and opens the dialogue state,
	 * which then returns to menu 2.
	 */
	public final void handleSystemEvent(int event)
	{
		if (DCTuxedo.state == 1000)
		{
			return;
		}

		if (event == 2)
		{
			nextState = 24;
		}

		if (event == 0)
		{
			stateCounters[0] = 0;
			Menu.repeatTimer = 0;

			// Loading, start-up, menu, carousel, score, dialogue, settings-save and splash states
			// keep their screen; every other state gets the pause menu.
			if (DCTuxedo.state != 1 && DCTuxedo.state != 1000
					&& DCTuxedo.state != 24)
			{
				if (DCTuxedo.state != 0 && DCTuxedo.state != 16
						&& DCTuxedo.state != 14 && DCTuxedo.state != 15
						&& DCTuxedo.state != 1 && DCTuxedo.state != 24
						&& DCTuxedo.state != 18 && DCTuxedo.state != 2
						&& DCTuxedo.state != 23 && DCTuxedo.state != 1000
						&& DCTuxedo.state != 17)
				{
					showMenu(4);
				}
				else if (DCTuxedo.state == 2)
				{
					showMenu(2);
				}
			}
		}

		// The sound start becomes pending again in state 0 (except under menus 0, 1, 3, 4 and 5)
		// and in the dialogue, and the splash re-runs its entry code.
		if (event == 1)
		{
			if ((DCTuxedo.state == 0)
					&& (activeMenu != 4 && activeMenu != 5 && activeMenu != 1 && activeMenu != 0 && activeMenu != 3)
					|| (DCTuxedo.state == 18))
			{
				stateCounters[0] = 1;
			}

			if (DCTuxedo.state == 2)
			{
				nextState = 2;
			}

			Menu.repeatTimer = 0;
			keyFlags = 0;
		}

		if (event == 5)
		{
			releaseSceneResources();
			nextState = 18;
			stateCounters[6] = 0;
			stateCounters[7] = 2;
		}
	}

	public final String[][] getInfoStrings()
	{
		return new String[][] { { GameEngine.getString(119) } };
	}

	public final String formatInt(int unformattedInt)
	{
		return new StringBuffer().append(unformattedInt).toString();
	}

	public final void poll()
	{
		System.currentTimeMillis();
	}

	/**
	 * Advances the game by timePassed ms in three stages. First a pending nextState is applied and
	 * the new state's entry code runs, then a queued menu is activated, then the current state's
	 * tick logic runs. Exceptions are printed and swallowed, so one failing tick does not stop the
	 * loop.
	 */
	public final void update(int timePassed)
	{
		// Queued input is flushed, except in the map and the 1001, 1002 and 1004 states, which
		// read held keys.
		if (DCTuxedo.state != 1002 && DCTuxedo.state != 13
				&& DCTuxedo.state != 1004 && DCTuxedo.state != 1001)
		{
			GameCanvas.flushInput();
		}

		try
		{
			// On a transition keyFlags is cleared, so a key from the old state cannot trigger the
			// new one. The pause menu is rebuilt because its entries depend on previousState.
			if (DCTuxedo.nextState != -1)
			{
				DCTuxedo.keyFlags = 0;
				DCTuxedo.previousState = DCTuxedo.state;
				DCTuxedo.state = DCTuxedo.nextState;
				nextState = -1;
				buildPauseMenu();

				switch (DCTuxedo.state)
				{
					case 0:
						progress = 0;
						keyFlags = 0;

						// Coming back from the carousel without interaction makes the sound start
						// pending again. The main menu is rebuilt once, so its carousel entry
						// reflects soundEnabled.
						if (previousState == 16 && !carouselInteracted)
						{
							stateCounters[0] = 1;
							retries = 2;
						}

						if (previousState == 16 && !mainMenuRebuilt)
						{
							buildMenus(false);
							mainMenuRebuilt = true;
						}
						break;
					// State 23 disables the sprite cache and then falls through into the entry
					// code of state 1.
					case 23:
						AnimatedSprite.setCacheEnabled(false);
					case 1:
						stateCounters[1] = 0;
						progress = 0;
						keyFlags = 0;

						GameCanvas.getInstance().poll();

						GameEngine.clearCommands();
						break;
					case 2:
						keyFlags = 0;
						break;
					// State 5 clears the step counter and then falls through into the entry code
					// of state 1000.
					case 5:
						stateCounters[1] = 0;
					case 1000:
						keyFlags = 0;

						GameEngine.clearCommands();
						AnimatedSprite.setCacheEnabled(false);
						break;
					case 6:
					case 7:
					case 8:
					case 9:
						progress = 0;
						keyFlags = 0;
						animTime = 0;

						if (DCTuxedo.state == 8)
						{
							menus[18].reset();
						}
						else if (DCTuxedo.state == 6)
						{
							menus[16].reset();
						}
						else if (DCTuxedo.state == 7)
						{
							menus[17].reset();
						}
						else if (DCTuxedo.state == 9)
						{
							menus[19].reset();
						}
						break;
					// Entering the map saves progress. If GameEngine reports that the mission
					// ended, scene 22 follows, or the ending in chapter 6. Otherwise sound 262146
					// starts and the map commands are set.
					case 13:
						GameEngine.summaryMenu = null;
						GameEngine.detailMenu = null;

						saveGame();

						if (GameEngine.missionEnded)
						{
							GameEngine.missionEnded = false;

							if (chapter != 6)
							{
								loadScene(22);
							}
							else
							{
								showEnding();
							}
						}
						else
						{
							AnimatedSprite.playSound(262146, -1);
							setMapCommands();
						}
						break;
					case 15:
						stateCounters[0] = 1;

						GameEngine.clearCommands();

						((boolean[]) scores[3])[0] = false;

						if (GameEngine.scoreTableInfo[0] != 1)
						{
							GameEngine.scoreTableInfo[3] = 0;
						}
						else
						{
							GameEngine.scoreTableInfo[3] = 1;
						}
						break;
					// Carousel entry: reads the page layout resource, registers command 34, and
					// builds the link list from app property 5 before creating the pages.
					case 16:
					{
						AnimatedSprite.setCacheEnabled(true);

						GameEngine.clearCommands();

						byte[] bytes = GameEngine.loadResource(262148);

						ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);

						DataInputStream dataStream = new DataInputStream(byteStream);

						try
						{
							// The layout resource holds a count byte n, then n records of four
							// ints. They are stored transposed, so layout[j][i] is field j of
							// record i. A read failure leaves the remaining entries at 0.
							byte length = dataStream.readByte();
							Carousel.layout = new int[4][length];
							for (int i = 0; i < length; i++)
							{
								for (int j = 0; j < 4; j++)
								{
									Carousel.layout[j][i] = dataStream.readInt();
								}
							}

							dataStream.close();
							byteStream.close();
						}
						catch (IOException e)
						{
						}

						GameEngine.registerCommand(34, 128, null, 0);

						String text;
						String[] links;
						if ((text = GameEngine.getAppProperty(5)) != null)
						{
							// Count the links separated by "!.!"
							int count = 0;
							int separator;
							// Counts the segments separated by "!.!": each pass counts one segment
							// and jumps past the next separator. Example: "a!.!b" gives 2, while a
							// trailing separator adds nothing, so "a!.!" gives 1.
							for (int start = 0; start < text.length(); start = separator + "!.!".length())
							{
								count++;
								if ((separator = text.indexOf("!.!", start)) == -1)
								{
									break;
								}
							}

							String[] parsedLinks = new String[count];
							int previousIndex = 0;
							String stringLanguage = GameEngine.getString(129);
							for (int i = 0; i < count; i++)
							{
								int end;
								if ((end = text.indexOf("!.!", previousIndex)) == -1)
								{
									end = text.length();
								}

								// An empty segment becomes "nolink", and "none" gives a null
								// entry. A real link gets any missing query parameters appended:
								// aid, clk, car from app property 2, and lng from string 129.
								if (previousIndex < end)
								{
									String link = text.substring(previousIndex, end);

									if ("none".equals(link))
									{
										parsedLinks[i] = null;
									}
									else if (!"nolink".equals(link))
									{
										if (link.indexOf("aid=") == -1)
										{
											link = new StringBuffer().append(link)
													.append("&aid=APP_ID").toString();
										}

										if (link.indexOf("clk=") == -1)
										{
											link = new StringBuffer().append(link)
													.append("&clk=0").toString();
										}

										if (link.indexOf("car=") == -1)
										{
											link = new StringBuffer().append(link)
													.append("&car=")
													.append(GameEngine.getAppProperty(2))
													.toString();
										}

										if (link.indexOf("lng") == -1)
										{
											link = new StringBuffer().append(link)
													.append("&lng=")
													.append(stringLanguage)
													.toString();
										}

										parsedLinks[i] = link;
									}
									else
									{
										parsedLinks[i] = "nolink";
									}
								}
								else
								{
									parsedLinks[i] = "nolink";
								}

								String str;
								// A non-empty property named with the segment index overrides the
								// parsed entry. A value of "none", or one equal to app property
								// 25, yields null.
								if ((str = GameEngine.getProperty(new StringBuffer()
										.append("DCHOC-GMG-").append(i).toString())) != null
										&& !str.equals(""))
								{
									String trimmed;
									if ((trimmed = str.trim()).equals("none")
											|| trimmed.equals(GameEngine.getAppProperty(25)))
									{
										trimmed = null;
									}
									parsedLinks[i] = trimmed;
								}
								previousIndex = end + "!.!".length();
							}

							links = parsedLinks;
						}
						else
						{
							// Without app property 5 the list holds a single "none" entry.
							links = new String[] { "none" };
						}

						// Creation of carousel
						Carousel.create(Carousel.layout[1],
								Carousel.layout[3], Carousel.layout[0],
								Carousel.layout[2], links, 34, 5);
						break;
					}
					case 18:
						AnimatedSprite.setCacheEnabled(true);

						stateCounters[0] = 1;

						GameEngine.clearCommands();
						break;
					// Re-entering the upgrade screen resets whichever menu its current mode shows.
					case 20:
						if (DCTuxedo.menuMode == 3)
						{
							upgradeMenu.setSoftKey(0, 0);
							subMenu.reset();
						}
						else if (DCTuxedo.menuMode == 1)
						{
							upgradeMenu.setSoftKey(0, 0);
							upgradeMenu.reset();
						}
						break;
					case 21:
						DCTuxedo.animTime = 0;
						keyFlags = 0;

						menus[21].reset();
						break;
					case 22:
						GameEngine.clearCommands();

						GameEngine.addCommand(14, 0);

						progress = 0;
						keyFlags = 0;
						animTime = 0;
						break;
					case 24:
						stateCounters[1] = 0;
						break;
					// Resuming scene 1001 resets the menu of the current phase. Outside the menu
					// phases it restores the pause command 9.
					case 1001:
						if (GameState.phase == 2)
						{
							GameState.resultMenu.reset();
						}
						else if (GameState.phase != 4 && GameState.phase != 5)
						{
							if (GameState.phase == 6)
							{
								GameEngine.detailMenu.reset();
							}
							else
							{
								GameEngine.clearCommands();
								GameEngine.addCommand(9, 0);
							}
						}
						else
						{
							GameEngine.summaryMenu.reset();
						}

						AnimatedSprite.playSound(262147, -1);
						break;
					case 1002:
						if (GameState.launchPhase != 2 && GameState.launchPhase != 3)
						{
							if (GameState.launchPhase == 4)
							{
								GameEngine.detailMenu.reset();
							}
							else
							{
								GameEngine.clearCommands();
								GameEngine.addCommand(9, 0);
							}
						}
						else
						{
							GameEngine.summaryMenu.reset();
						}

						AnimatedSprite.playSound(262144, -1);
						break;
					default:
						break;
				}

				// The tick accumulator restarts, so the new state's first step is not driven by
				// time spent in the old state.
				DCTuxedo.accumulatedTime = 0;

				GameCanvas.getInstance().poll();
			}

			// A queued menu becomes active only once state 0 is in force, which is why showMenu
			// sets both fields.
			if (queuedState != -1 && DCTuxedo.state == 0)
			{
				activeMenu = queuedState;
				menus[activeMenu].reset();
				queuedState = -1;

				if (activeMenu == 0)
				{
					stateCounters[8] = menus[activeMenu].getSelected();
				}

				if (activeMenu != 1 && activeMenu != 0)
				{
					if (activeMenu == 4 || activeMenu == 5
							|| activeMenu == 20 || activeMenu == 6
							|| activeMenu == 3)
					{
						AnimatedSprite.setCacheEnabled(false);
					}

					// For these content menus, a retries value of 0 makes the sound start pending
					// again, unless the carousel was used; in that case only the carousel flag is
					// cleared.
					if ((activeMenu == 2 || activeMenu == 10 || activeMenu == 22 || activeMenu == 11 || activeMenu == 12 || activeMenu == 13 || activeMenu == 14 || activeMenu == 15)
							&& retries == 0)
					{
						if (!carouselInteracted)
						{
							stateCounters[0] = 1;
							retries = 2;
						}
						else
						{
							carouselInteracted = false;
						}
					}
				}

				keyFlags = 0;
				Menu.repeatTimer = 0;
			}

			// Under menus other than the listed ones, a pending sound start (flag 1) plays sound
			// 262144 and marks it as played.
			if (DCTuxedo.state == 0 && activeMenu != 4 && activeMenu != 5
					&& activeMenu != 1 && activeMenu != 0 && activeMenu != 3
					&& activeMenu != 20 && activeMenu != 7 && activeMenu != 24
					&& activeMenu != 26 && activeMenu != 25 && activeMenu != 6
					&& stateCounters[0] == 1)
			{
				AnimatedSprite.playSound(262144, -1);
				stateCounters[0] = 2;
			}

			switch (DCTuxedo.state)
			{
				case 0:
					// Menus 0 and 1 update on every call. Other menus update only after more than
					// 20 ms have gathered; for example, three 8 ms calls give one update of 24 ms.
					if (activeMenu >= 2)
					{
						if ((accumulatedTime += timePassed) > 20)
						{
							if (accumulatedTime > 200)
								accumulatedTime = 200;

							updateMenu();

							needsRedraw = true;
							accumulatedTime = 0;
							return;
						}
						break;
					}

					updateMenu();
					needsRedraw = true;
					return;
				case 1:
					updateLoading(timePassed);
					return;
				// Splash timing: a key press skips to 5000 ms, or to 9000 ms when already past
				// 5000. At 9000 the splash images are dropped and the main menu is shown.
				case 2:
					progress += timePassed;

					if (keyFlags != 0)
					{
						if (progress < 5000)
						{
							progress = 5000;
						}
						else
						{
							progress = 9000;
						}

						keyFlags = 0;
					}

					if (progress > 5000 && !thresholdPassed)
					{
						AnimatedSprite.playSound(262144, -1);

						stateCounters[0] = 2;

						thresholdPassed = true;
					}

					if (progress >= 9000)
					{
						images[0] = null;
						images[2] = null;

						showMenu(2);

						return;
					}
					break;
				case 3:
					return;
				case 5:
					return;
				case 6:
				case 7:
				case 8:
				case 9:
					// Message states update their menu and the camera, then act on any key result.
					// State 8 goes to the ending. State 6 goes to the main menu, and bit 16 also
					// resets the saved game first. States 7 and 9 finish the mission in mode 2 on
					// bit 16, or go to state 6 otherwise.
					if ((accumulatedTime += timePassed) > 20)
					{
						if (accumulatedTime > 200)
							accumulatedTime = 200;

						if (DCTuxedo.state == 6)
						{
							menus[16].update(accumulatedTime);
						}
						else if (DCTuxedo.state == 9)
						{
							menus[19].update(accumulatedTime);
						}
						else if (DCTuxedo.state == 8)
						{
							menus[18].update(accumulatedTime);
						}
						else
						{
							menus[17].update(accumulatedTime);
						}

						updateCamera(accumulatedTime);

						animTime += accumulatedTime;

						if (keyFlags != 0)
						{
							if (DCTuxedo.state == 8)
							{
								showEnding();
							}
							else if (DCTuxedo.state != 7
									&& DCTuxedo.state != 9)
							{
								if (DCTuxedo.state == 6)
								{
									if ((keyFlags & 16) != 0)
									{
										resetGame();
									}

									stateCounters[0] = 1;

									showMenu(2);
								}
								else
								{
									loadScene(22);
								}
							}
							else if ((keyFlags & 16) != 0)
							{
								finishMission(2);
							}
							else
							{
								nextState = 6;
							}
						}

						needsRedraw = true;
						accumulatedTime = 0;
					}
					break;
				case 13:
				case 22:
					// Reload the map scene if its sprites are missing and no scene is on its way
					if (selectedNode != 55 && nextState == -1
							&& (mapSprites == null || cursorSprite == null))
					{
						if (DCTuxedo.state == 20)
						{
							if (menuMode == 1)
							{
								subMenu = createMessageMenu(null, GameEngine
										.getString(getUpgradeTextId(upgradeMenu.getSelected())));

								subMenu.setSoftKey(5, 1);
								subMenu.setSoftKey(201, 0);
								setMenuMode(3);
							}

							if (menuMode == 3)
							{
								GameEngine.clearCommands();
								applyUpgrade(upgradeMenu.getSelected());
								loadScene(13);
							}
						}
						else
						{
							loadScene(13);
						}
					}

					// The map and the map pan share the 20 ms gate used by the other animated
					// states.
					if ((accumulatedTime += timePassed) > 20)
					{
						if (accumulatedTime > 200)
							accumulatedTime = 200;

						if (DCTuxedo.state == 22)
						{
							animTime += accumulatedTime;

							// The pan ends after 5 s or on any key. The camera then snaps to the
							// selected node and the map state takes over.
							if (animTime > 5000 || keyFlags != 0)
							{
								// Snap the camera to the selected node
								cameraX = (GameEngine.mapNodes[selectedNode][0] - (screenWidth >> 1)) << 16;

								cameraY = (GameEngine.mapNodes[selectedNode][1] - (screenHeight >> 1)) << 16;

								cameraVelX = 0;
								cameraVelY = 0;
								DCTuxedo.cameraTimer = 0;

								nextState = 13;
							}
						}

						if (DCTuxedo.state == 13)
						{
							updatePopup(accumulatedTime);

							// Alert message
							if (alertTimer > 0)
							{
								// alertTimer grows by the raw frame time, not by the gated step,
								// and switches off once it passes 15000 ms.
								if (alertTimer > 15000)
								{
									alertTimer = -1;
								}
								else
								{
									alertTimer += timePassed;
								}
							}
						}

						// Only these five map sprites animate; the others keep their current
						// frame.
						if (mapSprites != null)
						{
							mapSprites[2].update(accumulatedTime);
							mapSprites[13].update(accumulatedTime);
							mapSprites[14].update(accumulatedTime);
							mapSprites[15].update(accumulatedTime);
							mapSprites[12].update(accumulatedTime);
						}

						updateCamera(accumulatedTime);

						// Moving cursor
						switch (moveMode)
						{
							// The cursor slides 4500 fixed-point units per ms, about 69 px per
							// second; 20 ms moves it 90000 units, just under 1.4 px. It stops
							// exactly on destX or destY, which focusCamera set, and the map
							// commands are then refreshed so the enter command can reappear.
							case 0:
								cursorY -= 4500 * accumulatedTime;

								if (cursorY < destY)
								{
									cursorY = destY;
									moveMode = -1;
									setMapCommands();
								}
								break;
							case 1:
								cursorX += 4500 * accumulatedTime;

								if (cursorX > destX)
								{
									cursorX = destX;
									moveMode = -1;
									setMapCommands();
								}
								break;
							case 2:
								cursorY += 4500 * accumulatedTime;

								if (cursorY > destY)
								{
									cursorY = destY;
									moveMode = -1;
									setMapCommands();
								}
								break;
							case 3:
								cursorX -= 4500 * accumulatedTime;

								if (cursorX < destX)
								{
									cursorX = destX;
									moveMode = -1;
									setMapCommands();
								}
								break;
							default:
								break;
						}

						cursorSprite.update(accumulatedTime);

						needsRedraw = true;
						accumulatedTime = 0;
						return;
					}
					break;
				case 14:
					return;
				// The score screen returns to the main menu once GameEngine.updateScores reports
				// 1.
				case 15:
					if (GameEngine.updateScores(scores, timePassed) == 1)
					{
						stateCounters[0] = 1;
						showMenu(2);
						return;
					}
					break;
				// Carousel tick: picks the page for targetIndex (-1 error page, -2 no-link page).
				// A page that is not yet current is made current and reset, so a page change shows
				// one tick later. Otherwise the page's update result is handled. A result of 1
				// (link opened) or 2 (closed) tears down the carousel and returns to the main
				// menu, and an empty link list exits at once.
				case 16:
				{
					GameCanvas.flushInput();

					int result = 0;
					Carousel.time += timePassed;

					int exitCode;
					if (Carousel.links.length == 0)
					{
						exitCode = 2;
					}
					else
					{
						Menu page = null;

						if (Carousel.targetIndex >= 0)
						{
							page = Carousel.pages[Carousel.targetIndex];
						}
						else if (Carousel.targetIndex == -1)
						{
							page = Carousel.errorPage;
						}
						else if (Carousel.targetIndex == -2)
						{
							page = Carousel.noLinkPage;
						}

						if (Carousel.current != null && Carousel.current == page)
						{
							int[] selection;
							if ((selection = Carousel.current.update(timePassed)) != null)
							{
								if (Carousel.currentIndex < 0)
								{
									if (Carousel.currentIndex == -2)
									{
										Carousel.targetIndex = Carousel.returnIndex;
									}
									else
									{
										result = 2;
									}
								}
								else if (selection[1] == Carousel.selectCommand)
								{
									// Selecting an entry: "nolink" shows the no-link page and
									// remembers the index to come back to. Any other entry is
									// opened as a URL, and a failure shows the error page.
									if ((Carousel.url = Carousel.links[Carousel.currentIndex]).equals("nolink"))
									{
										Carousel.returnIndex = Carousel.currentIndex;
										Carousel.targetIndex = -2;
									}
									else if (GameCanvas.openUrl(Carousel.url))
									{
										result = 1;
									}
									else
									{
										Carousel.targetIndex = -1;
									}
								}
								else
								{
									result = 2;
								}
							}
						}
						else
						{
							Carousel.currentIndex = Carousel.targetIndex;
							Carousel.current = page;
							page.reset();
						}

						if (result != 0)
						{
							Carousel.currentIndex = 0;
							Carousel.targetIndex = 0;
							GameEngine.clearCommands();
							Carousel.current = null;
							Carousel.pages = null;
							Carousel.errorPage = null;
							Carousel.noLinkPage = null;
							Carousel.leftArrow = null;
							Carousel.rightArrow = null;
						}

						exitCode = result;
					}

					if (exitCode != 0)
					{
						showMenu(2);
						return;
					}
					break;
				}
				// The settings save runs over two calls. The first only sets the step, so one
				// frame passes. The second goes to the stored target (a menu when the state target
				// is 0) and then writes the settings.
				case 17:
					if (stateCounters[1] == 0)
					{
						stateCounters[1] = 50;
						return;
					}

					if (stateCounters[4] == 0)
					{
						showMenu(stateCounters[5]);
					}
					else
					{
						nextState = stateCounters[4];
					}

					saveSettings();
					return;
				// Dialogue end: result 1 clears limitedMode and any other result sets it, and
				// result 3 opens the main menu. Otherwise, target 17 saves settings and restarts
				// loading in state 1, and target 0 opens menu stateCounters[7]. Any other target
				// is switched to directly, or loaded as a scene when pendingSceneLoad is set.
				case 18:
				{
					int result;
					if ((result = dialogue.update(timePassed)) != 0)
					{
						limitedMode = result != 1;

						if (result == 3)
						{
							showMenu(2);
							return;
						}

						if (stateCounters[6] == 17)
						{
							saveSettingsThen(1, 0);
							return;
						}

						if (stateCounters[6] == 0)
						{
							showMenu(stateCounters[7]);
							return;
						}

						if (pendingSceneLoad)
						{
							loadScene(stateCounters[6]);
							pendingSceneLoad = false;
							return;
						}

						nextState = stateCounters[6];
						return;
					}
					break;
				}
				case 20:
				{
					// The camera is clamped to the map here on every tick, because the upgrade
					// screen does not call updateCamera.
					if (DCTuxedo.cameraX < 0)
					{
						DCTuxedo.cameraX = 0;
					}
					else if (GameEngine.mapWidth > screenWidth
							&& DCTuxedo.cameraX >> 16 > GameEngine.mapWidth
									- screenWidth)
					{
						DCTuxedo.cameraX = (GameEngine.mapWidth - screenWidth) << 16;
					}

					if (DCTuxedo.cameraY >> 16 < GameEngine.mapTop)
					{
						DCTuxedo.cameraY = GameEngine.mapTop << 16;
					}
					else if (GameEngine.mapHeight > screenHeight
							&& DCTuxedo.cameraY >> 16 > GameEngine.mapHeight
									- screenHeight)
					{
						DCTuxedo.cameraY = (GameEngine.mapHeight - screenHeight) << 16;
					}

					// Upgrade screen phases, as described at menuMode: the timed phases move on
					// after 500 or 1000 ms of menuTimer.
					switch (DCTuxedo.menuMode)
					{
						case 0:
							if ((DCTuxedo.menuTimer += timePassed) > 500)
							{
								setMenuMode(1);
								return;
							}
							break;
						case 1:
							DCTuxedo.menuTimer += timePassed;
							upgradeMenu.update(timePassed);
							return;
						case 2:
							if ((DCTuxedo.menuTimer += timePassed) > 1000)
							{
								setMenuMode(3);
							}

							subMenu.update(timePassed);
							return;
						case 3:
							DCTuxedo.menuTimer += timePassed;
							subMenu.update(timePassed);
							return;
						case 4:
							if ((DCTuxedo.menuTimer += timePassed) > 1000)
							{
								setMenuMode(1);
							}

							subMenu.update(timePassed);
							return;
						case 5:
							if ((DCTuxedo.menuTimer += timePassed) > 500)
							{
								DCTuxedo.nextState = 13;
								return;
							}
							break;
						default:
							upgradeMenu.update(timePassed);
							break;
					}
					return;
				}
				// Replay prompt: bit 16 starts the mission. Any other answer returns to the map,
				// with the first-node hint popup while node 1 is not completed.
				case 21:
					DCTuxedo.animTime += timePassed;

					menus[21].update(timePassed);

					if (keyFlags != 0)
					{
						if ((keyFlags & 16) != 0)
						{
							loadScene(1001);
							return;
						}

						if (DCTuxedo.nodeProgress[1] < 2)
						{
							if (DCTuxedo.selectedNode != 61)
							{
								setPopupText(GameEngine.getString(93));
							}
							else
							{
								setPopupText(GameEngine.getString(92));
							}

							showPopup();

							DCTuxedo.promptShown = true;
						}

						DCTuxedo.nextState = 13;
						return;
					}
					break;
				// Staged over four calls (steps 0, 25, 75 and 100), so the bar drawn for state 23
				// advances between them. The last step rebuilds all menus and saves settings
				// before opening menu 5.
				case 23:
					if (stateCounters[1] == 100)
					{
						buildMenus(true);
						saveSettingsThen(0, 5);
						return;
					}

					if (stateCounters[1] == 75)
					{
						stateCounters[1] = 100;
						return;
					}

					if (stateCounters[1] == 25)
					{
						registerCommands();

						stateCounters[1] = 75;
						return;
					}

					stateCounters[1] = 25;
					return;
				// Start-up runs one step per call, 10 apart, from 10 to 90; step 0 only advances
				// the counter. At 100 it opens the dialogue if it asks to be shown, otherwise menu
				// 1.
				case 24:
				{
					int step;
					if ((step = stateCounters[1]) != 0)
					{
						if (step == 10)
						{
							// The settings record holds an int volume, then a boolean
							// soundEnabled, as written by saveSettings. Volume 3 is set first as
							// the default for a missing or short record.
							byte[] bytes = GameEngine.loadRecord("s2");

							GameEngine.setVolume(3);

							if (bytes != null)
							{
								try
								{
									DataInputStream stream = new DataInputStream(
											new ByteArrayInputStream(bytes));

									int volume = stream.readInt();

									GameEngine.setVolume(volume);
									GameEngine.applyVolume(volume);

									soundEnabled = stream.readBoolean();
								}
								catch (Exception e)
								{
								}

								stateCounters[2] = 1;
							}

							if (GameEngine.getAppProperty(7) != null)
							{
								stateCounters[2] = 1;
							}

							registerCommands();
							dialogue = GameEngine.createTutorial();
						}
						else if (step == 20)
						{
							try
							{
								AnimatedSprite.loadPalettes();
							}
							catch (Exception e)
							{
							}
						}
						else if (step == 30)
						{
							GameEngine.loadImage(196611);

							fonts = new Font[3];

							fonts[0] = Font.getFont(fontSpecs[0][0],
									fontSpecs[0][1], fontSpecs[0][2]);

							fonts[1] = Font.getFont(fontSpecs[1][0],
									fontSpecs[1][1], fontSpecs[1][2]);

							fonts[2] = Font.getFont(fontSpecs[2][0],
									fontSpecs[2][1], fontSpecs[2][2]);
						}
						else if (step == 40)
						{
							Menu.setArrows(new AnimatedSprite(AnimatedSprite.loadAnimations(new int[] {
									327695, 262164 })), new AnimatedSprite(
									AnimatedSprite.loadAnimations(new int[] { 327706, 327713 })));
						}
						else if (step == 50)
						{
						}
						else if (step == 60)
						{
							Menu.setDefaultFonts(fonts[0], fonts[1], fonts[1]);

							screenWidth = 176;
							screenHeight = 206;
						}
						else if (step == 70)
						{
						}
						else if (step == 80)
						{
							// Menu 1 holds an image item and string 43. Its answers are handled in
							// case 1 of updateMenu.
							images = new Image[4];

							images[2] = AnimatedSprite.loadImage(327686);

							menus = new Menu[27];

							menuNextStates = new int[27];

							menus[1] = new Menu();

							menus[1].configure(1, 2, 3);
							menus[1].setSoftKey(2, 0);
							menus[1].setSoftKey(7, 1);
							menus[1].setItem(0, 1, null,
									new Image[] { images[2] },
									-1);
							menus[1].setItem(1, 1, GameEngine
									.getString(43), null, -1);
							menus[1].setMode(1);
							menus[1].setSize(screenWidth, screenHeight);
						}
						else if (step == 90)
						{
							// The popup is one menu reused for every hint; setPopupText retitles
							// it and lays it out again.
							popup = new Menu();
							popup.configure(1, 0, 0);
							popup.setTitle("", null);
							popup.setMode(8);

							popup.layout(getPopupY(), screenWidth,
									screenHeight);

							popup.setFonts(fonts[1], null, null);
							popupHeight = fonts[1].getHeight() + 8 + 2;
							popupState = 0;
							popupPhase = 0;
						}
					}

					stateCounters[1] += 10;

					if (stateCounters[1] >= 100)
					{
						if (dialogue.shouldShow(2))
						{
							limitedMode = true;
							nextState = 18;
							stateCounters[6] = 0;
							stateCounters[7] = 1;

							return;
						}

						showMenu(1);
					}
					return;
				}
				// Loads at most one marked sprite set per call, and only after the bar has been
				// drawn, so the bar keeps moving. Index 0 is skipped, and after each load the
				// index advances to the next set flagged 1. Once all are loaded, or the index
				// reaches 49, finishLoading runs once per call until it sets nextState.
				case 1000:
					if (loadBarDrawn)
					{
						if (loadedCount < loadTotal && loadIndex < 49)
						{
							if (loadIndex == 0)
							{
								loadIndex++;
								return;
							}

							if (loadFlags[loadIndex] == 1)
							{
								if (spriteFrames[loadIndex] == null)
								{
									spriteFrames[loadIndex] = AnimatedSprite
											.loadAnimation(loadOffsets[loadIndex]);
								}

								loadedCount++;

								loadFlags[loadIndex] = 2;
							}

							// Find the next loadable sprite
							if (loadedCount < loadTotal)
							{
								while (loadIndex < 49
										&& loadFlags[loadIndex] != 1)
								{
									loadIndex++;
								}
							}
							break;
						}

						finishLoading(frameCounter);
						return;
					}
					break;
				case 1001:
					if ((accumulatedTime += timePassed) > 20)
					{
						if (accumulatedTime > 200)
							accumulatedTime = 200;

						GameState.update(accumulatedTime);

						needsRedraw = true;
						accumulatedTime = 0;
						return;
					}
					break;
				case 1002:
					if ((accumulatedTime += timePassed) > 20)
					{
						if (accumulatedTime > 200)
							accumulatedTime = 200;

						// Launch physics uses its own wall-clock delta, clamped to 16 to 200 ms,
						// rather than the gated accumulated time.
						int dt = (int) ((GameState.now = System.currentTimeMillis()) - GameState.lastTime);

						// Constrain delta time
						if (dt <= 16)
							dt = 16;

						if (dt >= 200)
							dt = 200;

						GameState.lastTime = GameState.now;

						switch (GameState.launchPhase)
						{
							// Phase 0 lets entities and effects play out with the camera at the
							// start point, then enters phase 1 once no effects remain.
							case 0:
								GameEngine.updateEntities(dt);
								GameEngine.updateEffects(dt);
								GameEngine.updateCamera(dt,
										(GameEngine.startX >> 16) - GameEngine.viewOffsetX,
										(GameEngine.startY >> 16) - GameEngine.viewOffsetY);

								if (GameEngine.activeEffects == 0)
								{
									GameState.launchPhase = 1;
								}
								break;
							case 1:
							{
								updatePopup(dt);

								GameEngine.updateEntities(dt);

								// particleState is 0 before release, 1 in flight, 2 after the
								// first collision, 3 ending and 4 recall spin. States 0, 1 and 2
								// share the step below; state 1 first restarts animation 2 when
								// the current one has finished.
								switch (GameEngine.particleState)
								{
									case 1:
										if (GameEngine.particle.isFinished())
										{
											GameEngine.particle.play(2, 1000, false);
										}
									case 0:
									case 2:
									{
										if (GameState.trailTimer > 0)
										{
											GameState.trailTimer -= dt;
										}

										if (GameState.actionPressed)
										{
											// The action key releases the particle from state 0
											// only if its box overlaps nothing. In states 1 and 2
											// it spends a boost, when flag value 32 is owned, and
											// switches to the recall spin.
											if (GameEngine.particleState == 0)
											{
												if (GameEngine.particleState == 0
														&& GameEngine.collide(
																GameEngine.particle.x - (GameEngine.particleWidth << 16 >> 1),
																GameEngine.particle.y - (GameEngine.particleHeight << 16 >> 1),
																GameEngine.particleWidth,
																GameEngine.particleHeight, 0, 0, 0) == 0)
												{
													GameEngine.particle.play(1, 1, false);

													GameEngine.particleState = 1;

													GameEngine.stateTimer = 1024;
												}
											}
											else if (GameEngine.boosts > 0
													&& GameState.hasFlag(upgradeFlags, 32))
											{
												GameEngine.boosts--;

												GameEngine.particleState = 4;

												if (GameState.hintVisible)
												{
													hidePopup();

													GameState.hintVisible = false;
													GameState.hintPending = false;
												}
											}

											// The action key also swaps in GameState.hintText as
											// the popup when one is waiting. A sticky hint stays
											// shown until a boost hides it.
											if (!GameState.hintVisible)
											{
												hidePopup();

												if (GameState.hintText != null)
												{
													setPopupText(GameState.hintText);

													showPopup();

													if (GameState.hintSticky)
													{
														GameState.hintVisible = true;
													}

													GameState.hintText = null;
												}
											}

											GameState.actionPressed = false;
										}

										// physics[4] is added on every step. State 0 then zeroes
										// vertical speed, state 1 adds physics[2] on top, and
										// state 2 adds physics[4] a second time.
										GameEngine.velocityY += GameEngine.physics[4] * dt;

										int deltaX = 0;
										int deltaY = 0;

										if (GameEngine.particleState == 0)
										{
											GameEngine.viewOffsetX = screenWidth >> 3;
											GameEngine.viewOffsetY = screenHeight >> 3;

											if (GameEngine.particle.x >> 16 > GameEngine.mapColumns
													* GameEngine.tileSize)
											{
												GameState.endLaunch(false);
											}

											GameEngine.velocityY = 0;
											GameEngine.stepX = deltaX = GameEngine.velocityX
													* (GameEngine.scaleX * dt >> 16);
										}
										else if (GameEngine.particleState == 1)
										{
											// Horizontal drag removes half the speed times dt
											// divided by physics[1]. For example, speed 1000, dt
											// 20 and physics[1] of 100 remove 100. The speed is
											// floored at 0.
											GameEngine.velocityX -= (GameEngine.velocityX >> 1)
													* dt / GameEngine.physics[1];

											GameEngine.velocityY += GameEngine.physics[2] * dt;

											if (GameEngine.velocityX < 0)
											{
												GameEngine.velocityX = 0;
											}

											deltaX = GameEngine.velocityX * (GameEngine.scaleX * dt >> 16);
											deltaY = GameEngine.velocityY * (GameEngine.scaleY * dt >> 16);
										}
										else if (GameEngine.particleState == 2)
										{
											GameEngine.velocityY += GameEngine.physics[4] * dt;

											deltaX = GameEngine.velocityX * (GameEngine.scaleX * dt >> 16);
											deltaY = GameEngine.velocityY * (GameEngine.scaleY * dt >> 16);
										}

										// After release, the view offset eases from one eighth of
										// the screen to its centre as stateTimer counts down from
										// 1024. With width 176 the offset is 22 at 1024, 55 at 512
										// and 88 at 0.
										if (GameEngine.particleState != 0)
										{
											if (GameEngine.stateTimer >= 0)
											{
												int rangeX = (screenWidth >> 1) - (screenWidth >> 3);
												int rangeY = (screenHeight >> 1) - (screenHeight >> 3);

												GameEngine.viewOffsetX = (screenWidth >> 1)
														- (rangeX * GameEngine.stateTimer >> 10);

												GameEngine.viewOffsetY = (screenHeight >> 1)
														- (rangeY * GameEngine.stateTimer >> 10);

												GameEngine.stateTimer -= dt;
											}
											else
											{
												GameEngine.viewOffsetX = screenWidth >> 1;
												GameEngine.viewOffsetY = screenHeight >> 1;
											}
										}

										GameEngine.normalX = 0;
										GameEngine.normalY = 0;
										GameEngine.hitIndex = -1;

										GameState.bounced = false;

										// Only released particles collide. The box is centred on
										// the particle (size shifted left by 15 gives half the
										// size in 16.16) and tested against the move deltaX,
										// deltaY. normalX and normalY are cleared above and read
										// after the call.
										int collision = 0;
										if (GameEngine.particleState != 0)
										{
											collision = GameEngine.collide(
													GameEngine.particle.x - (GameEngine.particleWidth << 15),
													GameEngine.particle.y - (GameEngine.particleHeight << 15),
													GameEngine.particleWidth,
													GameEngine.particleHeight,
													deltaX, deltaY, 1);
										}

										if (collision != 0)
										{
											int hitTime = dt;

											GameEngine.groundTime = 0;

											// Start falling once something was hit
											if (GameEngine.particleState == 1)
											{
												GameEngine.particleState = 2;
												GameEngine.particle.play(3, 1, false);
											}

											// Split the velocity along the collision normal
											int normalLength = GameEngine.sqrt(GameEngine.normalX
													* GameEngine.normalX
													+ GameEngine.normalY
													* GameEngine.normalY) | 1;
											// Bounce in 8.8 fixed point. The normal becomes a unit
											// vector of length about 256, and the | 1 keeps the
											// divisor non-zero. Velocity is split into a tangent
											// part and a normal part, the normal part is reversed,
											// and each part is scaled by its damping over 256;
											// normalDamping 128 halves the rebound, for example.
											int unitX = (GameEngine.normalX << 8) / normalLength;
											int unitY = (GameEngine.normalY << 8) / normalLength;
											int tangentX = -unitY;
											int tangentY = unitX;
											int tangentSpeed = (GameEngine.velocityX * tangentX >> 8)
													+ (GameEngine.velocityY * tangentY >> 8);
											int tangentVelX = tangentSpeed * tangentX >> 8;
											int tangentVelY = tangentSpeed * tangentY >> 8;
											int keptX = GameEngine.tangentDamping * tangentVelX >> 8;
											int keptY = GameEngine.tangentDamping * tangentVelY >> 8;
											int normalSpeed = (GameEngine.velocityX * unitX >> 8)
													+ (GameEngine.velocityY * unitY >> 8);
											int reflectX = -(normalSpeed * unitX >> 8);
											int reflectY = -(normalSpeed * unitY >> 8);
											int reboundX = GameEngine.normalDamping * reflectX >> 8;
											int reboundY = GameEngine.normalDamping * reflectY >> 8;

											GameEngine.velocityX = keptX + reboundX;
											GameEngine.velocityY = keptY + reboundY;

											// High tangent damping with low normal damping counts
											// as sliding: no hit is counted, an animation from 3
											// to 5 plays on the listed normals, and stallTimer
											// drains while speed stays under 550, otherwise
											// refilling to 100. Any other contact counts toward
											// maxHits.
											if (GameEngine.tangentDamping >= 240
													&& GameEngine.normalDamping <= 35)
											{
												if (GameEngine.velocityX < 0)
												{
													if (GameEngine.normalX == -160
															&& GameEngine.normalY == -200)
													{
														GameEngine.particle.play(3 + GameEngine.random(3), -1, false);
													}
													else if (GameEngine.normalY == -256)
													{
														GameEngine.particle.play(3 + GameEngine.random(3), -1, false);
													}
												}
												else if (GameEngine.normalX == 160
														&& GameEngine.normalY == -200)
												{
													GameEngine.particle.play(3 + GameEngine.random(3), -1, false);
												}
												else if (GameEngine.normalY == -256)
												{
													GameEngine.particle.play(3 + GameEngine.random(3), -1, false);
												}

												if (GameEngine.length(GameEngine.velocityX,
														GameEngine.velocityY) < 550)
												{
													GameState.stallTimer -= hitTime;
												}
												else
												{
													GameState.stallTimer = 100;
												}
											}
											else
											{
												GameEngine.hits++;

												GameEngine.particle.play(3 + GameEngine.random(3), -1, false);

												if (!GameState.bounced)
												{
													GameState.bounced = true;
												}
											}
										}

										// Apply velocity to particle
										GameEngine.lastX = GameEngine.particle.x;
										// The previous position is kept in lastX and lastY before
										// the step is applied, and vertical speed is then capped
										// at physics[23] in both directions.
										GameEngine.lastY = GameEngine.particle.y;
										GameEngine.particle.x += GameEngine.stepX;
										GameEngine.particle.y += GameEngine.stepY;

										int verticalSpeed;
										if ((verticalSpeed = GameEngine.velocityY) < -GameEngine.physics[23])
										{
											GameEngine.velocityY = -GameEngine.physics[23];
										}
										else if (verticalSpeed > GameEngine.physics[23])
										{
											GameEngine.velocityY = GameEngine.physics[23];
										}

										GameEngine.particle.update(dt);

										// Spawn trail particles
										if ((GameEngine.particleState == 0 || GameEngine.particleState == 1)
												&& GameEngine.trailEnabled
												&& GameState.trailTimer <= 0)
										{
											// Trail effect 15 spawns near the particle at most
											// every 500 ms while the particle has not hit
											// anything.
											GameEngine.spawnEffect(
													(GameEngine.particle.x >> 16) + GameEngine.random(4) - 2,
													(GameEngine.particle.y >> 16) + GameEngine.random(4) - 2,
													15);

											GameState.trailTimer = 500;
										}

										// The launch ends after more than 3 hits, raised by 2 for
										// each of flag values 1 and 128 (so 7 with both), or once
										// the slide has stalled. Effects 6 and 3 then spawn at the
										// particle.
										int maxHits = 3;

										if (GameState.hasFlag(upgradeFlags, 1))
										{
											maxHits += 2;
										}

										if (GameState.hasFlag(upgradeFlags, 128))
										{
											maxHits += 2;
										}

										if (GameEngine.hits > maxHits
												|| GameState.stallTimer < 0)
										{
											GameEngine.stateTimer = 0;
											GameEngine.particleState = 3;

											GameEngine.spawnEffect(
													GameEngine.particle.x >> 16,
													GameEngine.particle.y >> 16,
													6);
											GameEngine.spawnEffect(
													GameEngine.particle.x >> 16,
													GameEngine.particle.y >> 16,
													3);
										}
										break;
									}
									// Ending: after 1300 ms with no effects left, the launch
									// result is reported. After 500 ms the screen shakes, unless
									// exactly one effect is active or a shake is already running.
									case 3:
										if ((GameEngine.stateTimer += dt) > 1300
												&& GameEngine.activeEffects == 0)
										{
											GameState.endLaunch(true);
											break;
										}

										if (GameEngine.stateTimer > 500
												&& GameEngine.activeEffects != 1
												&& !GameState.isShaking())
										{
											GameState.shake(1000);
										}
										break;
									// Recall spin: recallAngle is in 16.16, its integer part grows
									// by dt/8 per ms, and the mask keeps it non-negative. The
									// action key fires along the current angle at a speed of at
									// least 8500 and returns to state 2.
									case 4:
										// Recall
										GameState.recallAngle = (GameState.recallAngle + (dt << 16 >> 3)) & 0x7FFFFFFF;

										if (GameState.actionPressed)
										{
											int directionX = 256 * GameEngine.sin(GameState.recallAngle >> 16) >> 10;

											int directionY = 256 * GameEngine.cos(GameState.recallAngle >> 16) >> 10;

											int velocity;
											if ((velocity = GameEngine.length(GameEngine.velocityX,
													GameEngine.velocityY)) < 8500)
											{
												velocity = 8500;
											}

											GameEngine.particle.play(5, -1, false);

											GameEngine.velocityX = directionX * velocity >> 8;

											GameEngine.velocityY = directionY * velocity >> 8;

											GameEngine.particleState = 2;

											GameEngine.groundTime = 0;

											GameState.actionPressed = false;
										}
										break;
									default:
										break;
								}

								GameEngine.updateEffects(dt);

								GameEngine.updateCamera(dt,
										(GameEngine.particle.x >> 16) - GameEngine.viewOffsetX,
										(GameEngine.particle.y >> 16) - GameEngine.viewOffsetY);
								break;
							}
							// Phase 2 builds the summary once and moves to phase 3.
							case 2:
								GameEngine.buildSummary(GameEngine.getDestroyed(),
										GameEngine.multiplier,
										GameEngine.getTargetCount());

								GameState.launchPhase = 3;

								GameEngine.summaryMenu.reset();
								break;
							// Phase 3 falls through into phase 4, so both advance menuTime. The
							// action key finishes the mission in mode 2 when a base exists, and in
							// mode 1 otherwise.
							case 3:
								GameEngine.summaryTime += dt;
							case 4:
								GameEngine.menuTime += dt;

								if (GameState.launchPhase == 4)
								{
									GameEngine.detailMenu.update(dt);
								}
								else
								{
									GameEngine.summaryMenu.update(dt);
								}

								updatePopup(dt);

								if (GameState.actionPressed)
								{
									GameEngine.clearCommands();

									if (hasBase)
									{
										finishMission(2);
									}
									else
									{
										finishMission(1);
									}
								}
								break;
							case 5:
								GameEngine.updateEntities(dt);

								GameEngine.updateEffects(dt);

								GameEngine.updateCamera(dt,
										GameEngine.recallX,
										GameEngine.recallY);

								// Recall phase: once no effects remain, the base explodes once
								// (baseExploded guards it), and after 5500 ms the summary is
								// built.
								if (GameEngine.activeEffects == 0
										&& GameEngine.baseExploded == 0)
								{
									int baseX = GameEngine.base.x;
									int baseY = GameEngine.base.y;
									GameEngine.spawnEffect(baseX, baseY, 6);
									GameEngine.spawnEffect(baseX, baseY, 3);

									GameEngine.baseExploded = 1;
								}

								if ((GameState.recallTimer += dt) > 5500)
								{
									GameState.launchPhase = 2;
								}
								break;
							default:
								break;
						}

						needsRedraw = true;
						accumulatedTime = 0;
						return;
					}
					break;
				case 1004:
					return;
				default:
					break;
			}
			return;
		}
		catch (Exception x)
		{
			x.printStackTrace();
			return;
		}
	}

	/* Finished loading, continue on to the next state */
	private static void finishLoading(int step)
	{
		// Builds the scene named by sceneId after its sprites are loaded. Scenes 13, 20 and 22 run
		// once. Scenes 1001 and 1002 are handed to GameState with steps 0 to 11, one per call,
		// before the state switches.
		boolean singleStep = true;

		switch (sceneId)
		{
			// Map scenes show the first-node hint while node 1 is not completed, then fall through
			// into the code shared with scene 1001.
			case 13:
			case 20:
			case 22:
				if (nodeProgress[1] < 2)
				{
					if (selectedNode != 61)
					{
						setPopupText(GameEngine.getString(93));
					}
					else
					{
						setPopupText(GameEngine.getString(92));
					}

					showPopup();

					promptShown = true;
				}
			case 1001:
				// Step 0 loads strings. For map scenes it also builds the cursor and map sprites
				// from the loaded sets and places the camera and cursor on the selected node.
				if (step == 0)
				{
					try
					{
						GameEngine.loadStrings(GameEngine.openStream(131072), 69, false, 4);

						GameEngine.releaseResources();
					}
					catch (Exception e)
					{
					}

					if (sceneId != 1001)
					{
						if (cursorSprite == null)
						{
							cursorSprite = new AnimatedSprite(new Object[][] {
									spriteFrames[29][0],
									spriteFrames[30][0],
									spriteFrames[29][0] }, true);
						}

						if (GameEngine.mapNodes[selectedNode] != null)
						{
							cursorX = GameEngine.mapNodes[selectedNode][0] << 16;
							cursorY = GameEngine.mapNodes[selectedNode][1] << 16;

							targetX = (GameEngine.mapNodes[selectedNode][0] - (screenWidth >> 1)) << 16;

							targetY = (GameEngine.mapNodes[selectedNode][1] - (screenHeight >> 1)) << 16;

							destX = GameEngine.mapNodes[selectedNode][0] << 16;
							destY = GameEngine.mapNodes[selectedNode][1] << 16;

							// The camera starts centred on the cursor (screen size shifted left by
							// 15 is half the screen in 16.16). focusCamera then sets a 1024 ms
							// glide over zero distance, and the result is clamped to the map.
							DCTuxedo.cameraX = cursorX - (screenWidth << 15);
							DCTuxedo.cameraY = cursorY - (screenHeight << 15);

							focusCamera(1024);

							if (cameraX < 0)
							{
								cameraX = 0;
							}
							else if (GameEngine.mapWidth > screenWidth
									&& cameraX >> 16 > GameEngine.mapWidth
											- screenWidth)
							{
								cameraX = (GameEngine.mapWidth - screenWidth) << 16;
							}

							if (cameraY >> 16 < GameEngine.mapTop)
							{
								cameraY = GameEngine.mapTop << 16;
							}
							else if (GameEngine.mapHeight > screenHeight
									&& cameraY >> 16 > GameEngine.mapHeight
											- screenHeight)
							{
								cameraY = (GameEngine.mapHeight - screenHeight) << 16;
							}
						}

						moveMode = -1;

						cursorSprite.play(2, -1, false);

						// mapSprites is rebuilt only after releaseSceneResources has cleared it.
						// Slot 5 stays null and drawMap never draws it.
						if (mapSprites == null)
						{
							mapSprites = new AnimatedSprite[16];

							mapSprites[0] = new AnimatedSprite(
									spriteFrames[34], false);

							mapSprites[1] = new AnimatedSprite(
									spriteFrames[35], false);

							mapSprites[2] = new AnimatedSprite(
									spriteFrames[37], true);

							mapSprites[3] = new AnimatedSprite(
									spriteFrames[36], false);

							mapSprites[4] = new AnimatedSprite(
									spriteFrames[38], false);

							mapSprites[6] = new AnimatedSprite(
									spriteFrames[42], false);

							mapSprites[7] = new AnimatedSprite(
									spriteFrames[44], false);

							mapSprites[8] = new AnimatedSprite(
									spriteFrames[45], false);

							mapSprites[9] = new AnimatedSprite(
									spriteFrames[46], false);

							mapSprites[10] = new AnimatedSprite(
									spriteFrames[47], false);

							mapSprites[13] = new AnimatedSprite(
									spriteFrames[39], true);

							mapSprites[14] = new AnimatedSprite(
									spriteFrames[8], true);

							mapSprites[11] = new AnimatedSprite(
									spriteFrames[43], false);

							mapSprites[12] = new AnimatedSprite(
									spriteFrames[40], true);

							mapSprites[15] = new AnimatedSprite(
									spriteFrames[41], true);
						}
					}
				}

				if (sceneId == 1001)
				{
					singleStep = false;

					if (step == 0)
					{
						GameEngine.releaseResources();
					}

					GameState.load(step);
				}
				else if (sceneId == 20)
				{
					// Upgrade list: for each chain only the next unowned upgrade is offered. Id 7
					// follows id 0 from chapter 2, id 2 follows 1, id 6 follows 4, and ids 5 and 8
					// need chapters 2 and 3. The entry id is what applyUpgrade and
					// getUpgradeTextId receive.
					upgradeMenu = new Menu();

					upgradeMenu.backgroundColor = 0x93D3FC;

					upgradeMenu.configure(0, 9, 0);
					upgradeMenu.setTitle(GameEngine.getString(59), null);

					if (!GameState.hasFlag(upgradeFlags, 1))
					{
						upgradeMenu.addEntry(0, GameEngine.getString(60),
								createButton(327748), 0);
					}
					else if (chapter >= 2 && !GameState.hasFlag(upgradeFlags, 128))
					{
						upgradeMenu.addEntry(7, GameEngine.getString(76),
								createButton(327751), 7);
					}

					if (!GameState.hasFlag(upgradeFlags, 2))
					{
						upgradeMenu.addEntry(1, GameEngine.getString(62),
								createButton(327749), 1);
					}
					else if (!GameState.hasFlag(upgradeFlags, 4))
					{
						upgradeMenu.addEntry(2, GameEngine.getString(64),
								createButton(327745), 2);
					}

					if (!GameState.hasFlag(upgradeFlags, 8))
					{
						upgradeMenu.addEntry(3, GameEngine.getString(68),
								createButton(327747), 3);
					}

					if (!GameState.hasFlag(upgradeFlags, 16))
					{
						upgradeMenu.addEntry(4, GameEngine.getString(66),
								createButton(327750), 4);
					}
					else if (!GameState.hasFlag(upgradeFlags, 64))
					{
						upgradeMenu.addEntry(6, GameEngine.getString(72),
								createButton(327744), 6);
					}

					if (chapter >= 2)
					{
						if (!GameState.hasFlag(upgradeFlags, 32))
						{
							upgradeMenu.addEntry(5, GameEngine.getString(70),
									createButton(327752), 5);
						}
						else if (chapter >= 3 && !GameState.hasFlag(upgradeFlags, 256))
						{
							upgradeMenu.addEntry(8, GameEngine.getString(74),
									createButton(327746), 8);
						}
					}

					upgradeMenu.setMode(2);
					upgradeMenu.select(0);

					// The popup shows the description of the first entry, which was selected just
					// above.
					setPopupText(GameEngine.getString(getUpgradeTextId(upgradeMenu.getSelected())));

					centerMenu(upgradeMenu, screenWidth, screenHeight >> 1);

					upgradeMenu.setSoftKey(-1, 1);

					setMenuMode(1);
				}
				else if (sceneId == 22)
				{
					// Map pan: the camera starts on the first type-3 node not yet completed, then
					// focusCamera glides it from there to the selected node over 5000 ms.
					animTime = 0;

					for (int i = 1; i < GameEngine.nodeCount; i++)
					{
						if (GameEngine.mapNodes[i] != null
								&& (nodeProgress[i] == 1 || nodeProgress[i] == 0)
								&& GameEngine.mapNodes[i][4] == 3)
						{
							cameraX = (GameEngine.mapNodes[i][0] - (screenWidth >> 1)) << 16;
							cameraY = (GameEngine.mapNodes[i][1] - (screenHeight >> 1)) << 16;

							if (cameraX < 0)
							{
								cameraX = 0;
							}
							else if (GameEngine.mapWidth > screenWidth
									&& cameraX >> 16 > GameEngine.mapWidth
											- screenWidth)
							{
								cameraX = (GameEngine.mapWidth - screenWidth) << 16;
							}

							if (cameraY >> 16 < GameEngine.mapTop)
							{
								cameraY = GameEngine.mapTop << 16;
							}
							else if (GameEngine.mapHeight > screenHeight
									&& cameraY >> 16 > GameEngine.mapHeight
											- screenHeight)
							{
								cameraY = (GameEngine.mapHeight - screenHeight) << 16;
							}

							focusCamera(5000);

							break;
						}
					}
				}
				break;
			case 1002:
				singleStep = false;
				GameState.loadLaunch(step);
				break;
			default:
				break;
		}

		if (singleStep)
		{
			frameCounter = 12;
		}
		else
		{
			frameCounter += 1;
		}

		if (frameCounter >= 12)
		{
			GameEngine.endLoading();

			nextState = sceneId;
		}
	}

	/* Camera movement */
	private static final void updateCamera(int elapsed)
	{
		// If the timer runs out during this call, the velocity is zeroed before moving, so the
		// last partial step is not applied.
		if (cameraTimer > 0 && (cameraTimer -= elapsed) <= 0)
		{
			cameraVelX = 0;
			cameraVelY = 0;
			DCTuxedo.cameraTimer = 0;
		}

		cameraX += cameraVelX * elapsed;
		cameraY += cameraVelY * elapsed;

		// Clamping: x is kept at 0 or more and, on maps wider than the screen, at mapWidth -
		// screenWidth or less. y is kept at mapTop or more and, on taller maps, at mapHeight -
		// screenHeight or less.
		if (cameraX < 0)
		{
			cameraX = 0;
		}
		else if (GameEngine.mapWidth > screenWidth
				&& cameraX >> 16 > GameEngine.mapWidth - screenWidth)
		{
			cameraX = (GameEngine.mapWidth - screenWidth) << 16;
		}

		if (cameraY >> 16 < GameEngine.mapTop)
		{
			cameraY = GameEngine.mapTop << 16;
			return;
		}

		if (GameEngine.mapHeight > screenHeight
				&& cameraY >> 16 > GameEngine.mapHeight - screenHeight)
		{
			cameraY = (GameEngine.mapHeight - screenHeight) << 16;
		}
	}

	/**
	 * Requests state 0 and queues the menu index; update activates the menu after the transition.
	 */
	private static void showMenu(int menu)
	{
		DCTuxedo.nextState = 0;
		DCTuxedo.queuedState = menu;
	}

	/**
	 * Writes progress to the "g2" record, unless cheats are on or limitedMode is set. A write
	 * error stores null instead. Resources are released in every case.
	 */
	private static void saveGame()
	{
		if (!cheatsEnabled && !limitedMode)
		{
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

			DataOutputStream d = new DataOutputStream(byteStream);

			try
			{
				// The field order must match the read in updateLoading: chapter byte, score,
				// upgradeLevel, upgradeFlags, one byte per node, one int per node, the unlocked
				// booleans, then the selected node. The node is written as a byte, and readByte
				// sign-extends, so indices 0 to 127 read back unchanged.
				d.writeByte(chapter);

				d.writeInt(score);

				d.writeInt(upgradeLevel);

				d.writeInt(upgradeFlags);

				for (int i = 0; i < DCTuxedo.nodeProgress.length; i++)
				{
					d.writeByte(DCTuxedo.nodeProgress[i]);
				}

				for (int i = 0; i < DCTuxedo.nodeScores.length; i++)
				{
					d.writeInt(DCTuxedo.nodeScores[i]);
				}

				for (int i = 0; i < DCTuxedo.unlockedFlags.length; i++)
				{
					d.writeBoolean(DCTuxedo.unlockedFlags[i]);
				}

				/* Current or last selected node */
				d.writeByte(selectedNode);

				GameEngine.saveRecord("g2", byteStream.toByteArray());
			}
			catch (Exception e)
			{
				GameEngine.saveRecord("g2", null);
			}
		}

		GameEngine.releaseResources();
	}

	/**
	 * Clears all progress: every score-table cell, node progress and scores, unlocked flags and
	 * upgrades. It then sets chapter 1 and node 61 as selected, and saves null into the "g2"
	 * record.
	 */
	private static void resetGame()
	{
		if (scores == null)
		{
			scores = GameEngine.createScoreTable();
		}

		for (int table = 0; table < GameEngine.scoreTableInfo[0]; table++)
		{
			for (int i = 0; i < 5; i++)
			{
				for (int j = 0; j < GameEngine.scoreTableInfo[1]; j++)
				{
					GameEngine.scoreTable[table][i][j] = 0;
				}
			}
		}

		GameEngine.resetScores();

		for (int i = 0; i < nodeProgress.length; i++)
		{
			nodeProgress[i] = 0;
			DCTuxedo.nodeScores[i] = 0;
		}

		for (int i = 0; i < unlockedFlags.length; i++)
		{
			unlockedFlags[i] = false;
		}

		chapter = 1;

		score = 0;
		upgradeLevel = 0;
		upgradeFlags = 0;
		selectedNode = 61;

		GameEngine.saveRecord("g2", null);
	}

	/**
	 * Updates the active menu and acts on its result. selection[0] of 1 means an item was chosen
	 * with command selection[1]: commands 1 to 26 open that menu, 100 and above are actions.
	 * selection[0] of 0 means a soft key: 5 goes back through menuNextStates, 13 leaves, and the
	 * other codes are handled per menu.
	 */
	private static final void updateMenu()
	{
		int[] selection = menus[activeMenu].update(GameCanvas.getInstance().getFrameTime());

		if (DCTuxedo.state == 0 && activeMenu != 1 && activeMenu != 0
				&& activeMenu != 4 && activeMenu != 20 && activeMenu != 6
				&& activeMenu != 5 && activeMenu != 26 && activeMenu != 24
				&& activeMenu != 25 && activeMenu != 3 && queuedState == -1
				&& stateCounters[0] == 1)
		{
			AnimatedSprite.playSound(262144, -1);
		}

		if (selection != null)
		{
			if (selection[0] == 1)
			{
				int command;
				if ((command = selection[1]) > 0 && command < 27)
				{
					showMenu(command);

					if (menus[command] != null)
					{
						menus[command].select(0);
					}
				}

				if (command == 103)
				{
					nextState = 15;
				}

				if (command == 104)
				{
					nextState = 16;

					if (!soundEnabled)
					{
						soundEnabled = true;
						saveSettings();
					}
				}

				if (command == 111 && dialogue.shouldShow(4))
				{
					stateCounters[6] = 0;
					stateCounters[7] = 2;
					nextState = 18;
				}

				if (command == 109)
				{
					nextState = 1;
				}

				// Command 106 applies the chosen volume option at once, plays a sample and marks
				// the settings unsaved, then copies the option into menus 4 and 5.
				if (command == 106)
				{
					Menu menu = menus[activeMenu];
					GameEngine.applyVolume(menu.getOptionValue());

					GameEngine.setVolume(menu.getOptionValue());

					AnimatedSprite.playSound(262145, 1);
					stateCounters[3] = 1;

					syncSettingsMenus();
				}

				// Command 102 goes to the map pan (scene 22) while node 1 is untouched, to the
				// upgrade screen when an upgrade is affordable, and to the map otherwise. When the
				// dialogue asks to be shown, the choice is stored and the scene is loaded after
				// it.
				if (command == 102)
				{
					if (dialogue.shouldShow(3))
					{
						pendingSceneLoad = true;

						if (nodeProgress[1] == 0)
						{
							stateCounters[6] = 22;
						}
						else if (canUpgrade() && getUpgradeCost() <= score)
						{
							stateCounters[6] = 20;
						}
						else
						{
							stateCounters[6] = 13;
						}

						nextState = 18;
					}
					else if (nodeProgress[1] == 0)
					{
						loadScene(22);
					}
					else if (canUpgrade() && getUpgradeCost() <= score)
					{
						loadScene(20);
					}
					else
					{
						loadScene(13);
					}
				}

				// Command 113 remembers the state to return to and opens menu 26, saving unsaved
				// settings first.
				if (command == 113)
				{
					savedState = previousState;

					if (stateCounters[3] == 1)
					{
						saveSettingsThen(0, 26);
					}
					else
					{
						showMenu(26);
					}
				}

				// Command 108 returns to the state before the menu, going through the settings
				// save when something changed.
				if (command == 108)
				{
					if (stateCounters[3] == 1)
					{
						saveSettingsThen(previousState, -1);
					}
					else
					{
						savedState = previousState;
						nextState = previousState;
					}
				}
			}

			if (selection[0] == 0)
			{
				int command;
				// Going back from menu 4 or 5 with unsaved settings saves them first. Leaving menu
				// 5 also makes the sound start pending again.
				if ((command = selection[1]) == 5)
				{
					if (activeMenu != 4 && activeMenu != 5
							|| stateCounters[3] != 1)
					{
						showMenu(menuNextStates[activeMenu]);
					}
					else
					{
						saveSettingsThen(0, menuNextStates[activeMenu]);
					}

					if (activeMenu == 5)
					{
						stateCounters[0] = 1;
					}
				}

				// Soft key 13 clears the popup. Outside scenes 1001 and 1002 it saves settings and
				// opens the main menu; inside them it asks for confirmation in menu 24.
				if (command == 13)
				{
					popupState = 0;
					popupPhase = 0;
					promptShown = false;

					if (previousState != 1001 && previousState != 1002)
					{
						stateCounters[0] = 1;
						saveSettingsThen(0, 2);
					}
					else
					{
						savedState = previousState;
						showMenu(24);
					}
				}

				switch (activeMenu)
				{
					case 1:
						// Menu 1: command 2 keeps sound on, restoring volume 3 if it was 0, and
						// any other answer mutes. Both save settings and continue to state 1.
						if (command == 2)
						{
							if (GameEngine.getVolume() == 0)
							{
								GameEngine.setVolume(3);
							}
						}
						else
						{
							GameEngine.setVolume(0);
						}

						saveSettingsThen(1, 0);
						return;
					case 2:
						if (command == 6)
						{
							showMenu(3);
							return;
						}
						break;
					// Menu 3: command 2 asks the canvas to exit; anything else returns to the main
					// menu.
					case 3:
						if (command == 2)
						{
							GameCanvas.getInstance().exitRequested = true;
							return;
						}

						showMenu(2);
						return;
					case 7:
						if (command == 1)
						{
							showMenu(5);
						}
						break;
					case 9:
						if (command == 5)
						{
							showMenu(menuNextStates[activeMenu]);
							return;
						}
						break;
					case 20:
						if (command == 7)
						{
							showMenu(menuNextStates[activeMenu]);
							return;
						}

						// Menu 20: command 2 erases the saved progress and returns to options menu
						// 5.
						if (command == 2)
						{
							resetGame();

							showMenu(5);

							return;
						}
						break;
					// Menus 24 to 26: command 7 returns to the menu's back target and restores
					// previousState, so the rebuilt pause menu keeps its entries. Command 2 leaves
					// for the main menu (24, 25) or restarts scene 1001 (26).
					case 24:
					case 25:
						if (command == 7)
						{
							showMenu(menuNextStates[activeMenu]);
							previousState = savedState;
							buildPauseMenu();
							return;
						}

						if (command == 2)
						{
							stateCounters[0] = 1;
							saveSettingsThen(0, 2);
							return;
						}
						break;
					case 26:
						if (command == 7)
						{
							showMenu(menuNextStates[activeMenu]);
							previousState = savedState;
							buildPauseMenu();
							return;
						}

						if (command == 2)
						{
							loadScene(1001);
							return;
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Initial load, spread over calls by stateCounters[1]. Step 0 advances to 25. Step 25 loads
	 * splash images, sounds and button sprites. Step 50 reads or resets the saved game and builds
	 * the menus. Step 75 builds the other menus and reads the sprite-set offsets. Step 80 switches
	 * to the splash state 2.
	 */
	private static final void updateLoading(int timePassed)
	{
		if (timePassed > 0)
		{
			progress += timePassed;
		}

		if (stateCounters[1] == 0)
		{
			stateCounters[1] = 25;
		}
		else if (stateCounters[1] == 25)
		{
			message = GameEngine.getString(4);

			images[0] = GameEngine.loadImage(196608);

			images[1] = GameEngine.loadImage(-1);

			images[3] = GameEngine.loadImage(196609);

			GameEngine.preload(262144);

			GameEngine.preload(262146);

			GameEngine.preload(262147);

			stateCounters[0] = 1;

			if (buttonImages == null)
			{
				buttonImages = new AnimatedSprite[20];

				buttonImages[0] = createButton(262150);

				buttonImages[1] = createButton(327696);

				buttonImages[2] = createButton(262149);

				buttonImages[3] = createButton(327703);

				buttonImages[4] = createButton(327702);

				buttonImages[5] = createButton(262158);

				buttonImages[6] = createButton(262163);

				buttonImages[7] = createButton(327700);

				buttonImages[8] = createButton(262166);

				buttonImages[9] = createButton(262153);

				buttonImages[10] = createButton(327684);

				buttonImages[11] = createButton(262168);

				buttonImages[12] = createButton(327682);

				buttonImages[13] = createButton(327687);

				buttonImages[14] = createButton(327699);

				buttonImages[15] = createButton(262157);

				buttonImages[16] = createButton(327697);

				buttonImages[17] = createButton(327688);

				buttonImages[18] = createButton(327708);

				buttonImages[19] = createButton(327709);
			}

			if (sprites == null)
			{
				sprites = new AnimatedSprite[5];
			}

			stateCounters[1] = 50;
		}
		else if (stateCounters[1] == 50)
		{
			nodeProgress = new byte[GameEngine.nodeCount];

			nodeScores = new int[GameEngine.nodeCount];

			unlockedFlags = new boolean[33];

			byte[] bytes;

			// Reads "g2" in saveGame's order. A missing record resets the game, and so does a
			// short or broken one, because its read throws.
			if ((bytes = GameEngine.loadRecord("g2")) != null)
			{
				try
				{
					DataInputStream stream = new DataInputStream(
							new ByteArrayInputStream(bytes));

					chapter = stream.readByte();

					score = stream.readInt();

					upgradeLevel = stream.readInt();

					upgradeFlags = stream.readInt();

					for (int i = 0; i < DCTuxedo.nodeProgress.length; i++)
					{
						DCTuxedo.nodeProgress[i] = stream.readByte();
					}

					for (int i = 0; i < DCTuxedo.nodeScores.length; i++)
					{
						DCTuxedo.nodeScores[i] = stream.readInt();
					}

					for (int i = 0; i < DCTuxedo.unlockedFlags.length; i++)
					{
						DCTuxedo.unlockedFlags[i] = stream.readBoolean();
					}

					/* Current or last selected node */
					selectedNode = stream.readByte();
				}
				catch (Exception e)
				{
					resetGame();
				}
			}
			else
			{
				resetGame();
			}

			GameEngine.releaseResources();

			buildMenus(false);

			keyFlags = 0;

			stateCounters[1] = 75;
		}
		else if (stateCounters[1] == 75)
		{
			buildSecondaryMenus();

			// 49 sprite-set slots. Offsets for sets 1 to 48 come from one stream; index 0 is left
			// unused.
			spriteFrames = new Object[49][][];
			loadFlags = new byte[49];
			loadOffsets = new int[49];

			DataInputStream dataInputStream = GameEngine.openStream(2359308);

			try
			{
				for (int i = 1; i < 49; i++)
				{
					loadOffsets[i] = dataInputStream.readInt();
				}

				dataInputStream.close();
			}
			catch (IOException e)
			{
			}

			GameEngine.releaseResources();

			GameEngine.initWorld();

			stateCounters[1] = 80;
		}
		else if (stateCounters[1] == 80)
		{
			stateCounters[1] = 100;

			nextState = 2;
		}
	}

	/* Saves the settings, then switches to the given state or menu */
	private static final void saveSettingsThen(int targetState, int targetMenu)
	{
		// Stores the target (a state, or a menu when the state is 0) and enters state 17, which
		// lets a frame pass before saving and switching.
		stateCounters[4] = targetState;

		stateCounters[5] = targetMenu;

		stateCounters[1] = 0;
		DCTuxedo.nextState = 17;
	}

	private static final void syncSettingsMenus()
	{
		if (menus != null && menus[5] != null)
		{
			int volume = GameEngine.getVolume();
			// Volume 0 selects option 0 and any higher volume option 1, in both the pause and
			// options menus. Nothing happens before menu 5 exists.
			int option = Math.min(volume, 1);

			menus[5].setOption(option);
			menus[4].setOption(option);
		}
	}

	/**
	 * Writes volume and soundEnabled to "s2", which start-up step 10 reads back, and clears the
	 * unsaved flag. Saving is enabled for the write and stays enabled only outside limitedMode.
	 */
	private static final void saveSettings()
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		DataOutputStream dataOutputStream = new DataOutputStream(
				byteArrayOutputStream);

		try
		{
			dataOutputStream.writeInt(GameEngine.getVolume());

			dataOutputStream.writeBoolean(soundEnabled);
		}
		catch (Exception e)
		{
		}

		GameEngine.setSaving(true);

		GameEngine.saveRecord("s2", byteArrayOutputStream
				.toByteArray());

		stateCounters[3] = 0;

		GameEngine.setSaving(!limitedMode);
	}

	/**
	 * Paints the current state. States 6 to 9, 13, 22, 1001 and 1002 paint only when update has
	 * set needsRedraw, then clear it. The loading screens paint on every call.
	 */
	public final void draw(Graphics graphics)
	{
		try
		{
			switch (DCTuxedo.state)
			{
				case 0:
					if (this.needsRedraw)
					{
						menus[activeMenu].paint(graphics, 0, 0);
						return;
					}
					break;
				case 1:
					drawStartupProgress(graphics);

					System.gc();

					return;
				case 2:
					graphics.setColor(0xFFFFFF);

					graphics.fillRect(0, 0, screenWidth, screenHeight);

					// Before 5000 ms the first splash image shows. After that comes the second
					// image, else the title image, else the title text wrapped and centred.
					if (progress > 5000)
					{
						if (images[1] != null)
						{
							graphics.drawImage(images[1], screenWidth >> 1,
									screenHeight >> 1, Graphics.HCENTER
											| Graphics.VCENTER);

							return;
						}

						if (images[3] != null)
						{
							graphics.drawImage(images[3], screenWidth >> 1,
									screenHeight >> 1, Graphics.HCENTER
											| Graphics.VCENTER);

							return;
						}

						graphics.setColor(0);

						Font f = graphics.getFont();

						String[] lines = Menu.wrapText(message, f, screenWidth);

						int y = (screenHeight >> 1)
								- ((lines.length * f.getHeight()) >> 1);

						for (int i = 0; i < lines.length; i++)
						{
							graphics.drawString(lines[i], screenWidth >> 1, y,
									Graphics.HCENTER | Graphics.TOP);

							y += f.getHeight();
						}
						break;
					}

					if (images != null && images[0] != null)
					{
						graphics.setClip(0, 0, screenWidth, screenHeight);

						graphics.drawImage(images[0], screenWidth >> 1,
								screenHeight >> 1, Graphics.HCENTER
										| Graphics.VCENTER);

						return;
					}
					break;
				case 5:
				case 23:
				case 1000:
				{
					// Bar fill is (loaded sets + finish steps) over (marked sets + 12). For
					// example, with 18 map sets of which 9 are loaded, 9/30 of 125 px on a 176 px
					// screen gives 37 px. State 23 uses its step out of 100 instead.
					int p = loadedCount + frameCounter;

					int t = loadTotal + 12;

					if (DCTuxedo.state == 23)
					{
						p = stateCounters[1];
						t = 100;
					}

					/* Draw the background */
					graphics.setColor(0x4FC1F0);

					graphics.fillRect(0, 0, screenWidth, screenHeight);

					int y = screenHeight - (screenHeight >> 3) - 4;

					/* Progress bar */
					graphics.setColor(0xFFFFFF);

					graphics.drawRect(25, y, screenWidth - 50, 4);

					graphics.setColor(0xFC9044);

					graphics.fillRect(
							26,
							y + 1,
							((screenWidth - 50 - 1) * p) / t, 3);

					loadBarDrawn = true;

					return;
				}
				case 6:
				case 7:
				case 8:
				case 9:
					if (this.needsRedraw)
					{
						/* Draw the background */
						graphics.setColor(0x4FC1F0);

						graphics.fillRect(0, 0, screenWidth, screenHeight);

						if (DCTuxedo.state == 7)
						{
							GameEngine.drawMenu(graphics, menus[17],
									animTime);
						}
						else if (DCTuxedo.state == 6)
						{
							GameEngine.drawMenu(graphics, menus[16],
									animTime);
						}
						else if (DCTuxedo.state == 9)
						{
							GameEngine.drawMenu(graphics, menus[19],
									animTime);
						}

						this.needsRedraw = false;
						return;
					}
					break;
				case 13:
				case 22:
					if (this.needsRedraw)
					{
						drawMap(graphics);
						if (DCTuxedo.state == 13)
						{
							drawPopup(graphics);
						}

						// The score is drawn with the next upgrade cost. While alertTimer runs,
						// the score shows only when the timer modulo 2000 exceeds 1000, which
						// gives a 2 s blink.
						int cost = getUpgradeCost();

						// Blink the score while the alert is shown
						if (alertTimer == -1 || (alertTimer % 2000) > 1000)
						{
							GameEngine.drawScore(graphics, score, cost);
						}

						this.needsRedraw = false;
						return;
					}
					break;
				case 14:
					return;
				case 15:
					drawMenuBackground(graphics);

					if (DCTuxedo.scores[2] != null)
					{
						((Menu) DCTuxedo.scores[2]).paint(graphics, 0, 0);
					}
					return;
				case 16:
					drawMenuBackground(graphics);

					// A negative index shows only the error or no-link page. With more than one
					// page, the page shifts right to make room for the arrows, which bob 0 to 4 px
					// in a 600 ms cycle.
					if (Carousel.currentIndex < 0)
					{
						if (Carousel.currentIndex == -1)
						{
							Carousel.errorPage.paint(graphics, 0, 0);
						}

						if (Carousel.currentIndex == -2)
						{
							Carousel.noLinkPage.paint(graphics, 0, 0);
						}
						return;
					}

					if (Carousel.current != null)
					{
						int offsetX = 0;

						if (Carousel.pageCount > 1)
						{
							offsetX = Carousel.rightArrow.getWidth() + 5;
						}

						Carousel.current.paint(graphics, offsetX, 0);

						if (Carousel.currentIndex > -1 && Carousel.pageCount > 1)
						{
							int shift = Carousel.time / 120 % 5;
							graphics.drawImage(Carousel.leftArrow, 5 - shift, 103,
									Graphics.LEFT | Graphics.VCENTER);
							graphics.drawImage(Carousel.rightArrow, shift + 171, 103,
									Graphics.RIGHT | Graphics.VCENTER);
						}
					}
					return;
				case 17:
					return;
				case 18:
					drawMenuBackground(graphics);

					if (dialogue.enabled && dialogue.menu != null)
					{
						dialogue.menu.paint(graphics, 0, 0);
					}
					return;
				case 20:
					drawMap(graphics);

					// Upgrade phases pass the animation time as a fixed or timed value: 1001 for
					// the still phases, menuTimer while confirming, and 10001 - menuTimer while
					// returning to choosing.
					switch (menuMode)
					{
						case 2:
							GameEngine.drawMenu(graphics, subMenu, 1001);

							return;
						case 3:
							GameEngine.drawMenu(graphics, subMenu, menuTimer);

							return;
						case 4:
							GameEngine.drawMenu(graphics, subMenu, 10001 - menuTimer);

							return;
						default:
							GameEngine.drawMenu(graphics, upgradeMenu, 1001);

							return;
					}
				case 21:
					graphics.setColor(0x7DB0C3);

					graphics.fillRect(0, 0, screenWidth, screenHeight);

					GameEngine.drawMenu(graphics, menus[21], animTime);
					break;
				case 24:
					drawStartupProgress(graphics);

					System.gc();

					return;
				case 1001:
					if (this.needsRedraw)
					{
						GameState.paint(graphics);
						this.needsRedraw = false;
						return;
					}
					break;
				case 1002:
					if (this.needsRedraw)
					{
						// Launch phases 0, 1 and 5 draw the world, effects and HUD, with the trail
						// from phase 1 on. The summary phases draw over a plain background.
						switch (GameState.launchPhase)
						{
							case 0:
								GameEngine.drawBackground(graphics);
								GameEngine.drawWorld(graphics);

								GameEngine.drawEffects(graphics);
								GameState.paintHud(graphics);

								break;
							case 1:
								GameEngine.drawBackground(graphics);
								GameEngine.drawWorld(graphics);

								GameState.paintTrail(graphics);
								GameEngine.drawEffects(graphics);
								GameState.paintHud(graphics);
								drawPopup(graphics);

								break;
							case 3:
								graphics.setColor(0x7DB0C3);

								graphics.fillRect(0, 0, screenWidth, screenHeight);

								GameEngine.drawSummary(graphics, GameEngine.summaryMenu,
										GameEngine.menuTime, true);

								drawPopup(graphics);

								break;
							case 4:
								graphics.setColor(0x7DB0C3);

								graphics.fillRect(0, 0, screenWidth, screenHeight);

								GameEngine.drawDetails(graphics, GameEngine.detailMenu,
										GameEngine.menuTime);

								break;
							case 5:
								GameEngine.drawBackground(graphics);

								GameEngine.drawWorld(graphics);

								GameState.paintTrail(graphics);
								GameEngine.drawEffects(graphics);
								GameState.paintHud(graphics);

								break;
							default:
								break;
						}

						this.needsRedraw = false;
						return;
					}
					break;
				case 1004:
					return;
				default:
					break;
			}
			return;
		}
		catch (Exception x)
		{
			x.printStackTrace();
			return;
		}
	}

	/**
	 * Draws terrain, then the links between nodes, then the node markers in GameEngine.drawOrder,
	 * with the cursor inserted by y. Until the map sprites exist only a plain fill is drawn.
	 */
	private static void drawMap(Graphics graphics)
	{
		if (mapSprites == null)
		{
			graphics.setColor(0x4FD6FF);
			graphics.fillRect(0, 0, screenWidth, screenHeight);

			return;
		}

		int camX = cameraX >> 16;
		int camY = cameraY >> 16;

		GameEngine.drawTerrain(graphics, 0, screenWidth, screenHeight, camX, camY);

		int halfWidth = 5;
		int halfHeight = 5;
		int boxWidth = 10;
		int boxHeight = 10;
		int stepY = 0;
		int stepX = 0;

		// Link tiling uses the frame sizes of the vertical (9) and horizontal (7) link sprites,
		// and their half sizes form the box tested for visibility.
		if (mapSprites != null)
		{
			boxWidth = (halfWidth = mapSprites[9].getFrameWidth()) << 1;
			stepY = mapSprites[9].getFrameHeight();
			stepX = mapSprites[7].getFrameWidth();
			boxHeight = (halfHeight = mapSprites[7].getFrameHeight()) << 1;
		}

		// Draw the links between nodes
		for (int i = 1; i < GameEngine.nodeCount; i++)
		{
			// Nodes and links show only when column 5 is below chapter. Each node is linked to its
			// right (column 7) and down (column 8) neighbours, and a span is the neighbour's
			// coordinate minus the node's.
			if (GameEngine.mapNodes[i] == null
					|| GameEngine.mapNodes[i][5] >= chapter)
			{
				continue;
			}

			int x = GameEngine.mapNodes[i][0] - camX;
			int y = GameEngine.mapNodes[i][1] - camY;

			for (int j = 7; j <= 8; j++)
			{
				if (GameEngine.mapNodes[i][j] <= 0
						|| GameEngine.mapNodes[GameEngine.mapNodes[i][j]] == null)
					continue;

				boolean visible = GameEngine.intersects(
						0, 0, screenWidth, screenHeight,
						x - halfWidth, y - halfHeight, boxWidth, boxHeight);

				int spanX;
				int spanY;

				if (j == 8)
				{
					spanX = 1;
					spanY = GameEngine.mapNodes[GameEngine.mapNodes[i][j]][1]
							- y - camY;

					visible = visible | GameEngine.intersects(
							0, 0, screenWidth, screenHeight, x - halfWidth,
							y + spanY - halfHeight, boxWidth, boxHeight);
				}
				else
				{
					spanX = GameEngine.mapNodes[GameEngine.mapNodes[i][j]][0]
							- x - camX;
					spanY = 1;

					visible = visible | GameEngine.intersects(
							0, 0, screenWidth, screenHeight, x + spanX
									- halfWidth, y - halfHeight, boxWidth, boxHeight);
				}

				// A link is drawn when the box at either end is on screen. Links whose two nodes
				// both have non-zero progress use sprites 7 and 9, others 8 and 10; they are tiled
				// inside a clip, so the last tile is cut at the neighbour.
				if (!visible)
					continue;

				if (nodeProgress[i] != 0
						&& nodeProgress[GameEngine.mapNodes[i][j]] != 0)
				{
					if (j != 6 && j != 8)
					{
						graphics.setClip(x, 0, spanX, screenHeight);
						for (int f = x; f < x + spanX; f += stepX)
						{
							mapSprites[7].draw(graphics, f, y);
						}
					}
					else
					{
						graphics.setClip(0, y, screenWidth, spanY);
						for (int f = y; f < y + spanY; f += stepY)
						{
							mapSprites[9].draw(graphics, x, f);
						}
					}
				}
				else if (j != 6 && j != 8)
				{
					graphics.setClip(x, 0, spanX, screenHeight);
					for (int f = x; f < x + spanX; f += stepX)
					{
						mapSprites[8].draw(graphics, f, y);
					}
				}
				else
				{
					graphics.setClip(0, y, screenWidth, spanY);
					for (int f = y; f < y + spanY; f += stepY)
					{
						mapSprites[10].draw(graphics, x, f);
					}
				}
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);

		// Type-0 nodes with progress are drawn with sprite 0, except node 61.
		for (int i = 1; i < GameEngine.nodeCount; i++)
		{
			int pos = GameEngine.drawOrder[i];

			if (GameEngine.mapNodes[pos] == null
					|| GameEngine.mapNodes[pos][5] >= chapter
					|| nodeProgress[pos] == 0)
			{
				continue;
			}

			int x = GameEngine.mapNodes[pos][0] - camX;
			int y = GameEngine.mapNodes[pos][1] - camY;

			if (GameEngine.mapNodes[pos][4] == 0 && pos != 61
					&& GameEngine.isVisible(
							0, 0, screenWidth, screenHeight, x, y,
							mapSprites[0]))
			{
				mapSprites[0].draw(graphics, x, y);
			}
		}

		// Cursor screen position, offset 11 px right and 5 px down from the node point.
		int cX = ((cursorX - cameraX) >> 16) + 11;
		int cY = ((cursorY - cameraY) >> 16) + 1 + 4;

		boolean cursorDrawn = false;

		// The previous node's y, used to draw the cursor in the correct order
		int previousY = 0;

		// Node 61 gets its own sprite 15, drawn before the other markers.
		int homeX = GameEngine.mapNodes[61][0] - camX;
		int homeY = GameEngine.mapNodes[61][1] - camY;

		if (mapSprites[15] != null
				&& GameEngine.isVisible(
						0, 0, screenWidth, screenHeight, homeX, homeY,
						mapSprites[15]))
		{
			mapSprites[15].draw(graphics, homeX, homeY);
		}

		for (int i = 1; i < GameEngine.nodeCount; i++)
		{
			int pos = GameEngine.drawOrder[i];

			if (GameEngine.mapNodes[pos] == null
					|| GameEngine.mapNodes[pos][5] >= chapter
					|| GameEngine.mapNodes[pos][4] == 0)
			{
				continue;
			}

			int x = GameEngine.mapNodes[pos][0] - camX;
			int y = GameEngine.mapNodes[pos][1] - camY;

			// Marker by progress and type. Untouched nodes use sprite 13 for type 3 and 3
			// otherwise. Progress-1 nodes use 13 for types 2 and 3 and 2 otherwise. Completed
			// nodes use 13 plus 11 for type 2 and 4 otherwise. Sprite 6 adds the star frame,
			// progress minus one, for progress 2 to 4.
			switch (nodeProgress[pos])
			{
				case 0:
					if (GameEngine.mapNodes[pos][4] == 3)
					{
						if (GameEngine.isVisible(
								0, 0, screenWidth, screenHeight, x, y,
								mapSprites[13]))
						{
							mapSprites[13].draw(graphics, x, y);
						}
						break;
					}

					if (GameEngine.isVisible(
							0, 0, screenWidth, screenHeight, x, y,
							mapSprites[3]))
					{
						mapSprites[3].draw(graphics, x, y);
					}
					break;
				case 1:
					if (GameEngine.mapNodes[pos][4] == 2)
					{
						if (GameEngine.isVisible(
								0, 0, screenWidth, screenHeight, x, y,
								mapSprites[13]))
						{
							mapSprites[13].draw(graphics, x, y);
						}
						break;
					}

					if (GameEngine.mapNodes[pos][4] == 3)
					{
						if (GameEngine.isVisible(
								0, 0, screenWidth, screenHeight, x, y,
								mapSprites[13]))
						{
							mapSprites[13].draw(graphics, x, y);
						}
						break;
					}

					if (GameEngine.isVisible(
							0, 0, screenWidth, screenHeight, x, y,
							mapSprites[2]))
					{
						mapSprites[2].draw(graphics, x, y);
					}
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					if (GameEngine.mapNodes[pos][4] == 2)
					{
						if (GameEngine.isVisible(
								0, 0, screenWidth, screenHeight, x, y,
								mapSprites[13]))
						{
							mapSprites[13].draw(graphics, x, y);
						}

						if (GameEngine.isVisible(
								0, 0, screenWidth, screenHeight, x, y,
								mapSprites[11]))
						{
							mapSprites[11].draw(graphics, x, y);
						}
					}
					else if (GameEngine.isVisible(
							0, 0, screenWidth, screenHeight, x, y,
							mapSprites[4]))
					{
						mapSprites[4].draw(graphics, x, y);
					}

					// Draw up to 3 stars
					if (GameEngine.mapNodes[pos][4] != 3
							&& nodeProgress[pos] >= 2
							&& nodeProgress[pos] <= 4)
					{
						mapSprites[6].setFrame(nodeProgress[pos] - 1);

						if (GameEngine.isVisible(
								0, 0, screenWidth, screenHeight, x, y,
								mapSprites[6]))
						{
							mapSprites[6].draw(graphics, x, y);
						}
					}
					break;
				default:
					break;
			}

			// Type-3 nodes add sprite 12 once completed and sprite 14 before that.
			if (GameEngine.mapNodes[pos][4] == 3)
			{
				if (nodeProgress[pos] != 1 && nodeProgress[pos] != 0)
				{
					if (GameEngine.isVisible(
							0, 0, screenWidth, screenHeight, x, y,
							mapSprites[12]))
					{
						mapSprites[12].draw(graphics, x, y);
					}
				}
				else if (GameEngine.isVisible(
						0, 0, screenWidth, screenHeight, x, y,
						mapSprites[14]))
				{
					mapSprites[14].draw(graphics, x, y);
				}
			}

			if (pos != 61 && GameEngine.mapNodes[pos][4] == 2
					&& GameEngine.isVisible(
							0, 0, screenWidth, screenHeight, x, y,
							mapSprites[11]))
			{
				mapSprites[11].draw(graphics, x, y);
			}

			// Draw the cursor in the correct Z-index order
			if (!cursorDrawn && cursorSprite != null && previousY <= cY && y > cY)
			{
				// The cursor is drawn before the first node lying lower on screen than it, so such
				// nodes overlap it; if there is none, it is drawn last.
				cursorSprite.draw(graphics, cX, cY);

				cursorDrawn = true;
			}

			previousY = y;
		}

		if (!cursorDrawn && cursorSprite != null)
		{
			cursorSprite.draw(graphics, cX, cY);
		}
	}

	private static void drawMenuBackground(Graphics g)
	{
		/* Game menus background */
		Menu.drawGradient(g, 0, 0, screenWidth, screenHeight, 0xFF882A, 0xFFF587,
				10);
	}

	/**
	 * Start-up bar, half the screen wide and centred, filled by stateCounters[1] out of 100. For
	 * example, step 50 on a 176 px screen gives (88 - 3) * 50 / 100 = 42 px.
	 */
	private static final void drawStartupProgress(Graphics g)
	{
		screenWidth = 176;
		screenHeight = 206;

		int barWidth = screenWidth / 2;
		int barLeft = screenWidth / 4;
		int barTop = (screenHeight - 6) >> 1;

		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (stateCounters[1] <= 100)
		{
			g.setColor(0);

			g.drawRect(barLeft, barTop, barWidth, 6);

			g.fillRect(
					barLeft + 2,
					barTop + 2,
					((barWidth - 3) * stateCounters[1]) / 100, 3);
		}
	}

	/**
	 * Registers the command ids that handleInput and updateMenu test, each with a label string id;
	 * command 9 also gets an image.
	 */
	private static final void registerCommands()
	{
		GameEngine.registerCommand(1, 48, null, 0);
		GameEngine.registerCommand(0, 50, null, 0);
		GameEngine.registerCommand(2, 51, null, 0);
		GameEngine.registerCommand(5, 52, null, 2);
		GameEngine.registerCommand(6, 53, null, 3);
		GameEngine.registerCommand(14, 17, null, 0);
		GameEngine.registerCommand(7, 54, null, 2);
		GameEngine.registerCommand(9, 55, GameEngine.loadImage(196610), 2);
		GameEngine.registerCommand(13, 56, null, 2);
		GameEngine.registerCommand(200, 19, null, 0);
		GameEngine.registerCommand(201, 3, null, 0);
		GameEngine.registerCommand(202, 44, null, 0);
		GameEngine.registerCommand(203, 107, null, 2);
		GameEngine.registerCommand(205, 20, null, 0);
	}

	/* New menus */
	private static final void buildMenus(boolean withSecondary)
	{
		// Builds the main menu 2, whose entries carry the command ids handled in updateMenu, the
		// exit menu 3, the pause menu 4, options menu 5 and menu 22. Menus 4 and 5 share
		// addSettings. The secondary menus are added when withSecondary is set.
		if (menus == null)
		{
			menus = new Menu[27];
		}

		if (scores == null)
		{
			scores = GameEngine.createScoreTable();
		}

		/* Main menu */
		menus[2] = new Menu();

		menus[2].configure(0, 11, 0);

		if (images[3] != null)
		{
			menus[2].setTitle(null, images[3]);
		}
		else
		{
			menus[2].setTitle(GameEngine.getString(4), images[3]);
		}

		menus[2].setSoftKey(0, 0);

		menus[2].setSoftKey(6, 1);

		// The dialogue entry appears only while the dialogue is enabled.
		String s = (!dialogue.enabled ? null : GameEngine.getString(34));

		if (s != null)
		{
			menus[2].addEntry(0, s, buttonImages[2], 111);
		}

		menus[2].addEntry(2, GameEngine.getString(5), buttonImages[10], 102);

		menus[2].addEntry(8, GameEngine.getString(7), buttonImages[3], 10);

		menus[2].addEntry(4, GameEngine.getString(8), buttonImages[13], 5);

		menus[2].addEntry(5, GameEngine.getString(32), buttonImages[7], 103);

		// With app property 5 present, carousel entry 104 is added. It blinks until choosing it
		// sets soundEnabled.
		if (!soundEnabled && GameEngine.getAppProperty(5) != null)
		{
			menus[2].addEntry(1, GameEngine.getString(31), buttonImages[2], 104);

			menus[2].setBlinkTimes(new int[] { 300, 200, 300, 200, 1000, 200 });
		}

		if (soundEnabled && GameEngine.getAppProperty(5) != null)
		{
			menus[2].addEntry(6, GameEngine.getString(31), buttonImages[2], 104);
		}

		menus[2].addEntry(9, GameEngine.getString(14), buttonImages[0], 22);

		menus[2].setSize(screenWidth, screenHeight);
		menus[2].select(0);

		menus[3] = new Menu();

		menus[3].configure(1, 1, 3);

		menus[3].setSoftKey(2, 0);

		menus[3].setSoftKey(7, 1);

		menus[3].setItem(0, 1, GameEngine.getString(13), null, -1);

		menus[3].setTitle(GameEngine.getString(53), null);

		menus[3].setSize(screenWidth, screenHeight);

		if (menus[4] == null)
		{
			menus[4] = new Menu();
		}

		buildPauseMenu();

		menus[5] = new Menu();
		menuNextStates[5] = 2;
		menus[5].configure(0, 8, 0);
		menus[5].setSoftKey(0, 0);

		menus[5].setSoftKey(5, 1);
		menus[5].setTitle(GameEngine.getString(8), null);

		addSettings(menus[5]);

		menus[5].setSize(screenWidth, screenHeight);

		menus[22] = new Menu();

		menus[22].configure(1, 3, 0);

		menus[22].setTitle(GameEngine.getString(14), null);

		// The text of menu 22 depends on limitedMode.
		if (limitedMode)
		{
			menus[22].setItem(0, 1, GameEngine.getString(23), null, -1);
		}
		else
		{
			menus[22].setItem(0, 1, GameEngine.getString(22), null, -1);
		}

		menus[22].setItem(2, 1, GameEngine.getString(24), null, -1);

		menus[22].setSoftKey(5, 1);
		menuNextStates[22] = 2;
		menus[22].setSize(screenWidth, screenHeight);

		if (withSecondary)
		{
			buildSecondaryMenus();
		}
	}

	/**
	 * Builds message screens 16 to 19 and 21, help menu 10 with its pages 11 to 14 (which go back
	 * to 10), reset menu 20, and menus 9, 24 and 26. It then copies the volume option and clears
	 * the commands.
	 */
	private static final void buildSecondaryMenus()
	{
		menus[18] = createMessageMenu(null, "");

		menus[17] = createMessageMenu(null, GameEngine.getString(78));

		menus[17].setSoftKey(2, 0);

		menus[17].setSoftKey(7, 1);

		menus[19] = createMessageMenu(null, GameEngine.getString(118));

		menus[19].setSoftKey(2, 0);

		menus[19].setSoftKey(7, 1);

		menus[16] = createMessageMenu(null, GameEngine.getString(16));

		menus[16].setSoftKey(2, 0);

		menus[16].setSoftKey(7, 1);

		menus[10] = new Menu();

		menus[10].configure(0, 5, 0);

		menus[10].setTitle(GameEngine.getString(7), null);

		menus[10].setItem(0, 0, GameEngine.getString(84), null, 11);

		menus[10].setItem(1, 0, GameEngine.getString(87), null, 12);

		menus[10].setItem(2, 0, GameEngine.getString(85), null, 13);

		menus[10].setItem(3, 0, GameEngine.getString(86), null, 14);

		menus[10].setSoftKey(0, 0);

		menus[10].setSoftKey(5, 1);

		menuNextStates[10] = 2;

		menus[10].setSize(screenWidth, screenHeight);

		menus[10].select(0);

		menus[11] = new Menu();

		menus[11].configure(1, 1, 0);

		menus[11].setTitle(GameEngine.getString(84), null);

		String menuString = GameEngine.getString(79);

		// The two help strings are joined by the two-character text backslash-n, twice, not by
		// newline characters.
		menuString = new StringBuffer()
				.append(menuString).append("\\n\\n")
				.append(GameEngine.getString(80)).toString();

		menus[11].setItem(0, 1, menuString, null, 0);
		menuNextStates[11] = 10;

		menus[11].setSoftKey(5, 1);

		menus[11].setSize(screenWidth, screenHeight);

		menus[12] = new Menu();

		menus[12].configure(1, 1, 0);

		menus[12].setTitle(GameEngine.getString(87), null);

		menus[12].setItem(0, 1, GameEngine.getString(81), null, 0);
		menuNextStates[12] = 10;
		menus[12].setSoftKey(5, 1);
		menus[12].setSize(screenWidth, screenHeight);

		menus[13] = new Menu();
		menus[13].configure(1, 1, 0);
		menus[13].setTitle(GameEngine.getString(85), null);
		menus[13].setItem(0, 1, GameEngine.getString(82), null, 0);
		menuNextStates[13] = 10;
		menus[13].setSoftKey(5, 1);
		menus[13].setSize(screenWidth, screenHeight);

		menus[14] = new Menu();
		menus[14].configure(1, 1, 0);
		menus[14].setTitle(GameEngine.getString(86), null);
		menus[14].setItem(0, 1, GameEngine.getString(83), null, 0);
		menuNextStates[14] = 10;
		menus[14].setSoftKey(5, 1);
		menus[14].setSize(screenWidth, screenHeight);

		menus[20] = new Menu();
		menus[20].configure(1, 1, 3);
		menus[20].setTitle(GameEngine.getString(15), null);
		menus[20].setItem(0, 1, GameEngine.getString(16), null, 0);
		menuNextStates[20] = 5;
		menus[20].setSoftKey(2, 0);
		menus[20].setSoftKey(7, 1);
		menus[20].setSize(screenWidth, screenHeight);

		menus[21] = createMessageMenu(null, GameEngine.getString(88));

		menus[21].setSoftKey(2, 0);
		menus[21].setSoftKey(7, 1);

		menus[9] = new Menu();
		menus[9].configure(1, 3, 3);
		menus[9].setItem(0, 1, GameEngine.getString(120), null, -1);
		menus[9].setSoftKey(5, 1);
		menuNextStates[9] = 2;
		menus[9].setSize(screenWidth, screenHeight);

		menus[24] = new Menu();
		menus[24].configure(1, 1, 3);

		menus[24].setTitle(GameEngine.getString(10), null);
		menus[24].setItem(0, 1, GameEngine.getString(117), null, 0);
		menuNextStates[24] = 4;

		menus[24].setSoftKey(2, 0);
		menus[24].setSoftKey(7, 1);

		menus[24].setSize(screenWidth, screenHeight);

		menus[26] = new Menu();
		menus[26].configure(1, 1, 3);

		menus[26].setTitle(GameEngine.getString(10), null);
		menus[26].setItem(0, 1, GameEngine.getString(117), null, 0);
		menuNextStates[26] = 4;

		menus[26].setSoftKey(2, 0);
		menus[26].setSoftKey(7, 1);

		menus[26].setSize(screenWidth, screenHeight);

		syncSettingsMenus();

		GameEngine.clearCommands();
	}

	/* Settings entries */
	private static final void addSettings(Menu menu)
	{
		// Adds the volume choice, preset from the current volume. The pause menu gains entry 113
		// only when paused from scene 1001 or 1002; other menus gain an entry leading to reset
		// menu 20.
		if (menu == null)
		{
			return;
		}

		String[] choices = {
				GameEngine.getString(38),
				GameEngine.getString(37) };

		menu.addChoice(3, GameEngine.getString(41), buttonImages[8], choices, null);

		/* Set the option to select */
		menu.setOption(GameEngine.getVolume() == 0 ? 0 : 1);

		/* Only available when paused in a mission */
		if (menus[4] == menu && (previousState == 1001 || previousState == 1002))
		{
			menus[4].addEntry(6, GameEngine.getString(9), buttonImages[12], 113);
		}

		if (menus[4] != menu)
		{
			menu.addEntry(6, GameEngine.getString(15), buttonImages[11], 20);
		}
	}

	/* Pause menu */
	public static final void buildPauseMenu()
	{
		// Does nothing until menus[4] exists, which buildMenus creates first. previousState 0
		// falls back to savedState, so pausing from a menu can still return to the earlier state.
		if (menus == null || menus[4] == null)
		{
			return;
		}

		if (previousState == 0)
		{
			previousState = savedState;
		}

		menus[4] = new Menu();
		menuNextStates[4] = 2;
		menus[4].configure(0, 8, 0);
		menus[4].setSoftKey(0, 0);

		menus[4].setSoftKey(13, 1);
		menus[4].setTitle(GameEngine.getString(55), null);

		// The resume entry 108 appears only when there is a state to return to.
		if (previousState != 0)
		{
			menus[4].addEntry(0, GameEngine.getString(6), buttonImages[1], 108);
		}

		addSettings(menus[4]);

		menus[4].setSize(screenWidth, screenHeight);

		syncSettingsMenus();
	}

	/**
	 * Frees every loaded sprite set (flag 2) and drops the map sprites. Sets still flagged 1 keep
	 * their flag.
	 */
	private static final void releaseSceneResources()
	{
		for (int segment = 0; segment < 49; segment++)
		{
			if (loadFlags[segment] != 0 && loadFlags[segment] != 1)
			{
				loadFlags[segment] = 0;

				spriteFrames[segment] = null;
			}
		}

		mapSprites = null;
		cursorSprite = null;
	}

	/**
	 * Starts loading a scene. It frees the loaded sets, then marks the sets the scene needs: 18
	 * for map scenes 13, 20 and 22, 11 for 1001, and 22 for 1002. It counts them and enters state
	 * 1000. A scene that needs none is switched to directly.
	 */
	public static void loadScene(int scene)
	{
		AnimatedSprite.setCacheEnabled(false);

		releaseSceneResources();

		// After the release above every flag is 0 or 1, so this leaves all flags at 0, and each
		// scene loads its sets afresh.
		for (int segment = 0; segment < 49; segment++)
		{
			if (loadFlags[segment] != 2)
			{
				loadFlags[segment] = 0;
			}
		}

		// Mark the sprite sets needed by the scene
		switch (scene)
		{
			case 13:
			case 20:
			case 22:
				loadFlags[29] = 1;
				loadFlags[30] = 1;
				loadFlags[20] = 1;
				loadFlags[34] = 1;
				loadFlags[35] = 1;
				loadFlags[37] = 1;
				loadFlags[38] = 1;
				loadFlags[42] = 1;
				loadFlags[36] = 1;
				loadFlags[39] = 1;
				loadFlags[43] = 1;
				loadFlags[8] = 1;
				loadFlags[40] = 1;
				loadFlags[41] = 1;
				loadFlags[44] = 1;
				loadFlags[45] = 1;
				loadFlags[46] = 1;
				loadFlags[47] = 1;
				break;
			case 1001:
				loadFlags[21] = 1;
				loadFlags[31] = 1;
				loadFlags[23] = 1;
				loadFlags[32] = 1;
				loadFlags[33] = 1;
				loadFlags[29] = 1;
				loadFlags[11] = 1;
				loadFlags[25] = 1;
				loadFlags[19] = 1;
				loadFlags[10] = 1;
				loadFlags[9] = 1;
				break;
			case 1002:
				loadFlags[3] = 1;
				loadFlags[2] = 1;
				loadFlags[5] = 1;
				loadFlags[4] = 1;
				loadFlags[7] = 1;
				loadFlags[6] = 1;
				loadFlags[12] = 1;
				loadFlags[48] = 1;
				loadFlags[13] = 1;
				loadFlags[14] = 1;
				loadFlags[15] = 1;
				loadFlags[16] = 1;
				loadFlags[17] = 1;
				loadFlags[18] = 1;
				loadFlags[1] = 1;
				loadFlags[24] = 1;
				loadFlags[32] = 1;
				loadFlags[33] = 1;
				loadFlags[26] = 1;
				loadFlags[19] = 1;
				loadFlags[25] = 1;
				loadFlags[9] = 1;
				break;
			default:
				break;
		}

		loadTotal = 0;
		for (int i = 0; i < 49; i++)
		{
			if (loadFlags[i] == 1)
			{
				loadTotal += 1;
			}
		}

		frameCounter = 0;
		loadedCount = 0;
		loadIndex = 0;

		loadBarDrawn = false;

		DCTuxedo.sceneId = scene;

		if (loadTotal == 0)
		{
			DCTuxedo.nextState = DCTuxedo.sceneId;
			return;
		}

		DCTuxedo.nextState = 1000;
	}

	public static int getLevelId()
	{
		switch (sceneId)
		{
			case 1001:
				// Scene 1001 reads column 2 of the node and 1002 reads column 3. A non-positive
				// node index falls back to node 1.
				if (selectedNode > 0)
				{
					return GameEngine.mapNodes[selectedNode][2];
				}

				return GameEngine.mapNodes[1][2];
			case 1002:
				if (selectedNode > 0)
				{
					return GameEngine.mapNodes[selectedNode][3];
				}

				return GameEngine.mapNodes[1][3];
			default:
				return -1;
		}
	}

	/**
	 * One-item message menu with soft key 1, laid out to the screen; callers add their own soft
	 * keys.
	 */
	public static Menu createMessageMenu(String title, String text)
	{
		Menu menu = new Menu();

		menu.configure(1, 2, 0);
		menu.setItem(1, 1, text, null, -1);
		menu.setMode(2);
		menu.setSoftKey(1, 0);
		centerMenu(menu, screenWidth, screenHeight >> 1);

		return menu;
	}

	/**
	 * Retitles the shared popup and lays it out again just above the command bar.
	 */
	public static void setPopupText(String text)
	{
		DCTuxedo.popup.setTitle(text, null);
		DCTuxedo.popup.layout(getPopupY(), screenWidth, screenHeight);
	}

	/**
	 * Starts the slide-in from the right edge; updatePopup advances it.
	 */
	public static final void showPopup()
	{
		DCTuxedo.popupPhase = 0;
		DCTuxedo.popupState = 1;
	}

	public static final void hidePopup()
	{
		/* Slide out from fully in */
		if (DCTuxedo.popupState == 2)
		{
			DCTuxedo.popupPhase = 512;
		}

		// From the shown state the slide-out starts at phase 512, so it covers the full width.
		// During a slide-in it continues from the current phase.
		if (DCTuxedo.popupState == 1 || DCTuxedo.popupState == 2)
		{
			DCTuxedo.popupState = 3;
		}
	}

	/* Draw the popup sliding in or out */
	public static final void drawPopup(Graphics g)
	{
		if (DCTuxedo.popupState == 0)
		{
			return;
		}

		Menu menu = DCTuxedo.popup;
		// slide is popupPhase halved, 0 to 256, or 255 when fully shown. Sliding in, the box
		// enters from the right at left = width - width * slide / 256; sliding out, it leaves to
		// the left. For example, width 176 and phase 256 give slide 128 and left 88 while
		// entering.
		int slide = (DCTuxedo.popupState != 2 ? DCTuxedo.popupPhase >> 1
				: 255);

		if (slide != 0)
		{
			int width = menu.getWidth();
			int height = DCTuxedo.popupHeight;
			int top = menu.getY() - 4;
			int left = 0;

			if (slide != 255)
			{
				switch (DCTuxedo.popupState)
				{
					case 1:
						left = screenWidth - ((screenWidth * slide) >> 8);
						break;
					case 3:
						left = -screenWidth + ((screenWidth * slide) >> 8);
						break;
					default:
						break;
				}
			}

			// While shown with a non-zero phase, the box height dips to half at phase 128 and is
			// full at 0 and 256, so height 20 gives 10 at phase 128. The text is painted only when
			// the popup is fully shown and still.
			if (DCTuxedo.popupState == 2 && DCTuxedo.popupPhase != 0)
			{
				height = ((height >> 1) + ((Math.abs(DCTuxedo.popupPhase - 128) * height) >> 8));
				slide = 254;
			}

			g.setColor(0xFFFFFF);
			g.fillRect(left, top + 1, width, height - 1);

			if (slide == 255)
			{
				g.setClip(0, 0, screenWidth, screenHeight);

				menu.paintContent(g);
			}

			g.setColor(0);
			g.drawLine(left, top + 1, left + width, top + 1);
			g.drawLine(left, top + height - 1, left + width, top + height - 1);
			g.drawLine(left, top + 1, left, top + height - 1);
			g.drawLine(left + width - 1, top + 1, left + width - 1,
					top + height - 1);
		}
	}

	/**
	 * Places the popup directly above the command bar.
	 */
	private static int getPopupY()
	{
		return screenHeight - GameEngine.getCommandBarHeight()
				- popupHeight;
	}

	/* Popup animation */
	public static final void updatePopup(int elapsed)
	{
		// The slide-in lasts 512 ms, and the slide-out runs the phase down to 0. In the shown
		// state only a non-zero phase advances, and it resets to 0 after passing 256.
		switch (DCTuxedo.popupState)
		{
			case 0:
				return;
			case 1:
				if ((DCTuxedo.popupPhase += elapsed) > 512)
				{
					DCTuxedo.popupPhase = 0;
					DCTuxedo.popupState = 2;
				}
				break;
			case 2:
				if (DCTuxedo.popupPhase != 0
						&& (DCTuxedo.popupPhase += elapsed) > 256)
				{
					DCTuxedo.popupPhase = 0;
				}
				break;
			case 3:
				if ((DCTuxedo.popupPhase -= elapsed) < 0)
				{
					DCTuxedo.popupPhase = 0;
					DCTuxedo.popupState = 0;
				}
				break;
			default:
				break;
		}

		DCTuxedo.popup.update(elapsed);
	}

	/**
	 * Entering choosing or confirming resets that menu. Every mode change restarts menuTimer,
	 * which the timed phases compare with 500 or 1000 ms.
	 */
	private static final void setMenuMode(int mode)
	{
		if (mode == 3)
		{
			subMenu.reset();
		}
		else if (mode == 1)
		{
			upgradeMenu.reset();
		}

		DCTuxedo.menuTimer = 0;
		DCTuxedo.menuMode = (byte) mode;
	}

	/**
	 * Sets the flag bit for the upgrade id (bit n for id n, so id 4 sets 0x10). Id 6 also sets
	 * hasSpecialUpgrade. It always raises upgradeLevel, which sets the next cost.
	 */
	private static void applyUpgrade(int id)
	{
		switch (id)
		{
			case 0:
				upgradeFlags |= 0x1;
				break;
			case 1:
				upgradeFlags |= 0x2;
				break;
			case 2:
				upgradeFlags |= 0x4;
				break;
			case 3:
				upgradeFlags |= 0x8;
				break;
			case 4:
				upgradeFlags |= 0x10;
				break;
			case 5:
				upgradeFlags |= 0x20;
				break;
			case 6:
				hasSpecialUpgrade = true;
				upgradeFlags |= 0x40;
				break;
			case 7:
				upgradeFlags |= 0x80;
				break;
			case 8:
				upgradeFlags |= 0x100;
				break;
			default:
				break;
		}

		upgradeLevel++;
	}

	/**
	 * Description string for each upgrade id, or 0 for an unknown id.
	 */
	private static final int getUpgradeTextId(int upgrade)
	{
		switch (upgrade)
		{
			case 0:
				return 61;
			case 1:
				return 63;
			case 2:
				return 65;
			case 3:
				return 69;
			case 4:
				return 67;
			case 5:
				return 71;
			case 6:
				return 73;
			case 7:
				return 77;
			case 8:
				return 75;
			default:
				return 0;
		}
	}

	/**
	 * Scores the finished mission for selectedNode. Mode 0 rates distance, and modes 1 and 2 rate
	 * destroyed targets. Modes 0 and 1 add to score only the stars beyond the node's previous
	 * best, while mode 2 marks the node 5 when any star is earned. If the mission score beats the
	 * node's best, the sum over all nodes is submitted. The upgrade screen then opens if
	 * affordable, else the map with a hint.
	 */
	public static void finishMission(int mode)
	{
		// Previous stars are progress minus one, floored at 0. For example, progress 3 (two stars)
		// with a three-star result adds 1 to score and stores 4.
		int previousStars = nodeProgress[selectedNode] - 1;

		if (previousStars < 0)
		{
			previousStars = 0;
		}

		byte earnedStars = 0;

		if (mode == 0)
		{
			earnedStars = GameEngine.rateLevel(GameEngine.getDistance(),
					GameEngine.multiplier, GameEngine.getHeightReached());

			if (earnedStars > previousStars)
			{
				score -= previousStars;

				score += earnedStars;

				nodeProgress[selectedNode] = (byte) (earnedStars + 1);
			}

			starsEarned += earnedStars;

			int missionScore = 0;

			missionScore += GameEngine.getDistance() * 5;

			if (missionScore > nodeScores[selectedNode])
			{
				nodeScores[selectedNode] = missionScore;

				int totalScore = 0;

				for (int i = 0; i < DCTuxedo.nodeScores.length; i++)
				{
					totalScore += DCTuxedo.nodeScores[i];
				}

				if (!cheatsEnabled)
				{
					GameEngine.submitScore(scores, 0, new int[] { totalScore }, "");
				}
			}
		}
		else if (mode == 1)
		{
			earnedStars = GameEngine.rateLevel(GameEngine.getDestroyed(),
					GameEngine.multiplier, GameEngine.getTargetCount());

			if (earnedStars > previousStars)
			{
				score -= previousStars;

				score += earnedStars;

				nodeProgress[selectedNode] = (byte) (earnedStars + 1);
			}

			starsEarned += earnedStars;

			// Mission score example: 4 destroyed, 2 small, 1 medium and 3 pickups with no bonus
			// give 20 + 20 + 15 + 30 = 85.
			int missionScore = 0;

			missionScore += GameEngine.bonusPoints;
			missionScore += GameEngine.getDestroyed() * 5;

			missionScore += GameEngine.smallKills * 10;
			missionScore += GameEngine.mediumKills * 15;
			missionScore += GameEngine.largeKills * 20;

			missionScore += GameState.pickups * 10;

			if (missionScore > nodeScores[selectedNode])
			{
				nodeScores[selectedNode] = missionScore;

				int totalScore = 0;

				for (int i = 0; i < DCTuxedo.nodeScores.length; i++)
				{
					totalScore += DCTuxedo.nodeScores[i];
				}

				if (!cheatsEnabled)
				{
					GameEngine.submitScore(scores, 0, new int[] { totalScore }, "");
				}
			}
		}
		else if (mode == 2)
		{
			earnedStars = GameEngine.rateLevel(GameEngine.getDestroyed(),
					GameEngine.multiplier, GameEngine.getTargetCount());

			if (earnedStars > 0)
			{
				nodeProgress[selectedNode] = 5;
			}

			int missionScore = 0;

			missionScore += GameEngine.bonusPoints;
			missionScore += GameEngine.getDestroyed() * 5;

			missionScore += GameEngine.smallKills * 10;
			missionScore += GameEngine.mediumKills * 15;
			missionScore += GameEngine.largeKills * 20;

			missionScore += GameState.pickups * 10;

			if (missionScore > nodeScores[selectedNode])
			{
				nodeScores[selectedNode] = missionScore;

				int totalScore = 0;

				for (int i = 0; i < DCTuxedo.nodeScores.length; i++)
				{
					totalScore += DCTuxedo.nodeScores[i];
				}

				if (!cheatsEnabled)
				{
					GameEngine.submitScore(scores, 0, new int[] { totalScore }, "");
				}
			}
		}

		alertTimer = -1;
		DCTuxedo.popupPhase = 0;
		DCTuxedo.popupState = 0;

		// The upgrade path saves here because entering the upgrade screen does not save; the map
		// saves on entry.
		if (canUpgrade() && getUpgradeCost() <= score)
		{
			saveGame();
			loadScene(20);
		}
		else
		{
			showHint(earnedStars);
			loadScene(13);
		}

		if (cursorSprite != null)
		{
			cursorSprite.play(2, -1, false);
		}

		moveMode = -1;
	}

	/**
	 * Shows at most one hint. First comes the hint for an upward neighbour of type 2 after earning
	 * stars, shown once through unlockedFlags[27]. Otherwise the first-node prompt shows while
	 * node 1 is incomplete. Otherwise the missing-stars hint shows once, with the blinking score,
	 * when score is 1 to 4.
	 */
	private static final void showHint(int earnedStars)
	{
		if (!unlockedFlags[27]
				&& earnedStars != 0
				&& GameEngine.mapNodes[selectedNode][6] != 0
				&& GameEngine.mapNodes[GameEngine.mapNodes[selectedNode][6]][4] == 2
				&& GameEngine.mapNodes[selectedNode][6] != 61)
		{
			setPopupText(GameEngine.getString(103));

			showPopup();
			unlockedFlags[27] = true;
			return;
		}

		if (nodeProgress[1] < 2)
		{
			if (selectedNode != 61)
			{
				setPopupText(GameEngine.getString(93));
			}
			else
			{
				setPopupText(GameEngine.getString(92));
			}

			showPopup();

			promptShown = true;
			return;
		}

		// Inserts the missing star count into string 94; for example, score 3 with cost 7 inserts
		// 4.
		if (!unlockedFlags[12] && score >= 1 && score < 5)
		{
			setPopupText(GameEngine.format(
					GameEngine.getString(94),
					new String[] { Integer.toString(getUpgradeCost() - score) }));

			showPopup();
			unlockedFlags[12] = true;
			alertTimer = 1;
		}
	}

	/**
	 * Builds a four-frame button animation from one image id, with a different image for the last
	 * frame for three ids. An id of -1 gives null.
	 */
	private static AnimatedSprite createButton(int image)
	{
		if (image != -1)
		{
			// Some buttons use a different image for the last frame
			int lastFrame = image;

			if (image == 262166)
			{
				lastFrame = 262153;
			}
			else if (image == 327708)
			{
				lastFrame = 327709;
			}
			else if (image == 327699)
			{
				lastFrame = 262157;
			}

			return new AnimatedSprite(
					AnimatedSprite.loadAnimations(new int[] { image, image, image, lastFrame }),
					false);
		}

		return null;
	}

	/**
	 * Map soft keys: in the map pan only command 14. Otherwise pause command 9, plus command 205
	 * when the cursor rests on a node that can be entered.
	 */
	private static final void setMapCommands()
	{
		GameEngine.clearCommands();

		if (state == 22)
		{
			GameEngine.addCommand(14, 0);
			return;
		}

		GameEngine.addCommand(9, 0);

		if (moveMode == -1 && selectedNode != 61
				&& GameEngine.mapNodes[selectedNode][4] > 0)
		{
			GameEngine.addCommand(205, 0);
		}
	}

	/* Move the cursor */
	private static final void moveCursor(int direction)
	{
		// Directions 0 left, 1 right, 2 up and 3 down follow neighbour columns 9, 7, 6 and 8. A
		// move needs the cursor at rest, an existing neighbour, and either the current or the
		// target node completed. The cursor then slides from the old node while focusCamera sets
		// the new destination. Direction 4 enters the node.
		switch (direction)
		{
			case 0:
				if (moveMode == -1
						&& GameEngine.mapNodes[selectedNode][9] > 0
						&& (nodeProgress[selectedNode] >= 2 || nodeProgress[selectedNode] < 2
								&& nodeProgress[GameEngine.mapNodes[selectedNode][9]] >= 2))
				{
					cursorX = (GameEngine.mapNodes[selectedNode][0]) << 16;
					cursorY = (GameEngine.mapNodes[selectedNode][1]) << 16;
					selectedNode = GameEngine.mapNodes[selectedNode][9];

					cursorSprite.play(1, -1, false);

					moveMode = 3;

					setMapCommands();

					focusCamera(1024);
					return;
				}
				break;
			case 1:
				if (moveMode == -1
						&& GameEngine.mapNodes[selectedNode][7] > 0
						&& (nodeProgress[selectedNode] >= 2 || nodeProgress[selectedNode] < 2
								&& nodeProgress[GameEngine.mapNodes[selectedNode][7]] >= 2))
				{
					cursorX = (GameEngine.mapNodes[selectedNode][0]) << 16;
					cursorY = (GameEngine.mapNodes[selectedNode][1]) << 16;
					selectedNode = GameEngine.mapNodes[selectedNode][7];

					cursorSprite.play(0, -1, false);

					moveMode = 1;

					setMapCommands();

					focusCamera(1024);
					return;
				}
				break;
			case 2:
				if (moveMode == -1
						&& GameEngine.mapNodes[selectedNode][6] > 0
						&& (nodeProgress[selectedNode] >= 2 || nodeProgress[selectedNode] < 2
								&& nodeProgress[GameEngine.mapNodes[selectedNode][6]] >= 2))
				{
					cursorX = (GameEngine.mapNodes[selectedNode][0]) << 16;
					cursorY = (GameEngine.mapNodes[selectedNode][1]) << 16;

					selectedNode = GameEngine.mapNodes[selectedNode][6];

					cursorSprite.play(0, -1, false);

					moveMode = 0;

					setMapCommands();

					focusCamera(1024);

					// Moving up or down while the first-node prompt is showing swaps its text
					// between strings 92 and 93.
					if (popupState != 0 && promptShown)
					{
						setPopupText(GameEngine.getString(92));
						return;
					}
				}
				break;
			case 3:
				if (moveMode == -1
						&& GameEngine.mapNodes[selectedNode][8] > 0
						&& (nodeProgress[selectedNode] >= 2 || nodeProgress[selectedNode] < 2
								&& nodeProgress[GameEngine.mapNodes[selectedNode][8]] >= 2))
				{
					cursorX = (GameEngine.mapNodes[selectedNode][0]) << 16;
					cursorY = (GameEngine.mapNodes[selectedNode][1]) << 16;
					selectedNode = GameEngine.mapNodes[selectedNode][8];

					cursorSprite.play(1, -1, false);

					moveMode = 2;

					setMapCommands();

					focusCamera(1024);

					if (popupState != 0 && promptShown)
					{
						setPopupText(GameEngine.getString(93));
						return;
					}
				}
				break;
			// The same entry rule as the enter command in handleInput: node 61 and type-0 nodes
			// cannot be entered, and a completed node goes to the prompt in state 21.
			case 4:
				if (moveMode == -1 && selectedNode != 61
						&& GameEngine.mapNodes[selectedNode][4] > 0)
				{
					popupState = 0;
					popupPhase = 0;
					promptShown = false;

					if (nodeProgress[selectedNode] >= 2)
					{
						DCTuxedo.nextState = 21;
						return;
					}

					loadScene(1001);
				}
				break;
			default:
				break;
		}
	}

	public static void centerMenu(Menu menu, int width, int y)
	{
		menu.layout(0, width, screenHeight);
	}
}

/*
 * Runs a pseudo-3D road racing game on a 240x320 MIDP canvas, together with its menus, settings,
 * name entry and a saved tournament. A background thread asks for a repaint about every 30 ms.
 * Each paint applies held keys, draws the current screen into backBuffer, copies it to the
 * display, and only then advances the game through updateMode; key presses from the event thread
 * change the same static state directly. During a race, speed builds up in distanceAccum, and each
 * tickInterval of it scrolls the visible road rows by one, feeding in curves, slopes, tunnels,
 * barriers and pit stops from levelData. Opponents move on their own distances and are sorted with
 * the player into opponentOrder, which sets both the draw order and the placing. Progress is
 * written to and read from a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class RallyGame extends Canvas implements Runnable {
	/**
	 * Screen modes kept in currentMode. paint picks the draw method by this value, and setMode
	 * frees the images of the screen being left before loading those of the next.
	 */
	public static final int MODE_UNKNOWN = -1;
	public static final int MODE_GAME = 0;
	public static final int MODE_SPLASH = 1;
	public static final int MODE_LOGO = 2;
	public static final int MODE_MAIN_MENU = 3;
	public static final int MODE_PLAY_MENU = 4;
	public static final int MODE_RACE_TYPE = 5;
	public static final int MODE_CAR_SELECT = 6;
	public static final int MODE_TRACK_MAP = 7;
	public static final int MODE_UPGRADES = 8;
	public static final int MODE_TOURNAMENT = 9;
	public static final int MODE_ABOUT = 10;
	public static final int MODE_SETTINGS = 11;
	public static final int MODE_HELP = 12;
	public static final int MODE_QUIT = 13;
	public static final int MODE_NAME_ENTRY = 14;
	public static final int MODE_HIGH_SCORES = 15;
	public static final int MODE_ROUND_RESULTS = 16;
	/**
	 * Sub-states of a race, kept in gameMode. Physics and driving input act only in
	 * GAME_MODE_IDLE; COUNTDOWN shows the start countdown, FINISHED the result overlay, and
	 * INTERMISSION is the pit stop where fuel is refilled.
	 */
	public static final int GAME_MODE_IDLE = 0;
	public static final int GAME_MODE_COUNTDOWN = 1;
	public static final int GAME_MODE_FINISHED = 2;
	public static final int GAME_MODE_INTERMISSION = 3;
	/**
	 * Drives the wait box in paint: 1 and 2 show it and then save, 10 and 11 show it and then
	 * exit. paint adds one per frame, so 1 becomes 2 in one paint and the save runs in the next.
	 */
	public static int transitionPhase = 0;
	/**
	 * Set by key handling and setMode and cleared after each paint; car select and name entry
	 * redraw their fixed parts only while it is true.
	 */
	public static boolean redrawPending = true;
	/**
	 * Saved with the game; a value above 0 at load time puts the main menu into
	 * tournament-continue state.
	 */
	public static int tournamentInProgress = 0;
	/**
	 * Set by the constructor so static code, such as the finish screen's timeout, can call
	 * instance methods.
	 */
	public static RallyGame instance;
	/**
	 * Every screen draws into this buffer, and paint copies it to the display with one drawImage.
	 * Layout constants throughout assume this 240x320 size.
	 */
	public static final Image backBuffer = Image.createImage(240, 320);
	public static final Graphics bufferGraphics = backBuffer.getGraphics();
	public static GameMidlet midlet;
	/**
	 * Keys are ignored until this time. setMode, and any key press outside a race, push it 200 ms
	 * ahead, so one press cannot act on two screens.
	 */
	private static long inputBlockUntil = System.currentTimeMillis();
	public static int currentMode = MODE_UNKNOWN;
	/**
	 * -1 until the first setGameMode, where it only selects the leave branch.
	 */
	public static int gameMode = -1;
	/**
	 * 0 races alone (opponentCount 0, random track); 1 races six opponents on a random track; 2 is
	 * the tournament, with a chosen track, upgrades, standings and an entry fee. Set from
	 * raceTypeIndex on the race type screen, or from the save.
	 */
	public static int raceType = 1;
	/**
	 * setMode sets -1 and updateMode adds one after each paint, so the counter reads 0 one update
	 * after a screen change. drawSplash and drawLogoScreen draw only at 0 and leave the picture in
	 * backBuffer for the later frames.
	 */
	public static long frameCounter = 0L;
	public static long modeEnterTime = 0L;
	public static final String[] frontImagePaths = { "/front.png", "/front1.png" };
	public static final String[] backgroundPaths = {
		"/bagama_fona.png", "/city_fona.png", "/Mauntain_fona.png", "/mexa_fona.png"
	};
	/**
	 * Source rects in arrowsImage for the left and the right arrow.
	 */
	public static final int[][] arrowOffsets = new int[][] { { 0, 0, 8, 14 }, { 8, 0, 8, 14 } };
	/**
	 * 0 means nothing to continue, 1 a race left with the right soft key, 2 a tournament. Main
	 * menu entry 0 can only be selected while this is not 0.
	 */
	public static int continueState = 0;
	public static int mainMenuIndex = 0;
	public static int playMenuIndex = 0;
	public static int raceTypeIndex = 1;
	public static int carIndex = 0;
	public static int trackIndex = 0;
	public static int tournamentMenuIndex = 0;
	public static int helpPageIndex = 0;
	/**
	 * Name-entry cell 0..27 in a grid of six columns. Cells 0..26 are letters and cell 27 deletes
	 * the last letter.
	 */
	public static int cursorIndex = 0;
	public static int upgradeIndex = 0;
	/**
	 * Entries 0..2 hold the three setting choices being edited, and entry 3 holds the settings row
	 * that has focus. The choices are copied to soundSetting, vibrationSetting and
	 * difficultySetting only when the settings screen is left.
	 */
	public static int[] menuSelections = new int[4];
	/**
	 * Animation ticks for the two flames on the car select screen, each stepped once per paint.
	 */
	public static int leftFlameTick = 0;
	public static int rightFlameTick = 0;
	/**
	 * Pixels left in the car-change slide. It is set to ±240 when a new car is picked and moved 8
	 * toward 0 per paint, so a slide takes 30 paints, and car changes are ignored until it ends.
	 */
	public static int swipeOffset = 0;
	/**
	 * Paints spent in GAME_MODE_COUNTDOWN. Every 5 paints the shown digit drops by one, and the
	 * race starts at 35.
	 */
	public static int startCountdown = 0;
	/**
	 * Time of entering GAME_MODE_FINISHED; drawFinishScreen leaves the race 4 s later.
	 */
	public static long finishTime = 0L;
	public static int soundSetting = 0;
	public static int vibrationSetting = 0;
	public static int difficultySetting = 1;
	public static Image logoImage;
	public static Image menuBackground;
	public static Image carMenuImage;
	public static Image arroundImage;
	public static Image superfireImage;
	public static Image mapImage;
	public static Image goImage;
	public static Image finishImage;
	public static Image signsImage = SpriteFont.loadImage("/znaki.png");
	public static Image nitroImage;
	public static Image arrowsImage = SpriteFont.loadImage("/strelochki.png");
	/**
	 * Rectangles in nitroImage. The last one is the frame; entries 0..2 give one picture per
	 * upgrade page (upgradeIndex).
	 */
	public static final int[][] upgradeRects = new int[][] {
		{ 135, 34, 80, 64 }, { 118, 122, 108, 109 }, { 0, 120, 118, 118 }, { 2, 0, 120, 120 }
	};
	public static final int[][] signRects = new int[][] {
		{ 0, 0, 15, 15 }, { 15, 0, 15, 15 }, { 30, 0, 15, 15 }, { 45, 0, 15, 15 },
		{ 60, 0, 15, 15 }, { 75, 0, 15, 15 }, { 90, 0, 15, 15 }
	};
	/**
	 * Sign popups drawn at the top of the race screen, each an int[]{sign, expiry scrollCount}.
	 * addSign adds them and drawSigns removes them.
	 */
	public static final Vector signQueue = new Vector();
	/**
	 * Frames in superfireImage: the first five animate the flame, and the last is the fixed base
	 * drawn under it.
	 */
	public static final int[][] flameRects = new int[][] {
		{ 0, 0, 16, 29 }, { 16, 0, 15, 29 }, { 33, 2, 16, 27 }, { 49, 1, 18, 28 },
		{ 67, 0, 19, 29 }, { 86, 9, 18, 20 }
	};
	/**
	 * The top strip, the tile repeated down the middle, and the bottom strip of menuBackground.
	 */
	public static final int[][] menuBgRects = new int[][] {
		{ 0, 0, 240, 24 }, { 0, 25, 240, 21 }, { 0, 47, 240, 24 }
	};
	/**
	 * One marker per track index, in the same order as trackPrices, trackCompleted and levelData.
	 * Coordinates are relative to the map image, which is drawn at y 17.
	 */
	public static final int[][] mapPoints = new int[][] {
		{ 25, 104, 2, 2 }, { 47, 119, 2, 2 }, { 73, 202, 2, 2 }, { 106, 97, 2, 2 },
		{ 115, 106, 2, 2 }, { 126, 94, 2, 2 }, { 161, 136, 2, 2 }, { 203, 174, 2, 2 },
		{ 227, 224, 2, 2 }, { 216, 115, 2, 2 }
	};
	/**
	 * Scenery set per track. It becomes backgroundIndex, which indexes backgroundPaths, skyColors,
	 * roadColors, grassColors, treeImages and the barrier and gutter colors.
	 */
	public static final int[] trackBackIndex = new int[] { 1, 3, 0, 3, 3, 0, 2, 1, 0, 2 };
	/**
	 * Two sheets, each holding two car fronts side by side: car i is the (i % 2) half of sheet i /
	 * 2.
	 */
	public static final Image[] frontImages = new Image[2];
	/**
	 * Background strip for the race, loaded from backgroundPaths[backgroundIndex].
	 */
	public static Image groundImage;
	public static int backgroundIndex = 0;
	public static final Image poleImage = SpriteFont.loadImage("/stolbiki.png");
	public static final Image[] treeImages = new Image[] {
		SpriteFont.loadImage("/palma.png"), SpriteFont.loadImage("/derevo.png"), SpriteFont.loadImage("/sosna.png"),
		SpriteFont.loadImage("/kaktus.png")
	};
	/**
	 * Pole sprite sizes from narrow to wide; drawRoad picks one by row * 7 / segmentCount, so
	 * farther rows get smaller poles.
	 */
	public static final int[][] poleRects = new int[][] {
		{ 49, 0, 3, 19 }, { 45, 0, 4, 19 }, { 40, 0, 5, 19 }, { 34, 0, 6, 19 },
		{ 27, 0, 7, 19 }, { 19, 0, 8, 19 }, { 10, 0, 9, 19 }, { 0, 0, 10, 19 }
	};
	/**
	 * Per scenery set, eight tree sizes from smallest to largest, picked by row the same way as
	 * poleRects.
	 */
	public static final int[][][] treeRects = new int[][][] {
		{
			{ 8, 4, 37, 48 }, { 67, 0, 41, 56 }, { 120, 4, 44, 62 }, { 175, 7, 47, 67 },
			{ 174, 75, 51, 78 }, { 117, 66, 53, 87 }, { 60, 57, 55, 96 }, { 0, 53, 57, 100 }
		},
		{
			{ 78, 89, 27, 36 }, { 0, 99, 34, 45 }, { 34, 99, 40, 53 }, { 106, 89, 46, 62 },
			{ 153, 79, 51, 69 }, { 144, 1, 60, 78 }, { 78, 0, 67, 89 }, { 4, 0, 74, 99 }
		},
		{
			{ 107, 0, 29, 44 }, { 0, 96, 29, 52 }, { 29, 96, 31, 63 }, { 59, 90, 34, 70 },
			{ 93, 85, 32, 78 }, { 74, 0, 34, 85 }, { 38, 0, 36, 90 }, { 0, 0, 38, 96 }
		},
		{
			{ 8, 1, 16, 35 }, { 59, 0, 18, 43 }, { 105, 0, 22, 53 }, { 151, 0, 26, 61 },
			{ 148, 61, 32, 72 }, { 101, 53, 35, 80 }, { 53, 43, 39, 90 }, { 4, 37, 41, 96 }
		}
	};
	public static final Image hudPanelImage = SpriteFont.loadImage("/MP.png");
	public static final Image hudPartsImage = SpriteFont.loadImage("/troll.png");
	/**
	 * Rects in hudPartsImage: 0 is the 24x24 speed dial, 1 the position panel, 2 the fuel panel, 3
	 * the distance panel.
	 */
	public static int[][] hudRects = new int[][] {
		{ 48, 1, 24, 24 }, { 1, 3, 46, 12 }, { 1, 15, 46, 11 }, { 72, 2, 24, 23 }
	};
	/**
	 * Player car sheets, one per carSkinIndex.
	 */
	public static final String[] carPaths = new String[] {
		"/h0.png", "/h1.png", "/h2.png", "/h3.png"
	};
	public static Image carImage;
	/**
	 * Per car: frames 0..2 are the car going straight, steering right and steering left, indexed
	 * directly by steerDirection; frames 3..5 are exhaust flame pieces.
	 */
	public static final int[][][] carSprites = new int[][][] {
		{
			{ 0, 0, 36, 71 }, { 36, 0, 35, 71 }, { 71, 0, 35, 71 },
			{ 108, 47, 10, 6 }, { 110, 41, 8, 5 }, { 110, 35, 8, 5 }
		},
		{
			{ 0, 0, 36, 71 }, { 36, 0, 37, 71 }, { 73, 0, 37, 71 },
			{ 110, 50, 10, 6 }, { 112, 44, 8, 5 }, { 112, 38, 8, 5 }
		},
		{
			{ 0, 0, 35, 71 }, { 35, 0, 36, 71 }, { 71, 0, 36, 71 },
			{ 107, 52, 10, 6 }, { 109, 46, 8, 5 }, { 109, 40, 8, 5 }
		},
		{
			{ 0, 0, 36, 71 }, { 36, 0, 38, 71 }, { 74, 0, 38, 71 },
			{ 112, 51, 10, 6 }, { 114, 45, 8, 5 }, { 114, 39, 8, 5 }
		}
	};
	/**
	 * Selected car, saved with the game; copied from carIndex when the car select screen is
	 * confirmed.
	 */
	public static int carSkinIndex = 0;
	public static final String[] opponentPaths = new String[] {
		"/e0.png", "/e1.png", "/e2.png"
	};
	/**
	 * Opponent sheets, loaded on entering a race and freed on leaving it.
	 */
	public static final Image[] opponentImages = new Image[3];
	/**
	 * [opponent skin][frame] in opponentImages. Frames 0..9 are the car scaled from nearest to
	 * farthest; the later frames are turning, wreck and debris pieces used by drawOpponentCar.
	 */
	public static final int[][][] opponentRects = new int[][][] {
		{
			{ 74, 67, 36, 72 }, { 0, 0, 34, 67 }, { 34, 6, 33, 61 }, { 67, 8, 32, 59 },
			{ 99, 11, 30, 56 }, { 129, 17, 28, 50 }, { 110, 67, 26, 44 }, { 136, 67, 23, 35 },
			{ 113, 111, 19, 27 }, { 135, 116, 16, 20 }, { 0, 68, 37, 71 }, { 37, 68, 36, 71 },
			{ 141, 106, 12, 6 }, { 0, 0, 32, 38 }, { 64, 0, 11, 16 }, { 33, 0, 31, 38 },
			{ 76, 0, 11, 16 }, { 65, 17, 9, 6 }, { 75, 17, 9, 5 }, { 75, 23, 9, 5 }
		},
		{
			{ 74, 68, 36, 71 }, { 0, 0, 35, 67 }, { 35, 6, 34, 62 }, { 69, 10, 31, 57 },
			{ 100, 11, 30, 56 }, { 130, 17, 27, 50 }, { 110, 67, 25, 43 }, { 135, 67, 22, 36 },
			{ 111, 110, 19, 29 }, { 133, 118, 17, 21 }, { 0, 69, 37, 70 }, { 37, 69, 37, 70 },
			{ 138, 106, 10, 5 }, { 0, 0, 32, 38 }, { 64, 0, 11, 16 }, { 33, 0, 31, 38 },
			{ 76, 0, 11, 16 }, { 65, 17, 9, 6 }, { 75, 17, 9, 5 }, { 75, 23, 9, 5 }
		},
		{
			{ 74, 67, 36, 72 }, { 0, 0, 35, 67 }, { 35, 5, 33, 62 }, { 68, 9, 30, 57 },
			{ 98, 11, 30, 56 }, { 128, 17, 26, 50 }, { 110, 67, 22, 43 }, { 132, 67, 22, 34 },
			{ 110, 110, 21, 29 }, { 134, 116, 16, 19 }, { 0, 69, 37, 70 }, { 37, 69, 37, 70 },
			{ 136, 102, 12, 7 }, { 0, 0, 32, 38 }, { 64, 0, 11, 16 }, { 33, 0, 31, 38 },
			{ 76, 0, 11, 16 }, { 65, 17, 9, 6 }, { 75, 17, 9, 5 }, { 75, 23, 9, 5 }
		}
	};
	/**
	 * Number of opponents in the current race, 0 or 6. The index equal to opponentCount stands for
	 * the player in opponentOrder, standings and roundScores.
	 */
	public static int opponentCount = 6;
	// Per opponent: x, track row, skin, speed, state, top speed, distance remainder, hits, state timer, pit-stop wait
	public static final int[][] opponentState = new int[6][10];
	/**
	 * Per racer in draw order: [racer index, screen row], for the opponents plus the player at
	 * index opponentCount. sortOpponents keeps it sorted by row, farthest first.
	 */
	public static final int[][] opponentOrder = new int[7][2];
	/**
	 * Screen y of the horizon. Slopes move it one pixel per scrolled row; otherwise it returns
	 * toward 150 by one pixel per row.
	 */
	public static int horizonY = 150;
	/**
	 * Set by buildSegments; it is 27 with rowGrowthStep 2.
	 */
	public static int segmentCount = 0;
	/**
	 * Row heights grow by one every this many rows; buildSegments reads it.
	 */
	public static int rowGrowthStep = 2;
	/**
	 * Per visible row, index 0 at the horizon: segmentHeights is the row height in pixels and
	 * segmentWidths the road width in road units. Both are fixed by buildSegments.
	 */
	public static int[] segmentHeights;
	public static int[] segmentWidths;
	// Per visible row: x offset, y offset, width change, height change, road color, roadside kind,
	// center line, grass color, marking, trees
	public static int[][] segmentData;
	/**
	 * Rows scrolled since startRace, the prefill included. It drives stripe alternation, roadside
	 * spacing and sign expiry.
	 */
	public static long scrollCount = 0L;
	/**
	 * Per visible row, the screen left, top, width and height as drawRoad last drew them.
	 * drawOpponentCar places cars with these values, which is why it runs inside drawRoad's loop.
	 */
	public static int[][] segmentScreen;
	/**
	 * Two road shades per scenery set. Rows alternate every two scrolls: a scrollCount % 4 of 0 or
	 * 1 uses the first shade.
	 */
	public static final int[][] roadColors = new int[][] {
		{ 4874346, 3425098 }, { 6981782, 4478816 },
		{ 8949395, 6515311 }, { 9404819, 7628919 }
	};
	public static final int[][] grassColors = new int[][] {
		{ 5261837, 7498002 }, { 3752483, 7241539 },
		{ 4547388, 5536073 }, { 9127447, 10900252 }
	};
	public static final int[] barrierColors = new int[] { 5935151, 4286824, 1911619, 15103756 };
	public static final int[] gutterColors = new int[] { 11965232, 6436878, 8159622, 2636071 };
	public static final int[] skyColors = new int[] { 89273, 930416, 1667755, 12636924 };
	/**
	 * Horizontal offset of the background strip. Steering moves it a third of the steer step the
	 * other way, and drawSky wraps it into the image width.
	 */
	public static int groundScrollX = 0;
	/**
	 * Player x in road units. The bottom row spans 480 units from its curve offset
	 * segmentData[segmentCount - 1][0], and the edge checks compare against that offset.
	 */
	public static int playerX = 0;
	/**
	 * Rows advanced in this race; collisions can add or remove 2. The race ends when it reaches
	 * levelLength - segmentCount.
	 */
	public static long distanceTraveled = 0L;
	/**
	 * 120 + playerX / 2, updated each race frame. drawRoad shifts each row by it, scaled to the
	 * row's width, and drawPlayerCar's x works out to about playerX / 2 on screen.
	 */
	public static int playerScreenX = 0;
	/**
	 * 0 straight, 1 right (playerX grows), 2 left; it is also the frame index into carSprites.
	 * Releasing any key sets it back to 0.
	 */
	public static int steerDirection = 0;
	/**
	 * Index of the player in opponentOrder after sortOpponents; 0 is the lead, and the HUD shows
	 * it plus one.
	 */
	public static int playerPosition = 0;
	/**
	 * Prize given to the player at the last finish, set in setGameMode.
	 */
	public static int lastPrize = 0;
	/**
	 * Fuel, one unit used per scrolled row; the HUD shows it divided by 10. It refills by 5 per
	 * frame in the pit stop.
	 */
	public static int fuelLeft = 1500;
	public static int fuelCapacity = 1500;
	/**
	 * 0 none, 1 left, 2 right; set from levelData at the start of each entry.
	 */
	public static int curveDirection = 0;
	public static int curveSharpness = 0;
	/**
	 * Per curveSharpness, the fraction {numerator, denominator} of the sine value added to the
	 * horizon row on each scroll.
	 */
	public static final int[][] curveRatios = new int[][] { { 1, 5 }, { 1, 4 }, { 1, 3 } };
	/**
	 * Counts scrolls since the curve began. sineTable is read at curveProgress / 2, so a curve
	 * runs 82 scrolls before stopCurve.
	 */
	public static int curveProgress = 0;
	/**
	 * 0 flat; 1 ramps row widths up and moves the horizon down the screen; 2 does the reverse.
	 * slopeRows ends a slope after 40 scrolls.
	 */
	public static int slopeMode = 0;
	public static int slopeRows = 0;
	/**
	 * tunnelActive paints tunnel rows (roadside kind 3, then 2) and barriersActive paints barrier
	 * rows (kinds 4 and 5). Each runs for 200 scrolled rows, and starting one clears the other.
	 */
	public static int tunnelActive = 0;
	/**
	 * Rows scrolled since the tunnel began; at 0 the row drawn is the entrance.
	 */
	public static int tunnelRows = 0;
	public static int barriersActive = 0;
	/**
	 * Rows scrolled since the barriers began; a post in the first three rows gets the end kind 5.
	 */
	public static int barrierRows = 0;
	// Counts down to the pit-stop sign; while negative the pit stop can be entered
	public static int pitTimer = 0;
	/**
	 * Distances of the track's pit stops, row * rowLength + 80 for each levelData event 3, or -1
	 * when unused. Opponents stop when they are less than two rows from one.
	 */
	public static final int[] pitStopRows = new int[4];
	/**
	 * Triangle wave 0..20..0 over 41 entries that shapes each curve.
	 */
	public static final int[] sineTable = new int[] {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
		20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0
	};
	/**
	 * Per visible row, the farthest a slope may push the row's width change; after the threefold
	 * scaling in buildSegments it runs from 15 to 42.
	 */
	public static int[] slopeLimits = new int[] {
		7, 7, 7, 8, 8, 8, 8, 9, 9, 9, 10, 11, 12, 13, 13, 13, 14, 14, 13, 13,
		13, 12, 12, 11, 11, 10, 10, 9, 9, 9, 8, 8, 8, 7, 7, 6, 6, 5, 5, 5, 5
	};
	// Per track row: curve direction, curve sharpness, slope, roadside objects, event (3 marks a pit stop)
	public static final int[][][] levelData = new int[][][] {
		{
			{ 0, 0, 2, 0, 0 }, { 2, 1, 0, 1, 0 }, { 1, 1, 1, 0, 0 }, { 2, 0, 2, 1, 3 },
			{ 1, 0, 0, 2, 0 }, { 2, 0, 2, 0, 0 }, { 2, 2, 0, 1, 0 }, { 1, 1, 1, 0, 0 },
			{ 1, 0, 0, 1, 0 }, { 0, 0, 1, 0, 3 }, { 2, 2, 0, 2, 0 }, { 2, 2, 0, 2, 0 },
			{ 1, 0, 1, 1, 0 }, { 0, 0, 0, 0, 0 }
		},
		{
			{ 0, 0, 0, 0, 0 }, { 2, 1, 2, 0, 0 }, { 1, 2, 2, 0, 3 }, { 1, 1, 0, 2, 0 },
			{ 1, 1, 1, 0, 0 }, { 2, 1, 1, 1, 0 }, { 2, 2, 1, 0, 0 }, { 0, 0, 2, 0, 0 },
			{ 1, 2, 1, 1, 0 }, { 0, 0, 1, 0, 3 }, { 2, 2, 0, 2, 0 }, { 0, 0, 2, 0, 0 },
			{ 1, 1, 0, 0, 0 }, { 2, 2, 0, 2, 0 }, { 1, 2, 2, 2, 0 }, { 0, 1, 0, 2, 0 }
		},
		{
			{ 0, 0, 2, 2, 0 }, { 2, 1, 0, 0, 0 }, { 1, 1, 1, 2, 3 }, { 1, 0, 2, 2, 0 },
			{ 0, 0, 1, 2, 0 }, { 1, 1, 0, 0, 0 }, { 2, 2, 0, 2, 0 }, { 2, 1, 1, 0, 0 },
			{ 1, 0, 0, 0, 0 }, { 1, 1, 1, 0, 0 }, { 0, 0, 1, 2, 3 }, { 1, 1, 2, 2, 0 },
			{ 2, 0, 1, 0, 0 }, { 0, 0, 0, 0, 0 }
		},
		{
			{ 0, 0, 0, 0, 0 }, { 2, 1, 1, 1, 0 }, { 1, 2, 2, 0, 3 }, { 2, 2, 1, 2, 0 },
			{ 1, 1, 2, 0, 0 }, { 2, 2, 0, 2, 0 }, { 1, 1, 2, 2, 0 }, { 2, 2, 1, 1, 0 },
			{ 1, 1, 1, 0, 0 }, { 0, 0, 1, 0, 3 }, { 1, 2, 0, 2, 0 }, { 2, 1, 2, 0, 0 },
			{ 2, 2, 0, 2, 0 }, { 1, 2, 2, 1, 0 }, { 0, 0, 1, 0, 3 }, { 2, 2, 2, 2, 0 },
			{ 2, 2, 1, 2, 0 }, { 0, 0, 0, 2, 0 }
		},
		{
			{ 0, 0, 0, 0, 0 }, { 1, 1, 1, 0, 0 }, { 0, 0, 2, 0, 3 }, { 1, 2, 0, 2, 0 },
			{ 2, 1, 1, 1, 0 }, { 1, 2, 0, 0, 0 }, { 2, 2, 0, 2, 0 }, { 1, 1, 0, 0, 0 },
			{ 1, 0, 1, 1, 0 }, { 0, 0, 1, 0, 3 }, { 1, 2, 0, 2, 0 }, { 1, 1, 1, 0, 0 },
			{ 2, 2, 0, 2, 0 }, { 1, 1, 1, 0, 0 }, { 1, 1, 1, 2, 0 }, { 0, 0, 0, 0, 0 }
		},
		{
			{ 0, 0, 0, 0, 0 }, { 1, 2, 0, 1, 0 }, { 0, 0, 2, 0, 3 }, { 1, 1, 1, 2, 0 },
			{ 0, 0, 1, 0, 0 }, { 2, 0, 0, 2, 0 }, { 2, 2, 0, 2, 0 }, { 1, 1, 2, 0, 0 },
			{ 1, 0, 1, 0, 0 }, { 0, 0, 2, 0, 3 }, { 2, 2, 1, 2, 0 }, { 1, 1, 1, 0, 0 },
			{ 2, 1, 1, 0, 0 }, { 0, 0, 0, 1, 0 }
		},
		{
			{ 0, 0, 2, 0, 0 }, { 1, 1, 0, 2, 0 }, { 2, 2, 0, 2, 0 }, { 1, 1, 1, 2, 3 },
			{ 2, 0, 0, 2, 0 }, { 1, 1, 1, 0, 0 }, { 2, 1, 1, 0, 0 }, { 2, 0, 1, 2, 0 },
			{ 1, 2, 2, 2, 0 }, { 1, 0, 0, 1, 0 }, { 0, 0, 1, 0, 3 }, { 2, 1, 2, 2, 0 },
			{ 1, 2, 1, 1, 0 }, { 0, 0, 0, 0, 0 }
		},
		{
			{ 0, 0, 2, 0, 0 }, { 1, 1, 2, 1, 0 }, { 2, 2, 2, 2, 3 }, { 1, 1, 1, 1, 0 },
			{ 0, 0, 1, 0, 0 }, { 1, 1, 1, 0, 0 }, { 2, 2, 0, 0, 0 }, { 1, 1, 2, 0, 0 },
			{ 1, 2, 0, 1, 0 }, { 0, 0, 1, 1, 3 }, { 1, 2, 2, 2, 0 }, { 2, 1, 1, 0, 0 },
			{ 2, 2, 2, 1, 0 }, { 0, 0, 2, 0, 3 }, { 1, 2, 1, 2, 0 }, { 2, 0, 1, 1, 0 },
			{ 2, 2, 0, 0, 0 }, { 2, 2, 0, 2, 0 }, { 1, 1, 1, 2, 0 }, { 1, 2, 0, 1, 0 },
			{ 0, 0, 2, 0, 3 }, { 2, 2, 2, 2, 0 }, { 2, 2, 1, 0, 0 }, { 0, 0, 0, 2, 0 }
		},
		{
			{ 0, 0, 2, 0, 0 }, { 1, 1, 0, 0, 0 }, { 0, 0, 2, 0, 3 }, { 1, 0, 0, 2, 0 },
			{ 1, 1, 1, 0, 0 }, { 0, 0, 1, 0, 0 }, { 2, 2, 0, 0, 0 }, { 2, 2, 0, 2, 0 },
			{ 1, 1, 2, 0, 0 }, { 1, 0, 0, 1, 0 }, { 0, 0, 1, 0, 3 }, { 2, 2, 0, 2, 0 },
			{ 2, 0, 1, 0, 0 }, { 0, 0, 0, 0, 0 }
		},
		{
			{ 0, 0, 2, 0, 0 }, { 1, 1, 1, 1, 0 }, { 2, 2, 2, 0, 3 }, { 2, 2, 0, 2, 0 },
			{ 1, 0, 0, 1, 0 }, { 0, 0, 2, 0, 0 }, { 1, 2, 1, 0, 0 }, { 2, 1, 2, 2, 0 },
			{ 1, 1, 1, 1, 0 }, { 1, 1, 1, 0, 0 }, { 2, 0, 1, 0, 3 }, { 2, 2, 0, 2, 0 },
			{ 1, 0, 1, 0, 0 }, { 0, 0, 2, 0, 0 }, { 2, 1, 0, 0, 0 }
		}
	};
	/**
	 * Rows per track. Each levelData entry covers levelLength / entries rows, e.g. 1848 / 14 = 132
	 * for track 0.
	 */
	public static final int[] levelLength = new int[] {
		1848, 1754, 1987, 1804, 1940, 1984, 1866, 1789, 1980, 1947
	};
	/**
	 * Track being raced, an index into levelData, levelLength, trackPrices and trackBackIndex;
	 * saved with the game.
	 */
	public static int currentTrack = 0;
	/**
	 * Per track: the money needed to pick it on the map, the amount taken after a tournament race,
	 * and the base of the prizes. With price 100 the top three get 400, 200 and 100.
	 */
	public static int[] trackPrices = new int[] {
		100, 1000, 200, 1500, 800, 700, 500, 5000, 0, 300
	};
	/**
	 * Per track, added to tournament opponents' top speed as 350 * value / 10 / 2, so 9 adds 157.
	 */
	public static int[] trackDifficulty = new int[] {
		1, 7, 2, 8, 6, 5, 4, 9, 0, 3
	};
	/**
	 * Scrolled rows per levelData entry, set by startRace.
	 */
	public static int rowLength = 10;
	/**
	 * 1 once the player has finished a tournament race on the track in the top three; saved with
	 * the game and marked on the map.
	 */
	public static byte[] trackCompleted = new byte[10];
	/**
	 * Rows scrolled in this race, unchanged by collisions. It selects the levelData events and
	 * gives the HUD distance.
	 */
	public static long rowCounter = 0L;
	public static boolean paused = false;
	/**
	 * Current speed. Each physics frame adds it to distanceAccum, so speed 250 scrolls about one
	 * row per frame.
	 */
	public static int speed = 0;
	/**
	 * Caps speed; tournament races add 50 per level of upgrade 0.
	 */
	public static int maxSpeed = 350;
	/**
	 * accelStep and brakeStep are the speed gained or lost per frame; a steering frame moves the
	 * car steerStep + slideStep road units.
	 */
	public static int accelStep = 9;
	public static int brakeStep = 10;
	public static int steerStep = 6;
	public static int slideStep = 6;
	/**
	 * Sum of speed over physics frames. A row scrolls each time it passes nextTickAt +
	 * tickInterval.
	 */
	public static long distanceAccum = 0L;
	public static long tickInterval = 250L;
	public static long nextTickAt = 0L;
	/**
	 * Player money; paint caps it at 99999 so it fits drawNumber's five digits.
	 */
	public static int money = 100;
	/**
	 * Bought level 0..3 per upgrade; resetForNewRace applies them only to tournament races.
	 */
	public static final byte[] upgradeLevels = new byte[GameMidlet.upgradeTexts.length];
	public static final int[][] upgradeCosts = new int[][] {
		{ 100, 300, 800 }, { 100, 300, 800 }, { 100, 300, 800 }
	};
	/**
	 * Tournament totals as [racer, points], highest first after each tournament finish; racer
	 * opponentCount is the player. All eight rows are saved.
	 */
	public static int[][] standings = new int[8][2];
	/**
	 * Last finish in placing order, as [racer, prize].
	 */
	public static int[][] roundScores = new int[7][2];
	/**
	 * fpsFrames and fpsAccum count paints and elapsed time; both are cleared once more than a
	 * second has built up.
	 */
	public static int fpsFrames = 0;
	public static long fpsAccum = 0L;
	public static long lastPaintTime = 0L;
	/**
	 * Player name as letter indexes 0..26, at most 9. It is saved and drawn from text 72.
	 */
	public static final Vector selectedLetters = new Vector();
	public static byte[] savedName;
	public static int leftSoftKeyText = -1;
	public static int rightSoftKeyText = -1;
	public static final int[] screenRect = new int[] { 0, 0, 240, 320 };
	/**
	 * Keys currently held, as Integer codes. paint passes each one to handleRepeatKey every frame,
	 * which turns holding a key into continuous input.
	 */
	public static final Vector pressedKeys = new Vector();
	private static final Random random = new Random();
	/**
	 * Opened only inside saveGame and loadGame, and closed again at the end of both.
	 */
	public static RecordStore recordStore;
	public static byte[] recordData;

	/**
	 * loadGame must run before the settings are copied into menuSelections, because it overwrites
	 * the settings.
	 */
	public RallyGame(GameMidlet midlet) {
		RallyGame.midlet = midlet;
		instance = this;
		loadGame();
		menuSelections[0] = soundSetting;
		menuSelections[1] = vibrationSetting;
		menuSelections[2] = difficultySetting;
		try {
			// A failure while loading font and text data is printed, and start-up goes on.
			SpriteFont.loadFont(0);
			SpriteFont.loadText(0);
			SpriteFont.loadFont(1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// With currentMode set to MODE_GAME, the setMode below leaves through its MODE_GAME
		// branch, which only nulls race images that are not loaded yet.
		currentMode = MODE_GAME;
		// A random scenery set until startRace picks one from trackBackIndex.
		backgroundIndex = randomInt(backgroundPaths.length);
		setMode(MODE_SPLASH);
		// The paint thread starts before buildSegments; the road rows are first used when a race
		// is started from the menus.
		new Thread(this).start();
		buildSegments();
	}

	/**
	 * Splits the road picture into rows whose pixel heights grow by one every rowGrowthStep rows,
	 * until they add up to at least 200. With rowGrowthStep 2 the heights run 1, 2, 2, 3, 3 ... 14,
	 * 14: 27 rows totalling 209.
	 */
	public static final void buildSegments() {
		int height = 1;
		int total = 0;
		int count = 0;

		do {
			height += count % rowGrowthStep;
			total += height;
			++count;
		} while (total < 200);

		segmentCount = count;
		segmentHeights = new int[segmentCount];
		segmentWidths = new int[segmentCount];
		// Ten fields per row, as listed at segmentData; drawRoad fills the screen rectangles
		// later.
		segmentData = new int[segmentCount][10];
		segmentScreen = new int[segmentCount][4];
		int rowHeight = 1;
		int sum = 0;

		for (int row = 0; row < segmentCount; ++row) {
			rowHeight += row % rowGrowthStep;
			segmentHeights[row] = rowHeight;
			sum += rowHeight;
			// Road width grows with the summed height: 120 + 360 / 209 = 121 at the horizon, and
			// exactly 480 at the bottom row. That is why drawing divides by
			// segmentWidths[segmentCount - 1] and opponents use 480 as the full width.
			segmentWidths[row] = 120 + 360 * sum / total;
		}

		// Scales slopeLimits in place, so this method must run only once.
		for (int i = 0; i < slopeLimits.length; ++i) {
			slopeLimits[i] *= 3;
		}
	}

	/**
	 * Resets the player, road and events for currentTrack and prefills the visible rows. It is
	 * reached through resetForNewRace, which sets the track and the car values first.
	 */
	public static final void startRace() {
		// The countdown comes first; physics run only after drawGoCountdown switches to
		// GAME_MODE_IDLE.
		setGameMode(GAME_MODE_COUNTDOWN);
		backgroundIndex = trackBackIndex[currentTrack];
		// Starts half a car sprite left of road unit 240, e.g. 240 - 36 / 2 = 222.
		playerX = 240 - carSprites[carSkinIndex][0][2] / 2;
		playerScreenX = 120 + playerX * 240 / 480;
		distanceTraveled = 0L;
		speed = 0;
		distanceAccum = 0L;
		nextTickAt = 0L;
		scrollCount = 0L;
		rowCounter = 0L;
		groundScrollX = 0;
		// Curve, slope, tunnel, barriers and pit timer are cleared before the prefill scrolls, so
		// nothing carries over from the last race.
		stopCurve();
		stopSlope();
		pitTimer = 0;
		barriersActive = 0;
		tunnelActive = 0;
		tunnelRows = 0;
		barrierRows = 0;
		horizonY = 150;
		signQueue.removeAllElements();
		// The pit stop rows below and advanceTrack both depend on this value.
		rowLength = levelLength[currentTrack] / levelData[currentTrack].length;
		// Opponents are placed before the prefill; sortOpponents after it computes their screen
		// rows.
		placeOpponents();

		// Cleared, then scrolled segmentCount times so every visible row holds the start of the
		// track. The prefill also runs scrollCount up to segmentCount, which places the start line
		// (see scrollSegments).
		for (int row = 0; row < segmentData.length; ++row) {
			for (int field = 0; field < segmentData[row].length; ++field) {
				segmentData[row][field] = 0;
			}
		}

		for (int row = 0; row < segmentCount; ++row) {
			scrollSegments();
		}

		sortOpponents();
		int pitStopCount = 0;

		for (int i = 0; i < pitStopRows.length; ++i) {
			pitStopRows[i] = -1;
		}

		// Example: track 0 has event 3 in entries 3 and 9, so with rowLength 132 its pit stops lie
		// at 476 and 1268. pitStopRows holds at most four.
		for (int row = 0; row < levelData[currentTrack].length; ++row) {
			if (levelData[currentTrack][row][4] == 3) {
				pitStopRows[pitStopCount] = row * rowLength + 80;
				++pitStopCount;
			}
		}
	}

	/**
	 * Puts the opponents on the start grid with fresh speeds, hits, states and pit waits.
	 */
	public static final void placeOpponents() {
		// Start grid as {x, distance}: four cars side by side at distance 6 and two at distance 4,
		// each x then shifted 20 units left.
		int[][] startPositions = new int[][] { { 96, 6 }, { 192, 6 }, { 288, 6 }, { 384, 6 }, { 120, 4 }, { 360, 4 } };

		for (int opponent = 0; opponent < opponentCount; ++opponent) {
			opponentState[opponent][0] = startPositions[opponent][0] - 20;
			opponentState[opponent][1] = startPositions[opponent][1];
			// Skins repeat every three opponents.
			opponentState[opponent][2] = opponent % opponentImages.length;
			opponentState[opponent][6] = 0;
			// Top speed is 175..244 plus difficultySetting * 350 / 8. With the default setting of
			// 1 that adds 43, giving 218..287, below the player's 350.
			opponentState[opponent][5] = randomInt(70) + 175 + difficultySetting * 350 / 8;
			// Tournament races add 0..157 by the track's difficulty 0..9.
			if (raceType == 2) {
				opponentState[opponent][5] += 350 * trackDifficulty[currentTrack] / trackDifficulty.length / 2;
			}

			opponentState[opponent][3] = 0;
			opponentState[opponent][7] = 0;
			opponentState[opponent][8] = 0;
			opponentState[opponent][4] = 0;
			// Each opponent waits 50 frames at a pit stop.
			opponentState[opponent][9] = 50;
			opponentOrder[opponent][0] = opponent;
		}

		// Slot opponentCount is the player; in a solo race that is slot 0.
		opponentOrder[opponentCount][0] = opponentCount;
	}

	/**
	 * Sets the per-race car values and the track for raceType, then calls startRace.
	 */
	public static final void resetForNewRace() {
		// Base values first. Only the tournament case applies upgrades, so single races always use
		// the base car.
		paused = false;
		maxSpeed = 350;
		accelStep = 9;
		slideStep = steerStep;
		fuelLeft = fuelCapacity;
		switch (raceType) {
		case 0:
			// Solo and single races pick a random track; the tournament keeps the currentTrack
			// chosen on the map.
			currentTrack = randomInt(levelData.length);
			opponentCount = 0;
			break;
		case 1:
			currentTrack = randomInt(levelData.length);
			opponentCount = 6;
			break;
		case 2:
			opponentCount = 6;
			// Example: upgrade levels 2, 1 and 3 give maxSpeed 450, slideStep 10 and accelStep 18.
			maxSpeed = 350 + 50 * upgradeLevels[0];
			accelStep = 9 + 3 * upgradeLevels[2];
			slideStep = steerStep + 4 * upgradeLevels[1];
			fuelLeft = fuelCapacity;
			break;
		default:
			break;
		}

		// startRace sets backgroundIndex, which loadRaceImages needs, so callers run this before
		// setMode(MODE_GAME).
		startRace();
	}

	/**
	 * Switches screens: frees what the old screen loaded, loads what the new one needs, and resets
	 * the frame counter and the entry time.
	 */
	public static final void setMode(int newMode) {
		// Blocks keys for 200 ms, so the press that changed screens cannot also act on the new
		// one.
		setInputDelay(200L);
		System.out.println("SetMode " + currentMode + "->" + newMode);
		// Leaving a screen frees the images only that screen uses. The menu background is kept
		// when moving to another screen that draws it.
		switch (currentMode) {
		case MODE_GAME:
			unloadRaceImages();
			break;
		case MODE_MAIN_MENU:
			logoImage = null;
			break;
		case MODE_PLAY_MENU:
		case MODE_TOURNAMENT:
		case MODE_ABOUT:
		case MODE_SETTINGS:
		case MODE_HELP:
		case MODE_HIGH_SCORES:
			if (newMode != MODE_RACE_TYPE && newMode != MODE_TRACK_MAP && newMode != MODE_TOURNAMENT && newMode != MODE_UPGRADES) {
				menuBackground = null;
			}
			break;
		case MODE_CAR_SELECT:
			carMenuImage = null;
			arroundImage = null;
			superfireImage = null;
			frontImages[0] = null;
			frontImages[1] = null;
			break;
		case MODE_TRACK_MAP:
			mapImage = null;
			break;
		case MODE_UPGRADES:
			nitroImage = null;
			break;
		default:
			break;
		}

		currentMode = newMode;
		// At -1 the counter reads 0 after the next updateMode.
		frameCounter = -1L;
		modeEnterTime = System.currentTimeMillis();
		switch (currentMode) {
		case MODE_GAME:
			loadRaceImages();
			break;
		case MODE_MAIN_MENU:
			if (logoImage == null) {
				logoImage = SpriteFont.loadImage("/logo2.png");
			}

			// With nothing to continue, entry 0 is skipped.
			if (continueState == 0 && mainMenuIndex == 0) {
				mainMenuIndex = 1;
			}
			break;
		case MODE_PLAY_MENU:
		case MODE_RACE_TYPE:
		case MODE_TOURNAMENT:
		case MODE_ABOUT:
		case MODE_SETTINGS:
		case MODE_HELP:
		case MODE_HIGH_SCORES:
		case MODE_ROUND_RESULTS:
			// Each of these screens reloads the saved settings, so choices left unconfirmed on the
			// settings screen are dropped. The case then falls through to load the menu
			// background.
			menuSelections[0] = soundSetting;
			menuSelections[1] = vibrationSetting;
			menuSelections[2] = difficultySetting;
		case MODE_NAME_ENTRY:
			if (menuBackground == null) {
				menuBackground = SpriteFont.loadImage("/menu2.png");
			}
			break;
		case MODE_CAR_SELECT:
			if (carMenuImage == null) {
				carMenuImage = SpriteFont.loadImage("/menu.png");
			}

			if (arroundImage == null) {
				arroundImage = SpriteFont.loadImage("/tal_arround.png");
			}

			if (superfireImage == null) {
				superfireImage = SpriteFont.loadImage("/Superfire.png");
			}

			leftFlameTick = 0;
			rightFlameTick = flameRects.length * 2;
			if (frontImages[0] == null) {
				frontImages[0] = SpriteFont.loadImage(frontImagePaths[0]);
				frontImages[1] = SpriteFont.loadImage(frontImagePaths[1]);
			}
			break;
		case MODE_TRACK_MAP:
			if (menuBackground == null) {
				menuBackground = SpriteFont.loadImage("/menu2.png");
			}

			if (mapImage == null) {
				mapImage = SpriteFont.loadImage("/mapa.png");
			}
			break;
		case MODE_UPGRADES:
			if (menuBackground == null) {
				menuBackground = SpriteFont.loadImage("/menu2.png");
			}

			if (nitroImage == null) {
				nitroImage = SpriteFont.loadImage("/nitro2.png");
			}
			break;
		// transitionPhase 10 makes paint show the wait box for two frames and then exit.
		case MODE_QUIT:
			if (transitionPhase == 0) {
				transitionPhase = 10;
			}
			break;
		default:
			break;
		}

		redrawPending = true;
	}

	/**
	 * Switches the race sub-state. On the finish it pays the prizes and, in a tournament, updates
	 * the standings and requests a save.
	 */
	public static final void setGameMode(int newMode) {
		System.out.println("SetGameMode " + gameMode + "->" + newMode);
		// Frees the overlay image of the state being left.
		switch (gameMode) {
		case GAME_MODE_COUNTDOWN:
			goImage = null;
			break;
		case GAME_MODE_FINISHED:
			finishImage = null;
			break;
		default:
			break;
		}

		gameMode = newMode;
		switch (gameMode) {
		case GAME_MODE_COUNTDOWN:
			if (goImage == null) {
				goImage = SpriteFont.loadImage("/go_go.png");
			}

			startCountdown = 0;
			return;
		case GAME_MODE_FINISHED:
			// finishTime starts the 4 s timeout in drawFinishScreen.
			finishTime = System.currentTimeMillis();
			SoundPlayer.play(4);
			if (finishImage == null) {
				finishImage = SpriteFont.loadImage("/finish.png");
			}

			// opponentOrder is already sorted by sortOpponents, so place i is the racer at order
			// i. For track price 100 the prizes are 400, 200 and 100, and 0 for the rest.
			for (int place = 0; place < opponentCount + 1; ++place) {
				roundScores[place][0] = opponentOrder[place][0];
				switch (place) {
				case 0:
					roundScores[place][1] = (trackPrices[currentTrack] + 100) * 2;
					break;
				case 1:
					roundScores[place][1] = trackPrices[currentTrack] + 100;
					break;
				case 2:
					roundScores[place][1] = (trackPrices[currentTrack] + 100) / 2;
					break;
				default:
					roundScores[place][1] = 0;
					break;
				}

				// The player's prize is whichever place holds racer opponentCount; in a solo race
				// that is place 0.
				if (roundScores[place][0] == opponentCount) {
					lastPrize = roundScores[place][1];
				}
			}

			// The prize is added for every race type.
			money += lastPrize;
			// Adds each racer's prize to its standings entry, then swaps entries into order by
			// points, highest first.
			if (raceType == 2) {
				for (int place = 0; place < opponentCount + 1; ++place) {
					for (int entry = 0; entry < opponentCount + 1; ++entry) {
						if (standings[entry][0] == roundScores[place][0]) {
							standings[entry][1] += roundScores[place][1];
							break;
						}
					}
				}

				for (int first = 0; first < opponentCount + 1; ++first) {
					for (int second = first; second < opponentCount + 1; ++second) {
						if (standings[first][1] < standings[second][1]) {
							int score = standings[first][1];
							standings[first][1] = standings[second][1];
							standings[second][1] = score;
							int racer = standings[first][0];
							standings[first][0] = standings[second][0];
							standings[second][0] = racer;
						}
					}
				}

				// The track price is paid after the race whatever the placing; with price 100, a
				// first place nets 300.
				money -= trackPrices[currentTrack];
				// A tournament is now in progress. transitionPhase 1 makes paint save the game
				// over the next two frames.
				tournamentInProgress = 1;
				if (transitionPhase == 0) {
					++transitionPhase;
				}
			}
			break;
		case GAME_MODE_INTERMISSION:
			SoundPlayer.play(6);
			return;
		default:
			break;
		}
	}

	public static final void loadRaceImages() {
		// Opponent sheets load once and stay until unloadRaceImages; the background and the car
		// follow the current backgroundIndex and carSkinIndex.
		if (opponentImages[0] == null) {
			opponentImages[0] = SpriteFont.loadImage(opponentPaths[0]);
			opponentImages[1] = SpriteFont.loadImage(opponentPaths[1]);
			opponentImages[2] = SpriteFont.loadImage(opponentPaths[2]);
		}

		groundImage = SpriteFont.loadImage(backgroundPaths[backgroundIndex]);
		carImage = SpriteFont.loadImage(carPaths[carSkinIndex]);
	}

	public static final void unloadRaceImages() {
		// Nulls every race image so the menus can reuse the memory; loadRaceImages loads them
		// again for the next race.
		for (int i = 0; i < opponentImages.length; ++i) {
			opponentImages[i] = null;
		}

		groundImage = null;
		finishImage = null;
		carImage = null;
		goImage = null;
	}

	/**
	 * One frame, called for each repaint from run.
	 */
	public final void paint(Graphics graphics) {
		try {
			// Keeps a one-second window of frame count and elapsed time.
			if (lastPaintTime == 0L) {
				lastPaintTime = System.currentTimeMillis();
			}

			fpsAccum += System.currentTimeMillis() - lastPaintTime;
			lastPaintTime = System.currentTimeMillis();
			++fpsFrames;
			if (fpsAccum > 1000L) {
				fpsFrames = 0;
				fpsAccum = 0L;
			}

			// A sprite call may have left a small clip, so each frame starts with the full screen.
			resetClip(graphics);

			// Held keys act once per paint, before drawing.
			for (int i = 0; i < pressedKeys.size(); ++i) {
				this.handleRepeatKey(((Integer) pressedKeys.elementAt(i)).intValue());
			}

			switch (currentMode) {
			case MODE_GAME:
				drawGameScene(bufferGraphics);
				break;
			case MODE_SPLASH:
				drawSplash(bufferGraphics);
				break;
			case MODE_LOGO:
				drawLogoScreen(bufferGraphics);
				break;
			case MODE_MAIN_MENU:
				drawMainMenu(bufferGraphics);
				break;
			case MODE_PLAY_MENU:
				drawPlayMenu(bufferGraphics);
				break;
			case MODE_RACE_TYPE:
				drawRaceTypeMenu(bufferGraphics);
				break;
			case MODE_CAR_SELECT:
				drawCarSelect(bufferGraphics);
				break;
			case MODE_TRACK_MAP:
				drawTrackMap(bufferGraphics);
				break;
			case MODE_UPGRADES:
				drawUpgrades(bufferGraphics);
				break;
			case MODE_TOURNAMENT:
				drawTournamentMenu(bufferGraphics);
				break;
			case MODE_ABOUT:
				drawAbout(bufferGraphics);
				break;
			case MODE_SETTINGS:
				drawSettings(bufferGraphics);
				break;
			case MODE_HELP:
				drawHelpScreen(bufferGraphics);
				break;
			case MODE_NAME_ENTRY:
				drawNameEntry(bufferGraphics);
				break;
			case MODE_HIGH_SCORES:
				drawStandings(bufferGraphics);
				break;
			case MODE_ROUND_RESULTS:
				// The round results screen clears any pending save or exit before it draws.
				transitionPhase = 0;
				drawRoundResults(bufferGraphics);
				break;
			default:
				break;
			}

			redrawPending = false;
			// Phases 1 and 10 show the wait box and step to 2 and 11; those show it again and then
			// save or exit, with the phase back at 0.
			if (transitionPhase != 1 && transitionPhase != 10) {
				if (transitionPhase == 2) {
					drawWaitBox(bufferGraphics);
					transitionPhase = 0;
					saveGame();
				} else if (transitionPhase == 11) {
					drawWaitBox(bufferGraphics);
					transitionPhase = 0;
					midlet.exitGame();
				}
			} else {
				drawWaitBox(bufferGraphics);
				++transitionPhase;
			}

			resetClip(graphics);
			// The finished frame is copied in one call, so the display never shows a half-drawn
			// buffer.
			graphics.drawImage(backBuffer, 0, 0, 0);
			// Logic runs after drawing, so the next frame shows this update.
			updateMode();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Outside the try, so the cap holds even when drawing failed.
		if (money > 99999) {
			money = 99999;
		}
	}

	public static final void drawGameScene(Graphics graphics) {
		// Every race state draws sky, road and HUD; only the middle layer changes with gameMode.
		switch (gameMode) {
		case GAME_MODE_IDLE:
			drawSky(graphics);
			drawRoad(graphics);
			drawSigns(graphics);
			drawHud(graphics);
			break;
		case GAME_MODE_COUNTDOWN:
			drawSky(graphics);
			drawRoad(graphics);
			drawGoCountdown(graphics);
			drawHud(graphics);
			break;
		case GAME_MODE_FINISHED:
			drawSky(graphics);
			drawRoad(graphics);
			drawFinishScreen(graphics);
			drawHud(graphics);
			break;
		case GAME_MODE_INTERMISSION:
			drawSky(graphics);
			drawRoad(graphics);
			drawTextInFont(80, 120, 10, Graphics.TOP | Graphics.HCENTER, 0, graphics);
			drawHud(graphics);
			break;
		default:
			break;
		}

		// The pause text goes on top of whichever state is shown.
		if (paused) {
			drawTextInFont(41, 120, 20, Graphics.TOP | Graphics.HCENTER, 0, graphics);
		}
	}

	public static final void drawSplash(Graphics graphics) {
		// Drawn once; later paints leave the picture in backBuffer.
		if (frameCounter == 0L) {
			graphics.drawImage(SpriteFont.loadImage("/logo.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static final void drawLogoScreen(Graphics graphics) {
		// Drawn once, with the sound, in the same way as the splash.
		if (frameCounter == 0L) {
			graphics.drawImage(SpriteFont.loadImage("/logo2.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
			SoundPlayer.play(5);
		}
	}

	public static final void drawNameEntry(Graphics graphics) {
		// About one paint in four forces a full redraw even without input.
		if (randomInt(4) == 0) {
			redrawPending = true;
		}

		if (!redrawPending) {
			return;
		}

		drawMenuBackground(graphics);
		drawTitle(84, graphics);
		resetClip(graphics);
		graphics.setColor(0);
		// Box for the letters chosen so far, which are spaced 15 pixels apart.
		graphics.fillRect(20, 22, 200, 16);
		graphics.setColor(143165576);
		graphics.drawRect(20, 22, 200, 16);

		for (int i = 0; i < selectedLetters.size(); ++i) {
			drawTextPart(72, ((Integer) selectedLetters.elementAt(i)).intValue(), 1, 30 + i * 15, 21, Graphics.TOP | Graphics.HCENTER, 0, graphics);
		}

		// The grid has six columns, with cells 38 pixels apart across and 43 down. Only cells
		// 0..27 exist, so the last row holds four.
		int cursorColumn = cursorIndex % 6;
		int cursorRow = cursorIndex / 6;
		graphics.setColor(0);

		for (int row = 0; row < 6; ++row) {
			for (int column = 0; column < 6 && row * 6 + column < 28; ++column) {
				int x = 25 + column * 38;
				int y = 45 + row * 43;
				// The highlighted cell gets a filled box behind its glyph.
				if (column == cursorColumn && row == cursorRow) {
					resetClip(graphics);
					graphics.setColor(0);
					graphics.fillRect(x - 10, y, 19, 17);
					graphics.setColor(143165576);
					graphics.drawRect(x - 10, y, 19, 17);
				}

				// Cell n shows part n of text 72, the same index that selectedLetters stores.
				drawTextPart(72, row * 6 + column, 1, x, y, Graphics.TOP | Graphics.HCENTER, 0, graphics);
			}
		}

		drawSoftKeys(GameMidlet.softKeyTexts[1], GameMidlet.softKeyTexts[7], graphics);
	}

	public static final void drawMainMenu(Graphics graphics) {
		resetClip(graphics);
		graphics.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0);
		graphics.fillRect(30, 298, 180, SpriteFont.getFontHeight(0) + 4);
		graphics.setColor(8947848);
		graphics.drawRect(30, 298, 180, SpriteFont.getFontHeight(0) + 4);
		// Only the selected entry is shown, between the two arrows.
		drawTextInFont(GameMidlet.mainMenuTexts[mainMenuIndex], 120, 300, Graphics.TOP | Graphics.HCENTER, 0, graphics);
		drawAlignedSprite(arrowsImage, 30, 303, arrowOffsets[0], Graphics.TOP | Graphics.RIGHT, graphics);
		drawAlignedSprite(arrowsImage, 211, 303, arrowOffsets[1], Graphics.TOP | Graphics.LEFT, graphics);
	}

	public static final void drawPlayMenu(Graphics graphics) {
		drawMenuItems(playMenuIndex, GameMidlet.playMenuTexts, graphics);
		drawSoftKeys(GameMidlet.softKeyTexts[1], GameMidlet.softKeyTexts[2], graphics);
	}

	public static final void drawCarSelect(Graphics graphics) {
		// Each front sheet holds two cars, so a tile is half its width; left centres a tile on x
		// 120.
		int tileWidth = frontImages[0].getWidth() / 2;
		int left = 120 - tileWidth / 2;
		int shift = Math.abs(swipeOffset);
		setClipRect(0, 0, 240, 15, graphics);
		setClipRect(0, 187, 240, 133, graphics);
		// The bottom panel is drawn only on redraws.
		if (redrawPending) {
			graphics.drawImage(carMenuImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
		}

		resetClip(graphics);
		graphics.drawImage(arroundImage, 0, 15, Graphics.TOP | Graphics.LEFT);
		drawTitle(GameMidlet.playMenuTexts[2], graphics);
		// During a slide the old car moves out to the right and the new one comes in from the
		// left, each in its own clipped tile. At shift 120, the old car sits 120 pixels right of
		// centre and the new one 120 pixels left.
		if (swipeOffset != 0) {
			int previous;
			if (swipeOffset < 0) {
				// swipeOffset below 0 means carIndex was lowered, so the car before the press is
				// carIndex + 1.
				previous = (carIndex + 1) % 4;
			} else {
				previous = (carIndex - 1 + 4) % 4;
			}

			graphics.setClip(left + 240 - shift, 0, tileWidth, 320);
			graphics.drawImage(frontImages[previous / 2], left - previous % 2 * tileWidth + 240 - shift, 177, Graphics.BOTTOM | Graphics.LEFT);
			graphics.setClip(left - shift, 0, tileWidth, 320);
			graphics.drawImage(frontImages[carIndex / 2], left - carIndex % 2 * tileWidth - shift, 177, Graphics.BOTTOM | Graphics.LEFT);
			// Steps 8 toward 0; 240 is a multiple of 8, so it lands on 0 exactly.
			swipeOffset += swipeOffset < 0 ? 8 : -8;
		} else {
			setClipRect(left + 1, 0, tileWidth, 320, graphics);
			graphics.drawImage(frontImages[carIndex / 2], left - carIndex % 2 * tileWidth, 177, Graphics.BOTTOM | Graphics.LEFT);
		}

		// Each of the first five flameRects frames is held for 3 frames. rightFlameTick starts at
		// 12 (frame 4), so the two flames run out of phase.
		int frameA = leftFlameTick / 3;
		int frameB = rightFlameTick / 3;
		drawSpriteRect(superfireImage, 5, 187 - flameRects[flameRects.length - 1][3] - flameRects[frameA][3], flameRects[frameA], graphics);
		drawSpriteRect(superfireImage, 5, 182 - flameRects[flameRects.length - 1][3], flameRects[flameRects.length - 1], graphics);
		drawSpriteRect(superfireImage, 235 - flameRects[flameRects.length - 1][2] + 1, 187 - flameRects[flameRects.length - 1][3] - flameRects[frameB][3], flameRects[frameB], graphics);
		drawSpriteRect(superfireImage, 235 - flameRects[flameRects.length - 1][2], 182 - flameRects[flameRects.length - 1][3], flameRects[flameRects.length - 1], graphics);
		// Both ticks cycle over 15 values: five frames, three paints each.
		leftFlameTick = (leftFlameTick + 1) % ((flameRects.length - 1) * 3);
		rightFlameTick = (rightFlameTick + 1) % ((flameRects.length - 1) * 3);
		drawAlignedSprite(arrowsImage, 29, 17, arrowOffsets[0], Graphics.TOP | Graphics.RIGHT, graphics);
		drawAlignedSprite(arrowsImage, 211, 17, arrowOffsets[1], Graphics.TOP | Graphics.LEFT, graphics);
		drawText(GameMidlet.carTexts[0][carIndex], 120, 15, Graphics.TOP | Graphics.HCENTER, graphics);
		// Car stats as a label column and a value column from carTexts, drawn only on redraws.
		if (redrawPending) {
			for (int i = 0; i < GameMidlet.carTexts[GameMidlet.carTexts.length - 1].length; ++i) {
				drawText(GameMidlet.carTexts[GameMidlet.carTexts.length - 2][i], 11, 245 + i * (SpriteFont.getFontHeight(0) + 10) - i * 4, Graphics.BOTTOM | Graphics.LEFT, graphics);
				drawText(GameMidlet.carTexts[1 + carIndex][i], 234, 245 + i * (SpriteFont.getFontHeight(0) + 10) - i * 4, Graphics.BOTTOM | Graphics.RIGHT, graphics);
			}
		}

		drawSoftKeys(GameMidlet.softKeyTexts[1], -1, graphics);
	}

	public static final void drawRaceTypeMenu(Graphics graphics) {
		drawMenuItems(raceTypeIndex, GameMidlet.raceTypeTexts, graphics);
		drawTitle(GameMidlet.playMenuTexts[1], graphics);
		drawSoftKeys(GameMidlet.softKeyTexts[1], -1, graphics);
	}

	public static final void drawTournamentMenu(Graphics graphics) {
		drawMenuItems(tournamentMenuIndex, GameMidlet.tournamentMenuTexts, graphics);
		drawSoftKeys(GameMidlet.softKeyTexts[1], GameMidlet.softKeyTexts[8], graphics);
	}

	public static final void drawTrackMap(Graphics graphics) {
		// Markers are placed relative to the map's top-left corner at (left, 17).
		int left = 120 - mapImage.getWidth() / 2;
		drawMenuBackground(graphics);
		resetClip(graphics);
		graphics.drawImage(mapImage, left, 17, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(255);

		for (int i = 0; i < mapPoints.length; ++i) {
			// Completed tracks get a white 4x4 mark around their point; the selected track then
			// gets a red one on top.
			if (trackCompleted[i] == 1) {
				graphics.fillRect(mapPoints[i][0] - 1 + left, mapPoints[i][1] - 1 + 17, mapPoints[i][2] + 2, mapPoints[i][3] + 2);
			}
		}

		graphics.setColor(16711680);
		graphics.fillRect(mapPoints[trackIndex][0] - 1 + left, mapPoints[trackIndex][1] - 1 + 17, mapPoints[trackIndex][2] + 2, mapPoints[trackIndex][3] + 2);
		drawTitle(GameMidlet.trackNames[trackIndex], graphics);
		drawTextPart(73, 11, 1, 1, -2, Graphics.TOP | Graphics.LEFT, 0, graphics);
		// Money top left, and the selected track's price bottom right.
		drawNumber(money, 10, -2, Graphics.TOP | Graphics.LEFT, 0, graphics);
		drawTextInFont(88, 200, 320, Graphics.BOTTOM | Graphics.RIGHT, 0, graphics);
		drawNumber(trackPrices[trackIndex], 238, 320, Graphics.BOTTOM | Graphics.RIGHT, 0, graphics);
		drawSoftKeys(GameMidlet.softKeyTexts[1], -1, graphics);
	}

	public static final void drawMenuItems(int selected, int[] items, Graphics graphics) {
		drawMenuBackground(graphics);
		resetClip(graphics);

		// Rows are 30 pixels apart from y 120; the selected one gets a box behind its text.
		for (int i = 0; i < items.length; ++i) {
			int y = 120 + 30 * i;
			resetClip(graphics);
			if (i == selected) {
				graphics.setColor(0);
				graphics.fillRect(55, y - 1, 130, 20);
				graphics.setColor(8947848);
				graphics.drawRect(55, y - 1, 130, 20);
			}

			drawTextInFont(items[i], 120, y, Graphics.TOP | Graphics.HCENTER, 0, graphics);
		}
	}

	public static final void drawMenuBackground(Graphics graphics) {
		drawSpriteRect(menuBackground, 0, 0, menuBgRects[0], graphics);
		int middleHeight = 320 - menuBgRects[0][3] - menuBgRects[2][3];
		// One extra tile covers the remainder. For example, 320 - 24 - 24 = 272 pixels over
		// 21-pixel tiles gives 12 + 1 = 13 tiles, and the bottom strip is drawn over the overlap.
		int tiles = middleHeight / menuBgRects[1][3] + 1;

		for (int i = 0; i < tiles; ++i) {
			drawSpriteRect(menuBackground, 0, menuBgRects[0][3] + i * menuBgRects[1][3], menuBgRects[1], graphics);
		}

		drawAlignedSprite(menuBackground, 0, 320, menuBgRects[2], Graphics.BOTTOM | Graphics.LEFT, graphics);
	}

	public static final void drawAbout(Graphics graphics) {
		drawMenuBackground(graphics);
		drawTitle(GameMidlet.mainMenuTexts[5], graphics);
		// Centres the block of lines vertically, one font height per line.
		int top = (320 - SpriteFont.getFontHeight(0) * GameMidlet.aboutTexts.length) / 2;

		for (int i = 0; i < GameMidlet.aboutTexts.length; ++i) {
			drawTextInFont(GameMidlet.aboutTexts[i], 120, i * SpriteFont.getFontHeight(0) + top, Graphics.TOP | Graphics.HCENTER, 0, graphics);
		}

		drawSoftKeys(-1, GameMidlet.softKeyTexts[2], graphics);
	}

	public static final void drawSettings(Graphics graphics) {
		drawMenuBackground(graphics);
		drawTitle(GameMidlet.mainMenuTexts[3], graphics);
		// Starts three font heights plus 5 above the middle, leaving room for three label and
		// value pairs.
		int y = 160 - SpriteFont.getFontHeight(0) * 3 - 5;

		// The last settingsTexts row holds the labels; each earlier row holds one setting's
		// choices, shown at the value held in menuSelections.
		for (int i = 0; i < GameMidlet.settingsTexts.length - 1; ++i) {
			drawTextInFont(GameMidlet.settingsTexts[GameMidlet.settingsTexts.length - 1][i], 120, y, Graphics.TOP | Graphics.HCENTER, 0, graphics);
			int valueY = y + SpriteFont.getFontHeight(0);
			// The focused row, menuSelections[3], gets a box behind its value.
			if (i == menuSelections[GameMidlet.settingsTexts.length - 1]) {
				resetClip(graphics);
				graphics.setColor(0);
				graphics.fillRect(60, valueY + 1, 120, SpriteFont.getFontHeight(0) - 1);
				graphics.setColor(8947848);
				graphics.drawRect(60, valueY + 1, 120, SpriteFont.getFontHeight(0) - 1);
			}

			drawTextInFont(GameMidlet.settingsTexts[i][menuSelections[i]], 120, valueY, Graphics.TOP | Graphics.HCENTER, 0, graphics);
			drawTextInFont(39, 60, valueY, Graphics.TOP | Graphics.RIGHT, 0, graphics);
			drawTextInFont(40, 182, valueY, Graphics.TOP | Graphics.LEFT, 0, graphics);
			y = valueY + (SpriteFont.getFontHeight(0) + 5);
			// While the first setting's choice is 1, every paint stops all sounds, even before the
			// choice is confirmed with the right soft key.
			if (menuSelections[0] == 1) {
				SoundPlayer.stopAll();
			}

			drawSoftKeys(GameMidlet.softKeyTexts[9], GameMidlet.softKeyTexts[8], graphics);
		}
	}

	public static final void drawUpgrades(Graphics graphics) {
		drawMenuBackground(graphics);
		drawTitle(GameMidlet.tournamentMenuTexts[2], graphics);
		// The frame rect first, then the selected upgrade's picture centred inside it.
		drawAlignedSprite(nitroImage, 120, 50, upgradeRects[upgradeRects.length - 1], Graphics.TOP | Graphics.HCENTER, graphics);
		drawAlignedSprite(nitroImage, 120, 50 + upgradeRects[upgradeRects.length - 1][3] / 2 + 1, upgradeRects[upgradeIndex], Graphics.VCENTER | Graphics.HCENTER, graphics);
		drawAlignedSprite(arrowsImage, 40, 50 + upgradeRects[upgradeRects.length - 1][3] / 2, arrowOffsets[0], Graphics.VCENTER | Graphics.HCENTER, graphics);
		drawAlignedSprite(arrowsImage, 200, 50 + upgradeRects[upgradeRects.length - 1][3] / 2, arrowOffsets[1], Graphics.VCENTER | Graphics.HCENTER, graphics);
		drawText(GameMidlet.upgradeTexts[upgradeIndex], 120, 280, Graphics.BOTTOM | Graphics.HCENTER, graphics);
		// The bought level is shown as a digit once it is above 0.
		if (upgradeLevels[upgradeIndex] > 0) {
			drawTextPart(73, upgradeLevels[upgradeIndex], 1, 125 - upgradeRects[upgradeRects.length - 1][3] / 2 + 4, 55, Graphics.TOP | Graphics.LEFT, 0, graphics);
		}

		drawTextPart(73, 11, 1, 1, 0, Graphics.TOP | Graphics.LEFT, 0, graphics);
		// Shows money minus the current track's price, which stays reserved for the entry fee;
		// buying checks the same difference.
		drawNumber(money - trackPrices[currentTrack], 10, 0, Graphics.TOP | Graphics.LEFT, 0, graphics);
		// The cost and the buy key appear only while a level is left to buy; at level 3 only the
		// back key remains.
		if (upgradeLevels[upgradeIndex] < upgradeCosts[upgradeIndex].length) {
			drawTextPart(73, 11, 1, 100, 245, Graphics.TOP | Graphics.LEFT, 0, graphics);
			drawNumber(upgradeCosts[upgradeIndex][upgradeLevels[upgradeIndex]], 120, 245, Graphics.TOP | Graphics.HCENTER, 0, graphics);
			drawSoftKeys(GameMidlet.softKeyTexts[4], GameMidlet.softKeyTexts[2], graphics);
			return;
		}

		drawSoftKeys(-1, GameMidlet.softKeyTexts[2], graphics);
	}

	public static final void drawWaitBox(Graphics graphics) {
		resetClip(graphics);
		graphics.setColor(2565927);
		graphics.fillRect(20, 80, 200, 160);
		graphics.setColor(16645629);
		graphics.drawRect(20, 80, 200, 160);
		drawTextInFont(115, 120, 160, Graphics.VCENTER | Graphics.HCENTER, 0, graphics);
	}

	public static final void drawHelpScreen(Graphics graphics) {
		drawMenuBackground(graphics);
		drawTitle(GameMidlet.mainMenuTexts[4], graphics);
		// Page titles come from the last helpTexts row.
		drawTextInFont(GameMidlet.helpTexts[GameMidlet.helpTexts.length - 1][helpPageIndex], 120, 20, Graphics.TOP | Graphics.HCENTER, 0, graphics);
		switch (helpPageIndex) {
		case 0: {
			int top = 10 + (320 - (SpriteFont.getFontHeight(0) + 10) * GameMidlet.helpTexts[helpPageIndex].length) / 2;

			for (int i = 0; i < GameMidlet.helpTexts[helpPageIndex].length; ++i) {
				drawTextInFont(GameMidlet.helpTexts[helpPageIndex][i], 120, i * (SpriteFont.getFontHeight(0) + 10) + top, Graphics.TOP | Graphics.HCENTER, 0, graphics);
			}
			break;
		}
		case 1:
			// Page 1 shows the speed dial with its caption and a line from the dial toward the
			// text.
			drawAlignedSprite(hudPartsImage, 120, 170, hudRects[0], Graphics.BOTTOM | Graphics.HCENTER, graphics);
			drawTextInFont(GameMidlet.helpTexts[helpPageIndex][0], 120, 172, Graphics.TOP | Graphics.HCENTER, 0, graphics);
			resetClip(graphics);
			graphics.setColor(16777215);
			graphics.drawLine(120, 170 - hudRects[0][3] / 2, 120 - hudRects[0][2] / 2 + 2, 162);
			break;
		case 2:
			// Pages 2..6 wrap one text to 220 pixels and centre it on y 160.
			drawTextLines(GameMidlet.helpTexts[helpPageIndex][0], 120, 160, Graphics.VCENTER | Graphics.HCENTER, 0, graphics, SpriteFont.wrapText(GameMidlet.helpTexts[helpPageIndex][0], 220, 0));
			break;
		case 3:
			drawTextLines(GameMidlet.helpTexts[helpPageIndex][0], 120, 160, Graphics.VCENTER | Graphics.HCENTER, 0, graphics, SpriteFont.wrapText(GameMidlet.helpTexts[helpPageIndex][0], 220, 0));
			break;
		case 4:
			drawTextLines(GameMidlet.helpTexts[helpPageIndex][0], 120, 160, Graphics.VCENTER | Graphics.HCENTER, 0, graphics, SpriteFont.wrapText(GameMidlet.helpTexts[helpPageIndex][0], 220, 0));
			break;
		case 5:
			drawTextLines(GameMidlet.helpTexts[helpPageIndex][0], 120, 160, Graphics.VCENTER | Graphics.HCENTER, 0, graphics, SpriteFont.wrapText(GameMidlet.helpTexts[helpPageIndex][0], 220, 0));
			break;
		case 6:
			drawTextLines(GameMidlet.helpTexts[helpPageIndex][0], 120, 160, Graphics.VCENTER | Graphics.HCENTER, 0, graphics, SpriteFont.wrapText(GameMidlet.helpTexts[helpPageIndex][0], 220, 0));
			break;
		default:
			break;
		}

		drawSoftKeys(GameMidlet.softKeyTexts[5], GameMidlet.softKeyTexts[2], graphics);
	}

	public static final void drawStandings(Graphics graphics) {
		drawMenuBackground(graphics);
		drawTitle(GameMidlet.mainMenuTexts[2], graphics);

		// Rows are a font height plus 15 apart. A racer equal to opponentNames.length is the
		// player, drawn from the typed name.
		for (int place = 0; place < GameMidlet.opponentNames.length + 1; ++place) {
			drawTextPart(73, place + 1, 1, 10, place * (SpriteFont.getFontHeight(0) + 15) + 30, Graphics.TOP | Graphics.LEFT, 0, graphics);
			drawTextPart(73, 10, 1, 16, place * (SpriteFont.getFontHeight(0) + 15) + 30, Graphics.TOP | Graphics.LEFT, 0, graphics);
			if (standings[place][0] == GameMidlet.opponentNames.length) {
				for (int i = 0; i < selectedLetters.size(); ++i) {
					drawTextPart(72, ((Integer) selectedLetters.elementAt(i)).intValue(), 1, 22 + i * 15, place * (SpriteFont.getFontHeight(0) + 15) + 30, Graphics.TOP | Graphics.LEFT, 0, graphics);
				}
			} else {
				drawTextInFont(GameMidlet.opponentNames[standings[place][0]], 22, place * (SpriteFont.getFontHeight(0) + 15) + 30, Graphics.TOP | Graphics.LEFT, 0, graphics);
			}

			drawNumber(standings[place][1], 210, place * (SpriteFont.getFontHeight(0) + 15) + 30, Graphics.TOP | Graphics.RIGHT, 0, graphics);
		}

		drawSoftKeys(-1, GameMidlet.softKeyTexts[2], graphics);
	}

	public static final void drawRoundResults(Graphics graphics) {
		drawMenuBackground(graphics);
		drawTitle(87, graphics);

		// Same layout as the standings, filled from roundScores.
		for (int place = 0; place < GameMidlet.opponentNames.length + 1; ++place) {
			drawTextPart(73, place + 1, 1, 10, place * (SpriteFont.getFontHeight(0) + 15) + 30, Graphics.TOP | Graphics.LEFT, 0, graphics);
			drawTextPart(73, 10, 1, 16, place * (SpriteFont.getFontHeight(0) + 15) + 30, Graphics.TOP | Graphics.LEFT, 0, graphics);
			if (roundScores[place][0] == GameMidlet.opponentNames.length) {
				for (int i = 0; i < selectedLetters.size(); ++i) {
					drawTextPart(72, ((Integer) selectedLetters.elementAt(i)).intValue(), 1, 22 + i * 15, place * (SpriteFont.getFontHeight(0) + 15) + 30, Graphics.TOP | Graphics.LEFT, 0, graphics);
				}
			} else {
				drawTextInFont(GameMidlet.opponentNames[roundScores[place][0]], 22, place * (SpriteFont.getFontHeight(0) + 15) + 30, Graphics.TOP | Graphics.LEFT, 0, graphics);
			}

			drawNumber(roundScores[place][1], 230, place * (SpriteFont.getFontHeight(0) + 15) + 30, Graphics.TOP | Graphics.RIGHT, 0, graphics);
		}

		drawSoftKeys(-1, GameMidlet.softKeyTexts[8], graphics);
	}

	public static final void drawSky(Graphics graphics) {
		resetClip(graphics);
		graphics.setColor(skyColors[backgroundIndex]);
		// The sky colour fills down to 5 pixels into the background strip, whose bottom sits on
		// horizonY.
		graphics.fillRect(0, 0, 240, horizonY - groundImage.getHeight() + 5);
		// Wraps groundScrollX into 0..width, so the copy ending at it and the copy starting at it
		// join without a gap.
		if (groundScrollX >= groundImage.getWidth()) {
			groundScrollX -= groundImage.getWidth();
		}

		if (groundScrollX < 0) {
			groundScrollX += groundImage.getWidth();
		}

		graphics.drawImage(groundImage, groundScrollX, horizonY, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawImage(groundImage, groundScrollX, horizonY, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Draws the visible road rows with their scenery and, in row order, the cars on them.
	 */
	public static final void drawRoad(Graphics graphics) {
		// Rows are drawn from the horizon down, so nearer rows paint over farther ones.
		int rowHeight = 0;
		int rowY = horizonY;
		int prevLeft = 0;
		int prevY = 0;
		int prevHeight = 0;
		int prevWidth = 0;
		// Tunnel roofs are mirrored: a row at rowY draws its roof at 320 - rowY - tunnelShift.
		// tunnelShift is 40 at horizon 150 and shrinks by 2 for each pixel the horizon moves down.
		int tunnelShift = 40 + (-horizonY + 150) * 2;
		// Index in opponentOrder to resume from; cars are sorted by row, so each row only looks
		// forward from here.
		int firstOrder = 0;
		// Previous barrier post, -1 until the first one, so the rails link consecutive posts.
		int lastPostLeft = -1;
		int lastPostRight = -1;
		int lastPostTop = -1;
		int lastPostHeight = -1;

		for (int row = 0; row < segmentCount; ++row) {
			resetClip(graphics);
			// Each row starts where the previous one ended, plus its own y offset.
			rowY = segmentData[row][1] + rowY + rowHeight;
			int width = segmentData[row][2] + segmentWidths[row];
			rowHeight = segmentData[row][3] + segmentHeights[row];
			// Shifts the row left by playerScreenX scaled to the row's share of the bottom width,
			// so near rows move more than far ones as the car steers. Example: bottom row, width
			// 480, playerScreenX 231 gives left = 120 - 231 = -111, plus the curve offset.
			int left = segmentData[row][0] + 120 - playerScreenX * width / segmentWidths[segmentCount - 1];
			// Saved for drawOpponentCar later in this pass.
			segmentScreen[row][0] = left;
			segmentScreen[row][1] = rowY;
			segmentScreen[row][2] = width;
			segmentScreen[row][3] = rowHeight;
			// Grass is skipped inside tunnels (kind 2).
			if (segmentData[row][5] != 2) {
				graphics.setColor(segmentData[row][7]);
				graphics.fillRect(0, rowY, 240, rowHeight);
			}

			graphics.setColor(segmentData[row][4]);
			graphics.fillRect(left, rowY, width, rowHeight);
			// Marking 7 is the white start and finish band.
			if (segmentData[row][8] == 7) {
				graphics.setColor(16777215);
				graphics.fillRect(left + 10, rowY, width - 20, rowHeight);
			}

			// Tree field: 1 left, 2 right, 3 both, scaled by row * 7 / segmentCount; none inside
			// tunnels.
			if (segmentData[row][9] == 1 && segmentData[row][5] != 2) {
				int grade = row * 7 / segmentCount;
				drawAlignedSprite(treeImages[backgroundIndex], left - grade * 3 - 40, rowY, treeRects[backgroundIndex][grade], Graphics.BOTTOM | Graphics.LEFT, graphics);
				resetClip(graphics);
			} else if (segmentData[row][9] == 2 && segmentData[row][5] != 2) {
				int grade = row * 7 / segmentCount;
				drawAlignedSprite(treeImages[backgroundIndex], left + width + 10, rowY, treeRects[backgroundIndex][grade], Graphics.BOTTOM | Graphics.LEFT, graphics);
				resetClip(graphics);
			} else if (segmentData[row][9] == 3 && segmentData[row][5] != 2) {
				int grade = row * 7 / segmentCount;
				drawAlignedSprite(treeImages[backgroundIndex], left - grade * 3 - 40, rowY, treeRects[backgroundIndex][grade], Graphics.BOTTOM | Graphics.LEFT, graphics);
				drawAlignedSprite(treeImages[backgroundIndex], left + width + 10, rowY, treeRects[backgroundIndex][grade], Graphics.BOTTOM | Graphics.LEFT, graphics);
				resetClip(graphics);
			}

			// Kind 1 puts a pole on each side.
			if (segmentData[row][5] == 1) {
				int grade = row * 7 / segmentCount;
				drawSpriteRect(poleImage, left - poleRects[grade][1] - 10, rowY - poleImage.getHeight(), poleRects[grade], graphics);
				drawSpriteRect(poleImage, left + width + 10, rowY - poleImage.getHeight(), poleRects[grade], graphics);
				resetClip(graphics);
			} else if (segmentData[row][5] != 4 && segmentData[row][5] != 5) {
				// Tunnel kinds: 3 is the entrance row, which, like the bottom row, also draws the
				// portal in gutter colour; 2 is the inside. Walls fill the gap between this roof
				// row and the previous one, and marking 6 adds a light strip.
				if (segmentData[row][5] == 2 || segmentData[row][5] == 3) {
					resetClip(graphics);
					if (row == segmentCount - 1 || segmentData[row][5] == 3) {
						graphics.setColor(gutterColors[backgroundIndex]);
						graphics.fillRect(0, 320 - rowY - tunnelShift - 10, 240, 10);
						graphics.fillRect(0, 320 - rowY - tunnelShift - 10, left, rowY + rowHeight - (320 - rowY - tunnelShift) + 10);
						graphics.fillRect(prevLeft + prevWidth, 320 - rowY - tunnelShift - 10, 240, rowY + rowHeight - (320 - rowY - tunnelShift) + 10);
					}

					if (row == 0 && 200 > segmentCount) {
						graphics.setColor(0);
						graphics.fillRect(left, 320 - rowY - tunnelShift, width, rowY + rowHeight - (320 - rowY - tunnelShift));
					}

					graphics.setColor(5457478);
					if (row > 0) {
						graphics.fillRect(left, 320 - rowY - tunnelShift, prevLeft - left, rowY + rowHeight - (320 - rowY - tunnelShift));
						graphics.fillRect(prevLeft + prevWidth, 320 - rowY - tunnelShift, left + width - prevLeft - prevWidth, rowY + rowHeight - (320 - rowY - tunnelShift));
					}

					graphics.setColor(7101524);
					graphics.fillRect(left, 320 - rowY - tunnelShift, width, rowHeight);
					if (segmentData[row][8] == 6) {
						graphics.setColor(16763695);
						graphics.fillRect(left + 10, 320 - rowY - tunnelShift, width - 20, rowHeight);
					}
				}
			} else {
				// Kinds 4 and 5 are barrier posts, one pixel wider every four rows and four row
				// heights tall, with two rails drawn back to the previous post.
				int postWidth = 1 + (row >> 2);
				int postLeft = left - 10;
				int postRight = left + width + 10;
				int postTop = rowY - (rowHeight << 2);
				int postHeight = rowHeight << 2;
				graphics.setColor(barrierColors[backgroundIndex]);
				graphics.fillRect(postLeft, postTop, postWidth, postHeight);
				graphics.fillRect(postRight, postTop, postWidth, postHeight);
				if (lastPostTop >= 0) {
					graphics.drawLine(postLeft, postTop, lastPostLeft, lastPostTop);
					graphics.drawLine(postLeft, postTop + (postHeight >> 1), lastPostLeft, lastPostTop + (lastPostHeight >> 1));
					graphics.drawLine(postRight, postTop, lastPostRight, lastPostTop);
					graphics.drawLine(postRight, postTop + (postHeight >> 1), lastPostRight, lastPostTop + (lastPostHeight >> 1));
				}

				lastPostLeft = postLeft;
				lastPostRight = postRight;
				lastPostTop = postTop;
				lastPostHeight = postHeight;
			}

			// Centre line dashes from row 2 on: four one-pixel lines from the previous row's
			// centre to this row's.
			if (row > 1 && segmentData[row][6] != 0) {
				graphics.setColor(11184810);

				for (int line = 0; line < 4; ++line) {
					graphics.drawLine(prevLeft - 2 + line + prevWidth / 2, rowY, left - 2 + line + width / 2, rowY + rowHeight);
				}
			}

			// Road edges: lines joining this row's sides to the previous row's, skipped next to
			// tunnel interior rows.
			if (row > 1 && segmentData[row - 1][5] != 2 && (row == segmentCount - 1 || segmentData[row + 1][5] != 2)) {
				graphics.setColor(11184810);

				for (int y = prevY; y < rowY; ++y) {
					graphics.drawLine(left, y + prevHeight, prevLeft, y);
					graphics.drawLine(left + width, y + prevHeight, prevLeft + prevWidth, y);
				}
			}

			prevLeft = left;
			prevY = rowY;
			prevHeight = rowHeight;
			prevWidth = width;
			// Cars on this row are drawn now, so later, nearer rows cover them. Only rows up to
			// segmentCount - 6, the player's row, are handled here.
			if (raceType != 0 && row <= segmentCount - 6) {
				for (int order = firstOrder; order < opponentCount + 1; ++order) {
					if (opponentOrder[order][1] == row) {
						drawOpponentCar(order, graphics);
						firstOrder = order;
					} else if (opponentOrder[order][1] > row) {
						break;
					}
				}
			}
		}

		// Solo races have no opponents to order, so the player car is drawn last.
		if (raceType == 0) {
			drawPlayerCar(graphics);
			return;
		}

		// Racers below the player's row, that is behind the player, are drawn after the whole
		// road.
		for (int order = firstOrder; order < opponentCount + 1; ++order) {
			drawOpponentCar(order, graphics);
		}
	}

	public static final void drawPlayerCar(Graphics graphics) {
		// Per car, where the exhaust flame sits relative to the car sprite.
		int[][][] flameOffsets = new int[][][] {
			{ { 13, 50 }, { 12, 50 }, { 15, 50 } }, { { 13, 50 }, { 12, 50 }, { 15, 50 } },
			{ { 13, 49 }, { 12, 50 }, { 15, 50 } }, { { 13, 51 }, { 12, 50 }, { 15, 50 } }
		};
		// Works out to about playerX / 2, because playerScreenX = 120 + playerX / 2.
		int x = playerX - playerScreenX + 120;
		int y = 320 - carSprites[carSkinIndex][steerDirection][3] - 5;
		drawSpriteRect(carImage, x, y, carSprites[carSkinIndex][steerDirection], graphics);
		// The flame shows only on even distances, so it flickers as rows scroll, and only while
		// the car drives straight.
		if (distanceTraveled % 2L != 0L) {
			return;
		}

		int frame = 3;
		if (steerDirection != 0) {
			return;
		}

		if (steerDirection == 1) {
			frame = 4;
		} else if (steerDirection == 2) {
			frame = 5;
		}

		drawSpriteRect(carImage, x + flameOffsets[carSkinIndex][frame - 3][0], y + flameOffsets[carSkinIndex][frame - 3][1], carSprites[carSkinIndex][frame], graphics);
	}

	public static final void drawOpponentCar(int order, Graphics graphics) {
		// Offset of the second wreck piece from the first: index 0 for state 4, index 1 for state
		// 3.
		int[][] wreckOffsets = new int[][] { { 31, 0 }, { -11, 0 } };
		int opponent = opponentOrder[order][0];
		if (opponent == opponentCount) {
			drawPlayerCar(graphics);
			return;
		}

		// State -1 is not drawn.
		if (opponentState[opponent][4] == -1) {
			return;
		}

		int skin = opponentState[opponent][2];
		int row = opponentOrder[order][1];
		// Rows above the top (negative, far ahead) and the bottom row are skipped.
		if (row >= 0 && row < segmentCount - 1) {
			// Scale frame from the row: the horizon row gets 9 and the nearest drawn row 0.
			// Example: row 20 gives 10 - 200 / 27 - 1 = 2.
			int frame = 10 - row * 10 / segmentCount - 1;
			// x is in road units 0..480, like playerX, scaled to this row's width and added to its
			// left edge.
			int x = opponentState[opponent][0] * segmentScreen[row][2] / 480 + segmentScreen[row][0];
			int y = segmentScreen[row][1] + segmentScreen[row][3] - opponentRects[skin][frame][3];
			// An opponent at the nearest scale with a nonzero state, or in state 4 at any row,
			// uses the special frames: 7 for state 1, 6 for state 2, 10 and 11 for state 3, 8 and
			// 9 for state 4.
			if (frame == 0 && opponentState[opponent][4] != 0 || opponentState[opponent][4] == 4) {
				if (opponentState[opponent][4] == 1) {
					drawSpriteRect(opponentImages[skin], x, y, opponentRects[skin][7], graphics);
					return;
				}

				if (opponentState[opponent][4] == 2) {
					drawSpriteRect(opponentImages[skin], x, y, opponentRects[skin][6], graphics);
					return;
				}

				if (opponentState[opponent][4] == 3) {
					drawSpriteRect(opponentImages[skin], x, y, opponentRects[skin][10], graphics);
					drawSpriteRect(opponentImages[skin], x + wreckOffsets[1][0], y + wreckOffsets[1][1], opponentRects[skin][11], graphics);
					return;
				}

				if (opponentState[opponent][4] == 4) {
					drawSpriteRect(opponentImages[skin], x, y, opponentRects[skin][8], graphics);
					drawSpriteRect(opponentImages[skin], x + wreckOffsets[0][0], y + wreckOffsets[0][1], opponentRects[skin][9], graphics);
					return;
				}
			} else {
				drawSpriteRect(opponentImages[skin], x, y, opponentRects[skin][frame], graphics);
			}
		}
	}

	public static final void drawHud(Graphics graphics) {
		resetClip(graphics);
		// Bottom panel, the speed dial above it on the left, the position panel top left and the
		// fuel panel top right.
		graphics.drawImage(hudPanelImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
		drawAlignedSprite(hudPartsImage, 0, 320 - hudPanelImage.getHeight(), hudRects[0], Graphics.BOTTOM | Graphics.LEFT, graphics);
		drawSpriteRect(hudPartsImage, 0, 0, hudRects[1], graphics);
		drawAlignedSprite(hudPartsImage, 240, 0, hudRects[2], Graphics.TOP | Graphics.RIGHT, graphics);
		resetClip(graphics);
		graphics.setColor(16777215);
		// Clips to the inside of the dial, so the needle stays within its rim.
		setClipRect(3, 320 - hudRects[0][3] + 3 - hudPanelImage.getHeight(), hudRects[0][2] - 6, hudRects[0][3] - 8, graphics);
		// The needle tip walks up the left side, across the top and down the right side: 72 units
		// (three dial heights) per 500 speed, changing side at 166 and 332. Example: speed 250
		// gives x 72 * 250 / 500 - 24 = 12, the top centre.
		int dialRange = hudRects[0][3] * 3;
		int needleX;
		int needleY;
		if (speed < 166) {
			needleX = 0;
			needleY = 320 - dialRange * speed / 500 - hudPanelImage.getHeight();
		} else if (speed < 332) {
			needleX = dialRange * speed / 500 - hudRects[0][3];
			needleY = 320 - hudRects[0][3] - hudPanelImage.getHeight();
		} else {
			needleX = hudRects[0][2];
			needleY = 320 - hudRects[0][3] + dialRange * speed / 500 - (hudRects[0][3] << 1) - hudPanelImage.getHeight();
		}

		graphics.drawLine(hudRects[0][2] >> 1, 320 - (hudRects[0][3] >> 1) - hudPanelImage.getHeight(), needleX, needleY);
		// Position 1..opponentCount + 1, fuel in tenths, and the remaining distance in tens of
		// rows, hidden during the countdown and the finish.
		drawNumber(playerPosition + 1, hudRects[1][2] - 5, 1, Graphics.TOP | Graphics.RIGHT, 1, graphics);
		drawNumber(fuelLeft / 10, 240 - hudRects[2][2] + 3, 1, Graphics.TOP | Graphics.LEFT, 1, graphics);
		if (gameMode != GAME_MODE_COUNTDOWN && gameMode != GAME_MODE_FINISHED) {
			drawAlignedSprite(hudPartsImage, 240, 318 - hudPanelImage.getHeight(), hudRects[3], Graphics.BOTTOM | Graphics.RIGHT, graphics);
			drawNumber((int) ((levelLength[currentTrack] - rowCounter) / 10L), 238, 316 - hudPanelImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT, 1, graphics);
		}
	}

	public static final void drawGoCountdown(Graphics graphics) {
		resetClip(graphics);
		graphics.drawImage(goImage, 240, 320 - hudPanelImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
		// startCountdown / 5 of 0..5 shows the digits 5 down to 0, 6 shows text 90, and at 7 (35
		// paints) the race starts.
		if (startCountdown / 5 <= 5) {
			drawTextPart(73, 5 - startCountdown / 5, 1, 246 - goImage.getWidth() + 11, 319 - goImage.getHeight() + 13 - hudPanelImage.getHeight(), Graphics.VCENTER | Graphics.HCENTER, 0, graphics);
		} else {
			drawTextInFont(90, 240 - goImage.getWidth() + 17, 319 - goImage.getHeight() + 13 - hudPanelImage.getHeight(), Graphics.VCENTER | Graphics.HCENTER, 0, graphics);
		}

		drawTextInFont(GameMidlet.trackNames[currentTrack], 120, 10, Graphics.TOP | Graphics.HCENTER, 0, graphics);
		// Frozen while paused.
		if (!paused) {
			++startCountdown;
		}

		if (startCountdown / 5 >= 7) {
			setGameMode(GAME_MODE_IDLE);
			SoundPlayer.play(0);
		}
	}

	public static final void drawFinishScreen(Graphics graphics) {
		resetClip(graphics);
		// Each message sits on a black box with a grey frame sized to its text.
		int boxHeight = SpriteFont.getFontHeight(0) + 2;
		if (raceType == 0) {
			int boxX = 120 - SpriteFont.getTextWidth(0, 89) / 2 - 4;
			int boxWidth = SpriteFont.getTextWidth(0, 89) + 8;
			graphics.setColor(0);
			graphics.fillRect(boxX, 20, boxWidth, boxHeight);
			graphics.setColor(8947848);
			graphics.drawRect(boxX, 20, boxWidth, boxHeight);
			drawTextInFont(89, 120, 20, Graphics.TOP | Graphics.HCENTER, 0, graphics);
		} else if (raceType == 1) {
			graphics.drawImage(finishImage, 240, 320 - hudPanelImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
			int boxX = 120 - SpriteFont.getTextWidth(0, 85) / 2 - 5;
			int boxWidth = SpriteFont.getTextWidth(0, 85) + 4 + 16;
			graphics.setColor(0);
			graphics.fillRect(boxX, 20, boxWidth, boxHeight);
			graphics.setColor(8947848);
			graphics.drawRect(boxX, 20, boxWidth, boxHeight);
			drawTextInFont(85, 120, 20, Graphics.TOP | Graphics.HCENTER, 0, graphics);
			drawNumber(playerPosition + 1, 120 + SpriteFont.getTextWidth(0, 85) / 2 + 5, 20, Graphics.TOP | Graphics.LEFT, 0, graphics);
		} else if (raceType == 2) {
			graphics.drawImage(finishImage, 240, 320 - hudPanelImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
			int boxX = 120 - SpriteFont.getTextWidth(0, 85) / 2 - 5;
			int boxWidth = SpriteFont.getTextWidth(0, 85) + 4 + 16;
			graphics.setColor(0);
			graphics.fillRect(boxX, 20, boxWidth, boxHeight);
			graphics.setColor(8947848);
			graphics.drawRect(boxX, 20, boxWidth, boxHeight);
			drawTextInFont(85, 120, 20, Graphics.TOP | Graphics.HCENTER, 0, graphics);
			drawNumber(playerPosition + 1, 120 + SpriteFont.getTextWidth(0, 85) / 2 + 5, 20, Graphics.TOP | Graphics.LEFT, 0, graphics);
			resetClip(graphics);
			int prizeX = 120 - SpriteFont.getTextWidth(0, 86) / 2 - 15;
			// Allows 6 more pixels for each prize digit beyond the first.
			int prizeWidth = 10 + SpriteFont.getTextWidth(0, 86) + 10 + (lastPrize < 10 ? 0 : lastPrize < 100 ? 1 : lastPrize < 1000 ? 2 : lastPrize < 10000 ? 3 : 4) * 6;
			graphics.setColor(0);
			graphics.fillRect(prizeX - 10, 50, prizeWidth + 25, boxHeight);
			graphics.setColor(8947848);
			graphics.drawRect(prizeX - 10, 50, prizeWidth + 25, boxHeight);
			drawTextInFont(86, 110, 50, Graphics.TOP | Graphics.HCENTER, 0, graphics);
			drawNumber(lastPrize, 120 + SpriteFont.getTextWidth(0, 86) / 2 - 10, 50, Graphics.TOP | Graphics.LEFT, 0, graphics);
			// For a top-three finish, the loop reaches the last track only when every other track
			// is already completed and this one is not, so texts 113 and 114 mark the finish that
			// completes every track.
			if (playerPosition < 3) {
				for (int track = 0; track < trackCompleted.length && ((track != currentTrack || trackCompleted[track] != 1) && (track == currentTrack || trackCompleted[track] != 0)); ++track) {
					if (track == trackCompleted.length - 1) {
						resetClip(graphics);
						int noteX = 120 - SpriteFont.getTextWidth(0, 113) / 2 - 2;
						int noteWidth = SpriteFont.getTextWidth(0, 113) + 4;
						graphics.setColor(0);
						graphics.fillRect(noteX, 60, noteWidth, boxHeight);
						graphics.setColor(8947848);
						graphics.drawRect(noteX, 60, noteWidth, boxHeight);
						drawTextInFont(113, 120, 60, Graphics.TOP | Graphics.HCENTER, 0, graphics);
						resetClip(graphics);
						int secondX = 120 - SpriteFont.getTextWidth(0, 114) / 2 - 2;
						int secondWidth = SpriteFont.getTextWidth(0, 114) + 4;
						graphics.setColor(0);
						graphics.fillRect(secondX, 75, secondWidth, boxHeight);
						graphics.setColor(8947848);
						graphics.drawRect(secondX, 75, secondWidth, boxHeight);
						drawTextInFont(114, 120, 75, Graphics.TOP | Graphics.HCENTER, 0, graphics);
					}
				}
			}
		}

		// The finish screen moves on by itself 4 seconds after the finish; finishTime is set on
		// GAME_MODE_FINISHED.
		if (System.currentTimeMillis() - finishTime > 4000L) {
			instance.handleRightSoftKey();
		}
	}

	/**
	 * Each popup is {sign, scrollCount at which it expires} and lives for 80 scrolled rows. The pit
	 * sign (0) shows only while the pit window is open (pitTimer < 0). Icons are laid out side
	 * by side, centered on x 120.
	 */
	public static final void drawSigns(Graphics graphics) {
		for (int i = 0; i < signQueue.size(); ++i) {
			int[] popup = (int[]) signQueue.elementAt(i);
			if (pitTimer < 0 || popup[0] != 0) {
				// Example: three signs 15 wide sit at x 105, 120 and 135; two sit at 112 and 127.
				drawAlignedSprite(signsImage, 120 + (-signQueue.size() / 2 + i) * signRects[popup[0]][2] + (signQueue.size() - 1) % 2 * signRects[popup[0]][2] / 2, 15, signRects[popup[0]], Graphics.TOP | Graphics.HCENTER, graphics);
			}

			if (popup[1] <= scrollCount) {
				signQueue.removeElementAt(i);
				i = 0;
			}
		}
	}

	public static final void updateMode() {
		switch (currentMode) {
		case MODE_GAME:
			// A paused race freezes its logic but keeps drawing.
			if (!paused) {
				updateRace();
			}
			break;
		case MODE_SPLASH:
			// Splash and logo each stay 4 s, and the name entry follows.
			if (System.currentTimeMillis() - modeEnterTime > 4000L) {
				setMode(MODE_LOGO);
			}
			break;
		case MODE_LOGO:
			if (System.currentTimeMillis() - modeEnterTime > 4000L) {
				setMode(MODE_NAME_ENTRY);
			}
			break;
		default:
			break;
		}

		++frameCounter;
	}

	/**
	 * One race frame, run after drawing.
	 */
	public static final void updateRace() {
		switch (gameMode) {
		case GAME_MODE_IDLE:
			// Physics move the player and scroll the road, then the opponents move and the order
			// is rebuilt for the next frame's drawing.
			updatePhysics();
			updateOpponents();
			sortOpponents();
			break;
		// Pit stop: the player stands while opponents drive on. Fuel refills by 5 per frame and
		// the race resumes when it is full, e.g. after 300 frames from empty with capacity 1500.
		case GAME_MODE_INTERMISSION:
			updateOpponents();
			sortOpponents();
			if (fuelLeft < fuelCapacity) {
				fuelLeft += 5;
				break;
			}

			setGameMode(GAME_MODE_IDLE);
			break;
		default:
			break;
		}

		playerScreenX = 120 + playerX * 240 / 480;
		// The finish triggers segmentCount rows before levelLength, e.g. at 1848 - 27 = 1821 on
		// track 0.
		if (distanceTraveled >= levelLength[currentTrack] - segmentCount && gameMode != GAME_MODE_FINISHED) {
			setGameMode(GAME_MODE_FINISHED);
		}
	}

	/**
	 * Applies edge pushes, steering and fuel to the player, then turns speed into scrolled rows.
	 */
	public static final void updatePhysics() {
		if (speed > maxSpeed) {
			speed = maxSpeed;
		}

		// edge tests the current position; edgeAhead tests it one steering step further on.
		int edge = checkRoadEdge();
		int edgeAhead = checkRoadEdgeAhead(steerStep + slideStep);
		int steer = steerStep + slideStep;
		// Already past an edge: crash sound, speed cut to 70%, and a push of two steer steps back
		// toward the road.
		if (edge != 0) {
			SoundPlayer.stop();
			SoundPlayer.play(2);
			speed = speed * 7 / 10;
			if (edge == 1) {
				playerX += steerStep * 2;
				groundScrollX -= steerStep / 3;
			} else if (edge == 2) {
				playerX -= steerStep * 2;
				groundScrollX += steerStep / 3;
			}
		}

		// Steering left is refused, with a 10% speed loss, when the step would cross the left
		// edge; otherwise the car moves and the background shifts a third as far the other way.
		// Steering right mirrors this.
		if (steerDirection == 2) {
			if (edgeAhead == 1) {
				SoundPlayer.stop();
				SoundPlayer.play(2);
				speed = speed * 9 / 10;
			} else {
				playerX -= steer;
				groundScrollX += steer / 3;
			}
		} else if (steerDirection == 1) {
			if (edgeAhead == 2) {
				SoundPlayer.stop();
				SoundPlayer.play(2);
				speed = speed * 9 / 10;
			} else {
				playerX += steer;
				groundScrollX -= steer / 3;
			}
		}

		// With no fuel the car is braked down to about 100.
		if (fuelLeft <= 0 && speed > 100) {
			brake();
		}

		// Two advanceTrack calls allow up to two rows per frame, so speeds above 250 still scroll
		// in step; at 350 the road moves 1.4 rows per frame on average.
		distanceAccum += speed;
		advanceTrack();
		advanceTrack();
	}

	/**
	 * Moves each opponent for one frame, covering pit stops, speed, rows and steering, then checks
	 * contact with the player.
	 */
	public static final void updateOpponents() {
		// action holds the random steering roll; -1 marks an opponent waiting at a pit stop.
		int action = 0;

		for (int opponent = 0; opponent < opponentCount; ++opponent) {
			// States 0, 1 and 2 drive; 3, 4 and 5 are the wreck sequence, which updateOpponent
			// handles alone.
			if (opponentState[opponent][4] == 0 || opponentState[opponent][4] == 2 || opponentState[opponent][4] == 1) {
				int pitStop = 0;
				// Less than two rows from a pit stop, the opponent stands and counts down its
				// wait. At 0 the wait restarts at 50 and the opponent jumps two rows on, clear of
				// the stop.
				while (pitStop < pitStopRows.length) {
					if (Math.abs(opponentState[opponent][1] - pitStopRows[pitStop]) >= 2) {
						++pitStop;
						continue;
					}

					--opponentState[opponent][9];
					opponentState[opponent][3] = 0;
					if (opponentState[opponent][9] == 0) {
						opponentState[opponent][9] = 50;
						opponentState[opponent][3] = 0;
						opponentState[opponent][1] += 2;
					} else {
						action = -1;
					}
					break;
				}

				// A waiting opponent only gets its contact check.
				if (action == -1) {
					updateOpponent(opponent);
					action = 0;
				} else {
					// Speeds up by 0..17 per frame while below its top speed.
					if (opponentState[opponent][3] < opponentState[opponent][5]) {
						opponentState[opponent][3] += randomInt(18);
					}

					opponentState[opponent][6] += opponentState[opponent][3];

					// Same row rule as the player: each tickInterval of accumulated speed is one
					// row, at most two per frame.
					for (int step = 0; step < 2; ++step) {
						if (opponentState[opponent][6] > tickInterval) {
							++opponentState[opponent][1];
							opponentState[opponent][6] -= tickInterval;
						}
					}

					// Steering starts after distance 20, once clear of the grid. A roll of 1 or 2
					// starts a left or right move, an ongoing move continues on rolls below 28,
					// and otherwise the car goes straight. Moves that would leave the road are
					// refused.
					action = randomInt(40);
					if (opponentState[opponent][1] > 20) {
						if ((opponentState[opponent][4] == 1 && action < 28 || action == 1) && checkOpponentEdge(opponent, steerStep) != 1) {
							opponentState[opponent][4] = 1;
							opponentState[opponent][0] -= steerStep;
						} else if ((opponentState[opponent][4] == 2 && action < 28 || action == 2) && checkOpponentEdge(opponent, steerStep) != 2) {
							opponentState[opponent][4] = 2;
							opponentState[opponent][0] += steerStep;
						} else {
							opponentState[opponent][4] = 0;
						}
					}

					updateOpponent(opponent);
				}
			} else {
				updateOpponent(opponent);
			}
		}
	}

	/**
	 * Rebuilds opponentOrder with screen rows and finds the player's placing.
	 */
	public static final void sortOpponents() {
		for (int opponent = 0; opponent < opponentCount; ++opponent) {
			opponentOrder[opponent][0] = opponent;
			// Screen row from how far ahead the opponent is: row = segmentCount - 1 - (distance -
			// distanceTraveled). Example: 10 rows ahead with 27 rows gives row 16, five rows above
			// the player's fixed row 21.
			opponentOrder[opponent][1] = (int) (segmentCount - (opponentState[opponent][1] - distanceTraveled) - 1L);
		}

		opponentOrder[opponentCount][0] = opponentCount;
		opponentOrder[opponentCount][1] = segmentCount - 6;
		// Starts at the player's slot and follows it through the swaps.
		playerPosition = opponentCount;

		// Swap sort by row, ascending. Smaller rows are farther ahead, so index 0 is the leader;
		// equal rows keep their order.
		for (int first = 0; first < opponentCount; ++first) {
			for (int second = first; second < opponentCount + 1; ++second) {
				if (opponentOrder[second][1] < opponentOrder[first][1]) {
					int row = opponentOrder[first][1];
					opponentOrder[first][1] = opponentOrder[second][1];
					opponentOrder[second][1] = row;
					int racer = opponentOrder[first][0];
					opponentOrder[first][0] = opponentOrder[second][0];
					opponentOrder[second][0] = racer;
					if (opponentOrder[second][0] == opponentCount) {
						playerPosition = second;
					} else if (opponentOrder[first][0] == opponentCount) {
						playerPosition = first;
					}
				}
			}
		}
	}

	/**
	 * Scrolls one row if enough speed has built up, and applies the level events due at that row.
	 */
	public static final void advanceTrack() {
		// One row per tickInterval of accumulated speed; nextTickAt keeps the remainder, so slow
		// frames add up.
		if (distanceAccum >= nextTickAt + tickInterval) {
			decrementFuel();
			scrollSegments();
			rowCounter += 1L;
			if (slopeMode == 1) {
				++horizonY;
			} else if (slopeMode == 2) {
				--horizonY;
			} else if (horizonY > 150) {
				--horizonY;
			} else if (horizonY < 150) {
				++horizonY;
			}

			int row = (int) rowCounter / rowLength;
			// A levelData entry takes effect only on its first row: the curve with its sign, the
			// slope, the roadside run and the pit timer all start here.
			if (rowCounter % rowLength == 0L) {
				switch (levelData[currentTrack][row][0]) {
				case 0:
					stopCurve();
					break;
				case 1:
					startLeftCurve(levelData[currentTrack][row][1]);
					break;
				case 2:
					startRightCurve(levelData[currentTrack][row][1]);
					break;
				default:
					break;
				}

				switch (levelData[currentTrack][row][2]) {
				case 0:
					stopSlope();
					break;
				case 1:
					startSlopeDown();
					break;
				case 2:
					startSlopeUp();
					break;
				default:
					break;
				}

				switch (levelData[currentTrack][row][3]) {
				case 0:
					stopRoadside();
					break;
				case 1:
					startTunnel();
					break;
				case 2:
					startBarriers();
					break;
				default:
					break;
				}

				switch (levelData[currentTrack][row][4]) {
				case 3:
					startPitTimer();
					break;
				default:
					break;
				}
			}

			nextTickAt += tickInterval;
			distanceTraveled += 1L;
		}
	}

	public static final void decrementFuel() {
		// Stops at 0.
		if (fuelLeft > 0) {
			--fuelLeft;
		}
	}

	/**
	 * Moves every visible row one step toward the player and builds a new horizon row from the
	 * active curve, slope and roadside state.
	 */
	public static final void scrollSegments() {
		int curveShift = 0;
		if (curveDirection != 0) {
			// Curve push for the new horizon row: the sine value times the sharpness ratio,
			// negative for left. Example: sharpness 2 at curveProgress 20 gives sineTable[10] =
			// 10, then 10 * 1 / 3 = 3.
			curveShift = sineTable[curveProgress / 2] * (curveDirection == 1 ? -1 : 1) * curveRatios[curveSharpness][0] / curveRatios[curveSharpness][1];
			++curveProgress;
		}

		if (curveProgress / 2 >= sineTable.length) {
			stopCurve();
		}

		// drift is the offset about to reach the bottom row. It is taken off every row so the
		// bottom row stays at 0, and the player is pushed by 3 * drift instead, so a curve pulls
		// the car outward.
		int drift = segmentData[segmentCount - 2][0];

		// Copies from the bottom up, so no row is overwritten before it is copied; the old bottom
		// row is dropped.
		for (int row = segmentCount - 2; row >= 0; --row) {
			segmentData[row + 1][0] = segmentData[row][0] - drift;
			segmentData[row + 1][1] = segmentData[row][1];
			// During a slope each row's width change ramps one unit per scroll toward its limit
			// instead of being copied.
			if (slopeMode == 1) {
				if (segmentData[row + 1][2] < slopeLimits[row + 1]) {
					++segmentData[row + 1][2];
				}
			} else if (slopeMode == 2) {
				if (segmentData[row + 1][2] > -slopeLimits[row + 1]) {
					--segmentData[row + 1][2];
				}
			} else {
				segmentData[row + 1][2] = segmentData[row][2];
			}

			segmentData[row + 1][4] = segmentData[row][4];
			segmentData[row + 1][5] = segmentData[row][5];
			segmentData[row + 1][6] = segmentData[row][6];
			segmentData[row + 1][7] = segmentData[row][7];
			segmentData[row + 1][8] = segmentData[row][8];
			segmentData[row + 1][9] = segmentData[row][9];
		}

		segmentData[0][0] += curveShift - drift;
		if (slopeMode == 1) {
			if (segmentData[0][2] < slopeLimits[0]) {
				++segmentData[0][2];
			}

			++slopeRows;
		} else if (slopeMode == 2) {
			if (segmentData[0][2] > -slopeLimits[0]) {
				--segmentData[0][2];
			}

			++slopeRows;
		} else if (segmentData[0][2] != 0) {
			segmentData[0][2] += segmentData[0][2] < 0 ? 1 : -1;
		} else {
			segmentData[0][2] = 0;
		}

		if (slopeRows >= 40) {
			stopSlope();
		}

		// Stripe colours switch every two scrolls.
		segmentData[0][4] = scrollCount % 4L <= 1L ? roadColors[backgroundIndex][0] : roadColors[backgroundIndex][1];
		segmentData[0][7] = scrollCount % 4L <= 1L ? grassColors[backgroundIndex][0] : grassColors[backgroundIndex][1];
		// About one row in 20 gets trees: left, right or both.
		segmentData[0][9] = randomInt(20) == 1 ? randomInt(3) + 1 : 0;
		// Tunnel: entrance kind 3, then interior kind 2 for 200 rows, with a light (marking 6)
		// every fifth row.
		if (tunnelActive == 1) {
			if (tunnelRows == 0) {
				segmentData[0][5] = 3;
			} else {
				segmentData[0][5] = 2;
			}

			++tunnelRows;
			if (tunnelRows >= 200) {
				tunnelActive = 0;
			}

			if (tunnelRows % 5 == 0) {
				segmentData[0][8] = 6;
			} else {
				segmentData[0][8] = 0;
			}
		} else if (barriersActive == 1) {
			// Barriers: a post every third scroll, kind 5 for one falling within the first three
			// rows, then kind 4.
			if (barrierRows < 3 && scrollCount % 3L == 0L) {
				segmentData[0][5] = 5;
			} else {
				segmentData[0][5] = scrollCount % 3L == 0L ? 4 : 0;
			}

			++barrierRows;
			if (barrierRows >= 200) {
				barriersActive = 0;
			}
		} else {
			// Outside both, poles every third row.
			segmentData[0][5] = scrollCount % 3L == 0L ? 1 : 0;
		}

		// The centre line is on for two rows and off for two.
		segmentData[0][6] = scrollCount % 4L <= 1L ? 0 : 1;
		playerX -= 3 * drift;
		// pitTimer counts 80 rows down to the pit sign; -80 then counts back up while the pit can
		// be entered.
		if (pitTimer > 0) {
			--pitTimer;
			if (pitTimer == 0) {
				addSign(0);
				pitTimer = -80;
			}
		} else if (pitTimer < 0) {
			++pitTimer;
		}

		// Marking 7 goes on the new row when scrollCount is 6, during startRace's prefill; with 27
		// rows that line ends at row 20, one ahead of the player's row 21. It also goes on the new
		// row at distance levelLength - 2 * segmentCount + 6, which is 21 rows before the finish
		// check at levelLength - segmentCount. So the line reaches the player's row as the race
		// ends.
		if (distanceTraveled != levelLength[currentTrack] - (segmentCount << 1) + 6 && scrollCount != 6L) {
			if (segmentData[0][8] != 6) {
				segmentData[0][8] = 0;
			}
		} else {
			segmentData[0][8] = 7;
		}

		scrollCount += 1L;
	}

	public static final int checkRoadEdge() {
		// Past 15 steps into a curve, the side the road turns toward allows 50 units more.
		int leftMargin = curveProgress > 15 && curveDirection == 1 ? -50 : 0;
		int rightMargin = curveProgress > 15 && curveDirection == 2 ? -50 : 0;
		// Returns 1 when playerX is within 60 units of the bottom row's left end and 2 within 60
		// of its right end (480). Example: offset 0 and playerX 50 give leftGap -10, so 1.
		int leftGap = playerX - segmentData[segmentCount - 1][0] - 60 - leftMargin;
		int rightGap = segmentData[segmentCount - 1][0] + 480 - playerX - 60 - rightMargin;
		if (leftGap < 0) {
			return 1;
		}

		if (rightGap < 0) {
			return 2;
		}

		return 0;
	}

	public static final int checkRoadEdgeAhead(int step) {
		int leftMargin = curveProgress > 15 && curveDirection == 1 ? -50 : 0;
		int rightMargin = curveProgress > 15 && curveDirection == 2 ? -50 : 0;
		// Looks one step further on: the left limit is 40 + step and the right limit 70 + step.
		// With step 12 and offset 0, playerX must stay between 52 and 398.
		int leftGap = playerX - segmentData[segmentCount - 1][0] - 40 - step - leftMargin;
		int rightGap = segmentData[segmentCount - 1][0] + 480 - playerX - 70 - step - rightMargin;
		if (leftGap < 0) {
			return 1;
		}

		if (rightGap < 0) {
			return 2;
		}

		return 0;
	}

	public static final int checkOpponentEdge(int opponent, int step) {
		// 50 units plus the step from either end of the bottom row; opponents use the bottom row's
		// offset whatever their own row.
		int leftGap = opponentState[opponent][0] - segmentData[segmentCount - 1][0] - 50 - step;
		int rightGap = segmentData[segmentCount - 1][0] + 480 - opponentState[opponent][0] - 50 - step;
		if (leftGap < 0) {
			return 1;
		}

		if (rightGap < 0) {
			return 2;
		}

		return 0;
	}

	public static final int getOpponentContact(int opponent) {
		// For contact the player counts as distanceTraveled + 3.
		long playerRow = distanceTraveled + 3L;
		if (playerRow < 2L) {
			return 0;
		}

		// Contact needs rows within 4 and x within 30. More than one row apart it is a rear hit: 3
		// with the player behind, 4 with the player ahead. Otherwise it is a side hit: 2 with the
		// player on the left, 1 on the right, 0 at the same x. Example: player row 100, opponent
		// row 102, x 10 apart gives 3.
		if (playerRow >= opponentState[opponent][1] - 4 && playerRow <= opponentState[opponent][1] + 4) {
			if (playerX >= opponentState[opponent][0] - 30 && playerX <= opponentState[opponent][0] + 30) {
				if (playerRow < opponentState[opponent][1] - 1 || playerRow > opponentState[opponent][1] + 1) {
					if (playerRow < opponentState[opponent][1]) {
						return 3;
					}

					if (playerRow > opponentState[opponent][1]) {
						return 4;
					}
				}

				if (playerX < opponentState[opponent][0]) {
					return 2;
				}

				if (playerX > opponentState[opponent][0]) {
					return 1;
				}

				return 0;
			}

			return 0;
		}

		return 0;
	}

	/**
	 * Handles contact for a driving opponent, or steps the wreck timer for one in states 3, 4 or
	 * 5.
	 */
	public static final void updateOpponent(int opponent) {
		if (opponentState[opponent][4] != 4 && opponentState[opponent][4] != 3 && opponentState[opponent][4] != 5) {
			int contact = getOpponentContact(opponent);
			if (contact == 0) {
				return;
			}

			SoundPlayer.stop();
			SoundPlayer.play(3);
			// Each contact is a hit; from the fifth on, a contact wrecks the opponent.
			++opponentState[opponent][7];
			switch (contact) {
			case 1:
				// Side hit with the player on the right: both are pushed apart, the player by four
				// steer steps. The fifth hit wrecks the opponent into state 4.
				playerX += 4 * steerStep;
				groundScrollX -= steerStep / 3;
				opponentState[opponent][0] -= steerStep;
				if (opponentState[opponent][7] >= 5) {
					opponentState[opponent][4] = 4;
					opponentState[opponent][8] = 0;
					return;
				}
				break;
			case 2:
				playerX -= 4 * steerStep;
				groundScrollX += steerStep / 3;
				opponentState[opponent][0] += steerStep;
				if (opponentState[opponent][7] >= 5) {
					opponentState[opponent][4] = 3;
					opponentState[opponent][8] = 0;
					return;
				}
				break;
			case 3:
				// Player hits from behind. Against a stopped car the player stops dead; otherwise
				// the player loses 30% of speed and 2 rows, and the opponent gains 20% speed. The
				// fifth hit wrecks it, into state 3 or 4 at random.
				if (opponentState[opponent][3] == 0) {
					speed = 0;
				} else {
					speed = speed * 7 / 10;
					distanceTraveled -= 2L;
					opponentState[opponent][3] = opponentState[opponent][3] * 12 / 10;
				}

				if (opponentState[opponent][7] >= 5) {
					opponentState[opponent][4] = 3;
					opponentState[opponent][8] = 0;
				}

				if (opponentState[opponent][7] >= 5) {
					opponentState[opponent][4] = randomInt(2) == 0 ? 3 : 4;
					opponentState[opponent][8] = 0;
					return;
				}
				break;
			case 4:
				// Player ahead and hit from behind: the player loses 10% of speed but gains 2
				// rows, and the opponent loses 30% and drops 2 rows.
				speed = speed * 9 / 10;
				distanceTraveled += 2L;
				opponentState[opponent][3] = opponentState[opponent][3] * 7 / 10;
				opponentState[opponent][1] -= 2;
				break;
			default:
				break;
			}

			return;
		}

		// Wreck sequence, counted per frame in opponentState[8]. For the first three frames the
		// car is moved to the nearer road side (x 10 or 460); at 30 it turns to state 5, and at 80
		// it drives again from a standstill with its hits cleared.
		if (opponentState[opponent][8] <= 2) {
			if (opponentState[opponent][0] < 240) {
				opponentState[opponent][0] = 10;
			} else {
				opponentState[opponent][0] = 460;
			}
		}

		++opponentState[opponent][8];
		if (opponentState[opponent][8] == 30) {
			opponentState[opponent][4] = 5;
		}

		if (opponentState[opponent][8] == 80) {
			opponentState[opponent][3] = 0;
			opponentState[opponent][4] = 0;
			opponentState[opponent][7] = 0;
		}
	}

	public static final void startSlopeDown() {
		slopeMode = 1;
		slopeRows = 0;
	}

	public static final void startSlopeUp() {
		slopeMode = 2;
		slopeRows = 0;
	}

	public static final void stopSlope() {
		slopeMode = 0;
		slopeRows = 0;
	}

	public static final void startLeftCurve(int sharpness) {
		curveDirection = 1;
		curveProgress = 0;
		curveSharpness = sharpness;
		// Sharpness 0..2 shows signs 4..6; right curves use signs 1..3.
		switch (sharpness) {
		case 0:
			addSign(4);
			return;
		case 1:
			addSign(5);
			return;
		case 2:
			addSign(6);
			break;
		default:
			break;
		}
	}

	public static final void startRightCurve(int sharpness) {
		curveDirection = 2;
		curveProgress = 0;
		curveSharpness = sharpness;
		switch (sharpness) {
		case 0:
			addSign(1);
			return;
		case 1:
			addSign(2);
			return;
		case 2:
			addSign(3);
			break;
		default:
			break;
		}
	}

	public static final void stopCurve() {
		curveDirection = 0;
		curveProgress = 0;
	}

	public static final void startTunnel() {
		tunnelActive = 1;
		tunnelRows = 0;
		barriersActive = 0;
	}

	public static final void startBarriers() {
		barriersActive = 1;
		barrierRows = 0;
		tunnelActive = 0;
	}

	public static final void stopRoadside() {
		barriersActive = 0;
		tunnelActive = 0;
	}

	public static final void startPitTimer() {
		// 80 rows until the pit sign appears and the pit window opens.
		pitTimer = 80;
	}

	/**
	 * Expiry is counted in scrollCount, which means scrolled rows, not frames.
	 */
	public static final void addSign(int sign) {
		signQueue.addElement(new int[] { sign, (int) (scrollCount + 80L) });
	}

	public static final void accelerate() {
		// The sound plays only while fuel is left and the car is below top speed.
		if (fuelLeft > 0 && speed < maxSpeed) {
			SoundPlayer.play(7);
		}

		// Without fuel the car can still creep up to about 100.
		if (fuelLeft > 0) {
			speed += accelStep;
		} else if (speed < 100) {
			speed += accelStep;
		}

		if (speed > maxSpeed) {
			speed = maxSpeed;
		}
	}

	public static final void brake() {
		if (speed > 0) {
			SoundPlayer.play(1);
		}

		// Floors at 0.
		speed -= brakeStep;
		if (speed < 0) {
			speed = 0;
		}
	}

	/**
	 * Runs every paint while the key is held, through handleRepeatKey; moveLeft handles the first
	 * press. In a race it steers in any sub-state and ends a pit stop.
	 */
	public final void holdLeft() {
		switch (currentMode) {
		case MODE_GAME:
			steerDirection = 2;
			if (gameMode == GAME_MODE_INTERMISSION) {
				setGameMode(GAME_MODE_IDLE);
			}
			break;
		case MODE_MAIN_MENU:
			mainMenuIndex = (mainMenuIndex - 1 + GameMidlet.mainMenuTexts.length) % GameMidlet.mainMenuTexts.length;
			// With continueState 0 there is no race or tournament to continue, so entry 0 is
			// skipped.
			if (continueState == 0 && mainMenuIndex == 0) {
				mainMenuIndex = GameMidlet.mainMenuTexts.length - 1;
			}
			break;
		case MODE_CAR_SELECT:
			// Ignored while a slide runs.
			if (swipeOffset != 0) {
				return;
			}

			carIndex = (carIndex - 1 + 4) % 4;
			swipeOffset = -240;
			break;
		case MODE_TRACK_MAP:
			trackIndex = (trackIndex - 1 + GameMidlet.trackNames.length) % GameMidlet.trackNames.length;
			break;
		case MODE_UPGRADES:
			upgradeIndex = (upgradeIndex - 1 + GameMidlet.upgradeTexts.length) % GameMidlet.upgradeTexts.length;
			break;
		case MODE_SETTINGS:
			// Cycles the focused setting's choice, wrapping around.
			menuSelections[menuSelections[3]] = (menuSelections[menuSelections[3]] - 1 + GameMidlet.settingsTexts[menuSelections[3]].length) % GameMidlet.settingsTexts[menuSelections[3]].length;
			break;
		case MODE_NAME_ENTRY:
			// Steps back one cell, crossing rows; left from cell 0 goes to cell 5, the end of the
			// top row.
			--cursorIndex;
			if (cursorIndex < 0) {
				cursorIndex += 6;
			}
			break;
		default:
			break;
		}
	}

	public final void holdRight() {
		switch (currentMode) {
		case MODE_GAME:
			steerDirection = 1;
			if (gameMode == GAME_MODE_INTERMISSION) {
				setGameMode(GAME_MODE_IDLE);
			}
			break;
		case MODE_MAIN_MENU:
			mainMenuIndex = (mainMenuIndex + 1) % GameMidlet.mainMenuTexts.length;
			if (continueState == 0 && mainMenuIndex == 0) {
				mainMenuIndex = 1;
			}
			break;
		case MODE_CAR_SELECT:
			if (swipeOffset != 0) {
				return;
			}

			carIndex = (carIndex + 1) % 4;
			swipeOffset = 240;
			break;
		case MODE_TRACK_MAP:
			trackIndex = (trackIndex + 1) % GameMidlet.trackNames.length;
			break;
		case MODE_UPGRADES:
			upgradeIndex = (upgradeIndex + 1) % GameMidlet.upgradeTexts.length;
			break;
		case MODE_SETTINGS:
			menuSelections[menuSelections[3]] = (menuSelections[menuSelections[3]] + 1) % GameMidlet.settingsTexts[menuSelections[3]].length;
			break;
		case MODE_NAME_ENTRY:
			++cursorIndex;
			// Stops at cell 27.
			if (cursorIndex >= 28) {
				cursorIndex = 27;
			}
			break;
		default:
			break;
		}
	}

	public final void holdUp() {
		switch (currentMode) {
		case MODE_GAME:
			if (gameMode == GAME_MODE_IDLE) {
				accelerate();
			}

			if (gameMode == GAME_MODE_INTERMISSION) {
				setGameMode(GAME_MODE_IDLE);
			}
			break;
		case MODE_PLAY_MENU:
			playMenuIndex = (playMenuIndex - 1 + GameMidlet.playMenuTexts.length) % GameMidlet.playMenuTexts.length;
			break;
		case MODE_RACE_TYPE:
			raceTypeIndex = (raceTypeIndex - 1 + GameMidlet.raceTypeTexts.length) % GameMidlet.raceTypeTexts.length;
			break;
		case MODE_TOURNAMENT:
			tournamentMenuIndex = (tournamentMenuIndex - 1 + GameMidlet.tournamentMenuTexts.length) % GameMidlet.tournamentMenuTexts.length;
			break;
		case MODE_SETTINGS:
			menuSelections[3] = (menuSelections[3] - 1 + GameMidlet.settingsTexts.length - 1) % (GameMidlet.settingsTexts.length - 1);
			break;
		case MODE_NAME_ENTRY:
			// Up from the top row stays put.
			cursorIndex -= 6;
			if (cursorIndex < 0) {
				cursorIndex += 6;
			}
			break;
		default:
			break;
		}
	}

	public final void holdDown() {
		switch (currentMode) {
		case MODE_GAME:
			if (gameMode == GAME_MODE_IDLE) {
				brake();
				return;
			}
			break;
		case MODE_PLAY_MENU:
			playMenuIndex = (playMenuIndex + 1) % GameMidlet.playMenuTexts.length;
			break;
		case MODE_RACE_TYPE:
			raceTypeIndex = (raceTypeIndex + 1) % GameMidlet.raceTypeTexts.length;
			break;
		case MODE_TOURNAMENT:
			tournamentMenuIndex = (tournamentMenuIndex + 1) % GameMidlet.tournamentMenuTexts.length;
			break;
		case MODE_SETTINGS:
			menuSelections[3] = (menuSelections[3] + 1) % (GameMidlet.settingsTexts.length - 1);
			break;
		case MODE_NAME_ENTRY:
			// Down from the bottom row stays put, and never goes past cell 27.
			cursorIndex += 6;
			if (cursorIndex / 6 >= 6) {
				cursorIndex -= 6;
			}

			if (cursorIndex >= 28) {
				cursorIndex = 27;
			}
			break;
		default:
			break;
		}
	}

	public final void moveLeft() {
		switch (currentMode) {
		case MODE_GAME:
			if (gameMode == GAME_MODE_IDLE) {
				steerDirection = 2;
			}

			if (gameMode == GAME_MODE_INTERMISSION) {
				setGameMode(GAME_MODE_IDLE);
			}
			break;
		case MODE_MAIN_MENU:
			mainMenuIndex = (mainMenuIndex - 1 + GameMidlet.mainMenuTexts.length) % GameMidlet.mainMenuTexts.length;
			if (continueState == 0 && mainMenuIndex == 0) {
				mainMenuIndex = GameMidlet.mainMenuTexts.length - 1;
			}
			break;
		case MODE_CAR_SELECT:
			if (swipeOffset != 0) {
				return;
			}

			carIndex = (carIndex - 1 + 4) % 4;
			swipeOffset = -240;
			break;
		case MODE_TRACK_MAP:
			trackIndex = (trackIndex - 1 + GameMidlet.trackNames.length) % GameMidlet.trackNames.length;
			break;
		case MODE_UPGRADES:
			upgradeIndex = (upgradeIndex - 1 + GameMidlet.upgradeTexts.length) % GameMidlet.upgradeTexts.length;
			break;
		case MODE_SETTINGS:
			menuSelections[menuSelections[3]] = (menuSelections[menuSelections[3]] - 1 + GameMidlet.settingsTexts[menuSelections[3]].length) % GameMidlet.settingsTexts[menuSelections[3]].length;
			break;
		case MODE_NAME_ENTRY:
			--cursorIndex;
			if (cursorIndex < 0) {
				cursorIndex += 6;
			}
			break;
		default:
			break;
		}
	}

	public final void moveRight() {
		switch (currentMode) {
		case MODE_GAME:
			if (gameMode == GAME_MODE_IDLE) {
				steerDirection = 1;
			}

			if (gameMode == GAME_MODE_INTERMISSION) {
				setGameMode(GAME_MODE_IDLE);
			}
			break;
		case MODE_MAIN_MENU:
			mainMenuIndex = (mainMenuIndex + 1) % GameMidlet.mainMenuTexts.length;
			if (continueState == 0 && mainMenuIndex == 0) {
				mainMenuIndex = 1;
			}
			break;
		case MODE_CAR_SELECT:
			if (swipeOffset != 0) {
				return;
			}

			carIndex = (carIndex + 1) % 4;
			swipeOffset = 240;
			break;
		case MODE_TRACK_MAP:
			trackIndex = (trackIndex + 1) % GameMidlet.trackNames.length;
			break;
		case MODE_UPGRADES:
			upgradeIndex = (upgradeIndex + 1) % GameMidlet.upgradeTexts.length;
			break;
		case MODE_SETTINGS:
			menuSelections[menuSelections[3]] = (menuSelections[menuSelections[3]] + 1) % GameMidlet.settingsTexts[menuSelections[3]].length;
			break;
		case MODE_NAME_ENTRY:
			++cursorIndex;
			if (cursorIndex >= 28) {
				cursorIndex = 27;
			}
			break;
		default:
			break;
		}
	}

	public final void moveUp() {
		switch (currentMode) {
		case MODE_GAME:
			if (gameMode == GAME_MODE_IDLE) {
				accelerate();
			}

			if (gameMode == GAME_MODE_INTERMISSION) {
				setGameMode(GAME_MODE_IDLE);
			}
			break;
		case MODE_PLAY_MENU:
			playMenuIndex = (playMenuIndex - 1 + GameMidlet.playMenuTexts.length) % GameMidlet.playMenuTexts.length;
			break;
		case MODE_RACE_TYPE:
			raceTypeIndex = (raceTypeIndex - 1 + GameMidlet.raceTypeTexts.length) % GameMidlet.raceTypeTexts.length;
			break;
		case MODE_TRACK_MAP:
			// On the map, up and down step through tracks like left and right.
			moveLeft();
			break;
		case MODE_TOURNAMENT:
			tournamentMenuIndex = (tournamentMenuIndex - 1 + GameMidlet.tournamentMenuTexts.length) % GameMidlet.tournamentMenuTexts.length;
			break;
		case MODE_SETTINGS:
			menuSelections[3] = (menuSelections[3] - 1 + GameMidlet.settingsTexts.length - 1) % (GameMidlet.settingsTexts.length - 1);
			break;
		case MODE_NAME_ENTRY:
			// Up from the top row wraps to cell 27; e.g. 2 - 6 + 36 = 32, past the grid, becomes
			// 27.
			cursorIndex -= 6;
			if (cursorIndex < 0) {
				cursorIndex += 36;
			}

			if (cursorIndex < 36 && cursorIndex >= 28) {
				cursorIndex = 27;
			}

			if (cursorIndex >= 28) {
				cursorIndex -= 6;
			}
			break;
		default:
			break;
		}
	}

	public final void moveDown() {
		switch (currentMode) {
		case MODE_GAME:
			if (gameMode == GAME_MODE_IDLE) {
				brake();
				return;
			}
			break;
		case MODE_PLAY_MENU:
			playMenuIndex = (playMenuIndex + 1) % GameMidlet.playMenuTexts.length;
			break;
		case MODE_RACE_TYPE:
			raceTypeIndex = (raceTypeIndex + 1) % GameMidlet.raceTypeTexts.length;
			break;
		case MODE_TRACK_MAP:
			moveRight();
			break;
		case MODE_TOURNAMENT:
			tournamentMenuIndex = (tournamentMenuIndex + 1) % GameMidlet.tournamentMenuTexts.length;
			break;
		case MODE_SETTINGS:
			menuSelections[3] = (menuSelections[3] + 1) % (GameMidlet.settingsTexts.length - 1);
			break;
		case MODE_NAME_ENTRY:
			// Down onto a missing cell of the last row lands on 27, e.g. 23 + 6 = 29 becomes 27.
			cursorIndex += 6;
			if (cursorIndex >= 28 && cursorIndex < 36) {
				cursorIndex = 27;
			}

			if (cursorIndex >= 28) {
				cursorIndex -= 36;
			}
			break;
		default:
			break;
		}
	}

	public final void handleLeftSoftKey() {
		// In a race it toggles pause; on list screens it acts as select; in settings it cycles the
		// value forward; in help it turns the page.
		switch (currentMode) {
		case MODE_GAME:
			paused = !paused;
			return;
		case MODE_MAIN_MENU:
		case MODE_PLAY_MENU:
		case MODE_RACE_TYPE:
		case MODE_CAR_SELECT:
		case MODE_TRACK_MAP:
		case MODE_UPGRADES:
		case MODE_TOURNAMENT:
			this.handleSelectKey();
			return;
		case MODE_SETTINGS:
			this.moveRight();
			break;
		case MODE_HELP:
			helpPageIndex = (helpPageIndex + 1) % GameMidlet.helpTexts[GameMidlet.helpTexts.length - 1].length;
			return;
		case MODE_NAME_ENTRY:
			this.handleSelectKey();
			return;
		default:
			break;
		}
	}

	/**
	 * During a race this returns to the main menu with continue enabled (continueState 1). After
	 * the finish it goes to the results, or for solo runs to the plain menu. During the countdown
	 * it does nothing.
	 */
	public final void handleRightSoftKey() {
		switch (currentMode) {
		case MODE_GAME:
			if (gameMode == GAME_MODE_COUNTDOWN) {
				return;
			}

			if (gameMode == GAME_MODE_FINISHED && raceType != 0) {
				transitionPhase = 2;
				setMode(MODE_ROUND_RESULTS);
				return;
			}

			if (gameMode == GAME_MODE_FINISHED && raceType == 0) {
				continueState = 0;
				setMode(MODE_MAIN_MENU);
				return;
			}

			continueState = 1;
			mainMenuIndex = 0;
			setMode(MODE_MAIN_MENU);
			return;
		case MODE_PLAY_MENU:
		case MODE_ABOUT:
		case MODE_HELP:
		case MODE_HIGH_SCORES:
			setMode(MODE_MAIN_MENU);
			return;
		case MODE_UPGRADES:
			setMode(MODE_TOURNAMENT);
			return;
		case MODE_TOURNAMENT:
			continueState = 2;
			mainMenuIndex = 0;
			setMode(MODE_MAIN_MENU);
			return;
		case MODE_SETTINGS:
			// Settings are committed only here; the other ways out drop the edits.
			soundSetting = menuSelections[0];
			vibrationSetting = menuSelections[1];
			difficultySetting = menuSelections[2];
			setMode(MODE_MAIN_MENU);
			break;
		case MODE_NAME_ENTRY:
			// Copies the typed name into savedName.
			savedName = new byte[selectedLetters.size()];

			for (int i = 0; i < selectedLetters.size(); ++i) {
				savedName[i] = ((Integer) selectedLetters.elementAt(i)).byteValue();
			}

			setMode(MODE_MAIN_MENU);
			return;
		case MODE_ROUND_RESULTS:
			switch (raceType) {
			case 0:
			case 1:
				continueState = 0;
				setMode(MODE_MAIN_MENU);
				break;
			case 2:
				continueState = 2;
				// A top-three tournament finish marks the track completed.
				if (playerPosition < 3) {
					trackCompleted[currentTrack] = 1;
				}

				setMode(MODE_TOURNAMENT);
				// The finish saved the race before this mark, so transitionPhase 1 saves it too.
				if (transitionPhase == 0) {
					++transitionPhase;
				}
				break;
			default:
				break;
			}
			return;
		default:
			break;
		}
	}

	public final void handleSelectKey() {
		switch (currentMode) {
		case MODE_GAME:
			// The pit can only be entered in the window after the pit sign; entering stops the
			// car.
			if (pitTimer < 0 && gameMode == GAME_MODE_IDLE) {
				setGameMode(GAME_MODE_INTERMISSION);
				speed = 0;
				return;
			}

			if (gameMode == GAME_MODE_INTERMISSION) {
				setGameMode(GAME_MODE_IDLE);
				return;
			}
			break;
		case MODE_MAIN_MENU:
			switch (mainMenuIndex) {
			case 0:
				// Entry 0 continues: continueState 1 resumes a paused race, 2 the tournament.
				if (continueState == 1) {
					setMode(MODE_GAME);
					paused = true;
				}

				if (continueState == 2) {
					setMode(MODE_TOURNAMENT);
				}
				break;
			case 1:
				setMode(MODE_PLAY_MENU);
				break;
			case 2:
				setMode(MODE_HIGH_SCORES);
				break;
			case 3:
				setMode(MODE_SETTINGS);
				break;
			case 4:
				setMode(MODE_HELP);
				break;
			case 5:
				setMode(MODE_ABOUT);
				break;
			case 6:
				setMode(MODE_QUIT);
				break;
			default:
				break;
			}
			return;
		case MODE_PLAY_MENU:
			switch (playMenuIndex) {
			case 0:
				switch (raceType) {
				case 0:
				case 1:
					resetForNewRace();
					setMode(MODE_GAME);
					return;
				case 2:
					// A new tournament wipes standings, upgrades, completed tracks and money,
					// prepares a race on track 0, and opens the tournament menu; transitionPhase 1
					// then saves it.
					resetGameData();
					resetForNewRace();
					setMode(MODE_TOURNAMENT);
					tournamentInProgress = 1;
					if (transitionPhase == 0) {
						++transitionPhase;
					}
					return;
				default:
					return;
				}
			case 1:
				setMode(MODE_RACE_TYPE);
				break;
			case 2:
				setMode(MODE_CAR_SELECT);
				break;
			default:
				break;
			}
			return;
		case MODE_RACE_TYPE:
			raceType = raceTypeIndex;
			setMode(MODE_PLAY_MENU);
			return;
		case MODE_CAR_SELECT:
			carSkinIndex = carIndex;
			setMode(MODE_PLAY_MENU);
			return;
		case MODE_TRACK_MAP:
			// Picking a track needs money of at least its price; nothing is paid until the race
			// ends.
			if (money < trackPrices[trackIndex]) {
				return;
			}

			currentTrack = trackIndex;
			backgroundIndex = trackBackIndex[currentTrack];
			setMode(MODE_TOURNAMENT);
			return;
		case MODE_UPGRADES:
			// Buying needs a level left to buy and money beyond the reserved entry fee of at least
			// the cost. For example, money 500 on a track costing 100 can buy a 300 level, leaving
			// 200.
			if (upgradeLevels[upgradeIndex] < upgradeCosts[upgradeIndex].length && money - trackPrices[currentTrack] >= upgradeCosts[upgradeIndex][upgradeLevels[upgradeIndex]]) {
				money -= upgradeCosts[upgradeIndex][upgradeLevels[upgradeIndex]];
				++upgradeLevels[upgradeIndex];
				return;
			}
			break;
		case MODE_TOURNAMENT:
			switch (tournamentMenuIndex) {
			case 0:
				resetForNewRace();
				setMode(MODE_GAME);
				break;
			case 1:
				setMode(MODE_TRACK_MAP);
				break;
			case 2:
				setMode(MODE_UPGRADES);
				break;
			default:
				break;
			}
			return;
		case MODE_SETTINGS:
			this.moveLeft();
			break;
		case MODE_NAME_ENTRY:
			// Cells 0..26 add a letter, up to nine; cell 27 removes the last one.
			if (cursorIndex < 27 && selectedLetters.size() < 9) {
				selectedLetters.addElement(new Integer(cursorIndex));
				return;
			}

			if (cursorIndex == 27 && selectedLetters.size() > 0) {
				selectedLetters.removeElementAt(selectedLetters.size() - 1);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Empty: repeats come from pressedKeys, which paint reads every frame.
	 */
	public final void keyRepeated(int keyCode) {
	}

	public static final void setInputDelay(long delay) {
		inputBlockUntil = System.currentTimeMillis() + delay;
	}

	public final void keyPressed(int keyCode) {
		// Records the key as held, once, then acts on the press.
		if (!pressedKeys.contains(new Integer(keyCode))) {
			pressedKeys.addElement(new Integer(keyCode));
		}

		this.handleKey(keyCode);
	}

	public final void handleKey(int keyCode) {
		// Presses are dropped inside the block window after a screen change, or within 200 ms of
		// the last key outside a race.
		if (System.currentTimeMillis() - inputBlockUntil <= 0L) {
			return;
		}

		if (currentMode != MODE_GAME) {
			setInputDelay(200L);
		}

		// While paused, only the soft keys and keys 1 and 3 get through.
		if (currentMode == MODE_GAME && paused && keyCode != -6 && keyCode != Canvas.KEY_NUM1 && keyCode != -7 && keyCode != Canvas.KEY_NUM3) {
			return;
		}

		redrawPending = true;
		// -1..-4 act like 2, 8, 4 and 6 as up, down, left and right; -5 acts like 5 as select; -6
		// and -7 are the left and right soft keys.
		switch (keyCode) {
		case -7:
			this.handleRightSoftKey();
			return;
		case -6:
			this.handleLeftSoftKey();
			return;
		case -5:
		case Canvas.KEY_NUM5:
			this.handleSelectKey();
			return;
		case -4:
		case Canvas.KEY_NUM6:
			this.moveRight();
			return;
		case -3:
		case Canvas.KEY_NUM4:
			this.moveLeft();
			return;
		case -2:
		case Canvas.KEY_NUM8:
			this.moveDown();
			return;
		case -1:
		case Canvas.KEY_NUM2:
			this.moveUp();
			return;
		// Key 7 prints the player's and the opponents' positions and contact codes to the console.
		case Canvas.KEY_NUM7:
			System.out.println("CB " + playerX + " " + distanceTraveled);

			for (int opponent = 0; opponent < opponentCount; ++opponent) {
				System.out.println("CBE" + opponent + " " + opponentState[opponent][0] + " " + opponentState[opponent][1] + " " + getOpponentContact(opponent));
			}
			break;
		default:
			break;
		}
	}

	public final void handleRepeatKey(int keyCode) {
		// Same block window as handleKey; while paused no held key acts.
		if (System.currentTimeMillis() - inputBlockUntil <= 0L) {
			return;
		}

		if (currentMode != MODE_GAME) {
			setInputDelay(200L);
		}

		redrawPending = true;
		if (currentMode == MODE_GAME && paused) {
			return;
		}

		switch (keyCode) {
		case -4:
		case Canvas.KEY_NUM6:
			this.holdRight();
			return;
		case -3:
		case Canvas.KEY_NUM4:
			this.holdLeft();
			return;
		case -2:
		case Canvas.KEY_NUM8:
			this.holdDown();
			break;
		case -1:
		case Canvas.KEY_NUM2:
			this.holdUp();
			return;
		default:
			break;
		}
	}

	public final void keyReleased(int keyCode) {
		// Removes every copy of the key, then stops steering whichever key was released.
		while (pressedKeys.contains(new Integer(keyCode))) {
			pressedKeys.removeElement(new Integer(keyCode));
		}

		steerDirection = 0;
	}

	public static final void drawSoftKeys(int leftText, int rightText, Graphics graphics) {
		// Stores the text ids shown; -1 leaves that corner empty.
		leftSoftKeyText = leftText;
		rightSoftKeyText = rightText;

		if (leftSoftKeyText >= 0) {
			drawTextInFont(leftSoftKeyText, 1, 320, Graphics.BOTTOM | Graphics.LEFT, 0, graphics);
		}

		if (rightSoftKeyText >= 0) {
			drawTextInFont(rightSoftKeyText, 239, 320, Graphics.BOTTOM | Graphics.RIGHT, 0, graphics);
		}
	}

	public static final void drawTitle(int textId, Graphics graphics) {
		drawTextInFont(textId, 239, -2, Graphics.TOP | Graphics.RIGHT, 0, graphics);
	}

	public static final void drawText(int textId, int x, int y, int anchor, Graphics graphics) {
		SpriteFont.drawText(graphics, 0, textId, x, y, anchor, screenRect);
	}

	public static final void drawTextInFont(int textId, int x, int y, int anchor, int font, Graphics graphics) {
		SpriteFont.drawText(graphics, font, textId, x, y, anchor, screenRect);
	}

	public static final void drawTextLines(int textId, int x, int y, int anchor, int font, Graphics graphics, Vector lines) {
		int lineY = y;
		// Each line takes the font height plus 10.
		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			lineY -= lines.size() * (SpriteFont.getFontHeight(font) + 10);
		} else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
			lineY -= lines.size() * (SpriteFont.getFontHeight(font) + 10) / 2;
		}

		// Example: three lines with font height 12 and VCENTER start 3 * 22 / 2 = 33 pixels above
		// y.
		for (int i = 0; i < lines.size(); ++i) {
			int[] line = (int[]) lines.elementAt(i);
			drawTextPart(textId, line[0], line[1], x, lineY, anchor, font, graphics);
			lineY += SpriteFont.getFontHeight(font) + 10;
		}
	}

	public static final void drawTextPart(int textId, int start, int count, int x, int y, int anchor, int font, Graphics graphics) {
		SpriteFont.drawTextPart(graphics, font, textId, start, count, x, y, anchor, screenRect);
	}

	/**
	 * Prints 0..99999 from digit sprites (text 73, part index = digit). Negatives print 0, and
	 * digits beyond the fifth are dropped. Anchor Graphics.RIGHT lays the digits right to left
	 * from x.
	 */
	public static final void drawNumber(int value, int x, int y, int anchor, int font, Graphics graphics) {
		// Digits are 9 pixels apart in font 0 and 8 pixels apart in font 1.
		int digitWidth = font == 0 ? 9 : 8;
		int offset = 0;
		int direction = 1;
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			direction = -1;
		}

		if (value < 0) {
			value = 0;
		}

		if (value < 10) {
			drawTextPart(73, value, 1, x, y, anchor, font, graphics);
			return;
		}

		// Left anchored: the most significant digit comes first. Example: 56 at x 10 in font 0
		// draws 5 at 10 and 6 at 19.
		if (direction > 0) {
			if (value > 9999) {
				drawTextPart(73, value % 100000 / 10000, 1, x, y, anchor, font, graphics);
				offset = direction * digitWidth;
			}

			if (value > 999) {
				drawTextPart(73, value % 10000 / 1000, 1, x + offset, y, anchor, font, graphics);
				offset += direction * digitWidth;
			}

			if (value > 99) {
				drawTextPart(73, value % 1000 / 100, 1, x + offset, y, anchor, font, graphics);
				offset += direction * digitWidth;
			}

			if (value > 9) {
				drawTextPart(73, value % 100 / 10, 1, x + offset, y, anchor, font, graphics);
				offset += direction * digitWidth;
			}

			drawTextPart(73, value % 10, 1, x + offset, y, anchor, font, graphics);
			return;
		}

		// Right anchored: the least significant digit goes at x and the rest go leftward. Example:
		// 1234 at x 238 in font 1 puts 4, 3, 2 and 1 at 238, 230, 222 and 214.
		drawTextPart(73, value % 10, 1, x, y, anchor, font, graphics);
		int reverseOffset = direction * digitWidth;
		if (value > 9) {
			drawTextPart(73, value % 100 / 10, 1, x + reverseOffset, y, anchor, font, graphics);
			reverseOffset += direction * digitWidth;
		}

		if (value > 99) {
			drawTextPart(73, value % 1000 / 100, 1, x + reverseOffset, y, anchor, font, graphics);
			reverseOffset += direction * digitWidth;
		}

		if (value > 999) {
			drawTextPart(73, value % 10000 / 1000, 1, x + reverseOffset, y, anchor, font, graphics);
			reverseOffset += direction * digitWidth;
		}

		if (value > 9999) {
			drawTextPart(73, value % 100000 / 10000, 1, x + reverseOffset, y, anchor, font, graphics);
		}
	}

	/**
	 * Draws one sprite from a sheet by clipping to the destination and drawing the whole sheet
	 * shifted by the sprite's origin. The clip stays set afterwards; resetClip resets it.
	 */
	public static final void drawSpriteRect(Image image, int x, int y, int[] rect, Graphics graphics) {
		if (!setClipRect(x, y, rect[2], rect[3], graphics)) {
			return;
		}

		graphics.drawImage(image, x - rect[0], y - rect[1], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Like drawSpriteRect, but applies the anchor itself, because the sheet is always drawn with
	 * Graphics.TOP | Graphics.LEFT.
	 */
	public static final void drawAlignedSprite(Image image, int x, int y, int[] rect, int anchor, Graphics graphics) {
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			x -= rect[2];
		} else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			x -= rect[2] >> 1;
		}

		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			y -= rect[3];
		} else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
			y -= rect[3] >> 1;
		}

		if (!setClipRect(x, y, rect[2], rect[3], graphics)) {
			return;
		}

		graphics.drawImage(image, x - rect[0], y - rect[1], Graphics.TOP | Graphics.LEFT);
	}

	public static final void resetClip(Graphics graphics) {
		setClipRect(0, 0, 240, 320, graphics);
	}

	public static final boolean setClipRect(int x, int y, int width, int height, Graphics graphics) {
		// Clamps the rectangle to the 240x320 screen; for example, x -5 with width 10 becomes x 0
		// with width 5.
		if (x < 0) {
			width += x;
			x = 0;
		}

		if (y < 0) {
			height += y;
			y = 0;
		}

		if (x + width > 240) {
			width = 240 - x;
		}

		if (y + height > 320) {
			height = 320 - y;
		}

		// When nothing is left, the clip is not changed and false tells the caller to skip
		// drawing.
		if (width > 0 && height > 0) {
			graphics.setClip(x, y, width, height);
			return true;
		}

		return false;
	}

	public static final int randomInt(int bound) {
		// Result in 0..bound - 1; bound must be positive.
		return Math.abs(random.nextInt()) % bound;
	}

	public final void run() {
		try {
			// Paints about every 30 ms plus the paint time; any exception, such as an interrupt,
			// ends the loop.
			while (true) {
				this.repaint();
				this.serviceRepaints();
				Thread.yield();
				Thread.sleep(30L);
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Writes progress to the record store.
	 */
	public static final void saveGame() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(100);
		DataOutputStream output = new DataOutputStream(bytes);

		// The store is deleted and rebuilt, so the save becomes its first and only record, which
		// loadGame reads as record 1.
		try {
			RecordStore.deleteRecordStore("rally_store");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Field order must match loadGame: ints for track, tournament flag, car, money and the
			// three settings; the raw upgrade and track bytes; all eight standings rows; then the
			// name length and letters.
			output.writeInt(currentTrack);
			output.writeInt(tournamentInProgress);
			output.writeInt(carSkinIndex);
			output.writeInt(money);
			output.writeInt(soundSetting);
			output.writeInt(vibrationSetting);
			output.writeInt(difficultySetting);
			output.write(upgradeLevels);
			output.write(trackCompleted);

			for (int i = 0; i < standings.length; ++i) {
				output.writeInt(standings[i][0]);
				output.writeInt(standings[i][1]);
			}

			output.writeInt(selectedLetters.size());

			for (int i = 0; i < selectedLetters.size(); ++i) {
				output.writeInt(((Integer) selectedLetters.elementAt(i)).intValue());
			}

			recordStore = RecordStore.openRecordStore("rally_store", true);
			recordStore.addRecord(bytes.toByteArray(), 0, bytes.size());
			System.out.println("Game Saved " + bytes.size());
		} catch (Exception e) {
			e.printStackTrace();
		}

		closeRecordStore();
	}

	/**
	 * Reads progress from the record store at start-up.
	 */
	public static final void loadGame() {
		// Default standings come first, so a missing store leaves racer i in row i with 0 points.
		for (int i = 0; i < opponentCount + 1; ++i) {
			standings[i][0] = i;
			standings[i][1] = 0;
		}

		try {
			// With no store yet, the defaults are kept and the method returns.
			recordStore = RecordStore.openRecordStore("rally_store", false);
			recordData = recordStore.getRecord(1);
		} catch (Exception e) {
			e.printStackTrace();
			closeRecordStore();
			return;
		}

		ByteArrayInputStream bytes = new ByteArrayInputStream(recordData);
		DataInputStream input = new DataInputStream(bytes);

		try {
			currentTrack = input.readInt();
			trackIndex = currentTrack;
			tournamentInProgress = input.readInt();
			carSkinIndex = input.readInt();
			money = input.readInt();
			carIndex = carSkinIndex;
			soundSetting = input.readInt();
			vibrationSetting = input.readInt();
			difficultySetting = input.readInt();
			// Reads the upgrade and track bytes into the existing arrays.
			input.read(upgradeLevels);
			input.read(trackCompleted);

			for (int i = 0; i < standings.length; ++i) {
				standings[i][0] = input.readInt();
				standings[i][1] = input.readInt();
			}

			int letterCount = input.readInt();

			for (int i = 0; i < letterCount; ++i) {
				selectedLetters.addElement(new Integer(input.readInt()));
			}

			System.out.println("Game Loaded " + recordData.length);
		} catch (Exception e) {
			e.printStackTrace();
			currentTrack = 0;
			trackIndex = 0;
			carSkinIndex = 0;
		}

		// A saved tournament reopens with continue on main menu entry 0 and the tournament race
		// type.
		if (tournamentInProgress > 0) {
			continueState = 2;
			mainMenuIndex = 0;
			raceTypeIndex = 2;
			raceType = 2;
		}

		closeRecordStore();
	}

	public static final void resetGameData() {
		for (int i = 0; i < opponentCount + 1; ++i) {
			standings[i][0] = i;
			standings[i][1] = 0;
		}

		for (int i = 0; i < upgradeLevels.length; ++i) {
			upgradeLevels[i] = 0;
		}

		for (int i = 0; i < trackCompleted.length; ++i) {
			trackCompleted[i] = 0;
		}

		money = 100;
		currentTrack = 0;
		trackIndex = 0;
	}

	public static final void closeRecordStore() {
		// Any error while closing is printed and ignored.
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void showNotify() {
		// When the canvas is shown again, a running race comes back paused, and the next paint
		// redraws in full.
		if (currentMode == MODE_GAME) {
			paused = true;
		}

		redrawPending = true;
	}
}

/*
 * Runs a game's whole screen flow on a full-screen canvas: splash, background loading, intro,
 * language choice, menu, play, help, a scrolling text screen, score tables and name entry. The key
 * callbacks only queue events. run() drains the queue on the thread held in midlet.mainThread,
 * dispatching key handling, a fixed-step update (6553 per pass) and a repaint, then queues the
 * next update and repaint and sleeps to fill 100 ms. screenState picks the screen and gameState
 * the phase of play, and setScreenState and setGameState do each state's entry work. Images and
 * tile data come from packed resource files through readResource, located by the name, size and
 * offset entries of resourceTable. Progress goes through SaveStream in saveGame and loadGame, and
 * update and paint are synchronized on the canvas.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run() keeps looping only while it executes on midlet.mainThread and midlet.running is true, so
 * another thread calling it leaves at once.
 */
final class GameCanvas
  extends FullCanvas
  implements Runnable
{
  /**
   * Number of playable levels; levelLayouts supplies one row per level, and the progress checks
   * compare currentLevel - 1 and replayLevel - 1 against levelCount - 1.
   */
  public static int levelCount;
  /**
   * RGB colors: index 0 fills and index 1 outlines the framed box in drawText, and the low nibble
   * of a row's line flags picks that row's background from this table.
   */
  static final int[] palette;
  /**
   * Characters after which layoutText may wrap a row; '_' is a break point as well but is handled
   * separately because it is removed from drawn text.
   */
  static final char[] breakChars;
  public static final String[][][] resourceTable;
  /**
   * Resource files in the order of resourceTable's first index: openResourceFile(n) opens
   * resourceFiles[n], and later lookups search resourceTable[n] only. The third table is empty, so
   * while res2 is open no name can be found.
   */
  public static final String[] resourceFiles;
  /**
   * Timestamps of the run loop; after the events previousTimeMs is reused to hold how long the
   * pass took, which sets the sleep.
   */
  long previousTimeMs;
  long currentTimeMs;
  /**
   * Screen states that cancelDialog and confirmDialog return; showDialog sets both before screen
   * 41 opens.
   */
  byte cancelState;
  byte confirmState;
  /**
   * Cleared on every screen change, game-state change and key press. paint fills the whole screen
   * only when all three are clear, and the screens set them once their full-size parts are drawn,
   * so later frames redraw smaller clipped areas.
   */
  boolean backgroundDrawn;
  boolean footerDrawn;
  boolean headerDrawn;
  /**
   * Index of the open resource file, -1 before the first open; findResource, getResourceSize and
   * getResourceOffset all read resourceTable[resourceIndex], so a name resolves only in the file
   * opened last.
   */
  int resourceIndex;
  /**
   * Maps each position on the language screen to its flag, drawn as flag frame 1 +
   * languageOrder[position]; languageNames and pendingLanguage use the position itself.
   */
  int[] languageOrder;
  String[] languageNames;
  Font font;
  MenuView mainMenu;
  SaveStream saveStream;
  MenuView selectedMenu;
  SoundManager sound;
  BitmapFont[] fonts;
  MenuItem[] menuItems;
  Dialog[] dialogs;
  /**
   * One row per font; entry [1] is passed to the bitmap font's drawString and stringWidth.
   */
  byte[][] fontSettings;
  Image footerImage;
  Image headerImage1;
  Image headerImage2;
  Image headerImage3;
  Image headerImage4;
  Image[] hudImages;
  /**
   * Result of layoutText: element 0 holds the number of rows, and row r occupies elements 3r+1 to
   * 3r+3 as start index, end index (exclusive) in currentText, and line flags. It grows by 30
   * whenever ensureRowCapacity finds fewer than three free slots.
   */
  int[] layoutRows;
  /**
   * Result of layoutText: element 0 holds the number of display lines and element k+1 the first
   * row of line k, so layoutLines[1] is 0. Rows flagged 0x10000 share the line of the row before
   * and add no entry.
   */
  int[] layoutLines;
  /**
   * Texts with keys of 100 and above, stored at key - 100 by loadTextTable; getText reads lower
   * keys from the language file on demand.
   */
  String[] textTable;
  /**
   * Set from drawText's result on every frame of the scrolling screens; scrollFirstText and
   * scrollSecondText keep moving a text only while its last paint drew at least one row.
   */
  boolean firstTextVisible;
  boolean secondTextVisible;
  boolean menuDirty;
  /**
   * While true, the three-button tutorial info overlay is drawn over the level, and the next key
   * press in play only clears it.
   */
  boolean tutorialPending;
  /**
   * While true and no overlay is pending, paintGame shows the hint panel for the current tutorial
   * stage; fire or 5 hides it.
   */
  boolean tutorialStep;
  /**
   * While true, the right soft key does not leave the pause screen.
   */
  boolean pauseRequested;
  boolean scrollDownHeld;
  boolean scrollUpHeld;
  /**
   * While true, keyPressed and keyReleased drop their keys, update returns at once and paint shows
   * only the loading screen.
   */
  boolean loading;
  /**
   * Set while the dialog offering the tutorial is open; cancelDialog and confirmDialog consume it.
   */
  boolean levelSelectPending;
  boolean closingWaitActive;
  /**
   * Set when progress passes the last level; the pyramid or level-end handling then starts the
   * closing texts (game state 7), resets currentLevel to 1 and sets levelMode to 1.
   */
  boolean finalLevelReached;
  /**
   * While true, finishing a level advances neither currentLevel nor replayLevel.
   */
  boolean replayMode;
  /**
   * True while replayLevel is played from a group entry of the level menu; scores then go to
   * replayScore and progress to replayLevel.
   */
  boolean groupReplay;
  /**
   * Set when the tutorial is accepted from the dialog; after the last stage play goes straight on
   * with the levels instead of returning to the menu.
   */
  boolean returnToMenuAfterLevel;
  /**
   * Index into fonts and fontSettings; drawString and stringWidth fall back to the system font
   * when it is not below fonts.length, but layoutText always measures with fonts[fontIndex].
   */
  byte fontIndex;
  byte colorIndex;
  byte dialogIndex;
  /**
   * Phase of play inside screen 7: 1 builds the level and the next paint turns it into 2, 2 runs
   * it, 3 is the pause screen, 5 shows the level result, 6 the pyramid and 7 the closing texts; 0
   * draws nothing.
   */
  byte gameState;
  byte languageIndex;
  /**
   * Chooses what follows the intro (1 the language screen, else the menu) and is saved with the
   * language. Entering the language screen from the intro sets it to 0, which hides the back key,
   * and choosing a language sets it to 2.
   */
  byte nextAfterIntro;
  byte savedFontIndex;
  /**
   * Current screen: 44 splash, 0, 2 and 3 the loading steps, 4 intro, 5 language choice, 6 menu, 7
   * play, 9 score tables, 10 help, 11 scrolling text, 14 name entry and 41 the dialog.
   */
  byte screenState;
  /**
   * Language position chosen on the language screen; setScreenState applies it and reloads texts
   * only when the menu is entered from that screen.
   */
  byte pendingLanguage;
  /**
   * 0 during the first run through the levels, 1 after the last level has been passed; in mode 1
   * the level menu lists every group and completed groups add no pyramid stone.
   */
  byte levelMode;
  /**
   * -1 until a choice is made, 0 for the tutorial stages, 1 for the levels. While it is -1,
   * opening the level menu shows the tutorial offer, and only once it is set does the menu get its
   * tutorial entry.
   */
  byte levelType;
  LevelView screen;
  GameLogic game;
  TileSet flagTiles;
  TileSet functionTiles;
  TileSet gemTiles;
  TileSet levelBgTiles;
  TileSet buttonTiles;
  TileSet pillarTiles;
  TileSet torchTiles;
  TileSet triangleTiles;
  TileSet goldTriangleTiles;
  TileSet wallTiles;
  Animator[] animators;
  Creature creature;
  DataInputStream resourceStream;
  /**
   * Set by the constructor so the loader thread and the resource helpers can reach the canvas
   * through getInstance.
   */
  private static GameCanvas instance = null;
  /**
   * Counts down by the update delta and advances the torch frames at zero; since each pass
   * subtracts 6553 and the reset value is 4000, the frames change on every update of the menu and
   * play screens.
   */
  int animTimer;
  int currentLevel;
  int selectedIndex;
  int loadedTextKey;
  /**
   * Delay before the closing texts start scrolling; closingWait is the pause after they have
   * scrolled off. Both count down by the update delta.
   */
  int closingDelay;
  int closingWait;
  /**
   * Flame frames of the left and right torch: the left counts 1 to 6 upward and the right 6 to 1
   * downward, so the two torches are out of step; animFrame2 starts at 7 so its first step gives
   * 6.
   */
  int animFrame1;
  int animFrame2;
  /**
   * Help page 0 to 2, shown as "1/3" to "3/3" and drawn from text keys 20 to 22.
   */
  byte helpPage;
  /**
   * Level being replayed from the level menu; replayScore is the score summed over the replayed
   * group.
   */
  int replayLevel;
  int replayScore;
  /**
   * Clip height of the last drawText call, which updateScroll uses to decide whether the text
   * overflows.
   */
  int clipHeight;
  int textWidthLimit;
  /**
   * Score summed over the current group of five levels; it is queued for name entry and reset when
   * the group completes.
   */
  int levelScore;
  /**
   * Selected position on the language screen, 0 to languageOrder.length - 1.
   */
  int menuSelection;
  /**
   * Vertical text offsets in pixels, negative once scrolled: scrollOffsetY serves the help,
   * scrolling-text, tutorial-hint and first closing text, secondScrollOffsetY the second closing
   * text.
   */
  int scrollOffsetY;
  int secondScrollOffsetY;
  /**
   * Tutorial stage counted from 1; stage s uses stageLayouts[s - 1] and stageHintKeys[s - 1].
   */
  int stageIndex;
  /**
   * 3 x 5 grid saved with the progress; setGameState sets one cell to 16 in the lowest free
   * pyramid slot each time a group is completed in levelMode 0.
   */
  int[][] pyramidGrid;
  /**
   * One row per level, 42 values each, which setGameState copies into a 6 x 7 grid row by row.
   */
  public static final int[][] levelLayouts;
  public static final int[] stageHintKeys;
  /**
   * Tutorial stage grids in the same 42-value format as levelLayouts.
   */
  public static final int[][] stageLayouts;
  Image back;
  Image finishImage;
  Image introImage;
  Image logoImage;
  Image next;
  Image splashImage;
  Image pause;
  Image tutorialImage1;
  Image tutorialImage2;
  Image goldBackground;
  Image hudLevelImage;
  /**
   * Time in the current game state and screen, summed from update deltas and reset to 0 on each
   * state change; screenTime drives the splash and intro timeouts.
   */
  long stateTime;
  long screenTime;
  /**
   * Byte position of resourceStream inside the open resource file; readResource compares it with
   * an entry's offset to skip forward or reopen.
   */
  int resourceOffset;
  /**
   * Scratch shared by layoutText and drawText: in layoutText scrollRow and visibleLine hold
   * character positions, in drawText the first and end row to draw, and lineFlags holds the flags
   * of the row being handled.
   */
  int scrollRow;
  int lineFlags;
  int visibleLine;
  /**
   * Text whose layout is in layoutRows; it is compared by reference, so an equal text held in a
   * different String object is laid out again.
   */
  String currentText;
  StringBuffer helpBuffer;
  /**
   * Message of the dialog screen, filled by showDialog.
   */
  StringBuffer infoBuffer;
  /**
   * Last text getText read for a key below 100; it is returned as is while the same key is asked
   * for, and becomes "null" when the key is missing from the file.
   */
  String cachedString;
  String titleText;
  String languagePath;
  String lineText;
  /**
   * Group scores waiting for name entry, each an int array of score-table index and score; screen
   * 14 moves them into menuItems.
   */
  Vector pendingScores;
  /**
   * Events from the key callbacks and from run itself: 16 repaint, 32 update, 48 key pressed, 64
   * key released, 80 quit. Only run removes elements.
   */
  Vector eventQueue = new Vector(10, 2);
  final GameMIDlet midlet;
  
  static
  {
    resourceFiles = new String[] { "res0.frf", "res1.frf", "res2.frf", "res3.frf", "res4.frf" };
    // each entry: file name, size, offset inside the resource file
    resourceTable = new String[][][] { { { "ojom.png", "620", "0" }, { "logo.png", "565", "620" }, { "intro.png", "6084", "1185" },
      { "finish.png", "4017", "7269" } },
      { { "sfont_0.png", "1199", "0" }, { "sfont_0.fss", "968", "1199" }, { "sfont_0.fff", "214", "2167" },
      { "sfont_0s1.png", "1199", "2381" }, { "menu_title_theme.mid", "15955", "3580" },
      { "ingame_flip.mid", "161", "19535" }, { "ingame_levelclear.mid", "379", "19696" },
      { "ingame_nofunktion.mid", "109", "20075" }, { "ingame_rotate.mid", "153", "20184" },
      { "ingame_timeup.mid", "304", "20337" }, { "back.png", "131", "20641" }, { "next.png", "127", "20772" },
      { "pause.png", "121", "20899" }, { "header_level1_0.png", "527", "21020" },
      { "header_level2_0.png", "645", "21547" }, { "header_level3_0.png", "561", "22192" },
      { "header_level4_0.png", "514", "22753" }, { "footer_level1_0.png", "1084", "23267" },
      { "hud_level1_0.png", "376", "24351" }, { "hud_level1_1.png", "430", "24727" },
      { "hud_level1_2.png", "392", "25157" }, { "torch_flames0.png", "690", "25549" },
      { "torch_flames.fss", "65", "26239" }, { "pillarTiles0.png", "1135", "26304" },
      { "pillarTiles.fss", "30", "27439" }, { "wallTiles0.png", "809", "27469" },
      { "wallTiles.fss", "37", "28278" }, { "menutastenTiles0.png", "1159", "28315" },
      { "menutastenTiles.fss", "37", "29474" }, { "flagTiles0.png", "404", "29511" },
      { "flagTiles.fss", "86", "29915" } }, new String[0][],
      { { "tutorial_0.png", "1586", "0" }, { "tutorial_1.png", "1574", "1586" }, { "gems0.png", "894", "3160" },
      { "gems.fss", "219", "4054" }, { "triangles_red0.png", "931", "4273" },
      { "triangles_red.fss", "387", "5204" }, { "triangles_blue0.png", "933", "5591" },
      { "triangles_green0.png", "938", "6524" }, { "function_triangles0.png", "435", "7462" },
      { "function_triangles.fss", "135", "7897" }, { "levelbgrTiles0.png", "576", "8032" },
      { "levelbgrTiles.fss", "37", "8608" }, { "hud_levelimg.png", "183", "8645" } },
      { { "stage_goldBgr.png", "1690", "0" }, { "triangles_gold0.png", "805", "1690" },
      { "triangles_gold.fss", "65", "2495" } } };
    breakChars = new char[] { ' ', '-', '/' };
    palette = new int[] { 16777214, 6052961, 14540253 };
    // Text keys of the tutorial hints, one per stage. updateGame also uses this length (6) as the
    // number of tutorial stages, so it must match stageLayouts.
    stageHintKeys = new int[] { 14, 15, 16, 17, 18, 19 };
    stageLayouts = new int[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 439, 362, 223, 0, 0, 0,
      0, 439, 362, 223, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 0, 0, 439, 363, 223, 0, 0, 0, 0, 439, 363, 223, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 439, 361, 223, 0, 0, 0, 0, 439,
      361, 223, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 439, 361, 223, 0, 0, 0, 0, 439, 365, 223, 0, 0, 0, 217, 439, 367, 223, 433, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 459, 247, 319, 463, 243, 0, 0, 0,
      247, 318, 463, 0, 0, 0, 0, 247, 315, 463, 0, 0 },
      { 0, 0, 247, 313, 463, 0, 0, 0, 459, 247, 316, 463, 243, 0, 0, 457, 247, 314, 463, 241, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
    // setGameState indexes levelLayouts with any level below this count, so it must not exceed the
    // number of rows there.
    levelCount = 45;
    levelLayouts = new int[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 434, 0, 0, 0, 0, 0, 219, 433, 367, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 439, 0, 0, 0, 0, 363, 218, 433, 370, 329, 0, 0, 305, 347, 457, 243, 313,
      0, 0, 0, 0, 461, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 439, 0, 0, 0, 0, 0, 234, 177, 314, 0, 0, 0, 462, 236, 177, 316, 462, 0,
      313, 459, 242, 305, 330, 203, 185, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 0, 201, 185, 434, 369, 329, 0, 313, 461, 0, 0, 0, 459, 234, 443, 506, 0, 0, 0,
      457, 234, 0, 377, 459, 242, 307, 329, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 369, 347, 457, 0, 0, 0, 457, 247, 317, 458, 241, 0, 0,
      459, 234, 185, 442, 499, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 498, 383, 474, 0, 0, 217, 428, 241, 301, 217, 428, 241, 0, 0, 179, 297, 202, 0, 0, 0, 0, 179,
      297, 202, 0, 0, 217, 429, 241, 301, 217, 429, 241, 0, 0, 242, 299, 218, 0, 0 },
      { 241, 0, 0, 0, 0, 362, 219, 241, 316, 457, 0, 0, 345, 0, 0, 0, 441, 497, 366, 217, 0, 0, 0, 442, 0, 0,
      204, 185, 241, 313, 477, 497, 369, 334, 217, 243, 0, 0, 0, 0, 0, 217 },
      { 0, 0, 0, 343, 0, 0, 0, 0, 0, 241, 317, 457, 0, 0, 345, 457, 246, 0, 462, 241, 305, 0, 0, 241, 0, 201,
      0, 0, 465, 361, 212, 0, 220, 441, 497, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 249, 433, 361, 214, 305, 329, 217, 0, 433, 0, 466, 0, 459, 0, 0, 460, 0, 429, 0,
      436, 0, 369, 329, 201, 171, 185, 433, 377, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 0, 177, 0, 465, 0, 201, 0, 185, 437, 366, 213, 318, 461, 233, 313, 0, 489, 0, 441,
      0, 361, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 217, 441, 501, 377, 473, 489, 245, 0, 462, 241, 0, 0, 457, 246, 0, 457, 0, 0, 0, 457, 0, 313, 477, 497,
      369, 345, 477, 489, 0, 222, 433, 0, 0, 217, 438, 0, 0, 439, 0, 0, 0, 433 },
      { 0, 0, 0, 0, 0, 0, 0, 329, 201, 0, 0, 335, 201, 0, 0, 329, 205, 0, 0, 329, 205, 0, 332, 201, 0, 0, 332,
      201, 329, 201, 179, 310, 329, 201, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 465, 361, 212, 315, 0, 363, 210, 0, 0, 0, 313, 470, 361, 0, 0, 0, 0, 361, 213,
      313, 0, 215, 313, 465, 363, 0, 315, 466, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255, 0, 0, 0, 0, 446, 497, 0, 473, 494, 0, 0, 441, 0, 381, 0, 489, 0,
      177, 317, 457, 249, 433, 365, 201, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 209, 0, 0, 0, 0, 0, 361, 221, 441, 0, 0, 0, 465, 361, 217, 433, 369, 0, 377, 457, 0, 0, 0,
      315, 473, 361, 0, 0, 0, 0, 0, 433, 0, 0, 0, 0, 0, 0, 0 },
      { 457, 249, 434, 363, 217, 434, 363, 0, 242, 0, 0, 0, 473, 0, 0, 243, 313, 466, 361, 219, 0, 0, 187, 0,
      0, 0, 177, 0, 241, 319, 465, 363, 218, 435, 361, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 425, 0, 0, 0, 0, 0, 345, 468, 369, 0, 0, 0, 433, 364, 0, 316, 457, 0, 217, 437, 361, 0, 313,
      461, 241, 0, 305, 349, 465, 373, 329, 0, 0, 0, 217, 0, 241, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 0, 0, 365, 211, 317, 0, 0, 0, 374, 329, 0, 305, 350, 0, 245, 305, 0, 209, 0, 329,
      221, 0, 181, 314, 470, 362, 205, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 434, 373, 0, 0, 0, 349, 458, 457, 241, 0, 465, 0, 217, 433, 201, 177, 315, 478,
      491, 233, 177, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 378, 0, 0, 0, 0, 185, 433, 374, 329, 201, 0, 235, 187, 437, 372, 333, 203, 187, 362, 0, 0,
      377, 0, 0, 314, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 187, 434, 369, 347, 458, 0, 0, 189, 0, 0, 0, 0, 0, 0, 186, 435, 370, 345, 0, 0, 0, 190, 0, 0, 0, 0,
      0, 0, 441, 497, 363, 201, 185, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 363, 209, 0, 0, 0, 0, 0, 314, 465, 433, 371, 333, 203, 177, 319, 457, 433, 373, 334,
      205, 177, 319, 457, 0, 0, 0, 0, 0, 314, 465, 0, 0, 0, 0, 0, 363, 209 },
      { 0, 345, 475, 489, 235, 177, 0, 0, 346, 0, 492, 0, 178, 0, 0, 345, 475, 489, 235, 177, 0, 0, 346, 0,
      492, 0, 178, 0, 0, 345, 475, 494, 235, 177, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 378, 0, 0, 0, 298, 0, 0, 315, 0, 0, 0, 363, 0, 0, 313, 467, 381, 467, 361, 0, 0, 298, 0, 315, 0,
      378, 0, 0, 429, 0, 317, 0, 253, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 0, 362, 217, 443, 497, 362, 0, 0, 0, 222, 445, 502, 0, 0, 179, 314, 473, 506, 497,
      362, 203, 0, 0, 469, 0, 469, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 241, 298, 217, 0, 0, 0, 477, 499, 0, 219, 437, 0, 0, 0, 474, 491, 234, 0, 0, 0, 0, 475, 501, 363,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 219, 433, 362, 0, 0, 245, 307, 349, 0, 0, 315, 459, 241, 0, 0, 0, 0, 0, 0, 502, 361, 222,
      0, 0, 0, 0, 0, 0, 179, 313, 458, 0, 0, 0, 0, 0, 0, 0 },
      { 305, 345, 0, 0, 0, 369, 329, 0, 305, 346, 0, 370, 329, 0, 0, 0, 317, 470, 365, 0, 0, 0, 0, 313, 467,
      361, 0, 0, 0, 305, 350, 0, 374, 329, 0, 307, 345, 0, 0, 0, 369, 331 },
      { 244, 315, 458, 0, 434, 363, 220, 0, 0, 457, 246, 305, 0, 0, 203, 187, 429, 0, 301, 203, 187, 458, 0,
      425, 0, 425, 0, 442, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 309, 346, 467, 370, 349, 0, 0, 313, 0, 498, 0, 329, 0, 0, 0, 0, 246, 0, 0, 0, 0, 0, 0, 217, 0, 0, 0,
      0, 373, 346, 475, 498, 373, 0, 0, 298, 0, 0, 0, 298, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 0, 461, 242, 299, 218, 437, 0, 0, 0, 0, 425, 0, 0, 0, 0, 437, 0, 470, 0, 461, 0,
      0, 433, 361, 209, 314, 457, 0, 0, 0, 0, 214, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 0, 0, 209, 0, 209, 0, 0, 241, 0, 222, 425, 245, 0, 219, 243, 297, 218, 0, 243,
      297, 218, 0, 0, 209, 0, 209, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 297, 0, 0, 0, 0, 217, 439, 380, 463, 241, 0, 0, 218,
      0, 0, 0, 243, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 0, 242, 0, 0, 0, 218, 0, 0, 243, 0, 213, 0, 219, 0, 0, 217, 0, 242, 0, 217, 0, 0,
      345, 457, 243, 305, 345, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 0, 465, 378, 467, 378, 465, 0, 0, 0, 297, 212, 297, 0, 0, 0, 0, 425, 249, 425, 0,
      0, 0, 0, 465, 379, 465, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 345, 473, 0, 0, 313, 457, 242, 218, 0, 0, 242, 313, 0, 241, 241, 0, 457, 241, 0, 0, 185, 497, 369, 330,
      0, 0, 241, 314, 0, 0, 0, 218, 433, 369, 0, 0, 345, 458, 241, 0, 0, 0 },
      { 0, 433, 377, 457, 249, 433, 0, 0, 0, 377, 465, 377, 0, 0, 0, 0, 0, 209, 0, 0, 0, 0, 0, 0, 249, 0, 0, 0,
      0, 0, 465, 377, 465, 0, 0, 0, 313, 465, 361, 209, 313, 0 },
      { 0, 0, 241, 313, 473, 0, 0, 0, 0, 241, 0, 218, 0, 0, 377, 457, 249, 425, 249, 433, 377, 249, 433, 0,
      465, 0, 457, 249, 0, 178, 0, 210, 0, 202, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 314, 0, 0, 0, 0, 0, 362, 441, 489, 0, 0, 0, 441, 489, 0, 233, 186, 0, 234, 185, 0, 0, 0, 441, 492, 233,
      0, 0, 0, 0, 441, 492, 233, 0, 0, 0, 201, 186, 0, 234, 177, 0 },
      { 0, 361, 201, 185, 441, 489, 241, 0, 0, 0, 0, 313, 0, 0, 243, 306, 345, 465, 361, 217, 433, 0, 0, 0, 0,
      233, 0, 0, 0, 313, 473, 489, 241, 305, 345, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 177, 313, 473, 0, 0, 0, 0, 0, 305, 0, 0, 0, 0, 0, 0, 433, 0, 0, 0, 0, 0, 0, 457, 0, 0, 0, 0, 0,
      0, 201, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 457, 241, 313, 457, 241, 298, 217, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 313, 457, 249, 433, 378, 457, 241, 0, 329, 217, 0, 0, 329, 0, 433, 361, 217, 433,
      369, 345, 457, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 0, 0, 0, 0, 0, 0, 0, 0, 457, 250, 433, 0, 0, 0, 0, 0, 249, 0, 0, 0, 0, 0, 0, 209, 0, 0, 0, 0, 0,
      361, 210, 313, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 434, 361, 217, 434, 361, 217, 434, 433, 0, 222, 435, 366, 0, 433, 458, 0, 0, 433, 0, 0, 434, 457, 244,
      0, 458, 0, 188, 433, 457, 0, 0, 459, 0, 0, 433, 458, 0, 0, 0, 0, 0, 434 } };
  }
  
  GameCanvas(GameMIDlet midlet)
  {
    // One name-entry dialog; dialogIndex stays 0 throughout.
    dialogs = new Dialog[1];
    dialogIndex = 0;
    sound = new SoundManager((byte)3, (byte)8);
    // The canvas starts on the splash screen, which update leaves after its timeout.
    screenState = 44;
    screenTime = 0L;
    gameState = 0;
    stateTime = 0L;
    loading = true;
    textTable = new String[0];
    loadedTextKey = -1;
    flagTiles = null;
    languageIndex = 0;
    pendingLanguage = 0;
    nextAfterIntro = 1;
    menuDirty = true;
    helpPage = 0;
    pendingScores = null;
    fonts = new BitmapFont[1];
    fontSettings = new byte[][] { { 4, 0 }, { 4, 0 } };
    fontIndex = 0;
    colorIndex = 0;
    font = Font.getDefaultFont();
    back = null;
    next = null;
    pause = null;
    introImage = null;
    logoImage = null;
    splashImage = null;
    finishImage = null;
    tutorialImage1 = null;
    tutorialImage2 = null;
    game = null;
    screen = null;
    pauseRequested = false;
    replayMode = false;
    animTimer = 0;
    closingDelay = 0;
    closingWait = 0;
    // Progress defaults used when no save exists: level 1, tutorial stage 1, no replay.
    currentLevel = 1;
    replayLevel = -1;
    stageIndex = 1;
    pyramidGrid = new int[][] { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } };
    gemTiles = null;
    triangleTiles = null;
    functionTiles = null;
    torchTiles = null;
    buttonTiles = null;
    goldTriangleTiles = null;
    hudLevelImage = null;
    goldBackground = null;
    infoBuffer = null;
    helpBuffer = new StringBuffer();
    tutorialPending = false;
    tutorialStep = false;
    closingWaitActive = false;
    levelMode = 0;
    levelType = -1;
    levelSelectPending = false;
    returnToMenuAfterLevel = false;
    headerImage1 = null;
    headerImage2 = null;
    headerImage3 = null;
    headerImage4 = null;
    footerImage = null;
    hudImages = null;
    pillarTiles = null;
    wallTiles = null;
    levelBgTiles = null;
    groupReplay = false;
    creature = null;
    animators = null;
    animFrame1 = 0;
    animFrame2 = 7;
    resourceIndex = -1;
    resourceStream = null;
    resourceOffset = 0;
    // Room for 40 rows of three values after the count, and 40 line starts; both grow as
    // layoutText needs.
    layoutRows = new int[122];
    layoutLines = new int[40];
    savedFontIndex = -1;
    lineFlags = 0;
    scrollRow = 0;
    visibleLine = 0;
    firstTextVisible = false;
    secondTextVisible = false;
    backgroundDrawn = false;
    headerDrawn = false;
    footerDrawn = false;
    finalLevelReached = false;
    confirmState = 0;
    cancelState = 0;
    languageOrder = new int[] { 0, 1, 2, 5, 3, 4, 7, 8, 6, 9 };
    languageNames = new String[] { "ENGLISH", "DEUTSCH", "FRAN\u00c7AIS", "ITALIANO", "ESPA\u00d1OL", "PORTUGUESE", "NEDERLANDS",
      "CESK\u00dd", "POLSKI", "T\u00dcRK\u00c7E" };
    instance = this;
    this.midlet = midlet;
    // Only the splash comes from file 0 here; a failure leaves splashImage null and the splash
    // screen stays plain. loading is true while the constructor reads.
    try
    {
      openResourceFile(0);
      splashImage = loadImage("/pix/ojom.png");
    }
    catch (Exception localException) {}
    menuDirty = true;
    loading = false;
  }
  
  private void initGame()
  {
    // Runs on entering screen 3, which happens only after the loader thread has finished, because
    // update does not move on while loading is true.
    loading = true;
    // The saved language is read first so loadLanguage opens the right text file; menuItems is
    // still null here, so loadLanguage skips relabeling.
    loadLanguageSettings();
    loadLanguage();
    pendingScores = new Vector();
    // Nine score tables, one per group of five levels, covering the 45 levels and matching the
    // nine pyramid slots.
    menuItems = new MenuItem[9];
    for (int index = 0; index < menuItems.length; index++)
    {
      menuItems[index] = new MenuItem(this, 3, 8, (byte)-1);
      menuItems[index].setBounds(5, 62, 118, 67);
      // Table i covers levels 5i+1 to 5i+5; for i = 2 the title is text 161 followed by "11 - 15".
      int lastLevel = (index + 1) * 5;
      int firstLevel = lastLevel - 4;
      menuItems[index].title = getText(161) + " " + firstLevel + " - " + lastLevel;
      
      int[] values = new int[3];
      
      values[0] = -1;
      values[1] = 0;
      values[2] = 0;
      
      menuItems[index].setValues(values);
      menuItems[index].reset();
    }
    titleText = getText(170);
    // loadGame must run after menuItems exist, since it reads one part into each table.
    saveStream = new SaveStream("MAYA");
    loadGame();
    
    // The name-entry dialog starts with the last name entered (titleText), which screen 14 stores
    // back after each entry.
    dialogs[0] = new Dialog(this);
    dialogs[0].setup(8, 59, (byte)1, ".");
    dialogs[0].setMode((byte)1);
    dialogs[0].text = titleText;
    
    dialogs[0].refresh();
    loading = false;
  }
  
  // loads the resources of the given stage and all later ones on a background thread
  private void startLoader(final int type)
  {
    // Set before the thread starts so no key or update reaches a half-loaded game; the thread
    // clears it at the end even when a load throws.
    loading = true;
    new Thread()
    {
      public final void run()
      {
        try
        {
          switch (type)
          {
          // The cases have no break, so loading starts at the given type's file and runs through
          // every later case; 2 and 100 load all five files. Within each case the names are read
          // in the order of their offsets in resourceTable, so readResource only skips forward and
          // never reopens the file.
          case 2: 
          case 100: 
            openResourceFile(1);
            // Font errors are printed and loading goes on; an exception from openResourceFile or
            // loadTileSet elsewhere jumps to the end and skips every remaining resource.
            try
            {
              for (int count = 0; count < 1; count++)
              {
                fonts[0] = new BitmapFont((byte)0);
                fonts[0].load("/font/sfont_0.png", "/font/sfont_0.fss", "/font/sfont_0.fff", GameCanvas.getInstance());
              }
              fonts[0].addImage(loadImage("/font/sfont_0s1.png"));
            }
            catch (Exception localException)
            {
              localException.printStackTrace();
            }
            sound.load((byte)0, "/sfx/menu_title_theme.mid", "audio/midi", (byte)2, GameCanvas.getInstance());
            
            sound.load((byte)2, "/sfx/ingame_flip.mid", "audio/midi", (byte)1, GameCanvas.getInstance());
            
            sound.load((byte)3, "/sfx/ingame_levelclear.mid", "audio/midi", (byte)1, GameCanvas.getInstance());
            
            sound.load((byte)4, "/sfx/ingame_nofunktion.mid", "audio/midi", (byte)1, GameCanvas.getInstance());
            
            sound.load((byte)1, "/sfx/ingame_rotate.mid", "audio/midi", (byte)1, GameCanvas.getInstance());
            
            sound.load((byte)5, "/sfx/ingame_timeup.mid", "audio/midi", (byte)1, GameCanvas.getInstance());
            
            back = loadImage("/icons/back.png");
            next = loadImage("/icons/next.png");
            pause = loadImage("/icons/pause.png");
            
            headerImage1 = loadImage("/pix/header_level1_0.png");
            headerImage2 = loadImage("/pix/header_level2_0.png");
            headerImage3 = loadImage("/pix/header_level3_0.png");
            headerImage4 = loadImage("/pix/header_level4_0.png");
            
            footerImage = loadImage("/pix/footer_level1_0.png");
            
            // Left cap, center and right cap of the HUD, which drawHud draws together.
            hudImages = new Image[3];
            for (int index = 0; index < 3; index++) {
              hudImages[index] = loadImage("/pix/hud_level1_" + index + ".png");
            }
            torchTiles = loadTileSet("/fss/torch_flames0.png", "/fss/torch_flames.fss");
            
            pillarTiles = loadTileSet("/fss/pillarTiles0.png", "/fss/pillarTiles.fss");
            
            wallTiles = loadTileSet("/fss/wallTiles0.png", "/fss/wallTiles.fss");
            
            buttonTiles = loadTileSet("/fss/menutastenTiles0.png", "/fss/menutastenTiles.fss");
            
            flagTiles = loadTileSet("/fss/flagTiles0.png", "/fss/flagTiles.fss");
          
          // Reopens file 0, read by the constructor for the splash, and reads it from the start.
          case 3: 
            openResourceFile(0);
            
            splashImage = loadImage("/pix/ojom.png");
            
            introImage = loadImage("/pix/intro.png");
            
            finishImage = loadImage("/pix/finish.png");
          
          case 4: 
            // Nothing is read from file 2; the fall-through goes on to file 3.
            openResourceFile(2);
          
          case 5: 
            openResourceFile(3);
            
            tutorialImage1 = loadImage("/pix/tutorial_0.png");
            
            tutorialImage2 = loadImage("/pix/tutorial_1.png");
            
            gemTiles = loadTileSet("/fss/gems0.png", "/fss/gems.fss");
            
            triangleTiles = loadTileSet("/fss/triangles_red0.png", "/fss/triangles_red.fss");
            if (triangleTiles != null)
            {
              // Blue and green triangles are added as further images of the red set and share its
              // tile data.
              triangleTiles.addImage(loadImage("/fss/triangles_blue0.png"));
              triangleTiles.addImage(loadImage("/fss/triangles_green0.png"));
            }
            functionTiles = loadTileSet("/fss/function_triangles0.png", "/fss/function_triangles.fss");
            
            levelBgTiles = loadTileSet("/fss/levelbgrTiles0.png", "/fss/levelbgrTiles.fss");
            
            hudLevelImage = loadImage("/pix/hud_levelimg.png");
          
          case 6: 
            openResourceFile(4);
            
            goldBackground = loadImage("/pix/stage_goldBgr.png");
            
            goldTriangleTiles = loadTileSet("/fss/triangles_gold0.png", "/fss/triangles_gold.fss");
            break;
          default: 
            break;
          }
        }
        catch (Exception localException) {}
        // Runs after any exception too, so the loading screen always ends.
        GameCanvas.this.loading = false;
      }
    }.start();
  }
  
  private void loadLanguage()
  {
    // Cleared so the next getText below 100 reads the new language file instead of returning the
    // old language's cached text.
    loadedTextKey = -1;
    try
    {
      // Indexed by languageIndex, which is the chosen position on the language screen, so paths[i]
      // belongs with languageNames[i].
      String[] paths = { "lng/en", "lng/de", "lng/fr", "lng/it", "lng/es", "lng/pt", "lng/nl", "lng/cz", "lng/pl", "lng/tr" };
      
      StringBuffer buffer = new StringBuffer();
      buffer.append("/");
      buffer.append(paths[languageIndex]);
      languagePath = buffer.toString();
      loadTextTable(languagePath);
      // menuItems is null during the first load from initGame; later loads relabel the score
      // tables and reset titleText to text 170 in the new language.
      if (menuItems != null)
      {
        for (int index = 0; index < menuItems.length; index++)
        {
          buffer.delete(0, buffer.length());
          int lastLevel = (index + 1) * 5;
          int firstLevel = lastLevel - 4;
          buffer.append(getText(161));
          buffer.append(" ");
          buffer.append(firstLevel);
          buffer.append(" - ");
          buffer.append(lastLevel);
          
          menuItems[index].title = buffer.toString();
        }
        titleText = getText(170);
      }
    }
    catch (Exception localException) {}
  }
  
  private void loadLanguageSettings()
  {
    try
    {
      SaveStream store = new SaveStream("LANG_MAYA");
      // Record layout: version byte 1, language index, nextAfterIntro; an empty record or another
      // version keeps the defaults.
      if (store.open() > 0)
      {
        if (1 != store.readByte()) {
          return;
        }
        languageIndex = store.readByte();
        pendingLanguage = languageIndex;
        nextAfterIntro = store.readByte();
      }
      store.close();
    }
    catch (Exception localException) {}
  }
  
  private void saveLanguageSettings()
  {
    try
    {
      SaveStream store = new SaveStream("LANG_MAYA");
      // Writes the record loadLanguageSettings reads, in the same order.
      store.beginWrite();
      store.writeByte((byte)1);
      
      store.writeByte(languageIndex);
      store.writeByte(nextAfterIntro);
      store.close();
    }
    catch (Exception localException) {}
  }
  
  private void buildMenu()
  {
    // Rebuilt from scratch from currentLevel, levelMode, levelType and the sound mode, which is
    // why menuDirty is set whenever one of these changes.
    mainMenu = new MenuView(this);
    MenuEntry rootEntry = mainMenu.root;
    rootEntry.text = getText(100);
    rootEntry.addItem(20, 1, getText(128));
    MenuEntry playEntry = rootEntry.getItem(20);
    playEntry.addItem(22, 1, getText(136));
    MenuEntry levelEntry = playEntry.getItem(22);
    // Entry 7 continues at currentLevel; the group entries below get id 7 + the group's first
    // level, which handleKeyPressed turns back into replayLevel.
    levelEntry.addItem(7, 7, getText(160) + " " + currentLevel);
    
    // Group entries list the groups already reached. For currentLevel 12, groups is 2 and
    // remainder 2, so "1 - 5" (id 8) and "6 - 10" (id 13) are added, and the loop stops when
    // groupStart reaches 10.
    int groups = currentLevel / 6;
    int remainder = currentLevel % 5;
    if ((groups > 0) || (levelMode == 1))
    {
      int groupStart = 0;
      boolean done = false;
      StringBuffer buffer = new StringBuffer();
      while (!done)
      {
        int lastLevel = groupStart + 5;
        int firstLevel = lastLevel - 4;
        buffer.delete(0, buffer.length());
        buffer.append(getText(160));
        buffer.append(" ");
        buffer.append(firstLevel);
        buffer.append(" - ");
        buffer.append(lastLevel);
        
        levelEntry.addItem(7 + firstLevel, 7, buffer.toString());
        // In levelMode 1 the loop stops once groupStart reaches levelCount - 1; with 45 levels it
        // adds nine groups, the last being "41 - 45".
        if (levelMode == 1)
        {
          groupStart += 5;
          if (groupStart >= levelCount - 1) {
            done = true;
          }
        }
        else
        {
          groupStart += 5;
          if (groupStart >= currentLevel - remainder) {
            done = true;
          }
        }
      }
    }
    playEntry.addItem(23, 23, getText(138));
    // The tutorial entry appears only after a level type has been chosen.
    if (levelType != -1) {
      playEntry.addItem(43, 43, getText(135));
    }
    rootEntry.addItem(8, 1, getText(102));
    rootEntry.addItem(9, 9, getText(103));
    rootEntry.addItem(10, 10, getText(104));
    rootEntry.addItem(11, 11, getText(105));
    rootEntry.addItem(12, 1, getText(106));
    // The menu opens with the play entry selected.
    mainMenu.selected = rootEntry.getItem(20);
    
    MenuEntry optionsEntry = rootEntry.getItem(8);
    
    // The entry text shows the sound mode: 0, 1 and 3 use texts 107, 108 and 109; mode 2 never
    // arises because handleKeyPressed skips it.
    if (sound.mode == 0) {
      optionsEntry.addItem(13, 13, getText(107));
    }
    if (sound.mode == 1) {
      optionsEntry.addItem(13, 13, getText(108));
    }
    if (sound.mode == 3) {
      optionsEntry.addItem(13, 13, getText(109));
    }
    optionsEntry.addItem(5, 5, getText(125));
    
    MenuEntry exitEntry = rootEntry.getItem(12);
    // Exit asks for confirmation: 15 queues the quit event, 16 has no action.
    exitEntry.addItem(15, 15, getText(110));
    exitEntry.addItem(16, -1, getText(111));
  }
  
  private void setGameState(byte state)
  {
    // Each game-state change forces a full repaint by clearing the drawn flags and giving the wall
    // and pillar tiles the full-screen clip. Unlike setScreenState it does not check those tile
    // sets for null, so it needs them loaded.
    backgroundDrawn = false;
    headerDrawn = false;
    footerDrawn = false;
    pillarTiles.setClip(0, 0, 128, 160);
    wallTiles.setClip(0, 0, 128, 160);
    switch (state)
    {
    case 1: 
      {
        game = null;
        screen = null;
        int[][] grid = null;
        
        // The old level objects are dropped before the collection so their memory can serve the
        // new ones.
        System.gc();
        // GameLogic is built on the new LevelView; game.init then receives the canvas and the
        // grid.
        screen = new LevelView();
        screen.init(this);
        game = new GameLogic(screen);
        int[] layout = null;
        
        tutorialStep = false;
        // Tutorial stages take their grid from stageLayouts and levels from levelLayouts. A level
        // index outside 0 to 44 leaves the grid null for game.init.
        if (levelType == 0)
        {
          screen.setOptions(false, true);
          
          layout = stageLayouts[stageIndex - 1];
          tutorialStep = true;
          if (stageIndex == 1) {
            tutorialPending = true;
          }
        }
        else
        {
          // Replays play replayLevel, otherwise currentLevel; both count from 1.
          int levelIndex = (groupReplay ? replayLevel : currentLevel) - 1;
          if ((levelIndex >= 0) && (levelIndex < levelCount)) {
            layout = levelLayouts[levelIndex];
          }
          screen.setLevelName(Integer.toString(levelIndex + 1));
          if ((levelIndex + 1 == 1) && (levelMode == 0)) {
            tutorialPending = true;
          }
        }
        if (layout != null)
        {
          // 6 rows of 7 taken from the 42 values; row 2, for example, comes from values 14 to 20.
          grid = new int[6][7];
          for (int row = 0; row < grid.length; row++) {
            System.arraycopy(layout, row * grid[0].length, grid[row], 0, grid[0].length);
          }
        }
        game.init(this, grid);
        if (levelType == 0) {
          game.startTutorial();
        } else {
          game.start();
        }
        break;
      }
    case 5: 
      // Level clear: every sound stops before the clear tune, the game finishes and shows its
      // result, with true passed for tutorial stages.
      stopSound((byte)-1);
      playSound((byte)3);
      game.finish();
      if (levelType == 0) {
        game.showResult(true);
      } else {
        game.showResult(false);
      }
      break;
    case 6: 
      {
        stopSound((byte)-1);
        menuDirty = true;
        game = null;
        screen = null;
        // pyramidGrid is changed in place and handed to the pyramid screen, from which
        // handleKeyPressed reads it back with getGrid.
        int[][] grid = pyramidGrid;
        // The mask marks pyramid slots in the 3 x 5 pyramidGrid: 1, 3 and 5 stones from top to
        // bottom, centered.
        int[][] pyramid = { { 0, 0, 1, 0, 0 }, { 0, 1, 1, 1, 0 }, { 1, 1, 1, 1, 1 } };
        
        // place one stone in the lowest free pyramid slot
        boolean placed = false;
        // Scans each row from left to right. With every slot filled nothing changes, and the grid
        // (pyramidGrid) is modified in place.
        for (int row = grid.length - 1; row >= 0 && !placed; row--)
        {
          for (int column = 0; column < grid[0].length; column++) {
            // On an empty grid the first stone goes to row 2, column 0; after five stones the
            // bottom row is full and the sixth lands in row 1, column 1. The 1 + 3 + 5 = 9 slots
            // match the nine groups of levels.
            if ((pyramid[row][column] == 1) && (grid[row][column] == 0))
            {
              grid[row][column] = 16;
              placed = true;
              break;
            }
          }
        }
        // The pyramid screen is a LevelScreen held in the game field, so the play screen's update
        // and paint code drives it as well.
        game = new LevelScreen(null);
        game.init(this, grid);
        break;
      }
    case 7: 
      closingWaitActive = false;
      // Start offsets of the two closing texts. closingDelay 131072 lasts 21 updates of 6553 before
      // they start scrolling.
      scrollOffsetY = 80;
      secondScrollOffsetY = 160;
      closingDelay = 131072;
      break;
    default: 
      break;
    }
    // Set after the entry work, so the code above still sees the previous state; stateTime
    // restarts.
    gameState = state;
    stateTime = 0L;
    System.gc();
  }
  
  private void setScreenState(byte state)
  {
    // Kept so the entry work can depend on the screen being left.
    byte previousState = screenState;
    screenState = state;
    backgroundDrawn = false;
    headerDrawn = false;
    footerDrawn = false;
    // Tile sets may still be null before loading ends, hence the checks.
    if (functionTiles != null) {
      functionTiles.setClip(0, 0, 128, 160);
    }
    if (pillarTiles != null) {
      pillarTiles.setClip(0, 0, 128, 160);
    }
    if (wallTiles != null) {
      wallTiles.setClip(0, 0, 128, 160);
    }
    switch (state)
    {
    case 2: 
      // Type 100 runs the loader through every resource file.
      startLoader(100);
      break;
    case 3: 
      initGame();
      break;
    case 5: 
      // Reached from the intro, the language screen hides its back key; from the menu it shows it.
      if (previousState == 4) {
        nextAfterIntro = 0;
      } else {
        nextAfterIntro = 1;
      }
      break;
    case 6: 
      // A language change takes effect only when the menu is entered from the language screen, and
      // the setting is saved even when unchanged.
      if (previousState == 5)
      {
        if (pendingLanguage != languageIndex)
        {
          languageIndex = pendingLanguage;
          loadLanguage();
        }
        saveLanguageSettings();
      }
      if (menuDirty)
      {
        menuDirty = false;
        buildMenu();
      }
      if (selectedMenu != null) {
        mainMenu.copyFrom(selectedMenu);
      }
      // The title tune restarts only when arriving from play, the intro, the dialog, the language
      // screen or the score tables, and only when it is not already playing.
      if (((previousState == 7) || (previousState == 4) || (previousState == 41) || (previousState == 5) || (previousState == 9)) && 
        (!sound.isPlaying((byte)0)))
      {
        stopSound((byte)-1);
        playSound((byte)0);
      }
      break;
    case 7: 
    case 43: 
      // Progress is saved before each level starts; state 43 takes the same path.
      saveGame();
      scrollOffsetY = 0;
      pauseRequested = false;
      replayMode = false;
      stopSound((byte)-1);
      setGameState((byte)1);
      break;
    case 9: 
      if (!sound.isPlaying((byte)0))
      {
        stopSound((byte)-1);
        playSound((byte)0);
      }
      break;
    case 10: 
      // Title of the help screen, such as text 104 followed by " 1/3" on the first page.
      helpBuffer = new StringBuffer();
      helpBuffer.append(getText(104));
      
      helpBuffer.append(" ");
      helpBuffer.append(helpPage + 1);
      helpBuffer.append("/3");
      
      scrollOffsetY = 0;
      break;
    case 11: 
      // Starts the text just below the 99-pixel text area so it scrolls in from the bottom.
      scrollOffsetY = 99;
      break;
    case 23: 
      // New game: progress, pyramid and pending scores are reset and saved, then the menu is shown
      // by setting screenState directly, so the entry work of screen 6 is skipped; the menu is
      // rebuilt and the title tune started here instead.
      currentLevel = 1;
      stageIndex = 1;
      levelType = -1;
      tutorialStep = false;
      levelSelectPending = false;
      returnToMenuAfterLevel = false;
      
      pyramidGrid = new int[][] { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } };
      
      levelMode = 0;
      
      buildMenu();
      
      levelScore = 0;
      replayScore = 0;
      
      pendingScores.removeAllElements();
      
      tutorialPending = false;
      saveGame();
      
      screenState = 6;
      if (!sound.isPlaying((byte)0))
      {
        stopSound((byte)-1);
        playSound((byte)0);
      }
      break;
    default: 
      break;
    }
    screenTime = 0L;
    System.gc();
  }
  
  private void ensureRowCapacity()
  {
    // Checked before each row write of three values. With the initial 122 elements and a write
    // index of 120, 122 < 123, so the array grows to 152 and keeps its contents.
    if (layoutRows.length < layoutRows[0] + 3)
    {
      int[] oldRows = new int[layoutRows.length];
      System.arraycopy(layoutRows, 0, oldRows, 0, layoutRows.length);
      layoutRows = new int[layoutRows.length + 30];
      System.arraycopy(oldRows, 0, layoutRows, 0, oldRows.length);
      System.gc();
    }
  }
  
  private void ensureLineCapacity()
  {
    // Same growth rule as ensureRowCapacity, for the line starts, which layoutText writes one
    // value at a time.
    if (layoutLines.length < layoutLines[0] + 3)
    {
      int[] oldLines = new int[layoutLines.length];
      System.arraycopy(layoutLines, 0, oldLines, 0, layoutLines.length);
      layoutLines = new int[layoutLines.length + 30];
      System.arraycopy(oldLines, 0, layoutLines, 0, oldLines.length);
      System.gc();
    }
  }
  
  private void closeResourceStream()
  {
    try
    {
      // Close errors are ignored; the field is cleared in any case so the next read opens a fresh
      // stream.
      if (resourceStream != null) {
        resourceStream.close();
      }
    }
    catch (Exception localException) {}
    resourceStream = null;
  }
  
  public final TileSet loadTileSet(String imagePath, String dataPath)
    throws Exception
  {
    // Both names must be in the open resource file; the image is read before the tile data,
    // matching their order in resourceTable.
    return new TileSet(loadImage(imagePath), readResource(dataPath), false);
  }
  
  public final Image loadImage(String path)
  {
    try
    {
      // Any failure, including a name missing from the open file, gives null instead of an
      // exception.
      return Image.createImage(readResource(path), 0, getResourceSize(path));
    }
    catch (Exception localException) {}
    return null;
  }
  
  private static String removeChar(String text, char removed)
  {
    // Removes every occurrence; after each removal the search resumes at the same position, where
    // the next character has moved, so "HY_PHEN" becomes "HYPHEN".
    int from = 0;
    int position;
    while ((position = text.indexOf(removed, from)) >= 0)
    {
      text = text.substring(0, position) + text.substring(position + 1);
      from = position;
    }
    return text;
  }
  
  private boolean drawText(Graphics graphics, String text, int offsetY, int anchor, boolean framed, boolean scrollBar)
  {
    boolean drawn = false;
    
    // Kept for updateScroll. The text is laid out again only when a different String object is
    // passed.
    clipHeight = graphics.getClipHeight();
    if (currentText != text) {
      layoutText(graphics, text, scrollBar);
    }
    lineFlags = 0;
    scrollRow = 0;
    visibleLine = 0;
    // Lines are 11 pixels high; when all lines fit in the clip (lines x 11 at most the clip
    // height) no scroll bar is drawn and the full width is used.
    if (11 * layoutLines[0] <= clipHeight) {
      scrollBar = false;
    }
    int left = graphics.getClipX() + 1;
    int right = graphics.getClipX() + 1 + graphics.getClipWidth() - 1 - (scrollBar ? 8 : 0);
    int width = graphics.getClipWidth() - (scrollBar ? 8 : 0);
    int start = graphics.getClipX() + 1;
    // The width is rounded up to even so the center is a whole pixel; a 118-pixel clip centers
    // text at clipX + 1 + 59.
    if ((width & 0x1) == 1) {
      width++;
    }
    int center = start + (width >> 1);
    int lineAnchor = anchor;
    int defaultX = left;
    // The Graphics anchor bits choose the default x: RIGHT (8) the right edge, HCENTER (1) the
    // center, otherwise the left edge; TOP (16) is added to the anchor.
    if ((anchor & 8) == 8) {
      defaultX = right;
    } else if ((anchor & 0x1) == 1) {
      defaultX = center;
    }
    int x = defaultX;
    int y = offsetY + graphics.getClipY();
    int defaultAnchor = anchor | 0x10;
    int color = graphics.getColor();
    // Framed text gets a box filled with palette[0] and outlined with palette[1].
    if (framed)
    {
      graphics.setColor(palette[0]);
      graphics.fillRect(graphics.getClipX() + 1, graphics.getClipY(), graphics.getClipWidth() - 1, graphics.getClipHeight());
      
      graphics.setColor(palette[1]);
      graphics.drawRect(graphics.getClipX() + 1, graphics.getClipY(), graphics.getClipWidth() - 1, graphics.getClipHeight());
      
      graphics.setColor(color);
    }
    if (scrollBar)
    {
      // Thumb size and position scale the clip to the full text height: for a 99-pixel clip and 20
      // lines (220 pixels) the thumb is 99 * 99 / 220 = 44 pixels, and at offset -110 it starts
      // 110 * 99 / 220 = 49 pixels down.
      int thumbHeight = graphics.getClipHeight() * graphics.getClipHeight() / (11 * layoutLines[0]);
      int thumbY = -offsetY * graphics.getClipHeight() / (layoutLines[0] * 11);
      
      graphics.setColor(16777214);
      graphics.fillRect(graphics.getClipX() + 1 + graphics.getClipWidth() - 1 - 5, graphics.getClipY() + thumbY, 4, Math.max(3, thumbHeight + 1));
      
      graphics.setColor(0);
      graphics.drawRect(graphics.getClipX() + 1 + graphics.getClipWidth() - 1 - 5, graphics.getClipY(), 4, graphics.getClipHeight() - 1);
    }
    lineFlags = 0;
    // Returns false once the text has scrolled fully above the clip; with 10 lines that is any
    // offset of -110 or less. The scrolling screens rely on this to stop or restart.
    if (-(layoutLines[0] * 11) > offsetY - 1) {
      return false;
    }
    scrollRow = Math.abs(offsetY / 11);
    if (offsetY > 0) {
      scrollRow = 0;
    }
    if (scrollRow > 0) {
      y += 11 * (scrollRow - 1);
    }
    // The end line lies clip height / 11 + 1 lines further; it becomes the first row of that line,
    // or the row count when the text ends earlier.
    visibleLine = scrollRow + graphics.getClipHeight() / 11 + 1;
    if ((visibleLine <= layoutLines[0]) && (visibleLine + 1 <= layoutLines[0])) {
      visibleLine = layoutLines[visibleLine + 1];
    } else {
      visibleLine = layoutRows[0];
    }
    scrollRow = layoutLines[scrollRow + 1];
    for (int row = scrollRow; row < visibleLine; row++)
    {
      savedFontIndex = -1;
      byte savedColor = -1;
      
      // Row flags: 0x10000 keeps the previous y, the low nibble fills the row with a palette
      // color, 0xF0 sets the color index and 0xF00 the font (value minus one) for this row only,
      // 0xF000 the alignment, 0x200000 appends a hyphen, 0x400000 indents by 9 pixels, and the top
      // byte picks an inline icon.
      lineFlags = layoutRows[row * 3 + 3];
      if ((lineFlags & 0x10000) == 0) {
        y += 11;
      }
      if (lineFlags > 0)
      {
        if ((lineFlags & 0xF) > 0)
        {
          graphics.setColor(palette[lineFlags & 0xF]);
          graphics.fillRect(graphics.getClipX() + 1, y, graphics.getClipWidth() - 1 - (scrollBar ? 8 : 0), 11);
        }
        if ((lineFlags & 0xF0) > 0)
        {
          savedColor = colorIndex;
          colorIndex = (byte)((lineFlags & 0xF0) >> 4);
        }
        if ((lineFlags & 0xF00) > 0)
        {
          savedFontIndex = fontIndex;
          fontIndex = (byte)(((lineFlags & 0xF00) >> 8) - 1);
        }
        // Alignment 1 is left (TOP|LEFT), 2 centered (TOP|HCENTER), 3 right (TOP|RIGHT); 0 falls
        // through to left only when the default anchor has the LEFT bit, otherwise it keeps the
        // previous row's position.
        switch ((lineFlags & 0xF000) >> 12)
        {
        case 0: 
          if ((defaultAnchor & 0x4) != 4) {
            break;
          }
        case 1: 
          x = left;
          lineAnchor = 20;
          if ((lineFlags & 0x400000) == 4194304) {
            x += 9;
          }
          break;
        case 2: 
          x = center;
          lineAnchor = 17;
          break;
        case 3: 
          x = right;
          lineAnchor = 24;
          break;
        default: 
          break;
        }
        // The inline icon is drawn first and pushes the row's text down by its height.
        if ((lineFlags & ~0xFFFFFF) > 0) {
          y += drawInlineIcon(graphics, (lineFlags & ~0xFFFFFF) >> 24, x, y);
        }
      }
      else if (lineFlags == 0)
      {
        // Rows without flags go back to the default position and anchor.
        lineAnchor = defaultAnchor;
        x = defaultX;
      }
      // Rows more than one line above the clip or below it are not drawn, but y still advances so
      // later rows stay in place.
      if ((y >= graphics.getClipY() - 11) && (y <= graphics.getClipY() + graphics.getClipHeight()))
      {
        // Underscores are the hyphenation marks of layoutText and are never drawn.
        lineText = removeChar(currentText.substring(layoutRows[row * 3 + 1], layoutRows[row * 3 + 2]), '_');
        if ((lineFlags & 0x200000) == 2097152) {
          lineText = lineText + '-';
        }
        drawString(graphics, lineText, x, y, lineAnchor);
        
        drawn = true;
      }
      // This row's font and color overrides are undone before the next row.
      if (savedFontIndex > -1) {
        fontIndex = savedFontIndex;
      }
      if (savedColor > -1) {
        colorIndex = savedColor;
      }
    }
    graphics.setColor(color);
    return drawn;
  }
  
  private void drawSoftKeys(Graphics graphics, byte leftKey, byte rightKey)
  {
    // Left code 1 draws the next icon and 3 the pause icon, right code 2 the back icon, 0 nothing;
    // anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT on the bottom row of the 128 x 160
    // screen.
    graphics.setClip(0, 0, 128, 160);
    if (leftKey == 1) {
      graphics.drawImage(next, 2, 159, 36);
    }
    if (leftKey == 3) {
      graphics.drawImage(pause, 2, 159, 36);
    }
    if (rightKey == 2) {
      graphics.drawImage(back, 126, 159, 40);
    }
  }
  
  final void drawString(Graphics graphics, String text, int x, int y, int anchor)
  {
    // Uses the bitmap font when fontIndex names a loaded font, with that font's setting and the
    // current colorIndex; otherwise the system font with a shadow.
    if (fonts.length > fontIndex)
    {
      fonts[fontIndex].drawString(graphics, text, x, y, anchor, fontSettings[fontIndex][1], colorIndex);
      return;
    }
    drawShadowString(graphics, text, x, y, anchor);
  }
  
  private void drawShadowString(Graphics graphics, String text, int x, int y, int anchor)
  {
    // Graphics.drawString rejects VCENTER, so it becomes TOP with y raised by half the font
    // height. The shadow is drawn in color 1 one pixel down and right, then the text in the
    // caller's color.
    if ((anchor & 0x2) == 2)
    {
      y -= font.getHeight() >> 1;
      anchor = (anchor ^ 0x2) | 0x10;
    }
    int color = graphics.getColor();
    graphics.setColor(1);
    graphics.drawString(text, x + 1, y + 1, anchor);
    graphics.setColor(color);
    graphics.drawString(text, x, y, anchor);
  }
  
  private static void tileHorizontally(Graphics graphics, Image image, int x, int y)
  {
    // Draws at least once and repeats at image-width steps until x reaches 128, so a 50-pixel
    // strip from x 0 lands at 0, 50 and 100.
    int width = image.getWidth();
    do
    {
      graphics.drawImage(image, x, y, 20);
    } while ((x += width) < 128);
  }
  
  private int getHeaderHeight(int mask)
  {
    // Each hex digit of the mask picks a header strip: 0x1 the first, 0x10 the second, 0x100 the
    // third and 0x1000 the fourth, which overlaps by 12 pixels. 273 (0x111) is the top three
    // strips, 4369 (0x1111) all four and 17 (0x11) the first two.
    int height = 0;
    if ((mask & 0x1) == 1) {
      height += headerImage1.getHeight();
    }
    if ((mask & 0x10) == 16) {
      height += headerImage2.getHeight();
    }
    if ((mask & 0x100) == 256) {
      height += headerImage3.getHeight();
    }
    if ((mask & 0x1000) == 4096) {
      height += headerImage4.getHeight() - 12;
    }
    return height;
  }
  
  public static GameCanvas getInstance()
  {
    return instance;
  }
  
  private byte cancelDialog()
  {
    // For the tutorial offer, cancel picks the levels; the returned state is the one showDialog
    // stored.
    if (levelSelectPending)
    {
      levelType = 1;
      stageIndex = 1;
      levelSelectPending = false;
    }
    return cancelState;
  }
  
  private byte confirmDialog()
  {
    // For the tutorial offer, confirm picks the tutorial, prepares the animators its hint texts
    // use and makes its end lead straight into play.
    if (levelSelectPending)
    {
      initAnimators();
      levelType = 0;
      levelSelectPending = false;
      returnToMenuAfterLevel = true;
    }
    return confirmState;
  }
  
  public final byte[] readResource(String name)
    throws Exception
  {
    // Reads one entry of the open resource file byte by byte; findResource matches only the last
    // path segment of the name.
    if (name == null) {
      return null;
    }
    if (findResource(name) == -1) {
      throw new Exception("The specified file is not contained in the ACME-Ressource-File. Please check writting!!!");
    }
    // A closed stream is reopened from resourceIndex.
    if ((resourceStream == null) && (openResourceFile(resourceIndex) == -1)) {
      throw new Exception("The specified Ressource-File is not aviable. Please check writting!!!");
    }
    byte[] data = new byte[getResourceSize(name)];
    
    int offset = getResourceOffset(name);
    if (offset == -1) {
      throw new Exception("ERROR Index of the file is -1");
    }
    // The stream only moves forward, so an entry behind the current position is reached by
    // reopening the file at offset 0. After ojom.png (offset 0, 620 bytes) the position is 620, so
    // logo.png at 620 needs no skip, while asking for ojom.png again reopens the file.
    if (offset < resourceOffset)
    {
      closeResourceStream();
      openResourceFile(resourceIndex);
    }
    int length = data.length;
    try
    {
      // Skipped bytes also advance resourceOffset, keeping it equal to the stream position; a
      // stream that ends early throws.
      if (offset != resourceOffset) {
        for (int position = resourceOffset; position < offset; position++)
        {
          int read = resourceStream.read();
          resourceOffset += 1;
          if (read == -1) {
            throw new Exception("ERROR while skipping " + offset + " bytes");
          }
        }
      }
      for (int index = 0; index < length; index++)
      {
        int read = resourceStream.read();
        resourceOffset += 1;
        if (read == -1) {
          throw new Exception("ERROR while reading the file " + name + " from the stream!");
        }
        data[index] = ((byte)read);
      }
      return data;
    }
    catch (Exception localException)
    {
      // Every read error is rethrown with its message wrapped, so callers see one exception type.
      throw new Exception("ERROR while reading the ressource package: " + localException.getMessage());
    }
  }
  
  private int getResourceOffset(String name)
  {
    if (name == null) {
      return -1;
    }
    int entry = findResource(name);
    if (entry == -1) {
      return -1;
    }
    // Sizes and offsets are kept as strings in resourceTable and parsed on each lookup.
    return Integer.parseInt(resourceTable[resourceIndex][entry][2]);
  }
  
  private int findResource(String name)
  {
    int found = -1;
    if (name == null) {
      return -1;
    }
    // Everything up to the last '/' is dropped, so "/pix/logo.png" matches "logo.png"; the search
    // covers only resourceTable[resourceIndex] and returns the first exact match, or -1.
    if (name.indexOf("/") != -1)
    {
      int start = 0;
      int slash;
      while ((slash = name.indexOf("/", start)) != -1) {
        start = slash + 1;
      }
      name = name.substring(start);
    }
    for (int entry = 0; entry < resourceTable[resourceIndex].length; entry++) {
      if (name.compareTo(resourceTable[resourceIndex][entry][0]) == 0)
      {
        found = entry;
        break;
      }
    }
    return found;
  }
  
  public final int getResourceSize(String name)
  {
    if (name == null) {
      return -1;
    }
    int entry = findResource(name);
    if (entry == -1) {
      return -1;
    }
    return Integer.parseInt(resourceTable[resourceIndex][entry][1]);
  }
  
  private static int getTableIndex(int level)
  {
    // Maps the first level after a group to that group's score table: level 6 gives (5 - 0) / 5 -
    // 1 = 0, level 11 gives 1 and level 46 gives 8. It is called only when isGroupComplete holds.
    return (level - 1 - (level - 1) % 5) / 5 - 1;
  }
  
  final String getText(int key)
  {
    try
    {
      // Keys of 100 and above come from the table of the current language; lower keys are searched
      // in the language file on each call with a new key, and only the last result is cached. Any
      // error returns the previous cached text.
      if (key >= 100) {
        return textTable[key - 100];
      }
      if (key != loadedTextKey)
      {
        // File layout: entry count, a second int (the highest key, used by loadTextTable), then
        // count pairs of int key and UTF string.
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(languagePath));
        // Set first so a key absent from the file yields the text "null".
        cachedString = "null";
        loadedTextKey = -1;
        int count = stream.readInt();
        stream.readInt();
        int index = 0;
        while (index < count)
        {
          int id = stream.readInt();
          String value = stream.readUTF();
          if (id != key)
          {
            index++;
            continue;
          }
          // Texts are upper-cased, and the first $VERSION$ and $NAME$ are replaced by the
          // MIDlet-Version and upper-cased MIDlet-Name properties.
          String text = replace(replace(value.toUpperCase(), "$VERSION$",
            midlet.getAppProperty("MIDlet-Version")), "$NAME$",
            midlet.getAppProperty("MIDlet-Name").toUpperCase());
          // "@@nn" embeds the text with the two-digit key nn
          int position = text.indexOf("@@");
          if (position >= 0)
          {
            StringBuffer buffer = new StringBuffer();
            do
            {
              buffer.delete(0, buffer.length());
              buffer.append(text.substring(0, position));
              // The nested getText rereads the file and replaces cachedString and loadedTextKey;
              // both are set again for the outer key after the loop. The next search resumes four
              // characters past the spot just replaced.
              buffer.append(getText(Integer.parseInt(text.substring(position + 2, position + 4))));
              buffer.append(text.substring(position + 4));
              cachedString = buffer.toString();
              text = cachedString;
            } while ((position = text.indexOf("@@", position + 4)) >= 0);
          }
          else
          {
            cachedString = text;
          }
          loadedTextKey = key;
          break;
        }
        stream.close();
      }
    }
    catch (Exception localException) {}
    return cachedString;
  }
  
  final int stringWidth(String text)
  {
    // Measures with the same font choice as drawString, so layout and drawing agree.
    return fonts.length > fontIndex ? fonts[fontIndex].stringWidth(text, fontSettings[fontIndex][1]) : font.stringWidth(text);
  }
  
  private int drawInlineIcon(Graphics graphics, int type, int x, int y)
  {
    int height = 0;
    
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    // Types 1 to 7 draw a creature of the matching kind at x + 9 with its animator 35 pixels right
    // and 7 down, and report 17 pixels of height; other types draw nothing and return 0. The clip
    // is restored because the painters may change it.
    if ((type >= 1) && (type <= 7))
    {
      if (creature != null) {
        creature.init(this, 9 + x, y, true, 360);
      }
      // initAnimators creates creature and animators together, so a non-null animators array means
      // creature exists.
      if (animators != null) {
        animators[type - 1].setPosition(creature.posX + 35, creature.posY + 7);
      }
      // Same type-to-kind mapping as initAnimators, so animators[type - 1] shows the same kind as
      // the creature.
      int kind = 0;
      if (type == 1) {
        kind = 7;
      } else if (type == 2) {
        kind = 2;
      } else if (type == 3) {
        kind = 3;
      } else if (type == 4) {
        kind = 1;
      } else if (type == 5) {
        kind = 5;
      } else if (type == 6) {
        kind = 6;
      } else if (type == 7) {
        kind = 4;
      }
      if (creature != null)
      {
        creature.setKind(kind);
        creature.paint(graphics);
      }
      if (animators != null) {
        animators[type - 1].paint(graphics);
      }
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      height = 17;
    }
    return height;
  }
  
  private void handleKeyPressed(int key)
  {
    int selection = 0;
    // Any key press forces a full repaint and resets the tile clips. -1 to -4 are the arrows up,
    // down, left and right, -6 and -7 the left and right soft keys, -5 works like 5 as select, and
    // digits 2, 4, 6 and 8 (50 to 56) mirror the arrows.
    backgroundDrawn = false;
    headerDrawn = false;
    footerDrawn = false;
    if (functionTiles != null) {
      functionTiles.setClip(0, 0, 128, 160);
    }
    if (pillarTiles != null) {
      pillarTiles.setClip(0, 0, 128, 160);
    }
    if (wallTiles != null) {
      wallTiles.setClip(0, 0, 128, 160);
    }
    switch (screenState)
    {
    // Any key skips the intro.
    case 4: 
      if (nextAfterIntro == 1) {
        setScreenState((byte)5);
      } else {
        setScreenState((byte)6);
      }
      break;
    case 5: 
      switch (key)
      {
      case -7: 
        setScreenState((byte)6);
        break;
      case -6: 
      case -5: 
      case 53: 
        // The chosen position becomes the pending language, applied when the menu is entered.
        pendingLanguage = ((byte)menuSelection);
        nextAfterIntro = 2;
        menuDirty = true;
        setScreenState((byte)6);
        break;
      case -4: 
      case 54: 
        // Positions form rows of five: right and left move by one, down and up by five, clamped to
        // 0 to 9; from position 7, down gives 12, clamped to 9.
        menuSelection += 1;
        if (menuSelection > languageOrder.length - 1) {
          menuSelection = languageOrder.length - 1;
        }
        break;
      case -3: 
      case 52: 
        menuSelection -= 1;
        if (menuSelection < 0) {
          menuSelection = 0;
        }
        break;
      case -2: 
      case 56: 
        menuSelection += 5;
        if (menuSelection > languageOrder.length - 1) {
          menuSelection = languageOrder.length - 1;
        }
        break;
      case -1: 
      case 50: 
        menuSelection -= 5;
        if (menuSelection < 0) {
          menuSelection = 0;
        }
        break;
      default: 
        break;
      }
      break;
    case 6: 
      switch (key)
      {
      case -7: 
        // The right soft key goes up one menu level, except on the top level, whose parent is the
        // root.
        if (mainMenu.selected.parent.parent != null) {
          mainMenu.selected = mainMenu.selected.parent;
        }
        break;
      case -6: 
      case -5: 
      case 53: 
        selection = mainMenu.moveSelection(2);
        break;
      case -2: 
      case 56: 
        selection = mainMenu.moveSelection(0);
        break;
      case -1: 
      case 50: 
        selection = mainMenu.moveSelection(1);
        break;
      default: 
        break;
      }
      // On the first visit to the level menu, before a level type is chosen, the tutorial offer
      // opens instead; its confirm leads to play (7) and its cancel to the menu (6).
      if ((-1 * selection == 22) && (levelType == -1))
      {
        levelSelectPending = true;
        setScreenState(showDialog("", (byte)7, (byte)6));
        break;
      }
      switch (selection)
      {
      case 5: 
        setScreenState((byte)5);
        break;
      // The tutorial entry falls through into the level start with stage 1.
      case 43: 
        stageIndex = 1;
        levelType = 0;
        initAnimators();
      case 7: 
        if (levelType == 0) {
          initAnimators();
        }
        // Entry 7 plays currentLevel; a group entry with id 7 + n replays from level n, so id 13
        // replays from level 6 with a fresh group score.
        if (mainMenu.selected.id == 7)
        {
          groupReplay = false;
        }
        else
        {
          replayLevel = (mainMenu.selected.id - 7);
          groupReplay = true;
          replayScore = 0;
        }
        setScreenState((byte)7);
        break;
      case 9: 
        setScreenState((byte)9);
        break;
      case 10: 
        initAnimators();
        setScreenState((byte)10);
        break;
      case 11: 
        setScreenState((byte)11);
        break;
      case 13: 
        // The sound mode cycles 0, 1, 3, 0, skipping 2; modes 0 and 1 stop all sound, mode 3
        // starts the title tune, and the mode is saved right away.
        sound.mode++;
        if (sound.mode == 2) {
          sound.mode = 3;
        }
        if (sound.mode > 3) {
          sound.mode = 0;
        }
        if (sound.mode == 0)
        {
          mainMenu.selected.text = getText(107);
          sound.stopAll();
        }
        if (sound.mode == 1)
        {
          mainMenu.selected.text = getText(108);
          sound.stopAll();
        }
        if (sound.mode == 3)
        {
          mainMenu.selected.text = getText(109);
          playSound((byte)0);
        }
        saveGame();
        break;
      case 15: 
        // Quitting is queued so run() handles it in its event loop.
        eventQueue.addElement(new Event(80, null));
        break;
      case 23: 
        // A new game asks for confirmation with text 139; confirm leads to screen 23, which resets
        // the progress.
        setScreenState(showDialog(getText(139), (byte)23, (byte)6));
        break;
      default: 
        break;
      }
      break;
    case 7: 
      switch (gameState)
      {
      case 2: 
        // The left soft key pauses, and the key still goes through the checks below.
        if (key == -6) {
          setGameState((byte)3);
        }
        if (tutorialStep)
        {
          // A pending tutorial overlay consumes the first key; during a tutorial stage fire or 5
          // only hides the hint, and no key reaches the game.
          if (tutorialPending)
          {
            tutorialPending = false;
            return;
          }
          if ((key == -5) || (key == 53)) {
            tutorialStep = false;
          }
          break;
        }
        if (tutorialPending)
        {
          tutorialPending = false;
          return;
        }
        // Fire or 5 while the game reports bit 8 adds bit 4, which starts the finish handling in
        // updateGame.
        if (((key == -5) || (key == 53)) && ((game.getState() & 0x8) == 8)) {
          game.addState(4);
        }
        game.keyPressed(key);
        break;
      case 3: 
        if (key == -6) {
          setGameState((byte)2);
        }
        // Leaving the pause goes to name entry when group scores are waiting, else to the menu
        // with levels chosen.
        if ((key == -7) && (!pauseRequested))
        {
          setGameState((byte)0);
          if (pendingScores.size() > 0)
          {
            setScreenState((byte)14);
          }
          else
          {
            levelType = 1;
            menuDirty = true;
            setScreenState((byte)6);
          }
        }
        break;
      case 5: 
        // Confirming the result adds bit 512, which updateGame handles on the next update.
        if ((key == -6) || (key == -5) || (key == -7) || (key == 53)) {
          game.addState(512);
        }
        break;
      case 6: 
        if ((key == -6) || (key == -5) || (key == -7))
        {
          setGameState((byte)0);
          // The grid with the new stone is taken back from the pyramid screen and saved before the
          // next level or the closing texts.
          pyramidGrid = game.getGrid();
          saveGame();
          if (finalLevelReached)
          {
            setGameState((byte)7);
            currentLevel = 1;
            levelMode = 1;
          }
          else
          {
            setScreenState((byte)7);
          }
        }
        break;
      case 7: 
        if ((key == -6) || (key == -5) || (key == -7))
        {
          setGameState((byte)0);
          saveGame();
          setScreenState(pendingScores.size() > 0 ? (byte)14 : (byte)9);
        }
        break;
      default: 
        break;
      }
      break;
    case 9: 
      switch (key)
      {
      case -7: 
        setScreenState((byte)6);
        break;
      case -5: 
      case -4: 
      case 53: 
      case 54: 
        // Table selection wraps around both ways over the nine tables.
        selectedIndex += 1;
        if (selectedIndex > menuItems.length - 1) {
          selectedIndex = 0;
        }
        break;
      case -3: 
      case 52: 
        selectedIndex -= 1;
        if (selectedIndex < 0) {
          selectedIndex = (menuItems.length - 1);
        }
        break;
      default: 
        break;
      }
      break;
    case 10: 
      switch (key)
      {
      case -7: 
        setScreenState((byte)6);
        break;
      case -6: 
      case -5: 
      case -4: 
      case 53: 
      case 54: 
        scrollOffsetY = 0;
        // Pages wrap 0, 1, 2, 0, and each page starts at the top.
        helpPage++;
        if (helpPage > 2) {
          helpPage = 0;
        }
        helpBuffer = new StringBuffer();
        helpBuffer.append(getText(104));
        helpBuffer.append(" ");
        helpBuffer.append(helpPage + 1);
        helpBuffer.append("/3");
        break;
      case -3: 
      case 52: 
        scrollOffsetY = 0;
        helpPage--;
        if (helpPage < 0) {
          helpPage = 2;
        }
        helpBuffer = new StringBuffer();
        helpBuffer.append(getText(104));
        helpBuffer.append(" ");
        helpBuffer.append(helpPage + 1);
        helpBuffer.append("/3");
        break;
      default: 
        break;
      }
      break;
    case 11: 
      switch (key)
      {
      case -7: 
      case -6: 
      case -5: 
      case 53: 
        setScreenState((byte)6);
        break;
      default: 
        break;
      }
      break;
    case 14: 
      switch (key)
      {
      case -7: 
      case -6: 
      case -5: 
        // The entered name becomes the default for the next entry and is stored with every waiting
        // score; then the score tables are shown and everything is saved.
        titleText = dialogs[dialogIndex].text;
        Enumeration entries = pendingScores.elements();
        while (entries.hasMoreElements())
        {
          int[] entry = (int[])entries.nextElement();
          menuItems[entry[0]].addScore(dialogs[dialogIndex].text, entry[1]);
        }
        pendingScores.removeAllElements();
        setScreenState((byte)9);
        saveGame();
        break;
      default: 
        // All other keys edit the name.
        dialogs[dialogIndex].keyPressed(key);
        break;
      }
      break;
    case 41: 
      switch (key)
      {
      case -7: 
        setScreenState(cancelDialog());
        break;
      case -6: 
      case 53: 
        setScreenState(confirmDialog());
        break;
      default: 
        break;
      }
      break;
    default: 
      break;
    }
    // Digits 1 and 3 and the up key scroll text up, 7 and 9 and the down key scroll it down while
    // held; updateScroll reads these flags.
    if (key == 49) {
      scrollUpHeld = true;
    }
    if (key == 51) {
      scrollUpHeld = true;
    }
    if (key == 55) {
      scrollDownHeld = true;
    }
    if (key == 57) {
      scrollDownHeld = true;
    }
    if ((key == -1) || (key == 50)) {
      scrollUpHeld = true;
    }
    if ((key == -2) || (key == 56)) {
      scrollDownHeld = true;
    }
  }
  
  private void handleKeyReleased(int key)
  {
    // Any release stops scrolling in both directions.
    scrollUpHeld = false;
    scrollDownHeld = false;
    switch (screenState)
    {
    case 14: 
      // The name dialog receives releases too.
      dialogs[dialogIndex].keyReleased();
      break;
    default: 
      break;
    }
    if ((key == -1) || (key == 50)) {
      scrollUpHeld = false;
    }
    if ((key == -2) || (key == 56)) {
      scrollDownHeld = false;
    }
  }
  
  public final void hideNotify()
  {
    // When the canvas is hidden, running play is paused and all sound stops.
    if (gameState == 2) {
      setGameState((byte)3);
    }
    stopSound((byte)-1);
  }
  
  private static int findBreak(String text, int start, int end)
  {
    // Returns the first position from start up to end (exclusive) holding a break character, or
    // -1.
    for (int position = start; position < end; position++) {
      for (int index = 0; index < breakChars.length; index++) {
        if (breakChars[index] == text.charAt(position)) {
          return position;
        }
      }
    }
    return -1;
  }
  
  private void initAnimators()
  {
    // Creates the creature and the seven animators once; later calls keep them.
    if (creature == null) {
      creature = new Creature();
    }
    if (animators == null)
    {
      animators = new Animator[7];
      for (int index = 0; index < animators.length; index++)
      {
        // Animator i gets the kind that drawInlineIcon uses for icon type i + 1.
        int kind = 0;
        if (index == 0) {
          kind = 7;
        } else if (index == 1) {
          kind = 2;
        } else if (index == 2) {
          kind = 3;
        } else if (index == 3) {
          kind = 1;
        } else if (index == 4) {
          kind = 5;
        } else if (index == 5) {
          kind = 6;
        } else if (index == 6) {
          kind = 4;
        }
        animators[index] = new Animator();
        animators[index].setType(kind);
      }
    }
  }
  
  // true for the first level after each group of five
  public static boolean isGroupComplete(int level)
  {
    // Levels 6, 11, ..., 46 give true; levels 1 and 5 give false.
    if ((level - 1 > 0) && ((level - 1) % 5 == 0)) {
      return true;
    }
    return false;
  }
  
  public final void keyPressed(int key)
  {
    // Runs on the system event thread, so the key is only queued for run(); keys arriving during
    // loading are dropped.
    if (loading) {
      return;
    }
    eventQueue.addElement(new Event(48, new Integer(key)));
  }
  
  public final void keyReleased(int key)
  {
    if (loading) {
      return;
    }
    eventQueue.addElement(new Event(64, new Integer(key)));
  }
  
  /**
   * Record layout, in the order saveGame writes it: version byte 1, sound mode, levelScore,
   * currentLevel, 3 x 5 pyramidGrid, levelMode, levelType, stageIndex, then one part per menu item.
   * A field added on one side must be added on the other. Any other version keeps the defaults.
   */
  private void loadGame()
  {
    try
    {
      // An empty record keeps the defaults; read errors are ignored and may leave only part of the
      // values loaded.
      if (saveStream.open() > 0)
      {
        if (1 != saveStream.readByte()) {
          return;
        }
        sound.mode = saveStream.readByte();
        
        levelScore = saveStream.readInt();
        currentLevel = saveStream.readInt();
        pyramidGrid = GameLogic.readGrid(saveStream, 3, 5);
        
        levelMode = saveStream.readByte();
        
        levelType = saveStream.readByte();
        stageIndex = saveStream.readInt();
        // Each score table reads its own part, in table order.
        for (int index = 0; index < menuItems.length; index++) {
          menuItems[index].load(saveStream);
        }
      }
      saveStream.close();
    }
    catch (Exception localException) {}
  }
  
  private void loadTextTable(String path)
    throws Exception
  {
    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
    try
    {
      int count = stream.readInt();
      int maxId = stream.readInt();
      // The table only grows and keeps its old entries, so a key missing from the new file keeps
      // the text of the language loaded before; a highest key of 199 needs 100 slots.
      if (maxId - 100 + 1 > textTable.length)
      {
        String[] oldTable = textTable;
        textTable = new String[maxId - 100 + 1];
        System.arraycopy(oldTable, 0, textTable, 0, oldTable.length);
      }
      for (int index = 0; index < count; index++)
      {
        int id = stream.readInt();
        // Keys below 100 are left to getText.
        String value = stream.readUTF().toUpperCase();
        if (id >= 100) {
          textTable[id - 100] = value;
        }
      }
      stream.close();
    }
    catch (Exception localException) {}
  }
  
  public final int openResourceFile(int index)
    throws Exception
  {
    // Returns 0 when that file is already open; otherwise opens it at offset 0 and returns 1,
    // rethrowing any failure while the stream is created.
    if ((resourceIndex == index) && (resourceStream != null)) {
      return 0;
    }
    // resourceIndex switches before the old stream closes, so later lookups search the new file's
    // table.
    resourceIndex = index;
    closeResourceStream();
    try
    {
      String name = resourceFiles[resourceIndex];
      InputStream input = getClass().getResourceAsStream(name);
      resourceStream = new DataInputStream(input);
    }
    catch (Exception localException)
    {
      throw new Exception("ERROR while created the Input-Stream for reading the Ressource-File: " + localException.getMessage());
    }
    resourceOffset = 0;
    return 1;
  }
  
  public final synchronized void paint(Graphics graphics)
  {
    // Runs under the canvas lock shared with update. The splash screen shows only the centered
    // splash image.
    if (screenState == 44)
    {
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(1);
      graphics.fillRect(0, 0, 128, 160);
      if (splashImage != null) {
        graphics.drawImage(splashImage, 64, 80, 3);
      }
      return;
    }
    // After a state change or key press the screen is cleared once.
    if ((!backgroundDrawn) && (!headerDrawn) && (!footerDrawn))
    {
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(1);
      graphics.fillRect(0, 0, 128, 160);
    }
    if (loading)
    {
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(1);
      graphics.fillRect(0, 0, 128, 160);
      // The logo shows only during the loading steps (states up to 3).
      if ((logoImage != null) && (screenState <= 3))
      {
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(logoImage, 64, 80, 3);
      }
      return;
    }
    switch (screenState)
    {
    case 4: 
      graphics.setColor(268435454);
      graphics.fillRect(0, 0, 128, 160);
      if (introImage != null)
      {
        // Intro: walls below all four header strips, two pillars, headers and footer, then the
        // intro image anchored BOTTOM|HCENTER (33) at x 52 on the bottom edge.
        int top = getHeaderHeight(4369);
        drawWall(graphics, 0, top, 128, 160 - top);
        drawPillar(graphics, 19, top);
        drawPillar(graphics, 109, top);
        graphics.setClip(0, 0, 128, 160);
        
        graphics.setClip(0, 0, 128, 160);
        drawHeaders(graphics, 0, 0, 4369);
        
        drawFooter(graphics, 0, 160 - footerImage.getHeight());
        graphics.drawImage(introImage, 52, 160, 33);
      }
      return;
    case 5: 
      {
        graphics.setClip(0, 0, 128, 160);
        drawScreenFrame(graphics, false);
        setTextStyle(graphics, 0, 0, 16232721);
        drawString(graphics, getText(125), 64, 9, 17);
        
        boolean lastRow = false;
        // Ten languages fill two full rows of five, so the short-row branch runs only when the
        // count is not a multiple of five; with seven languages the last two would sit at x (128 -
        // 25) >> 1 = 51 and 76.
        int fullRows = languageOrder.length - languageOrder.length % 5;
        for (int index = 0; index < languageOrder.length; index++)
        {
          if (index >= fullRows)
          {
            lastRow = true;
            break;
          }
          // Flags sit at x 14 + 25 * column and y 50 + 20 * (row + 1); frame 0, drawn over the
          // selected flag, marks the selection.
          flagTiles.drawFrame(graphics, 1 + languageOrder[index], 14 + 25 * (index % 5), 50 + 20 * (index / 5 + 1));
          if (index == menuSelection) {
            flagTiles.drawFrame(graphics, 0, 14 + 25 * (index % 5), 50 + 20 * (index / 5 + 1));
          }
        }
        if (lastRow)
        {
          int startX = 128 - (languageOrder.length % 5 - 1) * 25 >> 1;
          for (int index = fullRows; index < languageOrder.length; index++)
          {
            flagTiles.drawFrame(graphics, 1 + languageOrder[index], startX + 25 * (index % 5), 50 + 20 * (index / 5 + 1));
            if (index == menuSelection) {
              flagTiles.drawFrame(graphics, 0, startX + 25 * (index % 5), 50 + 20 * (index / 5 + 1));
            }
          }
        }
        setTextStyle(graphics, 0, 1, 16232721);
        
        graphics.setClip(0, 0, 128, 160);
        drawString(graphics, languageNames[menuSelection], 64, 120, 17);
        if (nextAfterIntro == 0)
        {
          getText(119);
          drawSoftKeys(graphics, (byte)1, (byte)0);
          break;
        }
        getText(119);
        getText(113);
        drawSoftKeys(graphics, (byte)1, (byte)2);
        break;
      }
    case 6: 
    case 41: 
      {
        graphics.setClip(0, 0, 128, 160);
        // The first frame after a change draws the full wall and left pillar; later frames limit
        // the wall tiles to x 22 to 106 and the pillars to the torch band, so only those parts are
        // redrawn. TileSet.setClip receives left, top, right and bottom edges.
        int top = getHeaderHeight(273);
        if (!headerDrawn)
        {
          headerDrawn = true;
          wallTiles.setClip(0, top, 128, 160);
          drawWall(graphics, 0, top, 128, 160 - top);
          wallTiles.setClip(22, top, 106, 160);
        }
        else
        {
          drawWall(graphics, 0, top, 128, 160 - top);
        }
        if (!footerDrawn)
        {
          footerDrawn = true;
          drawPillar(graphics, 12, top);
        }
        else
        {
          int torchY = top - 13 + 30;
          pillarTiles.setClip(7, torchY, 17, torchY + 13);
          
          drawPillar(graphics, 12, top);
          pillarTiles.setClip(111, torchY, 121, torchY + 13);
        }
        drawPillar(graphics, 116, top);
        
        drawTorches(graphics, 12, top);
        if (screenState == 6)
        {
          mainMenu.mode = 0;
          mainMenu.paintItems(graphics);
        }
        else if (screenState == 41)
        {
          // The tutorial offer draws two buttons with the tutorial text and the yes and no texts;
          // other dialogs show infoBuffer wrapped between the pillars.
          if (levelSelectPending)
          {
            buttonTiles.setClip(0, 0, 128, 160);
            buttonTiles.drawFrame(graphics, 0, 50, 71);
            buttonTiles.drawFrame(graphics, 2, 78, 71);
            graphics.setClip(0, 0, 128, 160);
            drawString(graphics, getText(135), 64, 72, 17);
            buttonTiles.drawFrame(graphics, 0, 50, 89);
            buttonTiles.drawFrame(graphics, 2, 78, 89);
            graphics.setClip(0, 0, 128, 160);
            
            drawString(graphics, getText(110) + " / " + getText(111), 64, 90, 17);
          }
          else
          {
            setTextStyle(graphics, 0, 0, 16232721);
            graphics.setClip(22, 0, 84, 160);
            drawText(graphics, infoBuffer.toString(), 80, 17, false, false);
          }
        }
        graphics.setClip(0, 0, 128, 160);
        // The header strips are drawn in full once; the fourth strip below the top three and the
        // HUD are redrawn every frame over the wall.
        if (!backgroundDrawn)
        {
          backgroundDrawn = true;
          drawHeaders(graphics, 0, 0, 4369);
        }
        drawHeaders(graphics, 0, getHeaderHeight(273), 4096);
        drawHud(graphics, 64, 0);
        
        mainMenu.paintHeader(graphics);
        
        drawFooter(graphics, 0, 160 - footerImage.getHeight());
        // Inside a submenu the back key is shown as well.
        if (mainMenu.selected.parent.parent != null)
        {
          getText(119);
          getText(113);
          drawSoftKeys(graphics, (byte)1, (byte)2);
          break;
        }
        getText(119);
        drawSoftKeys(graphics, (byte)1, (byte)0);
        break;
      }
    case 7: 
      switch (gameState)
      {
      case 0: 
        return;
      case 1: 
        // The first paint after the level setup starts play; with the lock shared with update, the
        // change falls between two updates.
        setGameState((byte)2);
        return;
      case 2: 
        paintGame(graphics);
        getText(112);
        drawSoftKeys(graphics, (byte)3, (byte)0);
        return;
      case 3: 
        paintGame(graphics);
        graphics.setClip(0, 0, 128, 160);
        setTextStyle(graphics, 0, 0, 16232721);
        buttonTiles.setClip(0, 0, 128, 160);
        // Pause box: two button frames at the screen center with text 112.
        buttonTiles.drawFrame(graphics, 0, 64, 80);
        buttonTiles.drawFrame(graphics, 2, 64, 80);
        graphics.setClip(0, 0, 128, 160);
        drawString(graphics, getText(112), 64, 81, 17);
        getText(120);
        getText(113);
        drawSoftKeys(graphics, (byte)1, (byte)2);
        return;
      case 5: 
        setTextStyle(graphics, 0, 0, 16232721);
        paintGame(graphics);
        getText(120);
        drawSoftKeys(graphics, (byte)1, (byte)0);
        return;
      case 6: 
        paintGame(graphics);
        getText(120);
        drawSoftKeys(graphics, (byte)1, (byte)0);
        return;
      case 7: 
        {
          int top = getHeaderHeight(4369);
          drawWall(graphics, 0, top, 128, 160 - top);
          drawPillar(graphics, 19, top);
          drawPillar(graphics, 109, top);
          graphics.setClip(0, 0, 128, 160);
          drawHeaders(graphics, 0, 0, 4369);
          
          drawFooter(graphics, 0, 160 - footerImage.getHeight());
          graphics.drawImage(finishImage, 64, 160, 33);
          setTextStyle(graphics, 0, 0, 16232721);
          graphics.setClip(5, 0, 118, 160);
          // Both closing texts are drawn every frame, and their visibility results drive
          // scrollFirstText and scrollSecondText.
          firstTextVisible = drawText(graphics, getText(143), scrollOffsetY, 17, false, false);
          secondTextVisible = drawText(graphics, getText(144), secondScrollOffsetY, 17, false, false);
          getText(120);
          drawSoftKeys(graphics, (byte)1, (byte)0);
          return;
        }
      default: 
        return;
      }
    case 9: 
      graphics.setClip(0, 0, 128, 160);
      
      drawScreenFrame(graphics, true);
      
      // Shows the selected score table.
      menuItems[selectedIndex].paint(graphics);
      
      getText(113);
      drawSoftKeys(graphics, (byte)0, (byte)2);
      
      break;
    case 10: 
      graphics.setClip(0, 0, 128, 160);
      
      drawScreenFrame(graphics, true);
      setTextStyle(graphics, 0, 0, 16232721);
      drawString(graphics, helpBuffer.toString(), 64, 10, 17);
      graphics.setClip(0, 0, 128, 160);
      graphics.setClip(5, 48, 118, 99);
      
      // Help text may hold inline icons, so the tile sets get the text area as left, top, right,
      // bottom: 5, 48, 123, 147. Text keys 20 to 22 are the three pages, drawn with a scroll bar.
      functionTiles.setClip(5, 48, 123, 147);
      gemTiles.setClip(5, 48, 123, 147);
      triangleTiles.setClip(5, 48, 123, 147);
      drawText(graphics, getText(20 + helpPage), scrollOffsetY, 20, false, true);
      graphics.setClip(0, 0, 128, 160);
      
      drawFooter(graphics, 0, 160 - footerImage.getHeight());
      
      getText(120);
      getText(113);
      drawSoftKeys(graphics, (byte)1, (byte)2);
      
      break;
    case 11: 
      drawScreenFrame(graphics, false);
      setTextStyle(graphics, 0, 0, 16232721);
      drawString(graphics, getText(105), 64, 10, 17);
      
      graphics.setClip(5, 48, 118, 99);
      // Text key 1 scrolls through this 99-pixel area until it has gone.
      firstTextVisible = drawText(graphics, getText(1), scrollOffsetY, 17, false, false);
      graphics.setClip(0, 0, 128, 160);
      
      drawFooter(graphics, 0, 160 - footerImage.getHeight());
      getText(113);
      drawSoftKeys(graphics, (byte)0, (byte)2);
      break;
    case 14: 
      graphics.setClip(0, 0, 128, 160);
      drawScreenFrame(graphics, false);
      setTextStyle(graphics, 0, 0, 16232721);
      // The prompt is anchored by its bottom (33 is BOTTOM|HCENTER) above the name dialog.
      drawString(graphics, getText(118), 64, 69, 33);
      dialogs[dialogIndex].paint(graphics, 64, 91, 17);
      
      getText(119);
      drawSoftKeys(graphics, (byte)1, (byte)0);
      break;
    default: 
      return;
    }
  }
  
  private void drawTutorialInfo(Graphics graphics)
  {
    // Three buttons at y 61, 80 and 99, each of two frames, labeled with texts 190 to 192.
    buttonTiles.setClip(0, 0, 128, 160);
    if (buttonTiles != null)
    {
      buttonTiles.drawFrame(graphics, 0, 50, 61);
      buttonTiles.drawFrame(graphics, 2, 78, 61);
      
      buttonTiles.drawFrame(graphics, 0, 50, 80);
      buttonTiles.drawFrame(graphics, 2, 78, 80);
      
      buttonTiles.drawFrame(graphics, 0, 50, 99);
      buttonTiles.drawFrame(graphics, 2, 78, 99);
    }
    graphics.setClip(0, 0, 128, 160);
    drawString(graphics, getText(190), 64, 62, 17);
    drawString(graphics, getText(191), 64, 81, 17);
    drawString(graphics, getText(192), 64, 100, 17);
  }
  
  private void drawFooter(Graphics graphics, int x, int y)
  {
    tileHorizontally(graphics, footerImage, x, y);
  }
  
  private void paintGame(Graphics graphics)
  {
    // Layers from back to front: wall, pillars at the screen edges, torches and footer (both left
    // out on the pyramid screen), the game, header strips, HUD, popup and tutorial overlays.
    // First-frame and later-frame clips work as on the menu, with pillars at x 0 and 128.
    graphics.setClip(0, 0, 128, 160);
    int top = getHeaderHeight(273);
    if (!headerDrawn)
    {
      headerDrawn = true;
      wallTiles.setClip(0, top, 128, 160);
      drawWall(graphics, 0, top, 128, 160 - top);
      wallTiles.setClip(10, top, 118, 160);
    }
    else
    {
      drawWall(graphics, 0, top, 128, 160 - top);
    }
    if (!footerDrawn)
    {
      footerDrawn = true;
      drawPillar(graphics, 0, top);
    }
    else
    {
      // The torch band is 13 pixels high, starting 17 pixels below the header bottom (top - 13 +
      // 30).
      int torchY = top - 13 + 30;
      pillarTiles.setClip(-5, torchY, 5, torchY + 13);
      
      drawPillar(graphics, 0, top);
      pillarTiles.setClip(123, torchY, 133, torchY + 13);
    }
    drawPillar(graphics, 128, top);
    if (gameState != 6) {
      drawTorches(graphics, 0, top);
    }
    graphics.setClip(0, 0, 128, 160);
    if (gameState != 6) {
      drawFooter(graphics, 0, 160 - footerImage.getHeight());
    }
    game.paint(graphics);
    
    graphics.setClip(0, 0, 128, 160);
    
    graphics.setClip(0, 0, 128, 160);
    if (!backgroundDrawn)
    {
      backgroundDrawn = true;
      drawHeaders(graphics, 0, 0, 273);
    }
    drawHeaders(graphics, 0, getHeaderHeight(273), 4096);
    drawHud(graphics, 64, 0);
    if (game.popup != null) {
      game.popup.paint(graphics);
    }
    if (tutorialPending) {
      drawTutorialInfo(graphics);
    }
    if ((tutorialStep) && (!tutorialPending)) {
      drawTutorialHint(graphics);
    }
  }
  
  private void drawHeaders(Graphics graphics, int x, int y, int mask)
  {
    // Same mask digits as getHeaderHeight; each selected strip is tiled across the width and the
    // next starts below it.
    if ((mask & 0x1) == 1)
    {
      tileHorizontally(graphics, headerImage1, x, y);
      y += headerImage1.getHeight();
    }
    if ((mask & 0x10) == 16)
    {
      tileHorizontally(graphics, headerImage2, x, y);
      y += headerImage2.getHeight();
    }
    if ((mask & 0x100) == 256)
    {
      tileHorizontally(graphics, headerImage3, x, y);
      y += headerImage3.getHeight();
    }
    if ((mask & 0x1000) == 4096)
    {
      tileHorizontally(graphics, headerImage4, x, y);
    }
  }
  
  private void drawHud(Graphics graphics, int x, int y)
  {
    // The center image's bottom lines up with the bottom of the first two header strips; the left
    // cap is anchored by its right edge and the right cap by its left edge, half the center width
    // either side of x.
    int hudY = y + (getHeaderHeight(17) - hudImages[1].getHeight());
    
    int width = hudImages[1].getWidth();
    
    graphics.drawImage(hudImages[1], x, hudY, 17);
    
    graphics.drawImage(hudImages[0], x - (width >> 1), hudY, 24);
    
    graphics.drawImage(hudImages[2], x + (width >> 1), hudY, 20);
  }
  
  private void drawScreenFrame(Graphics graphics, boolean withWall)
  {
    // Below the top headers goes either the wall or a black area; the full header set is drawn on
    // the first frame only, the fourth strip, footer and HUD every frame.
    if (withWall)
    {
      int top = getHeaderHeight(273);
      drawWall(graphics, 0, top, 128, 160 - top);
    }
    else
    {
      int top = getHeaderHeight(273);
      graphics.setClip(0, top, 128, 160 - top);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 160);
    }
    graphics.setClip(0, 0, 128, 160);
    if (!backgroundDrawn)
    {
      backgroundDrawn = true;
      drawHeaders(graphics, 0, 0, 4369);
    }
    int top = getHeaderHeight(273);
    
    tileHorizontally(graphics, headerImage4, 0, top);
    
    drawFooter(graphics, 0, 160 - footerImage.getHeight());
    
    drawHud(graphics, 64, 0);
  }
  
  private void drawPillar(Graphics graphics, int x, int y)
  {
    // A cap tile, then tiles 1 and 2 alternately downward until the screen bottom at 160.
    pillarTiles.drawTile(graphics, 0, x, y, (byte)0);
    int tileY = y + pillarTiles.getHeight(0);
    
    int height1 = pillarTiles.getHeight(1);
    int height2 = pillarTiles.getHeight(2);
    int nextY;
    do
    {
      pillarTiles.drawTile(graphics, 1, x, tileY, (byte)0);
      if ((nextY = tileY + height1) > 160) {
        return;
      }
      pillarTiles.drawTile(graphics, 2, x, nextY, (byte)0);
    } while ((tileY = nextY + height2) < 160);
  }
  
  private void drawTorches(Graphics graphics, int x, int y)
  {
    // Base tile 0 at x and at its mirror 128 - x, then the flame frames over them, all 30 pixels
    // below y.
    torchTiles.drawTile(graphics, 0, x, y + 30, (byte)0);
    torchTiles.drawTile(graphics, 0, 128 - x, y + 30, (byte)0);
    
    torchTiles.drawTile(graphics, 1 + animFrame1, x, y + 30, (byte)0);
    torchTiles.drawTile(graphics, 1 + animFrame2, 128 - x, y + 30, (byte)0);
  }
  
  private void drawTutorialHint(Graphics graphics)
  {
    int hintX;
    int hintY;
    // Stages 1, 3 and 5 use the first picture on the left with text from x 36; stages 2, 4 and 6
    // use the second picture on the right with text at 8, 103. The text area is 85 x 33, and the
    // tile sets get its edges for inline icons.
    if ((stageIndex - 1) % 2 == 0)
    {
      graphics.drawImage(tutorialImage1, 0, 68, 36);
      hintX = 36;
      hintY = 68 - tutorialImage1.getHeight() + 13;
    }
    else
    {
      graphics.drawImage(tutorialImage2, 128, 92, 24);
      hintX = 8;
      hintY = 103;
    }
    graphics.setClip(hintX, hintY, 85, 33);
    int clipLeft = graphics.getClipX();
    int clipTop = graphics.getClipY();
    int clipRight = graphics.getClipX() + graphics.getClipWidth();
    int clipBottom = graphics.getClipY() + graphics.getClipHeight();
    gemTiles.setClip(clipLeft, clipTop, clipRight, clipBottom);
    triangleTiles.setClip(clipLeft, clipTop, clipRight, clipBottom);
    functionTiles.setClip(clipLeft, clipTop, clipRight, clipBottom);
    // Stages beyond the number of hint keys show no text.
    if (stageIndex - 1 <= stageHintKeys.length - 1) {
      drawText(graphics, getText(stageHintKeys[stageIndex - 1]), scrollOffsetY, 20, false, false);
    }
  }
  
  private void drawWall(Graphics graphics, int left, int top, int width, int height)
  {
    // Column by column: tiles 0 and 1 at the top, then pairs of tiles 2 and 3 until the column
    // passes height; the next column starts tileWidth further right, until width is covered.
    int x = left;
    int y = top;
    int tileWidth = wallTiles.getWidth(0);
    int height0 = wallTiles.getHeight(0);
    int height1 = wallTiles.getHeight(1);
    int height2 = wallTiles.getHeight(2);
    int height3 = wallTiles.getHeight(3);
    do
    {
      wallTiles.drawTile(graphics, 0, x, y, (byte)0);
      int rowY = y + height0;
      wallTiles.drawTile(graphics, 1, x, rowY, (byte)0);
      int tileY = rowY + height1;
      int middleY;
      do
      {
        wallTiles.drawTile(graphics, 2, x, tileY, (byte)0);
        middleY = tileY + height2;
        wallTiles.drawTile(graphics, 3, x, middleY, (byte)0);
      } while ((tileY = middleY + height3) - top <= height);
      x += tileWidth;
      y = top;
    } while (x - left < width);
  }
  
  public final void playSound(byte id)
  {
    // Sound mode 0 plays nothing; ids 0 to 5 play the matching loaded tune, and other ids are
    // ignored.
    if (sound.mode == 0) {
      return;
    }
    if (id == 0)
    {
      sound.play((byte)0, 1);
      return;
    }
    if (id == 2)
    {
      sound.play((byte)2, 1);
      return;
    }
    if (id == 3)
    {
      sound.play((byte)3, 1);
      return;
    }
    if (id == 4)
    {
      sound.play((byte)4, 1);
      return;
    }
    if (id == 1)
    {
      sound.play((byte)1, 1);
      return;
    }
    if (id == 5)
    {
      sound.play((byte)5, 1);
      return;
    }
  }
  
  // splits the text into rows: '^' ends a paragraph, "hex|" prefixes line flags, '_' marks a hyphenation point
  private void layoutText(Graphics graphics, String text, boolean scrollBar)
  {
    // Writes layoutRows and layoutLines as their fields describe; nothing happens when the same
    // String object is already laid out.
    if (currentText != text)
    {
      layoutRows[0] = 1;
      layoutLines[0] = 2;
      layoutLines[1] = 0;
      
      // Rows may be as wide as the clip, less 8 pixels when a scroll bar is reserved.
      textWidthLimit = (graphics.getClipWidth() - (scrollBar ? 8 : 0));
      
      lineFlags = 0;
      int previousFlags = 0;
      scrollRow = 0;
      visibleLine = 0;
      int lineCount = 0;
      int position = 0;
      int previousWidth = 0;
      
      // Each paragraph runs to the next '^' or the end of the text and is laid out on its own.
      int paragraphEnd = text.indexOf('^', 0);
      if (paragraphEnd < 0) {
        paragraphEnd = text.length();
      }
      while (position <= paragraphEnd)
      {
        if (savedFontIndex > -1) {
          fontIndex = savedFontIndex;
        }
        savedFontIndex = -1;
        int indent = 0;
        // A paragraph may start with hex flags ended by '|' before the paragraph end, such as
        // "2000|" for a centered row. The first paragraph's rows get 0x10000 because layoutLines
        // already records their line.
        int flagsEnd = text.indexOf('|', position + 1);
        if ((flagsEnd >= 0) && (flagsEnd <= paragraphEnd))
        {
          lineFlags = Integer.parseInt(text.substring(position, flagsEnd), 16);
          if (position <= 1) {
            lineFlags |= 0x10000;
          }
          position = flagsEnd + 1;
        }
        else
        {
          lineFlags = 0;
          if (position <= 1) {
            lineFlags |= 0x10000;
          }
        }
        // A font override changes fontIndex while this paragraph is measured; it is undone at the
        // start of the next one.
        if ((lineFlags & 0xF00) > 0)
        {
          savedFontIndex = fontIndex;
          fontIndex = ((byte)(((lineFlags & 0xF00) >> 8) - 1));
        }
        int width = fonts[fontIndex].stringWidth(removeChar(text.substring(position, paragraphEnd), '_'), fontSettings[fontIndex][1]);
        // A row that asks to join the previous line drops the join when both together would be
        // wider than the limit, and keeps the previous row's background color.
        if (((lineFlags & 0x10000) == 65536) && (previousWidth > 0) && (width + previousWidth > textWidthLimit))
        {
          if ((previousFlags & 0xF) > 0) {
            lineFlags |= previousFlags & 0xF;
          }
          lineFlags &= ~0x10000;
        }
        // Too wide: the paragraph is wrapped. If "ONE TWO THREE" is too wide but "ONE TWO" fits,
        // the breaks at 3 and 7 fit and the end at 13 does not, so the row 0 to 7 is written (the
        // space at 7 dropped) and the last row runs from 8 to 13.
        if (width > textWidthLimit)
        {
          scrollRow = position;
          int wordStart = scrollRow;
          
          lineFlags &= ~0x200000;
          
          // A paragraph starting with '-' gets a 9-pixel hanging indent on its continuation rows,
          // counted in the width checks.
          boolean hanging = text.charAt(position) == '-';
          while (wordStart <= paragraphEnd)
          {
            visibleLine = findBreak(text, wordStart, paragraphEnd);
            
            // An underscore before the next break character counts as a break too.
            int underscore = text.indexOf('_', wordStart);
            if ((underscore >= 0) && ((underscore < visibleLine) || (visibleLine < 0))) {
              visibleLine = underscore;
            }
            if ((visibleLine < 0) || (visibleLine > paragraphEnd)) {
              visibleLine = paragraphEnd;
            }
            lineText = removeChar(text.substring(scrollRow, visibleLine), '_');
            if ((width = fonts[fontIndex].stringWidth(lineText, fontSettings[fontIndex][1]) + indent) > textWidthLimit)
            {
              ensureRowCapacity();
              if ((lineFlags & 0x10000) == 0)
              {
                ensureLineCapacity();
                layoutLines[(layoutLines[0]++)] = lineCount;
              }
              lineCount++;
              layoutRows[(layoutRows[0]++)] = scrollRow;
              // The row ends at the last break that still fitted; a space there is left out, while
              // '-' and '/' stay on the row.
              layoutRows[(layoutRows[0]++)] = (wordStart - ((wordStart > 0) && (text.charAt(wordStart - 1) == ' ') ? 1 : 0));
              layoutRows[(layoutRows[0]++)] = lineFlags;
              // Continuation rows never join the previous line and carry no icon.
              lineFlags &= ~0x10000;
              
              lineFlags &= 0xFFFFFF;
              scrollRow = wordStart;
              if (hanging)
              {
                lineFlags |= 0x400000;
                indent = 9;
              }
              else
              {
                lineFlags &= ~0x400000;
                indent = 0;
              }
            }
            wordStart = visibleLine + 1;
            // When the break just passed is an underscore, the row ending there gets 0x200000 so
            // drawText appends a hyphen.
            if (underscore == visibleLine) {
              lineFlags |= 0x200000;
            } else {
              lineFlags &= ~0x200000;
            }
          }
          // The rest of the paragraph becomes its last row.
          ensureRowCapacity();
          if ((lineFlags & 0x10000) == 0)
          {
            ensureLineCapacity();
            layoutLines[(layoutLines[0]++)] = lineCount;
          }
          lineCount++;
          layoutRows[(layoutRows[0]++)] = scrollRow;
          layoutRows[(layoutRows[0]++)] = paragraphEnd;
          layoutRows[(layoutRows[0]++)] = lineFlags;
        }
        else if (position != paragraphEnd)
        {
          // A paragraph that fits becomes one row; an empty paragraph adds none.
          ensureRowCapacity();
          if ((lineFlags & 0x10000) == 0)
          {
            ensureLineCapacity();
            layoutLines[(layoutLines[0]++)] = lineCount;
          }
          lineCount++;
          layoutRows[(layoutRows[0]++)] = position;
          layoutRows[(layoutRows[0]++)] = paragraphEnd;
          layoutRows[(layoutRows[0]++)] = lineFlags;
        }
        // previousWidth and previousFlags let the next paragraph decide whether it may join this
        // line.
        previousWidth = width;
        position = paragraphEnd + 1;
        if ((paragraphEnd = text.indexOf('^', position)) < 0) {
          paragraphEnd = text.length();
        }
        previousFlags = lineFlags;
      }
      // Element 0 turns from the next write index into a count: after three rows the index is 10,
      // giving (10 - 1) / 3 = 3 rows.
      layoutRows[0] = ((layoutRows[0] - 1) / 3);
      layoutLines[0] -= 1;
      
      currentText = text;
      System.gc();
    }
  }
  
  private static String replace(String text, String key, String value)
  {
    // Only the first occurrence of key is replaced.
    int position = text.indexOf(key);
    if (position >= 0) {
      text = text.substring(0, position) + value + text.substring(position + key.length());
    }
    return text;
  }
  
  public final void run()
  {
    while ((midlet.running) && (Thread.currentThread() == midlet.mainThread))
    {
      previousTimeMs = currentTimeMs;
      currentTimeMs = System.currentTimeMillis();
      
      // Events are handled in queue order.
      Enumeration events = eventQueue.elements();
      int handled = 0;
      while (events.hasMoreElements())
      {
        Event event = (Event)events.nextElement();
        handled++;
        switch (event.type)
        {
        // The repaint is served at once, so paint runs between this pass's handling and the next
        // update.
        case 16: 
          repaint();
          serviceRepaints();
          break;
        case 32: 
          // The step is fixed at 6553 per pass, whatever real time passed.
          update(6553);
          break;
        case 48: 
          handleKeyPressed(((Integer)event.data).intValue());
          break;
        case 64: 
          handleKeyReleased(((Integer)event.data).intValue());
          break;
        // Quitting stops sound and the game and returns without the destroy calls below.
        case 80: 
          stopSound((byte)-1);
          midlet.stopGame();
          return;
        default: 
          break;
        }
      }
      // Only the handled events are removed; a key queued since the last one waits for the next
      // pass.
      for (; handled > 0; handled--) {
        eventQueue.removeElementAt(0);
      }
      // Each pass queues the next update and repaint, so the loop keeps running without outside
      // events.
      eventQueue.addElement(new Event(32, null));
      eventQueue.addElement(new Event(16, null));
      try
      {
        // Sleeps out the rest of 100 ms; a pass longer than that, or a clock that went backwards,
        // skips the sleep.
        previousTimeMs = (System.currentTimeMillis() - currentTimeMs);
        if ((previousTimeMs >= 0L) && (previousTimeMs < 100L)) {
          Thread.sleep(100L - previousTimeMs);
        }
      }
      catch (Exception localException) {}
    }
    midlet.notifyDestroyed();
    midlet.destroyApp(true);
  }
  
  final void saveGame()
  {
    try
    {
      // Writes the record loadGame reads, field for field in the same order; errors are ignored.
      saveStream.beginWrite();
      saveStream.writeByte((byte)1);
      saveStream.writeByte(sound.mode);
      saveStream.writeInt(levelScore);
      saveStream.writeInt(currentLevel);
      GameLogic.writeGrid(saveStream, pyramidGrid);
      saveStream.writeByte(levelMode);
      saveStream.writeByte(levelType);
      saveStream.writeInt(stageIndex);
      for (int index = 0; index < menuItems.length; index++) {
        menuItems[index].save(saveStream);
      }
      saveStream.close();
    }
    catch (Exception localException) {}
  }
  
  private void updateScroll()
  {
    // Only overflowing text scrolls, 8 pixels per update while a key is held; up stops at 0 and
    // down at clipHeight - lines x 11, which is -66 for a 99-pixel clip and 15 lines.
    if (clipHeight < layoutLines[0] * 11)
    {
      if (scrollUpHeld)
      {
        if (scrollOffsetY < 0) {
          scrollOffsetY += 8;
        }
        if (scrollOffsetY > 0) {
          scrollOffsetY = 0;
        }
      }
      if (scrollDownHeld)
      {
        int limit = clipHeight - layoutLines[0] * 11;
        if (scrollOffsetY > limit) {
          scrollOffsetY -= 8;
        }
        if (scrollOffsetY < limit) {
          scrollOffsetY = limit;
        }
      }
    }
  }
  
  private boolean scrollFirstText()
  {
    // Moves the text up 2 pixels per update while its last paint drew something, and returns true
    // once it has scrolled off.
    if (firstTextVisible)
    {
      scrollOffsetY -= 2;
      return false;
    }
    return true;
  }
  
  private boolean scrollSecondText()
  {
    if (secondTextVisible)
    {
      secondScrollOffsetY -= 2;
      return false;
    }
    return true;
  }
  
  final void setTextStyle(Graphics graphics, int font, int color, int rgb)
  {
    // Picks the font and color index for the bitmap font, and rgb for system-font text and fills.
    fontIndex = ((byte)font);
    colorIndex = ((byte)color);
    
    graphics.setColor(rgb);
  }
  
  private byte showDialog(String message, byte confirmState, byte cancelState)
  {
    // Stores where the confirm and cancel keys lead and returns screen 41, so callers write
    // setScreenState(showDialog(...)).
    this.confirmState = confirmState;
    this.cancelState = cancelState;
    if (infoBuffer == null) {
      infoBuffer = new StringBuffer();
    }
    infoBuffer.delete(0, infoBuffer.length());
    infoBuffer.append(message);
    return 41;
  }
  
  public final void stopSound(byte id)
  {
    // -1 stops every sound.
    if (id == -1)
    {
      sound.stopAll();
      return;
    }
    sound.stop(id);
  }
  
  /**
   * Called from the run loop with delta 6553 per pass, so timeouts count passes. The splash ends
   * once screenTime exceeds 98304, on the 16th pass (15 * 6553 = 98295 is not enough), about 1.6
   * s. The intro ends after 655360, on the 101st pass.
   */
  private synchronized void update(int delta)
  {
    // Skipped while loading, so the loading steps wait for the loader thread.
    if (loading) {
      return;
    }
    screenTime += delta;
    if (screenState == 44)
    {
      if (screenTime <= 98304L) {
        return;
      }
      // After the splash, state 0 loads the logo; the following updates start the loader (2), wait
      // for it, run initGame (3) and enter the intro (4), the last two in one call.
      screenState = 0;
      splashImage = null;
      logoImage = loadImage("/pix/logo.png");
    }
    if (screenState == 0)
    {
      setScreenState((byte)2);
      return;
    }
    if (screenState == 2)
    {
      setScreenState((byte)3);
      return;
    }
    if (screenState == 3)
    {
      logoImage = null;
      setScreenState((byte)4);
    }
    switch (screenState)
    {
    case 4: 
      // The intro ends after 655360 or on any key and leads to the language screen or the menu.
      if (screenTime > 655360L)
      {
        setScreenState(nextAfterIntro == 1 ? (byte)5 : (byte)6);
        return;
      }
      break;
    case 6: 
    case 41: 
      // Menu and dialog: each time the timer runs out, the menu scroll and the torches advance.
      animTimer -= delta;
      if (animTimer <= 0)
      {
        if (screenState == 6) {
          mainMenu.updateScroll();
        }
        advanceTorchFrames();
        animTimer = 4000;
        return;
      }
      break;
    case 7: 
      // Play, result and pyramid phases advance the animators, text scroll and game; the pause
      // keeps setting game.lastUpdateTime to now instead.
      if ((gameState == 2) || (gameState == 6) || (gameState == 5))
      {
        updateAnimators(delta);
        updateScroll();
        
        updateGame(delta);
      }
      if (gameState == 3) {
        game.lastUpdateTime = System.currentTimeMillis();
      }
      if (gameState == 7)
      {
        // Closing: after closingDelay both texts scroll up together; once the second has gone,
        // closingWait (131072, again 21 updates) runs before name entry or the score tables.
        closingDelay -= delta;
        if (closingDelay <= 0) {
          if (closingWaitActive)
          {
            closingWait -= delta;
            if (closingWait <= 0) {
              setScreenState(pendingScores.size() > 0 ? (byte)14 : (byte)9);
            }
          }
          else
          {
            scrollFirstText();
            if (scrollSecondText())
            {
              closingWait = 131072;
              closingWaitActive = true;
            }
          }
        }
      }
      animTimer -= delta;
      if (animTimer <= 0)
      {
        advanceTorchFrames();
        animTimer = 4000;
        return;
      }
      break;
    case 9: 
      return;
    case 10: 
      updateAnimators(delta);
      updateScroll();
      return;
    case 11: 
      // The scrolling text restarts below the area once it has gone.
      if (scrollFirstText())
      {
        scrollOffsetY = 99;
        return;
      }
      break;
    case 14: 
      // The name dialog gets the delta.
      dialogs[dialogIndex].update(delta);
      break;
    default: 
      break;
    }
  }
  
  private void updateGame(int delta)
  {
    // Runs only in play phases 2, 5 and 6.
    stateTime += delta;
    game.update(delta);
    // Bit 512 means the level result was confirmed. In the tutorial, stageIndex has already been
    // raised, so after stage 6 it is 7, 6 > 5 holds and the tutorial ends, into play if chosen
    // from the offer, else into the menu.
    if ((game.getState() & 0x200) == 512) {
      if (levelType == 0)
      {
        if (stageIndex - 1 > stageHintKeys.length - 1)
        {
          levelType = 1;
          stageIndex = 1;
          menuDirty = true;
          setScreenState(returnToMenuAfterLevel ? (byte)7 : (byte)6);
        }
        else
        {
          setScreenState((byte)7);
        }
      }
      else if (!groupReplay)
      {
        // Level score plus time bonus add to the group score, which is queued for its table once
        // currentLevel reaches the next group's first level; levelMode 0 then shows the pyramid.
        levelScore += game.getScore() + game.getTimeBonus();
        // After level 45 currentLevel is 46 and finalLevelReached is set; 46 completes table 8,
        // the pyramid follows, and its confirm starts the closing texts with currentLevel 1 and
        // levelMode 1.
        if (isGroupComplete(currentLevel))
        {
          selectedIndex = getTableIndex(currentLevel);
          
          int[] entry = { selectedIndex, levelScore };
          pendingScores.addElement(entry);
          if (levelMode == 0)
          {
            setGameState((byte)6);
          }
          else
          {
            if (currentLevel - 1 > levelCount - 1) {
              currentLevel = 1;
            }
            setScreenState((byte)7);
          }
          levelScore = 0;
        }
        else
        {
          setScreenState((byte)7);
        }
      }
      else
      {
        // Replays keep their own group score in replayScore and queue it when the replayed group
        // completes.
        replayScore += game.getScore() + game.getTimeBonus();
        if (isGroupComplete(replayLevel))
        {
          selectedIndex = getTableIndex(replayLevel);
          
          int[] entry = { selectedIndex, replayScore };
          pendingScores.addElement(entry);
          if (finalLevelReached)
          {
            setGameState((byte)7);
            currentLevel = 1;
            levelMode = 1;
          }
          else
          {
            setScreenState((byte)7);
          }
          replayScore = 0;
        }
        else
        {
          setScreenState((byte)7);
        }
      }
    }
    // Bit 4 means the finish sequence runs; when updateFinish returns 1, progress advances and is
    // saved before the result (game state 5) is shown.
    if ((game.getState() & 0x4) == 4) {
      switch (game.updateFinish(delta))
      {
      case 1: 
        if (levelType == 0)
        {
          stageIndex += 1;
          menuDirty = true;
        }
        else if (!groupReplay)
        {
          if (!replayMode)
          {
            // Passing the last level, as currentLevel 46 does with 45 levels, sets
            // finalLevelReached.
            currentLevel += 1;
            if (currentLevel - 1 > levelCount - 1) {
              finalLevelReached = true;
            }
          }
          menuDirty = true;
        }
        else
        {
          if (!replayMode) {
            replayLevel += 1;
          }
          // In the first run a replay ends once it catches up with currentLevel, and later levels
          // count as normal progress again.
          if (levelMode == 0)
          {
            if (replayLevel >= currentLevel) {
              groupReplay = false;
            }
          }
          else if (replayLevel - 1 > levelCount - 1) {
            finalLevelReached = true;
          }
        }
        saveGame();
        setGameState((byte)5);
        break;
      case 2: 
        return;
      default: 
        break;
      }
    }
  }
  
  private void updateAnimators(int delta)
  {
    if (animators != null) {
      for (int index = 0; index < animators.length; index++) {
        animators[index].update(delta);
      }
    }
  }
  
  private void advanceTorchFrames()
  {
    animFrame1 += 1;
    animFrame2 -= 1;
    if (animFrame1 > 6) {
      animFrame1 = 1;
    }
    if (animFrame2 <= 0) {
      animFrame2 = 6;
    }
  }
}

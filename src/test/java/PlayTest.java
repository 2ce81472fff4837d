/*
 * Plays levels through the running game and checks GameLogic on grids built by hand. The class
 * starts at the menu once with levelType 1, and each play test opens a level with choose(20, 22,
 * 7) and leaves it back at the menu. The rule tests pack each piece into an int, with two-bit edge
 * fields from bit 3 up, and check isSolved as single pieces change.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// Playing a level, pausing it, and the rules the levels rest on.
public class PlayTest
{
  static GameCanvas c;
  
  @BeforeClass
  public static void startGame()
  {
    c = GameHarness.toMenu();
    c.levelType = 1;
  }
  
  @Test
  public void solvingLevelOneByKeysStartsLevelTwoAndSavesIt() throws Exception
  {
    GameHarness.choose(20, 22, 7);
    // The old GameLogic is kept so the wait below can tell when the next level replaces it.
    GameLogic level = c.game;
    assertFalse("level 1 starts scrambled", level.isSolved());
    GameHarness.solve();
    assertNotNull(level.popup);
    // currentLevel advances as soon as the level is solved, before the popup is closed.
    assertEquals(2, c.currentLevel);
    GameHarness.press(-6);
    GameHarness.waitFor("level 2", () -> (c.game != level) && (c.gameState == 2));
    assertEquals("2", c.screen.levelName);
    SaveStream saved = new SaveStream("MAYA");
    // open returns a positive count when the record exists; the level is the int after two bytes
    // and an int.
    assertTrue(saved.open() > 0);
    saved.readByte();
    saved.readByte();
    saved.readInt();
    assertEquals(2, saved.readInt());
    saved.close();
    GameHarness.press(-6, -7);
  }
  
  @Test
  public void pauseStopsTheClockAndRightSoftKeyLeavesToTheMenu()
  {
    GameHarness.choose(20, 22, 7);
    // Waiting for idle lets the soft key below reach a running level.
    GameHarness.waitFor("a level", () -> (c.gameState == 2) && GameHarness.idle(c.game));
    GameHarness.press(-6);
    assertEquals(3, c.gameState);
    int used = c.game.timeUsed;
    // Real sleeps check the clock: 1.5 s in pause must leave timeUsed unchanged, and 0.5 s after
    // resuming must raise it.
    GameHarness.sleep(1500);
    assertEquals("the clock stands in pause", used, c.game.timeUsed);
    GameHarness.press(-6);
    assertEquals(2, c.gameState);
    GameHarness.sleep(500);
    assertTrue("the clock runs again", c.game.timeUsed > used);
    GameHarness.press(-6);
    GameHarness.press(-7);
    assertEquals(6, c.screenState);
  }
  
  @Test
  public void fixedPieceRejectsKeysWithSoundFour()
  {
    GameHarness.choose(20, 22, 7);
    GameLogic g = c.game;
    GameHarness.waitFor("a level", () -> (c.gameState == 2) && GameHarness.idle(g));
    // A pending tutorial hint takes key 5 first, so later keys reach the level.
    if (c.tutorialPending) {
      GameHarness.press(53);
    }
    c.sound.mode = 3;
    // Right presses step the selection, at most 20 times, until a piece of kind 7 is selected.
    for (int i = 0; (g.creatures[g.selected].getKind() != 7) && (i < 20); i++) {
      GameHarness.press(-4);
    }
    Creature fixed = g.creatures[g.selected];
    int flags = fixed.encodeFlags();
    // Keys 1 and 3 must leave the fixed piece's encoded flags and the turn count unchanged, and
    // sound 4 must play.
    GameHarness.press(49);
    GameHarness.press(51);
    assertEquals(flags, fixed.encodeFlags());
    assertEquals(0, g.turns);
    assertTrue(c.sound.isPlaying((byte)4));
    GameHarness.press(-6);
    GameHarness.press(-7);
  }
  
  @Test
  public void eachMeetingEdgeDecidesSolved()
  {
    // An up piece at (0, 0) with red left, blue right, green bottom; a down piece beside it whose
    // left edge is blue; an up piece at (0, 2) and the down piece below it, meeting on red.
    int up = 1 | (2 << 3) | (2 << 5) | (3 << 7);
    int[][] grid = new int[6][7];
    grid[0][0] = 1 | (1 << 3) | (2 << 5) | (3 << 7);
    grid[0][1] = 1 | (1 << 3) | (3 << 5) | (2 << 7);
    grid[0][2] = up;
    grid[1][2] = 1 | (2 << 3) | (1 << 5) | (1 << 7);
    GameLogic g = new GameLogic(null);
    g.init(null, grid);
    assertTrue(g.isSolved());
    // Each change is undone before the next case, so only one edge differs at a time.
    g.creatures[1].swapFrames();
    assertFalse("left and right edges differ", g.isSolved());
    g.creatures[1].swapFrames();
    g.creatures[3].flipFacing();
    assertFalse("the horizontal edges differ", g.isSolved());
    // A down piece does not meet the piece below it.
    grid = new int[6][7];
    grid[0][1] = up;
    grid[1][1] = 1 | (1 << 3);
    g.init(null, grid);
    assertTrue(g.isSolved());
  }
  
  @Test
  public void everyLayoutIsStoredSolvedAndStartsScrambled()
  {
    // Each layout is a flat array of six rows of seven, copied row by row into the grid.
    for (int level = 0; level < GameCanvas.levelCount; level++) {
      int[][] grid = new int[6][7];
      for (int row = 0; row < 6; row++) {
        System.arraycopy(GameCanvas.levelLayouts[level], row * 7, grid[row], 0, 7);
      }
      GameLogic g = new GameLogic(null);
      g.init(null, grid);
      assertTrue("level " + (level + 1) + " is stored solved", g.isSolved());
      // start scrambles the pieces, so no layout may come back solved.
      g.start();
      assertFalse("level " + (level + 1) + " starts scrambled", g.isSolved());
    }
  }
}

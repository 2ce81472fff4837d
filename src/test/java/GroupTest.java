/*
 * Drives the running game through the harness to the end of a group of five levels. Each test
 * calls startAt, which clears the records and writes currentLevel, levelType and the pyramid grid
 * between the two fire presses, so the menu is built from that progress. Solving a level leads to
 * the pyramid (gameState 6), then to the next level, the name entry and the high-score table. A
 * second start reads the saved table and pyramid back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Finishing groups of five levels: the pyramid, the name entry and high scores, the closing after
// level 45; and replaying a finished group.
public class GroupTest
{
  // A first start with records cleared, where the progress is set before the menu is built.
  static GameCanvas startAt(int level, int[][] grid)
  {
    // Records are cleared only once a canvas has already run, so a later start in the same run
    // behaves as a first start.
    if (GameHarness.canvas() != null) {
      GameHarness.clearRecords();
    }
    GameCanvas c = GameHarness.start();
    GameHarness.waitFor("the intro", () -> c.screenState == 4);
    // The first fire press leaves the intro; the progress set before the second press, on the
    // language screen, is what the menu sees.
    GameHarness.press(-5);
    c.currentLevel = level;
    c.levelType = 1;
    c.pyramidGrid = grid;
    GameHarness.press(-5);
    GameHarness.waitFor("the main menu", () -> c.screenState == 6);
    return c;
  }
  
  @Test
  public void levelFiveLaysAStoneSavesAndTheNameGoesToTheTable()
  {
    GameCanvas c = startAt(5, new int[3][5]);
    GameHarness.choose(20, 22, 7);
    GameHarness.solve();
    GameHarness.press(-6);
    GameHarness.waitFor("the pyramid", () -> c.gameState == 6);
    // Level 5 ends a group, so an empty 3 by 5 grid gets its first stone, value 16, at row 2,
    // column 0.
    assertEquals(16, c.game.getGrid()[2][0]);
    GameHarness.press(-6);
    GameHarness.waitFor("level 6", () -> (c.gameState == 2) && "6".equals(c.screen.levelName));
    assertEquals(16, c.pyramidGrid[2][0]);
    // One pending score waits for the name entry that the two soft keys below open as screen 14.
    assertEquals(1, c.pendingScores.size());
    int score = ((int[])c.pendingScores.elementAt(0))[1];
    assertTrue(score > 0);
    GameHarness.press(-6, -7);
    assertEquals(14, c.screenState);
    // On the keypad, 2 pressed twice gives B and 6 gives M, so only the last two letters of the
    // field are checked.
    GameHarness.press(50, 50, 54);
    String name = c.dialogs[0].text;
    assertTrue(name, name.endsWith("BM"));
    GameHarness.press(-5);
    assertEquals(9, c.screenState);
    assertEquals(name, c.menuItems[0].names[0]);
    assertEquals(score, c.menuItems[0].scores[0]);
    // A fresh start must show the same score and stone, which proves both were saved.
    GameCanvas next = GameHarness.toMenu();
    assertEquals(score, next.menuItems[0].scores[0]);
    assertEquals(16, next.pyramidGrid[2][0]);
  }
  
  @Test
  public void levelFortyFiveLeadsToTheClosingAndOpensAllLevels()
  {
    // Only the top stone at row 0, column 2 is missing, so finishing level 45 completes the
    // pyramid.
    GameCanvas c = startAt(45, new int[][] { { 0, 0, 0, 0, 0 }, { 0, 16, 16, 16, 0 }, { 16, 16, 16, 16, 16 } });
    GameHarness.choose(20, 22, 7);
    GameHarness.solve();
    GameHarness.press(-6);
    GameHarness.waitFor("the pyramid", () -> c.gameState == 6);
    GameHarness.press(-6);
    assertEquals(7, c.gameState);
    assertEquals(16, c.pyramidGrid[0][2]);
    assertEquals(1, c.levelMode);
    // The closing texts take long to scroll, hence the 60 second limit before the name entry.
    GameHarness.waitFor("the closing texts to scroll by", () -> c.screenState == 14, 60000);
    GameHarness.press(-5, -7);
    GameHarness.choose(20, 22);
    // After the closing every group is open, so Play holds the level entry plus nine groups.
    assertEquals("a level entry and nine groups", 10, c.mainMenu.selected.parent.children.size());
  }
  
  @Test
  public void groupEntryReplaysFromItsFirstLevelWithItsOwnScore()
  {
    GameCanvas c = startAt(7, new int[3][5]);
    GameHarness.choose(20, 22, 8);
    GameHarness.waitFor("level 1", () -> (c.gameState == 2) && "1".equals(c.screen.levelName));
    GameHarness.solve();
    GameHarness.press(-6);
    GameHarness.waitFor("level 2", () -> (c.gameState == 2) && "2".equals(c.screen.levelName));
    // The replay keeps its score in replayScore, leaves levelScore at 0 and doesn't move
    // currentLevel back from 7.
    assertTrue(c.replayScore > 0);
    assertEquals(0, c.levelScore);
    assertEquals(7, c.currentLevel);
  }
}

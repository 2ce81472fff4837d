/*
 * Exercises the main menu through the harness, reached once for the whole class. choose selects
 * entries by id, and the tests rely on the state each one leaves, so they end on the main menu.
 * The sound and new game tests open the saved record named MAYA with SaveStream to prove each
 * change was written.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The menu: navigation, high-score tables, sound option, new game and exit.
public class MenuTest
{
  @BeforeClass
  public static void startGame()
  {
    GameHarness.toMenu();
  }
  
  @Test
  public void upDownWrapFireOpensAndBackStopsAtTheTop()
  {
    GameHarness.choose();
    MenuView menu = GameHarness.canvas().mainMenu;
    // Down presses reach entry 20 within six steps.
    for (int i = 0; (menu.selected.id != 20) && (i < 6); i++) {
      GameHarness.press(-2);
    }
    MenuEntry play = menu.selected;
    // Up from entry 20 reaches 12 and down returns, so the list wraps.
    GameHarness.press(-1);
    assertEquals(12, menu.selected.id);
    GameHarness.press(-2);
    assertSame(play, menu.selected);
    GameHarness.press(-5);
    assertSame(play, menu.selected.parent);
    // Back from the submenu returns to its parent; a second back at the top stays there.
    GameHarness.press(-7);
    assertSame(play, menu.selected);
    GameHarness.press(-7);
    assertSame(play, menu.selected);
  }
  
  @Test
  public void highScoreTablesStepBothWaysAndWrap()
  {
    GameHarness.choose(9);
    GameCanvas c = GameHarness.canvas();
    assertEquals(9, c.screenState);
    int first = c.selectedIndex;
    GameHarness.press(-4);
    // Nine tables: right steps forward, two left steps land one before the first, as (first + 8) %
    // 9.
    assertEquals((first + 1) % 9, c.selectedIndex);
    GameHarness.press(-3, -3);
    assertEquals((first + 8) % 9, c.selectedIndex);
    GameHarness.press(-7);
    assertEquals(6, c.screenState);
  }
  
  @Test
  public void soundOptionCyclesOffEffectsOnAndIsSaved() throws Exception
  {
    GameHarness.choose(8);
    GameCanvas c = GameHarness.canvas();
    // Starting from mode 3, each fire moves to the next mode, 0, 1, 3 and back to 0, and the entry
    // shows the matching text.
    int[] modes = { 0, 1, 3, 0 };
    int[] labels = { 107, 108, 109, 107 };
    c.sound.mode = 3;
    for (int i = 0; i < modes.length; i++) {
      GameHarness.press(-5);
      assertEquals(modes[i], c.sound.mode);
      assertEquals(c.getText(labels[i]), c.mainMenu.selected.text);
      SaveStream saved = new SaveStream("MAYA");
      saved.open();
      // The first byte is skipped; the second holds the sound mode.
      saved.readByte();
      assertEquals(modes[i], saved.readByte());
      saved.close();
    }
  }
  
  @Test
  public void newGameResetsProgressOnlyOnYes() throws Exception
  {
    GameCanvas c = GameHarness.canvas();
    c.currentLevel = 9;
    c.pyramidGrid[2][0] = 16;
    c.levelType = 1;
    GameHarness.choose(20, 23);
    // Entry 23 asks first in screen 41; back keeps the progress, the other soft key resets it.
    assertEquals(41, c.screenState);
    GameHarness.press(-7);
    assertEquals(6, c.screenState);
    assertEquals(9, c.currentLevel);
    GameHarness.choose(20, 23);
    GameHarness.press(-6);
    assertEquals(6, c.screenState);
    assertEquals(1, c.currentLevel);
    assertEquals(0, c.pyramidGrid[2][0]);
    assertEquals(-1, c.levelType);
    SaveStream saved = new SaveStream("MAYA");
    saved.open();
    saved.readByte();
    saved.readByte();
    // The saved level is the second int, after two bytes.
    saved.readInt();
    assertEquals(1, saved.readInt());
    saved.close();
  }
  
  @Test
  public void exitNoReturnsToTheMenuAndYesEndsTheGame()
  {
    GameCanvas c = GameHarness.canvas();
    GameHarness.choose(12, 16);
    assertEquals(6, c.screenState);
    assertTrue(c.midlet.running);
    GameHarness.choose(12, 15);
    // The game must stop its main thread; the restart after it gives later tests a menu again.
    GameHarness.waitFor("the game to end", () -> !c.midlet.running && !c.midlet.mainThread.isAlive());
    GameHarness.toMenu();
  }
}

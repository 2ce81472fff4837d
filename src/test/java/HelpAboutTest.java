/*
 * Opens the help and about screens from a menu reached once for the class, and checks paging,
 * piece icons and scrolling by key presses and waits on the animation. Each test ends on the main
 * menu so the next one can choose from it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// Help pages with their piece icons and scrolling; the scrolling about text.
public class HelpAboutTest
{
  @BeforeClass
  public static void startGame()
  {
    GameHarness.toMenu();
  }
  
  @Test
  public void helpPagesTurnShowIconsAndScroll()
  {
    GameCanvas c = GameHarness.canvas();
    GameHarness.choose(10);
    assertEquals(10, c.screenState);
    assertEquals(0, c.helpPage);
    // The page counter reads page one of three.
    assertTrue(c.helpBuffer.toString().endsWith(" 1/3"));
    // A right press and key 6 step two pages; fire on the last page wraps to the first and a left
    // press wraps back.
    GameHarness.press(-4, 54);
    assertEquals(2, c.helpPage);
    GameHarness.waitFor("the piece icons", () -> c.animators[0].y > 0);
    GameHarness.press(-5);
    assertEquals(0, c.helpPage);
    GameHarness.press(-3);
    assertEquals(2, c.helpPage);
    // Key 8 is held, not pressed, so the page scrolls until it is released.
    c.keyPressed(56);
    GameHarness.waitFor("the page to scroll", () -> c.scrollOffsetY < 0);
    c.keyReleased(56);
    GameHarness.press(-7);
    assertEquals(6, c.screenState);
  }
  
  @Test
  public void aboutShowsNameAndVersionScrollsAndLoops()
  {
    GameCanvas c = GameHarness.canvas();
    GameHarness.choose(11);
    assertEquals(11, c.screenState);
    String about = c.getText(1);
    assertTrue(about, about.contains(c.midlet.getAppProperty("MIDlet-Name").toUpperCase()));
    assertTrue(about, about.contains(c.midlet.getAppProperty("MIDlet-Version")));
    // The text scrolls up past the top, then starts again from below the screen.
    GameHarness.waitFor("the text to scroll off", () -> c.scrollOffsetY < -11, 60000);
    GameHarness.waitFor("the text to start again", () -> c.scrollOffsetY > 90, 60000);
    GameHarness.press(53);
    assertEquals(6, c.screenState);
  }
}

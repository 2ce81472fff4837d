import org.junit.Test;

// The start: splash, logo, loader and intro pass by themselves; a first start asks for the
// language, and confirming it opens the main menu.
public class StartTest
{
  @Test
  public void firstStartShowsLanguageThenMenu()
  {
    GameCanvas game = GameHarness.start();
    GameHarness.waitFor("the intro", () -> game.screenState == 4);
    GameHarness.waitFor("the language screen", () -> game.screenState == 5);
    GameHarness.press(-5);
    GameHarness.waitFor("the main menu", () -> (game.screenState == 6) && (game.mainMenu != null) && (game.mainMenu.selected != null));
  }
}

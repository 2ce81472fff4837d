/*
 * Starts the game a second time and checks what it reads back from the saved records. The language
 * test clears the records so the language screen shows; the other test changes progress, a score
 * table and the sound mode in memory and relies on the sound option to write them out.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// What a restart keeps: the chosen language, and the progress, scores and sound mode.
public class RestartTest
{
  @Test
  public void chosenLanguageIsSavedAndLaterStartsSkipTheScreen()
  {
    if (GameHarness.canvas() != null) {
      GameHarness.clearRecords();
    }
    GameCanvas c = GameHarness.start();
    GameHarness.waitFor("the intro", () -> c.screenState == 4);
    GameHarness.press(-5);
    assertEquals(5, c.screenState);
    String english = c.getText(128);
    // Right then key 5 picks the second language, index 1, whose text 128 differs.
    GameHarness.press(-4, 53);
    assertEquals(6, c.screenState);
    assertEquals(1, c.languageIndex);
    assertNotEquals(english, c.getText(128));
    GameCanvas next = GameHarness.start();
    GameHarness.waitFor("the intro", () -> next.screenState == 4);
    GameHarness.press(-5);
    // With a language saved, fire on the intro goes straight to the main menu.
    assertEquals(6, next.screenState);
    assertEquals(1, next.languageIndex);
  }
  
  @Test
  public void progressScoresAndSoundModeAreKept()
  {
    GameCanvas c = GameHarness.toMenu();
    c.currentLevel = 12;
    c.pyramidGrid[2][0] = 16;
    c.menuItems[3].addScore("ANNA", 500);
    c.sound.mode = 3;
    // The sound option saves the game.
    GameHarness.choose(8, 13);
    GameCanvas next = GameHarness.toMenu();
    assertEquals(12, next.currentLevel);
    assertEquals(16, next.pyramidGrid[2][0]);
    assertEquals("ANNA", next.menuItems[3].names[0]);
    assertEquals(500, next.menuItems[3].scores[0]);
    assertEquals(0, next.sound.mode);
  }
}

import static org.junit.Assert.*;

import org.junit.Test;

// The first Play asks for the tutorial; yes plays its six stages with their hints, then level 1.
public class TutorialTest
{
  @Test
  public void firstPlayAsksThenSixStagesThenLevelOne()
  {
    GameCanvas c = GameHarness.toMenu();
    GameHarness.choose(20, 22);
    assertEquals(41, c.screenState);
    assertTrue(c.levelSelectPending);
    GameHarness.press(-6);
    for (int stage = 1; stage <= 6; stage++) {
      final int index = stage;
      GameHarness.waitFor("stage " + stage, () -> (c.stageIndex == index) && (c.gameState == 2) && (c.levelType == 0));
      assertTrue(c.tutorialStep);
      GameHarness.solve();
      GameHarness.press(-6);
    }
    GameHarness.waitFor("level 1", () -> (c.levelType == 1) && (c.gameState == 2));
    assertEquals(7, c.screenState);
    assertEquals("1", c.screen.levelName);
  }
}

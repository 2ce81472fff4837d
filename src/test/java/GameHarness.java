import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real GameMIDlet headless in MicroEmulator inside the test JVM (one JVM per test class),
 * with record stores in memory, and drives it as the phone does: keys go to the canvas's
 * keyPressed/keyReleased and are handled by the game loop.
 */
class GameHarness
{
  static final String[] ARGS = { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "128", "160",
    "--propertiesjad", "target/game.jad", "GameMIDlet" };
  
  /**
   * The first call starts MicroEmulator and the game; later calls end the running game and start a
   * new GameMIDlet in the same emulator, so the record stores are kept, as on a phone.
   */
  static GameCanvas start()
  {
    final GameCanvas old = GameCanvas.getInstance();
    if (old == null) {
      Headless.main(ARGS);
    } else {
      old.midlet.destroyApp(true);
      join(old.midlet.mainThread);
      ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }
    waitFor("the game to start", () -> GameCanvas.getInstance() != old && canvas().midlet.running);
    return canvas();
  }
  
  // Deletes every record store, so the next start is a first start.
  static void clearRecords()
  {
    MIDletBridge.getRecordStoreManager().deleteStores();
  }
  
  /**
   * Starts the game and takes it to the main menu, skipping the intro and, on a first start,
   * confirming the language screen.
   */
  static GameCanvas toMenu()
  {
    GameCanvas c = start();
    waitFor("the intro", () -> c.screenState == 4);
    press(-5);
    if (c.screenState == 5) {
      press(-5);
    }
    waitFor("the main menu", () -> c.screenState == 6);
    return c;
  }
  
  // Goes back to the top level of the menu, then opens the entries with these ids in turn.
  static void choose(int... ids)
  {
    GameCanvas c = canvas();
    waitFor("the menu", () -> c.screenState == 6);
    while (c.mainMenu.selected.parent.parent != null) {
      press(-7);
    }
    for (int id : ids) {
      for (int i = 0; (c.mainMenu.selected.id != id) && (i < 12); i++) {
        press(-2);
      }
      press(-5);
    }
  }
  
  /**
   * Solves the running level by keys: for each piece the shortest row of keys 1 and 3 its kind
   * takes that brings back the frames the layout holds, then 5. Outer edges need not match the
   * layout, so the board may report solved sooner; then it takes no more turns and 5 follows.
   */
  static void solve()
  {
    GameCanvas c = canvas();
    waitFor("a level", () -> (c.screenState == 7) && (c.gameState == 2) && (c.game != null));
    GameLogic g = c.game;
    waitFor("the pieces to drop in", () -> idle(g));
    if (c.tutorialPending || c.tutorialStep) {
      press(53);
    }
    if (c.tutorialStep) {
      press(53);
    }
    for (int row = 0; (row < g.cellIndex.length) && !solved(g); row++) {
      for (int col = 0; (col < g.cellIndex[0].length) && !solved(g); col++) {
        int index = g.cellIndex[row][col];
        if (index >= 0) {
          Creature goal = new Creature();
          goal.init(c, 0, 0, (row + col) % 2 == 0, g.grid[row][col]);
          String keys = keysFor(g.creatures[index], goal);
          if (keys.length() > 0) {
            select(g, row, col);
          }
          for (int k = 0; (k < keys.length()) && !solved(g); k++) {
            press(keys.charAt(k));
            // The game decides solved in the update that ends the turn.
            waitFor("the turn", () -> idle(g) && (g.isSolved() == solved(g)));
          }
        }
      }
    }
    waitFor("the solved board", () -> solved(g));
    press(53);
    waitFor("the result", () -> c.gameState == 5);
  }
  
  static boolean solved(GameLogic g)
  {
    return (g.getState() & 0x8) != 0;
  }
  
  static boolean idle(GameLogic g)
  {
    for (int i = 0; i < g.creatures.length; i++) {
      if (g.creatures[i].state != 0) {
        return false;
      }
    }
    return !g.busy;
  }
  
  // Breadth first over rows of up to three keys that the piece's kind takes.
  private static String keysFor(Creature piece, Creature goal)
  {
    int kind = piece.getKind();
    String[] rows = { "", "1", "3", "11", "13", "31", "33", "111", "113", "131", "311", "133", "313", "331" };
    for (String keys : rows) {
      Creature copy = new Creature();
      copy.init(null, 0, 0, piece.getMirrored(), piece.encodeFlags());
      boolean taken = true;
      for (int k = 0; k < keys.length(); k++) {
        if (keys.charAt(k) == '1') {
          taken &= (kind == 1) || (kind == 2) || (kind == 4) || (kind == 5);
          copy.flipFacing();
        } else {
          taken &= (kind == 1) || (kind == 3) || (kind == 4) || (kind == 6);
          copy.swapFrames();
        }
      }
      if (taken && (copy.getFrame(0) == goal.getFrame(0)) && (copy.getFrame(1) == goal.getFrame(1)) && (copy.getFrame(2) == goal.getFrame(2))) {
        return keys;
      }
    }
    throw new AssertionError("no keys turn the piece back");
  }
  
  /**
   * Moves the selection with the arrow keys along the shortest path, found by asking a copy of
   * the board where each key leads from each piece.
   */
  private static void select(GameLogic g, int row, int col)
  {
    GameLogic probe = new GameLogic(null);
    probe.init(null, g.grid);
    int[] keys = { -1, -2, -3, -4 };
    int[] from = new int[g.creatures.length];
    int[] via = new int[from.length];
    Arrays.fill(from, -2);
    from[g.selected] = -1;
    LinkedList<Integer> queue = new LinkedList<>();
    queue.add(g.selected);
    while (!queue.isEmpty()) {
      int piece = queue.remove();
      for (int key : keys) {
        probe.selected = piece;
        probe.onNudge(key);
        if (from[probe.selected] == -2) {
          from[probe.selected] = piece;
          via[probe.selected] = key;
          queue.add(probe.selected);
        }
      }
    }
    LinkedList<Integer> path = new LinkedList<>();
    for (int piece = g.cellIndex[row][col]; from[piece] >= 0; piece = from[piece]) {
      path.addFirst(via[piece]);
    }
    for (int key : path) {
      press(key);
    }
    assertEquals(g.cellIndex[row][col], g.selected);
  }
  
  static GameCanvas canvas()
  {
    return GameCanvas.getInstance();
  }
  
  /**
   * Presses and releases a key once the game takes keys, and returns when the game loop has
   * handled both (or has ended: the exit event leaves the rest of the queue unhandled).
   */
  static void press(int key)
  {
    final GameCanvas c = canvas();
    waitFor("the game to take keys", () -> !c.loading);
    c.keyPressed(key);
    c.keyReleased(key);
    waitFor("key " + key + " to be handled", () -> {
      if (!c.midlet.running) {
        return true;
      }
      for (Object event : c.eventQueue.toArray()) {
        int type = ((Event)event).type;
        if ((type == 48) || (type == 64)) {
          return false;
        }
      }
      return true;
    });
  }
  
  static void press(int... keys)
  {
    for (int key : keys) {
      press(key);
    }
  }
  
  static void waitFor(String what, BooleanSupplier condition)
  {
    waitFor(what, condition, 20000);
  }
  
  static void waitFor(String what, BooleanSupplier condition, long timeoutMs)
  {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
      {
        GameCanvas c = canvas();
        throw new AssertionError("timed out waiting for " + what
          + (c == null ? "" : " (screenState " + c.screenState + ", gameState " + c.gameState + ")"));
      }
      sleep(20);
    }
  }
  
  static void sleep(long ms)
  {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
  
  private static void join(Thread thread)
  {
    try {
      if (thread != null) {
        thread.join(5000);
      }
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}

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

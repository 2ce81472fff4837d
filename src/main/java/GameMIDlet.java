/*
 * Starts and stops the game: startApp makes the canvas only on its first call, shows it, sets
 * running and starts a new thread on it; destroyApp only clears running, and stopGame follows it
 * with notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the one GameCanvas and runs its game loop on mainThread.
 */
public class GameMIDlet
  extends MIDlet
{
  public boolean running;
  public Thread mainThread;
  private GameCanvas canvas;
  
  protected void startApp()
  {
    if (canvas == null) {
      canvas = new GameCanvas(this);
    }
    Display.getDisplay(this).setCurrent(canvas);
    running = true;
    mainThread = new Thread(canvas);
    mainThread.start();
  }
  
  protected void pauseApp() {}
  
  public void destroyApp(boolean unconditional)
  {
    running = false;
  }
  
  public void stopGame()
  {
    destroyApp(true);
    notifyDestroyed();
  }
}

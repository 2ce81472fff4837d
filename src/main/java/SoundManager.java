import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One player a slot, made at load time from the resource's bytes. mode is a mask of the sound
 * types a slot can have: 1 effects, 2 music. Without a working sound device a player may fail at
 * any step; that only leaves the sound unheard.
 */
public final class SoundManager {
  byte mode;
  Player[] players;
  byte[] types;

  public SoundManager(byte mode, byte slots)
  {
    this.mode = mode;
    players = new Player[slots];
    types = new byte[slots];
  }

  final void load(byte id, String path, String mime, byte type, GameCanvas canvas)
  {
    types[id] = type;
    try {
      Player player = Manager.createPlayer(new ByteArrayInputStream(canvas.readResource(path)), mime);
      players[id] = player;
      player.realize();
      player.prefetch();
    } catch (Throwable t) {}
  }

  // plays from the start when the slot's type is on in mode
  final void play(byte id, int loops)
  {
    Player player = players[id];
    if ((player == null) || ((mode & types[id]) == 0)) return;
    try {
      player.stop();
      player.setLoopCount(loops);
      player.setMediaTime(0);
      player.start();
    } catch (Throwable t) {}
  }

  final void stop(byte id)
  {
    try {
      players[id].stop();
    } catch (Throwable t) {}
  }

  final void stopAll()
  {
    for (int i = 0; i < players.length; i++)
      stop((byte)i);
  }

  final boolean isPlaying(byte id)
  {
    return (players[id] != null) && (players[id].getState() == Player.STARTED);
  }
}

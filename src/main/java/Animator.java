import javax.microedition.lcdui.Graphics;

/**
 * The small animated function icon drawn beside a piece kind: functionTiles tile 0 for the fixed
 * kind 7, three frames from tile 1 + 3 * (kind - 1) for kinds 1 to 6.
 */
final class Animator {
  int kind;
  int x;
  int y;
  int frame;
  int timer;

  final void setType(int kind)
  {
    this.kind = kind;
  }

  final void setPosition(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  /**
   * Steps a frame every 0.3 s (19660 in 16.16).
   */
  final void update(int delta)
  {
    this.timer += delta;
    if (this.timer >= 19660) {
      this.timer = 0;
      this.frame = (this.frame + 1) % 3;
    }
  }

  final void paint(Graphics g)
  {
    int tile = this.kind == 7 ? 0 : 1 + 3 * (this.kind - 1) + this.frame;
    GameCanvas.getInstance().functionTiles.drawTile(g, tile, this.x, this.y, (byte) 0);
  }
}

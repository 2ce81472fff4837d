import javax.microedition.lcdui.Graphics;

/**
 * The level's own part of the game screen: the board background from levelBgTiles (tile 0 over
 * the board, tiles 1 to 4 its top left, top right, bottom left and bottom right corners), and the
 * level box with the level name and the time left.
 */
final class LevelView {
  GameCanvas canvas;
  boolean showLevel = true;
  boolean showBoard = true;
  String levelName = "";

  final void init(GameCanvas canvas)
  {
    this.canvas = canvas;
  }

  final void setOptions(boolean showLevel, boolean showBoard)
  {
    this.showLevel = showLevel;
    this.showBoard = showBoard;
  }

  final void setLevelName(String name)
  {
    this.levelName = name;
  }

  /**
   * The board spans x 10 to 118 and y 44 to 152; secondsLeft below 0 draws no time.
   */
  final void paint(Graphics g, int secondsLeft)
  {
    TileSet tiles = this.canvas.levelBgTiles;
    if (this.showBoard) {
      tiles.setClip(10, 44, 118, 152);
      for (int x = 10; x < 118; x += tiles.getWidth(0))
        for (int y = 44; y < 152; y += tiles.getHeight(0))
          tiles.drawFrame(g, 0, x, y);
      tiles.drawFrame(g, 1, 10, 44);
      tiles.drawFrame(g, 2, 118, 44);
      tiles.drawFrame(g, 3, 10, 152);
      tiles.drawFrame(g, 4, 118, 152);
    }
    g.setClip(0, 0, 128, 160);
    this.canvas.setTextStyle(g, 0, 0, 16232721);
    if (this.showLevel) {
      g.drawImage(this.canvas.hudLevelImage, 64, 159, 33);
      this.canvas.drawString(g, this.levelName, 64, 157, 33);
    }
    if (secondsLeft >= 0)
      this.canvas.drawString(g, secondsLeft / 60 + ":" + secondsLeft % 60 / 10 + secondsLeft % 10, 125, 157, 40);
  }
}

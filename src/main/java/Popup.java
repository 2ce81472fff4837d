import javax.microedition.lcdui.Graphics;

/**
 * The box over the board that shows the result of a level or tutorial stage: a title and its lines.
 */
final class Popup {
  String title;
  String[] lines;

  Popup(String title, String[] lines)
  {
    this.title = title;
    this.lines = lines;
  }

  final void paint(Graphics g)
  {
    GameCanvas canvas = GameCanvas.getInstance();
    int height = 22 + 11 * this.lines.length;
    int top = 88 - height / 2;
    g.setClip(0, 0, 128, 160);
    g.setColor(GameCanvas.palette[1]);
    g.fillRect(12, top, 104, height);
    g.setColor(GameCanvas.palette[0]);
    g.drawRect(12, top, 103, height - 1);
    canvas.setTextStyle(g, 0, 1, 16646401);
    canvas.drawString(g, this.title, 64, top + 5, 17);
    canvas.setTextStyle(g, 0, 0, 16232721);
    for (int i = 0; i < this.lines.length; i++)
      canvas.drawString(g, this.lines[i], 64, top + 17 + 11 * i, 17);
  }
}

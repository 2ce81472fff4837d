import javax.microedition.lcdui.Graphics;

/**
 * A high-score table: a title over rows of rank, name and score, best score first. A negative
 * score marks a row nobody has reached yet and is drawn as "-".
 */
public final class MenuItem {
  GameCanvas canvas;
  public String title;
  int nameLength;
  String[] names;
  int[] scores;
  int[] defaults;
  int x;
  int y;
  int width;
  int height;

  // order is not used: a higher score always ranks first
  public MenuItem(GameCanvas canvas, int rows, int nameLength, byte order)
  {
    this.canvas = canvas;
    this.nameLength = nameLength;
    names = new String[rows];
    scores = new int[rows];
    defaults = new int[rows];
  }

  final void setBounds(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  // the scores reset puts in the rows
  final void setValues(int[] values)
  {
    defaults = values;
  }

  final void reset()
  {
    for (int i = 0; i < scores.length; i++)
      scores[i] = Integer.MIN_VALUE;
    for (int i = 0; i < scores.length; i++)
      addScore("-", defaults[i]);
  }

  // Inserts below the scores that are at least as high; the lowest row falls off.
  final void addScore(String name, int score)
  {
    if (name.length() > nameLength) name = name.substring(0, nameLength);
    for (int i = 0; i < scores.length; i++) {
      if (score > scores[i]) {
        for (int j = scores.length - 1; j > i; j--) {
          names[j] = names[j - 1];
          scores[j] = scores[j - 1];
        }
        names[i] = name;
        scores[i] = score;
        return;
      }
    }
  }

  final void load(SaveStream stream) throws Exception
  {
    for (int i = 0; i < scores.length; i++) {
      names[i] = stream.readUTF();
      scores[i] = stream.readInt();
    }
  }

  final void save(SaveStream stream) throws Exception
  {
    for (int i = 0; i < scores.length; i++) {
      stream.writeUTF(names[i]);
      stream.writeInt(scores[i]);
    }
  }

  // The title on the top line, the rows spread evenly below it.
  final void paint(Graphics g)
  {
    canvas.setTextStyle(g, 0, 1, 16646401);
    canvas.drawString(g, title, x + width / 2, y, 17);
    canvas.setTextStyle(g, 0, 0, 16232721);
    for (int i = 0; i < scores.length; i++) {
      int rowY = y + (i + 1) * height / (scores.length + 1);
      canvas.drawString(g, (i + 1) + ". " + names[i], x, rowY, 20);
      canvas.drawString(g, scores[i] < 0 ? "-" : Integer.toString(scores[i]), x + width, rowY, 24);
    }
  }
}

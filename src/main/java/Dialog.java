import javax.microedition.lcdui.Graphics;

/**
 * Name entry with the phone keypad: a key 2 to 9 adds its first letter, pressing it again within
 * a second turns that letter into the next one, and a pause or another key keeps it. text always
 * holds what is shown, the pending letter last. Left removes the last letter.
 */
public final class Dialog {
  static final String[] KEYS = { " ", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };

  GameCanvas canvas;
  public String text = "";
  int maxLength;
  String mark;
  byte mode;
  // the key of the pending letter, -1 when none, and its letter index
  int pendingKey = -1;
  int letter;
  // 16.16 seconds since the last key
  int idle;

  public Dialog(GameCanvas canvas)
  {
    this.canvas = canvas;
  }

  // width is not needed: paint centres the name. mode as in setMode.
  final void setup(int maxLength, int width, byte mode, String mark)
  {
    this.maxLength = maxLength;
    this.mode = mode;
    this.mark = mark;
  }

  // 1: the keys give letters; otherwise their digits
  final void setMode(byte mode)
  {
    this.mode = mode;
  }

  // starts again from text, with no letter pending
  final void refresh()
  {
    pendingKey = -1;
  }

  final void keyPressed(int key)
  {
    int length = text.length();
    if (key == -3) {
      if (length > 0) text = text.substring(0, length - 1);
      pendingKey = -1;
    }
    if ((key < 48) || (key > 57)) return;
    String letters = mode == 1 ? KEYS[key - 48] : String.valueOf((char)key);
    if (key == pendingKey) {
      letter = (letter + 1) % letters.length();
      text = text.substring(0, length - 1) + letters.charAt(letter);
    } else {
      pendingKey = -1;
      if ((letters.length() == 0) || (length >= maxLength)) return;
      letter = 0;
      text += letters.charAt(0);
      // a key with one letter leaves nothing to choose
      if (letters.length() > 1) pendingKey = key;
    }
    idle = 0;
  }

  // the pause is counted from the release
  final void keyReleased()
  {
    idle = 0;
  }

  final void update(int delta)
  {
    if ((idle += delta) >= 65536) pendingKey = -1;
  }

  // The name padded with the mark to maxLength; the pending letter, or else the next place, is
  // highlighted.
  final void paint(Graphics g, int x, int y, int anchor)
  {
    String shown = text;
    while (shown.length() < maxLength)
      shown += mark;
    int width = canvas.stringWidth(shown);
    if ((anchor & 1) != 0) x -= width / 2;
    else if ((anchor & 8) != 0) x -= width;
    anchor = anchor & 50 | 4;
    canvas.setTextStyle(g, 0, 0, 16232721);
    canvas.drawString(g, shown, x, y, anchor);
    int at = pendingKey < 0 ? text.length() : text.length() - 1;
    if (at < shown.length()) {
      canvas.setTextStyle(g, 0, 1, 16646401);
      canvas.drawString(g, shown.substring(at, at + 1), x + canvas.stringWidth(shown.substring(0, at)), y, anchor);
    }
  }
}

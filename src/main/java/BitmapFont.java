import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Glyph tiles with one image per colour; character i of the map (the .fff, a UTF string) is glyph
 * i. Characters not in the map, such as space, advance 4 px and draw nothing.
 */
final class BitmapFont
{
  TileSet glyphs;
  String map;
  
  BitmapFont(byte id) {}
  
  final void load(String png, String fss, String fff, GameCanvas canvas)
    throws Exception
  {
    glyphs = canvas.loadTileSet(png, fss);
    map = new DataInputStream(new ByteArrayInputStream(canvas.readResource(fff))).readUTF();
  }
  
  final void addImage(Image image)
  {
    glyphs.addImage(image);
  }
  
  private int advance(int glyph)
  {
    return glyph < 0 ? 4 : glyphs.getWidth(glyph);
  }
  
  final int stringWidth(String text, int spacing)
  {
    int width = 0;
    for (int index = 0; index < text.length(); index++) {
      width += advance(map.indexOf(text.charAt(index))) + spacing;
    }
    return text.length() > 0 ? width - spacing : 0;
  }
  
  /**
   * MIDP anchors, BASELINE taken as BOTTOM. The glyphs are clipped to the Graphics clip as it is.
   */
  final void drawString(Graphics graphics, String text, int x, int y, int anchor, int spacing, int colour)
  {
    if ((anchor & 0x1) != 0) {
      x -= stringWidth(text, spacing) >> 1;
    } else if ((anchor & 0x8) != 0) {
      x -= stringWidth(text, spacing);
    }
    if ((anchor & 0x2) != 0) {
      y -= glyphs.getHeight(0) >> 1;
    } else if ((anchor & 0x60) != 0) {
      y -= glyphs.getHeight(0);
    }
    int left = graphics.getClipX();
    int top = graphics.getClipY();
    glyphs.setClip(left, top, left + graphics.getClipWidth(), top + graphics.getClipHeight());
    for (int index = 0; index < text.length(); index++)
    {
      int glyph = map.indexOf(text.charAt(index));
      glyphs.drawTile(graphics, glyph, x, y, (byte)colour);
      x += advance(glyph) + spacing;
    }
  }
}

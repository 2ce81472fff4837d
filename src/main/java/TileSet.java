import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tiles cut from one image, or from any of its same-layout images added later. data is a short
 * count, then 7 bytes a tile: x, y, width, height (unsigned), draw offset x, y (signed) and a
 * Sprite transform. Drawing replaces the Graphics clip by this set's own clip.
 */
final class TileSet
{
  Image[] images;
  byte[] data;
  int clipLeft = 0;
  int clipTop = 0;
  int clipRight = 128;
  int clipBottom = 160;
  
  TileSet(Image image, byte[] data, boolean unused)
  {
    images = new Image[] { image };
    this.data = data;
  }
  
  final void addImage(Image image)
  {
    Image[] list = new Image[images.length + 1];
    System.arraycopy(images, 0, list, 0, images.length);
    list[images.length] = image;
    images = list;
  }
  
  final void setClip(int left, int top, int right, int bottom)
  {
    clipLeft = left;
    clipTop = top;
    clipRight = right;
    clipBottom = bottom;
  }
  
  final void drawTile(Graphics graphics, int tile, int x, int y, byte image)
  {
    if (tile < 0) {
      return;
    }
    int at = 2 + 7 * tile;
    graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
    graphics.drawRegion(images[image], data[at] & 0xFF, data[at + 1] & 0xFF, getWidth(tile), getHeight(tile), data[at + 6],
      x + data[at + 4], y + data[at + 5], 20);
  }
  
  final void drawFrame(Graphics graphics, int tile, int x, int y)
  {
    drawTile(graphics, tile, x, y, (byte)0);
  }
  
  final int getWidth(int tile)
  {
    return data[4 + 7 * tile] & 0xFF;
  }
  
  final int getHeight(int tile)
  {
    return data[5 + 7 * tile] & 0xFF;
  }
}

/*
 * Checks the loaded resources of a canvas that has reached the intro. One test walks the
 * GameCanvas fields by reflection and needs each Image, TileSet, Image[] and BitmapFont[] field
 * filled; the other draws on a white 40 by 40 image and reads its top row back to see where a tile
 * set drew.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The loader fills every picture, tile set and font from the packs; tile sets draw within their clip.
public class ResourceTest
{
  static GameCanvas c;
  
  @BeforeClass
  public static void startGame()
  {
    c = GameHarness.start();
    GameHarness.waitFor("the intro", () -> c.screenState == 4);
  }
  
  @Test
  public void loaderFillsEveryImageTileSetAndFont() throws Exception
  {
    // Any new field of these four types must also be loaded by the time the intro shows.
    for (Field field : GameCanvas.class.getDeclaredFields()) {
      Class<?> type = field.getType();
      if ((type == Image.class) || (type == TileSet.class) || (type == Image[].class) || (type == BitmapFont[].class)) {
        Object value = field.get(c);
        // The splash and logo are let go once shown.
        if (!field.getName().equals("splashImage") && !field.getName().equals("logoImage")) {
          assertNotNull(field.getName(), value);
        }
        // Arrays need every element loaded too.
        if (value instanceof Object[]) {
          for (Object element : (Object[])value) {
            assertNotNull(field.getName(), element);
          }
        }
      }
    }
    assertTrue(c.stringWidth("PLAY") > 0);
  }
  
  @Test
  public void tileIsDrawnInsideTheTileSetClipOnly()
  {
    Image image = Image.createImage(40, 40);
    Graphics g = image.getGraphics();
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, 40, 40);
    TileSet tiles = c.wallTiles;
    tiles.setClip(0, 0, 8, 40);
    // Frame -1 draws nothing; frame 0 under a clip 8 pixels wide must colour pixel 2 and leave
    // pixel 10 white.
    tiles.drawFrame(g, -1, 0, 0);
    int[] row = new int[40];
    image.getRGB(row, 0, 40, 0, 1, 40, 1);
    assertEquals("a negative tile draws nothing", 0xFFFFFF, row[2] & 0xFFFFFF);
    tiles.drawFrame(g, 0, 0, 0);
    image.getRGB(row, 0, 40, 0, 1, 40, 1);
    // The clip goes back to the full 128 by 160 before the asserts, since wallTiles belongs to the
    // running game.
    tiles.setClip(0, 0, 128, 160);
    assertNotEquals(0xFFFFFF, row[2] & 0xFFFFFF);
    assertEquals(0xFFFFFF, row[10] & 0xFFFFFF);
  }
}

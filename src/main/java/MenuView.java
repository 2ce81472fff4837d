/*
 * Draws and navigates a tree of MenuEntry items. The children of selected's parent form the
 * visible list, and the parent's text forms the header. moveSelection moves within that list or
 * activates an entry. paintItems draws up to five rows, scrolled to keep the selection in view,
 * and updateScroll drifts each row's fixed-point horizontal offset.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class MenuView {
  /**
   * 1 draws only the selected entry's text; 0 draws the button list.
   */
  int mode = 0;
  boolean enabled = true;
  /**
   * Fixed-point x shift for each of the five visible rows, read with fromFixed in paintItems.
   */
  int[] offsets = null;
  GameCanvas game;
  int scrollOffset = 0;
  MenuEntry selected;

  MenuEntry root = new MenuEntry();

  public MenuView(GameCanvas canvas)
  {
    game = canvas;
    offsets = new int[5];
  }

  // 1 = previous entry, 0 = next entry, 2 = activate the selected entry
  final int moveSelection(int direction)
  {
    // Returns 0 for moves and for back or inert entries. Activating kind -1 climbs to the parent
    // list, kind 1 opens its first child and returns minus the entry's value, and -2 does nothing.
    // Any other kind is returned as it is. Moves wrap: with three entries, previous from index 0
    // goes to index 2.
    if (!this.enabled) return 0;
    if (this.selected == null) return 0;

    if (direction == 1) {
      MenuEntry parent = this.selected.parent;
      int index = parent.children.indexOf(this.selected);
      if (--index == -1)
        index = parent.children.size() - 1;
      this.selected = (MenuEntry)parent.children.elementAt(index);
    }
    if (direction == 0) {
      MenuEntry parent = this.selected.parent;
      int index = parent.children.indexOf(this.selected);
      index++;
      if (index == parent.children.size())
        index = 0;
      this.selected = (MenuEntry)parent.children.elementAt(index);
    }
    if (direction == 2) {
      if (this.selected.kind == -1) {
        this.selected = this.selected.parent;
        return 0;
      }
      if (this.selected.kind == 1) {
        int value = this.selected.value;
        this.selected = (MenuEntry)this.selected.children.elementAt(0);
        return -value;
      }
      if (this.selected.kind == -2)
        return 0;
      return this.selected.kind;
    }
    return 0;
  }

  /**
   * Rows start at y 51 and are 19 pixels high, since extraHeights stays zero. lastRow is one past
   * the selection, or the selection itself when it is last. Once lastRow passes 5, the list
   * scrolls up 19 pixels per hidden row. Example: 8 entries with index 5 selected give lastRow 7,
   * firstRow 2 and scrollY 38, showing indexes 2 to 6.
   */
  final void paintItems(Graphics g)
  {
    int y = 51;
    int offset = 0;
    if (!this.enabled) return;

    int[] extraHeights = new int[20];
    int firstRow = 0;
    int scrollY = 0;
    int lastRow = this.selected.parent.children.indexOf(this.selected) + 2;
    if (lastRow == this.selected.parent.children.size() + 1)
      lastRow--;
    if (lastRow > 5) {
      firstRow = lastRow - 5;
      for (int r = 0; r < firstRow; r++)
        scrollY += (extraHeights[r] + 19);
    }

    int row = 0;
    if (this.mode == 1) {
      int width = this.game.stringWidth(this.selected.text);
      int space = 0; int split = 0; if (width > 0) {
        while (space <= 0) {
          space = this.selected.text.indexOf(32, split);
          if ((space >= 0) && (space <= 0)) {
            split = space + 1; continue;
          }
          space = width;
        }
      }
      this.game.setTextStyle(g, 0, 1, 16646401);
      // Entries of kind -3 draw no text.
      if (this.selected.kind != -3)
        this.game.drawString(g, this.selected.text, 64, 120, 17);
    } else if (this.mode == 0) {
      int odd = 0;
      this.game.buttonTiles.setClip(0, 46, 128, 51);
      this.game.buttonTiles.drawFrame(g, 0, 55, 30);
      this.game.buttonTiles.drawFrame(g, 2, 73, 30);

      Enumeration entries = this.selected.parent.children.elements();
      while (entries.hasMoreElements()) {
        MenuEntry entry = (MenuEntry)entries.nextElement();
        // odd flips for each entry, so rows alternate between button frames 0 and 2 and frames 1
        // and 3.
        odd = odd == 0 ? 1 : 0;
        int width = this.game.stringWidth(entry.text);
        int space = 0; int split = 0;
        if (width > 0) {
          while (space <= 0) {
            space = entry.text.indexOf(32, split);
            if ((space >= 0) && (space <= 0)) {
              split = space + 1; continue;
            }
            space = width;
          }
        }

        int visibleHeight = 0;
        for (int r = firstRow; r < 5 + firstRow; r++) {
          visibleHeight += (extraHeights[r] + 19);
        }

        g.setClip(0, 51, 128, visibleHeight);
        // Rows above firstRow are skipped but still advance y. A row below the window gets no
        // button, and its text starts at the bottom edge of the 95-pixel clip.
        if (row - firstRow >= 0) {
          this.game.buttonTiles.setClip(0, 51, 128, 51 + visibleHeight + 19);
          if (row - firstRow < 5) {
            offset = MathUtil.fromFixed(this.offsets[(row - firstRow)]);
            if (odd != 0) {
              // Each button is two halves drawn 9 pixels left and right of x 64 plus the row's
              // offset.
              this.game.buttonTiles.drawFrame(g, 0, 64 + offset - 9, y - scrollY);
              this.game.buttonTiles.drawFrame(g, 2, 64 + offset + 9, y - scrollY);
            } else {
              this.game.buttonTiles.drawFrame(g, 1, 64 + offset - 9, y - scrollY);
              this.game.buttonTiles.drawFrame(g, 3, 64 + offset + 9, y - scrollY);
            }
          }

          g.setClip(0, 51, 128, visibleHeight);
          if (entry == this.selected)
            this.game.setTextStyle(g, 0, 1, 16646401);
          else {
            this.game.setTextStyle(g, 0, 0, 16232721);
          }
          // A kind -3 entry keeps its button but draws no text.
          if (entry.kind != -3) {
            if (extraHeights[row] == 0)
              this.game.drawString(g, entry.text, 64 + offset, y - scrollY + 1, 17);
            else {
              this.game.drawString(g, entry.text.substring(0, split), 64 + offset, y - scrollY + 1, 17);
              y += extraHeights[row];
              this.game.drawString(g, entry.text.substring(split, entry.text.length()), 64 + offset, y - scrollY + 1, 17);
            }
          }
        }

        y += 19;
        row++;
      }
    }
  }

  public final void paintHeader(Graphics g)
  {
    this.game.setTextStyle(g, 0, 0, 16232721);
    // The list's title is the parent entry's text.
    this.game.drawString(g, this.selected.parent.text, 64, 9, 17);
  }

  /**
   * Takes over the other view's scroll state. other.offsets must hold at least as many entries as
   * this one.
   */
  public final void copyFrom(MenuView other)
  {
    this.scrollOffset = other.scrollOffset;
    System.arraycopy(other.offsets, 0, this.offsets, 0, this.offsets.length);
  }

  /**
   * Splits wave(scrollOffset) by integer division over the five rows and scales each share by row
   * number plus one, so row 4 moves five times as far as row 0. The offsets accumulate rather than
   * being set.
   */
  public final void updateScroll()
  {
    this.scrollOffset += 25;
    int i = MathUtil.wave(this.scrollOffset) / this.offsets.length;
    for (int j = 0; j < this.offsets.length; j++)
      this.offsets[j] += i * (j + 1);
  }
}

/*
 * Builds and runs one board screen. loadLevel turns a grid of flag values into placed Creature
 * pieces and a cell-to-piece index. update animates two torch flames and advances pieces that are
 * swapping or turning, and paint draws the background, the torches and every piece.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelScreen extends GameLogic {
  int animFrame1;
  int animFrame2;

  public LevelScreen(LevelView view) {
    super(view);
    this.animFrame1 = 0;
    this.animFrame2 = 0;
  }

  public final int getLevel()
  {
    return 0;
  }

  public final void paint(Graphics g)
  {
    GameCanvas canvas = GameCanvas.getInstance();
    // Anchor 17 is Graphics.HCENTER | Graphics.TOP, which centres the background on x 64.
    g.drawImage(canvas.goldBackground, 64, 58, 17);
    canvas.torchTiles.drawTile(g, 0, 22, 66, (byte) 0);
    canvas.torchTiles.drawTile(g, 0, 106, 66, (byte) 0);
    // Tile 0 is each torch's base, and the flame tile 1 + animFrame is drawn over it.
    canvas.torchTiles.drawTile(g, 1 + this.animFrame1, 22, 66, (byte) 0);
    canvas.torchTiles.drawTile(g, 1 + this.animFrame2, 106, 66, (byte) 0);
    if (this.creatures == null) return;
    for (int i = 0; i < this.creatures.length; i++)
      this.creatures[i].paint(g);
  }

  public final void onNudge(int value)
  {
  }

  /**
   * Cells of 0 or less get index -1. Each other cell becomes a piece whose flags equal the cell
   * value, numbered in row-major order. The facing table limits layouts to 3 rows and 5 columns.
   * With no pieces the method returns before replacing creatures.
   */
  public final void loadLevel(GameCanvas canvas, int[][] layout)
  {
    this.animFrame1 = 0;
    this.animFrame2 = 7;
    this.timer = 4000;

    int[][] facing = 
    { { 0, 0, 1, 0, 0 }, { 0, 1, 0, 1, 0 }, { 1, 0, 1, 0, 1 } };
    this.cellIndex = new int[layout.length][layout[0].length];

    int count = 0;
    int row;
    for (row = 0; row < layout.length; row++)
    {
      for (int col = 0; col < layout[0].length; col++) {
        if (layout[row][col] == 0)
          this.cellIndex[row][col] = -1;
        else if (layout[row][col] >= 0)
        {
          count++; }
      }
    }
    if (count <= 0)
      return;
    int[][] cells = new int[count][4];
    int assigned = 0;
    int filled = 0;
    // Centres the grid. With 5 columns, startX is 30 + (68 - 48) / 2 = 40 and columns are 12
    // pixels apart. With 3 rows, y starts at 71 + (55 - 34) / 2 - 8 = 73 and rows are 17 apart.
    int startX = 30 + (68 - (layout[0].length - 1) * 12) / 2;
    int y = 71 + (55 - (layout.length - 1) * 17) / 2 - 8;

    for (row = 0; row < layout.length; row++) {
      int x = startX;
      for (int col = 0; col < layout[0].length; col++) {
        if (layout[row][col] >= 1) {
          if (assigned < cells.length) {
            this.cellIndex[row][col] = (assigned++);
            cells[filled][0] = x;
            cells[filled][1] = y;
            cells[filled][2] = facing[row][col];
            cells[filled][3] = layout[row][col];
            filled++;
          }
        }
        else {
          this.cellIndex[row][col] = -1;
        }

        x += 12;
      }
      y += 17;
    }

    this.creatures = new Creature[cells.length];
    for (row = 0; row < cells.length; row++) {
      this.creatures[row] = new Creature();
      // Facing 1 in the table gives a mirrored piece.
      boolean mirrored = cells[row][2] == 1;

      this.creatures[row].init(canvas, cells[row][0], cells[row][1], mirrored, cells[row][3]);
    }

    System.gc();
  }

  /**
   * The first tick moves animFrame1 from 0 to 1 and animFrame2 from 7 to 6. After that they cycle
   * 1..6 upward and 6..1 downward.
   */
  public final void update(int dt) {
    this.timer -= dt;
    if (this.timer <= 0) {
      this.animFrame1++;
      this.animFrame2--;
      if (this.animFrame1 > 6)
        this.animFrame1 = 1;
      if (this.animFrame2 <= 0) {
        this.animFrame2 = 6;
      }
    }

    // Only creatures with state value 1 set, states 3 and 5 from beginSwap and beginTurn, are
    // updated here.
    for (int i = 0; i < this.creatures.length; i++)
      if ((this.creatures[i].state & 0x1) == 1)
        this.creatures[i].update(dt);
    if (this.timer <= 0)
      this.timer = 4000;
  }
}

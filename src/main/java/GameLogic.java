import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The rules of a level: pieces on a 6 x 7 grid, pointing up where row + col is even. frameA is a
 * piece's left edge, frameB its right edge and frameC its horizontal edge; the board is solved
 * when (r, c) and (r, c + 1) meet with frameB equal to frameA, and an up piece (r, c) meets the
 * piece below on frameC. Layouts are stored solved, so a level starts by turning its pieces.
 * State bits: 0x8 solved, 0x4 finish animation, 0x200 result confirmed.
 * Time limit: 20 s plus 6 s a piece; the time bonus is 10 points a second left at the solve, 0
 * after time-up. Score: 100 points a piece, less 10 for every turn past the piece count, at least
 * 10 a piece.
 */
class GameLogic {
  static Random random = new Random();
  Creature[] creatures;
  int[][] cellIndex;
  int timer;
  Popup popup;
  long lastUpdateTime;
  LevelView view;
  GameCanvas canvas;
  int[][] grid;
  int state;
  boolean busy;
  int selected;
  int turns;
  int timeLimit;
  int timeUsed;
  int timeLeft;

  GameLogic(LevelView view)
  {
    this.view = view;
  }

  static int[][] readGrid(SaveStream stream, int rows, int cols) throws Exception
  {
    int[][] grid = new int[rows][cols];
    for (int row = 0; row < rows; row++)
      for (int col = 0; col < cols; col++)
        grid[row][col] = stream.readInt();
    return grid;
  }

  static void writeGrid(SaveStream stream, int[][] grid) throws Exception
  {
    for (int row = 0; row < grid.length; row++)
      for (int col = 0; col < grid[row].length; col++)
        stream.writeInt(grid[row][col]);
  }

  void init(GameCanvas canvas, int[][] grid)
  {
    this.canvas = canvas;
    this.grid = grid;
    if (grid != null)
      loadLevel(canvas, grid);
  }

  void loadLevel(GameCanvas canvas, int[][] layout)
  {
    this.cellIndex = new int[layout.length][layout[0].length];
    int count = 0;
    for (int row = 0; row < layout.length; row++)
      for (int col = 0; col < layout[0].length; col++)
        this.cellIndex[row][col] = layout[row][col] > 0 ? count++ : -1;
    this.creatures = new Creature[count];
    int startX = 30 + (68 - (layout[0].length - 1) * 12) / 2;
    int startY = 71 + (55 - (layout.length - 1) * 17) / 2 - 8;
    for (int row = 0; row < layout.length; row++)
      for (int col = 0; col < layout[0].length; col++) {
        int index = this.cellIndex[row][col];
        if (index >= 0) {
          this.creatures[index] = new Creature();
          this.creatures[index].init(canvas, startX + 12 * col, startY + 17 * row, (row + col) % 2 == 0, layout[row][col]);
        }
      }
  }

  final void start()
  {
    scramble(false);
    this.timeLimit = 20000 + 6000 * this.creatures.length;
  }

  final void startTutorial()
  {
    scramble(true);
  }

  /**
   * Turns each piece only in the ways its kind allows, at random or once each, until the board is
   * not solved; then drops the pieces in and selects the first.
   */
  private void scramble(boolean fixed)
  {
    do {
      for (int i = 0; i < this.creatures.length; i++) {
        int kind = this.creatures[i].getKind();
        boolean turn = (kind == 1) || (kind == 2) || (kind == 4) || (kind == 5);
        boolean swap = (kind == 1) || (kind == 3) || (kind == 4) || (kind == 6);
        for (int n = turn ? (fixed ? 1 : random.nextInt(3)) : 0; n > 0; n--)
          this.creatures[i].flipFacing();
        if (swap && (fixed ? !turn : random.nextInt(2) == 1))
          this.creatures[i].swapFrames();
      }
    } while (isSolved());
    for (int i = 0; i < this.creatures.length; i++)
      this.creatures[i].onEvent(64, 16384, 1024, 120 + 10 * i);
    this.creatures[0].setTailVisible(true);
    this.lastUpdateTime = System.currentTimeMillis();
  }

  private Creature pieceAt(int row, int col)
  {
    if ((row >= this.cellIndex.length) || (col >= this.cellIndex[0].length) || (this.cellIndex[row][col] < 0))
      return null;
    return this.creatures[this.cellIndex[row][col]];
  }

  final boolean isSolved()
  {
    for (int row = 0; row < this.cellIndex.length; row++)
      for (int col = 0; col < this.cellIndex[0].length; col++) {
        Creature piece = pieceAt(row, col);
        if (piece == null)
          continue;
        Creature right = pieceAt(row, col + 1);
        if ((right != null) && (piece.getFrame(2) != right.getFrame(0)))
          return false;
        Creature below = pieceAt(row + 1, col);
        if (piece.getMirrored() && (below != null) && (piece.getFrame(1) != below.getFrame(1)))
          return false;
      }
    return true;
  }

  void update(int dt)
  {
    long now = System.currentTimeMillis();
    if ((this.state & 0x8) == 0) {
      int before = this.timeUsed;
      this.timeUsed += (int) (now - this.lastUpdateTime);
      if ((this.timeLimit > 0) && (before < this.timeLimit) && (this.timeUsed >= this.timeLimit))
        this.canvas.playSound((byte) 5);
    }
    this.lastUpdateTime = now;
    boolean idle = !this.busy;
    for (int i = 0; i < this.creatures.length; i++) {
      this.creatures[i].update(dt);
      idle &= this.creatures[i].state == 0;
    }
    if (((this.state & 0x8) == 0) && idle && isSolved()) {
      this.state |= 0x8;
      this.timeLeft = Math.max(0, this.timeLimit - this.timeUsed);
    }
  }

  final void keyPressed(int key)
  {
    if (((this.state & 0xC) != 0) || this.busy || (this.creatures[this.selected].state != 0))
      return;
    if ((key == 49) || (key == 51)) {
      if (this.creatures[this.selected].handleKey(key) != 0)
        this.turns++;
    } else {
      onNudge(key);
    }
  }

  /**
   * Moves the selection to the nearest piece in the direction of an arrow or 2, 4, 6, 8 key,
   * counting a step across the direction twice.
   */
  void onNudge(int key)
  {
    int dRow = (key == -1) || (key == 50) ? -1 : (key == -2) || (key == 56) ? 1 : 0;
    int dCol = (key == -3) || (key == 52) ? -1 : (key == -4) || (key == 54) ? 1 : 0;
    if (dRow == dCol)
      return;
    int from = -1;
    int best = -1;
    int bestCost = 1000;
    for (int row = 0; row < this.cellIndex.length; row++)
      for (int col = 0; col < this.cellIndex[0].length; col++)
        if (this.cellIndex[row][col] == this.selected)
          from = row * 100 + col;
    for (int row = 0; row < this.cellIndex.length; row++)
      for (int col = 0; col < this.cellIndex[0].length; col++) {
        int along = dRow * (row - from / 100) + dCol * (col - from % 100);
        int across = Math.abs(dCol * (row - from / 100) + dRow * (col - from % 100));
        if ((this.cellIndex[row][col] >= 0) && (along > 0) && (along + 2 * across < bestCost)) {
          bestCost = along + 2 * across;
          best = this.cellIndex[row][col];
        }
      }
    if (best >= 0) {
      this.creatures[this.selected].setTailVisible(false);
      this.selected = best;
      this.creatures[best].setTailVisible(true);
    }
  }

  void paint(Graphics g)
  {
    this.view.paint(g, this.timeLimit > 0 ? Math.max(0, this.timeLimit - this.timeUsed) / 1000 : -1);
    // The tutorial hint and help screens narrow these clips.
    this.canvas.gemTiles.setClip(0, 0, 128, 160);
    this.canvas.triangleTiles.setClip(0, 0, 128, 160);
    for (int i = 0; i < this.creatures.length; i++)
      this.creatures[i].paint(g);
  }

  final int getState()
  {
    return this.state;
  }

  final void addState(int bits)
  {
    this.state |= bits;
  }

  final void setBusy(boolean busy)
  {
    this.busy = busy;
  }

  final void finish()
  {
    this.state &= ~0x4;
  }

  /**
   * Lets every piece fall apart; 2 while any is still falling, 1 once all are gone.
   */
  final int updateFinish(int delta)
  {
    int result = 1;
    for (int i = 0; i < this.creatures.length; i++) {
      this.creatures[i].setTailVisible(false);
      this.creatures[i].onEvent(128, 0, 0, 0);
      if (this.creatures[i].alive)
        result = 2;
    }
    return result;
  }

  final void showResult(boolean tutorial)
  {
    if (tutorial)
      this.popup = new Popup(this.canvas.getText(117), new String[0]);
    else
      this.popup = new Popup(this.canvas.getText(114), new String[] {
        this.canvas.getText(115) + " " + getScore(), this.canvas.getText(116) + " " + getTimeBonus() });
  }

  final int getScore()
  {
    int pieces = this.creatures.length;
    return Math.max(10 * pieces, 100 * pieces - 10 * Math.max(0, this.turns - pieces));
  }

  final int getTimeBonus()
  {
    return this.timeLeft / 1000 * 10;
  }

  final int[][] getGrid()
  {
    return this.grid;
  }
}

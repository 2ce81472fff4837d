/**
 * A position in 16.16 fixed point that update moves from startPos to goalPos at moveSpeed pixels a
 * second; done is set once it stands on goalPos.
 */
class Sprite {

  static final class Point {
    int x;
    int y;
  }

  Point pos = new Point();
  Point startPos = new Point();
  Point goalPos = new Point();
  int moveSpeed;
  boolean done;

  Sprite(int x, int y)
  {
    this.pos.x = MathUtil.toFixed(x);
    this.pos.y = MathUtil.toFixed(y);
  }

  public void update(int dt)
  {
    int step = MathUtil.mulFixed(MathUtil.toFixed(this.moveSpeed), dt);
    this.pos.x = approach(this.pos.x, this.goalPos.x, step);
    this.pos.y = approach(this.pos.y, this.goalPos.y, step);
    this.done = (this.pos.x == this.goalPos.x) && (this.pos.y == this.goalPos.y);
  }

  private static int approach(int value, int goal, int step)
  {
    if (value < goal)
      return Math.min(value + step, goal);
    return Math.max(value - step, goal);
  }
}

/**
 * 16.16 fixed point helpers.
 */
final class MathUtil {

  static int toFixed(int value)
  {
    return value << 16;
  }

  static int fromFixed(int value)
  {
    return value >> 16;
  }

  static int mulFixed(int a, int b)
  {
    return (int) (((long) a * b) >> 16);
  }

  /**
   * The sine of an angle in degrees, in 16.16.
   */
  static int wave(int angle)
  {
    return (int) (Math.sin(Math.toRadians(angle)) * 65536);
  }
}

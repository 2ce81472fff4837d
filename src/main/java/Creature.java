/*
 * Models one board piece: a gem tile with three triangle parts, each drawn with its own frame
 * byte, plus an optional accessory tile and a blinking tail. init decodes a packed flags value
 * into kind and the three frames, and encodeFlags packs them back the same way. handleKey,
 * beginSwap, beginTurn and onEvent start animations only from state 0 by setting state bits.
 * update advances the animation once per 4000 units of timer, and paint picks its tile set from
 * the same bits. A finished swap or turn calls resetPosition and then swapFrames or flipFacing, so
 * the frames change only when the animation ends.
 */
import javax.microedition.lcdui.Graphics;

public class Creature extends Sprite {

  /**
   * Counts down by dt in update. Each time it reaches zero or below, one animation step and one
   * tail step run, and it is refilled to 4000 with no carry-over.
   */
  int timer;
  /**
   * 0 is idle. Other values are bit sets read by paint and update: 3 is a swap, 5 a turn, and 48,
   * 80, 144 and 272 come from onEvent. Bit 1 marks the two states that LevelScreen updates.
   */
  public int state;
  /**
   * gemTiles index of the body: 10 or 14 when idle or turning, 0 or 5 while swapping, the first of
   * each pair when not mirrored.
   */
  int baseFrame;
  /**
   * triangleTiles index of the first part. The other parts sit 4 and 8 tiles on in the idle and
   * turn sets (30 or 42), and 5 and 10 tiles on in the swap sets (0 or 15).
   */
  int faceFrame;
  /**
   * Transform passed to drawTile for each part, set to 0, 1 or 2 by init. paint assigns A and B to
   * opposite ends of the strip depending on mirrored.
   */
  byte frameA;
  byte frameB;
  byte frameC;
  /**
   * gemTiles index 18 to 23 chosen by kind in init and setKind, or -1 for a kind with no entry.
   */
  int accessoryFrame;
  /**
   * Cell position in pixels. resetPosition copies it into the fixed-point pos that paint reads
   * back with >> 16.
   */
  int posX;
  int posY;
  /**
   * Fixed-point speed of the four falling parts, allocated in init and filled by onEvent 128.
   */
  int[] speeds;
  /**
   * Accumulated fixed-point drop of each part, added to by update in state 144.
   */
  int[] fallOffsets;
  /**
   * Low three bits of the flags, so 0 to 7. Kind 7 rejects every key, swap and turn, and draws no
   * accessory.
   */
  int kind;
  boolean active;
  boolean alive;
  boolean mirrored;
  boolean tailVisible;
  /**
   * Zero after resetPosition. update raises it once per timer expiry and ends a swap, a turn or
   * state 48 when it passes 3.
   */
  int animStep;
  /**
   * +1 or -1. update reverses it at phase 2 and below phase 1, so tailPhase walks 0, 1, 2, 1, 0, 1
   * and so on.
   */
  int tailDir;
  int tailPhase;
  /**
   * Tail tile base: 24 when mirrored, 27 otherwise. The drawn tile is therefore 24 to 26 or 27 to
   * 29.
   */
  int tailOffset;
  /**
   * Pixel offsets from pos, used only when drawing state 144. update writes only the Y values.
   */
  short gemOffsetX;
  short gemOffsetY;
  short partAOffsetX;
  short partAOffsetY;
  short partBOffsetX;
  short partBOffsetY;
  short partCOffsetX;
  short partCOffsetY;
  /**
   * Shared by every creature: the start sound in beginSwap and beginTurn plays once, until any
   * resetPosition clears this.
   */
  private static boolean turnSoundPlayed = false;

  /**
   * Starts alive, active, mirrored and idle, with no fall arrays until init runs.
   */
  public Creature()
  {
	  
	  	super(0,0);
	  	this.tailPhase = 0;
		  this.animStep = 0;
		  this.tailDir = 1;
		  this.timer = 0;
		  this.mirrored = true;  
		  this.baseFrame = 0;
		  this.tailOffset = 0;
		  this.faceFrame = 0;
		  this.accessoryFrame = 0;
		  this.state = 0;
		  this.alive = true;
		  this.frameA = 0;
		  this.frameC = 0;
		  this.frameB = 0;
		  this.posX = 0;
		  this.posY = 0;
		  this.partBOffsetX = 0;
		  this.partBOffsetY = 0;
		  this.partAOffsetX = 0;
		  this.partAOffsetY = 0;
		  this.partCOffsetX = 0;
		  this.partCOffsetY = 0;
		  this.gemOffsetX = 0;
		  this.gemOffsetY = 0;
		  this.kind = 0;
		  this.tailVisible = false;
		  this.active = true;
		  this.speeds = null;
		  this.fallOffsets = null;
	  
	  
  }

  /**
   * Draws nothing when not alive. State 0 and the timed animations use posX and posY, while the
   * move and fall branches use Sprite's fixed-point pos so they follow its movement.
   */
  public void paint(Graphics g) {
    if (!(this.alive)) {
      return;
    }
    GameCanvas ctx = GameCanvas.getInstance();

    // A nonzero state that matches none of the tested bits, such as 272, draws nothing.
    if (this.state == 0) {
      ctx.gemTiles.drawTile(g, this.baseFrame, this.posX, this.posY, (byte) 0);
      if (this.mirrored) {
        ctx.triangleTiles.drawTile(g, this.faceFrame, this.posX, this.posY, this.frameB);
        ctx.triangleTiles.drawTile(g, this.faceFrame + 4, this.posX, this.posY, this.frameC);
        ctx.triangleTiles.drawTile(g, this.faceFrame + 8, this.posX, this.posY, this.frameA);
      } else {
        ctx.triangleTiles.drawTile(g, this.faceFrame, this.posX, this.posY, this.frameA);
        ctx.triangleTiles.drawTile(g, this.faceFrame + 4, this.posX, this.posY, this.frameC);
        ctx.triangleTiles.drawTile(g, this.faceFrame + 8, this.posX, this.posY, this.frameB);
      }
      if (this.kind != 7)
        ctx.gemTiles.drawTile(g, this.accessoryFrame, this.posX, this.posY, (byte) 0);
      if (this.tailVisible)
        ctx.gemTiles.drawTile(g, this.tailOffset + this.tailPhase, this.posX, this.posY + 2, (byte) 0);
    }

    else {
      // This is tested before value 2, so state 5 from beginTurn draws here and state 3 from
      // beginSwap falls through. animStep steps along strips laid four tiles apart.
      if ((this.state & 4) == 4) {
        ctx.gemTiles.drawTile(g, this.baseFrame + this.animStep, this.posX, this.posY, (byte) 0);
        if (!this.mirrored) {
          ctx.triangleTiles.drawTile(g, this.faceFrame + this.animStep, this.posX, this.posY, this.frameA);
          ctx.triangleTiles.drawTile(g, this.faceFrame + 4 + this.animStep, this.posX, this.posY, this.frameC);
          ctx.triangleTiles.drawTile(g, this.faceFrame + 8 + this.animStep, this.posX, this.posY, this.frameB);
        } else {
          ctx.triangleTiles.drawTile(g, this.faceFrame + this.animStep, this.posX, this.posY, this.frameB);
          ctx.triangleTiles.drawTile(g, this.faceFrame + 4 + this.animStep, this.posX, this.posY, this.frameC);
          ctx.triangleTiles.drawTile(g, this.faceFrame + 8 + this.animStep, this.posX, this.posY, this.frameA);
        }
      }
      else if ((this.state & 2) == 2) {
        // Swap frames always draw the parts in the order B, C, A, whatever mirrored is, from
        // strips five tiles apart.
        ctx.gemTiles.drawTile(g, this.baseFrame + this.animStep, this.posX, this.posY, (byte) 0);
        ctx.triangleTiles.drawTile(g, this.faceFrame + this.animStep, this.posX, this.posY, this.frameB);
        ctx.triangleTiles.drawTile(g, this.faceFrame + 5 + this.animStep, this.posX, this.posY, this.frameC);
        ctx.triangleTiles.drawTile(g, this.faceFrame + 10 + this.animStep, this.posX, this.posY, this.frameA);
      }
      else if ((this.state & 64) == 64) {
        // State 80 from onEvent 64 draws the idle picture at the moving pos.
        ctx.gemTiles.drawTile(g, this.baseFrame, this.pos.x >> 16, this.pos.y >> 16, (byte) 0);
        if (this.mirrored) {
          ctx.triangleTiles.drawTile(g, this.faceFrame, this.pos.x >> 16, this.pos.y >> 16, this.frameB);
          ctx.triangleTiles.drawTile(g, this.faceFrame + 4, this.pos.x >> 16, this.pos.y >> 16, this.frameC);
          ctx.triangleTiles.drawTile(g, this.faceFrame + 8, this.pos.x >> 16, this.pos.y >> 16, this.frameA);
        }
        else {
          ctx.triangleTiles.drawTile(g, this.faceFrame, this.pos.x >> 16, this.pos.y >> 16, this.frameA);
          ctx.triangleTiles.drawTile(g, this.faceFrame + 4, this.pos.x >> 16, this.pos.y >> 16, this.frameC);
          ctx.triangleTiles.drawTile(g, this.faceFrame + 8, this.pos.x >> 16, this.pos.y >> 16, this.frameB);
        }
        if (this.kind != 7)
          ctx.gemTiles.drawTile(g, this.accessoryFrame, this.pos.x >> 16, this.pos.y >> 16, (byte) 0);
      }
      else if ((this.state & 32) == 32) {
        // The first three animStep steps draw nothing.
        if (this.animStep > 2) {
          ctx.gemTiles.drawTile(g, this.baseFrame + this.animStep, this.posX, this.posY, (byte) 0);
          ctx.triangleTiles.drawTile(g, this.faceFrame + this.animStep, this.posX, this.posY, this.frameB);
          ctx.triangleTiles.drawTile(g, this.faceFrame + 5 + this.animStep, this.posX, this.posY, this.frameC);
          ctx.triangleTiles.drawTile(g, this.faceFrame + 10 + this.animStep, this.posX, this.posY, this.frameA);
        }
      }
      else if ((this.state & 128) == 128) {
        // State 144 draws each part at pos plus its own offset, so the parts fall apart.
        ctx.gemTiles.drawTile(g, this.baseFrame, (this.pos.x >> 16) + this.gemOffsetX, (this.pos.y >> 16) + this.gemOffsetY, (byte) 0);
        if (this.mirrored) {
          ctx.triangleTiles.drawTile(g, this.faceFrame, (this.pos.x >> 16) + this.partBOffsetX, (this.pos.y >> 16) + this.partBOffsetY, this.frameB);
          ctx.triangleTiles.drawTile(g, this.faceFrame + 4, (this.pos.x >> 16) + this.partCOffsetX, (this.pos.y >> 16) + this.partCOffsetY, this.frameC);
          ctx.triangleTiles.drawTile(g, this.faceFrame + 8, (this.pos.x >> 16) + this.partAOffsetX, (this.pos.y >> 16) + this.partAOffsetY, this.frameA);
        }
        else {
          ctx.triangleTiles.drawTile(g, this.faceFrame, (this.pos.x >> 16) + this.partAOffsetX, (this.pos.y >> 16) + this.partAOffsetY, this.frameA);
          ctx.triangleTiles.drawTile(g, this.faceFrame + 4, (this.pos.x >> 16) + this.partCOffsetX, (this.pos.y >> 16) + this.partCOffsetY, this.frameC);
          ctx.triangleTiles.drawTile(g, this.faceFrame + 8, (this.pos.x >> 16) + this.partBOffsetX, (this.pos.y >> 16) + this.partBOffsetY, this.frameB);
        }
      }
    }
  }

  /**
   * Exchanges frameA and frameC and leaves frameB. It returns 4 for kinds 4 and 6 and 0 otherwise.
   * Kind 7 returns 0 without swapping.
   */
  public final int swapFrames()
  {
    if (this.kind == 7) return 0;

    byte tmp = frameC;
    frameC = frameA;
    frameA = tmp;

    if ((this.kind != 4) && (this.kind != 6)) {
      return 0;
    }
    return 4;
  }

  /**
   * Index 0 gives frameA, 1 gives frameC, 2 gives frameB, and anything else gives -1.
   */
  public final byte getFrame(int index)
  {
    if (index == 0)
      return this.frameA;
    if (index == 1)
      return this.frameC;
    if (index == 2) {
      return this.frameB;
    }
    return -1;
  }

  public final int getKind()
  {
    return this.kind;
  }

  /**
   * Packs the same layout init decodes: kind in bits 0 to 2, then two bits each for frameC, frameA
   * and frameB, coding frame 2 as 1, frame 0 as 2 and frame 1 as 3. Kind 0 returns 0 whatever the
   * frames are. Example: kind 4, frameC 0, frameA 1 and frameB 2 give 4 | 16 | 96 | 128 = 244, and
   * init with 244 restores the same values. A frame outside 0 to 2 adds no bits.
   */
  public int encodeFlags()
  {
    int flags = 0;
    if ((flags |= this.kind) == 0) return 0;

    if (this.frameC == 2) flags |= 8;
    if (this.frameC == 0) flags |= 16;
    if (this.frameC == 1) flags |= 24;

    if (this.frameA == 2) flags |= 32;
    if (this.frameA == 0) flags |= 64;
    if (this.frameA == 1) flags |= 96;

    if (this.frameB == 2) flags |= 128;
    if (this.frameB == 0) flags |= 256;
    if (this.frameB == 1) flags |= 384;

    return flags;
  }

  /**
   * Places the piece at a cell, allocates the four-entry fall arrays and chooses the idle tile set
   * for the facing. Unmirrored pieces are lifted three pixels. A two-bit frame code of 0 leaves
   * that frame at its previous value.
   */
  public void init(GameCanvas canvas, int x, int y, boolean mirrored, int flags)
  {
    this.alive = true;
    this.posX = x;
    this.posY = y;
    this.timer = 4000;
    this.speeds = new int[4];
    this.fallOffsets = new int[4];
    this.mirrored = mirrored;
    if (!(this.mirrored)) {
      this.baseFrame = 10;
      this.faceFrame = 30;
      this.posY -= 3;
    } else {
      this.baseFrame = 14;
      this.faceFrame = 42;
    }
    this.kind = (flags & 0x7);
    this.accessoryFrame = -1;

    if (this.kind == 3) this.accessoryFrame = 18;
    if (this.kind == 2) this.accessoryFrame = 19;
    if (this.kind == 1) this.accessoryFrame = 20;
    if (this.kind == 5) this.accessoryFrame = 21;
    if (this.kind == 6) this.accessoryFrame = 22;
    if (this.kind == 4) this.accessoryFrame = 23;

    // After each shift the low two bits hold the next frame's code, in the order frameC, frameA,
    // frameB.
    flags >>= 3;
    if ((flags & 0x3) == 1)
      this.frameC = 2;
    else if ((flags & 0x3) == 2)
      this.frameC = 0;
    else if ((flags & 0x3) == 3) {
      this.frameC = 1;
    }
    flags >>= 2;
    if ((flags & 0x3) == 1)
      this.frameA = 2;
    else if ((flags & 0x3) == 2)
      this.frameA = 0;
    else if ((flags & 0x3) == 3) {
      this.frameA = 1;
    }
    flags >>= 2;
    if ((flags & 0x3) == 1)
      this.frameB = 2;
    else if ((flags & 0x3) == 2)
      this.frameB = 0;
    else if ((flags & 0x3) == 3)
      this.frameB = 1;
    this.state = 0;
  }

  public final boolean getActive()
  {
    return this.active;
  }

  public final boolean getTailVisible()
  {
    return this.tailVisible;
  }

  public final boolean getMirrored()
  {
    return this.mirrored;
  }

  /**
   * Returns 1 for the swap key and 2 for the turn key when the kind allows it, with 4 added for
   * kinds 4, 5 and 6. 0 means rejected or ignored. The result is set even when beginSwap or
   * beginTurn refuses because the piece is already animating.
   */
  public int handleKey(int key)
  {
    if (!(this.alive)) {
      return 0;
    }
    int result = 0;

    if (this.kind == 7) {
      // Kind 7 plays the rejection sound for every key, including keys other than 49 and 51.
      GameCanvas.getInstance().stopSound((byte)-1);
      GameCanvas.getInstance().playSound((byte)4);
      return 0;
    }
    // 51 and 49 are the MIDP codes for number keys 3 and 1. Key 3 swaps for kinds 1, 3, 4 and 6;
    // key 1 turns for kinds 1, 2, 4 and 5. Any other kind plays the rejection sound.
    if (key == 51) {
      if ((this.kind == 3) || (this.kind == 6) || (this.kind == 1) || (this.kind == 4)) {
        beginSwap();
        result = 1;
      }
      else {
        GameCanvas.getInstance().stopSound((byte)-1);
        GameCanvas.getInstance().playSound((byte)4);
      }
    }

    else if (key == 49) {
      if ((this.kind == 2) || (this.kind == 5) || (this.kind == 1) || (this.kind == 4)) {
        beginTurn();
        result = 2;
      }
      else {
        GameCanvas.getInstance().stopSound((byte)-1);
        GameCanvas.getInstance().playSound((byte)4);
      }

    }

    if ((result != 0) && ((this.kind == 4) || (this.kind == 6) || (this.kind == 5))) {
      result |= 4;
    }
    return result;
  }

  /**
   * Returns the piece to idle at its cell: idle tile sets, pos from posX and posY, animStep 0 and
   * state 0.
   */
  public void resetPosition()
  {
    if (!(this.mirrored)) {
      this.baseFrame = 10;
      this.faceFrame = 30;
    } else {
      this.baseFrame = 14;
      this.faceFrame = 42;
    }
    this.pos.x = MathUtil.toFixed(this.posX);
    this.pos.y = MathUtil.toFixed(this.posY);
    this.animStep = 0;
    turnSoundPlayed = false;
    this.state = 0;
  }

  public final void setActive(boolean active) {
    this.active = active;
  }

  public final void setAlive(boolean alive) {
    this.alive = alive;
  }

  /**
   * Also resets baseFrame to the idle set. Showing the tail restarts the blink at phase 0 moving
   * up, while hiding it keeps the old phase.
   */
  public final void setTailVisible(boolean visible)
  {
    this.tailVisible = visible;
    if (!(this.mirrored))
      this.baseFrame = 10;
    else {
      this.baseFrame = 14;
    }
    if (this.tailVisible) {
      this.tailPhase = 0;
      this.tailDir = 1;
      if (this.mirrored)
        this.tailOffset = 24;
      else
        this.tailOffset = 27;
    }
  }

  /**
   * Ignored unless idle. Event 64 starts a Sprite move in state 80. startMode 16384 starts at y 0
   * above the cell, three pixels higher when not mirrored, and goalMode 1024 aims at the cell;
   * other modes keep the previous startPos or goalPos. Event 32 shows the swap frames for state
   * 48, event 256 hides the piece in state 272, and event 128 starts the fall in state 144.
   */
  public final void onEvent(int event, int startMode, int goalMode, int arg)
  {
    if (this.state == 0) {
      if (event == 64) {
        if (startMode == 16384) {
          this.startPos.x = MathUtil.toFixed(this.posX);
          this.startPos.y = MathUtil.toFixed(0);
          if (!(this.mirrored)) {
            this.startPos.y -= MathUtil.toFixed(3);
          }
        }

        if (goalMode == 1024) {
          this.goalPos.x = MathUtil.toFixed(this.posX);
          this.goalPos.y = MathUtil.toFixed(this.posY);
        }
        this.pos.x = this.startPos.x;
        this.pos.y = this.startPos.y;
        this.moveSpeed = arg;
        this.state = 80;
      } else if (event == 32) {
        if (!(this.mirrored)) {
          this.baseFrame = 0;
          this.faceFrame = 0;
        } else {
          this.baseFrame = 5;
          this.faceFrame = 15;
        }
        this.pos.x = MathUtil.toFixed(this.posX);
        this.pos.y = MathUtil.toFixed(this.posY);
        this.state = 48;
      } else if (event == 256) {
        this.pos.x = MathUtil.toFixed(this.posX);
        this.pos.y = MathUtil.toFixed(this.posY);
        this.state = 272;
      } else if (event == 128) {
        // Java's % keeps the sign, so roll is -99 to 99 and part 0 starts between -249 and -51.
        // The other parts start at -100, -120 and -150, all in 16.16 fixed point. Negative speeds
        // lift the parts before update's gravity pulls them down.
        int roll = GameLogic.random.nextInt() % 100;
        int drift = -150 + roll;
        this.speeds[0] = (drift << 16);
        this.speeds[1] = -6553600;
        this.speeds[2] = -7864320;
        this.speeds[3] = -9830400;

        if (!(this.mirrored)) {
          this.baseFrame = 10;
          this.faceFrame = 30;
        } else {
          this.baseFrame = 14;
          this.faceFrame = 42;
        }
        this.state = 144;
      }
    }
  }

  /**
   * Uses the same accessory mapping as init and leaves the frames and facing untouched.
   */
  public final void setKind(int kind)
  {
    this.kind = kind;
    this.accessoryFrame = -1;
    if (this.kind == 3) this.accessoryFrame = 18;
    if (this.kind == 2) this.accessoryFrame = 19;
    if (this.kind == 1) this.accessoryFrame = 20;
    if (this.kind == 5) this.accessoryFrame = 21;
    if (this.kind == 6) this.accessoryFrame = 22;
    if (this.kind == 4) this.accessoryFrame = 23;
  }

  /**
   * Refused for kind 7 and while any animation runs. Marks the game busy, enters state 3 with the
   * swap tile set, and plays sound 2 only while the shared flag is clear.
   */
  public final boolean beginSwap()
  {
    if (this.kind == 7) return false;
    if (this.state == 0) {
      GameCanvas.getInstance().game.setBusy(true);
      this.state = 3;
      if (!(this.mirrored)) {
        this.baseFrame = 0;
        this.faceFrame = 0;
      } else {
        this.baseFrame = 5;
        this.faceFrame = 15;
      }
      if (!(turnSoundPlayed)) {
        turnSoundPlayed = true;
        GameCanvas.getInstance().playSound((byte)2);
      }
      return true;
    }
    return false;
  }

  /**
   * Works like beginSwap but enters state 5, keeps the idle tile set that the turn strip starts
   * from, and plays sound 1.
   */
  public final boolean beginTurn()
  {
    if (this.kind == 7) return false;
    if (this.state == 0) {
      GameCanvas.getInstance().game.setBusy(true);
      this.state = 5;
      if (!(this.mirrored)) {
        this.baseFrame = 10;
        this.faceFrame = 30;
      } else {
        this.baseFrame = 14;
        this.faceFrame = 42;
      }
      if (!(turnSoundPlayed)) {
        turnSoundPlayed = true;
        GameCanvas.getInstance().playSound((byte)1);
      }
      return true;
    }
    return false;
  }

  /**
   * When mirrored, A takes C, B takes A and C takes B. When not mirrored, A takes B, B takes C and
   * C takes A. Either way, three calls restore the original frames. Returns 4 for kinds 4 and 5
   * and 0 otherwise.
   */
  public final int flipFacing()
  {
    if (this.kind == 7) return 0;
    // rotates the three frames; direction depends on mirroring
    byte nextC;
    if (this.mirrored) {
      byte tmp = this.frameA;
      nextC = this.frameB;
      this.frameA = this.frameC;
      this.frameB = tmp;
    } else {
      byte tmp = this.frameB;
      nextC = this.frameA;
      this.frameB = this.frameC;
      this.frameA = tmp;
    }
    this.frameC = nextC;

    if ((this.kind != 4) && (this.kind != 5)) {
      return 0;
    }
    return 4;
  }

  /**
   * Does nothing when not alive. The tail blink and every timed step share one timer, so both
   * advance together once per 4000 units of dt.
   */
  public void update(int dt)
  {
    if (!(this.alive)) {
      return;
    }
    this.timer -= dt;
    if ((this.tailVisible) &&
      (this.timer <= 0)) {
      this.tailPhase += this.tailDir;
      if ((this.tailPhase >= 2) || (this.tailPhase < 1)) {
        this.tailDir *= -1;
      }
    }

    if ((this.state & 0x4) == 4) {
      if (this.timer <= 0) {
        // animStep 1 to 3 keep the game busy. The fourth step resets the piece and applies the
        // turn.
        this.animStep += 1;
        if (this.animStep > 3) {
          resetPosition();
          flipFacing();
          // Passing the current visibility restarts a visible tail's blink at phase 0.
          setTailVisible(this.tailVisible);
          GameCanvas.getInstance().game.setBusy(false);
        } else {
          GameCanvas.getInstance().game.setBusy(true);
        }
      }
    }

    else if ((this.state & 0x2) == 2) {
      if (this.timer <= 0) {
        this.animStep += 1;
        if (this.animStep > 3) {
          resetPosition();
          swapFrames();
          setTailVisible(this.tailVisible);
          GameCanvas.getInstance().game.setBusy(false);
        } else {
          GameCanvas.getInstance().game.setBusy(true);
        }
      }
    }

    else if ((this.state & 0x20) == 32) {
      // Unlike a swap or turn, state 48 leaves the busy flag alone and changes no frames.
      if (this.timer <= 0) {
        this.animStep += 1;
        if (this.animStep > 3) {
          resetPosition();
          setTailVisible(this.tailVisible);
        }
      }
    }

    else if ((this.state & 0x40) == 64) {
      // Sprite moves pos, and its done flag returns the piece to idle.
      super.update(dt);
      if (this.done)
        this.state = 0;
    }
    else {
      if ((this.state & 0x80) == 128) {
        int i;
        for (i = 0; i < this.speeds.length; i++) {
          // 32768000 is 500 in 16.16 fixed point. It is added to each speed as gravity before the
          // speed moves the offset.
          this.speeds[i] += MathUtil.mulFixed(32768000, dt);
          this.fallOffsets[i] += MathUtil.mulFixed(this.speeds[i], dt);
        }
        // The test uses the gem offset from the previous step. Once the gem reaches y 160 the
        // piece dies.
        if ((MathUtil.fromFixed(this.pos.y) + this.gemOffsetY >= 160))
        {
          this.state = 0;
          setAlive(false);
        } else {
          // Part 0 moves the gem, 1 the frameA part, 2 the frameC part and 3 the frameB part.
          this.gemOffsetY = (short)MathUtil.fromFixed(this.fallOffsets[0]);
          this.partAOffsetY = (short)MathUtil.fromFixed(this.fallOffsets[1]);
          this.partCOffsetY = (short)MathUtil.fromFixed(this.fallOffsets[2]);
          this.partBOffsetY = (short)MathUtil.fromFixed(this.fallOffsets[3]);
        }
      }

      else if ((this.state & 0x100) == 256) {
        // State 272 ends at the next timer expiry, which makes the piece visible again.
        if (this.timer <= 0) 
        this.state = 0;
      }



    }

    // Refilled only after every step above has seen the expired timer.
    if (this.timer <= 0) this.timer = 4000;
  }
}

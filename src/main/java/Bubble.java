/*
 * Places bubble sprites at random beside the cursor and apart from each other, chained through
 * neighbor. Ordinary bubbles are 32x34 and loop the idle frames from a random start. The primary
 * bubble is 60x68. Once it is last in the chain, it plays sound 268, steps a frame every second
 * draw until frame 10, then loops activeFrames while sound 267 repeats. After setImage, draw
 * returns false at frame 7 to tell the caller to drop the bubble.
 */
import java.awt.Graphics;
import java.awt.Image;

public final class Bubble {
   private static final int[] idleFrames = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 1, 2, 3, 4, 5, 6, 7,
      8, 7, 6, 5, 4, 3, 2, 1};
   private static final int[] activeFrames = {9, 10, 11};
   private final GameScreen game;
   private Animation sprite;
   public Bubble neighbor;
   public int posX;
   public int posY;
   private int range;
   private int timer;
   public boolean finished = false;
   private boolean primary = false;
   private boolean pending = false;
   private boolean activated = false;
   
   public Bubble(AppletHost host, GameScreen game, Image image, Bubble next, Cursor cursor, boolean primary) {
      this.game = game;
      this.neighbor = next;
      this.primary = primary;
      this.timer = 0;
      int width;
      int height;
      if(primary) {
         // Stops the looping sound that an activated primary bubble starts.
         this.game.stopSound(267);
         width = 60;
         height = 68;
         this.sprite = new Animation(host, image, 60, 68);
      } else {
         width = 32;
         height = 34;
         this.sprite = new Animation(host, image, 32, 34);
         this.sprite.setSequence(idleFrames);
         // A random start frame keeps ordinary bubbles from animating in step.
         this.sprite.frame = game.randomInt(idleFrames.length);
      }

      int cursorX = cursor.posX;
      int cursorY = cursor.posY;

      // Pick a spot to either side of the cursor that keeps clear of the other bubbles
      boolean placed;
      do {
         placed = true;
         int bottomY = 0;
         int topY = 0;
         int rightX = 0;
         int leftX = 0;
         // The left candidate needs cursorX - 164 to be positive. With cursorX 300 the range is
         // 136, so leftX is 100 plus randomInt(136).
         this.range = cursorX - 36 - 128;
         if(this.range > 0) {
            leftX = 100 + game.randomInt(this.range);
         }

         // The right candidate uses 476 - width - cursorX. With width 32 and cursorX 300 that is
         // 144, so rightX is 364 plus randomInt(144). If neither side has room, posX stays 0.
         this.range = 476 - width - cursorX;
         if(this.range > 0) {
            rightX = cursorX + 64 + game.randomInt(this.range);
         }

         if(leftX > 0 && rightX > 0) {
            this.posX = game.randomInt(256) < 128?leftX:rightX;
         } else {
            this.posX = leftX > 0?leftX:rightX;
         }

         this.range = cursorY - 36 - 128;
         if(this.range > 0) {
            topY = 100 + game.randomInt(this.range);
         }

         this.range = 348 - height - cursorY;
         if(this.range > 0) {
            bottomY = cursorY + 64 + game.randomInt(this.range);
         }

         if(topY > 0 && bottomY > 0) {
            this.posY = game.randomInt(256) < 128?topY:bottomY;
         } else {
            this.posY = topY > 0?topY:bottomY;
         }

         Bubble other = next;
         while(other != null) {
            // A spot within 64 pixels of another bubble on both axes is rejected. The loop has no
            // cap and retries until a spot passes.
            if(Math.abs(this.posX - other.posX) < 64 && Math.abs(this.posY - other.posY) < 64) {
               placed = false;
               other = null;
            } else {
               other = other.neighbor;
            }
         }
      } while(!placed);

      this.sprite.setDrawPosition(this.posX, this.posY);
   }
	
   public final void setImage(Image image) {
      this.sprite.setImage(image, 32, 34);
      this.sprite.setSequence(null);
      this.finished = true;
   }
	
   /**
    * Returns false only after the finished sprite has drawn frame 7, and the sprite is dropped at
    * that point.
    */
   public final boolean draw(Graphics graphics) {
      this.sprite.draw(graphics);
      if(this.finished && this.sprite.frame == 7) {
         this.sprite = null;
         return false;
      } else {
         if(!this.primary) {
            this.sprite.nextFrame();
         } else if(this.neighbor == null) {
            if(this.pending) {
               ++this.timer;
               // The timer lets the primary bubble advance only on every second draw.
               if(this.timer < 2) {
                  return true;
               }

               this.timer = 0;
               this.sprite.nextFrame();
               if(this.sprite.frame == 10) {
                  this.sprite.setSequence(activeFrames);
                  this.pending = false;
                  this.activated = true;
                  this.game.playLoopingSound(267);
               }
            } else if(this.activated) {
               ++this.timer;
               if(this.timer < 2) {
                  return true;
               }

               this.timer = 0;
               this.sprite.nextFrame();
            } else {
               this.game.playSound(268);
               this.pending = true;
            }
         }

         return true;
      }
   }
}

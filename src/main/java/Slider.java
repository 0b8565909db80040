/*
 * Moves sprites back and forth along one column (orientation 0, vertical motion) or one row
 * (orientation 1, horizontal motion), chained through next. The constructor picks a slot inside
 * the widest gap between blocked cells, away from the cursor's line, and starts the sprite past
 * the edge it walks away from. move shifts the sprite only on later animation frames, stops it at
 * the ends of its track, reverses it and swaps between the backward and forward images.
 */
import java.awt.Graphics;
import java.awt.Image;

public final class Slider {
	private static final int[] walkFrames = {0, 0, 1, 2, 3, 4};
	public final Slider next;
	private final Animation sprite;
	private final Image backwardImage;
	private final Image forwardImage;
	public int orientation;
	private int direction;
	public int speed;
	public int slot;
	public int x;
	public int y;
	
	public Slider(AppletHost host, GameScreen game, Cursor cursor, Image backwardImage, Image forwardImage, Slider next, boolean[] columnsBlocked, boolean[] rowsBlocked, int orientation, int speed) {
	this.next = next;
	this.orientation = orientation;
	this.backwardImage = backwardImage;
	this.forwardImage = forwardImage;
	this.direction = game.randomInt(100) < 50?0:1;
	// Direction 0 moves toward smaller coordinates and uses backwardImage; direction 1 uses
	// forwardImage.
	this.sprite = new Animation(host, this.direction == 0?this.backwardImage:forwardImage, 64, 72);
	this.sprite.setSequence(walkFrames);
	this.speed = speed;
	int cellCount;
	boolean[] blocked;
	if(orientation == 0) {
	   blocked = columnsBlocked;
	   cellCount = 9;
	   if(this.direction == 0) {
	      this.y = 476;
	   } else {
	      this.y = -36;
	   }
	} else {
	   blocked = rowsBlocked;
	   cellCount = 7;
	   if(this.direction == 0) {
	      this.x = 604;
	   } else {
	      this.x = -28;
	   }
	}
	
	// Prefer a slot inside the widest gap between blocked cells; after cellCount tries any slot is taken
	int attempts = 0;
	boolean placed;
	do {
	   int lastBlocked = 0;
	   int gapStart = 0;
	   int gapLength = 0;
	   placed = true;
	   // After cellCount tries, the gap search is skipped, so gapLength stays 0 and any random
	   // slot can be taken.
	   if(attempts < cellCount) {
	      for(int index = 0; index < cellCount; ++index) {
	         // The last cell closes the final gap. For example, with 9 columns and cells 2 and 6
	         // blocked, the gaps are 2, 4 and 2, so gapStart is 2, gapLength is 4, and slot is 3
	         // plus randomInt(2).
	         if(blocked[index] || index == cellCount - 1) {
	            int gap;
	            if((gap = index - lastBlocked) > gapLength) {
	       	     gapStart = lastBlocked;
	    	     gapLength = gap;
	            }
	
	            lastBlocked = index;
	         }
	      }
	   }
	
	   if(gapLength == 0) {
	      this.slot = game.randomInt(orientation == 0?9:7);
	   } else {
	      this.slot = gapStart + 1 + game.randomInt(gapLength - 2);
	   }
	
	   if(orientation == 0) {
	      // Columns are 64 pixels apart and rows 75, both starting at 36: column slot 3 gives x =
	      // 228.
	      this.x = 36 + this.slot * 64;
	      if(Math.abs(this.x - cursor.posX) < 34) {
	         placed = false;
	      }
	   } else {
	      this.y = 36 + this.slot * 75;
	      if(Math.abs(this.y - cursor.posY) < 34) {
	         placed = false;
	      }
	   }
	   ++attempts;
	} while(!placed);
	
	this.sprite.setDrawPosition(this.x, this.y);
	// Two moves here step the animation twice before the first draw.
	this.move();
	this.move();
	}
	
	public final void move() {
	switch(this.orientation) {
	case 0:
	   // Position changes only while frame is above 1, so the sprite holds still on the early
	   // frames. Vertical motion stays within 36 to 404 and horizontal within 36 to 540, and
	   // reaching either end clamps, reverses and swaps the image.
	   if(this.sprite.frame > 1) {
	      this.y += this.direction == 0?-this.speed:this.speed;
	      if(this.y < 36) {
	         this.y = 36;
	         this.direction = 1;
	         this.sprite.setImage(this.forwardImage, 64, 72);
	      } else if(this.y > 404) {
	         this.y = 404;
	         this.direction = 0;
	         this.sprite.setImage(this.backwardImage, 64, 72);
	      }
	   }
	   break;
	case 1:
	   if(this.sprite.frame > 1) {
	      this.x += this.direction == 0?-this.speed:this.speed;
	      if(this.x < 36) {
	         this.x = 36;
	         this.direction = 1;
	         this.sprite.setImage(this.forwardImage, 64, 72);
	      } else if(this.x > 540) {
	         this.x = 540;
	         this.direction = 0;
	         this.sprite.setImage(this.backwardImage, 64, 72);
	      }
	   }
	}
	
	this.sprite.setDrawPosition(this.x, this.y);
	this.sprite.nextFrame();
	}
	
	public final void draw(Graphics graphics) {
	this.sprite.draw(graphics);
	}
}

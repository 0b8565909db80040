/*
 * Moves sprites in circles around the point (296,229), each at a fixed radius, using a sine/cosine
 * table scaled by 1024. Orbiters chain through previous. Each turns the opposite way to the one
 * before and tries to keep its radius 64 away from earlier ones and away from the cursor. advance
 * moves the angle by speed, and draw places the sprite there and steps its animation every third
 * call.
 */
import java.awt.Graphics;
import java.awt.Image;

public final class Orbiter {
	public final Orbiter previous;
	private final CircleTable circle;
	private final Animation sprite;
	private int direction;
	private int radius;
	private int angle;
	public int speed;
	private int frameCounter;
	public int screenX;
	public int screenY;
	private int centerX;
	private int centerY;
	private int period;
	
	public Orbiter(AppletHost host, CircleTable circle, GameScreen game, Cursor cursor, Image image, Orbiter previous, int speed) {
	this.circle = circle;
	// One full turn with angles scaled by 1024 (2 * pi * 1024)
	this.period = 6434;
	this.previous = previous;
	// Starts about three quarters of a turn round (6434 - 1608), where sine is -1, which matches
	// the starting screenY of centerY - radius.
	this.angle = this.period - 1608;
	this.frameCounter = 0;
	if(previous == null) {
	   this.direction = game.randomInt(100) < 50?0:1;
	} else {
	   this.direction = previous.direction == 1?0:1;
	}
	
	this.speed = speed;
	this.screenX = 296;
	this.centerX = 296;
	this.centerY = 229;
	
	// After 46 tries any radius is taken, since the ring may have no radius clear of the cursor
	// and of the orbiters before.
	int attempts = 0;
	boolean placed;
	do {
	   placed = true;
	   // The radius is 128 plus randomInt(46). The cursor is checked only on y because the orbiter
	   // starts straight above the centre.
	   this.radius = 128 + game.randomInt(46);
	   this.screenY = this.centerY - this.radius;
	   if(Math.abs(this.screenY - cursor.posY) < 64) {
	       placed = false;
	   } else {
	      for(Orbiter other = previous; other != null; other = other.previous) {
	         if(Math.abs(other.radius - this.radius) < 64) {
	        	 placed = false;
	         }
	      }
	   }
	} while(!placed && ++attempts < 46);
	
	this.sprite = new Animation(host, image, 64, 64);
	this.sprite.setDrawPosition(this.screenX, this.screenY);
	}
	
	public final void advance() {
	this.angle += this.direction == 1?this.speed:-this.speed;
	// Wraps the angle into one turn: 6430 plus speed 10 gives 6440, which becomes 6.
	if(this.angle > this.period) {
	   this.angle -= this.period;
	} else if(this.angle < 0) {
	   this.angle += this.period;
	}
	
	// The table value times the radius, shifted right by 10, divides by 1024: 512 times 150 gives
	// 76800, which shifts to 75.
	this.screenX = this.centerX + (this.circle.cos(this.angle) * this.radius >> 10);
	this.screenY = this.centerY + (this.circle.sin(this.angle) * this.radius >> 10);
	}
	
	public final void draw(Graphics graphics) {
	this.sprite.setDrawPosition(this.screenX, this.screenY);
	++this.frameCounter;
	if(this.frameCounter == 3) {
	   this.frameCounter = 0;
	   this.sprite.nextFrame();
	}

	this.sprite.draw(graphics);
	}
}

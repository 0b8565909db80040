import java.awt.Graphics;
import java.awt.Image;

/**
 * Player cursor class
 */

public final class Cursor
{
    //Animation frames
    private static final int[] frames = {2, 0, 1, 0, 2, 3, 4, 3};
    
    //Screen ref
    private GameScreen     input;
    
    //Scene ref
    private GameScene   sprites;
    
    //Sprites
    private Animation  animator;
    private Animation  burstSprite;
    
    //Animation state
    private int    state;
    /**
     * Direction 0 to 3 picks cursorLeftImage, cursorRightImage, cursorUpImage or cursorDownImage;
     * move states 1 to 4 pair with directions 0 to 3.
     */
    private int    direction;
    
    //Position
    public int     posX;
    public int     posY;
    
    //Blinker
    private int    blinkTimer;
    /**
     * Read in draw(); while true, the cursor is hidden for part of each seven-draw cycle.
     */
    public boolean blinking;
    
    /**
     * Constructor
     */
    public Cursor(AppletHost game, GameScreen input, GameScene sprites, Image image, Image burstImage)
    {
        //Set screen ref
        this.input = input;
        
        //Set scene ref
        this.sprites = sprites;
        
        //Move cursor animation
        animator = new Animation(game, image, 48, 55);
        // With a sequence set, frameCount stays 8 through later setImage calls, so every image
        // used here needs at least 5 frames (highest index 4).
        animator.setSequence(frames);
        
        //Burst animation
        burstSprite = new Animation(game, burstImage, 48, 55);
        
        //Initialize
        reset();
    }
    
    /**
     * Reset cursor
     */
    public final void reset()
    {
        //Set position
        posX = 296;
        // Start position. With 8-pixel steps and the move limits, x ranges from 40 to 552 and y
        // from 37 to 413.
        posY = 229;
        
        //Clear state
        state      = 0;
        
        //Clear blink
        blinking   = false;
        blinkTimer = 0;
        
        //Set direction
        direction  = 3;
        
        //Set cursor animation
        burstSprite.visible = false;
        // Matches direction 3 above; the sequence stays set, so the frame count does not change.
        animator.setImage(sprites.cursorDownImage, 48, 55);
        animator.frame = 0;
        animator.setDrawPosition(posX, posY);
        animator.visible = true;
        burstSprite.frame   = 0;
    }
    
    /**
     * Set state
     */
    public final void setState(int newState)
    {
        //Set state
        state = newState;
        
        //Process state
        switch (state)
        {
            case 0: //Idle
                
                //Set image for current direction
                switch(direction)
                {
                    case 0: //Left
                        animator.setImage(sprites.cursorLeftImage, 48, 55);
                        break;
                        
                    case 1: //Right
                        animator.setImage(sprites.cursorRightImage, 48, 55);
                        break;
                        
                    case 2: //Up
                        animator.setImage(sprites.cursorUpImage, 48, 55);
                        break;
                        
                    case 3: //Down
                        animator.setImage(sprites.cursorDownImage, 48, 55);
                        break;
                }
                
                //Reset frame
                animator.frame = 0;
                
                //Done processing
                return;
                
            case 1: //Move left
                // A move whose direction differs from the current one only turns the cursor. State
                // goes back to 0, so the next readInput sees a change and calls setState again,
                // and that call moves. A turn costs one tick.
                if (direction != 0)
                {
                    direction = 0;
                    state     = 0;
                    return;
                }
                animator.setImage(sprites.cursorLeftImage, 48, 55);
                animator.frame = 0;
                break;
                
            case 2: //Move right
                if (direction != 1)
                {
                    direction = 1;
                    state     = 0;
                    return;
                }
                animator.setImage(sprites.cursorRightImage, 48, 55);
                animator.frame = 0;
                break;
                
            case 3: //Move up
                if (direction != 2)
                {
                    direction = 2;
                    state     = 0;
                    return;
                }
                animator.setImage(sprites.cursorUpImage, 48, 55);
                animator.frame = 0;
                break;
                
            case 4: //Move down
                if (direction != 3)
                {
                    direction = 3;
                    state     = 0;
                    return;
                }
                animator.setImage(sprites.cursorDownImage, 48, 55);
                animator.frame = 0;
                break;
                
            case 5: //Destroy
                // The destroy sprite appears where the cursor is. update() stops reading input
                // while state is 5.
                burstSprite.setDrawPosition(posX, posY);
                animator.visible = false;
                burstSprite.visible = true;
                return;
        }
    }
    
    /**
     * Set new position
     */
    private void setPosition(int newX, int newY)
    {
        //Set new position
        posX = newX;
        posY = newY;
        
        //Set cursor animation position
        animator.setDrawPosition(posX, posY);
    }
    
    /**
     * Movement
     */
    private void moveLeft()
    {
        //Try to move left
        if (posX > 44)
        {
            posX -= 8;
            setPosition(posX, posY);
        }
    }
    
    private void moveRight()
    {
        //Try to move right
        if (posX < 548)
        {
            posX += 8;
            setPosition(posX, posY);
        }
    }
    
    private void moveUp()
    {
        //Try to move up
        if (posY > 44)
        {
            posY -= 8;
            setPosition(posX, posY);
        }
    }
    
    private void moveDown()
    {
        //Try to move down
        if (posY < 413)
        {
            posY += 8;
            setPosition(posX, posY);
        }
    }
    
    /**
     * Read for directional input
     */
    private void readInput()
    {
        // Keys are checked in a fixed order and only the first one held counts. No key held gives
        // 0 (idle).
        int newState = 0;
        
        //Check keys
        if (input.Key_Left)
        {
            //Move left
            newState = 1;
        }
        else
        {
            if (input.Key_Right)
            {
                //Move right
                newState = 2;
            }
            else
            {
                if (input.Key_Up)
                {
                    //Move up
                    newState = 3;
                }
                else
                {
                    if (input.Key_Down)
                    {
                        //Move down
                        newState = 4;
                    }
                }
            }
        }
        
        //Handle state
        if (newState != state)
        {
            // Called only on a change, so holding one key does not reset the frame each tick.
            setState(newState);
        }
    }
    
    /**
     * Update cursor
     */
    public final boolean update()
    {
        //Check for input
        if (state != 5)
        {
            //Read directional input
            readInput();
        }
        
        //Check state
        switch (state)
        {
            // Idle returns before nextFrame, so the cursor stays on the frame setState chose.
            case 0:
                
                //Do nothing
                return true;
                
            case 1: //Move left
                
                //Move left
                moveLeft();
                break;
                
            case 2: //Move right
                
                //Move right
                moveRight();
                break;
                
            case 3: //Move up
                
                //Move up
                moveUp();
                break;
                
            case 4: //Move down
                
                //Move down
                moveDown();
                break;
                
            case 5:
                
                //Update destroy
                burstSprite.nextFrame();
                
                //Check if ending
                if (burstSprite.frame == 0)
                {
                    // A wrap back to frame 0 marks one full pass of the destroy strip, and false
                    // tells the caller the cursor is gone. A one-frame strip ends on the first
                    // tick.
                    burstSprite.visible = false;
                    return false;
                }
                return true;
        }
        
        //Update cursor animation
        animator.nextFrame();
        
        //Alive
        return true;
    }
    
    /**
     * Draw cursor
     */
    public final void draw(Graphics g)
    {
        if (state == 5)
        {
            //Draw particle
            burstSprite.draw(g);
            return;
        }
        
        //Check if blinking
        if (blinking)
        {
            //Check if cursor is visible
            blinkTimer++;
            // blinkTimer counts draw calls, not updates. Values 1 to 4 draw, 5 and 6 hide, and 7
            // hides and restarts at 0, so 4 of every 7 draws are shown.
            if (blinkTimer > 4)
            {
                //Hide cursor, restart blink cycle at the end
                if (blinkTimer > 6)
                {
                    blinkTimer = 0;
                }
                return;
            }
        }
        
        //Draw cursor
        animator.draw(g);
    }
}

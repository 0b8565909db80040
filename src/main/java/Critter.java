import java.awt.Graphics;
import java.awt.Image;

/**
 * Critter class
 */

public final class Critter
{
    //Sound lists
    private static final int[] warnSounds   = {258, 259, 270};
    /**
     * These ids go to playSound, and one is picked at random each time.
     */
    private static final int[] attackSounds = {271, 272, 273};
    private static final int[] landSounds   = {257, 260, 261};
    /**
     * Sequence for shadowSprite. It gives a six-tick cycle over frames 0 to 3, so the shadow strip
     * needs at least four frames.
     */
    private static final int[] bobFrames    = {0, 1, 2, 3, 2, 1};
    
    //Partner reference
    public final Critter partner;
    
    //Screen ref
    private final GameScreen   input;
    
    //Cursor ref
    private final Cursor    cursor;
    
    //Image
    private final Animation shadowSprite;
    /**
     * shadowSprite is the one that bobs and leaps, and x and y track it. bodySprite stays where
     * the constructor placed it.
     */
    private final Animation bodySprite;
    
    //Other data
    private int             type;
    private int             direction;
    public int              speed;
    /**
     * 0 waits in place, 1 leaps toward the saved cursor position, and 2 returns to baseX and
     * baseY.
     */
    public int              phase;
    
    //Slot number
    public int              slot;
    
    //Position
    public int              x;
    public int              y;
    private int             baseX;
    private int             baseY;
    
    //Last position
    private int             savedX;
    private int             savedY;
    
    //Timers
    private int             waitTicks;
    private int             frameTick;
    
    /**
     * Constructor
     */
    public Critter(AppletHost game, GameScreen input, Cursor cursor, Image bodyTemplate1, Image bodyTemplate2, Image shadowTemplate1,
            Image shadowTemplate2, Critter partner, boolean[] slotsX, boolean[] slotsY, int type, int newSpeed)
    {
        int        slotCount;
        int        freeSpaceStart;
        int        freeSpaceSize;
        int        offset;
        int        index;
        int        attempts;
        int   state;
        boolean[]   slotGrid;
        
        //Set partner reference
        this.partner = partner;
        
        //Set screen ref
        this.input = input;
        
        //Set cursor ref
        this.cursor = cursor;
        
        //Set globals
        this.type  = type;
        this.speed = newSpeed;
        
        //Initialize
        phase      = 0;
        frameTick  = 0;
        waitTicks  = 0;
        
        //Set sprite settings
        switch (type)
        {
            // Types 2 to 4 fix the side and map type to 0 (top or bottom row) or 1 (side column).
            // After this switch, type is 0 or 1 for inputs 0 to 4.
            case 2:
                direction = 0;
                this.type = 0;
                bodySprite   = new Animation(game, bodyTemplate2, 64, 64);
                shadowSprite = new Animation(game, shadowTemplate2, 40, 40);
                break;
                
            case 3:
                direction = 1;
                this.type = 1;
                bodySprite   = new Animation(game, bodyTemplate1, 64, 64);
                shadowSprite = new Animation(game, shadowTemplate1, 40, 40);
                break;
                
            case 4:
                direction = 0;
                this.type = 1;
                bodySprite   = new Animation(game, bodyTemplate2, 64, 64);
                shadowSprite = new Animation(game, shadowTemplate2, 40, 40);
                break;
                
            default:
                // Only type 1 picks a side at random. Type 0 in this branch always gets direction
                // 1, which puts it at the top.
                if ((type == 1) && (input.randomInt(100) < 50))
                {
                    //Bottom critter
                    direction = 0;
                }
                else
                {
                    //Top critter
                    direction = 1;
                }
                // In this branch direction 0 uses the second template set and direction 1 the
                // first.
                bodySprite   = new Animation(game, direction == 0 ? bodyTemplate2 : bodyTemplate1, 64, 64);
                shadowSprite = new Animation(game, direction == 0 ? shadowTemplate2 : shadowTemplate1, 40, 40);
        }
        
        //Set shadow sprite sequence
        shadowSprite.setSequence(bobFrames);
        
        //Set slot properties
        if (this.type == 0)
        {
            //Top or bottom of screen
            slotGrid = slotsX;
            // Type 0 sits at y 446 (direction 0) or 2 across 9 column slots. Type 1 sits at x 574
            // (direction 0) or 2 across 7 row slots.
            slotCount = 9;
            y = direction == 0 ? 446 : 2;
        }
        else
        {
            //Side of screen
            slotGrid = slotsY;
            slotCount = 7;
            x = direction == 0 ? 574 : 2;
        }
        
        //Reject invalid slots
        attempts = 0;
        // Retries until the chosen slot is at least 34 pixels from the cursor on the slot axis.
        // slotGrid is only read, never marked. The gap search gives the same result every pass and
        // only the random pick changes. After slotCount attempts the search is skipped and any
        // slot may be picked.
        do
        {
            //Try to find a free slot
            freeSpaceStart = 0;
            freeSpaceSize = 0;
            state = 1;
            if (attempts >= slotCount)
            {
                //Too many attempts, skip the search
                freeSpaceStart = 0;
                freeSpaceSize = 0;
            }
            else
            {
                //Initialize search
                offset         = 0;
                freeSpaceStart = 0;
                freeSpaceSize  = 0;
                
                //Find largest free slot
                index = 0;
                // A gap ends at an occupied slot or at the last index and starts at the previous
                // end. With all 9 slots free, the only gap is start 0, size 8, so the pick is 1 +
                // randomInt(6).
                while (index < slotCount)
                {
                    //Check if slot ends here
                    if ((slotGrid[index] == true) || (index == (slotCount - 1)))
                    {
                        //Check if biggest block yet
                        if (index - offset > freeSpaceSize)
                        {
                            freeSpaceStart = offset;
                            freeSpaceSize  = index - offset;
                        }
                        offset = index;
                    }
                    index++;
                }
            }
            
            //Check for no free slot
            if (freeSpaceSize == 0)
            {
                //Place at a random slot
                slot = input.randomInt(this.type == 0 ? 9 : 7);
            }
            else
            {
                //Place in a free slot
                slot = freeSpaceStart + 1 + input.randomInt(freeSpaceSize - 2);
            }
            
            //Check slot
            if (this.type == 0)
            {
                //Calculate slot position
                x = 36 + slot * 64;
                // Columns are 64 pixels apart from x 36, so slot 4 gives 292. A slot closer than
                // 34 pixels to the cursor is rejected.
                if (Math.abs(x - cursor.posX) < 34)
                {
                    state = 0;
                }
            }
            else
            {
                //Calculate slot position
                y = 36 + slot * 67;
                // Rows are 67 pixels apart from y 36, so slot 3 gives 237.
                if (Math.abs(y - cursor.posY) < 34)
                {
                    state = 0;
                }
                else
                {
                    state = 1;
                }
            }
            attempts++;
        } while (state == 0);
        
        //Set starting position
        bodySprite.setDrawPosition(x, y);
        // bodySprite keeps the slot position. x and y then shift by (12, -10) or (14, -16) and
        // become the shadowSprite start and the point phase 2 returns to.
        x += this.type == 0 ? 12 : 14;
        y += this.type == 0 ? -10 : -16;
        baseX = x;
        baseY = y;
        shadowSprite.setDrawPosition(x, y);
    }
    
    /**
     * Update
     */
    public final void update()
    {
        //Handle phase
        switch (phase)
        {
            case 0: //Waiting and bobbing
                
                //Check if in line with screen cursor
                if (((type == 0) && (Math.abs(x - cursor.posX) < 34)) || ((type == 1) && (Math.abs(y - cursor.posY) < 34)))
                {
                    //Wait for a bit
                    waitTicks++;
                    // waitTicks counts consecutive aligned updates: a sound at 10, a shadow frame
                    // step at 27 and the attack at 28. Losing alignment resets it to 0. The check
                    // uses the shadowSprite position, which is offset from the slot.
                    switch (waitTicks)
                    {
                        //Warning sound
                        case 10:
                            input.playSound(warnSounds[input.randomInt(warnSounds.length)]);
                            break;
                            
                        //Advance from waiting pose
                        case 27:
                            
                            //Jump from waiting pose
                            shadowSprite.nextFrame();
                            break;
                            
                        //Switch state and play sound
                        case 28:
                            
                            //Attack sound
                            input.playSound(attackSounds[input.randomInt(attackSounds.length)]);
                            
                            //Clear wait
                            waitTicks = 0;
                            
                            //Save cursor position
                            savedX = cursor.posX;
                            // The target is taken once, so the leap does not follow the cursor
                            // after it starts.
                            savedY = cursor.posY;
                            
                            //Start jump phase
                            phase = 1;
                            break;
                    }
                    break;
                }
                else
                {
                    //Reset wait
                    waitTicks = 0;
                }
                break;
                
            case 1: //Leaping at cursor
                
                //Advance position
                if (type == 0)
                {
                    // Each tick moves 2 * speed, one step here and one below, so speed 3 gives 6
                    // pixels. Direction 0 moves toward smaller y. speed must be positive for the
                    // target to be reached and the phase to end.
                    y += direction == 0 ? -speed : speed;
                    if (direction == 0)
                    {
                        //Check if reached destination
                        y -= speed;
                        // Overshoot is clamped to the target, and direction flips so phase 2 heads
                        // back.
                        if (y < savedY)
                        {
                            //Stop at target position
                            y = savedY;
                            
                            //Start next phase
                            direction = 1;
                            phase     = 2;
                            
                            //Landing sound
                            input.playSound(landSounds[input.randomInt(landSounds.length)]);
                        }
                    }
                    else
                    {
                        //Check if reached destination
                        y += speed;
                        if (y > savedY)
                        {
                            //Stop at target position
                            y = savedY;
                            
                            //Start next phase
                            direction = 0;
                            phase     = 2;
                            
                            //Landing sound
                            input.playSound(landSounds[input.randomInt(landSounds.length)]);
                        }
                    }
                }
                else
                {
                    // Type 1 leaps along x only, and y stays at baseY.
                    x += direction == 0 ? -speed : speed;
                    if (direction == 0)
                    {
                        //Check if reached destination
                        x -= speed;
                        if (x < savedX)
                        {
                            //Stop at target position
                            x = savedX;
                            
                            //Start next phase
                            direction = 1;
                            phase     = 2;
                            
                            //Landing sound
                            input.playSound(landSounds[input.randomInt(landSounds.length)]);
                        }
                    }
                    else
                    {
                        //Check if reached destination
                        x += speed;
                        if (x > savedX)
                        {
                            //Stop at target position
                            x = savedX;
                            
                            //Start next phase
                            direction = 0;
                            phase     = 2;
                            
                            //Landing sound
                            input.playSound(landSounds[input.randomInt(landSounds.length)]);
                        }
                    }
                }
                
                //Advance animation
                shadowSprite.nextFrame();
                break;
                
            case 2: //Going back to start
                
                //Advance animation
                shadowSprite.nextFrame();
                
                //Advance position
                if (type == 0)
                {
                    // The return uses the same 2 * speed steps. On arrival, direction is back to
                    // its value before the leap and the bob sequence restarts at frame 0.
                    y += direction == 0 ? -speed : speed;
                    if (direction == 0)
                    {
                        //Check if reached destination
                        y -= speed;
                        if (y < baseY)
                        {
                            //Reset to start position
                            y = baseY;
                            
                            //Start next phase
                            direction    = 1;
                            phase        = 0;
                            
                            //Reset animation
                            shadowSprite.frame = 0;
                        }
                    }
                    else
                    {
                        //Check if reached destination
                        y += speed;
                        if (y > baseY)
                        {
                            //Reset to start position
                            y = baseY;
                            
                            //Start next phase
                            direction    = 0;
                            phase        = 0;
                            
                            //Reset animation
                            shadowSprite.frame = 0;
                        }
                    }
                }
                else
                {
                    x += direction == 0 ? -speed : speed;
                    if (direction == 0)
                    {
                        //Check if reached destination
                        x -= speed;
                        if (x < baseX)
                        {
                            //Reset to start position
                            x = baseX;
                            
                            //Start next phase
                            direction    = 1;
                            phase        = 0;
                            
                            //Reset animation
                            shadowSprite.frame = 0;
                        }
                    }
                    else
                    {
                        //Check if reached destination
                        x += speed;
                        if (x > baseX)
                        {
                            //Reset to start position
                            x = baseX;
                            
                            //Start next phase
                            direction    = 0;
                            phase        = 0;
                            
                            //Reset animation
                            shadowSprite.frame = 0;
                        }
                    }
                }
                break;
        }
        
        //Update shadow sprite position
        shadowSprite.setDrawPosition(x, y);
        
        //Update body animation
        frameTick++;
        // The body animation advances once every three updates, in every phase.
        if (frameTick == 3)
        {
            frameTick = 0;
            bodySprite.nextFrame();
        }
    }
    
    /**
     * Draw
     */
    public final void draw(Graphics g)
    {
        //Draw body
        bodySprite.draw(g);
        
        //Draw shadow
        shadowSprite.draw(g);
    }
}

import java.awt.Graphics;
import java.awt.Image;

/**
 * Animation helper class
 */

public final class Animation
{
    //Class refs
    private AppletHost game;
    
    //Image
    private Image      image;
    
    //Frame sizes
    private int        frameWidth;
    private int        frameHeight;
    
    //Display settings
    public int         frame;
    public boolean     visible = true;
    
    //Frame count
    private int        frameCount;
    
    //Drawing position
    private int        drawX;
    private int        drawY;
    private int[]      sequence;
    private boolean    vertical;
    
    /**
     * Constructor
     */
    public Animation(AppletHost game, Image image, int frameWidth, int frameHeight)
    {
        //Set game ref
        this.game = game;
        
        //Set image and frame sizes
        this.image       = image;
        this.frameWidth  = frameWidth;
        this.frameHeight = frameHeight;
        
        //Set sequence
        sequence = null;
        
        //Check image dimensions
        int imageDim;
        // vertical is true when the image is taller than one frame and the frames are stacked
        // downward. For example, a 48x220 image with 55-pixel frames gives 4 frames. A height
        // equal to one frame counts frames across the width.
        if ((imageDim = AppletHost.getImageHeight(image)) > frameHeight)
        {
            //Is a vertical frame strip
            vertical = true;
            frameCount = imageDim / frameHeight;
        }
        else
        {
            //Is a horizontal frame strip
            vertical = false;
            frameCount = AppletHost.getImageWidth(image) / frameWidth;
        }
    }
    
    /**
     * Set new image
     */
    public final void setImage(Image image, int frameWidth, int frameHeight)
    {
        int imageDim;
        
        //Set image and frame sizes
        this.image       = image;
        this.frameWidth  = frameWidth;
        this.frameHeight = frameHeight;
        
        //Check image dimensions
        if ((imageDim = AppletHost.getImageHeight(image)) > frameHeight)
        {
            //Is a vertical frame strip
            vertical = true;
            // A set sequence owns frameCount, so swapping images keeps the sequence length. frame
            // is not reset here.
            if (sequence == null)
            {
                frameCount = imageDim / frameHeight;
            }
        }
        else
        {
            //Is a horizontal frame strip
            vertical = false;
            if (sequence == null)
            {
                frameCount = AppletHost.getImageWidth(image) / frameWidth;
            }
        }
    }
    
    /**
     * Set drawing position
     */
    public final void setDrawPosition(int posX, int posY)
    {
        //Set position
        drawX = posX;
        drawY = posY;
    }
    
    /**
     * Set frame sequence
     */
    public final void setSequence(int[] newSequence)
    {
        //Set sequence
        sequence   = newSequence;
        // Any new sequence restarts at frame 0. null falls back to counting the frames in the
        // image.
        frame      = 0;
        if (newSequence == null)
        {
            //Set frame count
            if (vertical)
            {
                frameCount = AppletHost.getImageHeight(image) / frameHeight;
            }
            else
            {
                frameCount = AppletHost.getImageWidth(image) / frameWidth;
            }
        }
        else
        {
            //Set frame count
            frameCount = newSequence.length;
        }
    }
    
    /**
     * Update frame number
     */
    public final void nextFrame()
    {
        //Update frame number
        if (frame < frameCount - 1)
        {
            // Advances up to the last index, then wraps to 0. With frameCount 0 or 1, frame stays
            // 0.
            frame++;
        }
        else
        {
            frame = 0;
        }
    }
    
    /**
     * Draw frame
     */
    public final void draw(Graphics g)
    {
        int drawFrame;
        
        //Check if visible
        if (visible == false)
        {
            return;
        }
        
        //Check sequence
        if (sequence != null)
        {
            // frame indexes the sequence, and the entry picks the image frame, so each entry must
            // be below the strip's frame count.
            drawFrame = sequence[frame];
        }
        else
        {
            drawFrame = frame;
        }
        
        //Draw frame
        if (vertical)
        {
            // Stacked strips step the source y by frameHeight; frame 2 of 55-pixel frames starts
            // at y 110.
            game.drawImageRegion(g, image, 0, frameHeight * drawFrame, frameWidth, frameHeight, drawX, drawY);
        }
        else
        {
            game.drawImageRegion(g, image, frameWidth * drawFrame, 0, frameWidth, frameHeight, drawX, drawY);
        }
    }
}

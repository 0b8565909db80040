import java.applet.Applet;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Applet entry point
 */

public class Entry extends Applet implements Runnable, KeyListener, MouseListener, MouseMotionListener
{
    //Class refs
    private AppletHost    game;
    
    //Thread
    private Thread        gameThread;
    
    /**
     * Applet init
     */
    public final void init()
    {
        //Create game instance
        game = new AppletHost(this);
        
        //Start main thread
        gameThread = new Thread(this);
        // The thread starts before the listeners are added. game is assigned here, before both, so
        // keys and stop() never find it unset.
        gameThread.start();
        
        //Add listeners
        addKeyListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);
    }
    
    /**
     * Key press processing
     */
    public final void keyPressed(KeyEvent e)
    {
        game.handleKeyPressed(e);
    }
    /**
     * Key release processing
     */
    public final void keyReleased(KeyEvent e)
    {
        game.handleKeyReleased(e);
    }
    public final void keyTyped(KeyEvent e)
    {
    }
    
    /**
     * Mouse processing
     */
    public final void mouseClicked(MouseEvent e)
    {
    }
    public final void mouseEntered(MouseEvent e)
    {
    }
    public final void mouseExited(MouseEvent e)
    {
    }
    public final void mousePressed(MouseEvent e)
    {
    }
    public final void mouseReleased(MouseEvent e)
    {
    }
    public final void mouseMoved(MouseEvent e)
    {
    }
    public final void mouseDragged(MouseEvent e)
    {
    }
    
    /**
     * Main thread loop
     */
    public final void run()
    {
        //Run game instance
        // runLoop runs on the game thread; run() and the thread end only when it returns.
        game.runLoop();
    }
    
    /**
     * Applet start
     */
    public final void start()
    {
        repaint();
    }
    
    /**
     * Applet stop/destroy
     */
    public final void stop()
    {
        // This only silences sounds; gameThread is not touched here.
        game.stopAllSounds();
    }
    public final void destroy()
    {
        try
        {
            // The field is cleared before joining, and the local copy is what join waits on until
            // run() ends.
            Thread thread = gameThread;
            gameThread = null;
            thread.join();
        }
        catch (Throwable e)
        {
            // Any failure during join, including an interrupt, is printed and not rethrown.
            e.printStackTrace();
        }
    }
}

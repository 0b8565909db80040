/*
 * Hosts an Entry in a window and acts as both its AppletStub and its AppletContext.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Stand-in for the browser's applet viewer, which no current JDK ships: it hosts the applet
 * Entry in a 640x512 window and hands images and clips to the JDK.
 */
@SuppressWarnings("removal")
public class AppletViewer implements AppletStub, AppletContext
{
    public static void main(String[] args)
    {
        new AppletViewer().open();
    }

    /**
     * Puts a new Entry in a 640x512 window and starts it; closing the window stops and destroys it.
     */
    public final Entry open()
    {
        Entry applet = new Entry();
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(640, 512));

        Frame frame = new Frame("Entry");
        frame.add(applet);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                applet.stop();
                applet.destroy();
                frame.dispose();
            }
        });
        frame.setResizable(false);
        frame.pack();
        frame.setVisible(true);

        applet.init();
        applet.start();
        return applet;
    }

    //AppletStub
    public boolean isActive()
    {
        // Always true here, even before start and after stop. An applet viewer reports an applet
        // active only between start and stop.
        return true;
    }
    public URL getDocumentBase()
    {
        try
        {
            return new File("").getAbsoluteFile().toURI().toURL();
        }
        catch (MalformedURLException e)
        {
            throw new IllegalStateException(e);
        }
    }
    public URL getCodeBase()
    {
        return getDocumentBase();
    }
    public String getParameter(String name)
    {
        // Every parameter reads as null, as if the page gave none.
        return null;
    }
    public AppletContext getAppletContext()
    {
        return this;
    }
    public void appletResize(int width, int height)
    {
    }

    //AppletContext
    public AudioClip getAudioClip(URL url)
    {
        return Applet.newAudioClip(url);
    }
    public Image getImage(URL url)
    {
        return Toolkit.getDefaultToolkit().getImage(url);
    }
    public Applet getApplet(String name)
    {
        return null;
    }
    public Enumeration<Applet> getApplets()
    {
        return Collections.emptyEnumeration();
    }
    public void showDocument(URL url)
    {
    }
    public void showDocument(URL url, String target)
    {
    }
    public void showStatus(String status)
    {
    }
    public void setStream(String key, InputStream stream)
    {
    }
    public InputStream getStream(String key)
    {
        return null;
    }
    public Iterator<String> getStreamKeys()
    {
        return Collections.emptyIterator();
    }
}

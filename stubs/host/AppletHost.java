/*
 * Stand-in for the applet host (the browser that shows a posted image): a Frame holding an
 * Applet, whose stub and applet context it is. showDocument prints the URL and keeps it.
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

public class AppletHost extends Frame implements AppletStub, AppletContext {
    private Applet applet = new Applet();
    private URL shownURL = null;

    /**
     * @param content the component that the applet shows
     */
    public AppletHost(Component content) {
        super("Applet host");
        applet.setStub(this);
        applet.setLayout(new BorderLayout());
        applet.add(content);
        add(applet);
    }

    /**
     * @return the last URL shown, or null
     */
    public synchronized URL getShownURL() {
        return shownURL;
    }

    /**
     * Prints and records the URL rather than loading it as a browser's applet context would.
     */
    public synchronized void showDocument(URL url) {
        System.out.println("showDocument: " + url);
        shownURL = url;
    }

    /**
     * The target window or frame is ignored, unlike in a browser.
     */
    public void showDocument(URL url, String target) {
        showDocument(url);
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return null;
    }

    public URL getCodeBase() {
        return null;
    }

    public String getParameter(String name) {
        return null;
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator getStreamKeys() {
        return Collections.EMPTY_LIST.iterator();
    }
}

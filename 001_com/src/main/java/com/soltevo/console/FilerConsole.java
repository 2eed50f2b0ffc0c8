package com.soltevo.console;

import com.soltevo.gui.DialogManager;
import com.soltevo.meter.HealthMonitor;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * The shortest console start: shows the HealthMonitor of the filer named on the command line in
 * a window, with the console's managers and the applet context that the applet uses. Closing the
 * window destroys it.
 */
public class FilerConsole implements AppletStub, AppletContext {
    /**
     * Serves as both the document base and the code base, and is built once from the filer name.
     */
    private URL _documentBase;

    public FilerConsole(String filer) throws MalformedURLException {
	_documentBase = new URL("http://" + filer + "/");
    }

    /**
     * args[0] is used three times: as the filer host for the FilerManager, as the host of the
     * stub's URL and as the window title.
     */
    public static void main(String args[]) throws Exception {
	final HealthMonitor hm = new HealthMonitor();
	hm.setManagers(new DialogManager(), new FilerManager(args[0]));
	hm.setStub(new FilerConsole(args[0]));
	hm.init();
	hm.start();
	final Frame f = new Frame(args[0]);
	f.add(hm);
	f.pack();
	// The close handler stops and destroys the applet before it disposes the frame that holds it.
	f.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    hm.stop();
		    hm.destroy();
		    f.dispose();
		}
	    });
	f.setVisible(true);
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return _documentBase; }
    public URL getCodeBase() { return _documentBase; }
    /**
     * No applet parameters exist here, so the applet gets null for every name it asks for.
     */
    public String getParameter(String name) { return null; }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    /**
     * This is the one context service that does real work: it loads images through the default AWT
     * toolkit.
     */
    public Image getImage(URL url) {
	return Toolkit.getDefaultToolkit().getImage(url);
    }
    public AudioClip getAudioClip(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}

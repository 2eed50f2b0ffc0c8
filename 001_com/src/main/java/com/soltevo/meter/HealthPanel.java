/*
 * Panel that draws one of three status images, loaded when it is built. The constructor forms a
 * URL from the applet's document base protocol and host plus a fixed image directory and loads
 * each image synchronously. SNMP callbacks reach update, which passes the value to setStatus; that
 * maps OK to green, non-critical to yellow and every other code to red. setImage repaints only
 * when the image object changes.
 */
package com.soltevo.meter;

import com.soltevo.snmp.SnmpSource;
import com.soltevo.snmp.SnmpSourceCallback;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.net.MalformedURLException;
import java.net.URL;

class HealthPanel extends Panel implements SnmpSourceCallback {
    HealthMonitor _hm;
    private int padding = 5;
    static final int STATUS_OTHER = 1;
    static final int STATUS_UNKNOWN = 2;
    static final int STATUS_OK = 3;
    static final int STATUS_NON_CRITICAL = 4;
    static final int STATUS_CRITICAL = 5;
    static final int STATUS_NON_RECOVERABLE = 6;
    Image _greenImage;
    Image _yellowImage;
    Image _redImage;
    private final String _imageDir = "na_admin/images";
    private final String _greenFile = "green.gif";
    private final String _yellowFile = "yellow.gif";
    private final String _redFile = "red.gif";
    Image _image;

    HealthPanel(HealthMonitor hm) {
	_hm = hm;
	// One try covers all three loads, so a failure leaves that image and the ones after it null,
	// and paint then draws nothing for them.
	try {
	    String imageDirURL = new StringBuffer()
		.append(_hm.getDocumentBase().getProtocol())
		.append("://")
		.append(_hm.getDocumentBase().getHost())
		.append("/")
		.append(_imageDir)
		.append("/")
		.toString();
	    _greenImage = loadImage(_hm, new StringBuffer()
				    .append(imageDirURL)
				    .append(_greenFile)
				    .toString());
	    _yellowImage = loadImage(_hm, new StringBuffer()
				     .append(imageDirURL)
				     .append(_yellowFile)
				     .toString());
	    _redImage = loadImage(_hm, new StringBuffer()
				  .append(imageDirURL)
				  .append(_redFile)
				  .toString());
	} catch (Exception e) {
	    System.out.println("unable to load HealthMonitor images");
	    e.printStackTrace();
	}
    }

    public Dimension preferredSize() {
	// Fixed at 71 by 71 whatever size the images have.
	return (new Dimension(71, 71));
    }

    /**
     * Blocks until the MediaTracker reports the image done; an interrupt is ignored and the image
     * is returned as it stands.
     */
    private Image loadImage(Applet app, String file)
	throws MalformedURLException {
	Image img = app.getImage(new URL(file));
	MediaTracker iml = new MediaTracker(app);
	iml.addImage(img, 0);
	try {
	    iml.waitForID(0);
	}
	catch (InterruptedException e) {
	}
	return img;
    }

    private void setImage(Image img) {
	// Reference comparison, so polls that repeat a status do not repaint.
	if (_image != img){
	    _image = img;
	    repaint();
	}
    }

    void setStatus(int status) {
	switch (status) {
	case STATUS_OK:
	    setImage(_greenImage);
	    return;
	case STATUS_NON_CRITICAL:
	    setImage(_yellowImage);
	    return;
	// Covers STATUS_OTHER, STATUS_UNKNOWN, STATUS_CRITICAL, STATUS_NON_RECOVERABLE and any
	// unlisted value, all shown red.
	default:
	    setImage(_redImage);
	    return;
	}
    }

    public void paint(Graphics g) {
	if (_image != null) {
	    // Drawn at the top left at its natural size, without scaling.
	    g.drawImage(_image, 0, 0, this);
	}
    }

    /**
     * Uses only value; for example a value of 3 shows the green image.
     */
    public void update(SnmpSource src, String objectID, long syntax,
		       long value, String text) {
	// The status code arrives in value and is narrowed to int.
	setStatus((int)value);
    }
}

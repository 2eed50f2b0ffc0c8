/*
 * Applet that polls an SNMP source for a global status value and shows it through a HealthPanel
 * above a label naming the host or filer. init chooses the source: a FilerManager set earlier
 * through setManagers wins, otherwise the "host" parameter, otherwise the document base host. It
 * registers the panel as the callback for MiscGlobalStatus and polls once through kick. Each kick
 * sends, receives, counts consecutive timeouts and hands itself and UPDATE_DELAY to a new Kicker.
 * destroy clears _respondToKicks so later kicks do nothing.
 */
package com.soltevo.meter;

import com.soltevo.admin.KickMe;
import com.soltevo.admin.Kicker;
import com.soltevo.console.FilerConsolable;
import com.soltevo.console.FilerManager;
import com.soltevo.gui.DialogManager;
import com.soltevo.snmp.SnmpSource;
import com.soltevo.snmp.SnmpSourceSwitch;

import java.applet.Applet;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;

public class HealthMonitor extends Applet implements FilerConsolable, KickMe {
    /**
     * Set only at the end of init, so an exception partway through leaves it false.
     */
    private boolean	_initialized = false;
    private SnmpSource	_snmp;
    private boolean 	_respondToKicks = true;
    /**
     * Consecutive timed-out polls; any poll that does not time out resets it to zero.
     */
    private int		_timeOutCount;
    /**
     * With these thresholds the first and second timeouts show yellow, and the third and later
     * show red.
     */
    private final int	TIMEOUTS_TO_YELLOW = 1;
    private final int	TIMEOUTS_TO_RED = 3;
    private static final int UPDATE_DELAY = 10000;
    private HealthPanel	_healthPanel;
    private String host_;
    private DialogManager dialog_;
    private FilerManager filer_;

    public synchronized void init() {
	super.init();
	if (_initialized)
	    return;

	if (host_ == null) {
	    host_ = getParameter("host");
	    if (host_ == null) {
		host_ = getDocumentBase().getHost();
	    }
	}
	// setManagers must run before init, or the host-based source is built and kept.
	if (filer_ == null) {
	    _snmp = SnmpSourceSwitch.newSnmpSource(host_);
	} else {
	    _snmp = SnmpSourceSwitch.newSnmpSource(filer_);
	}

	GridBagLayout layout = new GridBagLayout();
	setLayout(layout);

	GridBagConstraints  c = new GridBagConstraints();
	GridBagConstraints  lc = new GridBagConstraints();
	_healthPanel = new HealthPanel(this);
	Insets zinsets = new Insets(0, 0, 0, 0);

	c.insets = zinsets;
	c.weighty = 1;
	c.weightx = 1;
	c.fill = GridBagConstraints.BOTH;
	c.anchor = GridBagConstraints.EAST;
	c.gridwidth = GridBagConstraints.REMAINDER;

	layout.setConstraints(_healthPanel, c);
	add(_healthPanel);

	Label l = new Label();

	if (filer_ == null) {
	    l.setText(host_);
	} else {
	    l.setText(filer_.getFilerName());
	}
	l.setBackground(new Color(240, 240, 240));

	lc.weightx = 1;
	lc.gridwidth = GridBagConstraints.REMAINDER;
	lc.fill = GridBagConstraints.HORIZONTAL;
	lc.anchor = GridBagConstraints.EAST;

	layout.setConstraints(l, lc);
	if (dialog_ != null) {
	    l.setFont(dialog_.getBoldFont());
	}
	add(l);
	// Registered after the panel exists, since the panel receives the status updates.
	_snmp.addVariable(NetAppMib.MiscGlobalStatus, _healthPanel);

	setBackground(Color.white);
	kick();

	_initialized = true;
    }

    public void destroy() {
	super.destroy();
	_respondToKicks = false;
    }

    /**
     * Exceptions from send or receive are swallowed, so the timeout check still runs and the next
     * Kicker is still started.
     */
    public void kick() {
	if (_respondToKicks == false)
	    return;
	try {
	    _snmp.send();
	    if (_snmp.receive() != true)
		System.out.println("snmp receive returned false");
	}
	catch (Exception e) {
	}

	if (_snmp.timedOut() == true) {
	    _timeOutCount++;
	    if (_timeOutCount >= TIMEOUTS_TO_YELLOW)
		_healthPanel.setStatus(HealthPanel.STATUS_NON_CRITICAL);
	    // At a count of 3 both checks pass and the second call leaves the panel red.
	    if (_timeOutCount >= TIMEOUTS_TO_RED)
		_healthPanel.setStatus(HealthPanel.STATUS_CRITICAL);
	}
	else {
	    _timeOutCount = 0;
	}

	new Kicker(this, UPDATE_DELAY).start();
    }

    public void setManagers(DialogManager dialog, FilerManager filer) {
	dialog_ = dialog;
	filer_ = filer;
    }
}

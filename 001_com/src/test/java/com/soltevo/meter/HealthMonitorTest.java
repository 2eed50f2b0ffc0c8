/*
 * Checks that a HealthMonitor, set up the way the console sets it up, shows the filer's status as
 * a green, yellow or red image. A loopback SNMP agent answers the one OID the monitor asks for
 * with the shared status field. While status is 0 the agent stays silent, so polls time out. Each
 * test sets status, calls kick to make the monitor poll again, and compares the panel's current
 * image with its three fixed images by identity.
 */
package com.soltevo.meter;

import static org.junit.Assert.*;

import com.soltevo.console.FilerConsole;
import com.soltevo.console.FilerManager;
import com.soltevo.gui.DialogManager;

import java.awt.Label;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Plays the console's part for a HealthMonitor that polls an agent on this machine, which
 * answers MiscGlobalStatus with status (or nothing while status is 0).
 */
public class HealthMonitorTest implements CommandResponder {
    /**
     * Volatile because the agent's receiving thread reads it while the test thread changes it.
     */
    static volatile int status;
    static Snmp agent;

    @BeforeClass
    public static void startAgent() throws Exception {
	// Binds UDP port 161 on loopback, the port that SnmpSource addresses for host localhost.
	agent = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/161")));
	agent.addCommandResponder(new HealthMonitorTest());
	agent.listen();
    }

    @AfterClass
    public static void stopAgent() throws Exception {
	agent.close();
    }

    public <A extends Address> void processPdu(CommandResponderEvent<A> e) {
	PDU pdu = e.getPDU();
	// Only a request whose first variable is that OID gets an answer. The request PDU itself is
	// reused as the response by changing its type and setting the value.
	if (status == 0 || !pdu.get(0).getOid().toString().equals("1.3.6.1.4.1.789.1.2.2.4.0"))
	    return;
	pdu.setType(PDU.RESPONSE);
	pdu.get(0).setVariable(new Integer32(status));
	try {
	    e.getMessageDispatcher().returnResponsePdu(e.getMessageProcessingModel(),
		e.getSecurityModel(), e.getSecurityName(), e.getSecurityLevel(), pdu,
		e.getMaxSizeResponsePDU(), e.getStateReference(), new StatusInformation());
	} catch (Exception x) {
	    throw new RuntimeException(x);
	}
    }

    /**
     * Repeats the setup in FilerConsole.main but without start or a window. The panel is the
     * applet's first component.
     */
    static HealthPanel monitor() throws Exception {
	HealthMonitor hm = new HealthMonitor();
	hm.setManagers(new DialogManager(), new FilerManager("localhost"));
	hm.setStub(new FilerConsole("localhost"));
	hm.init();
	return (HealthPanel)hm.getComponent(0);
    }

    @Test
    public void showsTheFilersStatus() throws Exception {
	status = 3;
	HealthPanel light = monitor();
	// The test expects the answer to the first poll to show right after init: status 3 gives
	// green, 4 yellow and 6 red.
	assertSame(light._greenImage, light._image);
	Label name = (Label)light._hm.getComponent(1);
	assertEquals("localhost", name.getText());
	assertTrue(name.getFont().isBold());
	status = 4;
	light._hm.kick();
	assertSame(light._yellowImage, light._image);
	status = 6;
	light._hm.kick();
	assertSame(light._redImage, light._image);
	light._hm.destroy();
    }

    @Test
    public void unansweredPollsTurnYellowThenRed() throws Exception {
	status = 0;
	HealthPanel light = monitor();
	assertSame(light._yellowImage, light._image);
	// One unanswered poll keeps the image yellow, the second unanswered poll in a row turns it
	// red, and an answered poll restores green.
	light._hm.kick();
	assertSame(light._yellowImage, light._image);
	light._hm.kick();
	assertSame(light._redImage, light._image);
	status = 3;
	light._hm.kick();
	assertSame(light._greenImage, light._image);
	light._hm.destroy();
    }
}

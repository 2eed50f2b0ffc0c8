/*
 * Polls one SNMP agent for a set of variables and passes each returned value to the callback
 * registered for its OID. send issues one asynchronous GET that holds every registered OID.
 * onResponse stores the answer and wakes any waiter. receive blocks until that answer or a timeout
 * event arrives, then dispatches the values. All three share _event under the object's lock, so
 * each poll must call send and then receive.
 */
package com.soltevo.snmp;

import java.io.IOException;
import java.util.Hashtable;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Polls one SNMP agent (UDP port 161, community public). send() asks for every registered
 * variable in one GET; receive() waits for the answer and hands each value to its callback.
 */
public class SnmpSource implements ResponseListener {
    private CommunityTarget<Address> _target = new CommunityTarget<Address>();
    private Hashtable<OID, SnmpSourceCallback> _callbacks = new Hashtable<OID, SnmpSourceCallback>();
    private Snmp _snmp;
    /**
     * Holds the latest response or timeout event, and is null while a request is still
     * outstanding.
     */
    private ResponseEvent<?> _event;

    SnmpSource(String host) {
	_target.setAddress(GenericAddress.parse("udp:" + host + "/161"));
	_target.setCommunity(new OctetString("public"));
    }

    public void addVariable(String objectID, SnmpSourceCallback callback) {
	_callbacks.put(new OID(objectID), callback);
    }

    public synchronized void send() throws IOException {
	// The UDP transport is opened on the first send only and is reused for every later send.
	if (_snmp == null) {
	    _snmp = new Snmp(new DefaultUdpTransportMapping());
	    _snmp.listen();
	}
	PDU pdu = new PDU();
	for (OID oid : _callbacks.keySet())
	    pdu.add(new VariableBinding(oid));
	// Cleared before sending so that receive waits for this request's event rather than seeing the
	// previous one.
	_event = null;
	_snmp.send(pdu, _target, null, this);
    }

    public synchronized <A extends Address> void onResponse(ResponseEvent<A> event) {
	// Cancelling removes the request from SNMP4J's pending requests, so it is not retried or timed
	// out after the answer has arrived.
	_snmp.cancel(event.getRequest(), this);
	_event = event;
	notifyAll();
    }

    /**
     * Waits for the answer to the last send(); false when it timed out.
     */
    public synchronized boolean receive() throws InterruptedException {
	// The loop guards against spurious wakeups, and wait releases the lock so that onResponse can
	// store the event.
	while (_event == null)
	    wait();
	if (timedOut())
	    return false;
	for (VariableBinding vb : _event.getResponse().getVariableBindings())
	    _callbacks.get(vb.getOid()).update(this, vb.getOid().toString(), vb.getSyntax(),
					       vb.getVariable().toLong(),
					       vb.getVariable().toString());
	return true;
    }

    public synchronized boolean timedOut() {
	// A timeout event carries no response PDU, which is what marks a poll as unanswered.
	return _event == null || _event.getResponse() == null;
    }
}

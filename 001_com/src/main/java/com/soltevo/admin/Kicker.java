package com.soltevo.admin;

/**
 * Thread that waits its delay, then kicks its target once.
 */
public class Kicker extends Thread {
    private KickMe _target;
    private int _delay;

    public Kicker(KickMe target, int delay) {
	_target = target;
	_delay = delay;
    }

    public void run() {
	try {
	    sleep(_delay);
	}
	catch (InterruptedException e) {
	    return;
	}
	_target.kick();
    }
}

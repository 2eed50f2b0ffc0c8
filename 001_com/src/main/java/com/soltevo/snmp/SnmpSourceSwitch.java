package com.soltevo.snmp;

import com.soltevo.console.FilerManager;

/**
 * Creates the SnmpSource that polls a host, or the filer that a FilerManager names.
 */
public class SnmpSourceSwitch {
    public static SnmpSource newSnmpSource(String host) {
	return new SnmpSource(host);
    }

    public static SnmpSource newSnmpSource(FilerManager filer) {
	return new SnmpSource(filer.getFilerName());
    }
}

package com.soltevo.snmp;

/**
 * Receives the value of a variable registered with SnmpSource.addVariable.
 */
public interface SnmpSourceCallback {
    /**
     * Called with the source, the variable's OID, the value's SNMP syntax, the value as a long
     * and the value as text.
     */
    public void update(SnmpSource src, String objectID, long syntax,
		       long value, String text);
}

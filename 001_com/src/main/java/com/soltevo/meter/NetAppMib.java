/*
 * SNMP object identifiers as string constants, each formed by appending a dotted suffix to one of
 * two prefixes. Most end in ".0"; the two disk capacity constants end in ".1" and ".2" instead.
 * HealthMonitor polls MiscGlobalStatus.
 */
package com.soltevo.meter;

public class NetAppMib {
    /**
     * UpTime is the only constant built on this prefix; every other constant uses the second one.
     */
    public static final String MIB = ".1.3.6.1.2.1";
    public static final String NETAPP_MIB = ".1.3.6.1.4.1.789.1";
    public static final String UpTime = MIB + ".1.3.0";

    public static final String CpuBsyTime = NETAPP_MIB + ".2.1.2.0";
    public static final String CpuIdlTime = NETAPP_MIB + ".2.1.4.0";

    public static final String MiscRcvKb = NETAPP_MIB + ".2.2.2.0";
    public static final String MiscSndKb = NETAPP_MIB + ".2.2.3.0";
    /**
     * Its value reaches HealthPanel.setStatus, so it is read as one of the STATUS_ codes there.
     */
    public static final String MiscGlobalStatus = NETAPP_MIB + ".2.2.4.0";

    public static final String NfsCalls = NETAPP_MIB + ".3.2.2.1.0";

    public static final String DfKbCapSlash =
	NETAPP_MIB + ".5.4.1.6.1";
    public static final String DfKbCapSnapshot =
	NETAPP_MIB + ".5.4.1.6.2";

    /**
     * These CIFS counters take consecutive suffixes 2 through 8 under ".1000.1.2".
     */
    public static final String AdminCifsGetAttr =
	NETAPP_MIB + ".1000.1.2.2.0";
    public static final String AdminCifsReads =
	NETAPP_MIB + ".1000.1.2.3.0";
    public static final String AdminCifsWrites =
	NETAPP_MIB + ".1000.1.2.4.0";
    public static final String AdminCifsLocks =
	NETAPP_MIB + ".1000.1.2.5.0";
    public static final String AdminCifsOpens =
	NETAPP_MIB + ".1000.1.2.6.0";
    public static final String AdminCifsDirs =
	NETAPP_MIB + ".1000.1.2.7.0";
    public static final String AdminCifsOther =
	NETAPP_MIB + ".1000.1.2.8.0";

    /**
     * The HTTP counters follow the same pattern, suffixes 2 through 8 under ".1000.1.3".
     */
    public static final String AdminHttpReqs =
	NETAPP_MIB + ".1000.1.3.2.0";
    public static final String AdminHttpReqErrs =
	NETAPP_MIB + ".1000.1.3.3.0";
    public static final String AdminHttpReqDiscs =
	NETAPP_MIB + ".1000.1.3.4.0";
    public static final String AdminHttpResps =
	NETAPP_MIB + ".1000.1.3.5.0";
    public static final String AdminHttpInBytes =
	NETAPP_MIB + ".1000.1.3.6.0";
    public static final String AdminHttpOutBytes =
	NETAPP_MIB + ".1000.1.3.7.0";
    public static final String AdminHttpTimeouts =
	NETAPP_MIB + ".1000.1.3.8.0";
}

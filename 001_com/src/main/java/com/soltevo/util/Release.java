/*
 * Build identification text, held in public static fields that are not final.
 */
package com.soltevo.util;

public class Release {
    public static String id = "$Id: //depot/prod/filerview/Rbecks/classes/com/soltevo/util/Release.java.template#1 $";
    public static String builddate = "Mon Oct  4 11:14:48 PDT 1999";
}

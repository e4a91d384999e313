/*
 * Shared string fragments for building text: separators, a line break, a space, a multiplication
 * sign and a path slash.
 */
package miv.astudio.common;

public class S {
    public final static String SEP = ": ";
    public final static String DOT = ".";
    public final static String NEXT = ", ";
    public final static String RN = "\n";
    public final static String SP = " ";
    public final static String RES = "\u00D7";    // multiplication sign
    public final static String PATH = "/";

}

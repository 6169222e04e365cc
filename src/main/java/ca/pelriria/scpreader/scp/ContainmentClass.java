/*
 * Fixed set of containment classes, including an UNKNOWN member.
 */
package ca.pelriria.scpreader.scp;

public enum ContainmentClass {
    SAFE,
    EUCLID,
    KETER,
    THAUMIEL,
    UNKNOWN
}

/*
 * A fixed set of five containment class values, including UNKNOWN.
 */
package ca.pelriria.scpreader;

public enum ContainmentClass {
    SAFE,
    EUCLID,
    KETER,
    THAUMIEL,
    UNKNOWN
}

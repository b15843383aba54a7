// Replacement for the host API's enum of the same name.
package c5277_interfaces.enums;

public enum ESerialParity {
    NONE, ODD, EVEN
}

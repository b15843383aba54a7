// Replacement for the host API's enum of the same name.
package c5277_interfaces.enums;

public enum EProcResult {
    OK, INVALID_DATA, UNSUPPORTED, FAULT, PARTIAL, TIMEOUT
}

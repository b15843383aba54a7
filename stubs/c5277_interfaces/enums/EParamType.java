// Replacement for the host API's enum of the same name.
package c5277_interfaces.enums;

public enum EParamType {
    BUS_TYPE, SERIAL_BAUDRATE, SERIAL_DATABIT_QNT, SERIAL_STOPBIT_QNT, SERIAL_PARITY;

    // the key of the param in the params map
    public Integer getId() {
        return ordinal();
    }
}

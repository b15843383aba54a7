// Replacement for the DIPEX library's identify function: asks a device who it is; no body.
package ru.p5277.cip.dipex.bus.functions;

public class DBusFunctIdent extends DBusFunct {
    public static final int CODE = 0x01;

    public DBusFunctIdent() {
        super(new DBusFunctCode(CODE), null);
    }
}

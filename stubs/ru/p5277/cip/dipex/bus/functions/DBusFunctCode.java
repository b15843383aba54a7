// Replacement for the DIPEX library's DBus function code: a request's code with the high bit set is its response's.
package ru.p5277.cip.dipex.bus.functions;

public class DBusFunctCode {
    private static final int RESPONSE = 0x80;
    private final int id;

    public DBusFunctCode(int _id) {
        id = _id;
    }

    public int getId() {
        return id;
    }

    public boolean isResponse() {
        return 0 != (RESPONSE & id);
    }

    public DBusFunctCode getResponse() {
        return new DBusFunctCode(RESPONSE | id);
    }
}

// Replacement for the DIPEX library's DBus function: a function code and its body.
package ru.p5277.cip.dipex.bus.functions;

public class DBusFunct {
    private final DBusFunctCode code;
    private final byte[] body;

    public DBusFunct(DBusFunctCode _code, byte[] _body) {
        code = _code;
        body = _body;
    }

    public DBusFunctCode getCode() {
        return code;
    }

    // null when the function has no body
    public byte[] getBody() {
        return body;
    }
}

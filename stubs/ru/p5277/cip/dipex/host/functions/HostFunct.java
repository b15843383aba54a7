// Replacement for the DIPEX library's host function: a code byte and a body, for the USB adapter.
package ru.p5277.cip.dipex.host.functions;

public class HostFunct {
    private final int code;
    private final byte[] body;

    public HostFunct(int _code, byte[] _body) {
        code = _code;
        body = _body;
    }

    public byte[] getData() {
        byte[] data = new byte[1 + body.length];
        data[0] = (byte)code;
        System.arraycopy(body, 0, data, 1, body.length);
        return data;
    }
}

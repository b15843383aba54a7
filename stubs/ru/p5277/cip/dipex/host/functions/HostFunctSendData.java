// Replacement for the DIPEX library's SendData: puts a DBus frame onto the adapter's line.
package ru.p5277.cip.dipex.host.functions;

public class HostFunctSendData extends HostFunct {
    public static final int CODE = 0xF3;

    public HostFunctSendData(byte[] _frame) {
        super(CODE, _frame);
    }
}

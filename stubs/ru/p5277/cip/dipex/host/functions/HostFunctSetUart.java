// Replacement for the DIPEX library's SetUart: sets the adapter's line; with no body, to its default DBus line.
package ru.p5277.cip.dipex.host.functions;

import c5277_interfaces.enums.ESerialParity;

import java.nio.ByteBuffer;

public class HostFunctSetUart extends HostFunct {
    public static final int CODE = 0xF1;
    // where the baud rate stands in the body, after the factor
    public static final int BAUDRATE_OFFSET = 4;

    public HostFunctSetUart() {
        super(CODE, new byte[0]);
    }

    public HostFunctSetUart(int _factor, int _baudrate, int _databits, int _stopbits, ESerialParity _parity) {
        super(CODE, ByteBuffer.allocate(11).putInt(_factor).putInt(_baudrate).put((byte)_databits)
                .put((byte)_stopbits).put((byte)_parity.ordinal()).array());
    }
}

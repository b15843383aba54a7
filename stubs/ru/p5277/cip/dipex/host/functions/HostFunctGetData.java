// Replacement for the DIPEX library's GetData: asks the adapter for the status and length of its next frame.
package ru.p5277.cip.dipex.host.functions;

public class HostFunctGetData extends HostFunct {
    public static final int CODE = 0xF2;

    public HostFunctGetData() {
        super(CODE, new byte[0]);
    }
}

// Stand-in for the DIPEX USB adapter, a device: a plain replacement that answers the host functions as the driver
// reads them, with DBus devices at the given addresses on its line. It is not the adapter.
package standin;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.interfaces.Interface;
import ru.p5277.cip.dipex.bus.DBusPacket;
import ru.p5277.cip.dipex.bus.functions.DBusFunct;
import ru.p5277.cip.dipex.bus.functions.DBusFunctCode;
import ru.p5277.cip.dipex.host.functions.HostFunctGetData;
import ru.p5277.cip.dipex.host.functions.HostFunctSendData;
import ru.p5277.cip.dipex.host.functions.HostFunctSetUart;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DipexUsbAdapter extends Interface {
    private static final int STATUS_OK = 0x00;
    private static final int STATUS_REFUSED = 0x01;
    private static final int STATUS_EMPTY_QUEUE = 0x03;
    private static final int BROADCAST = 0xFF;
    private final List<Integer> devices;
    // frames from the line, for GetData
    private final LinkedList<byte[]> queue = new LinkedList<byte[]>();
    // frames that reached the line
    private final List<byte[]> bus = new ArrayList<byte[]>();
    private byte[] line;

    public DipexUsbAdapter(Integer... _addresses) {
        super(EInterfaceType.DBUS, new HashMap<Integer, String>());
        devices = Arrays.asList(_addresses);
    }

    public EProcResult connect(HashMap<Integer, String> _params) {
        return EProcResult.OK;
    }

    public EProcResult disconnect() {
        return EProcResult.OK;
    }

    // a null request reads the frame that GetData told of
    public synchronized Packet communicate(Packet _reqvPacket, int _expectedSize, long _timeout, boolean _silentMode) {
        if (null == _reqvPacket) {
            return queue.isEmpty() ? new Packet(EProcResult.INVALID_DATA) : answer(queue.poll());
        }
        byte[] data = _reqvPacket.getData();
        byte[] body = Arrays.copyOfRange(data, 1, data.length);
        switch (0xFF & data[0]) {
            case HostFunctSetUart.CODE:
                if (0 < body.length && 0 == ByteBuffer.wrap(body).getInt(HostFunctSetUart.BAUDRATE_OFFSET)) {
                    return answer(STATUS_REFUSED);
                }
                line = data;
                return answer(STATUS_OK);
            case HostFunctSendData.CODE:
                bus.add(body);
                DBusPacket frame = new DBusPacket(body, 0);
                DBusFunctCode code = frame.getFunction().getCode();
                for (Integer device : devices) {
                    if (!code.isResponse() && (device == frame.getAddress() || BROADCAST == frame.getAddress())) {
                        queue.add(new DBusPacket(device, frame.getSeqNum(),
                                new DBusFunct(code.getResponse(), frame.getFunction().getBody())).getData());
                    }
                }
                return answer(STATUS_OK);
            case HostFunctGetData.CODE:
                return queue.isEmpty() ? answer(STATUS_EMPTY_QUEUE, 0) : answer(STATUS_OK, queue.peek().length);
            default:
                return new Packet(EProcResult.UNSUPPORTED);
        }
    }

    private static Packet answer(int... _bytes) {
        byte[] data = new byte[_bytes.length];
        for (int i = 0; i < _bytes.length; i++) {
            data[i] = (byte)_bytes[i];
        }
        return answer(data);
    }

    private static Packet answer(byte[] _data) {
        return new Packet(_data, _data.length);
    }

    // a device on the line sends this frame to the gateway
    public synchronized void request(byte[] _frame) {
        queue.add(_frame);
    }

    public synchronized List<byte[]> getBus() {
        return new ArrayList<byte[]>(bus);
    }

    // the SetUart request that set the line, or null
    public synchronized byte[] getLine() {
        return line;
    }
}

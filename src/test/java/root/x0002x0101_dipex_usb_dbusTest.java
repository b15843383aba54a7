/*
 * Tests the x0002x0101_dipex_usb_dbus gateway against a DipexUsbAdapter with DBus devices at
 * addresses 1 and 2, checking both what the gateway sends to the adapter and the results it
 * returns. Each test builds a params map through init(), which keys every value by its EParamType
 * id and hands the handler and the current adapter to gateway.init. Most tests then either start
 * the listener with receiverInit() or connect an RS485 child interface before exchanging frames.
 * The handler records each frame that the gateway passes up, and logs collects every log line as
 * its type and text. Assertions read back the line setting that the adapter stored and the frames
 * it put on its bus, and disable() stops the gateway after each test.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.GatewayHandler;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.enums.ESerialParity;
import c5277_interfaces.interfaces.Interface;
import org.junit.After;
import org.junit.Test;
import ru.p5277.cip.dipex.bus.DBusPacket;
import ru.p5277.cip.dipex.bus.functions.DBusFunctIdent;
import ru.p5277.cip.dipex.host.HostPacket;
import ru.p5277.cip.dipex.host.functions.HostFunctSendData;
import ru.p5277.cip.dipex.host.functions.HostFunctSetUart;
import standin.DipexUsbAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class x0002x0101_dipex_usb_dbusTest {
    /**
     * A frame that a device sends to the gateway: address 1, sequence number 0x7F, function code
     * 0x10 (high bit clear, so a request) and body 0x2A.
     */
    private static final byte[] DEVICE_REQUEST = {1, 0x7F, 0x10, 0x2A};
    private final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    private final List<Packet> handled = Collections.synchronizedList(new ArrayList<Packet>());
    /**
     * This field is not final because two tests replace it with an overriding adapter before
     * calling init(), which reads the field at call time.
     */
    private DipexUsbAdapter adapter = new DipexUsbAdapter(1, 2);
    private final x0002x0101_dipex_usb_dbus gateway = new x0002x0101_dipex_usb_dbus(new LogHandler() {
        public void log(long _time, ELogType _type, String _text) {
            logs.add(_type + " " + _text);
        }
    }, 0);
    private final GatewayHandler handler = new GatewayHandler() {
        public byte[] received(Interface _iface, Packet _packet) {
            handled.add(_packet);
            // The handler echoes the frame's function body, so the answer to a request carries the
            // same body back; the cast expects every frame handed up to be a DBusPacket.
            return ((DBusPacket)_packet).getFunction().getBody();
        }
    };

    @After
    public void disable() {
        gateway.disable();
    }

    private EProcResult init(String... _params) {
        HashMap<Integer, String> params = new HashMap<Integer, String>();
        for (String param : _params) {
            // Each argument must be NAME=value, and the name must be an EParamType constant,
            // otherwise valueOf throws IllegalArgumentException.
            String[] pair = param.split("=");
            params.put(EParamType.valueOf(pair[0]).getId(), pair[1]);
        }
        return gateway.init(null, handler, adapter, params);
    }

    private EProcResult connectRs485(String _baudrate) {
        init("BUS_TYPE=RS485", "SERIAL_BAUDRATE=" + _baudrate, "SERIAL_DATABIT_QNT=8", "SERIAL_STOPBIT_QNT=1",
                "SERIAL_PARITY=EVEN");
        // The method returns the outcome of connecting the first DBus child interface; the result
        // of init is not checked.
        return gateway.getNextIface(0, EInterfaceType.DBUS, 0, null).connect(null);
    }

    /**
     * Sends identify (code 0x01, no body) to the address through a child interface and returns the
     * reply packet, passing _expectedSize through unchanged.
     */
    private Packet identify(int _address, int _expectedSize) {
        Interface child = gateway.getNextIface(0, EInterfaceType.DBUS, 0, null);
        return child.communicate(new DBusPacket(_address, new DBusFunctIdent()), _expectedSize, false);
    }

    private static void waitFor(List<?> _list, int _size) throws InterruptedException {
        // Polls every 10 ms, at most 30 times (about 300 ms), and returns even if the size is
        // never reached, so callers assert the size afterwards.
        for (int i = 0; 30 > i && _list.size() < _size; i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Converts each frame to a string so that List.contains compares frames by content rather than
     * by array identity.
     */
    private List<String> line() {
        List<String> frames = new ArrayList<String>();
        for (byte[] frame : adapter.getBus()) {
            frames.add(Arrays.toString(frame));
        }
        return frames;
    }

    @Test
    public void dbusStartSetsTheAdaptersLine() {
        assertEquals(EProcResult.OK, init("BUS_TYPE=DBus"));
        // With BUS_TYPE=DBus, the gateway is expected to send a SetUart with no body, which the
        // adapter stores whole (code byte 0xF1 only).
        assertArrayEquals(new HostPacket(new HostFunctSetUart()).getData(), adapter.getLine());
    }

    @Test
    public void dbusStartLogsAnUnknownBusTypeAndTakesAUartRefusal() {
        assertEquals(EProcResult.OK, init("BUS_TYPE=CAN"));
        // An unknown bus type is logged as an error, yet init still returns OK and sets the
        // default DBus line.
        assertTrue(logs.get(0).startsWith("ERR java.lang.IllegalArgumentException"));
        assertArrayEquals(new HostPacket(new HostFunctSetUart()).getData(), adapter.getLine());
        // This adapter answers every request with the single byte 1, the adapter's refused status,
        // so the SetUart of a fresh init is refused and init is expected to give INVALID_DATA.
        adapter = new DipexUsbAdapter() {
            public synchronized Packet communicate(Packet _reqvPacket, int _expectedSize, long _timeout, boolean _silentMode) {
                return new Packet(new byte[] {1}, 1);
            }
        };
        assertEquals(EProcResult.INVALID_DATA, init("BUS_TYPE=DBus"));
    }

    @Test
    public void listenerHandsEachDevicesIdentityToTheHandler() throws InterruptedException {
        init("BUS_TYPE=DBus");
        gateway.receiverInit();
        // Within the wait, the handler must receive one response per device, in address order: 1,
        // then 2.
        waitFor(handled, 2);
        assertEquals(2, handled.size());
        for (int i = 0; 2 > i; i++) {
            DBusPacket answer = (DBusPacket)handled.get(i);
            assertEquals(i + 1, answer.getAddress());
            assertTrue(answer.getFunction().getCode().isResponse());
        }
    }

    @Test
    public void exchangeThroughTheListenerMatchesTheSequenceNumber() {
        init("BUS_TYPE=DBus");
        gateway.receiverInit();
        DBusPacket request = new DBusPacket(2, new DBusFunctIdent());
        DBusPacket reply = (DBusPacket)gateway.getNextIface(0, EInterfaceType.DBUS, 0, null).communicate(request, 0, false);
        assertEquals(EProcResult.OK, reply.getResult());
        // The adapter's reply copies the request's sequence number, so an equal number shows that
        // the reply was matched to this request.
        assertEquals(request.getSeqNum(), reply.getSeqNum());
        assertEquals(2, reply.getAddress());
    }

    @Test
    public void exchangeThroughTheListenerWithoutAnswerOrOfAnotherSize() {
        init("BUS_TYPE=DBus");
        gateway.receiverInit();
        // No device has address 9, so nothing is queued and INVALID_DATA is expected; device 1's
        // identify reply is 3 bytes (address, sequence number, code), so asking for 1 byte gives
        // PARTIAL.
        assertEquals(EProcResult.INVALID_DATA, identify(9, 0).getResult());
        assertEquals(EProcResult.PARTIAL, identify(1, 1).getResult());
    }

    @Test
    public void rs485SetsTheLineAndPollsTheReply() {
        assertEquals(EProcResult.OK, connectRs485("9600"));
        // The SetUart body holds the factor 1000000, baud rate 9600, 8 data bits, 1 stop bit and
        // parity EVEN, stored as ordinal 2.
        assertArrayEquals(new HostPacket(new HostFunctSetUart(1000000, 9600, 8, 1, ESerialParity.EVEN)).getData(),
                adapter.getLine());
        Packet reply = identify(1, 3);
        assertEquals(EProcResult.OK, reply.getResult());
        // Byte 2 of the reply is the function code: identify's 0x01 with the response bit 0x80 set
        // gives 0x81.
        assertEquals(0x81, 0xFF & reply.getData()[2]);
    }

    @Test
    public void rs485RefusedOrNonNumericLine() {
        // A zero baud rate lands at BAUDRATE_OFFSET, and the adapter refuses it without storing a
        // line, so getLine stays null and connect is expected to give UNSUPPORTED.
        assertEquals(EProcResult.UNSUPPORTED, connectRs485("0"));
        assertNull(adapter.getLine());
        assertEquals(EProcResult.FAULT, connectRs485("fast"));
    }

    @Test
    public void rs485WithoutAnswerOfAnotherSizeOrReadingNothingBack() {
        connectRs485("9600");
        assertEquals(EProcResult.INVALID_DATA, identify(9, 3).getResult());
        assertEquals(EProcResult.PARTIAL, identify(1, 0).getResult());
        // An expected size of -1 is expected to send the frame without reading, giving OK with
        // null data.
        Packet sent = identify(2, -1);
        assertEquals(EProcResult.OK, sent.getResult());
        assertNull(sent.getData());
        // the reply that the send did not read is still there for the next read
        Packet reply = gateway.getNextIface(0, EInterfaceType.DBUS, 0, null).communicate(null, 3, false);
        assertEquals(EProcResult.OK, reply.getResult());
        assertEquals(2, reply.getData()[0]);
    }

    @Test
    public void devicesRequestIsAnsweredOnTheLine() throws InterruptedException {
        init("BUS_TYPE=DBus");
        gateway.receiverInit();
        adapter.request(DEVICE_REQUEST);
        // The answer keeps address 1, sequence number 0x7F and body 0x2A, and sets the response
        // bit: 0x10 | 0x80 = 0x90.
        String answer = Arrays.toString(new byte[] {1, 0x7F, (byte)0x90, 0x2A});
        // Waits up to about 300 ms for the listener to hand the request to the handler and send
        // the answer onto the line.
        for (int i = 0; 30 > i && !line().contains(answer); i++) {
            Thread.sleep(10);
        }
        assertTrue(line().contains(answer));
    }

    @Test
    public void stopEndsThePollingAndInfoIsUnsupported() throws InterruptedException {
        init("BUS_TYPE=DBus");
        gateway.receiverInit();
        gateway.disable();
        Thread.sleep(50);
        adapter.request(DEVICE_REQUEST);
        Thread.sleep(100);
        // Exactly one frame on the line shows that the device's request after disable() got no
        // answer.
        assertEquals(1, line().size());
        assertEquals(EProcResult.UNSUPPORTED, gateway.info(new DeviceInfo(), false));
    }

    /**
     * The 2 s limit makes the test fail instead of hanging if an exchange never returns.
     */
    @Test(timeout = 2000)
    public void parentThrowingOnceLeavesTheListenerWorking() {
        final AtomicBoolean unplugged = new AtomicBoolean();
        // This adapter has only device 1, and its next SendData throws once unplugged is set;
        // getAndSet(false) clears the flag, so only that one call throws.
        adapter = new DipexUsbAdapter(1) {
            public synchronized Packet communicate(Packet _reqvPacket, int _expectedSize, long _timeout, boolean _silentMode) {
                if (null != _reqvPacket && HostFunctSendData.CODE == (0xFF & _reqvPacket.getData()[0])
                        && unplugged.getAndSet(false)) {
                    throw new IllegalStateException("unplugged");
                }
                return super.communicate(_reqvPacket, _expectedSize, _timeout, _silentMode);
            }
        };
        init("BUS_TYPE=DBus");
        gateway.receiverInit();
        unplugged.set(true);
        // The throw is expected to come back as FAULT, and the next identify to succeed, showing
        // that the listener kept working.
        assertEquals(EProcResult.FAULT, identify(1, 0).getResult());
        assertEquals(EProcResult.OK, identify(1, 0).getResult());
    }
}

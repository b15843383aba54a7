// Replacement for the DIPEX library's DBusPacket: a DBus frame of address, sequence number, function code, body.
package ru.p5277.cip.dipex.bus;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EProcResult;
import ru.p5277.cip.dipex.bus.functions.DBusFunct;
import ru.p5277.cip.dipex.bus.functions.DBusFunctCode;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class DBusPacket extends Packet {
    private static final int HEADER_SIZE = 3;
    private static final AtomicInteger nextSeqNum = new AtomicInteger();
    private int address;
    private DBusFunct function;

    public DBusPacket(EProcResult _result) {
        super(_result);
    }

    public DBusPacket(int _address, DBusFunct _function) {
        this(_address, nextSeqNum.getAndIncrement() & 0xFF, _function);
    }

    public DBusPacket(int _address, int _seqNum, DBusFunct _function) {
        this(frame(_address, _seqNum, _function), 0);
    }

    public DBusPacket(byte[] _frame, int _offset) {
        super(Arrays.copyOfRange(_frame, _offset, _frame.length), _frame.length - _offset);
        address = 0xFF & _frame[_offset];
        seqNum = 0xFF & _frame[_offset + 1];
        byte[] body = null;
        if (_frame.length > _offset + HEADER_SIZE) {
            body = Arrays.copyOfRange(_frame, _offset + HEADER_SIZE, _frame.length);
        }
        function = new DBusFunct(new DBusFunctCode(0xFF & _frame[_offset + 2]), body);
    }

    private static byte[] frame(int _address, int _seqNum, DBusFunct _function) {
        byte[] body = null == _function.getBody() ? new byte[0] : _function.getBody();
        byte[] frame = new byte[HEADER_SIZE + body.length];
        frame[0] = (byte)_address;
        frame[1] = (byte)_seqNum;
        frame[2] = (byte)_function.getCode().getId();
        System.arraycopy(body, 0, frame, HEADER_SIZE, body.length);
        return frame;
    }

    public int getAddress() {
        return address;
    }

    public DBusFunct getFunction() {
        return function;
    }
}

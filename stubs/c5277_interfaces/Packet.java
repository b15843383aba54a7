// Replacement for the host API's Packet: a result, and the bytes that went or came.
package c5277_interfaces;

import c5277_interfaces.enums.EProcResult;

public class Packet {
    private EProcResult result;
    private byte[] data;
    private int length;
    protected int seqNum;

    public Packet(EProcResult _result) {
        result = _result;
    }

    public Packet(byte[] _data, int _length) {
        result = EProcResult.OK;
        data = _data;
        length = _length;
    }

    public EProcResult getResult() {
        return result;
    }

    public void setResult(EProcResult _result) {
        result = _result;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public int getSeqNum() {
        return seqNum;
    }

    public String toString() {
        StringBuilder text = new StringBuilder(result.toString());
        for (int i = 0; i < length; i++) {
            text.append(0 == i ? " " : ":").append(String.format("%02X", data[i]));
        }
        return text.toString();
    }
}

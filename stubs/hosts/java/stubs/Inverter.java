/*
 * Stand-in for an inverter on the LAN, a device that can't be had here. It sends, from 127.0.0.1 to
 * UDP port 1885, the datagrams MainService parses: register (10), connect (4) and publish (12), for
 * a model id, a short id and register values. Numbers are little-endian, as the inverters send them.
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class Inverter {
    static final int PORT = 1885;
    final int modelId, shortId;

    public Inverter(int modelId, int shortId) {
        this.modelId = modelId;
        this.shortId = shortId;
    }

    /** [length, 10, model (3 bytes), short id (4 bytes)] */
    public void register() throws IOException {
        byte[] m = new byte[9];
        m[1] = 10;
        put(m, 2, modelId, 3);
        put(m, 5, shortId, 4);
        send(m);
    }

    /** [length, 4, 0, 0, short id (4 bytes)] */
    public void connect() throws IOException {
        byte[] m = new byte[8];
        m[1] = 4;
        put(m, 4, shortId, 4);
        send(m);
    }

    /** [length, 12, 0, short id (4 bytes), 0, 0, then register id and value (2 bytes) for each] */
    public void publish(int[][] registers) throws IOException {
        byte[] m = new byte[9 + 3 * registers.length];
        m[1] = 12;
        put(m, 3, shortId, 4);
        for (int i = 0; i < registers.length; i++) {
            m[9 + 3 * i] = (byte) registers[i][0];
            put(m, 10 + 3 * i, registers[i][1], 2);
        }
        send(m);
    }

    private static void put(byte[] m, int at, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            m[at + i] = (byte) (value >> (8 * i));
        }
    }

    private static void send(byte[] m) throws IOException {
        m[0] = (byte) m.length;
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            socket.send(new DatagramPacket(m, m.length, InetAddress.getByName("127.0.0.1"), PORT));
        }
    }
}

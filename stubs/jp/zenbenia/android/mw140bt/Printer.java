/*
 * attach must run before each connection the app makes: it clears received, text and bands, resets
 * ShadowBluetoothDevice and takes a new socket, closing it when off. When on, a daemon thread
 * fills those buffers while the app writes, so callers read them only after await has joined it,
 * for at most ten seconds; read copies every byte it takes into received, and dot and writePage
 * decode bands the same way.
 */
package jp.zenbenia.android.mw140bt;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the MW-140BT Bluetooth printer, which is a device and is not rebuilt here. It
 * takes the socket that Robolectric hands the app (every createRfcommSocketToServiceRecord call
 * gets the same one until ShadowBluetoothDevice.reset()) and plays the printer's side: it answers
 * ESC i S with its 32-byte status, reads the job up to 0x1A, writes its ESC * ' bands as a
 * black-and-white PNG (the printed page) and answers a last status with byte 18 = 1.
 */
public class Printer {

    /** The status reply: 80 20 42 and zeros, unless a caller sets other bytes. */
    public final byte[] status = new byte[32];
    /** Of the last connection: every byte the app sent, and the bytes of the job that were not bands. */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public final ByteArrayOutputStream text = new ByteArrayOutputStream();
    /** Per band, the 3 bytes of each column, as the job carried them. */
    public final List<byte[]> bands = new ArrayList<>();
    private Thread thread;

    public Printer() {
        status[0] = (byte) 0x80;
        status[1] = 0x20;
        status[2] = 0x42;
    }

    /**
     * Takes a fresh socket for the app's next connection and forgets the last one. Switched off,
     * the socket is closed, so the app's connect() fails. When page is not null, a job's bands are
     * written there.
     */
    public void attach(boolean on, File page) throws Exception {
        received.reset();
        text.reset();
        bands.clear();
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:00")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        if (!on) {
            socket.close();
            thread = null;
            return;
        }
        ShadowBluetoothSocket shadow = shadowOf(socket);
        DataInputStream in = new DataInputStream(shadow.getOutputStreamSink());
        OutputStream out = shadow.getInputStreamFeeder();
        thread = new Thread(() -> {
            try {
                byte[] request = read(in, 3);
                if (request[0] != 0x1b || request[1] != 0x69 || request[2] != 0x53) return;
                out.write(status);
                out.flush();
                serveJob(in);
                byte[] last = status.clone();
                last[18] = 1;
                out.write(last);
                out.flush();
                if (page != null && !bands.isEmpty()) writePage(page);
            } catch (Exception ex) {
                // The app closed the connection without a job (a bad status), or sent no more.
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Waits until the printer has served the connection or the app has gone from it. */
    public void await() throws InterruptedException {
        if (thread != null) thread.join(10000);
    }

    // ESC i a 0, ESC @, ESC i L 0, then bands (ESC * ' nL nH and 3 bytes a column) or text,
    // then FF and 0x1A.
    private void serveJob(DataInputStream in) throws Exception {
        read(in, 10);
        while (true) {
            int b = read(in, 1)[0];
            if (b == 0x1a) return;
            if (b == 0x1b) {
                byte[] head = read(in, 4);
                if (head[0] != 0x2a || head[1] != 0x27) throw new IllegalStateException("unknown command");
                bands.add(read(in, 3 * ((head[2] & 0xff) | (head[3] & 0xff) << 8)));
            } else if (b != 0x0c) {
                text.write(b);
            }
        }
    }

    private byte[] read(DataInputStream in, int n) throws Exception {
        byte[] bytes = new byte[n];
        in.readFully(bytes);
        received.write(bytes);
        return bytes;
    }

    /** Whether the job has a dot at column x, row 0 to 23 of a band (row 0 is bit 0x80). */
    public boolean dot(int band, int x, int row) {
        return (bands.get(band)[3 * x + row / 8] & (0x80 >> (row % 8))) != 0;
    }

    private void writePage(File page) throws Exception {
        int width = bands.get(0).length / 3;
        BufferedImage image = new BufferedImage(width, 24 * bands.size(), BufferedImage.TYPE_BYTE_BINARY);
        for (int band = 0; band < bands.size(); band++) {
            for (int x = 0; x < width; x++) {
                for (int row = 0; row < 24; row++) {
                    image.setRGB(x, 24 * band + row, dot(band, x, row) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
        }
        ImageIO.write(image, "png", page);
    }
}

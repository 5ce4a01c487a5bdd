/*
 * Drives MainActivity under Robolectric against the Printer class, which answers on the Bluetooth
 * socket and records every byte the app writes. Each test arms the printer with attach, starts the
 * activity with an intent from Start (launcher, a share of a PNG made by picture, or a filename
 * extra), lets Start.settle wait for the exchange, then checks the bytes, bands, dialog or
 * settings screen. Every attach clears the printer's buffers, so each check sees only the latest
 * connection.
 */
package jp.zenbenia.android.mw140bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Thirteen bytes: the three that Printer takes as a status request, then the ten its serveJob
     * reads past before bands or text begin.
     */
    private static final byte[] HEADER = {0x1b, 0x69, 0x53, 0x1b, 0x69, 0x61, 0, 0x1b, 0x40, 0x1b, 0x69, 0x4c, 0};

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * One Printer serves the whole test; attach is called before each print, so received, text and
     * bands hold only that print.
     */
    private final Printer printer = new Printer();
    private SharedPreferences prefs;

    /**
     * Bluetooth on and an address stored, so a shared or named picture goes straight to printing;
     * without an address the settings screen opens instead, as the first test shows.
     */
    @Before
    public void phone() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MW140BTFile", 0);
        prefs.edit().putString("bt_addr", "00:11:22:AA:BB:CC").commit();
    }

    /** A picture of w x h: black where x is below black, the colour elsewhere. */
    private File picture(int w, int h, int black, int colour) throws Exception {
        // Columns 0 to black-1 are painted black over the colour, so black 0 gives a plain
        // picture.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        for (int x = 0; x < black; x++) for (int y = 0; y < h; y++) bitmap.setPixel(x, y, Color.BLACK);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private MainActivity print(Intent intent) throws Exception {
        // A null answer leaves any Bluetooth request unanswered; settle returns once the printer
        // thread ends and the activity finishes or shows an alert, or when its waits run out.
        MainActivity activity = Start.start(intent, null).get();
        Start.settle(activity, printer);
        return activity;
    }

    private byte[] received() {
        return printer.received.toByteArray();
    }

    private Bitmap shown(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((MainActivity.DrawNoteView) content.getChildAt(0)).getBitmap();
    }

    private static byte[] tail(byte[] bytes, int n) {
        return Arrays.copyOfRange(bytes, bytes.length - n, bytes.length);
    }

    @Test
    public void settingsStoreTheAddressUpperCasedAndAnEmptyFieldClearsIt() throws Exception {
        MainActivity activity = Start.start(Start.launcher(), null).get();
        EditText field = activity.findViewById(R.id.bt_addr);
        assertEquals("00:11:22:AA:BB:CC", field.getText().toString());
        field.setText("00:11:22:dd:ee:ff");
        activity.findViewById(R.id.Button01).performClick();
        assertEquals("00:11:22:DD:EE:FF", prefs.getString("bt_addr", null));
        assertTrue(activity.isFinishing());
        // Extras without a file name hand in no picture either.
        assertNotNull(Start.start(Start.launcher().putExtra("from", "home"), null).get().findViewById(R.id.bt_addr));

        activity = Start.start(Start.launcher(), null).get();
        ((EditText) activity.findViewById(R.id.bt_addr)).setText("");
        activity.findViewById(R.id.Button01).performClick();
        assertNull(prefs.getString("bt_addr", null));
        // With no address, a shared picture opens the settings screen too.
        assertNotNull(Start.start(Start.share(picture(10, 10, 0, Color.WHITE)), null).get().findViewById(R.id.bt_addr));
    }

    @Test
    public void aSharedPictureIsPrintedInWholeBands() throws Exception {
        // 290x120 is scaled to 580x240 and turned to 240x580: 24 bands of 240 columns.
        printer.attach(true, null);
        MainActivity activity = print(Start.share(picture(290, 120, 145, Color.WHITE)));
        assertArrayEquals(HEADER, Arrays.copyOf(received(), HEADER.length));
        assertEquals(24, printer.bands.size());
        assertArrayEquals(new byte[] {0x0c, 0x1a}, tail(received(), 2));
        // Each band is 0x1b, four command bytes and 3 bytes a column: 13 + 24 x (5 + 720) + 2 =
        // 17415 bytes, with nothing else between the bands.
        assertEquals(HEADER.length + 24 * (5 + 3 * 240) + 2, received().length);
        Bitmap bitmap = shown(activity);
        // Compares the first 24 x 24 = 576 rows of the shown bitmap with the dots: a dot is
        // expected exactly where the pixel is not white.
        for (int band = 0; band < 24; band++) {
            for (int x = 0; x < 240; x++) {
                for (int row = 0; row < 24; row++) {
                    assertEquals(bitmap.getPixel(x, 24 * band + row) != Color.WHITE, printer.dot(band, x, row));
                }
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFileNameIsPrintedAndNoPicturePrintsTheTestLine() throws Exception {
        Intent named = Start.launcher().putExtra("filename", picture(58, 116, 0, Color.BLACK).getPath());
        printer.attach(true, null);
        assertTrue(print(named).isFinishing());
        assertEquals(24, printer.bands.size());

        printer.attach(true, null);
        // A path that does not exist: after the 3-byte status request come the last ten HEADER
        // bytes, then the text ABC with CR LF instead of bands, then 0x0c 0x1a.
        print(Start.launcher().putExtra("filename", folder.getRoot() + "/none.png"));
        byte[] job = {0x1b, 0x69, 0x61, 0, 0x1b, 0x40, 0x1b, 0x69, 0x4c, 0, 'A', 'B', 'C', 0x0d, 0x0a, 0x0c, 0x1a};
        assertArrayEquals(job, Arrays.copyOfRange(received(), 3, received().length));
    }

    @Test
    public void theMenuPrintsAgain() throws Exception {
        // Switched off, the connection fails and no band arrives; the menu's print item then sends
        // the same picture to a printer that is on.
        printer.attach(false, null);
        MainActivity activity = print(Start.share(picture(100, 100, 50, Color.WHITE)));
        assertTrue(printer.bands.isEmpty());

        printer.attach(true, null);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("print", menu.getItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(0));
        Start.settle(activity, printer);
        assertEquals(24, printer.bands.size());
        assertArrayEquals(new byte[] {0x0c, 0x1a}, tail(received(), 2));
        assertTrue(activity.isFinishing());
    }

    private String alertAfter(int index, int value) throws Exception {
        // The changed byte holds for this print only: afterwards it goes back to the constructor's
        // value, 0x80 for byte 0 and 0 for the rest, so later calls start from the plain reply.
        printer.status[index] = (byte) value;
        printer.attach(true, null);
        MainActivity activity = print(Start.share(picture(10, 10, 0, Color.WHITE)));
        printer.status[index] = index == 0 ? (byte) 0x80 : 0;
        AlertDialog alert = Start.shown();
        assertEquals("Error", shadowOf(alert).getTitle().toString());
        // Three bytes are only the status request: after a bad reply the app sends nothing more
        // and stays open with the alert.
        assertEquals("no job after a bad reply", 3, received().length);
        assertFalse(activity.isFinishing());
        return shadowOf(alert).getMessage().toString();
    }

    @Test
    public void aBadStatusShowsTheErrorsAndSendsNoJob() throws Exception {
        assertEquals(" No media Cutter or paper jam High-voltage adapter", alertAfter(8, 0x45));
        assertEquals(" Replace media Communication error Cancel key pressed System error", alertAfter(9, 0xa5));
        assertEquals("", alertAfter(18, 2));
        assertEquals(" cmd[0]", alertAfter(0, 0x81));
    }

    @Test
    public void anUnreachablePrinterOrABadAddressIsNotFound() throws Exception {
        // Once with the socket closed so connect fails, once with a stored address that is not a
        // Bluetooth address; both give the same message.
        printer.attach(false, null);
        print(Start.share(picture(10, 10, 0, Color.WHITE)));
        assertEquals("The printer was not found.", shadowOf(Start.shown()).getMessage().toString());

        prefs.edit().putString("bt_addr", "PRINTER").commit();
        ShadowBluetoothDevice.reset();
        print(Start.share(picture(10, 10, 0, Color.WHITE)));
        assertEquals("The printer was not found.", shadowOf(Start.shown()).getMessage().toString());
    }

    @Test
    public void withBluetoothOffTheJobGoesOnAfterYes() throws Exception {
        printer.attach(true, null);
        MainActivity activity = Start.start(Start.share(picture(100, 50, 0, Color.WHITE)), "yes").get();
        Start.settle(activity, printer);
        assertEquals(24, printer.bands.size());
        assertTrue(activity.isFinishing());

        // With Bluetooth off, no keeps the settings screen from opening, while yes turns Bluetooth
        // on and the launcher intent reaches it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertNull(Start.start(Start.launcher(), "no").get().findViewById(R.id.bt_addr));
        assertNotNull(Start.start(Start.launcher(), "yes").get().findViewById(R.id.bt_addr));
    }

    @Test
    public void thePictureIsScaledTurnedAndDithered() throws Exception {
        MainActivity activity = Start.start(Start.launcher(), null).get();
        // Landscape 100x50 with its left half black: 580x290, turned so that the black is on top.
        Bitmap turned = activity.new DrawNoteView(activity, picture(100, 50, 50, Color.WHITE).getPath()).getBitmap();
        assertEquals(290, turned.getWidth());
        assertEquals(580, turned.getHeight());
        assertEquals(Color.BLACK, turned.getPixel(145, 10));
        assertEquals(Color.WHITE, turned.getPixel(145, 570));
        // Portrait, already 580 high: kept as it is. R 250, G 50, B 0 average to a grey of 100, and
        // each row starts its error diffusion anew.
        Bitmap grey = activity.new DrawNoteView(activity, picture(100, 580, 0, Color.rgb(250, 50, 0)).getPath()).getBitmap();
        assertEquals(100, grey.getWidth());
        int[] expected = {Color.BLACK, Color.WHITE, Color.BLACK, Color.WHITE, Color.BLACK, Color.BLACK, Color.WHITE};
        // Rows 0 and 579 must match the same seven pixels; error carried from row to row would
        // make them differ.
        for (int y : new int[] {0, 579}) {
            for (int x = 0; x < expected.length; x++) assertEquals(expected[x], grey.getPixel(x, y));
        }
    }
}

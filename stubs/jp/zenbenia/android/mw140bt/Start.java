/*
 * run reads system properties to set Bluetooth, the printer's status bytes and power, starts
 * MainActivity with the intent they choose and prints what happened to standard output; a file
 * property overrides an image one. The static helpers serve MainActivityTest too: launcher and
 * share build intents, start builds the activity and answers its Bluetooth request, and settle
 * waits on Printer.await, then idles the main looper until the activity finishes or an alert
 * shows, for at most 200 rounds of 50 ms. shown ignores progress dialogs and alerts no longer
 * showing.
 */
package jp.zenbenia.android.mw140bt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: it plays the phone, under Robolectric (the app's host here), and nothing more. It
 * turns Bluetooth on and attaches the printer stand-in. -Daddr=ADDR opens MainActivity as the app
 * list does, types ADDR and taps the button; -Dimage=FILE shares FILE as a gallery does;
 * -Dfile=PATH hands PATH in as the "filename" extra. -Dstatus=8:01,18:02 sets status bytes (hex),
 * -Doff switches the printer off, -Dagain chooses "print" from the menu once more, and
 * -Denable=yes|no leaves Bluetooth off and answers the app's request to turn it on.
 * Run it with mvn -q test -Dtest=Start (README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        String enable = System.getProperty("enable");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enable == null);
        Printer printer = new Printer();
        for (String set : System.getProperty("status", "").split(",")) {
            if (set.isEmpty()) continue;
            String[] pair = set.split(":");
            printer.status[Integer.parseInt(pair[0])] = (byte) Integer.parseInt(pair[1], 16);
        }
        boolean on = System.getProperty("off") == null;
        File page = page(1);
        printer.attach(on, page);

        Intent intent = null;
        String image = System.getProperty("image");
        String file = System.getProperty("file");
        if (image != null) intent = share(new File(image));
        if (file != null) intent = launcher().putExtra("filename", file);
        String addr = System.getProperty("addr");
        if ("no".equals(enable)) {
            MainActivity app = start(intent == null ? launcher() : intent, enable).get();
            System.out.println("Bluetooth stays off, settings screen: " + (app.findViewById(R.id.bt_addr) != null)
                    + ", dialog: " + (shown() != null));
            return;
        }
        if (addr != null) {
            ActivityController<MainActivity> app = start(launcher(), enable);
            ((EditText) app.get().findViewById(R.id.bt_addr)).setText(addr);
            app.get().findViewById(R.id.Button01).performClick();
            System.out.println("stored address: " + app.get().getSharedPreferences("MW140BTFile", 0)
                    .getString("bt_addr", null) + (app.get().isFinishing() ? " (screen closed)" : ""));
            if (intent == null) return;
        }

        ActivityController<MainActivity> app = start(intent == null ? launcher() : intent, enable);
        if (app.get().findViewById(R.id.bt_addr) != null) {
            System.out.println("settings screen, address field: "
                    + ((TextView) app.get().findViewById(R.id.bt_addr)).getText());
            return;
        }
        report(app.get(), printer, page);
        if (System.getProperty("again") != null) {
            printer.attach(on, page = page(2));
            RoboMenu menu = new RoboMenu(app.get());
            app.get().onCreateOptionsMenu(menu);
            System.out.println("menu: " + menu.getItem(0).getTitle());
            app.get().onOptionsItemSelected(menu.getItem(0));
            report(app.get(), printer, page);
        }
    }

    /** The intent that the app list sends. */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }

    /** The intent that a gallery sends: a content URI whose bytes are the file's. */
    static Intent share(File file) throws Exception {
        Uri uri = Uri.parse("content://gallery/" + file.getName());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new FileInputStream(file));
        return new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }

    /**
     * Starts MainActivity. With enable set, Bluetooth is off and the phone's user answers the
     * app's request: yes turns Bluetooth on.
     */
    static ActivityController<MainActivity> start(Intent intent, String enable) {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowActivity.IntentForResult request = shadowOf(app.get()).getNextStartedActivityForResult();
        if (request != null) {
            boolean yes = "yes".equals(enable);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(yes);
            shadowOf(app.get()).receiveResult(request.intent, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return app;
    }

    /** Waits for the printer and the app's exchange, then shows what is on screen. */
    static void settle(Activity activity, Printer printer) throws Exception {
        printer.await();
        for (int i = 0; i < 200 && !activity.isFinishing() && shown() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alert on screen, if any (a progress dialog is not one). */
    static AlertDialog shown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? null : dialog;
    }

    private static void report(Activity activity, Printer printer, File page) throws Exception {
        settle(activity, printer);
        if (page.exists()) System.out.println("printed page: " + page);
        if (printer.text.size() > 0) System.out.println("printed text: " + printer.text.toString().trim());
        AlertDialog alert = shown();
        if (alert != null) System.out.println("dialog: " + shadowOf(alert).getTitle() + ":" + shadowOf(alert).getMessage());
        if (activity.isFinishing()) System.out.println("finished");
    }

    private static File page(int n) {
        File page = new File("target/page-" + n + ".png");
        page.delete();
        return page;
    }
}

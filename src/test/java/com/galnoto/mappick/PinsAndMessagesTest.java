package com.galnoto.mappick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PinsAndMessagesTest {
    /**
     * Pins of the other pinner other1, at cells row 3 col 4 and row 10 col 11. The tests that draw
     * them expect exactly these two flags.
     */
    private static final String OTHER_PINS = "{\"u\":\"other1\",\"p\":{\"rc\":[{\"r\":3,\"c\":4},{\"r\":10,\"c\":11}],\"v\":31}}";
    private final AppHarness harness = new AppHarness();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHarness.setUpDevice(AppHarness.DEVICE_MEMORY_CLASS);
        harness.startStandIn();
        // Installs two packages into the shadow package manager. The my-picks test then expects
        // exactly two flags and two shared cells.
        for (String app : new String[] { "com.example.starblocks", "com.example.cosmicpoker" }) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    @After
    public void tearDown() {
        harness.stopStandIn();
    }

    /**
     * Fails the test at once if the app never finishes loading, so later assertions never run
     * against a half-built screen.
     */
    private void launch() {
        controller = harness.launch();
        activity = controller.get();
        assertTrue(AppHarness.waitForLoad(activity));
    }

    /**
     * Counts every PickFlagView child of the map layout. The user's own picks and another pinner's
     * pins are counted together, which is why tests compare against a baseline.
     */
    private int flagCount() {
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.mapimage_layout);
        int count = 0;
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof PickFlagView)
                count++;
        return count;
    }

    /**
     * Asks the adapter for a fresh row with no convertView, so the returned view is a new
     * inflation and not the view the list is showing. Its buttons still fire the row's handlers.
     */
    private View row(int position) {
        ListView list = (ListView) activity.findViewById(R.id.message_list);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Returns -1 when no row body contains the text; callers pass the result straight on to row().
     */
    private int rowOf(String body_part) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.message_list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (((TextView) row(i).findViewById(R.id.message_body)).getText().toString().contains(body_part))
                return i;
        return -1;
    }

    /**
     * Posts other1's pins, a hi from other1, and a LINE invite from other2 carrying the id
     * line-friend. Both messages are addressed to USER_ID, so the launched app has two unread
     * messages.
     */
    private void postTwoMessages() throws Exception {
        harness.postToStandIn("pps", "pps", OTHER_PINS);
        harness.postToStandIn("pm", "pm", "{\"u\":\"other1\",\"ty\":\"hi\",\"to\":[{\"u\":\"" + AppHarness.USER_ID + "\"}]}");
        harness.postToStandIn("pm", "pm", "{\"u\":\"other2\",\"ty\":\"ln\",\"li\":\"line-friend\",\"to\":[{\"u\":\"" + AppHarness.USER_ID + "\"}]}");
    }

    private ToggleButton toggle() {
        return (ToggleButton) activity.findViewById(R.id.pinshare_message_button);
    }

    @Test
    public void toggleShowsHiAndLineInviteRowsAndHidesThem() throws Exception {
        postTwoMessages();
        launch();
        assertTrue(AppHarness.isShown(activity, R.id.pinshare_message_button));
        toggle().performClick();
        assertTrue(AppHarness.isShown(activity, R.id.message_list_vew));
        assertEquals(2, ((ListView) activity.findViewById(R.id.message_list)).getAdapter().getCount());

        View hi = row(rowOf("app pinner says hi!"));
        String body = ((TextView) hi.findViewById(R.id.message_body)).getText().toString();
        // The hi body starts with a variable phrase: either An Amazing or An Awesome, or A
        // followed by some other single word.
        assertTrue(body, body.matches("(An (Amazing|Awesome)|A (?!Amazing|Awesome)\\w+) app pinner says hi!"));
        assertNotNull(((ImageView) hi.findViewById(R.id.message_list_image)).getDrawable());
        // Hi rows hide the copy button; only LINE invite rows show it, along with the LINE chat
        // hint checked below.
        assertEquals(View.GONE, hi.findViewById(R.id.message_copy_linechatid_button).getVisibility());

        View line = row(rowOf("line-friend"));
        assertEquals("LINE Chat ID 'line-friend' invites you to chat!", ((TextView) line.findViewById(R.id.message_body)).getText().toString());
        assertEquals("Copy LINE Chat ID", ((Button) line.findViewById(R.id.message_copy_linechatid_button)).getText().toString());
        assertEquals(View.VISIBLE, line.findViewById(R.id.message_linechat_hint).getVisibility());

        toggle().performClick();
        assertFalse(AppHarness.isShown(activity, R.id.message_list_vew));
    }

    @Test
    public void showPinsHidesTheListDrawsTheSendersPinsAndMarksTheMessageRead() throws Exception {
        postTwoMessages();
        launch();
        toggle().performClick();
        // Show pins closes the list, unchecks the toggle and draws only the sender's pins: the two
        // cells in OTHER_PINS.
        row(rowOf("app pinner says hi!")).findViewById(R.id.message_show_pin_button).performClick();
        assertFalse(AppHarness.isShown(activity, R.id.message_list_vew));
        assertFalse(toggle().isChecked());
        assertEquals(2, flagCount());
        // Marking as read goes out asynchronously as one act=pmr request, so the test polls for
        // it.
        assertTrue(AppHarness.waitFor(() -> harness.countRequests("act=pmr") == 1));
        // The URL-encoded JSON fragment decodes to {"u":USER_ID,"ty":"hi","fr":"other1","ts":,
        // which identifies the message being marked read.
        assertEquals(1, harness.countRequests("%7B%22u%22%3A%22" + AppHarness.USER_ID + "%22%2C%22ty%22%3A%22hi%22%2C%22fr%22%3A%22other1%22%2C%22ts%22%3A"));
        String left = harness.messagesFor(AppHarness.USER_ID);
        assertFalse(left.contains("\"other1\""));
        assertTrue(left.contains("\"other2\""));
    }

    @Test
    public void copyPutsTheLineIdOnTheClipboardAndMarksTheMessageRead() throws Exception {
        postTwoMessages();
        launch();
        toggle().performClick();
        row(rowOf("line-friend")).findViewById(R.id.message_copy_linechatid_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the raw id reaches the clipboard, not the invite sentence shown in the row.
        assertEquals("line-friend", clipboard.getText().toString());
        assertTrue(AppHarness.waitFor(() -> harness.countRequests("act=pmr") == 1));
        // Decodes to "ty":"ln","fr":"other2": the mark-read names the invite and its sender.
        assertEquals(1, harness.countRequests("%22ty%22%3A%22ln%22%2C%22fr%22%3A%22other2%22"));
        assertFalse(harness.messagesFor(AppHarness.USER_ID).contains("\"other2\""));
    }

    private Button pinsButton() {
        return (Button) activity.findViewById(R.id.map_pins_button);
    }

    @Test
    public void myPicksShowsInstalledAppsThenConsentSharesThemAndIsRemembered() {
        launch();
        // The first click shows the user's own picks, one flag per installed package, and relabels
        // the button to discover.
        pinsButton().performClick();
        assertEquals(2, flagCount());
        assertEquals(activity.getString(R.string.button_discover_label), pinsButton().getText().toString());
        // Discover asks for consent first. Cancelling removes the flags again and restores the
        // my-picks label, and nothing is shared.
        pinsButton().performClick();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        consent.findViewById(R.id.enableshake_dialog_button_cancel).performClick();
        assertFalse(consent.isShowing());
        assertEquals(0, flagCount());
        assertEquals(activity.getString(R.string.button_mypicks_label), pinsButton().getText().toString());

        // Show picks, then discover again. This time consent is given, the button turns into
        // shake, and the shake how-to dialog opens.
        pinsButton().performClick();
        pinsButton().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.enableshake_dialog_button_okay).performClick();
        assertEquals(activity.getString(R.string.button_shake_label), pinsButton().getText().toString());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.shake_dialog_text));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppHarness.waitFor(() -> harness.countRequests("act=pps") == 1));
        // The shared pins include cells {"r":0,"c":1} and {"r":5,"c":5}, each sent once.
        assertEquals(1, harness.countRequests("%7B%22r%22%3A0%2C%22c%22%3A1%7D"));
        assertEquals(1, harness.countRequests("%7B%22r%22%3A5%2C%22c%22%3A5%7D"));
        // Destroys this instance so the relaunch below starts with a new activity, which must
        // remember the consent by itself.
        controller.pause().stop().destroy();

        launch();
        // On the second launch, a second act=pps goes out with no consent dialog, and the button
        // opens straight on discover.
        assertTrue(AppHarness.waitFor(() -> harness.countRequests("act=pps") == 2));
        assertEquals(activity.getString(R.string.button_discover_label), pinsButton().getText().toString());
    }

    private void shake() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Sends four accelerometer readings of 20 on every axis, with timestamps 0 to 3, to every
        // registered listener.
        for (int i = 0; i < 4; i++)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] { 20f, 20f, 20f }).setTimestamp(i).build());
    }

    /** Consent given, how-to dismissed, one shake: the other pinner's pins come. */
    private void consentAndShake() throws Exception {
        harness.postToStandIn("pps", "pps", OTHER_PINS);
        launch();
        pinsButton().performClick();
        pinsButton().performClick();
        // The latest dialog is the consent dialog; okay leads to the how-to, which is dismissed by
        // clicking its layout.
        ShadowDialog.getLatestDialog().findViewById(R.id.enableshake_dialog_button_okay).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.shake_dialog_relativelayout).performClick();
        AppHarness.settle(100);
        // Baseline of the user's own flags; the other pinner's pins are checked as exactly two
        // more.
        int own_flags = flagCount();
        // the shake does not wait for the server's answer
        harness.standIn.hold();
        long shaken_at = System.currentTimeMillis();
        shake();
        assertTrue(System.currentTimeMillis() - shaken_at < 1000);
        harness.standIn.release();
        // Once released, the answer arrives from a single act=gps request and draws other1's two
        // pins.
        assertTrue(AppHarness.waitFor(() -> flagCount() == own_flags + 2));
        assertEquals(1, harness.countRequests("act=gps"));
    }

    @Test
    public void shakeDrawsTheOtherPinnersPinsAndCloseClearsThem() throws Exception {
        consentAndShake();
        // With another pinner's pins shown, the button becomes connect and a close button appears.
        assertEquals(activity.getString(R.string.button_connect_label), pinsButton().getText().toString());
        assertTrue(AppHarness.isShown(activity, R.id.pinshare_close_button));
        // a repeat shake that gets no answer clears the other pins; the pins button still connects
        int with_others = flagCount();
        harness.stopStandIn();
        AppHarness.settle(1600);
        shake();
        // Only the other pinner's two flags go; the user's own flags stay.
        assertTrue(AppHarness.waitFor(() -> flagCount() == with_others - 2));
        pinsButton().performClick();
        // Connect still opens its dialog with the say-hi button after the other pins are cleared.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.connect_sayhi_button).isShown());

        // Close removes every flag, own picks included, hides itself, resets the button to
        // discover and unregisters all sensor listeners.
        activity.findViewById(R.id.pinshare_close_button).performClick();
        assertEquals(0, flagCount());
        assertFalse(AppHarness.isShown(activity, R.id.pinshare_close_button));
        assertEquals(activity.getString(R.string.button_discover_label), pinsButton().getText().toString());
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void sayHiSendsAHiThatTheOtherPinnerThenGets() throws Exception {
        consentAndShake();
        pinsButton().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.connect_sayhi_button).performClick();
        Dialog say_hi = ShadowDialog.getLatestDialog();
        assertNotNull(say_hi.findViewById(R.id.mappinner_sayhi_spinner));
        say_hi.findViewById(R.id.send_hi_button).performClick();
        assertFalse(say_hi.isShowing());
        // The trailing & matches act=pm alone, so act=pmr and act=pps requests are not counted.
        assertTrue(AppHarness.waitFor(() -> harness.countRequests("act=pm&") == 1));
        // Decodes to "ty":"hi","to":[{"u":"other1"}]: the hi is addressed to the pinner whose pins
        // were shaken up.
        assertEquals(1, harness.countRequests("%22ty%22%3A%22hi%22%2C%22to%22%3A%5B%7B%22u%22%3A%22other1%22%7D%5D"));
        assertTrue(harness.messagesFor("other1").contains("\"fr\":\"" + AppHarness.USER_ID + "\",\"ty\":\"hi\""));
    }

    /**
     * Needs the button in its connect state, so callers first run consentAndShake. Returns the
     * invite dialog opened from the connect dialog.
     */
    private Dialog openInvite() {
        pinsButton().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.connect_chat_button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void inviteSendsTheLineIdButNotAnEmptyOrRudeOneAndLinksToLine() throws Exception {
        consentAndShake();
        Dialog invite = openInvite();
        ((EditText) invite.findViewById(R.id.linetalk_id_text)).setText("  my-line-id ");
        // The id was typed with surrounding spaces; the request below carries it trimmed to
        // my-line-id.
        invite.findViewById(R.id.invitechat_send_button).performClick();
        assertFalse(invite.isShowing());
        assertTrue(AppHarness.waitFor(() -> harness.countRequests("act=pm&") == 1));
        assertEquals(1, harness.countRequests("%22ty%22%3A%22ln%22%2C%22li%22%3A%22my-line-id%22%2C%22to%22%3A%5B%7B%22u%22%3A%22other1%22%7D%5D"));

        // An empty id and an offensive id both close the dialog but send nothing.
        for (String refused : new String[] { "", "Big.Shit_99" }) {
            invite = openInvite();
            ((EditText) invite.findViewById(R.id.linetalk_id_text)).setText(refused);
            invite.findViewById(R.id.invitechat_send_button).performClick();
            assertFalse(invite.isShowing());
        }
        // Waits for any stray request before checking that the count of act=pm requests is still
        // the single one from above.
        AppHarness.settle(500);
        assertEquals(1, harness.countRequests("act=pm&"));

        invite = openInvite();
        // Tapping the LINE layout starts a market intent for the LINE app's package.
        invite.findViewById(R.id.mappinner_linetalk_layout).performClick();
        assertEquals("market://details?id=jp.naver.line.android", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}

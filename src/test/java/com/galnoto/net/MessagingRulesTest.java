/*
 * Robolectric tests fix three rules of the messaging code: when ShakeDetector calls back on
 * accelerometer readings, how PinSharingTask parses zlib-compressed JSON replies for pin shares
 * and messages, and how MessageListAdapter words a hi row. Reply tests compress a JSON string and
 * feed the bytes to parseResponse through a task whose request type matches the getter read back.
 * Parsing is expected to be all or nothing: one bad entry, an empty body or an uncompressed body
 * leaves the getter null. A compressed empty array gives an empty list instead. The shake test
 * counts callbacks in a field and needs real time to pass between some readings.
 */
package com.galnoto.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnoto.mappick.MessageListAdapter;
import com.galnoto.mappick.R;
import com.galnoto.util.AppVariables;
import com.galnoto.util.ShakeDetector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MessagingRulesTest {

    /**
     * An instance field, because the detector's lambda cannot change a local; JUnit makes a new
     * test object for each method, so it starts at 0 in every test.
     */
    private int mShakes = 0;

    /**
     * Builds an accelerometer event through Robolectric with the same value on all three axes, so
     * x, y and z always move together.
     */
    private static SensorEvent reading(float value) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] { value, value, value }).build();
    }

    @Test
    public void shakeNeedsTwoStrongMovesWithinTheWindowAndTheFirstShakeIsDropped() throws InterruptedException {
        ShakeDetector detector = new ShakeDetector(() -> mShakes++);
        detector.onSensorChanged(reading(20f));
        detector.onSensorChanged(reading(20f));
        assertEquals(0, mShakes);
        detector.onSensorChanged(reading(40f));
        detector.onSensorChanged(reading(60f));
        assertEquals(1, mShakes);

        detector.onSensorChanged(reading(80f));
        // The 600 ms pause is real time, so 80 and 100 are not taken as one pair within the
        // window; 120 and 140 are then needed before the second callback.
        Thread.sleep(600);
        detector.onSensorChanged(reading(100f));
        assertEquals(1, mShakes);
        detector.onSensorChanged(reading(120f));
        detector.onSensorChanged(reading(140f));
        assertEquals(2, mShakes);

        detector.onSensorChanged(reading(-50f));
        detector.onSensorChanged(reading(-90f));
        assertEquals(2, mShakes);
    }

    private static PinSharingTask reply(NetworkTask.TaskType type, byte[] body) throws IOException {
        // The reply goes straight to parseResponse as a stream, with only the request type set on
        // the task.
        PinSharingTask task = new PinSharingTask(new NetworkTask.RequestInfo(type));
        task.parseResponse(new ByteArrayInputStream(body));
        return task;
    }

    private static byte[] zlib(String json) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the stream, here through try-with-resources, finishes the deflate data; reading
        // the bytes before that would give a cut-off stream. DeflaterOutputStream writes the zlib
        // format, header and checksum included.
        try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return zipped.toByteArray();
    }

    @Test
    public void pinRepliesParseWholeOrNotAtAll() throws IOException {
        ArrayList<AppVariables.MappickersPins> pins = reply(NetworkTask.TaskType.GET_PIN_SHARE,
                zlib("[{\"u\":\"a\",\"p\":{\"v\":31,\"rc\":[{\"r\":1,\"c\":2},{\"r\":3,\"c\":4}]}}]")).getRetrievedMappickersPins();
        assertEquals(1, pins.size());
        assertEquals("a", pins.get(0).user_id);
        assertEquals(3, pins.get(0).pins.get(1).row);
        assertEquals(4, pins.get(0).pins.get(1).col);
        assertEquals(0, reply(NetworkTask.TaskType.GET_PIN_SHARE, zlib("[]")).getRetrievedMappickersPins().size());
        // The second entry lacks "v", which makes the whole reply null even though the first entry
        // alone is valid.
        assertNull(reply(NetworkTask.TaskType.GET_PIN_SHARE,
                zlib("[{\"u\":\"a\",\"p\":{\"v\":31,\"rc\":[]}},{\"u\":\"b\",\"p\":{\"rc\":[]}}]")).getRetrievedMappickersPins());
        // An empty body and an uncompressed "[]" both give null, unlike the compressed "[]" above.
        assertNull(reply(NetworkTask.TaskType.GET_PIN_SHARE, new byte[0]).getRetrievedMappickersPins());
        assertNull(reply(NetworkTask.TaskType.GET_PIN_SHARE, "[]".getBytes(StandardCharsets.UTF_8)).getRetrievedMappickersPins());
    }

    @Test
    public void messageRepliesTakeTheChatIdOfTheirTypeAndFailWhole() throws IOException {
        ArrayList<AppVariables.MappickerMessage> messages = reply(NetworkTask.TaskType.GET_MESSAGES,
                zlib("[{\"fr\":\"a\",\"ty\":\"hi\",\"ts\":5,\"p\":{\"v\":31,\"rc\":[{\"r\":1,\"c\":2}]}},"
                        + "{\"fr\":\"b\",\"ty\":\"ln\",\"li\":\"L\",\"wi\":\"W\",\"ts\":6,\"p\":{\"v\":31,\"rc\":[]}},"
                        + "{\"fr\":\"c\",\"ty\":\"zz\",\"ts\":7,\"p\":{\"v\":31,\"rc\":[]}}]")).getRetrievedMappickersMessages();
        assertEquals(3, messages.size());
        assertEquals(AppVariables.MappickerMessageType.MESSAGE_HI, messages.get(0).message_type);
        assertEquals(1, messages.get(0).pins.size());
        assertEquals(AppVariables.MappickerMessageType.MESSAGE_INVITE_CHAT, messages.get(1).message_type);
        assertEquals(AppVariables.SupportedChatApp.CHAT_LINE, messages.get(1).which_chat);
        assertEquals("L", messages.get(1).linechat_id);
        // wechat_id stays empty although "wi" was sent: only the id of the type's own chat app is
        // taken, "L" for the "ln" type here.
        assertEquals("", messages.get(1).wechat_id);
        assertEquals(6, messages.get(1).timestamp_in_minutes);
        // An unknown type "zz" keeps its entry, with a null type and CHAT_NONE, and does not fail
        // the reply.
        assertNull(messages.get(2).message_type);
        assertEquals(AppVariables.SupportedChatApp.CHAT_NONE, messages.get(2).which_chat);
        // A missing "ts" makes the whole reply null; the next case lacks "ty" and "p" and fails
        // the same way.
        assertNull(reply(NetworkTask.TaskType.GET_MESSAGES,
                zlib("[{\"fr\":\"a\",\"ty\":\"hi\",\"p\":{\"v\":31,\"rc\":[]}}]")).getRetrievedMappickersMessages());
        assertNull(reply(NetworkTask.TaskType.GET_MESSAGES, zlib("[{\"fr\":\"a\",\"ts\":1}]")).getRetrievedMappickersMessages());
        assertNull(reply(NetworkTask.TaskType.GET_MESSAGES, new byte[0]).getRetrievedMappickersMessages());
    }

    @Test
    public void hiRowsUseAnOnlyBeforeAmazingAndAwesome() {
        ArrayList<AppVariables.MappickerMessage> messages = new ArrayList<AppVariables.MappickerMessage>();
        for (String adjective : new String[] { "Awesome", "Amazing", "Brilliant", "awesome" }) {
            AppVariables.MappickerMessage one = new AppVariables.MappickerMessage();
            one.message_type = AppVariables.MappickerMessageType.MESSAGE_HI;
            one.from_user_adjective = adjective;
            messages.add(one);
        }
        MessageListAdapter adapter = new MessageListAdapter(RuntimeEnvironment.getApplication(), messages);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The article goes by exact match: lower-case "awesome" gets "A", as does "Brilliant".
        String[] expected = { "An Awesome", "An Amazing", "A Brilliant", "A awesome" };
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i] + " app pinner says hi!",
                    ((TextView) adapter.getView(i, null, parent).findViewById(R.id.message_body)).getText().toString());
    }
}

/*
 * Checks how BasePort.parseReceivedBytes sorts incoming bytes into a realtime status byte, general
 * data, ASB frames and block binary file info, and that registerCallback refuses null. The
 * anonymous BasePort subclass answers SUCCESS from every hook, so parseReceivedBytes alone decides
 * each result. Its processResponse records a copy of each response in replies, which lets a test
 * see acknowledgements. receive feeds ints to the port as one byte Vector, and bytes builds the
 * expected lists.
 */
package com.beldera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import comon.error.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How BasePort parses what a printer sends. */
@RunWith(RobolectricTestRunner.class)
public class BasePortTest {
    @Rule
    public final Timeout timeout = Timeout.seconds(10);
    /**
     * Copies are stored so each entry keeps the contents it had when processResponse got it.
     */
    private final List<Vector> replies = new ArrayList<>();
    private final BasePort port = new BasePort(new DeviceParameters()) {
        Common.ERROR_CODE initialize() {
            return Common.ERROR_CODE.SUCCESS;
        }

        boolean isReady() {
            return true;
        }

        Common.ERROR_CODE readDeviceStatus() {
            return Common.ERROR_CODE.SUCCESS;
        }

        Common.ERROR_CODE processInput(Vector data) {
            return Common.ERROR_CODE.SUCCESS;
        }

        protected Common.ERROR_CODE processResponse(Vector response) {
            replies.add(new Vector(response));
            return Common.ERROR_CODE.SUCCESS;
        }
    };

    private Common.ERROR_CODE receive(int... values) {
        Vector<Byte> bytes = new Vector<>();
        for (int value : values) {
            // Ints above 127 wrap to negative bytes (0xFF becomes -1); every value used here is
            // below 0x80.
            bytes.add((byte) value);
        }
        return port.parseReceivedBytes(bytes);
    }

    private static List<Byte> bytes(int... values) {
        List<Byte> bytes = new ArrayList<>();
        for (int value : values) {
            bytes.add((byte) value);
        }
        return bytes;
    }

    @Test
    public void statusByteAndGeneralData() {
        // An empty Vector is rejected with FAILED rather than treated as nothing to do.
        assertEquals(Common.ERROR_CODE.FAILED, receive());

        // A lone byte with nothing after it, here 0x12, is kept as the pending realtime status.
        assertEquals(Common.ERROR_CODE.SUCCESS, receive(0x12));
        assertTrue(port.realtimeStatusReady);
        assertEquals(0x12, port.pendingStatus);

        receive('O', 'K');
        assertEquals(Common.DATA_TYPE.GENERAL, port.callbackInfo.ReceivedDataType);
        assertEquals(bytes('O', 'K'), BasePort.drainVector(port.dataBuffer, port.dataLock));
    }

    @Test
    public void asbFrameSplitAcrossTwoCalls() {
        // 0x10 opens a four-byte ASB frame; after two bytes the frame is incomplete, so no data
        // type is reported yet.
        receive(0x10, 0x01);
        assertEquals(Common.DATA_TYPE.NOTHING, port.callbackInfo.ReceivedDataType);
        // 0x02 and 0x03 complete the frame (2 + 2 = 4 bytes), and 'A' falls outside it.
        receive(0x02, 0x03, 'A');
        assertEquals(bytes(0x10, 0x01, 0x02, 0x03), port.asbBuffer);
        // The byte after the frame is general data again.
        assertEquals(bytes('A'), port.dataBuffer);
    }

    @Test
    public void blockBinaryFileInfoIsAcknowledgedOnceItsWholeLengthArrived() {
        // A command other than 0x20 leaves what follows to general data.
        receive('S', 0x21, 'A');
        // 'S', command 0x20, an unused byte, then the length 0x0101 = 257, low byte first.
        receive('S', 0x20, 0x00, 0x01, 0x01);
        // Zero bytes, 200 now and 57 next, total exactly the 257 announced, so no acknowledgement
        // comes before the last call.
        receive(new int[200]);
        assertEquals(0, replies.size());
        receive(new int[57]);
        // One reply, the single byte 0x06, marks the whole file as received.
        assertEquals(Arrays.asList(new Vector<>(bytes(0x06))), replies);

        // The 257 file bytes never reach dataBuffer; it holds only 'A' from the 0x21 command and
        // the new 'B'.
        receive('B');
        assertEquals(bytes('A', 'B'), port.dataBuffer);
    }

    @Test
    public void registerCallbackRefusesNull() {
        CallbackInterface listener = new CallbackInterface() {
        };
        assertEquals(Common.ERROR_CODE.SUCCESS, port.registerCallback(listener));
        // The refused null leaves the listener registered before it in place.
        assertEquals(Common.ERROR_CODE.INVALID_CALLBACK_OBJECT, port.registerCallback(null));
        assertSame(listener, port.m_callback);
    }
}

/*
 * Splits the byte stream read from a device into separate buffers, using a state machine whose
 * position is kept in fields between calls. parseReceivedBytes consumes each incoming chunk. It
 * routes single status bytes to pendingStatus, DLE-led four-byte frames to asbBuffer, 'S'-led
 * length-prefixed block transfers to fileInfoBuffer and imageBuffer, and other bytes to
 * dataBuffer. Subclasses implement the port through the abstract methods, and the block transfer
 * path calls their processResponse with a one-byte ACK vector after each phase. The drain helpers
 * empty dataBuffer and asbBuffer under the same locks the parser takes when it adds to them.
 */
package com.beldera;

import comon.error.Common;

import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Port operates the data path. It buffers the bytes received from the device and parses them.
 */
public abstract class BasePort {

    /**
     * DeviceParameters
     */
    protected DeviceParameters deviceParameters;
    /**
     * type of the data received last
     */
    protected CallbackInfo callbackInfo = new CallbackInfo();
    /**
     * Set by parseReceivedBytes from any byte whose bits under mask 0x93 equal 0x12, and read once
     * through takeStatusByte.
     */
    byte pendingStatus;// pending device status response
    /**
     * Raised only after a parse whose last classified byte was a status byte, and lowered by
     * takeStatusByte and checkDleFrame. It is boxed, so it must stay non-null for the unboxing in
     * takeStatusByte.
     */
    Boolean realtimeStatusReady;
    /**
     * Set only through registerCallback, which refuses null.
     */
    protected CallbackInterface m_callback = null;

    /**
     * First byte of the frame now being parsed; the hexadecimal block state tests it for the 0x37
     * lead.
     */
    private byte lastByte;
    private byte pendingByte;
    /**
     * Holds Byte objects of general data, starting at capacity 1024 and growing by 1024. The
     * parser's adds and the drains both take dataLock, and asbBuffer is handled the same way with
     * asbLock.
     */
    Vector dataBuffer = new Vector(1024, 1024);
    /**
     * Holds one DLE-led frame of at most four Byte objects; a new DLE byte clears it, so a frame
     * not yet drained is replaced.
     */
    Vector asbBuffer = new Vector(10);
    /**
     * Block transfer buffers, emptied when a transfer with command 0x20 starts and written without
     * a lock.
     */
    private Vector fileInfoBuffer = new Vector(1024, 1024);
    private Vector imageBuffer = new Vector(1024, 1024);

    ReentrantLock dataLock = new ReentrantLock();
    ReentrantLock asbLock = new ReentrantLock();

    private Boolean generalDataReady;
    /**
     * Parser position, kept in fields so that a frame split across several chunks resumes where
     * the previous call stopped.
     */
    private Common.RECEIVESTATE receiveState;
    private Common.RECEIVESUBSTATE receiveSubState;
    private Common.DATA_TYPE dataType ;

    /**
     * Index within the current frame: 1 after the lead byte, 2 after the command byte, and 5 once
     * the ignored byte and both length bytes of a binary block header are read.
     */
    private long byteCount;
    /**
     * Payload bytes still expected in the current binary block phase; reset to 0 on each 'S' lead
     * byte.
     */
    private int pendingLength;
    private byte commandByte;
    protected Common.ERROR_CODE errorCode = Common.ERROR_CODE.SUCCESS;
    /**
     * Starts in the single-byte state with no status pending, so the first byte received is
     * classified as the lead of a new frame.
     */
    BasePort(DeviceParameters deviceParameters) {
        this.deviceParameters = deviceParameters;
        dataType = Common.DATA_TYPE.GENERAL;
        pendingStatus = 0;
        realtimeStatusReady = false;
        generalDataReady = false;
        receiveState = Common.RECEIVESTATE.RSTATE_SINGLE;
        receiveSubState = Common.RECEIVESUBSTATE.RSUBSTATE_INITSTATE;
        byteCount = 0;
        pendingLength = 0;
        commandByte = 0;

    }

    /**
     * Function group: Device Control. This function takes the pending device status response.
     * 
     * @return byte: the status response is a byte value if ready, otherwise the response is 0xFF.
     */
    private byte takeStatusByte() {
        // The flag is cleared so that the same status is returned only once; a second call before
        // the next status parse gets 0xFF. No status byte can be 0xFF, because 0xFF & 0x93 is
        // 0x93, not 0x12.
        if (realtimeStatusReady) {
            byte r = this.pendingStatus;
            realtimeStatusReady = false;
            return r;
        }
        return (byte) 0xFF;
    }

    /**
     * Function group: Communication Control. Returns whether the device status is ready.
     * 
     * @return Boolean: If the device status is ready, the value is true, otherwise false.
     */
    private Boolean isRealtimeStatusReady() {
        return realtimeStatusReady;
    }

    /**
     * Function group: Communication Control. Moves the buffered data into a new vector and clears the buffer.
     * 
     * @return Vector: the buffered data, or null if the buffer is empty.
     */
    static Vector drainVector(Vector buffer, ReentrantLock locker) {
        Vector output = null;
        // The size is read before locking, so an empty buffer returns null without taking the
        // lock. The copy and the clear happen under one lock, so a byte the parser adds cannot
        // land between them and be lost.
        int len = buffer.size();
        if (len > 0) {
            locker.lock();
            try {
                output = new Vector(buffer);
                buffer.clear();
            } catch (Exception e) {
            	LogUtil.d("Port.getData", "Exception occured: " + e.getMessage());
            } finally {
                locker.unlock();
            }
        }
        return output;
    }

    private static void emptyHook() {
    }

    /**
     * Same contract as drainVector, but each element is unboxed into a byte array, so the buffer
     * must hold only Byte objects.
     */
    private static byte[] drainBytes(Vector buffer, ReentrantLock locker) {
        byte[] output = null;
        int len = buffer.size();
        if (len > 0) {
            output = new byte[len];
            locker.lock();
            try {
                for (int i = 0; i < buffer.size(); i++) {
                    output[i] = ((Byte) buffer.get(i)).byteValue();
                }
                buffer.clear();
            } catch (Exception e) {
            	LogUtil.d("Port.getDataBytes", "Exception occured: " + e.getMessage());
            } finally {
                locker.unlock();
            }
        }
        return output;
    }

    
    /**
     * Function group: Communication Control. Returns whether the data is ready.
     * 
     * @return Boolean: If the receiving data is ready, the value is true, otherwise false.
     */
    private Boolean isGeneralDataReady() {
        return generalDataReady;
    }

    /**
     * Function group: Communication Control. This function takes the general data already received.
     * 
     * @return Vector: the received data, or null if there is none.
     */
    private Vector drainDataBuffer() {
        return drainVector(dataBuffer, dataLock);
    }

    private Vector drainAsbBuffer() {
        return drainVector(asbBuffer, asbLock);
    }

    /**
     * This method intializes the communication channel or physical port.
     * 
     * @return ERROR_CODE
     */
   abstract Common.ERROR_CODE initialize();

    /**
     * Function group: Communication Control. This method clears the real-time status ready flag and checks the
     * contents of the DLE frame.
     * 
     * @param frame
     */
    protected final void checkDleFrame(Vector frame) {

        // Clearing the flag first drops a status that was parsed but not yet taken: takeStatusByte
        // returns 0xFF until the next status byte is parsed.
        realtimeStatusReady = false;

        if (frame.size() > 2) {
            if (((Byte) frame.get(0)).byteValue() == Common.ASCII_CONTROL_CODE.DLE.getASCIIValue()) {
                if (((Byte) frame.get(1)).byteValue() == Common.ASCII_CONTROL_CODE.EOT.getASCIIValue()) {
                }
            }
        }
    }

    /*
     * isReady: to detect whether the port is ready. return true: ready false: not ready
     */
    abstract boolean isReady();

    /**
     * This method reads device status.
     */
    abstract Common.ERROR_CODE readDeviceStatus();

    /**
     * This method processes the data from the upper caller, including being translated and sent to the peripheral
     * device.
     * 
     * @param data:
     * @return ERROR_CODE:
     */
    abstract Common.ERROR_CODE processInput(Vector data);

    /**
     * This method processes the data read from the peripheral device, including being translated and dispatched to the
     * corresponding buffer.
     * 
     * @param response
     * @return ERROR_CODE
     */
    protected abstract Common.ERROR_CODE processResponse(Vector response);

    /**
     * This method gets the error information.
     * 
     * @return ERROR_CODE
     */
    public final Common.ERROR_CODE getErrorCode() {
        return errorCode;
    }

    /**
     * This method parses the received bytes with a state machine and dispatches them to the corresponding buffers.
     * 
     * @param responseBytes
     * @return ERROR_CODE
     */

    @SuppressWarnings("finally")
	protected final Common.ERROR_CODE parseReceivedBytes(Vector responseBytes) {

        Boolean terminatorFound = false;
        byte ack = Common.ASCII_CONTROL_CODE.ACK.getASCIIValue();
        // One-byte vector holding ACK, passed to processResponse each time a block transfer phase
        // completes.
        Vector ackVector = new Vector(1);
        ackVector.add(new Byte(ack));

        // An empty chunk fails at once and leaves every parser field unchanged.
        if (responseBytes.size() == 0) {
            return Common.ERROR_CODE.FAILED;
        }
        // Each case removes the bytes it handles from responseBytes, so the caller's vector is
        // consumed. The loop ends when the vector is empty, and a frame that is still incomplete
        // continues through the state fields.
        while (responseBytes.size() > 0) {
            switch (receiveState) {
                case RSTATE_SINGLE: {
                    lastByte = ((Byte) responseBytes.get(0)).byteValue();

                    // The mask keeps bits 7, 4, 1 and 0. A result of 0x12 (as for 0x12 or 0x16)
                    // marks a status byte, and 0x10 (as for 0x10 or 0x14) starts a four-byte DLE
                    // frame. 'S' is 0x53, which masks to 0x13, so it reaches its own test.
                    if ((lastByte & 0x93) == 0x12) {
                        this.pendingStatus = lastByte;
                    	// The state stays single, so a status byte is a frame of its own.
                    	dataType = Common.DATA_TYPE.DEVICESTATUS;
                        callbackInfo.ReceivedDataType = dataType;
                    } else if ((lastByte & 0x93) == 0x10) // DLE - 0x10
                    {
                        asbLock.lock();
                        try {
                            // The new DLE byte replaces any frame still held and becomes the first
                            // of four bytes.
                            asbBuffer.clear();
                            asbBuffer.add(responseBytes.get(0));
                        } finally {
                            asbLock.unlock();
                        }
                        receiveState = Common.RECEIVESTATE.RSTATE_ASB;
                    } else if (lastByte == 0x53) // 0x53=='S', 'S' = block.binary start
                    {
                        receiveState = Common.RECEIVESTATE.RSTATE_BLOCK_BINARY;
                        pendingLength = 0;
                    } else {
                        dataLock.lock();
                        try {
                            dataBuffer.add(responseBytes.get(0));
                        } finally {
                            dataLock.unlock();
                        }
                        receiveState = Common.RECEIVESTATE.RSTATE_SINGLE;
                        dataType = Common.DATA_TYPE.GENERAL;
                        callbackInfo.ReceivedDataType = dataType;
                    }
                    responseBytes.remove(0);
                    // Every lead byte resets the position to 1, which the block states read to
                    // expect the command byte next.
                    byteCount = 1;
                    break;
                }

                case RSTATE_ASB: { // 0x10 has received
                    // Takes only what is missing up to four bytes. Example: after the DLE byte, a
                    // chunk of two bytes gives len = min(3, 2) = 2, leaving three bytes and the
                    // state unchanged; the next chunk supplies the fourth byte and returns to the
                    // single state.
                    int len = Math.min(4 - asbBuffer.size(), responseBytes.size());
                    asbLock.lock();
                    try {
                        asbBuffer.addAll(responseBytes.subList(0, len));
                    } finally {
                        asbLock.unlock();
                    }
                    responseBytes.subList(0, len).clear();

                    if (asbBuffer.size() == 4) {
                        receiveState = Common.RECEIVESTATE.RSTATE_SINGLE;
                    	dataType = Common.DATA_TYPE.ASB;
                        callbackInfo.ReceivedDataType = dataType;
                    }
                    break;
                }

                case RSTATE_BLOCK_HEXADECIMAL: {
                    // With lead 0x37, the byte at position 1 is a command. Unless it is 't' or
                    // '*', the lead and the command go to dataBuffer, followed by the bytes up to
                    // but not including the first zero byte.
                    if (lastByte == 0x37) {
                        if (byteCount == 1) {
                            commandByte = ((Byte) responseBytes.get(0)).byteValue();
                            responseBytes.remove(0);
                            byteCount++;
                            if (commandByte != 't' && commandByte != '*') {
                                dataLock.lock();
                                try {
                                    dataBuffer.add(new Byte(lastByte));
                                    dataBuffer.add(new Byte(commandByte));
                                } finally {
                                    dataLock.unlock();
                                }
                                // Example: remaining bytes 41 42 00 43 stop the scan at icount =
                                // 2, so two bytes are copied, the state returns to single and the
                                // zero byte stays in responseBytes.
                                int icount = 0;
                                int len = responseBytes.size();

                                while (len > 0) {
                                    if (((Byte) responseBytes.get(icount)).byteValue() == 0) {
                                        break;
                                    }
                                    icount++;
                                    len--;
                                }
                                dataLock.lock();
                                try {
                                    dataBuffer.addAll(responseBytes.subList(0, icount));
                                } finally {
                                    dataLock.unlock();
                                }
                                // The zero byte is left in place. The general scan below finds it
                                // at index 0 and copies nothing, and the next pass in the single
                                // state masks it to 0 and adds it as general data.
                                if (icount < responseBytes.size() && ((Byte) responseBytes.get(icount)).byteValue() == 0) {
                                    receiveState = Common.RECEIVESTATE.RSTATE_SINGLE;

                                }
                                responseBytes.subList(0, icount).clear();
                                byteCount += icount;

                            }
                        } else if (byteCount > 2) {
                            switch (receiveSubState) {
                                case RSUBSTATE_J9100IMAGEDATA:
                                    continue;

                                case RSUBSTATE_FILEINFO: {
                                    callbackInfo.ReceivedDataType = Common.DATA_TYPE.NOTHING;
                                    terminatorFound = false;
                                    int icount = 0;
                                    int len = responseBytes.size();

                                    // Here the zero terminator is counted into icount, so it is
                                    // copied with the text before it. Without a terminator the
                                    // whole chunk is copied, and continue restarts the outer loop,
                                    // which then ends because responseBytes is empty.
                                    while (len > 0) {
                                        if (((Byte) responseBytes.get(icount)).byteValue() == 0) {
                                            terminatorFound = true;
                                            break;
                                        }
                                        icount++;
                                        len--;
                                    }
                                    if (terminatorFound)
                                        icount++;
                                    fileInfoBuffer.addAll(responseBytes.subList(0, icount));
                                    responseBytes.subList(0, icount).clear();
                                    byteCount += icount;

                                    // On the terminator the sub-state moves to size info, the
                                    // single state takes the following bytes and an ACK goes to
                                    // processResponse; the break leaves only the sub-state switch,
                                    // so control still reaches the general scan below.
                                    if (terminatorFound) {
                                        receiveSubState = Common.RECEIVESUBSTATE.RSUBSTATE_SIZEINFO;
                                        receiveState = Common.RECEIVESTATE.RSTATE_SINGLE;
                                        processResponse(ackVector);
                                        break;
                                    }
                                    continue;
                                }

                                case RSUBSTATE_SIZEINFO: {
                                    callbackInfo.ReceivedDataType = Common.DATA_TYPE.NOTHING;
                                    terminatorFound = false;
                                    int icount = 0;
                                    int len = responseBytes.size();

                                    while (len > 0) {
                                        if (((Byte) responseBytes.get(icount)).byteValue() == 0) {
                                            terminatorFound = true;
                                            break;
                                        }
                                        icount++;
                                        len--;
                                    }
                                    if (terminatorFound)
                                        icount++;
                                    // Same scan as the file info phase, but into imageBuffer; on
                                    // its terminator the sub-state moves on to image data.
                                    imageBuffer.addAll(responseBytes.subList(0, icount));
                                    responseBytes.subList(0, icount).clear();
                                    byteCount += icount;

                                    if (terminatorFound) {
                                        receiveSubState = Common.RECEIVESUBSTATE.RSUBSTATE_IMAGEDATA;
                                        receiveState = Common.RECEIVESTATE.RSTATE_SINGLE;
                                        processResponse(ackVector);
                                        break;
                                    }
                                    continue;
                                }

                                default:
                                    break;
                            }
                        }
                    }
                    // Reached after the branches above unless they continued the loop, and
                    // directly for commands 't' and '*' and for leads other than 0x37: bytes up to
                    // the first zero go to dataBuffer as general data.
                    callbackInfo.ReceivedDataType = Common.DATA_TYPE.GENERAL;
                    int icount = 0;
                    int len = responseBytes.size();

                    while (len > 0) {
                        if (((Byte) responseBytes.get(icount)).byteValue() == 0) {
                            break;
                        }
                        icount++;
                        len--;
                    }
                    if (icount < responseBytes.size() && ((Byte) responseBytes.get(icount)).byteValue() == 0) {
                        receiveState = Common.RECEIVESTATE.RSTATE_SINGLE;
                    }

                    dataLock.lock();
                    try {
                        dataBuffer.addAll(responseBytes.subList(0, icount));
                    } finally {
                        dataLock.unlock();
                    }

                    responseBytes.subList(0, icount).clear();
                    byteCount += icount;

                    break;
                }

                case RSTATE_BLOCK_BINARY: { // Block Binary Transfer protocol
                    // Position 1 is the command byte after 'S'. Command 0x20 opens a transfer:
                    // both buffers are emptied and the sub-state is set to file info.
                    if (byteCount == 1) {
                        commandByte = ((Byte) responseBytes.elementAt(0)).byteValue();
                        responseBytes.remove(0);
                        byteCount++;
                        if (commandByte == 0x20) { // 0x20 starts a transfer of file info and image data
                            fileInfoBuffer.clear();
                            imageBuffer.clear();
                            receiveSubState = Common.RECEIVESUBSTATE.RSUBSTATE_FILEINFO;
                        }
                        break;
                    }
                    if (commandByte == 0x20) {
                        // For command 0x20, the command is followed by one ignored byte and a
                        // little-endian length. Each header byte is read on its own pass, so the
                        // header may be split across chunks.
                        if (byteCount == 2) { // this byte is not used
                            responseBytes.remove(0);
                            byteCount++;
                            break;
                        }
                        if (byteCount == 3) { // low byte of the data length
                            // Masking with 0xFF drops the sign extension of Byte, so 0xC8 counts
                            // as 200 rather than -56.
                            pendingLength = ((Byte) responseBytes.elementAt(0)).byteValue() & 0xFF;
                            responseBytes.remove(0);
                            byteCount++;
                            break;
                        }
                        if (byteCount == 4) { // high byte of the data length
                            // Example: low byte 0x34 and then high byte 0x12 give 0x34 + (0x12 <<
                            // 8) = 0x1234, which is 4660 bytes.
                            pendingLength = pendingLength + ((((Byte) responseBytes.elementAt(0)).byteValue() & 0xFF) << 8);
                            responseBytes.remove(0);
                            byteCount++;
                            break;
                        }
                    }
                    switch (receiveSubState) {
                        case RSUBSTATE_FILEINFO: {
                            callbackInfo.ReceivedDataType = Common.DATA_TYPE.NOTHING;
                            // Copies no more than the bytes still owed. With 10 bytes available
                            // and pendingLength 4, it moves 4 and ends the phase, and the single
                            // state classifies the other 6. A length of 0 ends the phase at once.
                            int len = Math.min(responseBytes.size(), pendingLength);
                            fileInfoBuffer.addAll(responseBytes.subList(0, len));
                            responseBytes.subList(0, len).clear();
                            pendingLength -= len;
                            byteCount += len;

                            // The sub-state moves to size info, the single state takes whatever
                            // follows and an ACK goes to processResponse.
                            if (pendingLength == 0) {
                                receiveSubState = Common.RECEIVESUBSTATE.RSUBSTATE_SIZEINFO;
                                receiveState = Common.RECEIVESTATE.RSTATE_SINGLE;
                                processResponse(ackVector);
                            }
                            break;
                        }

                        case RSUBSTATE_SIZEINFO: {
                            callbackInfo.ReceivedDataType = Common.DATA_TYPE.NOTHING;
                            // Reads against whatever pendingLength holds. That is 0 after any 'S'
                            // lead, and only a 0x20 header sets it again, which also returns the
                            // sub-state to file info.
                            int len = Math.min(responseBytes.size(), pendingLength);
                            imageBuffer.addAll(responseBytes.subList(0, len));
                            responseBytes.subList(0, len).clear();
                            pendingLength -= len;
                            byteCount += len;

                            if (pendingLength == 0) {
                                receiveSubState = Common.RECEIVESUBSTATE.RSUBSTATE_IMAGEDATA;
                                receiveState = Common.RECEIVESTATE.RSTATE_SINGLE;
                                processResponse(ackVector);
                            }
                            break;
                        }

                        // Any other sub-state has nothing to read, so the bytes that follow are
                        // classified afresh.
                        default:
                            receiveState = Common.RECEIVESTATE.RSTATE_SINGLE;
                            break;
                    }
                    break;
                }
                case RSTATE_RESERVED:
                    break;
                case RSTATE_EXTSTATUS:
                    break;
                case RSTATE_INKSTATUS:
                    break;
                case RSTATE_WAVEFORM:
                    break;
                case RSTATE_EJDATA:
                    break;
            }
        }
        // Only the type set last in this call is acted on. A status byte followed by general data
        // in the same chunk leaves realtimeStatusReady false, although pendingStatus holds the new
        // value.
        switch (callbackInfo.ReceivedDataType) {
            case ASB: {
                LogUtil.d("Port", "ASB data ready");
                break;
            }
            case DEVICESTATUS: {
                LogUtil.d("Port", "m_RealtimeStatusReady=true");
                // The only place the flag is raised, after every byte of the chunk has been
                // parsed.
                this.realtimeStatusReady = true;
                break;
            }
            case GENERAL: {
                LogUtil.d("Port", "GENERAL data ready");
                break;
            }
            case NOTHING: {
                break;
            }
            default:
                break;
        }
        // Every non-empty chunk returns SUCCESS; bytes are routed by the states, never rejected.
        return Common.ERROR_CODE.SUCCESS;
    }
    
    /*
     * Function: register callback listener
     */
    public final Common.ERROR_CODE registerCallback(CallbackInterface listener) {
        Common.ERROR_CODE result = Common.ERROR_CODE.SUCCESS;
        // A null listener is rejected with INVALID_CALLBACK_OBJECT, and the listener already
        // registered is kept.
        if (listener != null) {
            this.m_callback = listener;
        } else {
            result = Common.ERROR_CODE.INVALID_CALLBACK_OBJECT;
        }
        return result;
    }
    
}

package comon.error;

/**
 * The printer library's enums: results, port types, ESC/POS alignment, the receive parser's
 * states and data types, and the ASCII control codes of the protocol.
 */
public class Common {

    public enum ERROR_CODE {
        SUCCESS,
        FAILED,
        INVALID_CALLBACK_OBJECT
    }

    public enum PORT_TYPE {
        USB
    }

    /**
     * The ordinal is the n of ESC a n.
     */
    public enum ALIGNMENT {
        LEFT,
        CENTER,
        RIGHT
    }

    public enum DATA_TYPE {
        GENERAL,
        DEVICESTATUS,
        ASB,
        NOTHING
    }

    public enum RECEIVESTATE {
        RSTATE_SINGLE,
        RSTATE_ASB,
        RSTATE_BLOCK_HEXADECIMAL,
        RSTATE_BLOCK_BINARY,
        RSTATE_RESERVED,
        RSTATE_EXTSTATUS,
        RSTATE_INKSTATUS,
        RSTATE_WAVEFORM,
        RSTATE_EJDATA
    }

    public enum RECEIVESUBSTATE {
        RSUBSTATE_INITSTATE,
        RSUBSTATE_J9100IMAGEDATA,
        RSUBSTATE_FILEINFO,
        RSUBSTATE_SIZEINFO,
        RSUBSTATE_IMAGEDATA
    }

    public enum ASCII_CONTROL_CODE {
        EOT(0x04),
        ACK(0x06),
        DLE(0x10),
        ESC(0x1B),
        GS(0x1D);

        private final byte value;

        ASCII_CONTROL_CODE(int value) {
            this.value = (byte) value;
        }

        public byte getASCIIValue() {
            return value;
        }
    }
}

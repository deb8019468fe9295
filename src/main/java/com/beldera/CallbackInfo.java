package com.beldera;

import comon.error.Common;

/**
 * What the port received last.
 */
public class CallbackInfo {
    public Common.DATA_TYPE ReceivedDataType = Common.DATA_TYPE.NOTHING;
}

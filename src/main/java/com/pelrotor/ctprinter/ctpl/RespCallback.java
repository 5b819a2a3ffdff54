package com.pelrotor.ctprinter.ctpl;

import java.util.HashMap;

/**
 * The app's listener, handed to CTPL.init: connect status codes, decoded printer replies, and
 * whether SPP pairing requests are answered with the default PINs.
 */
public interface RespCallback {
    void onConnectRespsonse(int type, int status);

    void onDataResponse(HashMap<String, String> rsp);

    boolean autoSPPBond();
}

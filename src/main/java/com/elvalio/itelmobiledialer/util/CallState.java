/*
 * Lists the stages a call passes through, named after the SIP messages that reach them;
 * getCallState maps a provisional response code to its stage.
 */
package com.elvalio.itelmobiledialer.util;

/**
 * State of the current call, held in SIPProvider.callState.
 */
public enum CallState {
    INITIATING,
    READY,
    INVITE,
    _180_RING,
    _183_PROGRESS,
    _200_OK,
    INCOMING;

    /**
     * Maps a provisional SIP status code to the state it brings the call to: 180 to _180_RING,
     * 183 to _183_PROGRESS. Any other code leaves the call in INVITE.
     */
    public static CallState getCallState(int statusCode) {
        switch (statusCode) {
            case 180:
                return _180_RING;
            case 183:
                return _183_PROGRESS;
            default:
                return INVITE;
        }
    }
}

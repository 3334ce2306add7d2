/*
 * Carries one call session's id, state flags and two durations. The constructor starts with no id,
 * the listed flags false, a call duration of 60 and a picture-exchange duration of 10.
 */
package com.zaltania.ttandroid.classes;

public class Session {

    public String SessionId;
    public Boolean IsReady;
    public Boolean IsConnected;
    public Boolean IsHold;
    public Boolean IsHangup;
    public Boolean IsExchange;
    public Boolean IsSessionReady;
    public Boolean IsSessionConnected;
    public Boolean IsSessionHold;
    public Boolean IsSessionHangup;
    public Boolean IsSessionExchange;
    public Integer ActiveCallDuration;
    public Integer ExchangePicturesDuration;

    public Session() {
        SessionId = null;
        IsReady = false;
        IsConnected = false;
        IsHold = false;
        IsHangup = false;
        IsExchange = false;

        IsSessionReady = false;
        IsSessionConnected = false;
        IsSessionHold = false;
        IsSessionHangup = false;

        ActiveCallDuration = 60;
        ExchangePicturesDuration = 10;
    }
}

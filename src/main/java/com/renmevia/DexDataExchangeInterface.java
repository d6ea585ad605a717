package com.renmevia;

/**
 * What the plugins get to exchange data with the game and to send it messages.
 */
public interface DexDataExchangeInterface {
    void clearData();

    void setData(String key, Object val);

    Object getData(String key);

    void onMessage(String msg);
}

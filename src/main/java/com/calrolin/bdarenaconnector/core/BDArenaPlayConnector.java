package com.calrolin.bdarenaconnector.core;

/**
 * Named by the connector listener's play callbacks; the ad connector never creates one.
 */
public class BDArenaPlayConnector {
}

package com.calrolin.bdarenaconnector.core;

/**
 * Named by the connector listener's push callbacks; the ad connector never creates one.
 */
public class BDArenaPush {
}

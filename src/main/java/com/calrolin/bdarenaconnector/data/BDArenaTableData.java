package com.calrolin.bdarenaconnector.data;

/**
 * Named by the connector listener's callbacks; the ad connector never fills one.
 */
public class BDArenaTableData {
}

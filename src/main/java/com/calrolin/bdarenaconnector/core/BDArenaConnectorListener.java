package com.calrolin.bdarenaconnector.core;

import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

/**
 * What an observer registered with BDArenaConnector receives: every ad event, and the result of
 * requestAuth.
 */
public interface BDArenaConnectorListener extends BDArenaAdvConnectorListener {

    public void arenaConnectorAuthReceivedForLocalPlayerWithData(BDArenaPlayerData playerData, boolean isNewAccountForSystem, boolean hasProfileBeenVerified);

    public void arenaConnectorAuthFailedForLocalPlayerWithError(BDArenaError error);
}

/*
 * Receives callbacks from the BDArena connector library through its listener interface, covering
 * sign-in and profiles, achievements, ads, chat, leaderboards, play tables and challenges, and
 * push messages. The class has no fields, so the callbacks share no state and this code needs them
 * in no particular order. Every handler has an empty body except the ghost-over ready callback,
 * which calls straight back into the BDArenaConnector to start that ad. Arguments passed to the
 * empty handlers, including error objects and data lists, are dropped without being read or kept.
 */
package it.dortelor.ricettepercucinare.view;

import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorListener;
import com.calrolin.bdarenaconnector.core.BDArenaPlayConnector;
import com.calrolin.bdarenaconnector.core.BDArenaPush;
import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.data.BDArenaChatHistoryItemData;
import com.calrolin.bdarenaconnector.data.BDArenaLeaderboardData;
import com.calrolin.bdarenaconnector.data.BDArenaMatchData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.data.BDArenaRoomData;
import com.calrolin.bdarenaconnector.data.BDArenaScoreData;
import com.calrolin.bdarenaconnector.data.BDArenaTableData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * With no fields and no constructor, every instance behaves the same, and a callback running on
 * any thread touches no data held by this class.
 */
public class RicetteBDArenaConnectorListener implements BDArenaConnectorListener{

	/**
	 * The taskId is ignored, so nothing here records started tasks or matches later success or
	 * failure callbacks to them.
	 */
	public void arenaConnectorDidStartTask(int taskId) {
	}

	/**
	 * Both flags are ignored, so a new or verified account gets the same (empty) treatment as any
	 * other, and playerData is not kept for later callbacks.
	 */
	public void arenaConnectorAuthReceivedForLocalPlayerWithData(
			BDArenaPlayerData playerData, boolean isNewAccountForSystem,
			boolean hasProfileBeenVerified) {
	}

	/**
	 * The error is discarded: a failed authentication triggers no retry, message or state change
	 * from this class.
	 */
	public void arenaConnectorAuthFailedForLocalPlayerWithError(BDArenaError error) {
	}

	/**
	 * Registration and profile-update results in this group are received but not applied anywhere,
	 * so no local copy of the profile is refreshed.
	 */
	public void arenaConnectorRegisterProfileSuccessForLocalPlayerWithData(
			BDArenaPlayerData playerData) {
	}

	public void arenaConnectorRegisterProfileFailedForLocalPlayerWithError(
			BDArenaError error) {
	}

	public void arenaConnectorUpdateProfileSuccessForLocalPlayerWithData(
			BDArenaPlayerData playerData) {
	}

	public void arenaConnectorUpdateProfileFailedForLocalPlayerWithError(
			BDArenaError error) {
	}

	/**
	 * Logout success and failure are both empty, so the caller sees no difference between the two
	 * outcomes through this listener.
	 */
	public void arenaConnectorLogoutSuccess() {
	}

	public void arenaConnectorLogoutFailedForLocalPlayerWithError(
			BDArenaError error) {
	}

	/**
	 * The logged-in player's data is not stored, so any later code needing the local player must
	 * get it elsewhere.
	 */
	public void arenaConnectorLoginSuccessForLocalPlayerWithData(
			BDArenaPlayerData playerData) {
	}

	public void arenaConnectorLoginFailedForLocalPlayerWithError(
			BDArenaError error) {
	}

	/**
	 * The email the reset was sent to is not shown or logged.
	 */
	public void arenaConnectorResetPasswordSuccessForPlayerWithEmail(String email) {
	}

	public void arenaConnectorResetPasswordFailedForPlayerWithError(
			BDArenaError error) {
	}

	/**
	 * A changed profile is not pushed to any view, because the body is empty.
	 */
	public void arenaConnectorProfileDidChangeForPlayer(BDArenaPlayerData playerData) {
	}

	public void arenaConnectorGetPlayerDataFailedWithError(BDArenaError error) {
	}

	/**
	 * Single-player and multi-player lookups below are not cached; a list passed to the array
	 * variant is neither read nor copied.
	 */
	public void arenaConnectorGetPlayerDataSuccessfullyCompletedWithData(
			BDArenaPlayerData playerData) {
	}

	public void arenaConnectorGetPlayersDataFailedWithError(BDArenaError error) {
	}

	public void arenaConnectorGetPlayersDataSuccessfullyCompletedWithArray(
			List<BDArenaPlayerData> playersData) {
	}

	public void arenaAchievementsReportAchievementSuccessfullyCompletedWithData(
			BDArenaAchievementData achievement) {
	}

	/**
	 * One of two overloads of the report-failure callback; the other also takes achievementId, and
	 * both are empty, so whichever form the connector calls, nothing happens.
	 */
	public void arenaAchievementsReportAchievementDidFailWithError(
			BDArenaError error) {
	}

	public void arenaAchievementsReportAchievementDidFailWithError(
			BDArenaError error, int achievementId) {
	}

	/**
	 * The loaded achievement list is dropped; nothing here shows it or checks whether it is empty.
	 */
	public void arenaAchievementsLoadAchievementsSuccessfullyCompletedWithData(
			List<BDArenaAchievementData> achievements) {
	}

	public void arenaAchievementsLoadAchievementsDidFailWithError(BDArenaError error) {
	}

	/**
	 * The banner layouts passed to the ad callbacks in this group are not touched, so each view
	 * stays as the connector left it.
	 */
	public void arenaAdvConnectorWillStartRequestForFullscreenBannerView(
			LinearLayout bannerView) {
	}

	public void arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(
			LinearLayout bannerView, BDArenaError error) {
	}

	public void arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(
			LinearLayout bannerView, BDArenaError error) {
	}

	public void arenaAdvConnectorWillStartRequestForBannerViewWithParams(
			LinearLayout bannerView) {
	}

	public void arenaAdvConnectorWillPresentLandingScreen(
			WebView landingScreenWebView) {
	}

	public void arenaAdvConnectorDidReceiveAdForBannerView(LinearLayout bannerView) {
	}

	public void arenaAdvConnectorDidReceiveAdForFullscreenBannerView(
			LinearLayout bannerView) {
	}

	/**
	 * Nothing here starts the clip when it is ready, unlike the ghost-over ad handled further
	 * down, which is played as soon as it is ready.
	 */
	public void arenaAdvConnectorClipReadyToPlay(RelativeLayout clipView) {
	}

	/**
	 * Playback time and duration, both doubles, are ignored, so no progress is shown; for example
	 * 3.0 of 15.0 seconds produces no update.
	 */
	public void arenaAdvConnectorClipDidUpdateAdPlaybackTimeAndDuration(
			RelativeLayout clipView, double playbackTime, double duration) {
	}

	public void arenaAdvConnectorClipDidFailToReceiveAd(RelativeLayout clipView,
			BDArenaError error) {
	}

	/**
	 * The integer finish reason is not inspected, so every way a clip can end is treated alike.
	 */
	public void arenaAdvConnectorClipDidFinishPlayback(RelativeLayout clipView,
			int playbackFinishReason) {
	}

	public void arenaAdvConnectorClipReadyToSkip(RelativeLayout clipView) {
	}

	/**
	 * A ghost-over receive failure leads to no retry, so the ready callback below is the only
	 * place in this class that causes playback.
	 */
	public void arenaAdvConnectorGhostOverDidFailToReceiveAd(BDArenaError error) {
	}

	/**
	 * Each time the connector invokes this callback it starts the ghost-over ad at once, without
	 * checking any condition first.
	 */
	public void arenaAdvConnectorGhostOverReadyToPlay() {
		// The connector is reached through its static getInstance accessor, which is why the class
		// needs no field holding it.
		BDArenaConnector.getInstance().advPlayGhostOverAd();
		
	}

	/**
	 * Progress events for the ghost-over ad are ignored; adId and currentTime are not tracked, so
	 * completion and break cannot be told apart here afterwards.
	 */
	public void arenaAdvConnectorGhostOverDidStartPlaybackAd(long adId) {
	}

	public void arenaAdvConnectorGhostOverDidUpdateAdPlaybackTime(long adId,
			long currentTime) {
	}

	public void arenaAdvConnectorGhostOverDidReachCompletion(long adId) {
	}

	public void arenaAdvConnectorGhostOverDidBreak(long adId) {
	}

	public void arenaAdvConnectorGhostOverPauseOnUnsupportedOrientationTimedOut(
			long adId) {
	}

	/**
	 * The muted flag is not mirrored into any control.
	 */
	public void arenaAdvConnectorGhostOverDidChangeMuteState(boolean muted) {
	}

	public void arenaAdvConnectorGhostOverWillPresentLandingScreen() {
	}

	/**
	 * Chat connection failure, establishment and closing are all empty, so the connection state is
	 * not tracked by this class.
	 */
	public void arenaChatConnectionFailedWithError(BDArenaError error) {
	}

	public void arenaChatConnectionEstabilished() {
	}

	public void arenaChatConnectionDidClose() {
	}

	public void arenaChatRequestDidFail(BDArenaError error) {
	}

	/**
	 * Both room-joined overloads below are empty; the paged one's nextPage and
	 * lastPageWithMessages are not used to load history.
	 */
	public void arenaChatRoomAlreadyJoined(String roomId) {
	}

	public void arenaChatRoomJoined(String roomId, int count,
			ArrayList<BDArenaPlayerData> ppalayersList) {
	}

	public void arenaChatRoomJoined(String roomId, int count,
			ArrayList<BDArenaPlayerData> players, int nextPage, int lastPageWithMessages) {
	}

	/**
	 * Leaving a room changes nothing here, because no joined-room list is kept.
	 */
	public void arenaChatRoomLeft(String roomId) {
	}

	public void arenaChatPlayersListReceivedForRoom(String roomId,
			ArrayList<BDArenaPlayerData> players) {
	}

	public void arenaChatMessageSuccessfullySentInRoom(String roomId) {
	}

	/**
	 * The recipient auid of a sent private message is ignored.
	 */
	public void arenaChatMessageSuccessfullySentToPlayer(int recipient) {
	}

	/**
	 * Room lists, with or without the auid, are neither shown nor kept.
	 */
	public void arenaChatRoomsListReceived(ArrayList<BDArenaRoomData> rooms) {
	}

	public void arenaChatRoomsListReceivedForPlayer(
			ArrayList<BDArenaRoomData> rooms, int auid) {
	}

	/**
	 * Incoming room and private messages are dropped; sender data is not read.
	 */
	public void arenaChatNewMessageReceivedInRoomFromPlayer(String roomId,
			String message, BDArenaPlayerData sender) {
	}

	public void arenaChatNewPrivateMessageReceivedFromPlayer(String message,
			BDArenaPlayerData sender) {
	}

	/**
	 * Player counts per room and overall are discarded, so no counter is updated.
	 */
	public void arenaChatNumberOfPlayersInRoom(int nPlayers, String roomId) {
	}

	public void arenaChatNumberOfPlayersGlobal(int nPlayers) {
	}

	public void arenaChatPlayerJoinedRoom(BDArenaPlayerData player, String roomId) {
	}

	public void arenaChatPlayerLeftRoom(BDArenaPlayerData player, String roomId) {
	}

	/**
	 * A login of the same player from another device is not reported to the user from here.
	 */
	public void arenaChatLocalPlayerDidLoginFromDifferentDevice() {
	}

	public void arenaChatStatusReceivedForPlayerWithAuid(int auid, int status) {
	}

	/**
	 * Ignore-list results in this group, whether success, already set or failure, all have empty
	 * bodies, so the outcomes are indistinguishable here.
	 */
	public void arenaChatMessageFailedToSendBecauseLocalPlayerIsIgnoredByPlayerWithAuid(
			int auid) {
	}

	public void arenaChatStartIgnoringMessageDidSucceedForPlayerWithAuid(int auid) {
	}

	public void arenaChatStartIgnoringMessageAlreadySetForPlayerWithAuid(int auid) {
	}

	public void arenaChatStartIgnoringMessageFromPlayerWithAuidDidFail(int auid,
			BDArenaError error) {
	}

	public void arenaChatEndIgnoringMessageDidSucceedForPlayerWithAuid(int auid) {
	}

	public void arenaChatEndIgnoringMessageAlreadySetForPlayerWithAuid(int auid) {
	}

	public void arenaChatEndIgnoringMessageFromPlayerWithAuidDidFail(int auid,
			BDArenaError error) {
	}

	public void arenaChatIgnoredPlayersListReceived(
			ArrayList<BDArenaPlayerData> players) {
	}

	public void arenaChatNotificationStartIgnoringMessagesReceivedFromPlayer(
			BDArenaPlayerData player) {
	}

	public void arenaChatNotificationEndIgnoringMessagesReceivedFromPlayer(
			BDArenaPlayerData player) {
	}

	/**
	 * Restriction masks, their duration in seconds and their room are not stored, so this class
	 * cannot check later whether a player is restricted.
	 */
	public void arenaChatRestrictionMaskSuccessfullyUpdated(int auid, int mask,
			int seconds, String roomId) {
	}

	public void arenaChatRestrictionMaskAlreadySet(int auid, int mask,
			String roomId) {
	}

	public void arenaChatRestrictionMaskDidFailWithError(int auid, int mask,
			String roomId, BDArenaError error) {
	}

	public void arenaChatRestrictionMaskReceivedForPlayer(int auid, int mask,
			String roomId) {
	}

	/**
	 * The map from room id to player lists is received but not read.
	 */
	public void arenaChatRestrictionsReceivedForRoomsGlobal(
			TreeMap<String, ArrayList<BDArenaPlayerData>> dictRoomIdPlayersAuid) {
	}

	public void arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForLocalPlayer(
			int auid, int mask, String roomId, BDArenaPlayerData admin) {
	}

	public void arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForPlayer(
			int auid, int mask, BDArenaPlayerData player, String roomId,
			BDArenaPlayerData admin) {
	}

	public void arenaChatJoinRoomDidFailWithError(String roomId,
			BDArenaError error) {
	}

	/**
	 * Sending while restricted in a room gives the user no notice from this class.
	 */
	public void arenaChatMessageFailedToSendBecauseLocalPlayerIsRestrictedInRoom(
			String roomId) {
	}

	/**
	 * History pages are not displayed, and pageNumber is not used to ask for the next page.
	 */
	public void arenaChatHistorySuccessfullyReceived(
			List<BDArenaChatHistoryItemData> items, String roomId, int pageNumber) {
	}

	public void arenaChatHistoryFailedToReceive(String roomId, BDArenaError error) {
	}

	public void arenaChatHistorySuccessfullyCleared(String roomId) {
	}

	public void arenaChatHistoryFailedToClear(String roomId, BDArenaError error) {
	}

	/**
	 * Private history keyed by auid is handled the same way as room history: receipt, clearing and
	 * failures are all ignored.
	 */
	public void arenaChatHistoryPrivateSuccessfullyReceived(
			List<BDArenaChatHistoryItemData> items, int auid, int pageNumber) {
	}

	public void arenaChatHistoryPrivateFailedToReceive(int auid, BDArenaError error) {
	}

	public void arenaChatHistoryPrivateSuccessfullyCleared(int auid) {
	}

	public void arenaChatHistoryPrivateFailedToClear(int auid, BDArenaError error) {
	}

	/**
	 * Both the original and the updated player info are dropped, so no cached player can go stale
	 * here because none is kept.
	 */
	public void arenaChatNotificationRemotePlayerDidUpdateInfo(
			BDArenaPlayerData originalPlayerInfo,
			BDArenaPlayerData updatedPlayerInfo) {
	}

	/**
	 * The role value passed with the local player's update is ignored.
	 */
	public void arenaChatNotificationLocalPlayerDidUpdateInfoAndAdministrationRoleStatus(
			BDArenaPlayerData playerData, int role) {
	}

	/**
	 * Post-score results are ignored; of the two success overloads, the longer one also carries
	 * score, rank and totalScores, which are discarded too.
	 */
	public void arenaLeaderboardsPostScoreToLeaderboardWithIdDidFailWithError(
			int leaderboardId, BDArenaError error) {
	}

	public void arenaLeaderboardsPostScoreSuccessfullyCompletedToLeaderboardWithId(
			int leaderboardId) {
	}

	public void arenaLeaderboardsPostScoreSuccessfullyCompletedToLeaderboardWithId(
			int leaderboardId, int score, int rank, int totalScores) {
	}

	public void arenaLeaderboardsSetScoreToLeaderboardWithIdDidFailWithError(
			int leaderboardId, BDArenaError error) {
	}

	/**
	 * The two set-score success overloads differ only in score and rank being present; neither is
	 * used.
	 */
	public void arenaLeaderboardsSetScoreSuccessfullyCompletedToLeaderboardWithId(
			int leaderboardId) {
	}

	public void arenaLeaderboardsSetScoreSuccessfullyCompletedToLeaderboardWithId(
			int leaderboardId, int score, int rank) {
	}

	public void arenaLeaderboardsSetHighscoreToLeaderboardWithIdDidFailWithError(
			int leaderboardId, BDArenaError error) {
	}

	/**
	 * The highScore flag is ignored, so a new best score is not marked in any way.
	 */
	public void arenaLeaderboardsSetHighscoreSuccessfullyCompletedToLeaderboardWithId(
			int leaderboardId, int score, int rank, int totalScores,
			boolean highScore) {
	}

	public void arenaLeaderboardsGetLeaderboardsDidFailWithError(BDArenaError error) {
	}

	/**
	 * The leaderboard list and the score arrays below are received but never read.
	 */
	public void arenaLeaderboardsGetLeaderboardsSuccessfullyCompletedWithArray(
			List<BDArenaLeaderboardData> leaderboards) {
	}

	public void arenaLeaderboardsGetScoreForLeaderboardWithIdDidFailWithError(
			int leaderboardId, BDArenaError error) {
	}

	public void arenaLeaderboardsGetScoreForLeaderboardWithIdSuccessfullyCompletedWithArray(
			int leaderboardId, List<BDArenaScoreData> scores) {
	}

	public void arenaLeaderboardsGetScoreForPlayerWithAuidDidFailWithError(
			int leaderboardId, int playerId, BDArenaError error) {
	}

	/**
	 * Score, rank and player data for one player are dropped, whatever rank is returned.
	 */
	public void arenaLeaderboardsGetScoreForPlayerWithAuidSuccessfullyCompleted(
			int leaderboardId, int playerId, int score,
			BDArenaPlayerData playerData, int rank) {
	}

	/**
	 * Play request failures carry the play connector and an error; both are ignored.
	 */
	public void arenaPlayRequestDidFail(BDArenaPlayConnector playConnector,
			BDArenaError error) {
	}

	/**
	 * Connection to play is not tracked, so later play callbacks do not depend on it having run.
	 */
	public void arenaPlayConnectionEstablished() {
	}

	public void arenaPlayConnectionDidClose() {
	}

	public void arenaPlayConnectionFailed(BDArenaError error) {
	}

	public void arenaPlayLocalPlayerDidLoginFromDifferentDevice() {
	}

	public void arenaPlayDidRemoveTableTableWithId(
			BDArenaPlayConnector playConnector, String tableId) {
	}

	/**
	 * nextPage and lastPage are ignored, so no further table pages are requested from here.
	 */
	public void arenaPlayTablesListReceived(BDArenaPlayConnector playConnector,
			List<BDArenaTableData> tables, int nextPage, int lastPage) {
	}

	public void arenaPlayParamReceivedForTable(
			BDArenaPlayConnector playConnector, String tableId, String key) {
	}

	/**
	 * Registration results in this group, including already-registered and not-registered, leave
	 * no record, so no registered table id is kept.
	 */
	public void arenaPlayRegistrationToTableSuccessfullyCompleted(
			BDArenaPlayConnector playConnector, String tableId, String key) {
	}

	public void arenaPlayAlreadyRegisteredToTable(
			BDArenaPlayConnector playConnector, String tableId) {
	}

	public void arenaPlayUnregistrationSuccessfullyCompletedFromTable(
			BDArenaPlayConnector playConnector, String tableId) {
	}

	public void arenaPlayUnregistrationFailedFromTable(
			BDArenaPlayConnector playConnector, String tableId) {
	}

	public void arenaPlayNotRegisteredToTable(BDArenaPlayConnector playConnector,
			String tableId) {
	}

	public void arenaPlayPlayersListReceived(BDArenaPlayConnector playConnector,
			List<BDArenaPlayerData> players, String tableId) {
	}

	public void arenaPlayStatusReceivedForPlayer(
			BDArenaPlayConnector playConnector, int auid, int status) {
	}

	/**
	 * A match start creates no match screen or state here.
	 */
	public void arenaPlayMatchDidStart(BDArenaPlayConnector playConnector,
			BDArenaMatchData match) {
	}

	public void arenaPlayMessageSuccessfullySentInMatch(
			BDArenaPlayConnector playConnector, String message, int matchId) {
	}

	public void arenaPlayNewMessageReceivedInMatch(
			BDArenaPlayConnector playConnector, String message,
			BDArenaPlayerData sender, int matchId) {
	}

	/**
	 * This overload adds receiverAuid to the message-sent callback above; both are empty.
	 */
	public void arenaPlayMessageSuccessfullySentInMatch(
			BDArenaPlayConnector playConnector, String message, int receiverAuid,
			int matchId) {
	}

	public void arenaPlayMatchSuccessfullyLeft(BDArenaPlayConnector playConnector,
			int matchId) {
	}

	public void arenaPlayPlayerLeftMatch(BDArenaPlayConnector playConnector,
			int matchId, int auid) {
	}

	public void arenaPlayPlayersListReceivedForMatch(
			BDArenaPlayConnector playConnector, List<BDArenaPlayerData> players,
			int matchId) {
	}

	/**
	 * Challenge creation and cancellation results, including the deadline value, are ignored.
	 */
	public void arenaPlayChallengeCreationFailed(BDArenaPlayConnector playConnector,
			BDArenaError error) {
	}

	public void arenaPlayChallengeCreationSuccessfullyCompleted(
			BDArenaPlayConnector playConnector, String challengeId, String tableId,
			String key, List<BDArenaPlayerData> invitedPlayers, int deadline) {
	}

	public void arenaPlayChallengeCancellationFailed(
			BDArenaPlayConnector playConnector, String challengeId,
			BDArenaError error) {
	}

	public void arenaPlayChallengeCancellationSuccessfullyCompleted(
			BDArenaPlayConnector playConnector, String challengeId) {
	}

	public void arenaPlayChallengeCancelled(BDArenaPlayConnector playConnector,
			String challengeId, int auid) {
	}

	/**
	 * An invitation is neither accepted nor refused by this class; the invited players and
	 * deadline are not read.
	 */
	public void arenaPlayChallengeInvitationReceivedFromPlayer(
			BDArenaPlayConnector playConnector, BDArenaPlayerData sender,
			String challengeId, String tableId, String key,
			List<BDArenaPlayerData> invitedPlayers, int deadline) {
	}

	public void arenaPlayPlayerLeftChallenge(BDArenaPlayConnector playConnector,
			int auid, String challengeId) {
	}

	public void arenaPlayInvitationToChallengeRefusedByPlayer(
			BDArenaPlayConnector playConnector, String challengeId, int auid) {
	}

	public void arenaPlayInvitationToChallengeAcceptedByPlayer(
			BDArenaPlayConnector playConnector, String challengeId, int auid) {
	}

	public void arenaPlayInvitationToChallengeSuccessfullyRefused(
			BDArenaPlayConnector playConnector, String challengeId) {
	}

	public void arenaPlayInvitationRefusalToChallengeDidFail(
			BDArenaPlayConnector playConnector, String challengeId,
			BDArenaError error) {
	}

	public void arenaPlayInvitationToChallengeSuccessfullyAccepted(
			BDArenaPlayConnector playConnector, String challengeId) {
	}

	public void arenaPlayInvitationAcceptanceToChallengeDidFail(
			BDArenaPlayConnector playConnector, String challengeId,
			BDArenaError error) {
	}

	public void arenaPlayLeaveChallengeDidFail(BDArenaPlayConnector playConnector,
			String challengeId, BDArenaError error) {
	}

	public void arenaPlayChallengeSuccessfullyLeft(
			BDArenaPlayConnector playConnector, String challengeId) {
	}

	/**
	 * Protocol, host and the player lists for a ready challenge are dropped, so no connection to
	 * that host is made here.
	 */
	public void arenaPlayReadyToStartChallenge(BDArenaPlayConnector playConnector,
			String challengeId, String tableId, int protocol,
			String host, List<BDArenaPlayerData> invitedPlayers,
			BDArenaPlayerData ownerPlayer) {
	}

	public void arenaPlayStartChallengeDidFail(BDArenaPlayConnector playConnector,
			String challengeId, BDArenaError error) {
	}

	public void arenaPlayLeaveMatchWithIdDidFailWithError(
			BDArenaPlayConnector playConnector, int matchId, BDArenaError error) {
	}

	/**
	 * The device token is not stored, so it cannot be reused from this class later.
	 */
	public void arenaPushRegisterDeviceDidSucceed(BDArenaPush push,
			String deviceToken) {
	}

	public void arenaPushRegisterDeviceTokenDidFail(BDArenaPush push,
			String deviceToken, BDArenaError error) {
	}

	/**
	 * The shouldListen flag on subscription results is ignored.
	 */
	public void arenaPushSubscriptionToChannelDidSucceed(BDArenaPush push,
			String channel, boolean shouldListen) {
	}

	public void arenaPushSubscriptionToChannelDidFail(BDArenaPush push,
			String channel, BDArenaError error) {
	}

	public void arenaPushUnsubscriptionFromChannelDidSucceed(BDArenaPush push,
			String channel, boolean shouldListen) {
	}

	public void arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush push,
			String channel, BDArenaError error) {
	}

	/**
	 * The subscribed channel list is discarded; nothing compares it with expected channels.
	 */
	public void arenaPushGetSubcriptionsDidSucceed(BDArenaPush push,
			List<String> channels) {
	}

	public void arenaPushGetSubcriptionsDidFail(BDArenaPush push, BDArenaError error) {
	}

	/**
	 * Push send results to players and channels are all empty, so a failure leaves no trace here.
	 */
	public void arenaPushSendPushToPlayerDidSucceed(BDArenaPush push,
			String message, int auid) {
	}

	public void arenaPushSendPushToPlayerDidFail(BDArenaPush push, String message,
			int auid, BDArenaError error) {
	}

	public void arenaPushSendPushToChannelDidSucceed(BDArenaPush push,
			String channel, String message) {
	}

	public void arenaPushSendPushToChannelDidFail(BDArenaPush push, String channel,
			String message, BDArenaError error) {
	}

}

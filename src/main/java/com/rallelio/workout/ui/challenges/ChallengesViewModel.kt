/*
 * Backs the challenges screen. update() loads achievements, active challenges and the first page
 * of weekly history one after another on IO threads. It publishes the lists through LiveData and
 * one-shot screen states through LiveEvent. History is paged backward by week number: each
 * response is kept in lastHistoryChallengeResponse, and its last aggregated week sets the range
 * that onLoadMoreHistory() requests next. Start and stop clicks change a challenge's isStarted
 * flag only after the server reply confirms the new state.
 */
package com.rallelio.workout.ui.challenges

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.network.response.Achievement
import com.rallelio.workout.network.response.Challenge
import com.rallelio.workout.network.response.HistoryChallenge
import com.rallelio.workout.network.response.HistoryChallengeResponse
import com.rallelio.workout.network.response.StartStopChallengeRequest
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.utils.TimeUtils
import com.rallelio.workout.utils.interfaces.INetworkUtils
import com.rallelio.workout.utils.ui.AdapterItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChallengesViewModel(
        private val network: IWorkoutNetwork,
        private val networkUtils: INetworkUtils,
        private val prefs: IPrefs
) : ViewModel() {

    /**
     * Serves both as the number of weeks asked for by update() and as the width of each older page
     * requested by onLoadMoreHistory().
     */
    val historyPageSize: Int = 10

    /**
     * True while a load-more coroutine runs, so repeated scroll callbacks return early instead of
     * launching overlapping requests.
     */
    private var isLoadingMoreHistory = false

    // Earliest week number for which history is requested
    private val minWeekForHistory = 2610
    /**
     * Holds the newest history reply from update() or onLoadMoreHistory(). It is null until the
     * first load, and it becomes null again if a later request returns null. Paging then stops,
     * because onLoadMoreHistory() needs it.
     */
    private var lastHistoryChallengeResponse: HistoryChallengeResponse? = null

    private val _achievements = MutableLiveData<List<Achievement>>()
    val achievements: LiveData<List<Achievement>> = _achievements

    private val _challenges = MutableLiveData<List<Challenge>>()
    val challenges: LiveData<List<Challenge>> = _challenges

    private val _historyChallenges = MutableLiveData<List<AdapterItem>>()
    val historyChallenges: LiveData<List<AdapterItem>> = _historyChallenges

    val showNoAchievements = LiveEvent<Any>()
    val showNoHistory = LiveEvent<Any>()
    val showLoading = LiveEvent<Boolean>()
    val showNoInternet = LiveEvent<Any>()
    val showError = LiveEvent<Any>()

    val openAchievementsList = LiveEvent<Any>()

    val challengeStarted = LiveEvent<Challenge>()
    val challengeStopped = LiveEvent<Challenge>()

    val shareChallenge = LiveEvent<Challenge>()

    /**
     * When offline, nothing is requested. The three requests run in sequence in one coroutine, so
     * showLoading is cleared only after all of them finish.
     */
    fun update() {
        if (networkUtils.isConnected()) {
            showLoading.value = true
            viewModelScope.launch {
                val achievementsResponse = withContext(Dispatchers.IO) {
                    network.getAchievements(prefs.uid)
                }

                // Only achievements the user owns count, so a null reply and a list with none
                // owned both lead to showNoAchievements.
                val achievementsList = achievementsResponse?.filter { it.userHasIt }
                if (achievementsList == null || achievementsList.isEmpty()){
                    showNoAchievements.value = true
                } else {
                    _achievements.postValue(achievementsList)
                }


                val challengesResponse = withContext(Dispatchers.IO) {
                    network.getChallenges(prefs.uid)
                }

                // A null or empty reply posts nothing and leaves any earlier challenge list in
                // place.
                if (challengesResponse == null || challengesResponse.isEmpty()) {
                    // Nothing to post
                } else {
                    _challenges.postValue(challengesResponse)
                }

                val historyResponse = withContext(Dispatchers.IO) {
                    network.getChallengesForLastWeeks(prefs.uid, historyPageSize)
                }
                val mappedHistory = historyResponse?.aggregatedChallenges
                lastHistoryChallengeResponse = historyResponse
                // The empty state is shown only when the server reports no older data. If
                // hasMoreData is true, nothing is shown here.
                if (mappedHistory == null || mappedHistory.isEmpty()) {
                    if (historyResponse != null && !historyResponse.hasMoreData) {
                        showNoHistory.value = true
                    }
                } else {
                    val historyAdapterData = withContext(Dispatchers.Default) {
                        mapHistoryResponseToAdapterData(mappedHistory)
                    }
                    // Mapping drops weeks that have no challenges. The result can therefore be
                    // empty even though mappedHistory is not, for example when all ten returned
                    // weeks are empty.
                    if (historyAdapterData.isNotEmpty()) {
                        _historyChallenges.postValue(historyAdapterData)
                    } else {
                        // Only empty weeks so far: try older history before showing the empty state
                        if (historyResponse.hasMoreData) {
                            // This works because lastHistoryChallengeResponse was already set
                            // above, so onLoadMoreHistory() can find the last loaded week.
                            onLoadMoreHistory()
                        } else {
                            showNoHistory.value = true
                        }
                    }
                }

                showLoading.value = false

            }
        } else {
            showNoInternet.value = true
        }
    }

    /**
     * Flattens weeks for a multi-type adapter. Each week that has challenges gives one TYPE_DATE
     * item holding the week, followed by one TYPE_CHALLENGE item per challenge. For example, weeks
     * A (2 challenges), B (0) and C (1) become: date A, challenge, challenge, date C, challenge.
     * It also writes the reformatted dates into the given week objects.
     */
    private fun mapHistoryResponseToAdapterData(challenges: ArrayList<HistoryChallenge>): List<AdapterItem> {
        val result = mutableListOf<AdapterItem>()

        challenges.forEach { historyChallenge ->
            val list = historyChallenge.challenges
            if (!list.isNullOrEmpty()) {
                historyChallenge.fromConverted = TimeUtils.reformatServerDate(historyChallenge.from)
                historyChallenge.toConverted = TimeUtils.reformatServerDate(historyChallenge.to)
                result.add(AdapterItem(historyChallenge, HistoryAdapterType.TYPE_DATE.id))
                list.forEach {
                    result.add(AdapterItem(it, HistoryAdapterType.TYPE_CHALLENGE.id))
                }
            }
        }
        return result
    }

    fun shareChallengeClick(item: Challenge) {
        shareChallenge.value = item
    }

    /**
     * The item's current isStarted flag decides whether a stop or a start request is sent.
     */
    fun challengeClick(item: Challenge) {
        if (item.isStarted) {
            stopChallenge(item)
        } else {
            startChallenge(item)
        }
    }

    private fun startChallenge(item: Challenge) {
        if (networkUtils.isConnected()) {
            viewModelScope.launch {
                val startChallengeResponse = withContext(Dispatchers.IO) {
                    network.startChallenge(prefs.uid, StartStopChallengeRequest(item.id))
                }
                // Only a reply with isStarted true counts as success. The same item object is
                // changed and emitted, so observers see the new flag.
                if (startChallengeResponse != null && startChallengeResponse.isStarted) {
                    item.isStarted = true
                    challengeStarted.value = item
                } else {
                    showError.value = true
                }
            }
        } else {
            showNoInternet.value = true
        }
    }

    private fun stopChallenge(item: Challenge) {
        if (networkUtils.isConnected()) {
            viewModelScope.launch {
                val stopChallengeResponse = withContext(Dispatchers.IO) {
                    network.stopChallenge(prefs.uid, StartStopChallengeRequest(item.id))
                }

                // Success here means the reply says the challenge is no longer started. A null
                // reply or a still-started state gives showError.
                if (stopChallengeResponse != null && !stopChallengeResponse.isStarted) {
                    item.isStarted = false
                    challengeStopped.value = item
                } else {
                    showError.value = true
                }

            }
        } else {
            showNoInternet.value = true
        }
    }

    /**
     * Returns true before any reply exists. Returns false when the server reports no more data, or
     * when the week before the last loaded one falls below minWeekForHistory. For example, a last
     * week of 2610 gives 2609 < 2610, so false; a last week of 2611 gives 2610, so true.
     */
    private fun hasMoreHistoryItems(): Boolean {
        if (lastHistoryChallengeResponse != null) {
            if (!lastHistoryChallengeResponse!!.hasMoreData) {
                return false
            }

            val lastChallenge = lastHistoryChallengeResponse?.aggregatedChallenges?.lastOrNull()
            // Nothing older than the earliest history week is requested
            if (lastChallenge != null && (lastChallenge.weekNumber - 1) < minWeekForHistory ) {
                return false
            }
        }
        return true
    }

    fun onLoadMoreHistory() {
        val lastResponse = lastHistoryChallengeResponse
        // Skips the call when no page has loaded yet, when a load is already running, or when no
        // older weeks remain.
        if (lastResponse == null || isLoadingMoreHistory || !hasMoreHistoryItems()) {
            return
        }

        if (networkUtils.isConnected()) {
            viewModelScope.launch {
                isLoadingMoreHistory = true

                // The last aggregated week is taken as the oldest one loaded so far.
                val lastChallenge = lastResponse.aggregatedChallenges?.lastOrNull()
                if (lastChallenge == null) {
                    isLoadingMoreHistory = false
                    return@launch
                }

                // Request the page of weeks before the last loaded week
                var fromNum = lastChallenge.weekNumber - historyPageSize
                if (fromNum < minWeekForHistory) {
                    fromNum = minWeekForHistory
                }
                val historyResponse = withContext(Dispatchers.IO) {
                    network.getHistoryChallenges(prefs.uid, fromNum, lastChallenge.weekNumber - 1)
                }

                val mappedHistory = historyResponse?.aggregatedChallenges
                // Stored even when null or empty, so the next hasMoreHistoryItems() check uses
                // this reply.
                lastHistoryChallengeResponse = historyResponse

                // An empty page posts nothing and, unlike update(), neither shows the empty state
                // nor continues to an older page. A non-empty page posts only its own items.
                if (!(mappedHistory == null || mappedHistory.isEmpty())) {
                    val historyAdapterData = withContext(Dispatchers.Default) {
                        mapHistoryResponseToAdapterData(mappedHistory)
                    }
                    _historyChallenges.postValue(historyAdapterData)
                }

                // Paging never touches showLoading. Only this flag tracks it, and it is reset on
                // both exit paths of the coroutine.
                isLoadingMoreHistory = false
            }
        } else {
            showNoInternet.value = true
        }
    }



    fun seeAchievements() {
        openAchievementsList.value = true
    }
}

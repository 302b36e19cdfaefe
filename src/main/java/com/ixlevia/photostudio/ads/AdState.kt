/*
 * Closed set of ad events, in which only the error and reward cases carry a value.
 */
package com.ixlevia.photostudio.ads

sealed interface AdState {
    class ErrorState(private val errorCode: Int): AdState
    object Loaded : AdState
    object Shown : AdState
    object Clicked : AdState
    class RewardEarned(val isRewardEarned: Boolean) : AdState
    object Closed : AdState
}

/*
 * Marker interface with no members, passed to observeSessionRecoveryState.
 */
package com.ixlevia.photostudio.utils.session

interface SessionScope

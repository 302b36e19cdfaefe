/*
 * Decides whether a pair of track statuses meets a condition.
 */
package tracks;

import androidx.annotation.NonNull;

import com.otaliastudios.transcoder.common.TrackStatus;

public interface TrackStatusMatcher {
    boolean matches(@NonNull TrackStatus trackStatus, @NonNull TrackStatus trackStatus2);
}

/*
 * Reports a match when either track status, in either argument, is COMPRESSING or REMOVING.
 */
package tracks;

import androidx.annotation.NonNull;

import com.otaliastudios.transcoder.common.TrackStatus;

public class ActiveStatusMatcher implements TrackStatusMatcher {
    @Override
    public boolean matches(@NonNull TrackStatus trackStatus, @NonNull TrackStatus trackStatus2) {
        return trackStatus == TrackStatus.COMPRESSING || trackStatus2 == TrackStatus.COMPRESSING || trackStatus == TrackStatus.REMOVING || trackStatus2 == TrackStatus.REMOVING;
    }
}

// Stand-in for the generated OrBuilder interface of the ad-verification SDK's PlacementGroup message
// (com/zalnenor/proto); the message implements the getters.
package com.zalnenor.android.min;

import com.google.protobuf.MessageLiteOrBuilder;

public interface PlacementGroupOrBuilder extends MessageLiteOrBuilder {
}

package com.zalnenor.proto;

import com.zalnenor.android.min.ErrorCauseOrBuilder;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Internal;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Models$NativeEvent extends GeneratedMessageLite<Models$NativeEvent, Models$NativeEvent.NativeEventBuilder> implements MessageLiteOrBuilder {
    public static final int AD_TYPE_FIELD_NUMBER = 9;
    public static final int APP_IOS_RECEIPT_FIELD_NUMBER = 16;
    public static final int CLIENT_CREATED_AT_FIELD_NUMBER = 25;
    public static final int CLIENT_REQUEST_CYCLE_ID_FIELD_NUMBER = 24;
    public static final int CONNECTIVITY_FIELD_NUMBER = 17;
    public static final int CONSENT_IABTCF_FIELD_NUMBER = 34;
    public static final int CREATIVE_DURATION_FIELD_NUMBER = 20;
    public static final int CUSTOM_LABEL_FIELD_NUMBER = 10;
    public static final int CUSTOM_REVENUE_CURRENCY_FIELD_NUMBER = 12;
    public static final int CUSTOM_REVENUE_FIELD_NUMBER = 11;
    private static final Models$NativeEvent DEFAULT_INSTANCE;
    public static final int ERROR_CAUSES_FIELD_NUMBER = 33;
    public static final int ERROR_MESSAGE_FIELD_NUMBER = 1;
    public static final int ERROR_REASON_FIELD_NUMBER = 2;
    public static final int GDPR_FIELD_NUMBER = 35;
    public static final int GEOLOCATION_ACCURACY_FIELD_NUMBER = 13;
    public static final int GEOLOCATION_LATITUDE_FIELD_NUMBER = 14;
    public static final int GEOLOCATION_LONGITUDE_FIELD_NUMBER = 15;
    public static final int HTTP_HEADERS_FIELD_NUMBER = 26;
    public static final int HTTP_STATUS_CODE_FIELD_NUMBER = 27;
    public static final int KLASS_FIELD_NUMBER = 3;
    public static final int MEDIA_FILE_TYPE_FIELD_NUMBER = 19;
    public static final int OFFSET_FIELD_NUMBER = 23;
    public static final int ORIGINAL_URL_FIELD_NUMBER = 28;
    private static volatile Parser<Models$NativeEvent> PARSER = null;
    public static final int PAYLOAD_FIELD_NUMBER = 29;
    public static final int PLACEMENT_GROUP_ID_FIELD_NUMBER = 18;
    public static final int PLACEMENT_ID_FIELD_NUMBER = 4;
    public static final int REPORTING_SHOULD_SAMPLE_FIELD_NUMBER = 32;
    public static final int REWIRED_KLASS_FIELD_NUMBER = 8;
    public static final int SESSION_ID_FIELD_NUMBER = 5;
    public static final int TAG_ID_FIELD_NUMBER = 6;
    public static final int TAG_REQUEST_ID_FIELD_NUMBER = 7;
    public static final int TRACKER_KLASS_FIELD_NUMBER = 31;
    public static final int URL_FIELD_NUMBER = 30;
    public static final int VISIBLE_FIELD_NUMBER = 21;
    public static final int VISIBLE_UPDATED_AT_FIELD_NUMBER = 22;
    private int adType_;
    private ByteString appIosReceipt_ = ByteString.EMPTY;
    private long clientCreatedAt_;
    private int connectivity_;
    private int creativeDuration_;
    private int customRevenue_;
    private double geolocationAccuracy_;
    private double geolocationLatitude_;
    private double geolocationLongitude_;
    private int httpStatusCode_;
    private int offset_;
    private boolean reportingShouldSample_;
    private long visibleUpdatedAt_;
    private boolean visible_;
    private MapFieldLite<String, Models$HttpHeadersValue> httpHeaders_ = MapFieldLite.emptyMapField();
    private String clientRequestCycleId_ = "";
    private String consentIabtcf_ = "";
    private String customLabel_ = "";
    private String customRevenueCurrency_ = "";
    private Internal.ProtobufList<Models$ErrorCause> errorCauses_ = emptyProtobufList();
    private String errorMessage_ = "";
    private int errorReason_;
    private boolean gdpr_;
    private String klass_ = "";
    private String mediaFileType_ = "";
    private String originalUrl_ = "";
    private String payload_ = "";
    private String placementGroupId_ = "";
    private String placementId_ = "";
    private String rewiredKlass_ = "";
    private String sessionId_ = "";
    private String tagId_ = "";
    private String tagRequestId_ = "";
    private String trackerKlass_ = "";
    private String url_ = "";

    private Models$NativeEvent() {
    }

    public static final class NativeEventBuilder extends GeneratedMessageLite.Builder<Models$NativeEvent, NativeEventBuilder> implements MessageLiteOrBuilder {
        public NativeEventBuilder() {
            super(Models$NativeEvent.DEFAULT_INSTANCE);
        }

        public NativeEventBuilder setErrorMessage(String errorMessage) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setErrorMessage(errorMessage);
            return this;
        }

        public NativeEventBuilder setErrorReason(ErrorReason errorReason) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setErrorReason(errorReason);
            return this;
        }

        public NativeEventBuilder setKlass(String klass) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setKlass(klass);
            return this;
        }

        public NativeEventBuilder setPlacementId(String placementId) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setPlacementId(placementId);
            return this;
        }

        public NativeEventBuilder setSessionId(String value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setSessionId(value);
            return this;
        }

        public NativeEventBuilder setTagId(String value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setTagId(value);
            return this;
        }

        public NativeEventBuilder setTagRequestId(String value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setTagRequestId(value);
            return this;
        }

        public NativeEventBuilder setRewiredKlass(String value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setRewiredKlass(value);
            return this;
        }

        public NativeEventBuilder setAdType(AdType value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setAdType(value);
            return this;
        }

        public NativeEventBuilder setCustomLabel(String value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setCustomLabel(value);
            return this;
        }

        public NativeEventBuilder setCustomRevenue(int value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setCustomRevenue(value);
            return this;
        }

        public NativeEventBuilder setCustomRevenueCurrency(String value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setCustomRevenueCurrency(value);
            return this;
        }

        public NativeEventBuilder setGeolocationAccuracy(double value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setGeolocationAccuracy(value);
            return this;
        }

        public NativeEventBuilder setGeolocationLatitude(double value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setGeolocationLatitude(value);
            return this;
        }

        public NativeEventBuilder setGeolocationLongitude(double value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setGeolocationLongitude(value);
            return this;
        }

        public NativeEventBuilder setConnectivity(int value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setConnectivity(value);
            return this;
        }

        public NativeEventBuilder setPlacementGroupId(String value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setPlacementGroupId(value);
            return this;
        }

        public NativeEventBuilder setMediaFileType(String value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setMediaFileType(value);
            return this;
        }

        public NativeEventBuilder setCreativeDuration(int value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setCreativeDuration(value);
            return this;
        }

        public NativeEventBuilder setVisible(boolean value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setVisible(value);
            return this;
        }

        public NativeEventBuilder setOffset(int value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setOffset(value);
            return this;
        }

        public NativeEventBuilder setClientRequestCycleId(String value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setClientRequestCycleId(value);
            return this;
        }

        public NativeEventBuilder setClientCreatedAt(long value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setClientCreatedAt(value);
            return this;
        }

        public NativeEventBuilder setHttpStatusCode(int value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setHttpStatusCode(value);
            return this;
        }

        public NativeEventBuilder setOriginalUrl(String value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setOriginalUrl(value);
            return this;
        }

        public NativeEventBuilder setPayload(String value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setPayload(value);
            return this;
        }

        public NativeEventBuilder setPayloadBytes(ByteString value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setPayloadBytes(value);
            return this;
        }

        public NativeEventBuilder setUrl(String value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setUrl(value);
            return this;
        }

        public NativeEventBuilder setTrackerKlass(String value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setTrackerKlass(value);
            return this;
        }

        public NativeEventBuilder setReportingShouldSample(boolean value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setReportingShouldSample(value);
            return this;
        }

        public NativeEventBuilder addAllErrorCauses(Iterable<? extends Models$ErrorCause> values) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).addAllErrorCauses(values);
            return this;
        }

        public NativeEventBuilder setConsentIabtcf(String value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setConsentIabtcf(value);
            return this;
        }

        public NativeEventBuilder setGdpr(boolean value) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).setGdpr(value);
            return this;
        }

        public NativeEventBuilder putAllHttpHeaders(Map<String, Models$HttpHeadersValue> values) {
            copyOnWrite();
            ((Models$NativeEvent) this.instance).getMutableHttpHeadersMap().putAll(values);
            return this;
        }
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new Models$NativeEvent();
            case NEW_BUILDER:
                return new NativeEventBuilder();
            case BUILD_MESSAGE_INFO:
                // Field names in schema order, followed by the encoded schema read by the protobuf runtime
                Object[] objects = {"errorMessage_", "errorReason_", "klass_", "placementId_", "sessionId_", "tagId_", "tagRequestId_", "rewiredKlass_", "adType_", "customLabel_", "customRevenue_", "customRevenueCurrency_", "geolocationAccuracy_", "geolocationLatitude_", "geolocationLongitude_", "appIosReceipt_", "connectivity_", "placementGroupId_", "mediaFileType_", "creativeDuration_", "visible_", "visibleUpdatedAt_", "offset_", "clientRequestCycleId_", "clientCreatedAt_", "httpHeaders_", HttpHeadersDefaults.httpHeadersEntry, "httpStatusCode_", "originalUrl_", "payload_", "url_", "trackerKlass_", "reportingShouldSample_", "errorCauses_", Models$ErrorCause.class, "consentIabtcf_", "gdpr_"};
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000#\u0000\u0000\u0001##\u0001\u0001\u0000\u0001\u0208\u0002\f\u0003\u0208\u0004\u0208\u0005\u0208\u0006\u0208\u0007\u0208\b\u0208\t\f\n\u0208\u000b\u000b\f\u0208\r\u0000\u000e\u0000\u000f\u0000\u0010\n\u0011\u0004\u0012\u0208\u0013\u0208\u0014\u0004\u0015\u0007\u0016\u0002\u0017\u0004\u0018\u0208\u0019\u0002\u001a2\u001b\u0004\u001c\u0208\u001d\u0208\u001e\u0208\u001f\u0208 \u0007!\u001b\"\u0208#\u0007", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<Models$NativeEvent> parser = PARSER;
                if (parser == null) {
                    synchronized (Models$NativeEvent.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public String getErrorMessage() {
        return this.errorMessage_;
    }

    public ByteString getErrorMessageBytes() {
        return ByteString.copyFromUtf8(this.errorMessage_);
    }

    private void setErrorMessage(String errorMessage) {
        errorMessage.getClass();
        this.errorMessage_ = errorMessage;
    }

    private void setErrorMessageBytes(ByteString bytes) {
        bytes.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.errorMessage_ = bytes.toStringUtf8();
    }

    private void clearErrorMessage() {
        this.errorMessage_ = getDefaultInstance().getErrorMessage();
    }

    public int getErrorReasonValue() {
        return this.errorReason_;
    }

    private void setErrorReasonValue(int value) {
        this.errorReason_ = value;
    }

    public ErrorReason getErrorReason() {
        ErrorReason result = ErrorReason.forNumber(this.errorReason_);
        return result == null ? ErrorReason.UNRECOGNIZED : result;
    }

    private void setErrorReason(ErrorReason value) {
        value.getClass();
        this.errorReason_ = value.getNumber();
    }

    private void clearErrorReason() {
        this.errorReason_ = 0;
    }

    public String getKlass() {
        return this.klass_;
    }

    public ByteString getKlassBytes() {
        return ByteString.copyFromUtf8(this.klass_);
    }

    private void setKlass(String klass) {
        klass.getClass();
        this.klass_ = klass;
    }

    private void setKlassBytes(ByteString bytes) {
        bytes.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.klass_ = bytes.toStringUtf8();
    }

    private void clearKlass() {
        this.klass_ = getDefaultInstance().getKlass();
    }

    public String getPlacementId() {
        return this.placementId_;
    }

    public ByteString getPlacementIdBytes() {
        return ByteString.copyFromUtf8(this.placementId_);
    }

    private void setPlacementId(String placementId) {
        placementId.getClass();
        this.placementId_ = placementId;
    }

    private void setPlacementIdBytes(ByteString bytes) {
        bytes.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.placementId_ = bytes.toStringUtf8();
    }

    private void clearPlacementId() {
        this.placementId_ = getDefaultInstance().getPlacementId();
    }

    public String getSessionId() {
        return this.sessionId_;
    }

    public ByteString getSessionIdBytes() {
        return ByteString.copyFromUtf8(this.sessionId_);
    }

    private void setSessionId(String value) {
        value.getClass();
        this.sessionId_ = value;
    }

    private void setSessionIdBytes(ByteString bytes) {
        bytes.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.sessionId_ = bytes.toStringUtf8();
    }

    private void clearSessionId() {
        this.sessionId_ = getDefaultInstance().getSessionId();
    }

    public String getTagId() {
        return this.tagId_;
    }

    public ByteString getTagIdBytes() {
        return ByteString.copyFromUtf8(this.tagId_);
    }

    private void setTagId(String value) {
        value.getClass();
        this.tagId_ = value;
    }

    private void setTagIdBytes(ByteString bytes) {
        bytes.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.tagId_ = bytes.toStringUtf8();
    }

    private void clearTagId() {
        this.tagId_ = getDefaultInstance().getTagId();
    }

    public String getTagRequestId() {
        return this.tagRequestId_;
    }

    public ByteString getTagRequestIdBytes() {
        return ByteString.copyFromUtf8(this.tagRequestId_);
    }

    private void setTagRequestId(String value) {
        value.getClass();
        this.tagRequestId_ = value;
    }

    private void setTagRequestIdBytes(ByteString bytes) {
        bytes.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.tagRequestId_ = bytes.toStringUtf8();
    }

    private void clearTagRequestId() {
        this.tagRequestId_ = getDefaultInstance().getTagRequestId();
    }

    public String getRewiredKlass() {
        return this.rewiredKlass_;
    }

    public ByteString getRewiredKlassBytes() {
        return ByteString.copyFromUtf8(this.rewiredKlass_);
    }

    private void setRewiredKlass(String value) {
        value.getClass();
        this.rewiredKlass_ = value;
    }

    private void setRewiredKlassBytes(ByteString bytes) {
        bytes.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.rewiredKlass_ = bytes.toStringUtf8();
    }

    private void clearRewiredKlass() {
        this.rewiredKlass_ = getDefaultInstance().getRewiredKlass();
    }

    public int getAdTypeValue() {
        return this.adType_;
    }

    private void setAdTypeValue(int value) {
        this.adType_ = value;
    }

    public AdType getAdType() {
        AdType result = AdType.forNumber(this.adType_);
        return result == null ? AdType.UNRECOGNIZED : result;
    }

    private void setAdType(AdType value) {
        value.getClass();
        this.adType_ = value.getNumber();
    }

    private void clearAdType() {
        this.adType_ = 0;
    }

    public String getCustomLabel() {
        return this.customLabel_;
    }

    public ByteString getCustomLabelBytes() {
        return ByteString.copyFromUtf8(this.customLabel_);
    }

    private void setCustomLabel(String value) {
        value.getClass();
        this.customLabel_ = value;
    }

    private void setCustomLabelBytes(ByteString bytes) {
        bytes.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.customLabel_ = bytes.toStringUtf8();
    }

    private void clearCustomLabel() {
        this.customLabel_ = getDefaultInstance().getCustomLabel();
    }

    public int getCustomRevenue() {
        return this.customRevenue_;
    }

    private void setCustomRevenue(int value) {
        this.customRevenue_ = value;
    }

    private void clearCustomRevenue() {
        this.customRevenue_ = 0;
    }

    public String getCustomRevenueCurrency() {
        return this.customRevenueCurrency_;
    }

    public ByteString getCustomRevenueCurrencyBytes() {
        return ByteString.copyFromUtf8(this.customRevenueCurrency_);
    }

    private void setCustomRevenueCurrency(String value) {
        value.getClass();
        this.customRevenueCurrency_ = value;
    }

    private void setCustomRevenueCurrencyBytes(ByteString bytes) {
        bytes.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.customRevenueCurrency_ = bytes.toStringUtf8();
    }

    private void clearCustomRevenueCurrency() {
        this.customRevenueCurrency_ = getDefaultInstance().getCustomRevenueCurrency();
    }

    public double getGeolocationAccuracy() {
        return this.geolocationAccuracy_;
    }

    private void setGeolocationAccuracy(double value) {
        this.geolocationAccuracy_ = value;
    }

    private void clearGeolocationAccuracy() {
        this.geolocationAccuracy_ = 0.0d;
    }

    public double getGeolocationLatitude() {
        return this.geolocationLatitude_;
    }

    private void setGeolocationLatitude(double value) {
        this.geolocationLatitude_ = value;
    }

    private void clearGeolocationLatitude() {
        this.geolocationLatitude_ = 0.0d;
    }

    public double getGeolocationLongitude() {
        return this.geolocationLongitude_;
    }

    private void setGeolocationLongitude(double value) {
        this.geolocationLongitude_ = value;
    }

    private void clearGeolocationLongitude() {
        this.geolocationLongitude_ = 0.0d;
    }

    public ByteString getAppIosReceipt() {
        return this.appIosReceipt_;
    }

    private void setAppIosReceipt(ByteString value) {
        value.getClass();
        this.appIosReceipt_ = value;
    }

    private void clearAppIosReceipt() {
        this.appIosReceipt_ = getDefaultInstance().getAppIosReceipt();
    }

    public int getConnectivity() {
        return this.connectivity_;
    }

    private void setConnectivity(int value) {
        this.connectivity_ = value;
    }

    private void clearConnectivity() {
        this.connectivity_ = 0;
    }

    public String getPlacementGroupId() {
        return this.placementGroupId_;
    }

    public ByteString getPlacementGroupIdBytes() {
        return ByteString.copyFromUtf8(this.placementGroupId_);
    }

    private void setPlacementGroupId(String value) {
        value.getClass();
        this.placementGroupId_ = value;
    }

    private void setPlacementGroupIdBytes(ByteString bytes) {
        bytes.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.placementGroupId_ = bytes.toStringUtf8();
    }

    private void clearPlacementGroupId() {
        this.placementGroupId_ = getDefaultInstance().getPlacementGroupId();
    }

    public String getMediaFileType() {
        return this.mediaFileType_;
    }

    public ByteString getMediaFileTypeBytes() {
        return ByteString.copyFromUtf8(this.mediaFileType_);
    }

    private void setMediaFileType(String value) {
        value.getClass();
        this.mediaFileType_ = value;
    }

    private void setMediaFileTypeBytes(ByteString bytes) {
        bytes.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.mediaFileType_ = bytes.toStringUtf8();
    }

    private void clearMediaFileType() {
        this.mediaFileType_ = getDefaultInstance().getMediaFileType();
    }

    public int getCreativeDuration() {
        return this.creativeDuration_;
    }

    private void setCreativeDuration(int value) {
        this.creativeDuration_ = value;
    }

    private void clearCreativeDuration() {
        this.creativeDuration_ = 0;
    }

    public boolean getVisible() {
        return this.visible_;
    }

    private void setVisible(boolean value) {
        this.visible_ = value;
    }

    private void clearVisible() {
        this.visible_ = false;
    }

    public long getVisibleUpdatedAt() {
        return this.visibleUpdatedAt_;
    }

    private void setVisibleUpdatedAt(long value) {
        this.visibleUpdatedAt_ = value;
    }

    private void clearVisibleUpdatedAt() {
        this.visibleUpdatedAt_ = 0L;
    }

    public int getOffset() {
        return this.offset_;
    }

    private void setOffset(int value) {
        this.offset_ = value;
    }

    private void clearOffset() {
        this.offset_ = 0;
    }

    public String getClientRequestCycleId() {
        return this.clientRequestCycleId_;
    }

    public ByteString getClientRequestCycleIdBytes() {
        return ByteString.copyFromUtf8(this.clientRequestCycleId_);
    }

    private void setClientRequestCycleId(String value) {
        value.getClass();
        this.clientRequestCycleId_ = value;
    }

    private void setClientRequestCycleIdBytes(ByteString bytes) {
        bytes.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.clientRequestCycleId_ = bytes.toStringUtf8();
    }

    private void clearClientRequestCycleId() {
        this.clientRequestCycleId_ = getDefaultInstance().getClientRequestCycleId();
    }

    public long getClientCreatedAt() {
        return this.clientCreatedAt_;
    }

    private void setClientCreatedAt(long value) {
        this.clientCreatedAt_ = value;
    }

    private void clearClientCreatedAt() {
        this.clientCreatedAt_ = 0L;
    }

    public static final class HttpHeadersDefaults {
        public static final MapEntryLite<String, Models$HttpHeadersValue> httpHeadersEntry = MapEntryLite.newDefaultInstance(WireFormat.FieldType.STRING, "", WireFormat.FieldType.MESSAGE, Models$HttpHeadersValue.getDefaultInstance());
    }

    private MapFieldLite<String, Models$HttpHeadersValue> internalGetHttpHeaders() {
        return this.httpHeaders_;
    }

    private MapFieldLite<String, Models$HttpHeadersValue> internalGetMutableHttpHeaders() {
        if (!this.httpHeaders_.isMutable()) {
            this.httpHeaders_ = this.httpHeaders_.mutableCopy();
        }
        return this.httpHeaders_;
    }

    private Map<String, Models$HttpHeadersValue> getMutableHttpHeadersMap() {
        return internalGetMutableHttpHeaders();
    }

    public int getHttpHeadersCount() {
        return internalGetHttpHeaders().size();
    }

    public boolean containsHttpHeaders(String key) {
        key.getClass();
        return internalGetHttpHeaders().containsKey(key);
    }

    @Deprecated
    public Map<String, Models$HttpHeadersValue> getHttpHeaders() {
        return getHttpHeadersMap();
    }

    public Map<String, Models$HttpHeadersValue> getHttpHeadersMap() {
        return Collections.unmodifiableMap(internalGetHttpHeaders());
    }

    public Models$HttpHeadersValue getHttpHeadersOrDefault(String key, Models$HttpHeadersValue defaultValue) {
        key.getClass();
        MapFieldLite<String, Models$HttpHeadersValue> map = internalGetHttpHeaders();
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }

    public Models$HttpHeadersValue getHttpHeadersOrThrow(String key) {
        key.getClass();
        MapFieldLite<String, Models$HttpHeadersValue> map = internalGetHttpHeaders();
        if (map.containsKey(key)) {
            return map.get(key);
        }
        throw new IllegalArgumentException();
    }

    public int getHttpStatusCode() {
        return this.httpStatusCode_;
    }

    private void setHttpStatusCode(int value) {
        this.httpStatusCode_ = value;
    }

    private void clearHttpStatusCode() {
        this.httpStatusCode_ = 0;
    }

    public String getOriginalUrl() {
        return this.originalUrl_;
    }

    public ByteString getOriginalUrlBytes() {
        return ByteString.copyFromUtf8(this.originalUrl_);
    }

    private void setOriginalUrl(String value) {
        value.getClass();
        this.originalUrl_ = value;
    }

    private void setOriginalUrlBytes(ByteString bytes) {
        bytes.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.originalUrl_ = bytes.toStringUtf8();
    }

    private void clearOriginalUrl() {
        this.originalUrl_ = getDefaultInstance().getOriginalUrl();
    }

    public String getPayload() {
        return this.payload_;
    }

    public ByteString getPayloadBytes() {
        return ByteString.copyFromUtf8(this.payload_);
    }

    private void setPayload(String value) {
        value.getClass();
        this.payload_ = value;
    }

    private void setPayloadBytes(ByteString bytes) {
        bytes.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.payload_ = bytes.toStringUtf8();
    }

    private void clearPayload() {
        this.payload_ = getDefaultInstance().getPayload();
    }

    public String getUrl() {
        return this.url_;
    }

    public ByteString getUrlBytes() {
        return ByteString.copyFromUtf8(this.url_);
    }

    private void setUrl(String value) {
        value.getClass();
        this.url_ = value;
    }

    private void setUrlBytes(ByteString bytes) {
        bytes.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.url_ = bytes.toStringUtf8();
    }

    private void clearUrl() {
        this.url_ = getDefaultInstance().getUrl();
    }

    public String getTrackerKlass() {
        return this.trackerKlass_;
    }

    public ByteString getTrackerKlassBytes() {
        return ByteString.copyFromUtf8(this.trackerKlass_);
    }

    private void setTrackerKlass(String value) {
        value.getClass();
        this.trackerKlass_ = value;
    }

    private void setTrackerKlassBytes(ByteString bytes) {
        bytes.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.trackerKlass_ = bytes.toStringUtf8();
    }

    private void clearTrackerKlass() {
        this.trackerKlass_ = getDefaultInstance().getTrackerKlass();
    }

    public boolean getReportingShouldSample() {
        return this.reportingShouldSample_;
    }

    private void setReportingShouldSample(boolean value) {
        this.reportingShouldSample_ = value;
    }

    private void clearReportingShouldSample() {
        this.reportingShouldSample_ = false;
    }

    public List<Models$ErrorCause> getErrorCausesList() {
        return this.errorCauses_;
    }

    public List<? extends ErrorCauseOrBuilder> getErrorCausesOrBuilderList() {
        return this.errorCauses_;
    }

    public int getErrorCausesCount() {
        return this.errorCauses_.size();
    }

    public Models$ErrorCause getErrorCauses(int index) {
        return this.errorCauses_.get(index);
    }

    public ErrorCauseOrBuilder getErrorCausesOrBuilder(int index) {
        return this.errorCauses_.get(index);
    }

    private void ensureErrorCausesIsMutable() {
        if (!this.errorCauses_.isModifiable()) {
            this.errorCauses_ = GeneratedMessageLite.mutableCopy(this.errorCauses_);
        }
    }

    private void setErrorCauses(int index, Models$ErrorCause value) {
        value.getClass();
        ensureErrorCausesIsMutable();
        this.errorCauses_.set(index, value);
    }

    private void addErrorCauses(Models$ErrorCause value) {
        value.getClass();
        ensureErrorCausesIsMutable();
        this.errorCauses_.add(value);
    }

    private void addErrorCauses(int index, Models$ErrorCause value) {
        value.getClass();
        ensureErrorCausesIsMutable();
        this.errorCauses_.add(index, value);
    }

    private void addAllErrorCauses(Iterable<? extends Models$ErrorCause> values) {
        ensureErrorCausesIsMutable();
        AbstractMessageLite.addAll(values, this.errorCauses_);
    }

    private void clearErrorCauses() {
        this.errorCauses_ = emptyProtobufList();
    }

    private void removeErrorCauses(int index) {
        ensureErrorCausesIsMutable();
        this.errorCauses_.remove(index);
    }

    private void setErrorCauses(int index, Models$ErrorCause.ErrorCauseBuilder builder) {
        ensureErrorCausesIsMutable();
        this.errorCauses_.set(index, builder.build());
    }

    private void addErrorCauses(Models$ErrorCause.ErrorCauseBuilder builder) {
        ensureErrorCausesIsMutable();
        this.errorCauses_.add(builder.build());
    }

    private void addErrorCauses(int index, Models$ErrorCause.ErrorCauseBuilder builder) {
        ensureErrorCausesIsMutable();
        this.errorCauses_.add(index, builder.build());
    }

    public String getConsentIabtcf() {
        return this.consentIabtcf_;
    }

    public ByteString getConsentIabtcfBytes() {
        return ByteString.copyFromUtf8(this.consentIabtcf_);
    }

    private void setConsentIabtcf(String value) {
        value.getClass();
        this.consentIabtcf_ = value;
    }

    private void setConsentIabtcfBytes(ByteString bytes) {
        bytes.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.consentIabtcf_ = bytes.toStringUtf8();
    }

    private void clearConsentIabtcf() {
        this.consentIabtcf_ = getDefaultInstance().getConsentIabtcf();
    }

    public boolean getGdpr() {
        return this.gdpr_;
    }

    private void setGdpr(boolean value) {
        this.gdpr_ = value;
    }

    private void clearGdpr() {
        this.gdpr_ = false;
    }

    public static Models$NativeEvent parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return (Models$NativeEvent) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Models$NativeEvent parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (Models$NativeEvent) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Models$NativeEvent parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (Models$NativeEvent) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Models$NativeEvent parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (Models$NativeEvent) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Models$NativeEvent parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (Models$NativeEvent) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Models$NativeEvent parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (Models$NativeEvent) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Models$NativeEvent parseFrom(InputStream input) throws InvalidProtocolBufferException {
        return (Models$NativeEvent) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Models$NativeEvent parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (Models$NativeEvent) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Models$NativeEvent parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
        return (Models$NativeEvent) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static Models$NativeEvent parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (Models$NativeEvent) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Models$NativeEvent parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
        return (Models$NativeEvent) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Models$NativeEvent parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (Models$NativeEvent) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static NativeEventBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static NativeEventBuilder newBuilder(Models$NativeEvent prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    static {
        Models$NativeEvent models$NativeEvent = new Models$NativeEvent();
        DEFAULT_INSTANCE = models$NativeEvent;
        GeneratedMessageLite.registerDefaultInstance(Models$NativeEvent.class, models$NativeEvent);
    }

    public static Models$NativeEvent getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<Models$NativeEvent> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}

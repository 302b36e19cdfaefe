package com.zalnenor.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;

public final class Tags$GetNativeTagRequest extends GeneratedMessageLite implements MessageLiteOrBuilder {
    public static final int AD_TYPE_FIELD_NUMBER = 1;
    public static final int APP_ID_FIELD_NUMBER = 2;
    public static final int AUTORELOAD_FIELD_NUMBER = 3;
    public static final int CLIENT_REQUEST_CYCLE_ID_FIELD_NUMBER = 14;
    public static final int CONNECTIVITY_FIELD_NUMBER = 4;
    public static final int CONSENT_IABTCF_FIELD_NUMBER = 18;
    public static final int CONTENT_URL_FIELD_NUMBER = 17;
    public static final int CUSTOM_PARAMETERS_FIELD_NUMBER = 13;
    public static final int DEVICE_APPLE_IDFA_FIELD_NUMBER = 20;
    public static final int DEVICE_GOOGLE_ADID_FIELD_NUMBER = 21;
    public static final int DEVICE_ORIENTATION_FIELD_NUMBER = 16;
    public static final int GDPR_FIELD_NUMBER = 19;
    public static final int GEOLOCATION_ACCURACY_FIELD_NUMBER = 5;
    public static final int GEOLOCATION_LATITUDE_FIELD_NUMBER = 6;
    public static final int GEOLOCATION_LONGITUDE_FIELD_NUMBER = 7;
    private static volatile Parser<Tags$GetNativeTagRequest> PARSER;
    public static final int PLACEMENT_CONTEXT_FIELD_NUMBER = 15;
    public static final int PLACEMENT_ID_FIELD_NUMBER = 8;
    public static final int PREVIOUS_TAG_ID_FIELD_NUMBER = 9;
    public static final int PREVIOUS_TAG_SUCCESS_FIELD_NUMBER = 10;
    public static final int PUBLISHER_ID_FIELD_NUMBER = 11;
    public static final int SESSION_ID_FIELD_NUMBER = 12;
    private static final Tags$GetNativeTagRequest DEFAULT_INSTANCE;
    private int adType_;
    private String appId_ = "";
    private boolean autoreload_;
    private int connectivity_;
    private String contentUrl_ = "";
    private int deviceOrientation_;
    private double geolocationAccuracy_;
    private double geolocationLatitude_;
    private double geolocationLongitude_;
    private int placementContext_;
    private String placementId_ = "";
    private String previousTagId_ = "";
    private boolean previousTagSuccess_;
    private String publisherId_ = "";
    private String sessionId_ = "";
    private String clientRequestCycleId_ = "";
    private String consentIabtcf_ = "";
    private boolean gdpr_;
    private String deviceAppleIdfa_ = "";
    private String deviceGoogleAdid_ = "";
    private MapFieldLite<String, String> customParameters_ = MapFieldLite.emptyMapField();

    public static final class GetNativeTagRequestBuilder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
        public GetNativeTagRequestBuilder() {
            super(DEFAULT_INSTANCE);
        }

        public GetNativeTagRequestBuilder setGeolocationAccuracy(double value) {
            copyOnWrite();
            ((Tags$GetNativeTagRequest) instance).setGeolocationAccuracy(value);
            return this;
        }

        public GetNativeTagRequestBuilder setConnectivity(int value) {
            copyOnWrite();
            ((Tags$GetNativeTagRequest) instance).setConnectivity(value);
            return this;
        }

        public GetNativeTagRequestBuilder setAdType(AdType value) {
            copyOnWrite();
            ((Tags$GetNativeTagRequest) instance).setAdType(value);
            return this;
        }

        public GetNativeTagRequestBuilder setDeviceOrientation(DeviceOrientation value) {
            copyOnWrite();
            ((Tags$GetNativeTagRequest) instance).setDeviceOrientation(value);
            return this;
        }

        public GetNativeTagRequestBuilder setPlacementContext(PlacementContext value) {
            copyOnWrite();
            ((Tags$GetNativeTagRequest) instance).setPlacementContext(value);
            return this;
        }

        public GetNativeTagRequestBuilder setAppId(String value) {
            copyOnWrite();
            ((Tags$GetNativeTagRequest) instance).setAppId(value);
            return this;
        }

        public GetNativeTagRequestBuilder putAllCustomParameters(Map<String, String> values) {
            copyOnWrite();
            ((Tags$GetNativeTagRequest) instance).getMutableCustomParametersMap().putAll(values);
            return this;
        }

        public GetNativeTagRequestBuilder setAutoreload(boolean value) {
            copyOnWrite();
            ((Tags$GetNativeTagRequest) instance).setAutoreload(value);
            return this;
        }

        public GetNativeTagRequestBuilder setGeolocationLatitude(double value) {
            copyOnWrite();
            ((Tags$GetNativeTagRequest) instance).setGeolocationLatitude(value);
            return this;
        }

        public GetNativeTagRequestBuilder setClientRequestCycleId(String value) {
            copyOnWrite();
            ((Tags$GetNativeTagRequest) instance).setClientRequestCycleId(value);
            return this;
        }

        public GetNativeTagRequestBuilder setGdpr(boolean value) {
            copyOnWrite();
            ((Tags$GetNativeTagRequest) instance).setGdpr(value);
            return this;
        }

        public GetNativeTagRequestBuilder setGeolocationLongitude(double value) {
            copyOnWrite();
            ((Tags$GetNativeTagRequest) instance).setGeolocationLongitude(value);
            return this;
        }

        public GetNativeTagRequestBuilder setConsentIabtcf(String value) {
            copyOnWrite();
            ((Tags$GetNativeTagRequest) instance).setConsentIabtcf(value);
            return this;
        }

        public GetNativeTagRequestBuilder setPreviousTagSuccess(boolean value) {
            copyOnWrite();
            ((Tags$GetNativeTagRequest) instance).setPreviousTagSuccess(value);
            return this;
        }

        public GetNativeTagRequestBuilder setDeviceGoogleAdid(String value) {
            copyOnWrite();
            ((Tags$GetNativeTagRequest) instance).setDeviceGoogleAdid(value);
            return this;
        }

        public GetNativeTagRequestBuilder setPlacementId(String value) {
            copyOnWrite();
            ((Tags$GetNativeTagRequest) instance).setPlacementId(value);
            return this;
        }

        public GetNativeTagRequestBuilder setPreviousTagId(String value) {
            copyOnWrite();
            ((Tags$GetNativeTagRequest) instance).setPreviousTagId(value);
            return this;
        }

        public GetNativeTagRequestBuilder setPublisherId(String value) {
            copyOnWrite();
            ((Tags$GetNativeTagRequest) instance).setPublisherId(value);
            return this;
        }

        public GetNativeTagRequestBuilder setSessionId(String value) {
            copyOnWrite();
            ((Tags$GetNativeTagRequest) instance).setSessionId(value);
            return this;
        }
    }

    public static final class CustomParametersDefaults {
        public static final MapEntryLite<String, String> customParametersEntry = MapEntryLite.newDefaultInstance(WireFormat.FieldType.STRING, "", WireFormat.FieldType.STRING, "");
    }

    public static Parser<Tags$GetNativeTagRequest> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Tags$GetNativeTagRequest();
            case NEW_BUILDER:
                return new Tags$GetNativeTagRequest.GetNativeTagRequestBuilder();
            case BUILD_MESSAGE_INFO:
                // Encoded field layout consumed by the protobuf runtime
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\0\u0015\0\0\u0001\u0015\u0015\u0001\0\0\u0001\f\u0002\u0208\u0003\u0007\u0004\u0004\u0005\0\u0006\0\u0007\0\b\u0208\t\u0208\n\u0007\u000b\u0208\f\u0208\r2\u000e\u0208\u000f\f\u0010\f\u0011\u0208\u0012\u0208\u0013\u0007\u0014\u0208\u0015\u0208", new Object[]{"adType_", "appId_", "autoreload_", "connectivity_", "geolocationAccuracy_", "geolocationLatitude_", "geolocationLongitude_", "placementId_", "previousTagId_", "previousTagSuccess_", "publisherId_", "sessionId_", "customParameters_", CustomParametersDefaults.customParametersEntry, "clientRequestCycleId_", "placementContext_", "deviceOrientation_", "contentUrl_", "consentIabtcf_", "gdpr_", "deviceAppleIdfa_", "deviceGoogleAdid_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<Tags$GetNativeTagRequest> parser = PARSER;
                if (parser == null) {
                    synchronized (Tags$GetNativeTagRequest.class) {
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

    static {
        Tags$GetNativeTagRequest defaultInstance = new Tags$GetNativeTagRequest();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(Tags$GetNativeTagRequest.class, defaultInstance);
    }

    private Tags$GetNativeTagRequest() {
    }

    private void clearAdType() {
        this.adType_ = 0;
    }

    private void clearAppId() {
        this.appId_ = getDefaultInstance().getAppId();
    }

    private void clearAutoreload() {
        this.autoreload_ = false;
    }

    private void clearClientRequestCycleId() {
        this.clientRequestCycleId_ = getDefaultInstance().getClientRequestCycleId();
    }

    private void clearConnectivity() {
        this.connectivity_ = 0;
    }

    private void clearConsentIabtcf() {
        this.consentIabtcf_ = getDefaultInstance().getConsentIabtcf();
    }

    private void clearContentUrl() {
        this.contentUrl_ = getDefaultInstance().getContentUrl();
    }

    private void clearDeviceAppleIdfa() {
        this.deviceAppleIdfa_ = getDefaultInstance().getDeviceAppleIdfa();
    }

    private void clearDeviceGoogleAdid() {
        this.deviceGoogleAdid_ = getDefaultInstance().getDeviceGoogleAdid();
    }

    private void clearDeviceOrientation() {
        this.deviceOrientation_ = 0;
    }

    private void clearGdpr() {
        this.gdpr_ = false;
    }

    private void clearGeolocationAccuracy() {
        this.geolocationAccuracy_ = 0.0;
    }

    private void clearGeolocationLatitude() {
        this.geolocationLatitude_ = 0.0;
    }

    private void clearGeolocationLongitude() {
        this.geolocationLongitude_ = 0.0;
    }

    private void clearPlacementContext() {
        this.placementContext_ = 0;
    }

    private void clearPlacementId() {
        this.placementId_ = getDefaultInstance().getPlacementId();
    }

    private void clearPreviousTagId() {
        this.previousTagId_ = getDefaultInstance().getPreviousTagId();
    }

    private void clearPreviousTagSuccess() {
        this.previousTagSuccess_ = false;
    }

    private void clearPublisherId() {
        this.publisherId_ = getDefaultInstance().getPublisherId();
    }

    private void clearSessionId() {
        this.sessionId_ = getDefaultInstance().getSessionId();
    }

    public static Tags$GetNativeTagRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private Map<String, String> getMutableCustomParametersMap() {
        return internalGetMutableCustomParameters();
    }

    private MapFieldLite<String, String> internalGetCustomParameters() {
        return this.customParameters_;
    }

    // Copies the shared immutable map before the first write
    private MapFieldLite<String, String> internalGetMutableCustomParameters() {
        if (!this.customParameters_.isMutable()) {
            this.customParameters_ = this.customParameters_.mutableCopy();
        }
        return this.customParameters_;
    }

    public static GetNativeTagRequestBuilder newBuilder() {
        return (GetNativeTagRequestBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static GetNativeTagRequestBuilder newBuilder(Tags$GetNativeTagRequest prototype) {
        return (GetNativeTagRequestBuilder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static Tags$GetNativeTagRequest parseDelimitedFrom(InputStream inputStream) throws InvalidProtocolBufferException {
        return (Tags$GetNativeTagRequest) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static Tags$GetNativeTagRequest parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (Tags$GetNativeTagRequest) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static Tags$GetNativeTagRequest parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
        return (Tags$GetNativeTagRequest) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
    }

    public static Tags$GetNativeTagRequest parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (Tags$GetNativeTagRequest) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistry);
    }

    public static Tags$GetNativeTagRequest parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
        return (Tags$GetNativeTagRequest) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Tags$GetNativeTagRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (Tags$GetNativeTagRequest) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Tags$GetNativeTagRequest parseFrom(InputStream inputStream) throws InvalidProtocolBufferException {
        return (Tags$GetNativeTagRequest) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static Tags$GetNativeTagRequest parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (Tags$GetNativeTagRequest) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static Tags$GetNativeTagRequest parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return (Tags$GetNativeTagRequest) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static Tags$GetNativeTagRequest parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (Tags$GetNativeTagRequest) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
    }

    public static Tags$GetNativeTagRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (Tags$GetNativeTagRequest) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Tags$GetNativeTagRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (Tags$GetNativeTagRequest) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    private void setAdType(AdType value) {
        this.adType_ = value.getNumber();
    }

    private void setAdTypeValue(int value) {
        this.adType_ = value;
    }

    private void setAppId(String value) {
        value.getClass();
        this.appId_ = value;
    }

    private void setAppIdBytes(ByteString value) {
        value.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.appId_ = value.toStringUtf8();
    }

    private void setAutoreload(boolean value) {
        this.autoreload_ = value;
    }

    private void setConnectivity(int value) {
        this.connectivity_ = value;
    }

    private void setGeolocationAccuracy(double value) {
        this.geolocationAccuracy_ = value;
    }

    private void setGeolocationLatitude(double value) {
        this.geolocationLatitude_ = value;
    }

    private void setGeolocationLongitude(double value) {
        this.geolocationLongitude_ = value;
    }

    private void setPlacementId(String value) {
        value.getClass();
        this.placementId_ = value;
    }

    private void setPlacementIdBytes(ByteString value) {
        value.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.placementId_ = value.toStringUtf8();
    }

    private void setPreviousTagSuccess(boolean value) {
        this.previousTagSuccess_ = value;
    }

    private void setPreviousTagId(String value) {
        value.getClass();
        this.previousTagId_ = value;
    }

    private void setPreviousTagIdBytes(ByteString value) {
        value.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.previousTagId_ = value.toStringUtf8();
    }

    private void setPublisherId(String value) {
        value.getClass();
        this.publisherId_ = value;
    }

    private void setPublisherIdBytes(ByteString value) {
        value.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.publisherId_ = value.toStringUtf8();
    }

    private void setSessionId(String value) {
        value.getClass();
        this.sessionId_ = value;
    }

    private void setSessionIdBytes(ByteString value) {
        value.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.sessionId_ = value.toStringUtf8();
    }

    private void setClientRequestCycleId(String value) {
        value.getClass();
        this.clientRequestCycleId_ = value;
    }

    private void setClientRequestCycleIdBytes(ByteString value) {
        value.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.clientRequestCycleId_ = value.toStringUtf8();
    }

    private void setPlacementContext(PlacementContext value) {
        this.placementContext_ = value.getNumber();
    }

    private void setPlacementContextValue(int value) {
        this.placementContext_ = value;
    }

    private void setDeviceOrientation(DeviceOrientation value) {
        this.deviceOrientation_ = value.getNumber();
    }

    private void setDeviceOrientationValue(int value) {
        this.deviceOrientation_ = value;
    }

    private void setContentUrl(String value) {
        value.getClass();
        this.contentUrl_ = value;
    }

    private void setContentUrlBytes(ByteString value) {
        value.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.contentUrl_ = value.toStringUtf8();
    }

    private void setConsentIabtcf(String value) {
        value.getClass();
        this.consentIabtcf_ = value;
    }

    private void setConsentIabtcfBytes(ByteString value) {
        value.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.consentIabtcf_ = value.toStringUtf8();
    }

    private void setGdpr(boolean value) {
        this.gdpr_ = value;
    }

    private void setDeviceAppleIdfa(String value) {
        value.getClass();
        this.deviceAppleIdfa_ = value;
    }

    private void setDeviceAppleIdfaBytes(ByteString value) {
        value.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.deviceAppleIdfa_ = value.toStringUtf8();
    }

    private void setDeviceGoogleAdid(String value) {
        value.getClass();
        this.deviceGoogleAdid_ = value;
    }

    private void setDeviceGoogleAdidBytes(ByteString value) {
        value.getClass();
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.deviceGoogleAdid_ = value.toStringUtf8();
    }

    public boolean containsCustomParameters(String key) {
        key.getClass();
        return internalGetCustomParameters().containsKey(key);
    }

    public AdType getAdType() {
        AdType result = AdType.forNumber(this.adType_);
        return result == null ? AdType.UNRECOGNIZED : result;
    }

    public int getAdTypeValue() {
        return this.adType_;
    }

    public String getAppId() {
        return this.appId_;
    }

    public ByteString getAppIdBytes() {
        return ByteString.copyFromUtf8(this.appId_);
    }

    public boolean getAutoreload() {
        return this.autoreload_;
    }

    public int getConnectivity() {
        return this.connectivity_;
    }

    public double getGeolocationAccuracy() {
        return this.geolocationAccuracy_;
    }

    public double getGeolocationLatitude() {
        return this.geolocationLatitude_;
    }

    public double getGeolocationLongitude() {
        return this.geolocationLongitude_;
    }

    public String getPlacementId() {
        return this.placementId_;
    }

    public ByteString getPlacementIdBytes() {
        return ByteString.copyFromUtf8(this.placementId_);
    }

    public boolean getPreviousTagSuccess() {
        return this.previousTagSuccess_;
    }

    public String getPreviousTagId() {
        return this.previousTagId_;
    }

    public ByteString getPreviousTagIdBytes() {
        return ByteString.copyFromUtf8(this.previousTagId_);
    }

    public String getPublisherId() {
        return this.publisherId_;
    }

    public ByteString getPublisherIdBytes() {
        return ByteString.copyFromUtf8(this.publisherId_);
    }

    public String getSessionId() {
        return this.sessionId_;
    }

    public ByteString getSessionIdBytes() {
        return ByteString.copyFromUtf8(this.sessionId_);
    }

    @Deprecated
    public Map<String, String> getCustomParameters() {
        return getCustomParametersMap();
    }

    public int getCustomParametersCount() {
        return internalGetCustomParameters().size();
    }

    public Map<String, String> getCustomParametersMap() {
        return Collections.unmodifiableMap(internalGetCustomParameters());
    }

    public String getCustomParametersOrDefault(String key, String defaultValue) {
        key.getClass();
        MapFieldLite<String, String> internalGetCustomParameters = internalGetCustomParameters();
        return internalGetCustomParameters.containsKey(key) ? internalGetCustomParameters.get(key) : defaultValue;
    }

    public String getCustomParametersOrThrow(String key) {
        key.getClass();
        MapFieldLite<String, String> internalGetCustomParameters = internalGetCustomParameters();
        if (internalGetCustomParameters.containsKey(key)) {
            return internalGetCustomParameters.get(key);
        }
        throw new IllegalArgumentException();
    }

    public String getClientRequestCycleId() {
        return this.clientRequestCycleId_;
    }

    public ByteString getClientRequestCycleIdBytes() {
        return ByteString.copyFromUtf8(this.clientRequestCycleId_);
    }

    public PlacementContext getPlacementContext() {
        PlacementContext result = PlacementContext.forNumber(this.placementContext_);
        return result == null ? PlacementContext.UNRECOGNIZED : result;
    }

    public int getPlacementContextValue() {
        return this.placementContext_;
    }

    public DeviceOrientation getDeviceOrientation() {
        DeviceOrientation result = DeviceOrientation.forNumber(this.deviceOrientation_);
        return result == null ? DeviceOrientation.UNRECOGNIZED : result;
    }

    public int getDeviceOrientationValue() {
        return this.deviceOrientation_;
    }

    public String getContentUrl() {
        return this.contentUrl_;
    }

    public ByteString getContentUrlBytes() {
        return ByteString.copyFromUtf8(this.contentUrl_);
    }

    public String getConsentIabtcf() {
        return this.consentIabtcf_;
    }

    public ByteString getConsentIabtcfBytes() {
        return ByteString.copyFromUtf8(this.consentIabtcf_);
    }

    public boolean getGdpr() {
        return this.gdpr_;
    }

    public String getDeviceAppleIdfa() {
        return this.deviceAppleIdfa_;
    }

    public ByteString getDeviceAppleIdfaBytes() {
        return ByteString.copyFromUtf8(this.deviceAppleIdfa_);
    }

    public String getDeviceGoogleAdid() {
        return this.deviceGoogleAdid_;
    }

    public ByteString getDeviceGoogleAdidBytes() {
        return ByteString.copyFromUtf8(this.deviceGoogleAdid_);
    }
}

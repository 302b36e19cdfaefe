package com.zalnenor.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class Models$Tag extends
        GeneratedMessageLite<
                Models$Tag, Models$Tag.Builder> implements
        MessageLiteOrBuilder {
    private Models$Tag() {
        id_ = "";
        vastUrl_ = "";
        verificationOmUrl_ = "";
        verificationServices_ = emptyIntList();
        verificationVendorWhitelist_ = emptyProtobufList();
    }

    private int verificationServicesMemoizedSerializedSize;

    public static final int ID_FIELD_NUMBER = 1;
    private String id_;

    /**
     * @return The id.
     */
    public String getId() {
        return id_;
    }

    /**
     * @return The bytes for id.
     */
    public ByteString getIdBytes() {
        return ByteString.copyFromUtf8(
                id_);
    }

    /**
     * @param value The id to set.
     */
    private void setId(
            String value) {
        value.getClass();

        id_ = value;
    }

    private void clearId() {

        id_ = getDefaultInstance().getId();
    }

    /**
     * @param value The bytes for id to set.
     */
    private void setIdBytes(
            ByteString value) {
        value.getClass();
        com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);
        id_ = value.toStringUtf8();

    }

    public static final int CONFIG_FIELD_NUMBER = 2;
    private Models$TagConfig config_;

    public boolean hasConfig() {
        return config_ != null;
    }

    public Models$TagConfig getConfig() {
        return config_ == null ? Models$TagConfig.getDefaultInstance() : config_;
    }

    private void setConfig(Models$TagConfig value) {
        value.getClass();
        config_ = value;

    }

    private void setConfig(
            Models$TagConfig.Builder builderForValue) {
        config_ = builderForValue.build();

    }

    private void mergeConfig(Models$TagConfig value) {
        value.getClass();
        if (config_ != null &&
                config_ != Models$TagConfig.getDefaultInstance()) {
            config_ =
                    Models$TagConfig.newBuilder(config_).mergeFrom(value).buildPartial();
        } else {
            config_ = value;
        }
    }

    private void clearConfig() {
        config_ = null;

    }

    public static final int VAST_URL_FIELD_NUMBER = 3;
    private String vastUrl_;

    /**
     * @return The vastUrl.
     */
    public String getVastUrl() {
        return vastUrl_;
    }

    /**
     * @return The bytes for vastUrl.
     */
    public ByteString getVastUrlBytes() {
        return ByteString.copyFromUtf8(
                vastUrl_);
    }

    /**
     * @param value The vastUrl to set.
     */
    private void setVastUrl(
            String value) {
        value.getClass();

        vastUrl_ = value;
    }

    private void clearVastUrl() {

        vastUrl_ = getDefaultInstance().getVastUrl();
    }

    /**
     * @param value The bytes for vastUrl to set.
     */
    private void setVastUrlBytes(
            ByteString value) {
        value.getClass();
        com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);
        vastUrl_ = value.toStringUtf8();

    }

    public static final int AD_TYPE_FIELD_NUMBER = 4;
    private int adType_;

    /**
     * @return The enum numeric value on the wire for adType.
     */
    public int getAdTypeValue() {
        return adType_;
    }

    /**
     * @return The adType.
     */
    public AdType getAdType() {
        AdType result = AdType.forNumber(adType_);
        return result == null ? AdType.UNRECOGNIZED : result;
    }

    /**
     * @param value The enum numeric value on the wire for adType to set.
     */
    private void setAdTypeValue(int value) {
        adType_ = value;
    }

    /**
     * @param value The adType to set.
     */
    private void setAdType(AdType value) {
        value.getClass();
        adType_ = value.getNumber();

    }

    private void clearAdType() {
        adType_ = 0;
    }

    public static final int STRICT_CORS_FIELD_NUMBER = 5;
    private int strictCors_;

    /**
     * @return The strictCors.
     */
    public int getStrictCors() {
        return strictCors_;
    }

    /**
     * @param value The strictCors to set.
     */
    private void setStrictCors(int value) {

        strictCors_ = value;
    }

    private void clearStrictCors() {

        strictCors_ = 0;
    }

    public static final int MULTIPAGE_FIELD_NUMBER = 6;
    private boolean multipage_;

    /**
     * @return The multipage.
     */
    public boolean getMultipage() {
        return multipage_;
    }

    /**
     * @param value The multipage to set.
     */
    private void setMultipage(boolean value) {

        multipage_ = value;
    }

    private void clearMultipage() {

        multipage_ = false;
    }

    public static final int VERIFICATION_FILTER_EVENTS_FIELD_NUMBER = 7;
    private boolean verificationFilterEvents_;

    /**
     * @return The verificationFilterEvents.
     */
    public boolean getVerificationFilterEvents() {
        return verificationFilterEvents_;
    }

    /**
     * @param value The verificationFilterEvents to set.
     */
    private void setVerificationFilterEvents(boolean value) {

        verificationFilterEvents_ = value;
    }

    private void clearVerificationFilterEvents() {

        verificationFilterEvents_ = false;
    }

    public static final int VERIFICATION_SERVICES_FIELD_NUMBER = 8;
    private Internal.IntList verificationServices_;
    private static final Internal.ListAdapter.Converter<
            Integer, VerificationService> verificationServices_converter_ =
            new Internal.ListAdapter.Converter<
                    Integer, VerificationService>() {
                @Override
                public VerificationService convert(Integer from) {
                    VerificationService result = VerificationService.forNumber(from);
                    return result == null ? VerificationService.UNRECOGNIZED : result;
                }
            };

    /**
     * @return A list containing the verificationServices.
     */
    public List<VerificationService> getVerificationServicesList() {
        return new Internal.ListAdapter<
                Integer, VerificationService>(verificationServices_, verificationServices_converter_);
    }

    /**
     * @return The count of verificationServices.
     */
    public int getVerificationServicesCount() {
        return verificationServices_.size();
    }

    /**
     * @param index The index of the element to return.
     * @return The verificationServices at the given index.
     */
    public VerificationService getVerificationServices(int index) {
        return verificationServices_converter_.convert(verificationServices_.getInt(index));
    }

    /**
     * @param index The index to set the value at.
     * @param value The verificationServices to set.
     */
    private void setVerificationServices(
            int index, VerificationService value) {
        value.getClass();
        ensureVerificationServicesIsMutable();
        verificationServices_.setInt(index, value.getNumber());
    }

    /**
     * @param value The verificationServices to add.
     */
    private void addVerificationServices(VerificationService value) {
        value.getClass();
        ensureVerificationServicesIsMutable();
        verificationServices_.addInt(value.getNumber());
    }

    /**
     * @param values The verificationServices to add.
     */
    private void addAllVerificationServices(
            Iterable<? extends VerificationService> values) {
        ensureVerificationServicesIsMutable();
        for (VerificationService value : values) {
            verificationServices_.addInt(value.getNumber());
        }
    }


    public List<Integer>
    getVerificationServicesValueList() {
        return verificationServices_;
    }

    /**
     * @param index The index of the value to return.
     * @return The enum numeric value on the wire of verificationServices at the given index.
     */
    public int getVerificationServicesValue(int index) {
        return verificationServices_.getInt(index);
    }

    /**
     * @param index The index to set the value at.
     * @param value The enum numeric value on the wire for verificationServices to set.
     */
    private void setVerificationServicesValue(
            int index, int value) {
        ensureVerificationServicesIsMutable();
        verificationServices_.setInt(index, value);
    }

    /**
     * @param value The enum numeric value on the wire for verificationServices to add.
     */
    private void addVerificationServicesValue(int value) {
        ensureVerificationServicesIsMutable();
        verificationServices_.addInt(value);
    }

    /**
     * @param values The enum numeric values on the wire for verificationServices to add.
     */
    private void addAllVerificationServicesValue(
            Iterable<Integer> values) {
        ensureVerificationServicesIsMutable();
        for (int value : values) {
            verificationServices_.addInt(value);
        }
    }

    private void clearVerificationServices() {
        verificationServices_ = emptyIntList();
    }

    private void ensureVerificationServicesIsMutable() {
        Internal.IntList tmp = verificationServices_;
        if (!tmp.isModifiable()) {
            verificationServices_ =
                    GeneratedMessageLite.mutableCopy(tmp);
        }
    }

    public static final int VERIFICATION_VENDOR_WHITELIST_FIELD_NUMBER = 9;
    private Internal.ProtobufList<String> verificationVendorWhitelist_;

    /**
     * @return A list containing the verificationVendorWhitelist.
     */
    public List<String>
    getVerificationVendorWhitelistList() {
        return verificationVendorWhitelist_;
    }

    /**
     * @return The count of verificationVendorWhitelist.
     */
    public int getVerificationVendorWhitelistCount() {
        return verificationVendorWhitelist_.size();
    }

    /**
     * @param index The index of the element to return.
     * @return The verificationVendorWhitelist at the given index.
     */
    public String getVerificationVendorWhitelist(int index) {
        return verificationVendorWhitelist_.get(index);
    }

    /**
     * @param index The index of the value to return.
     * @return The bytes of the verificationVendorWhitelist at the given index.
     */
    public ByteString getVerificationVendorWhitelistBytes(int index) {
        return ByteString.copyFromUtf8(
                verificationVendorWhitelist_.get(index));
    }

    /**
     * @param index The index to set the value at.
     * @param value The verificationVendorWhitelist to set.
     */
    private void setVerificationVendorWhitelist(
            int index, String value) {
        value.getClass();
        ensureVerificationVendorWhitelistIsMutable();
        verificationVendorWhitelist_.set(index, value);
    }

    /**
     * @param value The verificationVendorWhitelist to add.
     */
    private void addVerificationVendorWhitelist(
            String value) {
        value.getClass();
        ensureVerificationVendorWhitelistIsMutable();
        verificationVendorWhitelist_.add(value);
    }

    /**
     * @param values The verificationVendorWhitelist to add.
     */
    private void addAllVerificationVendorWhitelist(
            Iterable<String> values) {
        ensureVerificationVendorWhitelistIsMutable();
        com.google.protobuf.AbstractMessageLite.addAll(
                values, verificationVendorWhitelist_);
    }

    private void clearVerificationVendorWhitelist() {
        verificationVendorWhitelist_ = emptyProtobufList();
    }

    /**
     * @param value The bytes of the verificationVendorWhitelist to add.
     */
    private void addVerificationVendorWhitelistBytes(
            ByteString value) {
        value.getClass();
        com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);
        ensureVerificationVendorWhitelistIsMutable();
        verificationVendorWhitelist_.add(value.toStringUtf8());
    }

    private void ensureVerificationVendorWhitelistIsMutable() {
        Internal.ProtobufList<String> tmp = verificationVendorWhitelist_;
        if (!tmp.isModifiable()) {
            verificationVendorWhitelist_ =
                    GeneratedMessageLite.mutableCopy(tmp);
        }
    }

    public static final int MULTISLOT_FIELD_NUMBER = 10;
    private boolean multislot_;

    /**
     * @return The multislot.
     */
    public boolean getMultislot() {
        return multislot_;
    }

    /**
     * @param value The multislot to set.
     */
    private void setMultislot(boolean value) {

        multislot_ = value;
    }

    private void clearMultislot() {

        multislot_ = false;
    }

    public static final int RESUME_TIMEOUT_FIELD_NUMBER = 11;
    private int resumeTimeout_;

    /**
     * @return The resumeTimeout.
     */
    public int getResumeTimeout() {
        return resumeTimeout_;
    }

    /**
     * @param value The resumeTimeout to set.
     */
    private void setResumeTimeout(int value) {

        resumeTimeout_ = value;
    }

    private void clearResumeTimeout() {

        resumeTimeout_ = 0;
    }

    public static final int CORS_MODE_ASSET_FIELD_NUMBER = 12;
    private int corsModeAsset_;

    /**
     * @return The enum numeric value on the wire for corsModeAsset.
     */
    public int getCorsModeAssetValue() {
        return corsModeAsset_;
    }

    /**
     * @return The corsModeAsset.
     */
    public CorsModeAsset getCorsModeAsset() {
        CorsModeAsset result;
        switch (corsModeAsset_) {
            case 0:
                result = CorsModeAsset.CorsModeAssetDefault;
                break;
            case 1:
                result = CorsModeAsset.CorsModeAssetStrict;
                break;
            default:
                result = null;
                break;
        }
        return result == null ? CorsModeAsset.UNRECOGNIZED : result;
    }

    /**
     * @param value The enum numeric value on the wire for corsModeAsset to set.
     */
    private void setCorsModeAssetValue(int value) {
        corsModeAsset_ = value;
    }

    /**
     * @param value The corsModeAsset to set.
     */
    private void setCorsModeAsset(CorsModeAsset value) {
        value.getClass();
        corsModeAsset_ = value.getNumber();

    }

    private void clearCorsModeAsset() {
        corsModeAsset_ = 0;
    }

    public static final int CORS_MODE_REQUEST_FIELD_NUMBER = 13;
    private int corsModeRequest_;

    /**
     * @return The enum numeric value on the wire for corsModeRequest.
     */
    public int getCorsModeRequestValue() {
        return corsModeRequest_;
    }

    /**
     * @return The corsModeRequest.
     */
    public CorsModeRequest getCorsModeRequest() {
        CorsModeRequest result;
        switch (corsModeRequest_) {
            case 0:
                result = CorsModeRequest.CorsModeRequestDefault;
                break;
            case 1:
                result = CorsModeRequest.CorsModeRequestStrict;
                break;
            default:
                result = null;
                break;
        }
        return result == null ? CorsModeRequest.UNRECOGNIZED : result;
    }

    /**
     * @param value The enum numeric value on the wire for corsModeRequest to set.
     */
    private void setCorsModeRequestValue(int value) {
        corsModeRequest_ = value;
    }

    /**
     * @param value The corsModeRequest to set.
     */
    private void setCorsModeRequest(CorsModeRequest value) {
        value.getClass();
        corsModeRequest_ = value.getNumber();

    }

    private void clearCorsModeRequest() {
        corsModeRequest_ = 0;
    }

    public static final int CORS_MODE_TRACKER_FIELD_NUMBER = 14;
    private int corsModeTracker_;

    /**
     * @return The enum numeric value on the wire for corsModeTracker.
     */
    public int getCorsModeTrackerValue() {
        return corsModeTracker_;
    }

    /**
     * @return The corsModeTracker.
     */
    public CorsModeTracker getCorsModeTracker() {
        CorsModeTracker result = CorsModeTracker.forNumber(corsModeTracker_);
        return result == null ? CorsModeTracker.UNRECOGNIZED : result;
    }

    /**
     * @param value The enum numeric value on the wire for corsModeTracker to set.
     */
    private void setCorsModeTrackerValue(int value) {
        corsModeTracker_ = value;
    }

    /**
     * @param value The corsModeTracker to set.
     */
    private void setCorsModeTracker(CorsModeTracker value) {
        value.getClass();
        corsModeTracker_ = value.getNumber();

    }

    private void clearCorsModeTracker() {
        corsModeTracker_ = 0;
    }

    public static final int SCALABLE_FIELD_NUMBER = 15;
    private int scalable_;

    /**
     * @return The enum numeric value on the wire for scalable.
     */
    public int getScalableValue() {
        return scalable_;
    }

    /**
     * @return The scalable.
     */
    public Scalable getScalable() {
        Scalable result = Scalable.forNumber(scalable_);
        return result == null ? Scalable.UNRECOGNIZED : result;
    }

    /**
     * @param value The enum numeric value on the wire for scalable to set.
     */
    private void setScalableValue(int value) {
        scalable_ = value;
    }

    /**
     * @param value The scalable to set.
     */
    private void setScalable(Scalable value) {
        value.getClass();
        scalable_ = value.getNumber();

    }

    private void clearScalable() {
        scalable_ = 0;
    }

    public static final int MAINTAIN_ASPECT_RATIO_FIELD_NUMBER = 16;
    private int maintainAspectRatio_;

    /**
     * @return The enum numeric value on the wire for maintainAspectRatio.
     */
    public int getMaintainAspectRatioValue() {
        return maintainAspectRatio_;
    }

    /**
     * @return The maintainAspectRatio.
     */
    public MaintainAspectRatio getMaintainAspectRatio() {
        MaintainAspectRatio result = MaintainAspectRatio.forNumber(maintainAspectRatio_);
        return result == null ? MaintainAspectRatio.UNRECOGNIZED : result;
    }

    /**
     * @param value The enum numeric value on the wire for maintainAspectRatio to set.
     */
    private void setMaintainAspectRatioValue(int value) {
        maintainAspectRatio_ = value;
    }

    /**
     * @param value The maintainAspectRatio to set.
     */
    private void setMaintainAspectRatio(MaintainAspectRatio value) {
        value.getClass();
        maintainAspectRatio_ = value.getNumber();

    }

    private void clearMaintainAspectRatio() {
        maintainAspectRatio_ = 0;
    }

    public static final int VERIFICATION_REQUIRED_FIELD_NUMBER = 17;
    private boolean verificationRequired_;

    /**
     * @return The verificationRequired.
     */
    public boolean getVerificationRequired() {
        return verificationRequired_;
    }

    /**
     * @param value The verificationRequired to set.
     */
    private void setVerificationRequired(boolean value) {

        verificationRequired_ = value;
    }

    private void clearVerificationRequired() {

        verificationRequired_ = false;
    }

    public static final int VERIFICATION_OM_URL_FIELD_NUMBER = 18;
    private String verificationOmUrl_;

    /**
     * @return The verificationOmUrl.
     */
    public String getVerificationOmUrl() {
        return verificationOmUrl_;
    }

    /**
     * @return The bytes for verificationOmUrl.
     */
    public ByteString getVerificationOmUrlBytes() {
        return ByteString.copyFromUtf8(
                verificationOmUrl_);
    }

    /**
     * @param value The verificationOmUrl to set.
     */
    private void setVerificationOmUrl(
            String value) {
        value.getClass();

        verificationOmUrl_ = value;
    }

    private void clearVerificationOmUrl() {

        verificationOmUrl_ = getDefaultInstance().getVerificationOmUrl();
    }

    /**
     * @param value The bytes for verificationOmUrl to set.
     */
    private void setVerificationOmUrlBytes(
            ByteString value) {
        value.getClass();
        com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);
        verificationOmUrl_ = value.toStringUtf8();

    }

    public static final int FRIENDLY_IFRAME_FIELD_NUMBER = 19;
    private boolean friendlyIframe_;

    /**
     * @return The friendlyIframe.
     */
    public boolean getFriendlyIframe() {
        return friendlyIframe_;
    }

    /**
     * @param value The friendlyIframe to set.
     */
    private void setFriendlyIframe(boolean value) {

        friendlyIframe_ = value;
    }

    private void clearFriendlyIframe() {

        friendlyIframe_ = false;
    }

    public static Models$Tag parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static Models$Tag parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Models$Tag parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static Models$Tag parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Models$Tag parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static Models$Tag parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Models$Tag parseFrom(InputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static Models$Tag parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Models$Tag parseDelimitedFrom(InputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(
                DEFAULT_INSTANCE, input);
    }

    public static Models$Tag parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Models$Tag parseFrom(
            CodedInputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static Models$Tag parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(Models$Tag prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    Models$Tag, Builder> implements
            MessageLiteOrBuilder {
        public Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder setConfig(
                Models$TagConfig.Builder builderForValue) {
            copyOnWrite();
            instance.setConfig(builderForValue);
            return this;
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    public final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new Models$Tag();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "id_",
                        "config_",
                        "vastUrl_",
                        "adType_",
                        "strictCors_",
                        "multipage_",
                        "verificationFilterEvents_",
                        "verificationServices_",
                        "verificationVendorWhitelist_",
                        "multislot_",
                        "resumeTimeout_",
                        "corsModeAsset_",
                        "corsModeRequest_",
                        "corsModeTracker_",
                        "scalable_",
                        "maintainAspectRatio_",
                        "verificationRequired_",
                        "verificationOmUrl_",
                        "friendlyIframe_",
                };
                String info =
                        "\u0000\u0013\u0000\u0000\u0001\u0013\u0013\u0000\u0002\u0000" +
                                "\u0001\u0208\u0002\t\u0003\u0208\u0004\f\u0005\u0004\u0006\u0007\u0007\u0007" +
                                "\b,\t\u021a\n\u0007\u000b\u0004\f\f\r\f\u000e\f\u000f" +
                                "\f\u0010\f\u0011\u0007\u0012\u0208\u0013\u0007";
                return newMessageInfo(
                        DEFAULT_INSTANCE,
                        info,
                        objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<Models$Tag> parser =
                        PARSER;
                if (parser == null) {
                    synchronized (Models$Tag.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<Models$Tag>(
                                            DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }


    private static final Models$Tag DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new Models$Tag();
        GeneratedMessageLite.registerDefaultInstance(
                Models$Tag.class, DEFAULT_INSTANCE);
    }

    public static Models$Tag getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<Models$Tag> PARSER;

    public static Parser<Models$Tag> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}

package com.zalnenor.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class Models$TrackingConfig extends
        com.google.protobuf.GeneratedMessageLite<
                Models$TrackingConfig, Models$TrackingConfig.TrackingConfigBuilder> implements
        MessageLiteOrBuilder {
    private Models$TrackingConfig() {
        contentUrl_ = "";
        pageUrl_ = "";
    }

    public static void access$29100(Models$TrackingConfig message, boolean value) {
        message.setAutoplay(value);
    }

    public static void access$29200(Models$TrackingConfig message) {
        message.clearAutoplay();
    }

    public static void access$29300(Models$TrackingConfig message, String value) {
        message.setContentUrl(value);
    }

    public static void access$29400(Models$TrackingConfig message) {
        message.clearContentUrl();
    }

    public static void access$29500(Models$TrackingConfig message, ByteString value) {
        message.setContentUrlBytes(value);
    }

    public static void access$29600(Models$TrackingConfig message, String value) {
        message.setPageUrl(value);
    }

    public static void access$29700(Models$TrackingConfig message) {
        message.clearPageUrl();
    }

    public static void access$29800(Models$TrackingConfig message, ByteString value) {
        message.setPageUrlBytes(value);
    }

    public static void access$29900(Models$TrackingConfig message, int value) {
        message.setPlacementContextValue(value);
    }

    public static void access$30000(Models$TrackingConfig message, PlacementContext value) {
        message.setPlacementContext(value);
    }

    public static void access$30100(Models$TrackingConfig message) {
        message.clearPlacementContext();
    }

    public static final int AUTOPLAY_FIELD_NUMBER = 1;
    private boolean autoplay_;

    /**
     * <code>bool autoplay = 1;</code>
     */
    public boolean getAutoplay() {
        return autoplay_;
    }

    /**
     * <code>bool autoplay = 1;</code>
     */
    private void setAutoplay(boolean value) {

        autoplay_ = value;
    }

    /**
     * <code>bool autoplay = 1;</code>
     */
    private void clearAutoplay() {

        autoplay_ = false;
    }

    public static final int CONTENT_URL_FIELD_NUMBER = 2;
    private String contentUrl_;

    /**
     * <code>string content_url = 2;</code>
     */
    public String getContentUrl() {
        return contentUrl_;
    }

    /**
     * <code>string content_url = 2;</code>
     */
    public com.google.protobuf.ByteString getContentUrlBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(contentUrl_);
    }

    /**
     * <code>string content_url = 2;</code>
     */
    private void setContentUrl(
            String value) {
        value.getClass();

        contentUrl_ = value;
    }

    /**
     * <code>string content_url = 2;</code>
     */
    private void clearContentUrl() {

        contentUrl_ = getDefaultInstance().getContentUrl();
    }

    /**
     * <code>string content_url = 2;</code>
     */
    private void setContentUrlBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        contentUrl_ = value.toStringUtf8();

    }

    public static final int PAGE_URL_FIELD_NUMBER = 3;
    private String pageUrl_;

    /**
     * <code>string page_url = 3;</code>
     */
    public String getPageUrl() {
        return pageUrl_;
    }

    /**
     * <code>string page_url = 3;</code>
     */
    public com.google.protobuf.ByteString getPageUrlBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(pageUrl_);
    }

    /**
     * <code>string page_url = 3;</code>
     */
    private void setPageUrl(
            String value) {
        value.getClass();

        pageUrl_ = value;
    }

    /**
     * <code>string page_url = 3;</code>
     */
    private void clearPageUrl() {

        pageUrl_ = getDefaultInstance().getPageUrl();
    }

    /**
     * <code>string page_url = 3;</code>
     */
    private void setPageUrlBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        pageUrl_ = value.toStringUtf8();

    }

    public static final int PLACEMENT_CONTEXT_FIELD_NUMBER = 4;
    private int placementContext_;

    /**
     * <code>PlacementContext placement_context = 4;</code>
     */
    public int getPlacementContextValue() {
        return placementContext_;
    }

    /**
     * <code>PlacementContext placement_context = 4;</code>
     */
    public PlacementContext getPlacementContext() {
        PlacementContext result = PlacementContext.forNumber(placementContext_);
        return result == null ? PlacementContext.UNRECOGNIZED : result;
    }

    /**
     * <code>PlacementContext placement_context = 4;</code>
     */
    private void setPlacementContextValue(int value) {
        placementContext_ = value;
    }

    /**
     * <code>PlacementContext placement_context = 4;</code>
     */
    private void setPlacementContext(PlacementContext value) {
        placementContext_ = value.getNumber();

    }

    /**
     * <code>PlacementContext placement_context = 4;</code>
     */
    private void clearPlacementContext() {

        placementContext_ = 0;
    }

    public static Models$TrackingConfig parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Models$TrackingConfig parseFrom(
            ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Models$TrackingConfig parseFrom(
            com.google.protobuf.ByteString data)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Models$TrackingConfig parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Models$TrackingConfig parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Models$TrackingConfig parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Models$TrackingConfig parseFrom(InputStream input)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Models$TrackingConfig parseFrom(
            InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Models$TrackingConfig parseDelimitedFrom(InputStream input)
            throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static Models$TrackingConfig parseDelimitedFrom(
            InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Models$TrackingConfig parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Models$TrackingConfig parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static TrackingConfigBuilder newBuilder() {
        return (TrackingConfigBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static TrackingConfigBuilder newBuilder(Models$TrackingConfig prototype) {
        return (TrackingConfigBuilder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static Models$TrackingConfig getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<Models$TrackingConfig> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * Builder for {@link Models$TrackingConfig}.
     */
    public static final class TrackingConfigBuilder extends
            GeneratedMessageLite.Builder<
                    Models$TrackingConfig, Models$TrackingConfig.TrackingConfigBuilder> implements
            MessageLiteOrBuilder {
        public TrackingConfigBuilder() {
            super(DEFAULT_INSTANCE);
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    public final Object dynamicMethod(
            GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new Models$TrackingConfig();
            }
            case NEW_BUILDER: {
                return new TrackingConfigBuilder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "autoplay_",
                        "contentUrl_",
                        "pageUrl_",
                        "placementContext_",
                };
                String info =
                        "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0007\u0002" +
                                "\u0208\u0003\u0208\u0004\f";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<Models$TrackingConfig> parser = PARSER;
                if (parser == null) {
                    synchronized (Models$TrackingConfig.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new GeneratedMessageLite.DefaultInstanceBasedParser<Models$TrackingConfig>(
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

    private static final Models$TrackingConfig DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new Models$TrackingConfig();
        GeneratedMessageLite.registerDefaultInstance(
                Models$TrackingConfig.class, DEFAULT_INSTANCE);
    }

    private static volatile com.google.protobuf.Parser<Models$TrackingConfig>
            PARSER;
}

package com.zalnenor.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class Auth$ClientToken extends GeneratedMessageLite<Auth$ClientToken, Auth$ClientToken.Builder> implements MessageLiteOrBuilder {
    public static final int CLIENT_SECRET_FIELD_NUMBER = 1;
    private static final Auth$ClientToken DEFAULT_INSTANCE;
    private static volatile Parser<Auth$ClientToken> PARSER = null;
    public static final int PUBLISHER_ID_FIELD_NUMBER = 2;
    private String clientSecret_ = "";
    private String publisherId_ = "";

    static {
        Auth$ClientToken token = new Auth$ClientToken();
        DEFAULT_INSTANCE = token;
        GeneratedMessageLite.registerDefaultInstance(Auth$ClientToken.class, token);
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Auth$ClientToken();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001Ȉ\u0002Ȉ", new Object[]{"clientSecret_", "publisherId_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<Auth$ClientToken> parser = PARSER;
                if (parser == null) {
                    synchronized (Auth$ClientToken.class) {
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

    private Auth$ClientToken() {
    }

    public static void access$1200(Auth$ClientToken token, String str) {
        token.setClientSecret(str);
    }

    public static void access$1300(Auth$ClientToken token) {
        token.clearClientSecret();
    }

    public static void access$1400(Auth$ClientToken token, ByteString byteString) {
        token.setClientSecretBytes(byteString);
    }

    public static void access$1500(Auth$ClientToken token, String str) {
        token.setPublisherId(str);
    }

    public static void access$1600(Auth$ClientToken token) {
        token.clearPublisherId();
    }

    public static void access$1700(Auth$ClientToken token, ByteString byteString) {
        token.setPublisherIdBytes(byteString);
    }

    private void clearClientSecret() {
        this.clientSecret_ = getDefaultInstance().getClientSecret();
    }

    private void clearPublisherId() {
        this.publisherId_ = getDefaultInstance().getPublisherId();
    }

    public static Auth$ClientToken getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(Auth$ClientToken token) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(token);
    }

    public static Auth$ClientToken parseDelimitedFrom(InputStream inputStream) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static Auth$ClientToken parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static Auth$ClientToken parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
    }

    public static Auth$ClientToken parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistry);
    }

    public static Auth$ClientToken parseFrom(com.google.protobuf.CodedInputStream input) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Auth$ClientToken parseFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Auth$ClientToken parseFrom(InputStream inputStream) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static Auth$ClientToken parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static Auth$ClientToken parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static Auth$ClientToken parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
    }

    public static Auth$ClientToken parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Auth$ClientToken parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Parser<Auth$ClientToken> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void setClientSecret(String str) {
        str.getClass();
        this.clientSecret_ = str;
    }

    private void setClientSecretBytes(ByteString byteString) {
        byteString.getClass();
        com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(byteString);
        this.clientSecret_ = byteString.toStringUtf8();
    }

    private void setPublisherId(String str) {
        str.getClass();
        this.publisherId_ = str;
    }

    private void setPublisherIdBytes(ByteString byteString) {
        byteString.getClass();
        com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(byteString);
        this.publisherId_ = byteString.toStringUtf8();
    }

    public String getClientSecret() {
        return this.clientSecret_;
    }

    public ByteString getClientSecretBytes() {
        return ByteString.copyFromUtf8(this.clientSecret_);
    }

    public String getPublisherId() {
        return this.publisherId_;
    }

    public ByteString getPublisherIdBytes() {
        return ByteString.copyFromUtf8(this.publisherId_);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<Auth$ClientToken, Builder> implements MessageLiteOrBuilder {
        public Builder() {
            super(Auth$ClientToken.DEFAULT_INSTANCE);
        }
    }
}

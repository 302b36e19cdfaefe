package com.zalnenor.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class Auth$EncryptedRequestEnvelope extends GeneratedMessageLite<Auth$EncryptedRequestEnvelope, Auth$EncryptedRequestEnvelope.Builder> implements MessageLiteOrBuilder {
    private static final Auth$EncryptedRequestEnvelope DEFAULT_INSTANCE;
    public static final int NONCE_FIELD_NUMBER = 1;
    private static volatile Parser<Auth$EncryptedRequestEnvelope> PARSER = null;
    public static final int PAYLOAD_FIELD_NUMBER = 2;
    public static final int TIMESTAMP_FIELD_NUMBER = 3;
    private long timestamp_;
    private ByteString nonce_ = ByteString.EMPTY;
    private ByteString payload_ = ByteString.EMPTY;

    static {
        Auth$EncryptedRequestEnvelope envelope = new Auth$EncryptedRequestEnvelope();
        DEFAULT_INSTANCE = envelope;
        GeneratedMessageLite.registerDefaultInstance(Auth$EncryptedRequestEnvelope.class, envelope);
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Auth$EncryptedRequestEnvelope();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\n\u0002\n\u0003\u0002", new Object[]{"nonce_", "payload_", "timestamp_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<Auth$EncryptedRequestEnvelope> parser = PARSER;
                if (parser == null) {
                    synchronized (Auth$EncryptedRequestEnvelope.class) {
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

    private Auth$EncryptedRequestEnvelope() {
    }

    public static void access$2100(Auth$EncryptedRequestEnvelope envelope) {
        envelope.clearNonce();
    }

    public static void access$2300(Auth$EncryptedRequestEnvelope envelope) {
        envelope.clearPayload();
    }

    public static void access$2500(Auth$EncryptedRequestEnvelope envelope) {
        envelope.clearTimestamp();
    }

    private void clearNonce() {
        this.nonce_ = getDefaultInstance().getNonce();
    }

    private void clearPayload() {
        this.payload_ = getDefaultInstance().getPayload();
    }

    private void clearTimestamp() {
        this.timestamp_ = 0L;
    }

    public static Auth$EncryptedRequestEnvelope getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(Auth$EncryptedRequestEnvelope envelope) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(envelope);
    }

    public static Auth$EncryptedRequestEnvelope parseDelimitedFrom(InputStream inputStream) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static Auth$EncryptedRequestEnvelope parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static Auth$EncryptedRequestEnvelope parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
    }

    public static Auth$EncryptedRequestEnvelope parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistry);
    }

    public static Auth$EncryptedRequestEnvelope parseFrom(com.google.protobuf.CodedInputStream input) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Auth$EncryptedRequestEnvelope parseFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Auth$EncryptedRequestEnvelope parseFrom(InputStream inputStream) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static Auth$EncryptedRequestEnvelope parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static Auth$EncryptedRequestEnvelope parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static Auth$EncryptedRequestEnvelope parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
    }

    public static Auth$EncryptedRequestEnvelope parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Auth$EncryptedRequestEnvelope parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Parser<Auth$EncryptedRequestEnvelope> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void setNonce(ByteString byteString) {
        byteString.getClass();
        this.nonce_ = byteString;
    }

    private void setPayload(ByteString byteString) {
        byteString.getClass();
        this.payload_ = byteString;
    }

    private void setTimestamp(long timestamp) {
        this.timestamp_ = timestamp;
    }

    public ByteString getNonce() {
        return this.nonce_;
    }

    public ByteString getPayload() {
        return this.payload_;
    }

    public long getTimestamp() {
        return this.timestamp_;
    }

    public static final class Builder extends GeneratedMessageLite.Builder<Auth$EncryptedRequestEnvelope, Builder> implements MessageLiteOrBuilder {
        public Builder() {
            super(Auth$EncryptedRequestEnvelope.DEFAULT_INSTANCE);
        }

        public Builder setTimestamp(long timestamp) {
            copyOnWrite();
            ((Auth$EncryptedRequestEnvelope) this.instance).setTimestamp(timestamp);
            return this;
        }

        public Builder setNonce(ByteString byteString) {
            copyOnWrite();
            ((Auth$EncryptedRequestEnvelope) this.instance).setNonce(byteString);
            return this;
        }

        public Builder setPayload(ByteString byteString) {
            copyOnWrite();
            ((Auth$EncryptedRequestEnvelope) this.instance).setPayload(byteString);
            return this;
        }
    }
}

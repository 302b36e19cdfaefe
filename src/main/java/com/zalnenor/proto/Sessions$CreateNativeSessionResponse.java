package com.zalnenor.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class Sessions$CreateNativeSessionResponse extends GeneratedMessageLite implements MessageLiteOrBuilder {
   private static volatile Parser<Sessions$CreateNativeSessionResponse> PARSER = null;
   public static final int SESSION_FIELD_NUMBER = 1;
   private static final Sessions$CreateNativeSessionResponse DEFAULT_INSTANCE;
   private Models$NativeSession session_;

   static {
      Sessions$CreateNativeSessionResponse instance = new Sessions$CreateNativeSessionResponse();
      DEFAULT_INSTANCE = instance;
      GeneratedMessageLite.registerDefaultInstance(Sessions$CreateNativeSessionResponse.class, instance);
   }

   private Sessions$CreateNativeSessionResponse() {
   }

   private void clearSession() {
      this.session_ = null;
   }

   public static Sessions$CreateNativeSessionResponse getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   private void mergeSession(Models$NativeSession value) {
      if (value != null) {
         Models$NativeSession current = this.session_;
         if (current != null && current != Models$NativeSession.getDefaultInstance()) {
            this.session_ = (Models$NativeSession)((Models$NativeSession.NativeSessionBuilder)Models$NativeSession.newBuilder(this.session_).mergeFrom(value)).buildPartial();
         } else {
            this.session_ = value;
         }
      } else {
         throw null;
      }
   }

   public static Sessions$CreateNativeSessionResponse.Builder newBuilder() {
      return (Sessions$CreateNativeSessionResponse.Builder)DEFAULT_INSTANCE.createBuilder();
   }

   public static Sessions$CreateNativeSessionResponse.Builder newBuilder(Sessions$CreateNativeSessionResponse prototype) {
      return (Sessions$CreateNativeSessionResponse.Builder)DEFAULT_INSTANCE.createBuilder(prototype);
   }

   public static Sessions$CreateNativeSessionResponse parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
   }

   public static Sessions$CreateNativeSessionResponse parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
   }

   public static Sessions$CreateNativeSessionResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
   }

   public static Sessions$CreateNativeSessionResponse parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
   }

   public static Sessions$CreateNativeSessionResponse parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
   }

   public static Sessions$CreateNativeSessionResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
   }

   public static Sessions$CreateNativeSessionResponse parseFrom(InputStream input) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
   }

   public static Sessions$CreateNativeSessionResponse parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
   }

   public static Sessions$CreateNativeSessionResponse parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
   }

   public static Sessions$CreateNativeSessionResponse parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
   }

   public static Sessions$CreateNativeSessionResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
   }

   public static Sessions$CreateNativeSessionResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
   }

   public static Parser<Sessions$CreateNativeSessionResponse> parser() {
      return DEFAULT_INSTANCE.getParserForType();
   }

   private void setSession(Models$NativeSession.NativeSessionBuilder builder) {
      this.session_ = (Models$NativeSession)builder.build();
   }

   private void setSession(Models$NativeSession value) {
      if (value != null) {
         this.session_ = value;
      } else {
         throw null;
      }
   }

   @Override
   public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
      switch(method) {
      case NEW_MUTABLE_INSTANCE:
         return new Sessions$CreateNativeSessionResponse();
      case NEW_BUILDER:
         return new Sessions$CreateNativeSessionResponse.Builder();
      case BUILD_MESSAGE_INFO:
         Object[] fields = new Object[]{"session_"};
         String info = "\0\u0001\0\0\u0001\u0001\u0001\0\0\0\u0001\t";
         return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, info, fields);
      case GET_DEFAULT_INSTANCE:
         return DEFAULT_INSTANCE;
      case GET_PARSER:
         Parser parser = PARSER;
         if (parser == null) {
            synchronized(Sessions$CreateNativeSessionResponse.class) {
               parser = PARSER;
               if (parser == null) {
                  parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                  PARSER = parser;
               }
            }
         }

         return parser;
      case GET_MEMOIZED_IS_INITIALIZED:
         return (byte)1;
      case SET_MEMOIZED_IS_INITIALIZED:
         return null;
      default:
         throw new UnsupportedOperationException();
      }
   }

   public Models$NativeSession getSession() {
      Models$NativeSession session = this.session_;
      if (session == null) {
         session = Models$NativeSession.getDefaultInstance();
      }

      return session;
   }

   public boolean hasSession() {
      boolean present;
      if (this.session_ != null) {
         present = true;
      } else {
         present = false;
      }

      return present;
   }

   public static final class Builder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
      public Builder() {
         super(Sessions$CreateNativeSessionResponse.DEFAULT_INSTANCE);
      }
   }
}

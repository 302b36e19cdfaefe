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

public final class Events$CreateNativeEventRequest extends GeneratedMessageLite<Events$CreateNativeEventRequest, Events$CreateNativeEventRequest.CreateNativeEventRequestBuilder> implements MessageLiteOrBuilder {
  private static final Events$CreateNativeEventRequest DEFAULT_INSTANCE;
  public static final int EVENT_FIELD_NUMBER = 1;
  private static volatile Parser<Events$CreateNativeEventRequest> PARSER;
  private Models$NativeEvent event_;

  static {
    Events$CreateNativeEventRequest createNativeEventRequest = new Events$CreateNativeEventRequest();
    DEFAULT_INSTANCE = createNativeEventRequest;
    GeneratedMessageLite.registerDefaultInstance(Events$CreateNativeEventRequest.class, createNativeEventRequest);
  }

  private Events$CreateNativeEventRequest() {
  }

  private void clearEvent() {
    this.event_ = null;
  }

  public static Events$CreateNativeEventRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private void mergeEvent(Models$NativeEvent nativeEvent) {
    nativeEvent.getClass();
    Models$NativeEvent currentEvent = this.event_;
    if (currentEvent != null) {
      if (currentEvent != Models$NativeEvent.getDefaultInstance()) {
        nativeEvent = (Models$NativeEvent)((Models$NativeEvent.NativeEventBuilder)Models$NativeEvent.newBuilder(this.event_).mergeFrom(nativeEvent)).buildPartial();
      }
    }
    this.event_ = nativeEvent;
  }

  public static CreateNativeEventRequestBuilder newBuilder() {
    return (CreateNativeEventRequestBuilder)DEFAULT_INSTANCE.createBuilder();
  }

  public static CreateNativeEventRequestBuilder newBuilder(Events$CreateNativeEventRequest createNativeEventRequest) {
    return (CreateNativeEventRequestBuilder)DEFAULT_INSTANCE.createBuilder(createNativeEventRequest);
  }

  public static Events$CreateNativeEventRequest parseDelimitedFrom(InputStream inputStream) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
  }

  public static Events$CreateNativeEventRequest parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
  }

  public static Events$CreateNativeEventRequest parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
  }

  public static Events$CreateNativeEventRequest parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistry);
  }

  public static Events$CreateNativeEventRequest parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }

  public static Events$CreateNativeEventRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Events$CreateNativeEventRequest parseFrom(InputStream inputStream) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
  }

  public static Events$CreateNativeEventRequest parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
  }

  public static Events$CreateNativeEventRequest parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
  }

  public static Events$CreateNativeEventRequest parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
  }

  public static Events$CreateNativeEventRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }

  public static Events$CreateNativeEventRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }

  public static Parser<Events$CreateNativeEventRequest> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  private void setEvent(Models$NativeEvent.NativeEventBuilder nativeEventBuilder) {
    this.event_ = (Models$NativeEvent)nativeEventBuilder.build();
  }

  private void setEvent(Models$NativeEvent nativeEvent) {
    nativeEvent.getClass();
    this.event_ = nativeEvent;
  }

  public Models$NativeEvent getEvent() {
    Models$NativeEvent nativeEvent = this.event_;
    if (nativeEvent == null) {
      nativeEvent = Models$NativeEvent.getDefaultInstance();
    }
    return nativeEvent;
  }

  public boolean hasEvent() {
    boolean present = this.event_ != null;
    return present;
  }

  @Override
  public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
    switch (methodToInvoke) {
      default: {
        throw new UnsupportedOperationException();
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
      }
      case GET_PARSER: {
        Parser<Events$CreateNativeEventRequest> parser = PARSER;
        if (parser == null) {
          arg0 = Events$CreateNativeEventRequest.class;
          synchronized (arg0) {
            Parser<Events$CreateNativeEventRequest> currentParser;
            parser = currentParser = PARSER;
            if (currentParser == null) {
              PARSER = parser = new GeneratedMessageLite.DefaultInstanceBasedParser<Events$CreateNativeEventRequest>(DEFAULT_INSTANCE);
            }
          }
        }
        return parser;
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case BUILD_MESSAGE_INFO: {
        Object[] fieldNames = new Object[]{"event_"};
        return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t", fieldNames);
      }
      case NEW_BUILDER: {
        return new CreateNativeEventRequestBuilder();
      }
      case NEW_MUTABLE_INSTANCE: 
    }
    return new Events$CreateNativeEventRequest();
  }

  public static final class CreateNativeEventRequestBuilder
  extends GeneratedMessageLite.Builder<Events$CreateNativeEventRequest, CreateNativeEventRequestBuilder>
  implements MessageLiteOrBuilder {
    public CreateNativeEventRequestBuilder() {
      super(DEFAULT_INSTANCE);
    }

    public CreateNativeEventRequestBuilder setEvent(Models$NativeEvent nativeEvent) {
      this.copyOnWrite();
      ((Events$CreateNativeEventRequest)this.instance).setEvent(nativeEvent);
      return this;
    }
  }

}

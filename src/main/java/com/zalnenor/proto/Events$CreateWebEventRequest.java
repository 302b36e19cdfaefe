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

public final class Events$CreateWebEventRequest extends GeneratedMessageLite<Events$CreateWebEventRequest, Events$CreateWebEventRequest.CreateWebEventRequestBuilder> implements MessageLiteOrBuilder {
  private static final Events$CreateWebEventRequest DEFAULT_INSTANCE;
  public static final int EVENT_FIELD_NUMBER = 1;
  private static volatile Parser<Events$CreateWebEventRequest> PARSER;
  private Models$WebEvent event_;

  static {
    Events$CreateWebEventRequest createWebEventRequest = new Events$CreateWebEventRequest();
    DEFAULT_INSTANCE = createWebEventRequest;
    GeneratedMessageLite.registerDefaultInstance(Events$CreateWebEventRequest.class, createWebEventRequest);
  }

  private Events$CreateWebEventRequest() {
  }

  private void clearEvent() {
    this.event_ = null;
  }

  public static Events$CreateWebEventRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private void mergeEvent(Models$WebEvent webEvent) {
    webEvent.getClass();
    Models$WebEvent currentEvent = this.event_;
    if (currentEvent != null) {
      if (currentEvent != Models$WebEvent.getDefaultInstance()) {
        webEvent = (Models$WebEvent)((Models$WebEvent.WebEventBuilder)Models$WebEvent.newBuilder(this.event_).mergeFrom(webEvent)).buildPartial();
      }
    }
    this.event_ = webEvent;
  }

  public static CreateWebEventRequestBuilder newBuilder() {
    return (CreateWebEventRequestBuilder)DEFAULT_INSTANCE.createBuilder();
  }

  public static CreateWebEventRequestBuilder newBuilder(Events$CreateWebEventRequest createWebEventRequest) {
    return (CreateWebEventRequestBuilder)DEFAULT_INSTANCE.createBuilder(createWebEventRequest);
  }

  public static Events$CreateWebEventRequest parseDelimitedFrom(InputStream inputStream) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
  }

  public static Events$CreateWebEventRequest parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
  }

  public static Events$CreateWebEventRequest parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
  }

  public static Events$CreateWebEventRequest parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistry);
  }

  public static Events$CreateWebEventRequest parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }

  public static Events$CreateWebEventRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Events$CreateWebEventRequest parseFrom(InputStream inputStream) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
  }

  public static Events$CreateWebEventRequest parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
  }

  public static Events$CreateWebEventRequest parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
  }

  public static Events$CreateWebEventRequest parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
  }

  public static Events$CreateWebEventRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }

  public static Events$CreateWebEventRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }

  public static Parser<Events$CreateWebEventRequest> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  private void setEvent(Models$WebEvent.WebEventBuilder webEventBuilder) {
    this.event_ = (Models$WebEvent)webEventBuilder.build();
  }

  private void setEvent(Models$WebEvent webEvent) {
    webEvent.getClass();
    this.event_ = webEvent;
  }

  public Models$WebEvent getEvent() {
    Models$WebEvent webEvent = this.event_;
    if (webEvent == null) {
      webEvent = Models$WebEvent.getDefaultInstance();
    }
    return webEvent;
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
        Parser<Events$CreateWebEventRequest> parser = PARSER;
        if (parser == null) {
          arg0 = Events$CreateWebEventRequest.class;
          synchronized (arg0) {
            Parser<Events$CreateWebEventRequest> currentParser;
            parser = currentParser = PARSER;
            if (currentParser == null) {
              PARSER = parser = new GeneratedMessageLite.DefaultInstanceBasedParser<Events$CreateWebEventRequest>(DEFAULT_INSTANCE);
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
        return new CreateWebEventRequestBuilder();
      }
      case NEW_MUTABLE_INSTANCE: 
    }
    return new Events$CreateWebEventRequest();
  }

  public static final class CreateWebEventRequestBuilder
  extends GeneratedMessageLite.Builder<Events$CreateWebEventRequest, CreateWebEventRequestBuilder>
  implements MessageLiteOrBuilder {
    public CreateWebEventRequestBuilder() {
      super(DEFAULT_INSTANCE);
    }
  }

}

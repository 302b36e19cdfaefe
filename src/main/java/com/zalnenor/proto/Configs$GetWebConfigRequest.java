package com.zalnenor.proto;

import com.google.protobuf.AbstractMessageLite;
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

public final class Configs$GetWebConfigRequest extends
    GeneratedMessageLite<
        Configs$GetWebConfigRequest, Configs$GetWebConfigRequest.GetWebConfigRequestBuilder>
    implements
    MessageLiteOrBuilder {
  private Configs$GetWebConfigRequest() {
    appBundleId_ = "";
    appName_ = "";
    pageUrl_ = "";
    placementIds_ = emptyProtobufList();
    publisherId_ = "";
    sdkVersion_ = "";
  }

  // Static entry points to the private mutators below.
  public static void access$100(Configs$GetWebConfigRequest request, String value) {
    request.setAppBundleId(value);
  }

  public static void access$200(Configs$GetWebConfigRequest request) {
    request.clearAppBundleId();
  }

  public static void access$300(Configs$GetWebConfigRequest request, ByteString value) {
    request.setAppBundleIdBytes(value);
  }

  public static void access$400(Configs$GetWebConfigRequest request, boolean value) {
    request.setAppHybrid(value);
  }

  public static void access$500(Configs$GetWebConfigRequest request) {
    request.clearAppHybrid();
  }

  public static void access$600(Configs$GetWebConfigRequest request, String value) {
    request.setAppName(value);
  }

  public static void access$700(Configs$GetWebConfigRequest request) {
    request.clearAppName();
  }

  public static void access$800(Configs$GetWebConfigRequest request, ByteString value) {
    request.setAppNameBytes(value);
  }

  public static void access$900(Configs$GetWebConfigRequest request, int value) {
    request.setDevicePlatformValue(value);
  }

  public static void access$1000(Configs$GetWebConfigRequest request, DevicePlatform value) {
    request.setDevicePlatform(value);
  }

  public static void access$1100(Configs$GetWebConfigRequest request) {
    request.clearDevicePlatform();
  }

  public static void access$1200(Configs$GetWebConfigRequest request, String value) {
    request.setPageUrl(value);
  }

  public static void access$1300(Configs$GetWebConfigRequest request) {
    request.clearPageUrl();
  }

  public static void access$1400(Configs$GetWebConfigRequest request, ByteString value) {
    request.setPageUrlBytes(value);
  }

  public static void access$1500(Configs$GetWebConfigRequest request, int index, String value) {
    request.setPlacementIds(index, value);
  }

  public static void access$1600(Configs$GetWebConfigRequest request, String value) {
    request.addPlacementIds(value);
  }

  public static void access$1700(Configs$GetWebConfigRequest request, Iterable values) {
    request.addAllPlacementIds(values);
  }

  public static void access$1800(Configs$GetWebConfigRequest request) {
    request.clearPlacementIds();
  }

  public static void access$1900(Configs$GetWebConfigRequest request, ByteString value) {
    request.addPlacementIdsBytes(value);
  }

  public static void access$2000(Configs$GetWebConfigRequest request, String value) {
    request.setPublisherId(value);
  }

  public static void access$2100(Configs$GetWebConfigRequest request) {
    request.clearPublisherId();
  }

  public static void access$2200(Configs$GetWebConfigRequest request, ByteString value) {
    request.setPublisherIdBytes(value);
  }

  public static void access$2300(Configs$GetWebConfigRequest request, String value) {
    request.setSdkVersion(value);
  }

  public static void access$2400(Configs$GetWebConfigRequest request) {
    request.clearSdkVersion();
  }

  public static void access$2500(Configs$GetWebConfigRequest request, ByteString value) {
    request.setSdkVersionBytes(value);
  }

  public static final int APP_BUNDLE_ID_FIELD_NUMBER = 1;
  private String appBundleId_;
  /**
   * <code>string app_bundle_id = 1;</code>
   * @return The appBundleId.
   */
  public String getAppBundleId() {
    return appBundleId_;
  }
  /**
   * <code>string app_bundle_id = 1;</code>
   * @return The bytes for appBundleId.
   */
  public ByteString
      getAppBundleIdBytes() {
    return ByteString.copyFromUtf8(appBundleId_);
  }
  /**
   * <code>string app_bundle_id = 1;</code>
   * @param value The appBundleId to set.
   */
  private void setAppBundleId(
      String value) {
    value.getClass();

    appBundleId_ = value;
  }
  /**
   * <code>string app_bundle_id = 1;</code>
   */
  private void clearAppBundleId() {

    appBundleId_ = getDefaultInstance().getAppBundleId();
  }
  /**
   * <code>string app_bundle_id = 1;</code>
   * @param value The bytes for appBundleId to set.
   */
  private void setAppBundleIdBytes(
      ByteString value) {
    value.getClass();
    AbstractMessageLite.checkByteStringIsUtf8(value);
    appBundleId_ = value.toStringUtf8();
  }

  public static final int APP_HYBRID_FIELD_NUMBER = 2;
  private boolean appHybrid_;
  /**
   * <code>bool app_hybrid = 2;</code>
   * @return The appHybrid.
   */
  public boolean getAppHybrid() {
    return appHybrid_;
  }
  /**
   * <code>bool app_hybrid = 2;</code>
   * @param value The appHybrid to set.
   */
  private void setAppHybrid(boolean value) {

    appHybrid_ = value;
  }
  /**
   * <code>bool app_hybrid = 2;</code>
   */
  private void clearAppHybrid() {

    appHybrid_ = false;
  }

  public static final int APP_NAME_FIELD_NUMBER = 3;
  private String appName_;
  /**
   * <code>string app_name = 3;</code>
   * @return The appName.
   */
  public String getAppName() {
    return appName_;
  }
  /**
   * <code>string app_name = 3;</code>
   * @return The bytes for appName.
   */
  public ByteString
      getAppNameBytes() {
    return ByteString.copyFromUtf8(appName_);
  }
  /**
   * <code>string app_name = 3;</code>
   * @param value The appName to set.
   */
  private void setAppName(
      String value) {
    value.getClass();

    appName_ = value;
  }
  /**
   * <code>string app_name = 3;</code>
   */
  private void clearAppName() {

    appName_ = getDefaultInstance().getAppName();
  }
  /**
   * <code>string app_name = 3;</code>
   * @param value The bytes for appName to set.
   */
  private void setAppNameBytes(
      ByteString value) {
    value.getClass();
    AbstractMessageLite.checkByteStringIsUtf8(value);
    appName_ = value.toStringUtf8();
  }

  public static final int DEVICE_PLATFORM_FIELD_NUMBER = 4;
  private int devicePlatform_;
  /**
   * <code>DevicePlatform device_platform = 4;</code>
   * @return The enum numeric value on the wire for devicePlatform.
   */
  public int getDevicePlatformValue() {
    return devicePlatform_;
  }
  /**
   * <code>DevicePlatform device_platform = 4;</code>
   * @param value The enum numeric value on the wire for devicePlatform to set.
   */
  private void setDevicePlatformValue(int value) {
    devicePlatform_ = value;
  }
  /**
   * <code>DevicePlatform device_platform = 4;</code>
   * @return The devicePlatform.
   */
  public DevicePlatform getDevicePlatform() {
    DevicePlatform result = DevicePlatform.forNumber(devicePlatform_);
    return result == null ? DevicePlatform.UNRECOGNIZED : result;
  }
  /**
   * <code>DevicePlatform device_platform = 4;</code>
   * @param value The devicePlatform to set.
   */
  private void setDevicePlatform(DevicePlatform value) {
    value.getClass();
    devicePlatform_ = value.getNumber();

  }
  /**
   * <code>DevicePlatform device_platform = 4;</code>
   */
  private void clearDevicePlatform() {

    devicePlatform_ = 0;
  }

  public static final int PAGE_URL_FIELD_NUMBER = 5;
  private String pageUrl_;
  /**
   * <code>string page_url = 5;</code>
   * @return The pageUrl.
   */
  public String getPageUrl() {
    return pageUrl_;
  }
  /**
   * <code>string page_url = 5;</code>
   * @return The bytes for pageUrl.
   */
  public ByteString
      getPageUrlBytes() {
    return ByteString.copyFromUtf8(pageUrl_);
  }
  /**
   * <code>string page_url = 5;</code>
   * @param value The pageUrl to set.
   */
  private void setPageUrl(
      String value) {
    value.getClass();

    pageUrl_ = value;
  }
  /**
   * <code>string page_url = 5;</code>
   */
  private void clearPageUrl() {

    pageUrl_ = getDefaultInstance().getPageUrl();
  }
  /**
   * <code>string page_url = 5;</code>
   * @param value The bytes for pageUrl to set.
   */
  private void setPageUrlBytes(
      ByteString value) {
    value.getClass();
    AbstractMessageLite.checkByteStringIsUtf8(value);
    pageUrl_ = value.toStringUtf8();
  }

  public static final int PLACEMENT_IDS_FIELD_NUMBER = 6;
  private Internal.ProtobufList<String> placementIds_;
  /**
   * <code>repeated string placement_ids = 6;</code>
   * @return A list containing the placementIds.
   */
  public java.util.List<String>
      getPlacementIdsList() {
    return placementIds_;
  }
  /**
   * <code>repeated string placement_ids = 6;</code>
   * @return The count of placementIds.
   */
  public int getPlacementIdsCount() {
    return placementIds_.size();
  }
  /**
   * <code>repeated string placement_ids = 6;</code>
   * @param index The index of the element to return.
   * @return The placementIds at the given index.
   */
  public String getPlacementIds(int index) {
    return placementIds_.get(index);
  }
  /**
   * <code>repeated string placement_ids = 6;</code>
   * @param index The index of the element to return.
   * @return The bytes of the placementIds at the given index.
   */
  public ByteString
      getPlacementIdsBytes(int index) {
    return ByteString.copyFromUtf8(
        placementIds_.get(index));
  }
  private void ensurePlacementIdsIsMutable() {
    Internal.ProtobufList<String> tmp = placementIds_;
    if (!tmp.isModifiable()) {
      placementIds_ = GeneratedMessageLite.mutableCopy(tmp);
    }
  }
  /**
   * <code>repeated string placement_ids = 6;</code>
   * @param index The index to set the value at.
   * @param value The placementIds to set.
   */
  private void setPlacementIds(
      int index,
      String value) {
    value.getClass();
    ensurePlacementIdsIsMutable();
    placementIds_.set(index, value);
  }
  /**
   * <code>repeated string placement_ids = 6;</code>
   * @param value The placementIds to add.
   */
  private void addPlacementIds(
      String value) {
    value.getClass();
    ensurePlacementIdsIsMutable();
    placementIds_.add(value);
  }
  /**
   * <code>repeated string placement_ids = 6;</code>
   * @param values The placementIds to add.
   */
  private void addAllPlacementIds(
      Iterable<String> values) {
    ensurePlacementIdsIsMutable();
    AbstractMessageLite.addAll(
        values, placementIds_);
  }
  /**
   * <code>repeated string placement_ids = 6;</code>
   */
  private void clearPlacementIds() {
    placementIds_ = emptyProtobufList();
  }
  /**
   * <code>repeated string placement_ids = 6;</code>
   * @param value The bytes of the placementIds to add.
   */
  private void addPlacementIdsBytes(
      ByteString value) {
    value.getClass();
    AbstractMessageLite.checkByteStringIsUtf8(value);
    ensurePlacementIdsIsMutable();
    placementIds_.add(value.toStringUtf8());
  }

  public static final int PUBLISHER_ID_FIELD_NUMBER = 7;
  private String publisherId_;
  /**
   * <code>string publisher_id = 7;</code>
   * @return The publisherId.
   */
  public String getPublisherId() {
    return publisherId_;
  }
  /**
   * <code>string publisher_id = 7;</code>
   * @return The bytes for publisherId.
   */
  public ByteString
      getPublisherIdBytes() {
    return ByteString.copyFromUtf8(publisherId_);
  }
  /**
   * <code>string publisher_id = 7;</code>
   * @param value The publisherId to set.
   */
  private void setPublisherId(
      String value) {
    value.getClass();

    publisherId_ = value;
  }
  /**
   * <code>string publisher_id = 7;</code>
   */
  private void clearPublisherId() {

    publisherId_ = getDefaultInstance().getPublisherId();
  }
  /**
   * <code>string publisher_id = 7;</code>
   * @param value The bytes for publisherId to set.
   */
  private void setPublisherIdBytes(
      ByteString value) {
    value.getClass();
    AbstractMessageLite.checkByteStringIsUtf8(value);
    publisherId_ = value.toStringUtf8();
  }

  public static final int SDK_VERSION_FIELD_NUMBER = 8;
  private String sdkVersion_;
  /**
   * <code>string sdk_version = 8;</code>
   * @return The sdkVersion.
   */
  public String getSdkVersion() {
    return sdkVersion_;
  }
  /**
   * <code>string sdk_version = 8;</code>
   * @return The bytes for sdkVersion.
   */
  public ByteString
      getSdkVersionBytes() {
    return ByteString.copyFromUtf8(sdkVersion_);
  }
  /**
   * <code>string sdk_version = 8;</code>
   * @param value The sdkVersion to set.
   */
  private void setSdkVersion(
      String value) {
    value.getClass();

    sdkVersion_ = value;
  }
  /**
   * <code>string sdk_version = 8;</code>
   */
  private void clearSdkVersion() {

    sdkVersion_ = getDefaultInstance().getSdkVersion();
  }
  /**
   * <code>string sdk_version = 8;</code>
   * @param value The bytes for sdkVersion to set.
   */
  private void setSdkVersionBytes(
      ByteString value) {
    value.getClass();
    AbstractMessageLite.checkByteStringIsUtf8(value);
    sdkVersion_ = value.toStringUtf8();
  }

  public static Configs$GetWebConfigRequest parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static Configs$GetWebConfigRequest parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static Configs$GetWebConfigRequest parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static Configs$GetWebConfigRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static Configs$GetWebConfigRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static Configs$GetWebConfigRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static Configs$GetWebConfigRequest parseFrom(InputStream input)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static Configs$GetWebConfigRequest parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static Configs$GetWebConfigRequest parseDelimitedFrom(InputStream input)
      throws InvalidProtocolBufferException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static Configs$GetWebConfigRequest parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return parseDelimitedFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static Configs$GetWebConfigRequest parseFrom(
      CodedInputStream input)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static Configs$GetWebConfigRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Configs$GetWebConfigRequest.GetWebConfigRequestBuilder newBuilder() {
    return (Configs$GetWebConfigRequest.GetWebConfigRequestBuilder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Configs$GetWebConfigRequest.GetWebConfigRequestBuilder newBuilder(Configs$GetWebConfigRequest prototype) {
    return (Configs$GetWebConfigRequest.GetWebConfigRequestBuilder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static final class GetWebConfigRequestBuilder extends
      GeneratedMessageLite.Builder<
        Configs$GetWebConfigRequest, Configs$GetWebConfigRequest.GetWebConfigRequestBuilder> implements
      MessageLiteOrBuilder {
    // Construct using Configs$GetWebConfigRequest.newBuilder()
    public GetWebConfigRequestBuilder() {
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
        return new Configs$GetWebConfigRequest();
      }
      case NEW_BUILDER: {
        return new Configs$GetWebConfigRequest.GetWebConfigRequestBuilder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "appBundleId_",
            "appHybrid_",
            "appName_",
            "devicePlatform_",
            "pageUrl_",
            "placementIds_",
            "publisherId_",
            "sdkVersion_",
          };
          String info =
              "\u0000\b\u0000\u0000\u0001\b\b\u0000\u0001\u0000\u0001\u0208\u0002\u0007\u0003\u0208" +
              "\u0004\f\u0005\u0208\u0006\u021a\u0007\u0208\b\u0208";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<Configs$GetWebConfigRequest> parser = PARSER;
        if (parser == null) {
          synchronized (Configs$GetWebConfigRequest.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new GeneratedMessageLite.DefaultInstanceBasedParser<Configs$GetWebConfigRequest>(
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


  private static final Configs$GetWebConfigRequest DEFAULT_INSTANCE;
  static {
    Configs$GetWebConfigRequest defaultInstance = new Configs$GetWebConfigRequest();
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(
      Configs$GetWebConfigRequest.class, defaultInstance);
  }

  public static Configs$GetWebConfigRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile Parser<Configs$GetWebConfigRequest> PARSER;

  public static Parser<Configs$GetWebConfigRequest> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}

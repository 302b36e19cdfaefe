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
import java.util.Iterator;
import java.util.List;

public final class Sessions$CreateNativeSessionRequest extends GeneratedMessageLite implements MessageLiteOrBuilder {
   public static final int APP_BUNDLE_ID_FIELD_NUMBER = 1;
   public static final int APP_NAME_FIELD_NUMBER = 2;
   public static final int APP_VERSION_CODE_FIELD_NUMBER = 28;
   public static final int APP_VERSION_FIELD_NUMBER = 27;
   public static final int CUSTOM_USER_AGE_FIELD_NUMBER = 15;
   public static final int CUSTOM_USER_GENDER_FIELD_NUMBER = 16;
   public static final int CUSTOM_USER_ID_FIELD_NUMBER = 17;
   public static final int DEVICE_ANDROID_ID_FIELD_NUMBER = 18;
   public static final int DEVICE_APPLE_IDFA_FIELD_NUMBER = 3;
   public static final int DEVICE_FORMAT_FIELD_NUMBER = 4;
   public static final int DEVICE_GOOGLE_ADID_FIELD_NUMBER = 5;
   public static final int DEVICE_IOS_ID_FIELD_NUMBER = 32;
   public static final int DEVICE_LANGUAGES_FIELD_NUMBER = 6;
   public static final int DEVICE_LIMIT_AD_TRACKING_FIELD_NUMBER = 38;
   public static final int DEVICE_MODEL_ID_FIELD_NUMBER = 23;
   public static final int DEVICE_MODEL_NAME_FIELD_NUMBER = 24;
   public static final int DEVICE_OS_VERSION_FIELD_NUMBER = 7;
   public static final int DEVICE_PLATFORM_FIELD_NUMBER = 8;
   public static final int DEVICE_SCREEN_HEIGHT_FIELD_NUMBER = 34;
   public static final int DEVICE_SCREEN_WIDTH_FIELD_NUMBER = 35;
   public static final int INSTALL_UUID_FIELD_NUMBER = 9;
   public static final int MEDIA_MIMES_FIELD_NUMBER = 37;
   private static volatile Parser<Sessions$CreateNativeSessionRequest> PARSER = null;
   public static final int PREVIOUS_SESSION_ID_FIELD_NUMBER = 12;
   public static final int PUBLISHER_ID_FIELD_NUMBER = 13;
   public static final int SDK_VERSION_FIELD_NUMBER = 14;
   public static final int SIM_CARRIER_HNI_FIELD_NUMBER = 20;
   public static final int SIM_CARRIER_NAME_FIELD_NUMBER = 21;
   public static final int SIM_IMEI_FIELD_NUMBER = 22;
   public static final int SIM_PHONE_NUMBER_FIELD_NUMBER = 29;
   public static final int USER_AGENT_NATIVE_FIELD_NUMBER = 30;
   public static final int USER_AGENT_WEBVIEW_FIELD_NUMBER = 31;
   public static final int USER_FACEBOOK_ID_FIELD_NUMBER = 19;
   public static final int USER_GOOGLE_EMAIL_FIELD_NUMBER = 33;
   public static final int VAST_EXTENSIONS_FIELD_NUMBER = 39;
   public static final int VAST_VERSION_MAX_FIELD_NUMBER = 40;
   public static final int VAST_VERSION_MIN_FIELD_NUMBER = 41;
   public static final int VERIFICATION_SERVICES_FIELD_NUMBER = 36;
   public static final int WLAN_BSSID_FIELD_NUMBER = 25;
   public static final int WLAN_SSID_FIELD_NUMBER = 26;
   private static final Internal.ListAdapter.Converter<Integer, VerificationService> verificationServices_converter_ = new Internal.ListAdapter.Converter<Integer, VerificationService>() {
      @Override
      public VerificationService convert(Integer number) {
         VerificationService service = VerificationService.forNumber(number);
         if (service == null) {
            service = VerificationService.UNRECOGNIZED;
         }

         return service;
      }
   };
   private static final Sessions$CreateNativeSessionRequest DEFAULT_INSTANCE;
   private String appBundleId_ = "";
   private String appName_ = "";
   private String appVersionCode_ = "";
   private String appVersion_ = "";
   private int customUserAge_;
   private int customUserGender_;
   private String customUserId_ = "";
   private String deviceAndroidId_ = "";
   private String deviceAppleIdfa_ = "";
   private int deviceFormat_;
   private String deviceGoogleAdid_ = "";
   private String deviceIosId_ = "";
   private Internal.ProtobufList<String> deviceLanguages_;
   private boolean deviceLimitAdTracking_;
   private String deviceModelId_ = "";
   private String deviceModelName_ = "";
   private String deviceOsVersion_ = "";
   private int devicePlatform_;
   private int deviceScreenHeight_;
   private int deviceScreenWidth_;
   private String installUuid_ = "";
   private Internal.ProtobufList<String> mediaMimes_;
   private String previousSessionId_ = "";
   private String publisherId_ = "";
   private String sdkVersion_ = "";
   private String simCarrierHni_ = "";
   private String simCarrierName_ = "";
   private String simImei_ = "";
   private String simPhoneNumber_ = "";
   private String userAgentNative_ = "";
   private String userAgentWebview_ = "";
   private String userFacebookId_ = "";
   private String userGoogleEmail_ = "";
   private Internal.ProtobufList<String> vastExtensions_;
   private String vastVersionMax_ = "";
   private String vastVersionMin_ = "";
   private int verificationServicesMemoizedSerializedSize;
   private Internal.IntList verificationServices_;
   private String wlanBssid_ = "";
   private String wlanSsid_ = "";

   static {
      Sessions$CreateNativeSessionRequest instance = new Sessions$CreateNativeSessionRequest();
      DEFAULT_INSTANCE = instance;
      GeneratedMessageLite.registerDefaultInstance(Sessions$CreateNativeSessionRequest.class, instance);
   }

   private Sessions$CreateNativeSessionRequest() {
      this.deviceLanguages_ = GeneratedMessageLite.emptyProtobufList();
      this.mediaMimes_ = GeneratedMessageLite.emptyProtobufList();
      this.vastExtensions_ = GeneratedMessageLite.emptyProtobufList();
      this.verificationServices_ = GeneratedMessageLite.emptyIntList();
   }

   private void addAllDeviceLanguages(Iterable<String> values) {
      this.ensureDeviceLanguagesIsMutable();
      AbstractMessageLite.addAll(values, this.deviceLanguages_);
   }

   private void addAllMediaMimes(Iterable<String> values) {
      this.ensureMediaMimesIsMutable();
      AbstractMessageLite.addAll(values, this.mediaMimes_);
   }

   private void addAllVastExtensions(Iterable<String> values) {
      this.ensureVastExtensionsIsMutable();
      AbstractMessageLite.addAll(values, this.vastExtensions_);
   }

   private void addAllVerificationServices(Iterable<? extends VerificationService> values) {
      this.ensureVerificationServicesIsMutable();
      Iterator iterator = values.iterator();

      while(iterator.hasNext()) {
         this.verificationServices_.addInt(((VerificationService)iterator.next()).getNumber());
      }

   }

   private void addAllVerificationServicesValue(Iterable<Integer> values) {
      this.ensureVerificationServicesIsMutable();
      Iterator iterator;
      for(iterator = values.iterator(); iterator.hasNext(); this.verificationServices_.addInt((Integer)iterator.next())) {
      }

   }

   private void addDeviceLanguages(String value) {
      if (value != null) {
         this.ensureDeviceLanguagesIsMutable();
         this.deviceLanguages_.add(value);
      } else {
         throw null;
      }
   }

   private void addDeviceLanguagesBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.ensureDeviceLanguagesIsMutable();
         this.deviceLanguages_.add(bytes.toStringUtf8());
      } else {
         throw null;
      }
   }

   private void addMediaMimes(String value) {
      if (value != null) {
         this.ensureMediaMimesIsMutable();
         this.mediaMimes_.add(value);
      } else {
         throw null;
      }
   }

   private void addMediaMimesBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.ensureMediaMimesIsMutable();
         this.mediaMimes_.add(bytes.toStringUtf8());
      } else {
         throw null;
      }
   }

   private void addVastExtensions(String value) {
      if (value != null) {
         this.ensureVastExtensionsIsMutable();
         this.vastExtensions_.add(value);
      } else {
         throw null;
      }
   }

   private void addVastExtensionsBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.ensureVastExtensionsIsMutable();
         this.vastExtensions_.add(bytes.toStringUtf8());
      } else {
         throw null;
      }
   }

   private void addVerificationServices(VerificationService value) {
      if (value != null) {
         this.ensureVerificationServicesIsMutable();
         this.verificationServices_.addInt(value.getNumber());
      } else {
         throw null;
      }
   }

   private void addVerificationServicesValue(int value) {
      this.ensureVerificationServicesIsMutable();
      this.verificationServices_.addInt(value);
   }

   private void clearAppBundleId() {
      this.appBundleId_ = getDefaultInstance().getAppBundleId();
   }

   private void clearAppName() {
      this.appName_ = getDefaultInstance().getAppName();
   }

   private void clearAppVersion() {
      this.appVersion_ = getDefaultInstance().getAppVersion();
   }

   private void clearAppVersionCode() {
      this.appVersionCode_ = getDefaultInstance().getAppVersionCode();
   }

   private void clearCustomUserAge() {
      this.customUserAge_ = 0;
   }

   private void clearCustomUserGender() {
      this.customUserGender_ = 0;
   }

   private void clearCustomUserId() {
      this.customUserId_ = getDefaultInstance().getCustomUserId();
   }

   private void clearDeviceAndroidId() {
      this.deviceAndroidId_ = getDefaultInstance().getDeviceAndroidId();
   }

   private void clearDeviceAppleIdfa() {
      this.deviceAppleIdfa_ = getDefaultInstance().getDeviceAppleIdfa();
   }

   private void clearDeviceFormat() {
      this.deviceFormat_ = 0;
   }

   private void clearDeviceGoogleAdid() {
      this.deviceGoogleAdid_ = getDefaultInstance().getDeviceGoogleAdid();
   }

   private void clearDeviceIosId() {
      this.deviceIosId_ = getDefaultInstance().getDeviceIosId();
   }

   private void clearDeviceLanguages() {
      this.deviceLanguages_ = GeneratedMessageLite.emptyProtobufList();
   }

   private void clearDeviceLimitAdTracking() {
      this.deviceLimitAdTracking_ = false;
   }

   private void clearDeviceModelId() {
      this.deviceModelId_ = getDefaultInstance().getDeviceModelId();
   }

   private void clearDeviceModelName() {
      this.deviceModelName_ = getDefaultInstance().getDeviceModelName();
   }

   private void clearDeviceOsVersion() {
      this.deviceOsVersion_ = getDefaultInstance().getDeviceOsVersion();
   }

   private void clearDevicePlatform() {
      this.devicePlatform_ = 0;
   }

   private void clearDeviceScreenHeight() {
      this.deviceScreenHeight_ = 0;
   }

   private void clearDeviceScreenWidth() {
      this.deviceScreenWidth_ = 0;
   }

   private void clearInstallUuid() {
      this.installUuid_ = getDefaultInstance().getInstallUuid();
   }

   private void clearMediaMimes() {
      this.mediaMimes_ = GeneratedMessageLite.emptyProtobufList();
   }

   private void clearPreviousSessionId() {
      this.previousSessionId_ = getDefaultInstance().getPreviousSessionId();
   }

   private void clearPublisherId() {
      this.publisherId_ = getDefaultInstance().getPublisherId();
   }

   private void clearSdkVersion() {
      this.sdkVersion_ = getDefaultInstance().getSdkVersion();
   }

   private void clearSimCarrierHni() {
      this.simCarrierHni_ = getDefaultInstance().getSimCarrierHni();
   }

   private void clearSimCarrierName() {
      this.simCarrierName_ = getDefaultInstance().getSimCarrierName();
   }

   private void clearSimImei() {
      this.simImei_ = getDefaultInstance().getSimImei();
   }

   private void clearSimPhoneNumber() {
      this.simPhoneNumber_ = getDefaultInstance().getSimPhoneNumber();
   }

   private void clearUserAgentNative() {
      this.userAgentNative_ = getDefaultInstance().getUserAgentNative();
   }

   private void clearUserAgentWebview() {
      this.userAgentWebview_ = getDefaultInstance().getUserAgentWebview();
   }

   private void clearUserFacebookId() {
      this.userFacebookId_ = getDefaultInstance().getUserFacebookId();
   }

   private void clearUserGoogleEmail() {
      this.userGoogleEmail_ = getDefaultInstance().getUserGoogleEmail();
   }

   private void clearVastExtensions() {
      this.vastExtensions_ = GeneratedMessageLite.emptyProtobufList();
   }

   private void clearVastVersionMax() {
      this.vastVersionMax_ = getDefaultInstance().getVastVersionMax();
   }

   private void clearVastVersionMin() {
      this.vastVersionMin_ = getDefaultInstance().getVastVersionMin();
   }

   private void clearVerificationServices() {
      this.verificationServices_ = GeneratedMessageLite.emptyIntList();
   }

   private void clearWlanBssid() {
      this.wlanBssid_ = getDefaultInstance().getWlanBssid();
   }

   private void clearWlanSsid() {
      this.wlanSsid_ = getDefaultInstance().getWlanSsid();
   }

   private void ensureDeviceLanguagesIsMutable() {
      if (!this.deviceLanguages_.isModifiable()) {
         this.deviceLanguages_ = GeneratedMessageLite.mutableCopy(this.deviceLanguages_);
      }

   }

   private void ensureMediaMimesIsMutable() {
      if (!this.mediaMimes_.isModifiable()) {
         this.mediaMimes_ = GeneratedMessageLite.mutableCopy(this.mediaMimes_);
      }

   }

   private void ensureVastExtensionsIsMutable() {
      if (!this.vastExtensions_.isModifiable()) {
         this.vastExtensions_ = GeneratedMessageLite.mutableCopy(this.vastExtensions_);
      }

   }

   private void ensureVerificationServicesIsMutable() {
      if (!this.verificationServices_.isModifiable()) {
         this.verificationServices_ = GeneratedMessageLite.mutableCopy(this.verificationServices_);
      }

   }

   public static Sessions$CreateNativeSessionRequest getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   public static Sessions$CreateNativeSessionRequest.Builder newBuilder() {
      return (Sessions$CreateNativeSessionRequest.Builder)DEFAULT_INSTANCE.createBuilder();
   }

   public static Sessions$CreateNativeSessionRequest.Builder newBuilder(Sessions$CreateNativeSessionRequest prototype) {
      return (Sessions$CreateNativeSessionRequest.Builder)DEFAULT_INSTANCE.createBuilder(prototype);
   }

   public static Sessions$CreateNativeSessionRequest parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
   }

   public static Sessions$CreateNativeSessionRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
   }

   public static Sessions$CreateNativeSessionRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
   }

   public static Sessions$CreateNativeSessionRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
   }

   public static Sessions$CreateNativeSessionRequest parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
   }

   public static Sessions$CreateNativeSessionRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
   }

   public static Sessions$CreateNativeSessionRequest parseFrom(InputStream input) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
   }

   public static Sessions$CreateNativeSessionRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
   }

   public static Sessions$CreateNativeSessionRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
   }

   public static Sessions$CreateNativeSessionRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
   }

   public static Sessions$CreateNativeSessionRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
   }

   public static Sessions$CreateNativeSessionRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
   }

   public static Parser<Sessions$CreateNativeSessionRequest> parser() {
      return DEFAULT_INSTANCE.getParserForType();
   }

   private void setAppBundleId(String value) {
      if (value != null) {
         this.appBundleId_ = value;
      } else {
         throw null;
      }
   }

   private void setAppBundleIdBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.appBundleId_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setAppName(String value) {
      if (value != null) {
         this.appName_ = value;
      } else {
         throw null;
      }
   }

   private void setAppNameBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.appName_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setAppVersion(String value) {
      if (value != null) {
         this.appVersion_ = value;
      } else {
         throw null;
      }
   }

   private void setAppVersionBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.appVersion_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setAppVersionCode(String value) {
      if (value != null) {
         this.appVersionCode_ = value;
      } else {
         throw null;
      }
   }

   private void setAppVersionCodeBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.appVersionCode_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setCustomUserAge(int value) {
      this.customUserAge_ = value;
   }

   private void setCustomUserGender(CustomUserGender value) {
      if (value != null) {
         this.customUserGender_ = value.getNumber();
      } else {
         throw null;
      }
   }

   private void setCustomUserGenderValue(int value) {
      this.customUserGender_ = value;
   }

   private void setCustomUserId(String value) {
      if (value != null) {
         this.customUserId_ = value;
      } else {
         throw null;
      }
   }

   private void setCustomUserIdBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.customUserId_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setDeviceAndroidId(String value) {
      if (value != null) {
         this.deviceAndroidId_ = value;
      } else {
         throw null;
      }
   }

   private void setDeviceAndroidIdBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.deviceAndroidId_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setDeviceAppleIdfa(String value) {
      if (value != null) {
         this.deviceAppleIdfa_ = value;
      } else {
         throw null;
      }
   }

   private void setDeviceAppleIdfaBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.deviceAppleIdfa_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setDeviceFormat(DeviceFormat value) {
      if (value != null) {
         this.deviceFormat_ = value.getNumber();
      } else {
         throw null;
      }
   }

   private void setDeviceFormatValue(int value) {
      this.deviceFormat_ = value;
   }

   private void setDeviceGoogleAdid(String value) {
      if (value != null) {
         this.deviceGoogleAdid_ = value;
      } else {
         throw null;
      }
   }

   private void setDeviceGoogleAdidBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.deviceGoogleAdid_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setDeviceIosId(String value) {
      if (value != null) {
         this.deviceIosId_ = value;
      } else {
         throw null;
      }
   }

   private void setDeviceIosIdBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.deviceIosId_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setDeviceLanguages(int index, String value) {
      if (value != null) {
         this.ensureDeviceLanguagesIsMutable();
         this.deviceLanguages_.set(index, value);
      } else {
         throw null;
      }
   }

   private void setDeviceLimitAdTracking(boolean value) {
      this.deviceLimitAdTracking_ = value;
   }

   private void setDeviceModelId(String value) {
      if (value != null) {
         this.deviceModelId_ = value;
      } else {
         throw null;
      }
   }

   private void setDeviceModelIdBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.deviceModelId_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setDeviceModelName(String value) {
      if (value != null) {
         this.deviceModelName_ = value;
      } else {
         throw null;
      }
   }

   private void setDeviceModelNameBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.deviceModelName_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setDeviceOsVersion(String value) {
      if (value != null) {
         this.deviceOsVersion_ = value;
      } else {
         throw null;
      }
   }

   private void setDeviceOsVersionBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.deviceOsVersion_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setDevicePlatform(DevicePlatform value) {
      if (value != null) {
         this.devicePlatform_ = value.getNumber();
      } else {
         throw null;
      }
   }

   private void setDevicePlatformValue(int value) {
      this.devicePlatform_ = value;
   }

   private void setDeviceScreenHeight(int value) {
      this.deviceScreenHeight_ = value;
   }

   private void setDeviceScreenWidth(int value) {
      this.deviceScreenWidth_ = value;
   }

   private void setInstallUuid(String value) {
      if (value != null) {
         this.installUuid_ = value;
      } else {
         throw null;
      }
   }

   private void setInstallUuidBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.installUuid_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setMediaMimes(int index, String value) {
      if (value != null) {
         this.ensureMediaMimesIsMutable();
         this.mediaMimes_.set(index, value);
      } else {
         throw null;
      }
   }

   private void setPreviousSessionId(String value) {
      if (value != null) {
         this.previousSessionId_ = value;
      } else {
         throw null;
      }
   }

   private void setPreviousSessionIdBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.previousSessionId_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setPublisherId(String value) {
      if (value != null) {
         this.publisherId_ = value;
      } else {
         throw null;
      }
   }

   private void setPublisherIdBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.publisherId_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setSdkVersion(String value) {
      if (value != null) {
         this.sdkVersion_ = value;
      } else {
         throw null;
      }
   }

   private void setSdkVersionBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.sdkVersion_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setSimCarrierHni(String value) {
      if (value != null) {
         this.simCarrierHni_ = value;
      } else {
         throw null;
      }
   }

   private void setSimCarrierHniBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.simCarrierHni_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setSimCarrierName(String value) {
      if (value != null) {
         this.simCarrierName_ = value;
      } else {
         throw null;
      }
   }

   private void setSimCarrierNameBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.simCarrierName_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setSimImei(String value) {
      if (value != null) {
         this.simImei_ = value;
      } else {
         throw null;
      }
   }

   private void setSimImeiBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.simImei_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setSimPhoneNumber(String value) {
      if (value != null) {
         this.simPhoneNumber_ = value;
      } else {
         throw null;
      }
   }

   private void setSimPhoneNumberBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.simPhoneNumber_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setUserAgentNative(String value) {
      if (value != null) {
         this.userAgentNative_ = value;
      } else {
         throw null;
      }
   }

   private void setUserAgentNativeBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.userAgentNative_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setUserAgentWebview(String value) {
      if (value != null) {
         this.userAgentWebview_ = value;
      } else {
         throw null;
      }
   }

   private void setUserAgentWebviewBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.userAgentWebview_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setUserFacebookId(String value) {
      if (value != null) {
         this.userFacebookId_ = value;
      } else {
         throw null;
      }
   }

   private void setUserFacebookIdBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.userFacebookId_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setUserGoogleEmail(String value) {
      if (value != null) {
         this.userGoogleEmail_ = value;
      } else {
         throw null;
      }
   }

   private void setUserGoogleEmailBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.userGoogleEmail_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setVastExtensions(int index, String value) {
      if (value != null) {
         this.ensureVastExtensionsIsMutable();
         this.vastExtensions_.set(index, value);
      } else {
         throw null;
      }
   }

   private void setVastVersionMax(String value) {
      if (value != null) {
         this.vastVersionMax_ = value;
      } else {
         throw null;
      }
   }

   private void setVastVersionMaxBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.vastVersionMax_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setVastVersionMin(String value) {
      if (value != null) {
         this.vastVersionMin_ = value;
      } else {
         throw null;
      }
   }

   private void setVastVersionMinBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.vastVersionMin_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setVerificationServices(int index, VerificationService value) {
      if (value != null) {
         this.ensureVerificationServicesIsMutable();
         this.verificationServices_.setInt(index, value.getNumber());
      } else {
         throw null;
      }
   }

   private void setVerificationServicesValue(int index, int value) {
      this.ensureVerificationServicesIsMutable();
      this.verificationServices_.setInt(index, value);
   }

   private void setWlanBssid(String value) {
      if (value != null) {
         this.wlanBssid_ = value;
      } else {
         throw null;
      }
   }

   private void setWlanBssidBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.wlanBssid_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   private void setWlanSsid(String value) {
      if (value != null) {
         this.wlanSsid_ = value;
      } else {
         throw null;
      }
   }

   private void setWlanSsidBytes(ByteString bytes) {
      if (bytes != null) {
         AbstractMessageLite.checkByteStringIsUtf8(bytes);
         this.wlanSsid_ = bytes.toStringUtf8();
      } else {
         throw null;
      }
   }

   @Override
   public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
      switch(method) {
      case NEW_MUTABLE_INSTANCE:
         return new Sessions$CreateNativeSessionRequest();
      case NEW_BUILDER:
         return new Sessions$CreateNativeSessionRequest.Builder();
      case BUILD_MESSAGE_INFO:
         Object[] fields = new Object[]{"appBundleId_", "appName_", "deviceAppleIdfa_", "deviceFormat_", "deviceGoogleAdid_", "deviceLanguages_", "deviceOsVersion_", "devicePlatform_", "installUuid_", "previousSessionId_", "publisherId_", "sdkVersion_", "customUserAge_", "customUserGender_", "customUserId_", "deviceAndroidId_", "userFacebookId_", "simCarrierHni_", "simCarrierName_", "simImei_", "deviceModelId_", "deviceModelName_", "wlanBssid_", "wlanSsid_", "appVersion_", "appVersionCode_", "simPhoneNumber_", "userAgentNative_", "userAgentWebview_", "deviceIosId_", "userGoogleEmail_", "deviceScreenHeight_", "deviceScreenWidth_", "verificationServices_", "mediaMimes_", "deviceLimitAdTracking_", "vastExtensions_", "vastVersionMax_", "vastVersionMin_"};
         String info = "\0'\0\0\u0001)'\0\u0004\0\u0001\u0208\u0002\u0208\u0003\u0208\u0004\f\u0005\u0208\u0006\u021a\u0007\u0208\b\f\t\u0208\f\u0208\r\u0208\u000e\u0208\u000f\u0004\u0010\f\u0011\u0208\u0012\u0208\u0013\u0208\u0014\u0208\u0015\u0208\u0016\u0208\u0017\u0208\u0018\u0208\u0019\u0208\u001a\u0208\u001b\u0208\u001c\u0208\u001d\u0208\u001e\u0208\u001f\u0208 \u0208!\u0208\"\u0004#\u0004$,%\u021a&\u0007'\u021a(\u0208)\u0208";
         return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, info, fields);
      case GET_DEFAULT_INSTANCE:
         return DEFAULT_INSTANCE;
      case GET_PARSER:
         Parser parser = PARSER;
         if (parser == null) {
            synchronized(Sessions$CreateNativeSessionRequest.class) {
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

   public String getAppBundleId() {
      return this.appBundleId_;
   }

   public ByteString getAppBundleIdBytes() {
      return ByteString.copyFromUtf8(this.appBundleId_);
   }

   public String getAppName() {
      return this.appName_;
   }

   public ByteString getAppNameBytes() {
      return ByteString.copyFromUtf8(this.appName_);
   }

   public String getAppVersion() {
      return this.appVersion_;
   }

   public ByteString getAppVersionBytes() {
      return ByteString.copyFromUtf8(this.appVersion_);
   }

   public String getAppVersionCode() {
      return this.appVersionCode_;
   }

   public ByteString getAppVersionCodeBytes() {
      return ByteString.copyFromUtf8(this.appVersionCode_);
   }

   public int getCustomUserAge() {
      return this.customUserAge_;
   }

   public CustomUserGender getCustomUserGender() {
      CustomUserGender gender = CustomUserGender.forNumber(this.customUserGender_);
      if (gender == null) {
         gender = CustomUserGender.UNRECOGNIZED;
      }

      return gender;
   }

   public int getCustomUserGenderValue() {
      return this.customUserGender_;
   }

   public String getCustomUserId() {
      return this.customUserId_;
   }

   public ByteString getCustomUserIdBytes() {
      return ByteString.copyFromUtf8(this.customUserId_);
   }

   public String getDeviceAndroidId() {
      return this.deviceAndroidId_;
   }

   public ByteString getDeviceAndroidIdBytes() {
      return ByteString.copyFromUtf8(this.deviceAndroidId_);
   }

   public String getDeviceAppleIdfa() {
      return this.deviceAppleIdfa_;
   }

   public ByteString getDeviceAppleIdfaBytes() {
      return ByteString.copyFromUtf8(this.deviceAppleIdfa_);
   }

   public DeviceFormat getDeviceFormat() {
      DeviceFormat format = DeviceFormat.forNumber(this.deviceFormat_);
      if (format == null) {
         format = DeviceFormat.UNRECOGNIZED;
      }

      return format;
   }

   public int getDeviceFormatValue() {
      return this.deviceFormat_;
   }

   public String getDeviceGoogleAdid() {
      return this.deviceGoogleAdid_;
   }

   public ByteString getDeviceGoogleAdidBytes() {
      return ByteString.copyFromUtf8(this.deviceGoogleAdid_);
   }

   public String getDeviceIosId() {
      return this.deviceIosId_;
   }

   public ByteString getDeviceIosIdBytes() {
      return ByteString.copyFromUtf8(this.deviceIosId_);
   }

   public String getDeviceLanguages(int index) {
      return this.deviceLanguages_.get(index);
   }

   public ByteString getDeviceLanguagesBytes(int index) {
      return ByteString.copyFromUtf8(this.deviceLanguages_.get(index));
   }

   public int getDeviceLanguagesCount() {
      return this.deviceLanguages_.size();
   }

   public List<String> getDeviceLanguagesList() {
      return this.deviceLanguages_;
   }

   public boolean getDeviceLimitAdTracking() {
      return this.deviceLimitAdTracking_;
   }

   public String getDeviceModelId() {
      return this.deviceModelId_;
   }

   public ByteString getDeviceModelIdBytes() {
      return ByteString.copyFromUtf8(this.deviceModelId_);
   }

   public String getDeviceModelName() {
      return this.deviceModelName_;
   }

   public ByteString getDeviceModelNameBytes() {
      return ByteString.copyFromUtf8(this.deviceModelName_);
   }

   public String getDeviceOsVersion() {
      return this.deviceOsVersion_;
   }

   public ByteString getDeviceOsVersionBytes() {
      return ByteString.copyFromUtf8(this.deviceOsVersion_);
   }

   public DevicePlatform getDevicePlatform() {
      DevicePlatform platform = DevicePlatform.forNumber(this.devicePlatform_);
      if (platform == null) {
         platform = DevicePlatform.UNRECOGNIZED;
      }

      return platform;
   }

   public int getDevicePlatformValue() {
      return this.devicePlatform_;
   }

   public int getDeviceScreenHeight() {
      return this.deviceScreenHeight_;
   }

   public int getDeviceScreenWidth() {
      return this.deviceScreenWidth_;
   }

   public String getInstallUuid() {
      return this.installUuid_;
   }

   public ByteString getInstallUuidBytes() {
      return ByteString.copyFromUtf8(this.installUuid_);
   }

   public String getMediaMimes(int index) {
      return this.mediaMimes_.get(index);
   }

   public ByteString getMediaMimesBytes(int index) {
      return ByteString.copyFromUtf8(this.mediaMimes_.get(index));
   }

   public int getMediaMimesCount() {
      return this.mediaMimes_.size();
   }

   public List<String> getMediaMimesList() {
      return this.mediaMimes_;
   }

   public String getPreviousSessionId() {
      return this.previousSessionId_;
   }

   public ByteString getPreviousSessionIdBytes() {
      return ByteString.copyFromUtf8(this.previousSessionId_);
   }

   public String getPublisherId() {
      return this.publisherId_;
   }

   public ByteString getPublisherIdBytes() {
      return ByteString.copyFromUtf8(this.publisherId_);
   }

   public String getSdkVersion() {
      return this.sdkVersion_;
   }

   public ByteString getSdkVersionBytes() {
      return ByteString.copyFromUtf8(this.sdkVersion_);
   }

   public String getSimCarrierHni() {
      return this.simCarrierHni_;
   }

   public ByteString getSimCarrierHniBytes() {
      return ByteString.copyFromUtf8(this.simCarrierHni_);
   }

   public String getSimCarrierName() {
      return this.simCarrierName_;
   }

   public ByteString getSimCarrierNameBytes() {
      return ByteString.copyFromUtf8(this.simCarrierName_);
   }

   public String getSimImei() {
      return this.simImei_;
   }

   public ByteString getSimImeiBytes() {
      return ByteString.copyFromUtf8(this.simImei_);
   }

   public String getSimPhoneNumber() {
      return this.simPhoneNumber_;
   }

   public ByteString getSimPhoneNumberBytes() {
      return ByteString.copyFromUtf8(this.simPhoneNumber_);
   }

   public String getUserAgentNative() {
      return this.userAgentNative_;
   }

   public ByteString getUserAgentNativeBytes() {
      return ByteString.copyFromUtf8(this.userAgentNative_);
   }

   public String getUserAgentWebview() {
      return this.userAgentWebview_;
   }

   public ByteString getUserAgentWebviewBytes() {
      return ByteString.copyFromUtf8(this.userAgentWebview_);
   }

   public String getUserFacebookId() {
      return this.userFacebookId_;
   }

   public ByteString getUserFacebookIdBytes() {
      return ByteString.copyFromUtf8(this.userFacebookId_);
   }

   public String getUserGoogleEmail() {
      return this.userGoogleEmail_;
   }

   public ByteString getUserGoogleEmailBytes() {
      return ByteString.copyFromUtf8(this.userGoogleEmail_);
   }

   public String getVastExtensions(int index) {
      return this.vastExtensions_.get(index);
   }

   public ByteString getVastExtensionsBytes(int index) {
      return ByteString.copyFromUtf8(this.vastExtensions_.get(index));
   }

   public int getVastExtensionsCount() {
      return this.vastExtensions_.size();
   }

   public List<String> getVastExtensionsList() {
      return this.vastExtensions_;
   }

   public String getVastVersionMax() {
      return this.vastVersionMax_;
   }

   public ByteString getVastVersionMaxBytes() {
      return ByteString.copyFromUtf8(this.vastVersionMax_);
   }

   public String getVastVersionMin() {
      return this.vastVersionMin_;
   }

   public ByteString getVastVersionMinBytes() {
      return ByteString.copyFromUtf8(this.vastVersionMin_);
   }

   public VerificationService getVerificationServices(int index) {
      return verificationServices_converter_.convert(this.verificationServices_.getInt(index));
   }

   public int getVerificationServicesCount() {
      return this.verificationServices_.size();
   }

   public List<VerificationService> getVerificationServicesList() {
      return new Internal.ListAdapter<>(this.verificationServices_, verificationServices_converter_);
   }

   public int getVerificationServicesValue(int index) {
      return this.verificationServices_.getInt(index);
   }

   public List<Integer> getVerificationServicesValueList() {
      return this.verificationServices_;
   }

   public String getWlanBssid() {
      return this.wlanBssid_;
   }

   public ByteString getWlanBssidBytes() {
      return ByteString.copyFromUtf8(this.wlanBssid_);
   }

   public String getWlanSsid() {
      return this.wlanSsid_;
   }

   public ByteString getWlanSsidBytes() {
      return ByteString.copyFromUtf8(this.wlanSsid_);
   }

   public static final class Builder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
      public Builder() {
         super(Sessions$CreateNativeSessionRequest.DEFAULT_INSTANCE);
      }

      public Sessions$CreateNativeSessionRequest.Builder addAllMediaMimes2(Iterable<String> values) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).addAllMediaMimes(values);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder addDeviceLanguages2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).addDeviceLanguages(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder addVastExtensions2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).addVastExtensions(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder addVerificationServices2(VerificationService value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).addVerificationServices(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setAppBundleId2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setAppBundleId(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setAppName2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setAppName(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setAppVersion2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setAppVersion(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setAppVersionCode2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setAppVersionCode(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setCustomUserAge2(int value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setCustomUserAge(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setCustomUserGender2(CustomUserGender value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setCustomUserGender(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setCustomUserId2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setCustomUserId(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setDeviceAndroidId2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setDeviceAndroidId(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setDeviceFormat2(DeviceFormat value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setDeviceFormat(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setDeviceGoogleAdid2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setDeviceGoogleAdid(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setDeviceLimitAdTracking2(boolean value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setDeviceLimitAdTracking(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setDeviceModelId2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setDeviceModelId(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setDeviceModelName2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setDeviceModelName(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setDeviceOsVersion2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setDeviceOsVersion(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setDevicePlatform2(DevicePlatform value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setDevicePlatform(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setDeviceScreenHeight2(int value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setDeviceScreenHeight(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setDeviceScreenWidth2(int value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setDeviceScreenWidth(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setInstallUuid2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setInstallUuid(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setPreviousSessionId2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setPreviousSessionId(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setPublisherId2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setPublisherId(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setSdkVersion2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setSdkVersion(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setSimCarrierHni2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setSimCarrierHni(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setSimCarrierName2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setSimCarrierName(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setSimImei2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setSimImei(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setSimPhoneNumber2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setSimPhoneNumber(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setUserAgentNative2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setUserAgentNative(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setUserAgentWebview2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setUserAgentWebview(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setUserFacebookId2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setUserFacebookId(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setUserGoogleEmail2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setUserGoogleEmail(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setVastVersionMax2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setVastVersionMax(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setVastVersionMin2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setVastVersionMin(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setWlanBssid2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setWlanBssid(value);
         return this;
      }

      public Sessions$CreateNativeSessionRequest.Builder setWlanSsid2(String value) {
         this.copyOnWrite();
         ((Sessions$CreateNativeSessionRequest)this.instance).setWlanSsid(value);
         return this;
      }
   }
}

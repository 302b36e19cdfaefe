package com.zalnenor.proto;

import com.zalnenor.android.min.PlacementGroupOrBuilder;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class Models$PlacementGroup extends
        com.google.protobuf.GeneratedMessageLite<
                Models$PlacementGroup, Models$PlacementGroup.PlacementGroupBuilder> implements
        PlacementGroupOrBuilder {
    private Models$PlacementGroup() {
        id_ = "";
        name_ = "";
        placementIds_ = emptyProtobufList();
    }

    public static void access$12300(Models$PlacementGroup message, String value) {
        message.setId(value);
    }

    public static void access$12400(Models$PlacementGroup message) {
        message.clearId();
    }

    public static void access$12500(Models$PlacementGroup message, ByteString value) {
        message.setIdBytes(value);
    }

    public static void access$12600(Models$PlacementGroup message, String value) {
        message.setName(value);
    }

    public static void access$12700(Models$PlacementGroup message) {
        message.clearName();
    }

    public static void access$12800(Models$PlacementGroup message, ByteString value) {
        message.setNameBytes(value);
    }

    public static void access$12900(Models$PlacementGroup message, int index, String value) {
        message.setPlacementIds(index, value);
    }

    public static void access$13000(Models$PlacementGroup message, String value) {
        message.addPlacementIds(value);
    }

    @SuppressWarnings("unchecked")
    public static void access$13100(Models$PlacementGroup message, Iterable values) {
        message.addAllPlacementIds(values);
    }

    public static void access$13200(Models$PlacementGroup message) {
        message.clearPlacementIds();
    }

    public static void access$13300(Models$PlacementGroup message, ByteString value) {
        message.addPlacementIdsBytes(value);
    }

    public static final int ID_FIELD_NUMBER = 1;
    private String id_;

    /**
     * <code>string id = 1;</code>
     */
    public String getId() {
        return id_;
    }

    /**
     * <code>string id = 1;</code>
     */
    public com.google.protobuf.ByteString getIdBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(id_);
    }

    /**
     * <code>string id = 1;</code>
     */
    private void setId(
            String value) {
        value.getClass();

        id_ = value;
    }

    /**
     * <code>string id = 1;</code>
     */
    private void clearId() {

        id_ = getDefaultInstance().getId();
    }

    /**
     * <code>string id = 1;</code>
     */
    private void setIdBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        id_ = value.toStringUtf8();

    }

    public static final int NAME_FIELD_NUMBER = 2;
    private String name_;

    /**
     * <code>string name = 2;</code>
     */
    public String getName() {
        return name_;
    }

    /**
     * <code>string name = 2;</code>
     */
    public com.google.protobuf.ByteString getNameBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(name_);
    }

    /**
     * <code>string name = 2;</code>
     */
    private void setName(
            String value) {
        value.getClass();

        name_ = value;
    }

    /**
     * <code>string name = 2;</code>
     */
    private void clearName() {

        name_ = getDefaultInstance().getName();
    }

    /**
     * <code>string name = 2;</code>
     */
    private void setNameBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        name_ = value.toStringUtf8();

    }

    public static final int PLACEMENT_IDS_FIELD_NUMBER = 3;
    private Internal.ProtobufList<String> placementIds_;

    /**
     * <code>repeated string placement_ids = 3;</code>
     */
    public List<String>
    getPlacementIdsList() {
        return placementIds_;
    }

    /**
     * <code>repeated string placement_ids = 3;</code>
     */
    public int getPlacementIdsCount() {
        return placementIds_.size();
    }

    /**
     * <code>repeated string placement_ids = 3;</code>
     */
    public String getPlacementIds(int index) {
        return placementIds_.get(index);
    }

    /**
     * <code>repeated string placement_ids = 3;</code>
     */
    public com.google.protobuf.ByteString
    getPlacementIdsBytes(int index) {
        return com.google.protobuf.ByteString.copyFromUtf8(
                placementIds_.get(index));
    }

    private void ensurePlacementIdsIsMutable() {
        if (!placementIds_.isModifiable()) {
            placementIds_ = GeneratedMessageLite.mutableCopy(placementIds_);
        }
    }

    /**
     * <code>repeated string placement_ids = 3;</code>
     */
    private void setPlacementIds(
            int index, String value) {
        value.getClass();
        ensurePlacementIdsIsMutable();
        placementIds_.set(index, value);
    }

    /**
     * <code>repeated string placement_ids = 3;</code>
     */
    private void addPlacementIds(
            String value) {
        value.getClass();
        ensurePlacementIdsIsMutable();
        placementIds_.add(value);
    }

    /**
     * <code>repeated string placement_ids = 3;</code>
     */
    private void addAllPlacementIds(
            Iterable<String> values) {
        ensurePlacementIdsIsMutable();
        com.google.protobuf.AbstractMessageLite.addAll(
                values, placementIds_);
    }

    /**
     * <code>repeated string placement_ids = 3;</code>
     */
    private void clearPlacementIds() {
        placementIds_ = emptyProtobufList();
    }

    /**
     * <code>repeated string placement_ids = 3;</code>
     */
    private void addPlacementIdsBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        ensurePlacementIdsIsMutable();
        placementIds_.add(value.toStringUtf8());
    }

    public static Models$PlacementGroup parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Models$PlacementGroup parseFrom(
            ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Models$PlacementGroup parseFrom(
            com.google.protobuf.ByteString data)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Models$PlacementGroup parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Models$PlacementGroup parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Models$PlacementGroup parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Models$PlacementGroup parseFrom(InputStream input)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Models$PlacementGroup parseFrom(
            InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Models$PlacementGroup parseDelimitedFrom(InputStream input)
            throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static Models$PlacementGroup parseDelimitedFrom(
            InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Models$PlacementGroup parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Models$PlacementGroup parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static PlacementGroupBuilder newBuilder() {
        return (PlacementGroupBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static PlacementGroupBuilder newBuilder(Models$PlacementGroup prototype) {
        return (PlacementGroupBuilder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static Models$PlacementGroup getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<Models$PlacementGroup> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * Builder for {@link Models$PlacementGroup}.
     */
    public static final class PlacementGroupBuilder extends
            GeneratedMessageLite.Builder<
                    Models$PlacementGroup, Models$PlacementGroup.PlacementGroupBuilder> implements
            PlacementGroupOrBuilder {
        public PlacementGroupBuilder() {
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
                return new Models$PlacementGroup();
            }
            case NEW_BUILDER: {
                return new PlacementGroupBuilder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "id_",
                        "name_",
                        "placementIds_",
                };
                String info =
                        "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0001\u0000\u0001\u0208\u0002" +
                                "\u0208\u0003\u021a";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<Models$PlacementGroup> parser = PARSER;
                if (parser == null) {
                    synchronized (Models$PlacementGroup.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new GeneratedMessageLite.DefaultInstanceBasedParser<Models$PlacementGroup>(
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

    private static final Models$PlacementGroup DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new Models$PlacementGroup();
        GeneratedMessageLite.registerDefaultInstance(
                Models$PlacementGroup.class, DEFAULT_INSTANCE);
    }

    private static volatile com.google.protobuf.Parser<Models$PlacementGroup>
            PARSER;
}

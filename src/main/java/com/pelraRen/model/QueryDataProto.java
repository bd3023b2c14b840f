/*
 * Defines a protocol buffers schema with two message types: QueryData, which has six string or
 * message fields, and QuerySubject, which is nested inside it. Each type has an immutable message
 * class, a read-only view interface and a mutable Builder. Data enters through Builder setters or
 * through a private constructor that reads tagged fields from a CodedInputStream. It leaves
 * through writeTo, which emits only fields whose presence bit is set in the private int
 * bitField0_, one bit per field. The static block at the end builds the file descriptor and
 * accessor tables that every descriptor lookup and reflective call reads.
 */
package com.pelraRen.model;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Outer holder class. It only groups the message types and the shared static descriptors, and its
 * private constructor keeps it from being instantiated.
 */
public final class QueryDataProto {
  private QueryDataProto() {}
  /**
   * The schema declares no extensions, so registering them adds nothing to the given registry.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  /**
   * Full-registry overload. It upcasts to the lite type so both entry points share the same empty
   * body.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
  /**
   * Read-only view shared by the immutable QueryData and its Builder, so callers can read fields
   * from either without knowing which one they hold. Each string field has a presence check, a
   * decoded String getter and a raw UTF-8 ByteString getter.
   */
  public interface QueryDataOrBuilder extends
      // @@protoc_insertion_point(interface_extends:com.pelraRen.model.QueryData)
      MessageOrBuilder {

    /**
     * <code>required string mackey = 1;</code>
     * @return Whether the mackey field is set.
     */
    boolean hasMackey();
    /**
     * <code>required string mackey = 1;</code>
     * @return The mackey.
     */
    String getMackey();
    /**
     * <code>required string mackey = 1;</code>
     * @return The bytes for mackey.
     */
    ByteString
        getMackeyBytes();

    /**
     * <code>required string appId = 2;</code>
     * @return Whether the appId field is set.
     */
    boolean hasAppId();
    /**
     * <code>required string appId = 2;</code>
     * @return The appId.
     */
    String getAppId();
    /**
     * <code>required string appId = 2;</code>
     * @return The bytes for appId.
     */
    ByteString
        getAppIdBytes();

    /**
     * <code>required string interfaceCode = 3;</code>
     * @return Whether the interfaceCode field is set.
     */
    boolean hasInterfaceCode();
    /**
     * <code>required string interfaceCode = 3;</code>
     * @return The interfaceCode.
     */
    String getInterfaceCode();
    /**
     * <code>required string interfaceCode = 3;</code>
     * @return The bytes for interfaceCode.
     */
    ByteString
        getInterfaceCodeBytes();

    /**
     * <code>optional .com.pelraRen.model.QueryData.QuerySubject querySubject = 4;</code>
     * @return Whether the querySubject field is set.
     */
    boolean hasQuerySubject();
    /**
     * <code>optional .com.pelraRen.model.QueryData.QuerySubject querySubject = 4;</code>
     * @return The querySubject.
     */
    QueryData.QuerySubject getQuerySubject();
    /**
     * <code>optional .com.pelraRen.model.QueryData.QuerySubject querySubject = 4;</code>
     */
    QueryData.QuerySubjectOrBuilder getQuerySubjectOrBuilder();

    /**
     * <code>optional string returnCode = 5;</code>
     * @return Whether the returnCode field is set.
     */
    boolean hasReturnCode();
    /**
     * <code>optional string returnCode = 5;</code>
     * @return The returnCode.
     */
    String getReturnCode();
    /**
     * <code>optional string returnCode = 5;</code>
     * @return The bytes for returnCode.
     */
    ByteString
        getReturnCodeBytes();

    /**
     * <code>optional string returnMessage = 6;</code>
     * @return Whether the returnMessage field is set.
     */
    boolean hasReturnMessage();
    /**
     * <code>optional string returnMessage = 6;</code>
     * @return The returnMessage.
     */
    String getReturnMessage();
    /**
     * <code>optional string returnMessage = 6;</code>
     * @return The bytes for returnMessage.
     */
    ByteString
        getReturnMessageBytes();
  }
  /**
   * Protobuf type {@code com.pelraRen.model.QueryData}
   */
  public static final class QueryData extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:com.pelraRen.model.QueryData)
      QueryDataOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use QueryData.newBuilder() to construct.
    private QueryData(GeneratedMessageV3.Builder<?> builder) {
      // Used by buildPartial. The superclass takes over the builder's unknown fields, and
      // buildPartial then copies the known field values and presence bits in directly.
      super(builder);
    }
    /**
     * Backs DEFAULT_INSTANCE and starts the parsing constructor. Every string field begins as the
     * empty string, so string getters never return null even when the presence bit is clear;
     * querySubject_ stays null and its getter substitutes the default subject.
     */
    private QueryData() {
      mackey_ = "";
      appId_ = "";
      interfaceCode_ = "";
      returnCode_ = "";
      returnMessage_ = "";
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      // Holds fields whose numbers or wire types this schema does not match. writeTo writes them
      // back unchanged, so data this code does not understand survives a parse and re-serialize
      // round trip.
      return this.unknownFields;
    }
    /**
     * Reads one QueryData until tag 0 (end of input) or an end-group tag. Each known field is
     * stored and everything else goes into an unknown-field set. A tag packs the field number and
     * wire type as number*8 + type, so field 1 with length-delimited wire type 2 arrives as 1*8+2
     * = 10.
     */
    private QueryData(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      this();
      // A null registry is rejected before any bytes are consumed, because the nested subject
      // parse and parseUnknownField both receive it.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      boolean done = false;
      try {
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // Tag 10 is mackey. The value is kept as raw bytes; conversion to String is deferred
              // to the first getMackey call, which also checks UTF-8 validity. Bit 0x01 records
              // presence, which isInitialized requires.
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000001;
              mackey_ = bs;
              break;
            }
            case 18: {
              // Tag 18 = 2*8+2 is appId, length-delimited; bit 0x02 marks it present. A repeated
              // occurrence simply overwrites the earlier bytes.
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000002;
              appId_ = bs;
              break;
            }
            case 26: {
              // Tag 26 = 3*8+2 is interfaceCode; bit 0x04. Like the other strings, an empty value
              // still counts as present once its tag has been seen.
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000004;
              interfaceCode_ = bs;
              break;
            }
            case 34: {
              // Tag 34 = 4*8+2 is the nested QuerySubject. If one was already read, the new
              // occurrence is merged into it instead of replacing it. For example, a first copy
              // carrying businessId and a second carrying only dataSaveCode yield one subject with
              // both fields.
              QuerySubject.Builder subBuilder = null;
              if (((bitField0_ & 0x00000008) == 0x00000008)) {
                subBuilder = querySubject_.toBuilder();
              }
              // Parses the length-limited sub-message with QuerySubject.PARSER and the same
              // registry. Any error inside it propagates out through the catch blocks below.
              querySubject_ = input.readMessage(QuerySubject.PARSER, extensionRegistry);
              if (subBuilder != null) {
                subBuilder.mergeFrom(querySubject_);
                querySubject_ = subBuilder.buildPartial();
              }
              bitField0_ |= 0x00000008;
              break;
            }
            case 42: {
              // Tag 42 = 5*8+2 is returnCode, optional; bit 0x10.
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000010;
              returnCode_ = bs;
              break;
            }
            case 50: {
              // Tag 50 = 6*8+2 is returnMessage, optional; bit 0x20.
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000020;
              returnMessage_ = bs;
              break;
            }
            default: {
              // Any other tag, including a known field number sent with an unexpected wire type,
              // is stored as an unknown field. parseUnknownField returns false only on an
              // end-group tag, and that also ends this message.
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaches the partially filled message to the exception. This lets Builder.mergeFrom keep
        // whatever was read before the failure.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        // Plain I/O errors are wrapped into the protobuf exception type, so the constructor has a
        // single checked exception that also carries the partial message.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(this);
      } finally {
        // Runs on success and failure alike, so even an unfinished message has a built, non-null
        // unknown-field set before it is exposed through the exception.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
  public static final Descriptors.Descriptor
      getDescriptor() {
    // Reads the QueryData descriptor that the outer class's static block assigns from the parsed
    // schema.
    return QueryDataProto.internal_static_com_pelraRen_model_QueryData_descriptor;
  }

  @Override
  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Reflection hook used by the superclass for getField, setField and similar calls.
    // ensureFieldAccessorsInitialized binds the accessor names to QueryData and Builder methods on
    // first use and returns the same table afterwards.
    return QueryDataProto.internal_static_com_pelraRen_model_QueryData_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            QueryData.class, QueryData.Builder.class);
  }

  /**
   * Read-only view of the nested subject, implemented by both QuerySubject and its Builder. Only
   * businessId is required; dataSaveCode and dataFingerPrint are optional.
   */
  public interface QuerySubjectOrBuilder extends
      // @@protoc_insertion_point(interface_extends:com.pelraRen.model.QueryData.QuerySubject)
      MessageOrBuilder {

    /**
     * <code>required string businessId = 1;</code>
     * @return Whether the businessId field is set.
     */
    boolean hasBusinessId();
    /**
     * <code>required string businessId = 1;</code>
     * @return The businessId.
     */
    String getBusinessId();
    /**
     * <code>required string businessId = 1;</code>
     * @return The bytes for businessId.
     */
    ByteString
        getBusinessIdBytes();

    /**
     * <code>optional string dataSaveCode = 2;</code>
     * @return Whether the dataSaveCode field is set.
     */
    boolean hasDataSaveCode();
    /**
     * <code>optional string dataSaveCode = 2;</code>
     * @return The dataSaveCode.
     */
    String getDataSaveCode();
    /**
     * <code>optional string dataSaveCode = 2;</code>
     * @return The bytes for dataSaveCode.
     */
    ByteString
        getDataSaveCodeBytes();

    /**
     * <code>optional string dataFingerPrint = 3;</code>
     * @return Whether the dataFingerPrint field is set.
     */
    boolean hasDataFingerPrint();
    /**
     * <code>optional string dataFingerPrint = 3;</code>
     * @return The dataFingerPrint.
     */
    String getDataFingerPrint();
    /**
     * <code>optional string dataFingerPrint = 3;</code>
     * @return The bytes for dataFingerPrint.
     */
    ByteString
        getDataFingerPrintBytes();
  }
  /**
   * Protobuf type {@code com.pelraRen.model.QueryData.QuerySubject}
   */
  public static final class QuerySubject extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:com.pelraRen.model.QueryData.QuerySubject)
      QuerySubjectOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use QuerySubject.newBuilder() to construct.
    private QuerySubject(GeneratedMessageV3.Builder<?> builder) {
      // Called only from QuerySubject.Builder.buildPartial, which fills in the three field values
      // and their presence bits after this returns.
      super(builder);
    }
    /**
     * Three empty strings with no presence bits form DEFAULT_INSTANCE. The stream constructor
     * starts from this state and overwrites only the fields it reads.
     */
    private QuerySubject() {
      businessId_ = "";
      dataSaveCode_ = "";
      dataFingerPrint_ = "";
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      // Unknown fields collected while parsing the subject. They are written back after the known
      // fields, so unrecognised data inside field 4 of QueryData is preserved too.
      return this.unknownFields;
    }
    /**
     * Same tag loop as the QueryData reader, but for three string fields with tags 10, 18 and 26.
     * When a subject arrives as field 4 of QueryData, this constructor runs on the length-limited
     * substream that readMessage sets up.
     */
    private QuerySubject(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      this();
      // Rejects a null registry before reading, matching the outer message's reader.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      boolean done = false;
      try {
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // Tag 10 is businessId; bit 0x01 records presence, which isInitialized requires
              // before build or parseFrom accept the subject.
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000001;
              businessId_ = bs;
              break;
            }
            case 18: {
              // Tag 18 = 2*8+2 is dataSaveCode, optional; bit 0x02. Bytes are decoded to a String
              // only when the getter is first called.
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000002;
              dataSaveCode_ = bs;
              break;
            }
            case 26: {
              // Tag 26 = 3*8+2 is dataFingerPrint, optional; bit 0x04.
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000004;
              dataFingerPrint_ = bs;
              break;
            }
            default: {
              // Unrecognised tags are kept as unknown fields; only an end-group tag stops the loop
              // here, besides tag 0.
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Passes the half-read subject along with the error so callers can still inspect or merge
        // it.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(this);
      } finally {
        // Always finalises the unknown-field set, even when an exception is in flight.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
  public static final Descriptors.Descriptor
      getDescriptor() {
    // Descriptor for the nested type, taken from the outer static block's first nested type of
    // QueryData.
    return QueryDataProto.internal_static_com_pelraRen_model_QueryData_QuerySubject_descriptor;
  }

  @Override
  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Accessor table binding the names BusinessId, DataSaveCode and DataFingerPrint to this class
    // and its Builder on first reflective use.
    return QueryDataProto.internal_static_com_pelraRen_model_QueryData_QuerySubject_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            QuerySubject.class, QuerySubject.Builder.class);
  }

  /**
   * Presence bits for the subject: 0x01 businessId, 0x02 dataSaveCode, 0x04 dataFingerPrint. A
   * field whose bit is clear is skipped by writeTo, getSerializedSize, equals and hashCode,
   * whatever value object it holds.
   */
  private int bitField0_;
  public static final int BUSINESSID_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString. The getters switch between the two forms and cache the
   * result, and volatile makes a cached switch visible to other threads reading the same message.
   */
  private volatile Object businessId_;
  /**
   * <code>required string businessId = 1;</code>
   * @return Whether the businessId field is set.
   */
  @Override
  public boolean hasBusinessId() {
    // True only if businessId was read from the stream or set on the builder, even when the value
    // is the empty string.
    return ((bitField0_ & 0x00000001) == 0x00000001);
  }
  /**
   * <code>required string businessId = 1;</code>
   * @return The businessId.
   */
  @Override
  public String getBusinessId() {
    // Decodes lazily. A ByteString from parsing is converted to a String, and the String is cached
    // only if the bytes are valid UTF-8. Invalid bytes are decoded again on each call with
    // replacement characters, so the original bytes stay intact for writeTo and
    // getBusinessIdBytes.
    Object ref = businessId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        businessId_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string businessId = 1;</code>
   * @return The bytes for businessId.
   */
  @Override
  public ByteString
      getBusinessIdBytes() {
    // Inverse of the getter: a String is encoded to UTF-8 once and the ByteString replaces it in
    // the field. Later byte reads skip encoding, while a later getBusinessId decodes again.
    Object ref = businessId_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      businessId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int DATASAVECODE_FIELD_NUMBER = 2;
  /**
   * Same dual String/ByteString storage as businessId, tracked by bit 0x02.
   */
  private volatile Object dataSaveCode_;
  /**
   * <code>optional string dataSaveCode = 2;</code>
   * @return Whether the dataSaveCode field is set.
   */
  @Override
  public boolean hasDataSaveCode() {
    return ((bitField0_ & 0x00000002) == 0x00000002);
  }
  /**
   * <code>optional string dataSaveCode = 2;</code>
   * @return The dataSaveCode.
   */
  @Override
  public String getDataSaveCode() {
    // Lazy UTF-8 decoding as for businessId; returns the empty string when the field was never
    // set.
    Object ref = dataSaveCode_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        dataSaveCode_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string dataSaveCode = 2;</code>
   * @return The bytes for dataSaveCode.
   */
  @Override
  public ByteString
      getDataSaveCodeBytes() {
    // Encodes a cached String to UTF-8 once and keeps the bytes in the field for later
    // serialisation.
    Object ref = dataSaveCode_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      dataSaveCode_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int DATAFINGERPRINT_FIELD_NUMBER = 3;
  /**
   * Dual-form storage for dataFingerPrint, presence bit 0x04.
   */
  private volatile Object dataFingerPrint_;
  /**
   * <code>optional string dataFingerPrint = 3;</code>
   * @return Whether the dataFingerPrint field is set.
   */
  @Override
  public boolean hasDataFingerPrint() {
    return ((bitField0_ & 0x00000004) == 0x00000004);
  }
  /**
   * <code>optional string dataFingerPrint = 3;</code>
   * @return The dataFingerPrint.
   */
  @Override
  public String getDataFingerPrint() {
    // Decodes and caches only valid UTF-8, leaving invalid bytes as they arrived.
    Object ref = dataFingerPrint_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        dataFingerPrint_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string dataFingerPrint = 3;</code>
   * @return The bytes for dataFingerPrint.
   */
  @Override
  public ByteString
      getDataFingerPrintBytes() {
    // Returns the stored bytes directly or encodes and caches a String value.
    Object ref = dataFingerPrint_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      dataFingerPrint_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Three-state cache for isInitialized: -1 not yet computed, 0 missing a required field, 1
   * complete. The message is immutable, so a stored answer never changes.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // businessId is the only required field here, so a subject with only dataSaveCode set fails
    // this check and cannot pass build or parseFrom.
    if (!hasBusinessId()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Writes fields in ascending field number, each only when its bit is set, then appends unknown
    // fields unchanged. writeString accepts either stored form, String or ByteString.
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      GeneratedMessageV3.writeString(output, 1, businessId_);
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      GeneratedMessageV3.writeString(output, 2, dataSaveCode_);
    }
    if (((bitField0_ & 0x00000004) == 0x00000004)) {
      GeneratedMessageV3.writeString(output, 3, dataFingerPrint_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize of -1 means not yet computed. The total is cached because QueryData asks for it
    // twice: once when computing its own size and again when writing the length prefix for field
    // 4.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      // Each string costs its tag, a varint length and the UTF-8 bytes. A businessId of "abc" adds
      // 1 + 1 + 3 = 5 bytes.
      size += GeneratedMessageV3.computeStringSize(1, businessId_);
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      size += GeneratedMessageV3.computeStringSize(2, dataSaveCode_);
    }
    if (((bitField0_ & 0x00000004) == 0x00000004)) {
      size += GeneratedMessageV3.computeStringSize(3, dataFingerPrint_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // Two subjects are equal when every field has the same presence and, where present, the same
    // decoded String, and their unknown fields match. An unset field's stored default is never
    // compared.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof QuerySubject)) {
      // Arguments of another type go to the superclass comparison.
      return super.equals(obj);
    }
    QuerySubject other = (QuerySubject) obj;

    if (hasBusinessId() != other.hasBusinessId()) return false;
    if (hasBusinessId()) {
      if (!getBusinessId()
          .equals(other.getBusinessId())) return false;
    }
    if (hasDataSaveCode() != other.hasDataSaveCode()) return false;
    if (hasDataSaveCode()) {
      if (!getDataSaveCode()
          .equals(other.getDataSaveCode())) return false;
    }
    if (hasDataFingerPrint() != other.hasDataFingerPrint()) return false;
    if (hasDataFingerPrint()) {
      if (!getDataFingerPrint()
          .equals(other.getDataFingerPrint())) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // The hash is cached in memoizedHashCode, where 0 means not yet computed.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes in the descriptor, then the number and value of each present field using different
    // primes. With only businessId present the result is ((19*41 + d)*37 + 1)*53 + h, where d and
    // h are the descriptor and value hashes, before unknown fields are folded in with 29.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasBusinessId()) {
      hash = (37 * hash) + BUSINESSID_FIELD_NUMBER;
      hash = (53 * hash) + getBusinessId().hashCode();
    }
    if (hasDataSaveCode()) {
      hash = (37 * hash) + DATASAVECODE_FIELD_NUMBER;
      hash = (53 * hash) + getDataSaveCode().hashCode();
    }
    if (hasDataFingerPrint()) {
      hash = (37 * hash) + DATAFINGERPRINT_FIELD_NUMBER;
      hash = (53 * hash) + getDataFingerPrint().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every byte-based overload delegates to PARSER. PARSER's parseFrom methods throw
   * InvalidProtocolBufferException if the result lacks businessId, as well as on malformed input.
   */
  public static QuerySubject parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static QuerySubject parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static QuerySubject parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static QuerySubject parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static QuerySubject parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static QuerySubject parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Stream overloads go through parseWithIOException, so I/O failures surface as IOException
   * rather than being wrapped in a protobuf exception.
   */
  public static QuerySubject parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static QuerySubject parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix and then exactly that many bytes, so several subjects can be read
   * back to back from one stream. Returns null when the stream is already at its end.
   */
  public static QuerySubject parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static QuerySubject parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads from an existing CodedInputStream positioned at the start of a subject; the stream's own
   * limits decide where the message ends.
   */
  public static QuerySubject parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static QuerySubject parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // A new builder comes from DEFAULT_INSTANCE.toBuilder(), which yields an empty Builder with no
    // bits set.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(QuerySubject prototype) {
    // Copies the prototype's set fields and unknown fields into a fresh builder; the prototype
    // itself is left as it is.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so it skips the merge; any other instance is
    // merged field by field.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      GeneratedMessageV3.BuilderParent parent) {
    // Builder attached to a parent. Edits notify the parent through onChanged, which is how a
    // QueryData builder learns that its nested subject builder has changed.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code com.pelraRen.model.QueryData.QuerySubject}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:com.pelraRen.model.QueryData.QuerySubject)
      QuerySubjectOrBuilder {
    /**
     * Same descriptor as QuerySubject.getDescriptor, exposed on the builder type for reflective
     * callers.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return QueryDataProto.internal_static_com_pelraRen_model_QueryData_QuerySubject_descriptor;
    }

    @Override
    protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return QueryDataProto.internal_static_com_pelraRen_model_QueryData_QuerySubject_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              QuerySubject.class, QuerySubject.Builder.class);
    }

    // Construct using com.pelraRen.model.QueryDataProto.QueryData.QuerySubject.newBuilder()
    private Builder() {
      // The check runs for every builder, but QuerySubject has no message-typed fields, so there
      // is nothing to create eagerly.
      maybeForceBuilderInitialization();
    }

    private Builder(
        GeneratedMessageV3.BuilderParent parent) {
      // The parent is recorded by the superclass so later onChanged calls can notify it.
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (QuerySubject.alwaysUseFieldBuilders) {
      }
    }
    @Override
    public Builder clear() {
      // Resets each field to the empty string and clears its bit, returning the builder to the
      // default-instance state. super.clear also drops unknown fields.
      super.clear();
      businessId_ = "";
      bitField0_ = (bitField0_ & ~0x00000001);
      dataSaveCode_ = "";
      bitField0_ = (bitField0_ & ~0x00000002);
      dataFingerPrint_ = "";
      bitField0_ = (bitField0_ & ~0x00000004);
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return QueryDataProto.internal_static_com_pelraRen_model_QueryData_QuerySubject_descriptor;
    }

    @Override
    public QuerySubject getDefaultInstanceForType() {
      return QuerySubject.getDefaultInstance();
    }

    @Override
    public QuerySubject build() {
      // Throws UninitializedMessageException when businessId was never set; buildPartial skips
      // that check.
      QuerySubject result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public QuerySubject buildPartial() {
      // Copies every field value, set or not, but only the bits that are set, so an unset field's
      // leftover value stays invisible. For example, bits 0x05 produce a subject with businessId
      // and dataFingerPrint present and dataSaveCode absent.
      QuerySubject result = new QuerySubject(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
        to_bitField0_ |= 0x00000001;
      }
      result.businessId_ = businessId_;
      if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
        to_bitField0_ |= 0x00000002;
      }
      result.dataSaveCode_ = dataSaveCode_;
      if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
        to_bitField0_ |= 0x00000004;
      }
      result.dataFingerPrint_ = dataFingerPrint_;
      result.bitField0_ = to_bitField0_;
      // Notifies the builder framework that a message was produced from the current state.
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      // The reflective mutators only narrow the return type to this Builder; their behaviour is
      // the superclass's.
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof QuerySubject) {
        return mergeFrom((QuerySubject)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(QuerySubject other) {
      // Merging the shared default instance changes nothing. Otherwise each field set in other
      // overwrites this builder's value, and fields unset in other leave this builder's values
      // untouched: merging {dataSaveCode} into {businessId} keeps both.
      if (other == QuerySubject.getDefaultInstance()) return this;
      if (other.hasBusinessId()) {
        bitField0_ |= 0x00000001;
        // Copies the raw stored object, String or ByteString, so no UTF-8 conversion happens
        // during the merge.
        businessId_ = other.businessId_;
        onChanged();
      }
      if (other.hasDataSaveCode()) {
        bitField0_ |= 0x00000002;
        dataSaveCode_ = other.dataSaveCode_;
        onChanged();
      }
      if (other.hasDataFingerPrint()) {
        bitField0_ |= 0x00000004;
        dataFingerPrint_ = other.dataFingerPrint_;
        onChanged();
      }
      // Unknown fields from other are added to this builder's set.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // Unlike the message's version, the result is not memoized because the builder can still
      // change.
      if (!hasBusinessId()) {
        return false;
      }
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // Parses into a temporary message and merges it in. On a parse error, the partially read
      // message is still merged in the finally block, and the exception is then rethrown
      // (unwrapped to its I/O cause when there is one). The builder therefore keeps every field
      // that arrived before the failure.
      QuerySubject parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (QuerySubject) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * The builder's own presence bits, using the same layout as the message's; buildPartial copies
     * them across.
     */
    private int bitField0_;

    /**
     * Builder storage starts as the empty string and, like the message's field, may hold either a
     * String or a ByteString.
     */
    private Object businessId_ = "";
    /**
     * <code>required string businessId = 1;</code>
     * @return Whether the businessId field is set.
     */
    @Override
    public boolean hasBusinessId() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * <code>required string businessId = 1;</code>
     * @return The businessId.
     */
    @Override
    public String getBusinessId() {
      // Same lazy decode as the message's getter, with the branches in the other order; only valid
      // UTF-8 is cached back as a String.
      Object ref = businessId_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          businessId_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>required string businessId = 1;</code>
     * @return The bytes for businessId.
     */
    @Override
    public ByteString
        getBusinessIdBytes() {
      // Encodes a String value once and keeps the resulting bytes in the field.
      Object ref = businessId_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        businessId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>required string businessId = 1;</code>
     * @param value The businessId to set.
     * @return This builder for chaining.
     */
    public Builder setBusinessId(
        String value) {
      // Null is rejected. An empty string is accepted and still sets bit 0x01, so hasBusinessId
      // returns true and the field is written out with length 0.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
      businessId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required string businessId = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearBusinessId() {
      // Clears bit 0x01 and restores the default instance's empty string, so build will fail again
      // until businessId is set.
      bitField0_ = (bitField0_ & ~0x00000001);
      businessId_ = getDefaultInstance().getBusinessId();
      onChanged();
      return this;
    }
    /**
     * <code>required string businessId = 1;</code>
     * @param value The bytes for businessId to set.
     * @return This builder for chaining.
     */
    public Builder setBusinessIdBytes(
        ByteString value) {
      // Stores the ByteString as given without a UTF-8 check. Invalid bytes are decoded with
      // replacement characters by getBusinessId but written out unchanged.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
      businessId_ = value;
      onChanged();
      return this;
    }

    /**
     * dataSaveCode in the builder, presence bit 0x02.
     */
    private Object dataSaveCode_ = "";
    /**
     * <code>optional string dataSaveCode = 2;</code>
     * @return Whether the dataSaveCode field is set.
     */
    @Override
    public boolean hasDataSaveCode() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * <code>optional string dataSaveCode = 2;</code>
     * @return The dataSaveCode.
     */
    @Override
    public String getDataSaveCode() {
      // Decodes stored bytes and caches the String only when they are valid UTF-8.
      Object ref = dataSaveCode_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          dataSaveCode_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string dataSaveCode = 2;</code>
     * @return The bytes for dataSaveCode.
     */
    @Override
    public ByteString
        getDataSaveCodeBytes() {
      Object ref = dataSaveCode_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        dataSaveCode_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string dataSaveCode = 2;</code>
     * @param value The dataSaveCode to set.
     * @return This builder for chaining.
     */
    public Builder setDataSaveCode(
        String value) {
      // Rejects null; any other string, including the empty one, marks dataSaveCode present.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
      dataSaveCode_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string dataSaveCode = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearDataSaveCode() {
      // Clears bit 0x02 so writeTo and equals ignore the field again.
      bitField0_ = (bitField0_ & ~0x00000002);
      dataSaveCode_ = getDefaultInstance().getDataSaveCode();
      onChanged();
      return this;
    }
    /**
     * <code>optional string dataSaveCode = 2;</code>
     * @param value The bytes for dataSaveCode to set.
     * @return This builder for chaining.
     */
    public Builder setDataSaveCodeBytes(
        ByteString value) {
      // Accepts raw bytes without validating them as UTF-8.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
      dataSaveCode_ = value;
      onChanged();
      return this;
    }

    /**
     * dataFingerPrint in the builder, presence bit 0x04.
     */
    private Object dataFingerPrint_ = "";
    /**
     * <code>optional string dataFingerPrint = 3;</code>
     * @return Whether the dataFingerPrint field is set.
     */
    @Override
    public boolean hasDataFingerPrint() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * <code>optional string dataFingerPrint = 3;</code>
     * @return The dataFingerPrint.
     */
    @Override
    public String getDataFingerPrint() {
      // Lazy decoding with caching of valid UTF-8 only, as for the other strings.
      Object ref = dataFingerPrint_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          dataFingerPrint_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string dataFingerPrint = 3;</code>
     * @return The bytes for dataFingerPrint.
     */
    @Override
    public ByteString
        getDataFingerPrintBytes() {
      Object ref = dataFingerPrint_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        dataFingerPrint_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string dataFingerPrint = 3;</code>
     * @param value The dataFingerPrint to set.
     * @return This builder for chaining.
     */
    public Builder setDataFingerPrint(
        String value) {
      // Null is rejected before the bit is set, so a failed call leaves the builder unchanged.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
      dataFingerPrint_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string dataFingerPrint = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearDataFingerPrint() {
      // Resets dataFingerPrint to the default empty string and clears bit 0x04.
      bitField0_ = (bitField0_ & ~0x00000004);
      dataFingerPrint_ = getDefaultInstance().getDataFingerPrint();
      onChanged();
      return this;
    }
    /**
     * <code>optional string dataFingerPrint = 3;</code>
     * @param value The bytes for dataFingerPrint to set.
     * @return This builder for chaining.
     */
    public Builder setDataFingerPrintBytes(
        ByteString value) {
      // Stores bytes as given; they are serialised unchanged.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
      dataFingerPrint_ = value;
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Replaces the builder's unknown fields entirely; the result goes into the next built
      // subject.
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:com.pelraRen.model.QueryData.QuerySubject)
  }

  // @@protoc_insertion_point(class_scope:com.pelraRen.model.QueryData.QuerySubject)
  private static final QuerySubject DEFAULT_INSTANCE;
  static {
    // Single shared empty subject, used by getDefaultInstance, by getters when field 4 is unset,
    // and as the starting point for every new builder.
    DEFAULT_INSTANCE = new QuerySubject();
  }

  public static QuerySubject getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Deprecated
  public static final Parser<QuerySubject>
      PARSER = new AbstractParser<QuerySubject>() {
    @Override
    public QuerySubject parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse creates a new subject through the private stream constructor. parsePartialFrom
      // performs no required-field check; AbstractParser's parseFrom methods add it.
      return new QuerySubject(input, extensionRegistry);
    }
  };

  public static Parser<QuerySubject> parser() {
    // Returns the same parser instance as the PARSER field.
    return PARSER;
  }

  @Override
  public Parser<QuerySubject> getParserForType() {
    return PARSER;
  }

  @Override
  public QuerySubject getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  }

  /**
   * Presence bits for QueryData: 0x01 mackey, 0x02 appId, 0x04 interfaceCode, 0x08 querySubject,
   * 0x10 returnCode, 0x20 returnMessage, so field number n uses bit n-1.
   */
  private int bitField0_;
  public static final int MACKEY_FIELD_NUMBER = 1;
  /**
   * Holds a String or a ByteString. Volatile publishes the cached conversion done by the getters
   * below to other reading threads.
   */
  private volatile Object mackey_;
  /**
   * <code>required string mackey = 1;</code>
   * @return Whether the mackey field is set.
   */
  @Override
  public boolean hasMackey() {
    return ((bitField0_ & 0x00000001) == 0x00000001);
  }
  /**
   * <code>required string mackey = 1;</code>
   * @return The mackey.
   */
  @Override
  public String getMackey() {
    // Decodes stored bytes on first access and caches the String only if the bytes are valid
    // UTF-8; otherwise it decodes again each time.
    Object ref = mackey_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        mackey_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string mackey = 1;</code>
   * @return The bytes for mackey.
   */
  @Override
  public ByteString
      getMackeyBytes() {
    // Encodes a String to UTF-8 once and caches the bytes, leaving a ByteString in the field until
    // the next String read.
    Object ref = mackey_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      mackey_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int APPID_FIELD_NUMBER = 2;
  /**
   * appId, required, with the same dual-form storage and bit 0x02.
   */
  private volatile Object appId_;
  /**
   * <code>required string appId = 2;</code>
   * @return Whether the appId field is set.
   */
  @Override
  public boolean hasAppId() {
    return ((bitField0_ & 0x00000002) == 0x00000002);
  }
  /**
   * <code>required string appId = 2;</code>
   * @return The appId.
   */
  @Override
  public String getAppId() {
    // Lazy UTF-8 decoding with caching of valid input only.
    Object ref = appId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        appId_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string appId = 2;</code>
   * @return The bytes for appId.
   */
  @Override
  public ByteString
      getAppIdBytes() {
    // Returns stored bytes, or encodes and caches a String value.
    Object ref = appId_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      appId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int INTERFACECODE_FIELD_NUMBER = 3;
  /**
   * interfaceCode, required, presence bit 0x04.
   */
  private volatile Object interfaceCode_;
  /**
   * <code>required string interfaceCode = 3;</code>
   * @return Whether the interfaceCode field is set.
   */
  @Override
  public boolean hasInterfaceCode() {
    return ((bitField0_ & 0x00000004) == 0x00000004);
  }
  /**
   * <code>required string interfaceCode = 3;</code>
   * @return The interfaceCode.
   */
  @Override
  public String getInterfaceCode() {
    // Returns the empty string when interfaceCode is unset; use hasInterfaceCode to tell unset
    // from empty.
    Object ref = interfaceCode_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        interfaceCode_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string interfaceCode = 3;</code>
   * @return The bytes for interfaceCode.
   */
  @Override
  public ByteString
      getInterfaceCodeBytes() {
    // Encodes once and caches the ByteString form.
    Object ref = interfaceCode_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      interfaceCode_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int QUERYSUBJECT_FIELD_NUMBER = 4;
  /**
   * Null when the field never arrived. Unlike the strings it has a single form, so no conversion
   * is cached here.
   */
  private QuerySubject querySubject_;
  /**
   * <code>optional .com.pelraRen.model.QueryData.QuerySubject querySubject = 4;</code>
   * @return Whether the querySubject field is set.
   */
  @Override
  public boolean hasQuerySubject() {
    return ((bitField0_ & 0x00000008) == 0x00000008);
  }
  /**
   * <code>optional .com.pelraRen.model.QueryData.QuerySubject querySubject = 4;</code>
   * @return The querySubject.
   */
  @Override
  public QuerySubject getQuerySubject() {
    // Returns the shared empty QuerySubject instead of null when unset, so callers must use
    // hasQuerySubject to tell an absent subject from an empty one.
    return querySubject_ == null ? QuerySubject.getDefaultInstance() : querySubject_;
  }
  /**
   * <code>optional .com.pelraRen.model.QueryData.QuerySubject querySubject = 4;</code>
   */
  @Override
  public QuerySubjectOrBuilder getQuerySubjectOrBuilder() {
    // The message already is its own read-only view, so this returns the same object as
    // getQuerySubject.
    return querySubject_ == null ? QuerySubject.getDefaultInstance() : querySubject_;
  }

  public static final int RETURNCODE_FIELD_NUMBER = 5;
  /**
   * returnCode, optional, bit 0x10.
   */
  private volatile Object returnCode_;
  /**
   * <code>optional string returnCode = 5;</code>
   * @return Whether the returnCode field is set.
   */
  @Override
  public boolean hasReturnCode() {
    return ((bitField0_ & 0x00000010) == 0x00000010);
  }
  /**
   * <code>optional string returnCode = 5;</code>
   * @return The returnCode.
   */
  @Override
  public String getReturnCode() {
    // Decodes and caches valid UTF-8 only.
    Object ref = returnCode_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        returnCode_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string returnCode = 5;</code>
   * @return The bytes for returnCode.
   */
  @Override
  public ByteString
      getReturnCodeBytes() {
    Object ref = returnCode_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      returnCode_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int RETURNMESSAGE_FIELD_NUMBER = 6;
  /**
   * returnMessage, optional, bit 0x20.
   */
  private volatile Object returnMessage_;
  /**
   * <code>optional string returnMessage = 6;</code>
   * @return Whether the returnMessage field is set.
   */
  @Override
  public boolean hasReturnMessage() {
    return ((bitField0_ & 0x00000020) == 0x00000020);
  }
  /**
   * <code>optional string returnMessage = 6;</code>
   * @return The returnMessage.
   */
  @Override
  public String getReturnMessage() {
    // Returns the empty string when unset, as every string getter here does.
    Object ref = returnMessage_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        returnMessage_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string returnMessage = 6;</code>
   * @return The bytes for returnMessage.
   */
  @Override
  public ByteString
      getReturnMessageBytes() {
    Object ref = returnMessage_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      returnMessage_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Same three-state cache as QuerySubject's: -1 unknown, 0 incomplete, 1 complete.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // mackey, appId and interfaceCode are all required. The first missing one stores 0, so later
    // calls return at once.
    if (!hasMackey()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasAppId()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasInterfaceCode()) {
      memoizedIsInitialized = 0;
      return false;
    }
    // A present subject must itself have businessId, while an absent subject does not fail the
    // check. A message with all three strings and no subject therefore passes.
    if (hasQuerySubject()) {
      if (!getQuerySubject().isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Writes fields in number order 1 to 6 when their bits are set. The subject goes out as a
    // length-delimited nested message with tag 34, and its length comes from the subject's cached
    // size.
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      GeneratedMessageV3.writeString(output, 1, mackey_);
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      GeneratedMessageV3.writeString(output, 2, appId_);
    }
    if (((bitField0_ & 0x00000004) == 0x00000004)) {
      GeneratedMessageV3.writeString(output, 3, interfaceCode_);
    }
    if (((bitField0_ & 0x00000008) == 0x00000008)) {
      output.writeMessage(4, getQuerySubject());
    }
    if (((bitField0_ & 0x00000010) == 0x00000010)) {
      GeneratedMessageV3.writeString(output, 5, returnCode_);
    }
    if (((bitField0_ & 0x00000020) == 0x00000020)) {
      GeneratedMessageV3.writeString(output, 6, returnMessage_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // Uses the same -1 sentinel as QuerySubject; the first call computes and stores the size.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      size += GeneratedMessageV3.computeStringSize(1, mackey_);
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      size += GeneratedMessageV3.computeStringSize(2, appId_);
    }
    if (((bitField0_ & 0x00000004) == 0x00000004)) {
      size += GeneratedMessageV3.computeStringSize(3, interfaceCode_);
    }
    if (((bitField0_ & 0x00000008) == 0x00000008)) {
      // The nested size is the tag byte, a varint of the subject's own size, and that size. A
      // 5-byte subject adds 1 + 1 + 5 = 7.
      size += CodedOutputStream
        .computeMessageSize(4, getQuerySubject());
    }
    if (((bitField0_ & 0x00000010) == 0x00000010)) {
      size += GeneratedMessageV3.computeStringSize(5, returnCode_);
    }
    if (((bitField0_ & 0x00000020) == 0x00000020)) {
      size += GeneratedMessageV3.computeStringSize(6, returnMessage_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // Compares presence first and then values for each of the six fields, and finally the unknown
    // fields; an unset field's stored default never decides the result.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof QueryData)) {
      return super.equals(obj);
    }
    QueryData other = (QueryData) obj;

    if (hasMackey() != other.hasMackey()) return false;
    if (hasMackey()) {
      if (!getMackey()
          .equals(other.getMackey())) return false;
    }
    if (hasAppId() != other.hasAppId()) return false;
    if (hasAppId()) {
      if (!getAppId()
          .equals(other.getAppId())) return false;
    }
    if (hasInterfaceCode() != other.hasInterfaceCode()) return false;
    if (hasInterfaceCode()) {
      if (!getInterfaceCode()
          .equals(other.getInterfaceCode())) return false;
    }
    if (hasQuerySubject() != other.hasQuerySubject()) return false;
    if (hasQuerySubject()) {
      // The nested subjects are compared with QuerySubject.equals, so their presence bits and
      // unknown fields count too.
      if (!getQuerySubject()
          .equals(other.getQuerySubject())) return false;
    }
    if (hasReturnCode() != other.hasReturnCode()) return false;
    if (hasReturnCode()) {
      if (!getReturnCode()
          .equals(other.getReturnCode())) return false;
    }
    if (hasReturnMessage() != other.hasReturnMessage()) return false;
    if (hasReturnMessage()) {
      if (!getReturnMessage()
          .equals(other.getReturnMessage())) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Cached after the first computation, with 0 meaning not yet computed.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Same mixing scheme as QuerySubject, applied over six fields; the nested subject contributes
    // its own hashCode.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasMackey()) {
      hash = (37 * hash) + MACKEY_FIELD_NUMBER;
      hash = (53 * hash) + getMackey().hashCode();
    }
    if (hasAppId()) {
      hash = (37 * hash) + APPID_FIELD_NUMBER;
      hash = (53 * hash) + getAppId().hashCode();
    }
    if (hasInterfaceCode()) {
      hash = (37 * hash) + INTERFACECODE_FIELD_NUMBER;
      hash = (53 * hash) + getInterfaceCode().hashCode();
    }
    if (hasQuerySubject()) {
      hash = (37 * hash) + QUERYSUBJECT_FIELD_NUMBER;
      hash = (53 * hash) + getQuerySubject().hashCode();
    }
    if (hasReturnCode()) {
      hash = (37 * hash) + RETURNCODE_FIELD_NUMBER;
      hash = (53 * hash) + getReturnCode().hashCode();
    }
    if (hasReturnMessage()) {
      hash = (37 * hash) + RETURNMESSAGE_FIELD_NUMBER;
      hash = (53 * hash) + getReturnMessage().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Byte-based overloads delegate to PARSER. They reject input missing mackey, appId or
   * interfaceCode, or with a present subject that lacks businessId.
   */
  public static QueryData parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static QueryData parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static QueryData parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static QueryData parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static QueryData parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static QueryData parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * InputStream forms report stream I/O failures as IOException.
   */
  public static QueryData parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static QueryData parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix and then that many bytes, and returns null at end of stream, so
   * consecutive messages can share one stream.
   */
  public static QueryData parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static QueryData parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads from a caller-positioned CodedInputStream until its limit or end.
   */
  public static QueryData parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static QueryData parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starts from the default instance, giving a builder with no bits set.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(QueryData prototype) {
    // Copies the prototype's present fields, merging its subject, into a fresh builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to merge, so a bare Builder is returned.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      GeneratedMessageV3.BuilderParent parent) {
    // Child builder that reports changes to its parent through onChanged.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code com.pelraRen.model.QueryData}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:com.pelraRen.model.QueryData)
      QueryDataOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      // Mutable counterpart of QueryData. Setters update a field and its bit in this builder's
      // bitField0_, and build or buildPartial copies both into a new immutable message.
      return QueryDataProto.internal_static_com_pelraRen_model_QueryData_descriptor;
    }

    @Override
    protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return QueryDataProto.internal_static_com_pelraRen_model_QueryData_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              QueryData.class, QueryData.Builder.class);
    }

    // Construct using com.pelraRen.model.QueryDataProto.QueryData.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        GeneratedMessageV3.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When GeneratedMessageV3.alwaysUseFieldBuilders is on, the nested subject builder is
      // created up front instead of on first request.
      if (QueryData.alwaysUseFieldBuilders) {
        getQuerySubjectFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // super.clear drops unknown fields; each field below returns to its default with its bit
      // cleared.
      super.clear();
      mackey_ = "";
      bitField0_ = (bitField0_ & ~0x00000001);
      appId_ = "";
      bitField0_ = (bitField0_ & ~0x00000002);
      interfaceCode_ = "";
      bitField0_ = (bitField0_ & ~0x00000004);
      // With no field builder the stored subject is dropped. Once a field builder exists it is
      // cleared in place, so a QuerySubject.Builder handed out earlier stays attached.
      if (querySubjectBuilder_ == null) {
        querySubject_ = null;
      } else {
        querySubjectBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000008);
      returnCode_ = "";
      bitField0_ = (bitField0_ & ~0x00000010);
      returnMessage_ = "";
      bitField0_ = (bitField0_ & ~0x00000020);
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return QueryDataProto.internal_static_com_pelraRen_model_QueryData_descriptor;
    }

    @Override
    public QueryData getDefaultInstanceForType() {
      return QueryData.getDefaultInstance();
    }

    @Override
    public QueryData build() {
      // Throws UninitializedMessageException when mackey, appId or interfaceCode is missing, or
      // when a present subject lacks businessId.
      QueryData result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public QueryData buildPartial() {
      // Copies all values, but only the presence bits that are set, into a new message.
      QueryData result = new QueryData(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
        to_bitField0_ |= 0x00000001;
      }
      result.mackey_ = mackey_;
      if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
        to_bitField0_ |= 0x00000002;
      }
      result.appId_ = appId_;
      if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
        to_bitField0_ |= 0x00000004;
      }
      result.interfaceCode_ = interfaceCode_;
      if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
        to_bitField0_ |= 0x00000008;
      }
      // Without a field builder the stored subject, possibly null, is copied. Otherwise the
      // current subject is taken from the field builder, which produces it from the nested builder
      // when that was used.
      if (querySubjectBuilder_ == null) {
        result.querySubject_ = querySubject_;
      } else {
        result.querySubject_ = querySubjectBuilder_.build();
      }
      if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
        to_bitField0_ |= 0x00000010;
      }
      result.returnCode_ = returnCode_;
      if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
        to_bitField0_ |= 0x00000020;
      }
      result.returnMessage_ = returnMessage_;
      result.bitField0_ = to_bitField0_;
      // Marks this builder as having produced a message.
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      // Reflective mutators only narrow the return type; the superclass does the work.
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(Message other) {
      // QueryData arguments take the typed merge; other messages are merged reflectively by the
      // superclass.
      if (other instanceof QueryData) {
        return mergeFrom((QueryData)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(QueryData other) {
      // Present scalar fields from other overwrite this builder's. The subject is not overwritten
      // but passed to mergeQuerySubject, so nested fields from both sides combine.
      if (other == QueryData.getDefaultInstance()) return this;
      if (other.hasMackey()) {
        bitField0_ |= 0x00000001;
        mackey_ = other.mackey_;
        onChanged();
      }
      if (other.hasAppId()) {
        bitField0_ |= 0x00000002;
        appId_ = other.appId_;
        onChanged();
      }
      if (other.hasInterfaceCode()) {
        bitField0_ |= 0x00000004;
        interfaceCode_ = other.interfaceCode_;
        onChanged();
      }
      if (other.hasQuerySubject()) {
        mergeQuerySubject(other.getQuerySubject());
      }
      if (other.hasReturnCode()) {
        bitField0_ |= 0x00000010;
        returnCode_ = other.returnCode_;
        onChanged();
      }
      if (other.hasReturnMessage()) {
        bitField0_ |= 0x00000020;
        returnMessage_ = other.returnMessage_;
        onChanged();
      }
      // Unknown fields from other are added, then listeners are told the builder changed.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // Same checks as the message's isInitialized, but evaluated fresh each time since the
      // builder is mutable.
      if (!hasMackey()) {
        return false;
      }
      if (!hasAppId()) {
        return false;
      }
      if (!hasInterfaceCode()) {
        return false;
      }
      if (hasQuerySubject()) {
        // getQuerySubject reads through the field builder if one exists, so edits made on a nested
        // builder are checked too.
        if (!getQuerySubject().isInitialized()) {
          return false;
        }
      }
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // Parses into a temporary message and merges it. On failure, the partial message is still
      // merged before the rethrow, so fields read before the error stay in the builder.
      QueryData parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (QueryData) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * The builder's presence bits, in the same layout as QueryData's.
     */
    private int bitField0_;

    /**
     * Builder-side mackey, starting as the empty string with bit 0x01 clear.
     */
    private Object mackey_ = "";
    /**
     * <code>required string mackey = 1;</code>
     * @return Whether the mackey field is set.
     */
    @Override
    public boolean hasMackey() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * <code>required string mackey = 1;</code>
     * @return The mackey.
     */
    @Override
    public String getMackey() {
      // Lazy decode with caching of valid UTF-8, as in the message.
      Object ref = mackey_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          mackey_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>required string mackey = 1;</code>
     * @return The bytes for mackey.
     */
    @Override
    public ByteString
        getMackeyBytes() {
      // Encodes a String once and keeps the bytes in the field.
      Object ref = mackey_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        mackey_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>required string mackey = 1;</code>
     * @param value The mackey to set.
     * @return This builder for chaining.
     */
    public Builder setMackey(
        String value) {
      // Rejects null; any other string, even empty, sets bit 0x01 and satisfies the required-field
      // check.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
      mackey_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required string mackey = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearMackey() {
      // Clears bit 0x01 and restores the empty default, so build fails until mackey is set again.
      bitField0_ = (bitField0_ & ~0x00000001);
      mackey_ = getDefaultInstance().getMackey();
      onChanged();
      return this;
    }
    /**
     * <code>required string mackey = 1;</code>
     * @param value The bytes for mackey to set.
     * @return This builder for chaining.
     */
    public Builder setMackeyBytes(
        ByteString value) {
      // Stores bytes without a UTF-8 check; they are written out exactly as given.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
      mackey_ = value;
      onChanged();
      return this;
    }

    /**
     * Builder-side appId with presence bit 0x02.
     */
    private Object appId_ = "";
    /**
     * <code>required string appId = 2;</code>
     * @return Whether the appId field is set.
     */
    @Override
    public boolean hasAppId() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * <code>required string appId = 2;</code>
     * @return The appId.
     */
    @Override
    public String getAppId() {
      // Decodes and caches valid UTF-8 only.
      Object ref = appId_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          appId_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>required string appId = 2;</code>
     * @return The bytes for appId.
     */
    @Override
    public ByteString
        getAppIdBytes() {
      Object ref = appId_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        appId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>required string appId = 2;</code>
     * @param value The appId to set.
     * @return This builder for chaining.
     */
    public Builder setAppId(
        String value) {
      // Rejects null, then marks appId present with bit 0x02.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
      appId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required string appId = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearAppId() {
      // Clears bit 0x02 and restores the empty default.
      bitField0_ = (bitField0_ & ~0x00000002);
      appId_ = getDefaultInstance().getAppId();
      onChanged();
      return this;
    }
    /**
     * <code>required string appId = 2;</code>
     * @param value The bytes for appId to set.
     * @return This builder for chaining.
     */
    public Builder setAppIdBytes(
        ByteString value) {
      // Accepts raw bytes without validation.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
      appId_ = value;
      onChanged();
      return this;
    }

    /**
     * Builder-side interfaceCode with presence bit 0x04.
     */
    private Object interfaceCode_ = "";
    /**
     * <code>required string interfaceCode = 3;</code>
     * @return Whether the interfaceCode field is set.
     */
    @Override
    public boolean hasInterfaceCode() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * <code>required string interfaceCode = 3;</code>
     * @return The interfaceCode.
     */
    @Override
    public String getInterfaceCode() {
      // Lazy decode, caching valid UTF-8 only.
      Object ref = interfaceCode_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          interfaceCode_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>required string interfaceCode = 3;</code>
     * @return The bytes for interfaceCode.
     */
    @Override
    public ByteString
        getInterfaceCodeBytes() {
      Object ref = interfaceCode_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        interfaceCode_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>required string interfaceCode = 3;</code>
     * @param value The interfaceCode to set.
     * @return This builder for chaining.
     */
    public Builder setInterfaceCode(
        String value) {
      // Rejects null; an empty string still marks interfaceCode present.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
      interfaceCode_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required string interfaceCode = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearInterfaceCode() {
      // Clears bit 0x04 and resets the value.
      bitField0_ = (bitField0_ & ~0x00000004);
      interfaceCode_ = getDefaultInstance().getInterfaceCode();
      onChanged();
      return this;
    }
    /**
     * <code>required string interfaceCode = 3;</code>
     * @param value The bytes for interfaceCode to set.
     * @return This builder for chaining.
     */
    public Builder setInterfaceCodeBytes(
        ByteString value) {
      // Stores bytes unchanged without a UTF-8 check.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
      interfaceCode_ = value;
      onChanged();
      return this;
    }

    /**
     * The subject lives in querySubject_ until getQuerySubjectFieldBuilder is first called. From
     * then on querySubjectBuilder_ owns it and querySubject_ stays null, so every accessor below
     * checks which of the two is active.
     */
    private QuerySubject querySubject_;
    private SingleFieldBuilderV3<
        QuerySubject, QuerySubject.Builder, QuerySubjectOrBuilder> querySubjectBuilder_;
    /**
     * <code>optional .com.pelraRen.model.QueryData.QuerySubject querySubject = 4;</code>
     * @return Whether the querySubject field is set.
     */
    @Override
    public boolean hasQuerySubject() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    /**
     * <code>optional .com.pelraRen.model.QueryData.QuerySubject querySubject = 4;</code>
     * @return The querySubject.
     */
    @Override
    public QuerySubject getQuerySubject() {
      // Returns the default subject when nothing is set; with a field builder, it returns that
      // builder's current message.
      if (querySubjectBuilder_ == null) {
        return querySubject_ == null ? QuerySubject.getDefaultInstance() : querySubject_;
      } else {
        return querySubjectBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .com.pelraRen.model.QueryData.QuerySubject querySubject = 4;</code>
     */
    public Builder setQuerySubject(QuerySubject value) {
      // Null is rejected on the plain path; with a field builder, the value is handed to
      // setMessage. Either way bit 0x08 is set afterwards.
      if (querySubjectBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        querySubject_ = value;
        onChanged();
      } else {
        querySubjectBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000008;
      return this;
    }
    /**
     * <code>optional .com.pelraRen.model.QueryData.QuerySubject querySubject = 4;</code>
     */
    public Builder setQuerySubject(
        QuerySubject.Builder builderForValue) {
      // Builds the given nested builder, which throws if businessId is missing there. The stored
      // subject is a snapshot, so later changes to builderForValue do not show up.
      if (querySubjectBuilder_ == null) {
        querySubject_ = builderForValue.build();
        onChanged();
      } else {
        querySubjectBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000008;
      return this;
    }
    /**
     * <code>optional .com.pelraRen.model.QueryData.QuerySubject querySubject = 4;</code>
     */
    public Builder mergeQuerySubject(QuerySubject value) {
      // Merges only when a non-default subject is already present; otherwise the given value
      // replaces the field. Current {businessId b} merged with {dataFingerPrint f} gives {b, f},
      // while merging into an unset field gives just {f}. buildPartial skips the required-field
      // check.
      if (querySubjectBuilder_ == null) {
        if (((bitField0_ & 0x00000008) == 0x00000008) &&
            querySubject_ != null &&
            querySubject_ != QuerySubject.getDefaultInstance()) {
          querySubject_ =
            QuerySubject.newBuilder(querySubject_).mergeFrom(value).buildPartial();
        } else {
          querySubject_ = value;
        }
        onChanged();
      } else {
        querySubjectBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000008;
      return this;
    }
    /**
     * <code>optional .com.pelraRen.model.QueryData.QuerySubject querySubject = 4;</code>
     */
    public Builder clearQuerySubject() {
      // Drops the stored subject, or clears the field builder in place, and clears bit 0x08.
      if (querySubjectBuilder_ == null) {
        querySubject_ = null;
        onChanged();
      } else {
        querySubjectBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000008);
      return this;
    }
    /**
     * <code>optional .com.pelraRen.model.QueryData.QuerySubject querySubject = 4;</code>
     */
    public QuerySubject.Builder getQuerySubjectBuilder() {
      // Sets bit 0x08 before returning, so asking for the nested builder alone makes
      // hasQuerySubject true and causes an empty subject to be written, even if no nested setter
      // is called.
      bitField0_ |= 0x00000008;
      onChanged();
      return getQuerySubjectFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .com.pelraRen.model.QueryData.QuerySubject querySubject = 4;</code>
     */
    @Override
    public QuerySubjectOrBuilder getQuerySubjectOrBuilder() {
      // Prefers the field builder's live view, so reads reflect nested edits that have not yet
      // been built.
      if (querySubjectBuilder_ != null) {
        return querySubjectBuilder_.getMessageOrBuilder();
      } else {
        return querySubject_ == null ?
            QuerySubject.getDefaultInstance() : querySubject_;
      }
    }
    /**
     * <code>optional .com.pelraRen.model.QueryData.QuerySubject querySubject = 4;</code>
     */
    private SingleFieldBuilderV3<
        QuerySubject, QuerySubject.Builder, QuerySubjectOrBuilder>
        getQuerySubjectFieldBuilder() {
      // Created lazily from the current value, with this builder as parent so nested edits call
      // onChanged here, and with isClean() passing this builder's clean state. Afterwards
      // querySubject_ is nulled so the field builder is its only holder.
      if (querySubjectBuilder_ == null) {
        querySubjectBuilder_ = new SingleFieldBuilderV3<>(
                getQuerySubject(),
                getParentForChildren(),
                isClean());
        querySubject_ = null;
      }
      return querySubjectBuilder_;
    }

    /**
     * Builder-side returnCode, optional, presence bit 0x10.
     */
    private Object returnCode_ = "";
    /**
     * <code>optional string returnCode = 5;</code>
     * @return Whether the returnCode field is set.
     */
    @Override
    public boolean hasReturnCode() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    /**
     * <code>optional string returnCode = 5;</code>
     * @return The returnCode.
     */
    @Override
    public String getReturnCode() {
      // Decodes and caches valid UTF-8 only.
      Object ref = returnCode_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          returnCode_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string returnCode = 5;</code>
     * @return The bytes for returnCode.
     */
    @Override
    public ByteString
        getReturnCodeBytes() {
      Object ref = returnCode_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        returnCode_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string returnCode = 5;</code>
     * @param value The returnCode to set.
     * @return This builder for chaining.
     */
    public Builder setReturnCode(
        String value) {
      // Rejects null, then marks returnCode present.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000010;
      returnCode_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string returnCode = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearReturnCode() {
      // Clears bit 0x10 and resets the value to empty.
      bitField0_ = (bitField0_ & ~0x00000010);
      returnCode_ = getDefaultInstance().getReturnCode();
      onChanged();
      return this;
    }
    /**
     * <code>optional string returnCode = 5;</code>
     * @param value The bytes for returnCode to set.
     * @return This builder for chaining.
     */
    public Builder setReturnCodeBytes(
        ByteString value) {
      // Stores raw bytes unchanged.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000010;
      returnCode_ = value;
      onChanged();
      return this;
    }

    /**
     * Builder-side returnMessage, optional, presence bit 0x20.
     */
    private Object returnMessage_ = "";
    /**
     * <code>optional string returnMessage = 6;</code>
     * @return Whether the returnMessage field is set.
     */
    @Override
    public boolean hasReturnMessage() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    /**
     * <code>optional string returnMessage = 6;</code>
     * @return The returnMessage.
     */
    @Override
    public String getReturnMessage() {
      // Lazy decode with caching of valid UTF-8.
      Object ref = returnMessage_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          returnMessage_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string returnMessage = 6;</code>
     * @return The bytes for returnMessage.
     */
    @Override
    public ByteString
        getReturnMessageBytes() {
      Object ref = returnMessage_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        returnMessage_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string returnMessage = 6;</code>
     * @param value The returnMessage to set.
     * @return This builder for chaining.
     */
    public Builder setReturnMessage(
        String value) {
      // Rejects null; an empty string still sets bit 0x20.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000020;
      returnMessage_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string returnMessage = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearReturnMessage() {
      // Clears bit 0x20 and resets the value.
      bitField0_ = (bitField0_ & ~0x00000020);
      returnMessage_ = getDefaultInstance().getReturnMessage();
      onChanged();
      return this;
    }
    /**
     * <code>optional string returnMessage = 6;</code>
     * @param value The bytes for returnMessage to set.
     * @return This builder for chaining.
     */
    public Builder setReturnMessageBytes(
        ByteString value) {
      // Accepts bytes without a UTF-8 check.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000020;
      returnMessage_ = value;
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Replaces all unknown fields carried by this builder.
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:com.pelraRen.model.QueryData)
  }

  // @@protoc_insertion_point(class_scope:com.pelraRen.model.QueryData)
  private static final QueryData DEFAULT_INSTANCE;
  static {
    // Shared empty QueryData. Returned by getDefaultInstance, used by toBuilder as the starting
    // point of every new builder, and recognised by mergeFrom as a no-op.
    DEFAULT_INSTANCE = new QueryData();
  }

  public static QueryData getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Deprecated
  public static final Parser<QueryData>
      PARSER = new AbstractParser<QueryData>() {
    @Override
    public QueryData parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each call creates a new QueryData through the private stream constructor, with no
      // required-field check; AbstractParser's parseFrom methods add that check.
      return new QueryData(input, extensionRegistry);
    }
  };

  public static Parser<QueryData> parser() {
    // Same instance as the PARSER field.
    return PARSER;
  }

  @Override
  public Parser<QueryData> getParserForType() {
    return PARSER;
  }

  @Override
  public QueryData getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  }

  /**
   * Descriptors and accessor tables for both message types. The static block below fills them
   * once, and every getDescriptor and internalGetFieldAccessorTable in the nested classes reads
   * them.
   */
  private static final Descriptors.Descriptor
    internal_static_com_pelraRen_model_QueryData_descriptor;
  private static final 
    GeneratedMessageV3.FieldAccessorTable
      internal_static_com_pelraRen_model_QueryData_fieldAccessorTable;
  private static final Descriptors.Descriptor
    internal_static_com_pelraRen_model_QueryData_QuerySubject_descriptor;
  private static final 
    GeneratedMessageV3.FieldAccessorTable
      internal_static_com_pelraRen_model_QueryData_QuerySubject_fieldAccessorTable;

  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Not final because it is assigned inside the assigner callback rather than directly in the
   * static block.
   */
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialised form of the schema file, split into string pieces. The protobuf runtime parses
    // it, so changing any byte changes the descriptors built below.
    String[] descriptorData = {
      "\n\017queryData.proto\022\022com.pelraRen.model\"\201\002\n" +
      "\tQueryData\022\016\n\006mackey\030\001 \002(\t\022\r\n\005appId\030\002 \002(\t" +
      "\022\025\n\rinterfaceCode\030\003 \002(\t\022@\n\014querySubject\030" +
      "\004 \001(\0132*.com.pelraRen.model.QueryData.Query" +
      "Subject\022\022\n\nreturnCode\030\005 \001(\t\022\025\n\rreturnMess" +
      "age\030\006 \001(\t\032Q\n\014QuerySubject\022\022\n\nbusinessId\030" +
      "\001 \002(\t\022\024\n\014dataSaveCode\030\002 \001(\t\022\027\n\017dataFinge" +
      "rPrint\030\003 \001(\tB$\n\022com.pelraRen.modelB\016QueryD" +
      "ataProto"
    };
    // Receives the built FileDescriptor and stores it in descriptor. Returning null means no
    // extension registry has to be filled.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = root -> {
            descriptor = root;
            return null;
          };
    // Builds the file descriptor with no dependency files. This has to finish before the lines
    // below, which all read getDescriptor().
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        }, assigner);
    // QueryData is the first top-level message type in the file.
    internal_static_com_pelraRen_model_QueryData_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Accessor names are matched by position to the descriptor's fields and turned into method
    // names such as getMackey and hasAppId for reflective access.
    internal_static_com_pelraRen_model_QueryData_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_pelraRen_model_QueryData_descriptor,
        new String[] { "Mackey", "AppId", "InterfaceCode", "QuerySubject", "ReturnCode", "ReturnMessage", });
    // QuerySubject is looked up as the first type nested inside QueryData, not as a top-level
    // type.
    internal_static_com_pelraRen_model_QueryData_QuerySubject_descriptor =
      internal_static_com_pelraRen_model_QueryData_descriptor.getNestedTypes().get(0);
    // Name order follows the subject's fields, businessId, dataSaveCode and dataFingerPrint, so
    // that reflection maps each field to its accessor.
    internal_static_com_pelraRen_model_QueryData_QuerySubject_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_pelraRen_model_QueryData_QuerySubject_descriptor,
        new String[] { "BusinessId", "DataSaveCode", "DataFingerPrint", });
  }

  // @@protoc_insertion_point(outer_class_scope)
}

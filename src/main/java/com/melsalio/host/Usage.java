package com.melsalio.host;

public final class Usage {

  private Usage() {}

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  public interface UsageRecordOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <pre>
     * 数据类型
     * </pre>
     *
     * <code>.Usage.UsageRecord.TYPE type = 1;</code>
     * @return The enum numeric value on the wire for type.
     */
    int getTypeValue();
    /**
     * <pre>
     * 数据类型
     * </pre>
     *
     * <code>.Usage.UsageRecord.TYPE type = 1;</code>
     * @return The type.
     */
    UsageRecord.TYPE getType();

    /**
     * <code>.Usage.UsageRecord.ENGINE engine = 2;</code>
     * @return The enum numeric value on the wire for engine.
     */
    int getEngineValue();
    /**
     * <code>.Usage.UsageRecord.ENGINE engine = 2;</code>
     * @return The engine.
     */
    UsageRecord.ENGINE getEngine();

    /**
     * <code>.Usage.UsageRecord.NET_TYPE network = 3;</code>
     * @return The enum numeric value on the wire for network.
     */
    int getNetworkValue();
    /**
     * <code>.Usage.UsageRecord.NET_TYPE network = 3;</code>
     * @return The network.
     */
    UsageRecord.NET_TYPE getNetwork();

    /**
     * <pre>
     * 眼镜是否已打开
     * </pre>
     *
     * <code>bool glassesOn = 4;</code>
     * @return The glassesOn.
     */
    boolean getGlassesOn();

    /**
     * <code>int64 time = 5;</code>
     * @return The time.
     */
    long getTime();

    /**
     * <pre>
     * 手机唯一标识
     * </pre>
     *
     * <code>string deviceID = 6;</code>
     * @return The deviceID.
     */
    String getDeviceID();
    /**
     * <pre>
     * 手机唯一标识
     * </pre>
     *
     * <code>string deviceID = 6;</code>
     * @return The bytes for deviceID.
     */
    com.google.protobuf.ByteString
        getDeviceIDBytes();

    /**
     * <pre>
     * 眼镜唯一标识
     * </pre>
     *
     * <code>string glassesID = 7;</code>
     * @return The glassesID.
     */
    String getGlassesID();
    /**
     * <pre>
     * 眼镜唯一标识
     * </pre>
     *
     * <code>string glassesID = 7;</code>
     * @return The bytes for glassesID.
     */
    com.google.protobuf.ByteString
        getGlassesIDBytes();

    /**
     * <pre>
     * 应用版本号
     * </pre>
     *
     * <code>string appVersion = 8;</code>
     * @return The appVersion.
     */
    String getAppVersion();
    /**
     * <pre>
     * 应用版本号
     * </pre>
     *
     * <code>string appVersion = 8;</code>
     * @return The bytes for appVersion.
     */
    com.google.protobuf.ByteString
        getAppVersionBytes();

    /**
     * <pre>
     * 系统主版本号
     * </pre>
     *
     * <code>string deviceVersion = 9;</code>
     * @return The deviceVersion.
     */
    String getDeviceVersion();
    /**
     * <pre>
     * 系统主版本号
     * </pre>
     *
     * <code>string deviceVersion = 9;</code>
     * @return The bytes for deviceVersion.
     */
    com.google.protobuf.ByteString
        getDeviceVersionBytes();

    /**
     * <pre>
     * 系统语言
     * </pre>
     *
     * <code>string language = 10;</code>
     * @return The language.
     */
    String getLanguage();
    /**
     * <pre>
     * 系统语言
     * </pre>
     *
     * <code>string language = 10;</code>
     * @return The bytes for language.
     */
    com.google.protobuf.ByteString
        getLanguageBytes();

    /**
     * <pre>
     * 翻译语言
     * </pre>
     *
     * <code>string translate = 11;</code>
     * @return The translate.
     */
    String getTranslate();
    /**
     * <pre>
     * 翻译语言
     * </pre>
     *
     * <code>string translate = 11;</code>
     * @return The bytes for translate.
     */
    com.google.protobuf.ByteString
        getTranslateBytes();

    /**
     * <code>string data1 = 12;</code>
     * @return The data1.
     */
    String getData1();
    /**
     * <code>string data1 = 12;</code>
     * @return The bytes for data1.
     */
    com.google.protobuf.ByteString
        getData1Bytes();

    /**
     * <code>string data2 = 13;</code>
     * @return The data2.
     */
    String getData2();
    /**
     * <code>string data2 = 13;</code>
     * @return The bytes for data2.
     */
    com.google.protobuf.ByteString
        getData2Bytes();

    /**
     * <pre>
     * 扩展字段1
     * </pre>
     *
     * <code>int64 extra1 = 14;</code>
     * @return The extra1.
     */
    long getExtra1();

    /**
     * <pre>
     * 扩展字段2
     * </pre>
     *
     * <code>int64 extra2 = 15;</code>
     * @return The extra2.
     */
    long getExtra2();

    @Override
    com.google.protobuf.MessageLite getDefaultInstanceForType();

    @Override
    boolean isInitialized();
  }
  /**
   * <pre>
   * 上报记录
   * </pre>
   *
   * Protobuf type {@code Usage.UsageRecord}
   */
  public  static final class UsageRecord extends
      com.google.protobuf.GeneratedMessageLite<
        UsageRecord, UsageRecord.Builder> implements
      UsageRecordOrBuilder {
    private UsageRecord() {
      deviceID_ = "";
      glassesID_ = "";
      appVersion_ = "";
      deviceVersion_ = "";
      language_ = "";
      translate_ = "";
      data1_ = "";
      data2_ = "";
    }
    /**
     * <pre>
     * 数据类型
     * </pre>
     *
     * Protobuf enum {@code Usage.UsageRecord.TYPE}
     */
    public enum TYPE
        implements com.google.protobuf.Internal.EnumLite {
      /**
       * <code>TYPE_STATUS = 0;</code>
       */
      TYPE_STATUS(0),
      /**
       * <code>TYPE_STT = 1;</code>
       */
      TYPE_STT(1),
      /**
       * <code>TYPE_TTS = 2;</code>
       */
      TYPE_TTS(2),
      /**
       * <code>TYPE_PTT = 3;</code>
       */
      TYPE_PTT(3),
      /**
       * <code>TYPE_STT_DATA = 4;</code>
       */
      TYPE_STT_DATA(4),
      /**
       * <code>TYPE_TTS_DATA = 5;</code>
       */
      TYPE_TTS_DATA(5),
      /**
       * <code>TYPE_PTT_DATA = 6;</code>
       */
      TYPE_PTT_DATA(6),
      UNRECOGNIZED(-1),
      ;

      /**
       * <code>TYPE_STATUS = 0;</code>
       */
      public static final int TYPE_STATUS_VALUE = 0;
      /**
       * <code>TYPE_STT = 1;</code>
       */
      public static final int TYPE_STT_VALUE = 1;
      /**
       * <code>TYPE_TTS = 2;</code>
       */
      public static final int TYPE_TTS_VALUE = 2;
      /**
       * <code>TYPE_PTT = 3;</code>
       */
      public static final int TYPE_PTT_VALUE = 3;
      /**
       * <code>TYPE_STT_DATA = 4;</code>
       */
      public static final int TYPE_STT_DATA_VALUE = 4;
      /**
       * <code>TYPE_TTS_DATA = 5;</code>
       */
      public static final int TYPE_TTS_DATA_VALUE = 5;
      /**
       * <code>TYPE_PTT_DATA = 6;</code>
       */
      public static final int TYPE_PTT_DATA_VALUE = 6;


      @Override
      public final int getNumber() {
        if (this == UNRECOGNIZED) {
          throw new IllegalArgumentException(
              "Can't get the number of an unknown enum value.");
        }
        return value;
      }

      /**
       * @param value The numeric wire value of the corresponding enum entry.
       * @return The enum associated with the given numeric wire value.
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static TYPE valueOf(int value) {
        return forNumber(value);
      }

      /**
       * @param value The numeric wire value of the corresponding enum entry.
       * @return The enum associated with the given numeric wire value.
       */
      public static TYPE forNumber(int value) {
        switch (value) {
          case 0: return TYPE_STATUS;
          case 1: return TYPE_STT;
          case 2: return TYPE_TTS;
          case 3: return TYPE_PTT;
          case 4: return TYPE_STT_DATA;
          case 5: return TYPE_TTS_DATA;
          case 6: return TYPE_PTT_DATA;
          default: return null;
        }
      }

      public static com.google.protobuf.Internal.EnumLiteMap<TYPE>
          internalGetValueMap() {
        return internalValueMap;
      }
      private static final com.google.protobuf.Internal.EnumLiteMap<
          TYPE> internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<TYPE>() {
              @Override
              public TYPE findValueByNumber(int number) {
                return TYPE.forNumber(number);
              }
            };

      public static com.google.protobuf.Internal.EnumVerifier
          internalGetVerifier() {
        return TypeVerifier.INSTANCE;
      }

      private static final class TypeVerifier implements
           com.google.protobuf.Internal.EnumVerifier {
        static final com.google.protobuf.Internal.EnumVerifier
            INSTANCE = new TypeVerifier();
        @Override
        public boolean isInRange(int number) {
          return TYPE.forNumber(number) != null;
        }
      };

      private final int value;

      private TYPE(int value) {
        this.value = value;
      }
    }

    /**
     * Protobuf enum {@code Usage.UsageRecord.ENGINE}
     */
    public enum ENGINE
        implements com.google.protobuf.Internal.EnumLite {
      /**
       * <code>ENGINE_MICROSOFT = 0;</code>
       */
      ENGINE_MICROSOFT(0),
      /**
       * <code>ENGINE_IFLYTEK = 1;</code>
       */
      ENGINE_IFLYTEK(1),
      /**
       * <code>ENGINE_GOOGLE = 2;</code>
       */
      ENGINE_GOOGLE(2),
      UNRECOGNIZED(-1),
      ;

      /**
       * <code>ENGINE_MICROSOFT = 0;</code>
       */
      public static final int ENGINE_MICROSOFT_VALUE = 0;
      /**
       * <code>ENGINE_IFLYTEK = 1;</code>
       */
      public static final int ENGINE_IFLYTEK_VALUE = 1;
      /**
       * <code>ENGINE_GOOGLE = 2;</code>
       */
      public static final int ENGINE_GOOGLE_VALUE = 2;


      @Override
      public final int getNumber() {
        if (this == UNRECOGNIZED) {
          throw new IllegalArgumentException(
              "Can't get the number of an unknown enum value.");
        }
        return value;
      }

      /**
       * @param value The numeric wire value of the corresponding enum entry.
       * @return The enum associated with the given numeric wire value.
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static ENGINE valueOf(int value) {
        return forNumber(value);
      }

      /**
       * @param value The numeric wire value of the corresponding enum entry.
       * @return The enum associated with the given numeric wire value.
       */
      public static ENGINE forNumber(int value) {
        switch (value) {
          case 0: return ENGINE_MICROSOFT;
          case 1: return ENGINE_IFLYTEK;
          case 2: return ENGINE_GOOGLE;
          default: return null;
        }
      }

      public static com.google.protobuf.Internal.EnumLiteMap<ENGINE>
          internalGetValueMap() {
        return internalValueMap;
      }
      private static final com.google.protobuf.Internal.EnumLiteMap<
          ENGINE> internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<ENGINE>() {
              @Override
              public ENGINE findValueByNumber(int number) {
                return ENGINE.forNumber(number);
              }
            };

      public static com.google.protobuf.Internal.EnumVerifier
          internalGetVerifier() {
        return EngineVerifier.INSTANCE;
      }

      private static final class EngineVerifier implements
           com.google.protobuf.Internal.EnumVerifier {
        static final com.google.protobuf.Internal.EnumVerifier
            INSTANCE = new EngineVerifier();
        @Override
        public boolean isInRange(int number) {
          return ENGINE.forNumber(number) != null;
        }
      };

      private final int value;

      private ENGINE(int value) {
        this.value = value;
      }
    }

    /**
     * Protobuf enum {@code Usage.UsageRecord.NET_TYPE}
     */
    public enum NET_TYPE
        implements com.google.protobuf.Internal.EnumLite {
      /**
       * <code>NET_TYPE_NONE = 0;</code>
       */
      NET_TYPE_NONE(0),
      /**
       * <code>NET_TYPE_MOBILE = 1;</code>
       */
      NET_TYPE_MOBILE(1),
      /**
       * <code>NET_TYPE_WIFI = 2;</code>
       */
      NET_TYPE_WIFI(2),
      UNRECOGNIZED(-1),
      ;

      /**
       * <code>NET_TYPE_NONE = 0;</code>
       */
      public static final int NET_TYPE_NONE_VALUE = 0;
      /**
       * <code>NET_TYPE_MOBILE = 1;</code>
       */
      public static final int NET_TYPE_MOBILE_VALUE = 1;
      /**
       * <code>NET_TYPE_WIFI = 2;</code>
       */
      public static final int NET_TYPE_WIFI_VALUE = 2;


      @Override
      public final int getNumber() {
        if (this == UNRECOGNIZED) {
          throw new IllegalArgumentException(
              "Can't get the number of an unknown enum value.");
        }
        return value;
      }

      /**
       * @param value The numeric wire value of the corresponding enum entry.
       * @return The enum associated with the given numeric wire value.
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static NET_TYPE valueOf(int value) {
        return forNumber(value);
      }

      /**
       * @param value The numeric wire value of the corresponding enum entry.
       * @return The enum associated with the given numeric wire value.
       */
      public static NET_TYPE forNumber(int value) {
        switch (value) {
          case 0: return NET_TYPE_NONE;
          case 1: return NET_TYPE_MOBILE;
          case 2: return NET_TYPE_WIFI;
          default: return null;
        }
      }

      public static com.google.protobuf.Internal.EnumLiteMap<NET_TYPE>
          internalGetValueMap() {
        return internalValueMap;
      }
      private static final com.google.protobuf.Internal.EnumLiteMap<
          NET_TYPE> internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<NET_TYPE>() {
              @Override
              public NET_TYPE findValueByNumber(int number) {
                return NET_TYPE.forNumber(number);
              }
            };

      public static com.google.protobuf.Internal.EnumVerifier
          internalGetVerifier() {
        return NetTypeVerifier.INSTANCE;
      }

      private static final class NetTypeVerifier implements
           com.google.protobuf.Internal.EnumVerifier {
        static final com.google.protobuf.Internal.EnumVerifier
            INSTANCE = new NetTypeVerifier();
        @Override
        public boolean isInRange(int number) {
          return NET_TYPE.forNumber(number) != null;
        }
      };

      private final int value;

      private NET_TYPE(int value) {
        this.value = value;
      }
    }

    public static final int TYPE_FIELD_NUMBER = 1;
    private int type_;
    /**
     * <pre>
     * 数据类型
     * </pre>
     *
     * <code>.Usage.UsageRecord.TYPE type = 1;</code>
     * @return The enum numeric value on the wire for type.
     */
    @Override
    public int getTypeValue() {
      return type_;
    }
    /**
     * <pre>
     * 数据类型
     * </pre>
     *
     * <code>.Usage.UsageRecord.TYPE type = 1;</code>
     * @return The type.
     */
    @Override
    public TYPE getType() {
      TYPE result = TYPE.forNumber(type_);
      return result == null ? TYPE.UNRECOGNIZED : result;
    }
    /**
     * <pre>
     * 数据类型
     * </pre>
     *
     * <code>.Usage.UsageRecord.TYPE type = 1;</code>
     * @param value The enum numeric value on the wire for type to set.
     */
    private void setTypeValue(int value) {
        type_ = value;
    }
    /**
     * <pre>
     * 数据类型
     * </pre>
     *
     * <code>.Usage.UsageRecord.TYPE type = 1;</code>
     * @param value The type to set.
     */
    private void setType(TYPE value) {
      type_ = value.getNumber();

    }
    /**
     * <pre>
     * 数据类型
     * </pre>
     *
     * <code>.Usage.UsageRecord.TYPE type = 1;</code>
     */
    private void clearType() {

      type_ = 0;
    }

    public static final int ENGINE_FIELD_NUMBER = 2;
    private int engine_;
    /**
     * <code>.Usage.UsageRecord.ENGINE engine = 2;</code>
     * @return The enum numeric value on the wire for engine.
     */
    @Override
    public int getEngineValue() {
      return engine_;
    }
    /**
     * <code>.Usage.UsageRecord.ENGINE engine = 2;</code>
     * @return The engine.
     */
    @Override
    public ENGINE getEngine() {
      ENGINE result = ENGINE.forNumber(engine_);
      return result == null ? ENGINE.UNRECOGNIZED : result;
    }
    /**
     * <code>.Usage.UsageRecord.ENGINE engine = 2;</code>
     * @param value The enum numeric value on the wire for engine to set.
     */
    private void setEngineValue(int value) {
        engine_ = value;
    }
    /**
     * <code>.Usage.UsageRecord.ENGINE engine = 2;</code>
     * @param value The engine to set.
     */
    private void setEngine(ENGINE value) {
      engine_ = value.getNumber();

    }
    /**
     * <code>.Usage.UsageRecord.ENGINE engine = 2;</code>
     */
    private void clearEngine() {

      engine_ = 0;
    }

    public static final int NETWORK_FIELD_NUMBER = 3;
    private int network_;
    /**
     * <code>.Usage.UsageRecord.NET_TYPE network = 3;</code>
     * @return The enum numeric value on the wire for network.
     */
    @Override
    public int getNetworkValue() {
      return network_;
    }
    /**
     * <code>.Usage.UsageRecord.NET_TYPE network = 3;</code>
     * @return The network.
     */
    @Override
    public NET_TYPE getNetwork() {
      NET_TYPE result = NET_TYPE.forNumber(network_);
      return result == null ? NET_TYPE.UNRECOGNIZED : result;
    }
    /**
     * <code>.Usage.UsageRecord.NET_TYPE network = 3;</code>
     * @param value The enum numeric value on the wire for network to set.
     */
    private void setNetworkValue(int value) {
        network_ = value;
    }
    /**
     * <code>.Usage.UsageRecord.NET_TYPE network = 3;</code>
     * @param value The network to set.
     */
    private void setNetwork(NET_TYPE value) {
      network_ = value.getNumber();

    }
    /**
     * <code>.Usage.UsageRecord.NET_TYPE network = 3;</code>
     */
    private void clearNetwork() {

      network_ = 0;
    }

    public static final int GLASSESON_FIELD_NUMBER = 4;
    private boolean glassesOn_;
    /**
     * <pre>
     * 眼镜是否已打开
     * </pre>
     *
     * <code>bool glassesOn = 4;</code>
     * @return The glassesOn.
     */
    @Override
    public boolean getGlassesOn() {
      return glassesOn_;
    }
    /**
     * <pre>
     * 眼镜是否已打开
     * </pre>
     *
     * <code>bool glassesOn = 4;</code>
     * @param value The glassesOn to set.
     */
    private void setGlassesOn(boolean value) {

      glassesOn_ = value;
    }
    /**
     * <pre>
     * 眼镜是否已打开
     * </pre>
     *
     * <code>bool glassesOn = 4;</code>
     */
    private void clearGlassesOn() {

      glassesOn_ = false;
    }

    public static final int TIME_FIELD_NUMBER = 5;
    private long time_;
    /**
     * <code>int64 time = 5;</code>
     * @return The time.
     */
    @Override
    public long getTime() {
      return time_;
    }
    /**
     * <code>int64 time = 5;</code>
     * @param value The time to set.
     */
    private void setTime(long value) {

      time_ = value;
    }
    /**
     * <code>int64 time = 5;</code>
     */
    private void clearTime() {

      time_ = 0L;
    }

    public static final int DEVICEID_FIELD_NUMBER = 6;
    private String deviceID_;
    /**
     * <pre>
     * 手机唯一标识
     * </pre>
     *
     * <code>string deviceID = 6;</code>
     * @return The deviceID.
     */
    @Override
    public String getDeviceID() {
      return deviceID_;
    }
    /**
     * <pre>
     * 手机唯一标识
     * </pre>
     *
     * <code>string deviceID = 6;</code>
     * @return The bytes for deviceID.
     */
    @Override
    public com.google.protobuf.ByteString
        getDeviceIDBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(deviceID_);
    }
    /**
     * <pre>
     * 手机唯一标识
     * </pre>
     *
     * <code>string deviceID = 6;</code>
     * @param value The deviceID to set.
     */
    private void setDeviceID(
        String value) {
      value.getClass();

      deviceID_ = value;
    }
    /**
     * <pre>
     * 手机唯一标识
     * </pre>
     *
     * <code>string deviceID = 6;</code>
     */
    private void clearDeviceID() {

      deviceID_ = getDefaultInstance().getDeviceID();
    }
    /**
     * <pre>
     * 手机唯一标识
     * </pre>
     *
     * <code>string deviceID = 6;</code>
     * @param value The bytes for deviceID to set.
     */
    private void setDeviceIDBytes(
        com.google.protobuf.ByteString value) {
      com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);
      deviceID_ = value.toStringUtf8();

    }

    public static final int GLASSESID_FIELD_NUMBER = 7;
    private String glassesID_;
    /**
     * <pre>
     * 眼镜唯一标识
     * </pre>
     *
     * <code>string glassesID = 7;</code>
     * @return The glassesID.
     */
    @Override
    public String getGlassesID() {
      return glassesID_;
    }
    /**
     * <pre>
     * 眼镜唯一标识
     * </pre>
     *
     * <code>string glassesID = 7;</code>
     * @return The bytes for glassesID.
     */
    @Override
    public com.google.protobuf.ByteString
        getGlassesIDBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(glassesID_);
    }
    /**
     * <pre>
     * 眼镜唯一标识
     * </pre>
     *
     * <code>string glassesID = 7;</code>
     * @param value The glassesID to set.
     */
    private void setGlassesID(
        String value) {
      value.getClass();

      glassesID_ = value;
    }
    /**
     * <pre>
     * 眼镜唯一标识
     * </pre>
     *
     * <code>string glassesID = 7;</code>
     */
    private void clearGlassesID() {

      glassesID_ = getDefaultInstance().getGlassesID();
    }
    /**
     * <pre>
     * 眼镜唯一标识
     * </pre>
     *
     * <code>string glassesID = 7;</code>
     * @param value The bytes for glassesID to set.
     */
    private void setGlassesIDBytes(
        com.google.protobuf.ByteString value) {
      com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);
      glassesID_ = value.toStringUtf8();

    }

    public static final int APPVERSION_FIELD_NUMBER = 8;
    private String appVersion_;
    /**
     * <pre>
     * 应用版本号
     * </pre>
     *
     * <code>string appVersion = 8;</code>
     * @return The appVersion.
     */
    @Override
    public String getAppVersion() {
      return appVersion_;
    }
    /**
     * <pre>
     * 应用版本号
     * </pre>
     *
     * <code>string appVersion = 8;</code>
     * @return The bytes for appVersion.
     */
    @Override
    public com.google.protobuf.ByteString
        getAppVersionBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(appVersion_);
    }
    /**
     * <pre>
     * 应用版本号
     * </pre>
     *
     * <code>string appVersion = 8;</code>
     * @param value The appVersion to set.
     */
    private void setAppVersion(
        String value) {
      value.getClass();

      appVersion_ = value;
    }
    /**
     * <pre>
     * 应用版本号
     * </pre>
     *
     * <code>string appVersion = 8;</code>
     */
    private void clearAppVersion() {

      appVersion_ = getDefaultInstance().getAppVersion();
    }
    /**
     * <pre>
     * 应用版本号
     * </pre>
     *
     * <code>string appVersion = 8;</code>
     * @param value The bytes for appVersion to set.
     */
    private void setAppVersionBytes(
        com.google.protobuf.ByteString value) {
      com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);
      appVersion_ = value.toStringUtf8();

    }

    public static final int DEVICEVERSION_FIELD_NUMBER = 9;
    private String deviceVersion_;
    /**
     * <pre>
     * 系统主版本号
     * </pre>
     *
     * <code>string deviceVersion = 9;</code>
     * @return The deviceVersion.
     */
    @Override
    public String getDeviceVersion() {
      return deviceVersion_;
    }
    /**
     * <pre>
     * 系统主版本号
     * </pre>
     *
     * <code>string deviceVersion = 9;</code>
     * @return The bytes for deviceVersion.
     */
    @Override
    public com.google.protobuf.ByteString
        getDeviceVersionBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(deviceVersion_);
    }
    /**
     * <pre>
     * 系统主版本号
     * </pre>
     *
     * <code>string deviceVersion = 9;</code>
     * @param value The deviceVersion to set.
     */
    private void setDeviceVersion(
        String value) {
      value.getClass();

      deviceVersion_ = value;
    }
    /**
     * <pre>
     * 系统主版本号
     * </pre>
     *
     * <code>string deviceVersion = 9;</code>
     */
    private void clearDeviceVersion() {

      deviceVersion_ = getDefaultInstance().getDeviceVersion();
    }
    /**
     * <pre>
     * 系统主版本号
     * </pre>
     *
     * <code>string deviceVersion = 9;</code>
     * @param value The bytes for deviceVersion to set.
     */
    private void setDeviceVersionBytes(
        com.google.protobuf.ByteString value) {
      com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);
      deviceVersion_ = value.toStringUtf8();

    }

    public static final int LANGUAGE_FIELD_NUMBER = 10;
    private String language_;
    /**
     * <pre>
     * 系统语言
     * </pre>
     *
     * <code>string language = 10;</code>
     * @return The language.
     */
    @Override
    public String getLanguage() {
      return language_;
    }
    /**
     * <pre>
     * 系统语言
     * </pre>
     *
     * <code>string language = 10;</code>
     * @return The bytes for language.
     */
    @Override
    public com.google.protobuf.ByteString
        getLanguageBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(language_);
    }
    /**
     * <pre>
     * 系统语言
     * </pre>
     *
     * <code>string language = 10;</code>
     * @param value The language to set.
     */
    private void setLanguage(
        String value) {
      value.getClass();

      language_ = value;
    }
    /**
     * <pre>
     * 系统语言
     * </pre>
     *
     * <code>string language = 10;</code>
     */
    private void clearLanguage() {

      language_ = getDefaultInstance().getLanguage();
    }
    /**
     * <pre>
     * 系统语言
     * </pre>
     *
     * <code>string language = 10;</code>
     * @param value The bytes for language to set.
     */
    private void setLanguageBytes(
        com.google.protobuf.ByteString value) {
      com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);
      language_ = value.toStringUtf8();

    }

    public static final int TRANSLATE_FIELD_NUMBER = 11;
    private String translate_;
    /**
     * <pre>
     * 翻译语言
     * </pre>
     *
     * <code>string translate = 11;</code>
     * @return The translate.
     */
    @Override
    public String getTranslate() {
      return translate_;
    }
    /**
     * <pre>
     * 翻译语言
     * </pre>
     *
     * <code>string translate = 11;</code>
     * @return The bytes for translate.
     */
    @Override
    public com.google.protobuf.ByteString
        getTranslateBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(translate_);
    }
    /**
     * <pre>
     * 翻译语言
     * </pre>
     *
     * <code>string translate = 11;</code>
     * @param value The translate to set.
     */
    private void setTranslate(
        String value) {
      value.getClass();

      translate_ = value;
    }
    /**
     * <pre>
     * 翻译语言
     * </pre>
     *
     * <code>string translate = 11;</code>
     */
    private void clearTranslate() {

      translate_ = getDefaultInstance().getTranslate();
    }
    /**
     * <pre>
     * 翻译语言
     * </pre>
     *
     * <code>string translate = 11;</code>
     * @param value The bytes for translate to set.
     */
    private void setTranslateBytes(
        com.google.protobuf.ByteString value) {
      com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);
      translate_ = value.toStringUtf8();

    }

    public static final int DATA1_FIELD_NUMBER = 12;
    private String data1_;
    /**
     * <code>string data1 = 12;</code>
     * @return The data1.
     */
    @Override
    public String getData1() {
      return data1_;
    }
    /**
     * <code>string data1 = 12;</code>
     * @return The bytes for data1.
     */
    @Override
    public com.google.protobuf.ByteString
        getData1Bytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(data1_);
    }
    /**
     * <code>string data1 = 12;</code>
     * @param value The data1 to set.
     */
    private void setData1(
        String value) {
      value.getClass();

      data1_ = value;
    }
    /**
     * <code>string data1 = 12;</code>
     */
    private void clearData1() {

      data1_ = getDefaultInstance().getData1();
    }
    /**
     * <code>string data1 = 12;</code>
     * @param value The bytes for data1 to set.
     */
    private void setData1Bytes(
        com.google.protobuf.ByteString value) {
      com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);
      data1_ = value.toStringUtf8();

    }

    public static final int DATA2_FIELD_NUMBER = 13;
    private String data2_;
    /**
     * <code>string data2 = 13;</code>
     * @return The data2.
     */
    @Override
    public String getData2() {
      return data2_;
    }
    /**
     * <code>string data2 = 13;</code>
     * @return The bytes for data2.
     */
    @Override
    public com.google.protobuf.ByteString
        getData2Bytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(data2_);
    }
    /**
     * <code>string data2 = 13;</code>
     * @param value The data2 to set.
     */
    private void setData2(
        String value) {
      value.getClass();

      data2_ = value;
    }
    /**
     * <code>string data2 = 13;</code>
     */
    private void clearData2() {

      data2_ = getDefaultInstance().getData2();
    }
    /**
     * <code>string data2 = 13;</code>
     * @param value The bytes for data2 to set.
     */
    private void setData2Bytes(
        com.google.protobuf.ByteString value) {
      com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);
      data2_ = value.toStringUtf8();

    }

    public static final int EXTRA1_FIELD_NUMBER = 14;
    private long extra1_;
    /**
     * <pre>
     * 扩展字段1
     * </pre>
     *
     * <code>int64 extra1 = 14;</code>
     * @return The extra1.
     */
    @Override
    public long getExtra1() {
      return extra1_;
    }
    /**
     * <pre>
     * 扩展字段1
     * </pre>
     *
     * <code>int64 extra1 = 14;</code>
     * @param value The extra1 to set.
     */
    private void setExtra1(long value) {

      extra1_ = value;
    }
    /**
     * <pre>
     * 扩展字段1
     * </pre>
     *
     * <code>int64 extra1 = 14;</code>
     */
    private void clearExtra1() {

      extra1_ = 0L;
    }

    public static final int EXTRA2_FIELD_NUMBER = 15;
    private long extra2_;
    /**
     * <pre>
     * 扩展字段2
     * </pre>
     *
     * <code>int64 extra2 = 15;</code>
     * @return The extra2.
     */
    @Override
    public long getExtra2() {
      return extra2_;
    }
    /**
     * <pre>
     * 扩展字段2
     * </pre>
     *
     * <code>int64 extra2 = 15;</code>
     * @param value The extra2 to set.
     */
    private void setExtra2(long value) {

      extra2_ = value;
    }
    /**
     * <pre>
     * 扩展字段2
     * </pre>
     *
     * <code>int64 extra2 = 15;</code>
     */
    private void clearExtra2() {

      extra2_ = 0L;
    }

    public static UsageRecord parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static UsageRecord parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static UsageRecord parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static UsageRecord parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static UsageRecord parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static UsageRecord parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static UsageRecord parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static UsageRecord parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static UsageRecord parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static UsageRecord parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseDelimitedFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static UsageRecord parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static UsageRecord parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(UsageRecord prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * <pre>
     * 上报记录
     * </pre>
     *
     * Protobuf type {@code Usage.UsageRecord}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          UsageRecord, Builder> implements
        UsageRecordOrBuilder {
      // Construct using Usage.UsageRecord.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <pre>
       * 数据类型
       * </pre>
       *
       * <code>.Usage.UsageRecord.TYPE type = 1;</code>
       * @return The enum numeric value on the wire for type.
       */
      @Override
      public int getTypeValue() {
        return instance.getTypeValue();
      }
      /**
       * <pre>
       * 数据类型
       * </pre>
       *
       * <code>.Usage.UsageRecord.TYPE type = 1;</code>
       * @param value The enum numeric value on the wire for type to set.
       * @return This builder for chaining.
       */
      public Builder setTypeValue(int value) {
        copyOnWrite();
        instance.setTypeValue(value);
        return this;
      }
      /**
       * <pre>
       * 数据类型
       * </pre>
       *
       * <code>.Usage.UsageRecord.TYPE type = 1;</code>
       * @return The type.
       */
      @Override
      public TYPE getType() {
        return instance.getType();
      }
      /**
       * <pre>
       * 数据类型
       * </pre>
       *
       * <code>.Usage.UsageRecord.TYPE type = 1;</code>
       * @param value The type to set.
       * @return This builder for chaining.
       */
      public Builder setType(TYPE value) {
        copyOnWrite();
        instance.setType(value);
        return this;
      }
      /**
       * <pre>
       * 数据类型
       * </pre>
       *
       * <code>.Usage.UsageRecord.TYPE type = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearType() {
        copyOnWrite();
        instance.clearType();
        return this;
      }

      /**
       * <code>.Usage.UsageRecord.ENGINE engine = 2;</code>
       * @return The enum numeric value on the wire for engine.
       */
      @Override
      public int getEngineValue() {
        return instance.getEngineValue();
      }
      /**
       * <code>.Usage.UsageRecord.ENGINE engine = 2;</code>
       * @param value The enum numeric value on the wire for engine to set.
       * @return This builder for chaining.
       */
      public Builder setEngineValue(int value) {
        copyOnWrite();
        instance.setEngineValue(value);
        return this;
      }
      /**
       * <code>.Usage.UsageRecord.ENGINE engine = 2;</code>
       * @return The engine.
       */
      @Override
      public ENGINE getEngine() {
        return instance.getEngine();
      }
      /**
       * <code>.Usage.UsageRecord.ENGINE engine = 2;</code>
       * @param value The engine to set.
       * @return This builder for chaining.
       */
      public Builder setEngine(ENGINE value) {
        copyOnWrite();
        instance.setEngine(value);
        return this;
      }
      /**
       * <code>.Usage.UsageRecord.ENGINE engine = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearEngine() {
        copyOnWrite();
        instance.clearEngine();
        return this;
      }

      /**
       * <code>.Usage.UsageRecord.NET_TYPE network = 3;</code>
       * @return The enum numeric value on the wire for network.
       */
      @Override
      public int getNetworkValue() {
        return instance.getNetworkValue();
      }
      /**
       * <code>.Usage.UsageRecord.NET_TYPE network = 3;</code>
       * @param value The enum numeric value on the wire for network to set.
       * @return This builder for chaining.
       */
      public Builder setNetworkValue(int value) {
        copyOnWrite();
        instance.setNetworkValue(value);
        return this;
      }
      /**
       * <code>.Usage.UsageRecord.NET_TYPE network = 3;</code>
       * @return The network.
       */
      @Override
      public NET_TYPE getNetwork() {
        return instance.getNetwork();
      }
      /**
       * <code>.Usage.UsageRecord.NET_TYPE network = 3;</code>
       * @param value The network to set.
       * @return This builder for chaining.
       */
      public Builder setNetwork(NET_TYPE value) {
        copyOnWrite();
        instance.setNetwork(value);
        return this;
      }
      /**
       * <code>.Usage.UsageRecord.NET_TYPE network = 3;</code>
       * @return This builder for chaining.
       */
      public Builder clearNetwork() {
        copyOnWrite();
        instance.clearNetwork();
        return this;
      }

      /**
       * <pre>
       * 眼镜是否已打开
       * </pre>
       *
       * <code>bool glassesOn = 4;</code>
       * @return The glassesOn.
       */
      @Override
      public boolean getGlassesOn() {
        return instance.getGlassesOn();
      }
      /**
       * <pre>
       * 眼镜是否已打开
       * </pre>
       *
       * <code>bool glassesOn = 4;</code>
       * @param value The glassesOn to set.
       * @return This builder for chaining.
       */
      public Builder setGlassesOn(boolean value) {
        copyOnWrite();
        instance.setGlassesOn(value);
        return this;
      }
      /**
       * <pre>
       * 眼镜是否已打开
       * </pre>
       *
       * <code>bool glassesOn = 4;</code>
       * @return This builder for chaining.
       */
      public Builder clearGlassesOn() {
        copyOnWrite();
        instance.clearGlassesOn();
        return this;
      }

      /**
       * <code>int64 time = 5;</code>
       * @return The time.
       */
      @Override
      public long getTime() {
        return instance.getTime();
      }
      /**
       * <code>int64 time = 5;</code>
       * @param value The time to set.
       * @return This builder for chaining.
       */
      public Builder setTime(long value) {
        copyOnWrite();
        instance.setTime(value);
        return this;
      }
      /**
       * <code>int64 time = 5;</code>
       * @return This builder for chaining.
       */
      public Builder clearTime() {
        copyOnWrite();
        instance.clearTime();
        return this;
      }

      /**
       * <pre>
       * 手机唯一标识
       * </pre>
       *
       * <code>string deviceID = 6;</code>
       * @return The deviceID.
       */
      @Override
      public String getDeviceID() {
        return instance.getDeviceID();
      }
      /**
       * <pre>
       * 手机唯一标识
       * </pre>
       *
       * <code>string deviceID = 6;</code>
       * @return The bytes for deviceID.
       */
      @Override
      public com.google.protobuf.ByteString
          getDeviceIDBytes() {
        return instance.getDeviceIDBytes();
      }
      /**
       * <pre>
       * 手机唯一标识
       * </pre>
       *
       * <code>string deviceID = 6;</code>
       * @param value The deviceID to set.
       * @return This builder for chaining.
       */
      public Builder setDeviceID(
          String value) {
        copyOnWrite();
        instance.setDeviceID(value);
        return this;
      }
      /**
       * <pre>
       * 手机唯一标识
       * </pre>
       *
       * <code>string deviceID = 6;</code>
       * @return This builder for chaining.
       */
      public Builder clearDeviceID() {
        copyOnWrite();
        instance.clearDeviceID();
        return this;
      }
      /**
       * <pre>
       * 手机唯一标识
       * </pre>
       *
       * <code>string deviceID = 6;</code>
       * @param value The bytes for deviceID to set.
       * @return This builder for chaining.
       */
      public Builder setDeviceIDBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setDeviceIDBytes(value);
        return this;
      }

      /**
       * <pre>
       * 眼镜唯一标识
       * </pre>
       *
       * <code>string glassesID = 7;</code>
       * @return The glassesID.
       */
      @Override
      public String getGlassesID() {
        return instance.getGlassesID();
      }
      /**
       * <pre>
       * 眼镜唯一标识
       * </pre>
       *
       * <code>string glassesID = 7;</code>
       * @return The bytes for glassesID.
       */
      @Override
      public com.google.protobuf.ByteString
          getGlassesIDBytes() {
        return instance.getGlassesIDBytes();
      }
      /**
       * <pre>
       * 眼镜唯一标识
       * </pre>
       *
       * <code>string glassesID = 7;</code>
       * @param value The glassesID to set.
       * @return This builder for chaining.
       */
      public Builder setGlassesID(
          String value) {
        copyOnWrite();
        instance.setGlassesID(value);
        return this;
      }
      /**
       * <pre>
       * 眼镜唯一标识
       * </pre>
       *
       * <code>string glassesID = 7;</code>
       * @return This builder for chaining.
       */
      public Builder clearGlassesID() {
        copyOnWrite();
        instance.clearGlassesID();
        return this;
      }
      /**
       * <pre>
       * 眼镜唯一标识
       * </pre>
       *
       * <code>string glassesID = 7;</code>
       * @param value The bytes for glassesID to set.
       * @return This builder for chaining.
       */
      public Builder setGlassesIDBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setGlassesIDBytes(value);
        return this;
      }

      /**
       * <pre>
       * 应用版本号
       * </pre>
       *
       * <code>string appVersion = 8;</code>
       * @return The appVersion.
       */
      @Override
      public String getAppVersion() {
        return instance.getAppVersion();
      }
      /**
       * <pre>
       * 应用版本号
       * </pre>
       *
       * <code>string appVersion = 8;</code>
       * @return The bytes for appVersion.
       */
      @Override
      public com.google.protobuf.ByteString
          getAppVersionBytes() {
        return instance.getAppVersionBytes();
      }
      /**
       * <pre>
       * 应用版本号
       * </pre>
       *
       * <code>string appVersion = 8;</code>
       * @param value The appVersion to set.
       * @return This builder for chaining.
       */
      public Builder setAppVersion(
          String value) {
        copyOnWrite();
        instance.setAppVersion(value);
        return this;
      }
      /**
       * <pre>
       * 应用版本号
       * </pre>
       *
       * <code>string appVersion = 8;</code>
       * @return This builder for chaining.
       */
      public Builder clearAppVersion() {
        copyOnWrite();
        instance.clearAppVersion();
        return this;
      }
      /**
       * <pre>
       * 应用版本号
       * </pre>
       *
       * <code>string appVersion = 8;</code>
       * @param value The bytes for appVersion to set.
       * @return This builder for chaining.
       */
      public Builder setAppVersionBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setAppVersionBytes(value);
        return this;
      }

      /**
       * <pre>
       * 系统主版本号
       * </pre>
       *
       * <code>string deviceVersion = 9;</code>
       * @return The deviceVersion.
       */
      @Override
      public String getDeviceVersion() {
        return instance.getDeviceVersion();
      }
      /**
       * <pre>
       * 系统主版本号
       * </pre>
       *
       * <code>string deviceVersion = 9;</code>
       * @return The bytes for deviceVersion.
       */
      @Override
      public com.google.protobuf.ByteString
          getDeviceVersionBytes() {
        return instance.getDeviceVersionBytes();
      }
      /**
       * <pre>
       * 系统主版本号
       * </pre>
       *
       * <code>string deviceVersion = 9;</code>
       * @param value The deviceVersion to set.
       * @return This builder for chaining.
       */
      public Builder setDeviceVersion(
          String value) {
        copyOnWrite();
        instance.setDeviceVersion(value);
        return this;
      }
      /**
       * <pre>
       * 系统主版本号
       * </pre>
       *
       * <code>string deviceVersion = 9;</code>
       * @return This builder for chaining.
       */
      public Builder clearDeviceVersion() {
        copyOnWrite();
        instance.clearDeviceVersion();
        return this;
      }
      /**
       * <pre>
       * 系统主版本号
       * </pre>
       *
       * <code>string deviceVersion = 9;</code>
       * @param value The bytes for deviceVersion to set.
       * @return This builder for chaining.
       */
      public Builder setDeviceVersionBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setDeviceVersionBytes(value);
        return this;
      }

      /**
       * <pre>
       * 系统语言
       * </pre>
       *
       * <code>string language = 10;</code>
       * @return The language.
       */
      @Override
      public String getLanguage() {
        return instance.getLanguage();
      }
      /**
       * <pre>
       * 系统语言
       * </pre>
       *
       * <code>string language = 10;</code>
       * @return The bytes for language.
       */
      @Override
      public com.google.protobuf.ByteString
          getLanguageBytes() {
        return instance.getLanguageBytes();
      }
      /**
       * <pre>
       * 系统语言
       * </pre>
       *
       * <code>string language = 10;</code>
       * @param value The language to set.
       * @return This builder for chaining.
       */
      public Builder setLanguage(
          String value) {
        copyOnWrite();
        instance.setLanguage(value);
        return this;
      }
      /**
       * <pre>
       * 系统语言
       * </pre>
       *
       * <code>string language = 10;</code>
       * @return This builder for chaining.
       */
      public Builder clearLanguage() {
        copyOnWrite();
        instance.clearLanguage();
        return this;
      }
      /**
       * <pre>
       * 系统语言
       * </pre>
       *
       * <code>string language = 10;</code>
       * @param value The bytes for language to set.
       * @return This builder for chaining.
       */
      public Builder setLanguageBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setLanguageBytes(value);
        return this;
      }

      /**
       * <pre>
       * 翻译语言
       * </pre>
       *
       * <code>string translate = 11;</code>
       * @return The translate.
       */
      @Override
      public String getTranslate() {
        return instance.getTranslate();
      }
      /**
       * <pre>
       * 翻译语言
       * </pre>
       *
       * <code>string translate = 11;</code>
       * @return The bytes for translate.
       */
      @Override
      public com.google.protobuf.ByteString
          getTranslateBytes() {
        return instance.getTranslateBytes();
      }
      /**
       * <pre>
       * 翻译语言
       * </pre>
       *
       * <code>string translate = 11;</code>
       * @param value The translate to set.
       * @return This builder for chaining.
       */
      public Builder setTranslate(
          String value) {
        copyOnWrite();
        instance.setTranslate(value);
        return this;
      }
      /**
       * <pre>
       * 翻译语言
       * </pre>
       *
       * <code>string translate = 11;</code>
       * @return This builder for chaining.
       */
      public Builder clearTranslate() {
        copyOnWrite();
        instance.clearTranslate();
        return this;
      }
      /**
       * <pre>
       * 翻译语言
       * </pre>
       *
       * <code>string translate = 11;</code>
       * @param value The bytes for translate to set.
       * @return This builder for chaining.
       */
      public Builder setTranslateBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setTranslateBytes(value);
        return this;
      }

      /**
       * <code>string data1 = 12;</code>
       * @return The data1.
       */
      @Override
      public String getData1() {
        return instance.getData1();
      }
      /**
       * <code>string data1 = 12;</code>
       * @return The bytes for data1.
       */
      @Override
      public com.google.protobuf.ByteString
          getData1Bytes() {
        return instance.getData1Bytes();
      }
      /**
       * <code>string data1 = 12;</code>
       * @param value The data1 to set.
       * @return This builder for chaining.
       */
      public Builder setData1(
          String value) {
        copyOnWrite();
        instance.setData1(value);
        return this;
      }
      /**
       * <code>string data1 = 12;</code>
       * @return This builder for chaining.
       */
      public Builder clearData1() {
        copyOnWrite();
        instance.clearData1();
        return this;
      }
      /**
       * <code>string data1 = 12;</code>
       * @param value The bytes for data1 to set.
       * @return This builder for chaining.
       */
      public Builder setData1Bytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setData1Bytes(value);
        return this;
      }

      /**
       * <code>string data2 = 13;</code>
       * @return The data2.
       */
      @Override
      public String getData2() {
        return instance.getData2();
      }
      /**
       * <code>string data2 = 13;</code>
       * @return The bytes for data2.
       */
      @Override
      public com.google.protobuf.ByteString
          getData2Bytes() {
        return instance.getData2Bytes();
      }
      /**
       * <code>string data2 = 13;</code>
       * @param value The data2 to set.
       * @return This builder for chaining.
       */
      public Builder setData2(
          String value) {
        copyOnWrite();
        instance.setData2(value);
        return this;
      }
      /**
       * <code>string data2 = 13;</code>
       * @return This builder for chaining.
       */
      public Builder clearData2() {
        copyOnWrite();
        instance.clearData2();
        return this;
      }
      /**
       * <code>string data2 = 13;</code>
       * @param value The bytes for data2 to set.
       * @return This builder for chaining.
       */
      public Builder setData2Bytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setData2Bytes(value);
        return this;
      }

      /**
       * <pre>
       * 扩展字段1
       * </pre>
       *
       * <code>int64 extra1 = 14;</code>
       * @return The extra1.
       */
      @Override
      public long getExtra1() {
        return instance.getExtra1();
      }
      /**
       * <pre>
       * 扩展字段1
       * </pre>
       *
       * <code>int64 extra1 = 14;</code>
       * @param value The extra1 to set.
       * @return This builder for chaining.
       */
      public Builder setExtra1(long value) {
        copyOnWrite();
        instance.setExtra1(value);
        return this;
      }
      /**
       * <pre>
       * 扩展字段1
       * </pre>
       *
       * <code>int64 extra1 = 14;</code>
       * @return This builder for chaining.
       */
      public Builder clearExtra1() {
        copyOnWrite();
        instance.clearExtra1();
        return this;
      }

      /**
       * <pre>
       * 扩展字段2
       * </pre>
       *
       * <code>int64 extra2 = 15;</code>
       * @return The extra2.
       */
      @Override
      public long getExtra2() {
        return instance.getExtra2();
      }
      /**
       * <pre>
       * 扩展字段2
       * </pre>
       *
       * <code>int64 extra2 = 15;</code>
       * @param value The extra2 to set.
       * @return This builder for chaining.
       */
      public Builder setExtra2(long value) {
        copyOnWrite();
        instance.setExtra2(value);
        return this;
      }
      /**
       * <pre>
       * 扩展字段2
       * </pre>
       *
       * <code>int64 extra2 = 15;</code>
       * @return This builder for chaining.
       */
      public Builder clearExtra2() {
        copyOnWrite();
        instance.clearExtra2();
        return this;
      }
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new UsageRecord();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "type_",
              "engine_",
              "network_",
              "glassesOn_",
              "time_",
              "deviceID_",
              "glassesID_",
              "appVersion_",
              "deviceVersion_",
              "language_",
              "translate_",
              "data1_",
              "data2_",
              "extra1_",
              "extra2_",
            };
            String info =
                "\u0000\u000f\u0000\u0000\u0001\u000f\u000f\u0000\u0000\u0000\u0001\f\u0002\f" +
                "\u0003\f\u0004\u0007\u0005\u0002\u0006\u0208\u0007\u0208\b\u0208\t\u0208\n\u0208" +
                "\u000b\u0208\f\u0208\r\u0208\u000e\u0002\u000f\u0002";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<UsageRecord> parser = PARSER;
          if (parser == null) {
            synchronized (UsageRecord.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<UsageRecord>(DEFAULT_INSTANCE);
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


    private static final UsageRecord DEFAULT_INSTANCE;
    static {
      UsageRecord defaultInstance = new UsageRecord();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        UsageRecord.class, defaultInstance);
    }

    public static UsageRecord getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<UsageRecord> PARSER;

    public static com.google.protobuf.Parser<UsageRecord> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }
}

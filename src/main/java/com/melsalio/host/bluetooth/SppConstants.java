/*
 * Holds the RFCOMM service UUIDs and the frame delimiters of the device protocol.
 * BluetoothSppClient2 connects with the command, data and data-upload UUIDs. Every uplink frame is
 * frameHeader, a type byte, a 4-byte length covering the whole frame, the payload and frameFooter,
 * so an empty frame is 13 bytes.
 */
package com.melsalio.host.bluetooth;

import java.util.UUID;

public class SppConstants {

    /** SPP data stream */
    public static final UUID uuidData = UUID.fromString("6caee15b-cf0d-4bc7-ade7-6b0833097219");

    public static final UUID uuidService = UUID.fromString("e9fd298c-5a58-427a-a0bf-41d59447e0a4");

    /** SPP data upload stream */
    public static final UUID uuidDataUl = UUID.fromString("26f61652-09f9-4cfe-9f00-06d6bda02c0f");

    public static final UUID uuidPairing = UUID.fromString("8e4e47f6-d149-463a-9d45-e8ff15c82b68");

    /** SPP command stream */
    public static final UUID uuidCommand = UUID.fromString("4df74a3d-070c-4c5c-a159-123ded0d2e7b");

    public static final UUID uuidControl = UUID.fromString("8f0f35c8-0143-4c23-95a3-c13bd181c678");

    /** 数据包头部 */
    public static final byte[] frameHeader = new byte[] { 0x0, 0x1, 0x2, 0x3 };

    /** 数据包尾部 */
    public static final byte[] frameFooter = new byte[] { 0x3, 0x2, 0x1, 0x0 };
}

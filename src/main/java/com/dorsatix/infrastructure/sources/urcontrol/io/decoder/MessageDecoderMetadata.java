/*
 * Tells the decoding pipeline how a message is laid out and picks the decoder for each block.
 * withSubPackages, initialPackOffset, nextOffset and subType describe how to walk the sub-packages
 * of a robot state message. process maps a message or sub-package type to one of the decoder
 * instances held here, wraps it over the block and hands it to the consumer. Each decoder exists
 * once per instance and is rewrapped on every call, so a decoder given to the consumer stays valid
 * only until the next process call.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.decoder;

import com.dorsatix.application.utils.BiConsumer;
import com.dorsatix.application.utils.Consumer;
import com.dorsatix.application.utils.Function;

import java.nio.ByteBuffer;

/**
 * The message layout of the primary interface and the decoder of each known message and package.
 * A message starts with int length and uint8 message type. A robot state message holds sub-packages, each with
 * int length and uint8 package type; their type is given as (message type << 8 | package type). A robot message
 * and a program state message hold one body after uint64 timestamp and their own type bytes.
 */
public final class MessageDecoderMetadata implements MessageDecoder {

    private static final int MESSAGE_TYPE_ROBOT_STATE = 16;
    private static final int MESSAGE_TYPE_ROBOT_MESSAGE = 20;
    private static final int MESSAGE_TYPE_HMC_MESSAGE = 22;
    private static final int MESSAGE_TYPE_PROGRAM_STATE_MESSAGE = 25;

    /**
     * Five bytes: the int length and the uint8 type that open every message and sub-package.
     */
    private static final int HEADER_SIZE = Integer.BYTES + Byte.BYTES;

    private final RobotModeData_RobotStateDecoder robotModeData = new RobotModeData_RobotStateDecoder();
    private final JointData_RobotStateDecoder jointData = new JointData_RobotStateDecoder();
    private final MasterBoardData_RobotStateDecoder masterBoardData = new MasterBoardData_RobotStateDecoder();
    private final CartesianInfo_RobotStateDecoder cartesianInfo = new CartesianInfo_RobotStateDecoder();
    private final KinematicsInfo_RobotStateDecoder kinematicsInfo = new KinematicsInfo_RobotStateDecoder();
    private final ConfigurationData_RobotStateDecoder configurationData = new ConfigurationData_RobotStateDecoder();
    private final ForceModeData_RobotStateDecoder forceModeData = new ForceModeData_RobotStateDecoder();
    private final CalibrationData_RobotStateDecoder calibrationData = new CalibrationData_RobotStateDecoder();

    private final Version_RobotMessageDecoder version = new Version_RobotMessageDecoder();
    private final SafetyMode_RobotMessageDecoder safetyMode = new SafetyMode_RobotMessageDecoder();
    private final ErrorCode_RobotMessageDecoder errorCode = new ErrorCode_RobotMessageDecoder();
    private final KeyMessage_RobotMessageDecoder keyMessage = new KeyMessage_RobotMessageDecoder();
    private final RuntimeException_RobotMessageDecoder runtimeException = new RuntimeException_RobotMessageDecoder();

    private final GlobalSetup_VariablesDecoder globalSetup = new GlobalSetup_VariablesDecoder();
    private final GlobalUpdate_VariablesDecoder globalUpdate = new GlobalUpdate_VariablesDecoder();

    private final HMCMessageDecoder hmcMessage = new HMCMessageDecoder();

    private MessageDecoderMetadata() {
    }

    /**
     * The constructor is private, so this package-level factory is the only way to create an
     * instance.
     */
    static MessageDecoderMetadata newInstance() {
        return new MessageDecoderMetadata();
    }

    @Override
    public boolean withSubPackages(final int messageType) {
        return messageType == MESSAGE_TYPE_ROBOT_STATE;
    }

    @Override
    public int initialPackOffset(final int messageType, final ByteBuffer buffer) {
        // The first sub-package starts right after the 5-byte message header, whatever the message
        // type.
        return HEADER_SIZE;
    }

    @Override
    public int nextOffset(final int messageType, final ByteBuffer buffer, final int offset) {
        // Each block starts with its own int length, counted from the block's start: a block at 5
        // with length 47 puts the next one at 52.
        return offset + buffer.getInt(offset);
    }

    @Override
    public int subType(final int messageType, final ByteBuffer buffer, final int offset) {
        // The package type byte comes after the int length; robot state 16 with package type 1
        // gives 16 << 8 | 1 = 4097.
        return messageType << 8 | DecoderFlyweight.unsignedByte(buffer, offset + Integer.BYTES);
    }

    /**
     * Hands the decoder of the block [offset, offset + readSize) of the given type to the consumer; unknown types
     * are skipped. The progress checker is given the block first: it rejects a block outside the message.
     */
    @Override
    public void process(final int type,
                        final int readSize,
                        final ByteBuffer byteArray,
                        final int offset,
                        final Consumer<DecoderFlyweight> decoderFlyweightConsumer,
                        final Function<ByteBuffer, BiConsumer<Integer, Integer>> progressChecker) {
        // The end offset is also what the decoder receives as its third wrap argument.
        final int end = offset + readSize;
        progressChecker.apply(byteArray).accept(offset, end);

        final DecoderFlyweight decoder;
        final int bodyOffset;
        switch (type) {
            case MESSAGE_TYPE_ROBOT_MESSAGE:
                // uint64_t timestamp, char source, char robotMessageType
                bodyOffset = offset + HEADER_SIZE + Long.BYTES + Byte.BYTES + Byte.BYTES;
                // The body starts 15 bytes into the block, and the type is the byte just before
                // it, at 14. get returns a signed byte, so a type byte of 128 or more is negative,
                // matches no case and is skipped.
                decoder = robotMessage(byteArray.get(bodyOffset - Byte.BYTES));
                break;
            case MESSAGE_TYPE_PROGRAM_STATE_MESSAGE:
                // uint64_t timestamp, char programStateMessageType
                bodyOffset = offset + HEADER_SIZE + Long.BYTES + Byte.BYTES;
                // The body starts 14 bytes into the block, and the type byte is at 13.
                decoder = programStateMessage(byteArray.get(bodyOffset - Byte.BYTES));
                break;
            case MESSAGE_TYPE_HMC_MESSAGE:
                // The HMC decoder gets the whole block, header included.
                bodyOffset = offset;
                decoder = hmcMessage;
                break;
            default:
                bodyOffset = offset;
                // Sub-package types hold the robot state type in their upper bits and the package
                // type in the low byte. A plain robot state type such as 16 shifts to 0 and is
                // skipped. Sub-package decoders start at the block's own header.
                decoder = (type >> 8) == MESSAGE_TYPE_ROBOT_STATE ? robotStatePackage(type & 0xFF) : null;
        }
        if (decoder != null) {
            decoderFlyweightConsumer.accept(decoder.wrap(byteArray, bodyOffset, end));
        }
    }

    private DecoderFlyweight robotStatePackage(final int packageType) {
        switch (packageType) {
            case 0:
                return robotModeData;
            case 1:
                return jointData;
            case 3:
                return masterBoardData;
            case 4:
                return cartesianInfo;
            case 5:
                return kinematicsInfo;
            case 6:
                return configurationData;
            case 7:
                return forceModeData;
            case 9:
                return calibrationData;
            default:
                // Package types with no case here, such as 2 or 8, give null, so process skips
                // them.
                return null;
        }
    }

    private DecoderFlyweight robotMessage(final int robotMessageType) {
        switch (robotMessageType) {
            case 3:
                return version;
            case 5:
                return safetyMode;
            case 6:
                return errorCode;
            case 7:
                return keyMessage;
            case 10:
                return runtimeException;
            default:
                return null;
        }
    }

    private DecoderFlyweight programStateMessage(final int programStateMessageType) {
        switch (programStateMessageType) {
            case 0:
                return globalSetup;
            case 1:
                return globalUpdate;
            default:
                return null;
        }
    }
}

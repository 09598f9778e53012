/*
 * Turns raw probe bytes into six-digit hex device handles. parseMessage sends a frame starting
 * 0x00 0xA5 to parseSOFMessage, which checks the CRC and reads the handle after the tag byte. It
 * sends a frame whose first byte has high nibble 0x70 to parseWirelessMessage, which reads the
 * origin handle and, for a tunnel action, validates the nested frame through parseSOFMessage.
 * UHHFindStartOfMessageBuffer and UHHParseMessageBuffer find where such a frame starts and ends in
 * a receive buffer. The synchronized parse methods share the class lock, which the nested call
 * re-enters.
 */
package com.alrevel.uhhservice;

import com.alrevel.uhhdebugglog.Log;

import java.util.Arrays;

public class UHHParser {
    public static final String TAG = "UHHParser";

    /**
     * Treats bufferLen bytes from offset as one frame: 0x00, 0xA5, tag, payload. It returns null
     * on a failed CRC or when handle bytes fall past the array end, the handle for a recognized
     * tag that carries one, and "000000" otherwise.
     */
    private static synchronized String parseSOFMessage(byte[] rxBuffer, int bufferLen, int offset) {
        // Validate the checksum
        if (!CRC16.isValidPacket(Arrays.copyOfRange(rxBuffer, offset, offset + bufferLen), bufferLen)) {
            Log.e(TAG, "[ERROR] Received an invalid packet.");
            return null;
        } else {
            // payloadIndex sits on 0xA5 and offset moves to the tag, so payloadIndex trails the
            // tag by one.
            int payloadIndex = offset + 1;
            offset += 2;
            if (!hasBytes(rxBuffer, offset, 1)) {
                return null;
            }
            // The probe returns an "I am" and "who is" response
            // Determine what type of packet this is
            if ((rxBuffer[offset] & 0xF0) == MessageTagsElements.TAGELEM_IAM.getCode()) {
                // Increment the payloadIndex value
                if ((rxBuffer[offset] & 0x0F) == 0) {
                    // A low nibble of 0 means there is an extra length byte to skip. With offset
                    // 0, tag 0x15 leaves payloadIndex at 3, just after the tag, and tag 0x10
                    // leaves it at 4.
                    payloadIndex++;
                }
                payloadIndex++;
                payloadIndex++;
                if (!hasBytes(rxBuffer, payloadIndex, 4)) {
                    return null;
                }
                // Only a length-3 handle sub-element, 0x10 + 3 = 0x13, is accepted; anything else
                // yields "000000".
                if (rxBuffer[payloadIndex] == (MessageTagsElements.TAGSUBELEM_DEVICEHANDLE.getCode() + 3)) {
                    payloadIndex++;
                    // %02X prints a byte unsigned, so 0xA5 becomes "A5" and three bytes give
                    // exactly six upper-case digits.
                    return String.format("%02X%02X%02X", rxBuffer[payloadIndex], rxBuffer[payloadIndex + 1], rxBuffer[payloadIndex + 2]);
                }
            }
            else if ((rxBuffer[offset] & 0xF0) == MessageTagsElements.TAGELEM_WHOIS.getCode()) {
                // Increment the payloadIndex value
                int payloadLength = (rxBuffer[offset] & 0x0F);
                payloadIndex++;
                payloadIndex++;
                if (!hasBytes(rxBuffer, payloadIndex, 1)) {
                    return null;
                }
                // Only the high nibble is checked here, so any sub-element length passes, and a
                // tag with low nibble 0 returns "000000" without reading handle bytes.
                if ((rxBuffer[payloadIndex] & 0xF0) == MessageTagsElements.TAGSUBELEM_DEVICEHANDLE.getCode()) {
                    payloadIndex++;
                    if (payloadLength == 0) {
                        // Not an owner probe
                        return "000000";
                    } else if (!hasBytes(rxBuffer, payloadIndex, 3)) {
                        return null;
                    } else {
                        return String.format("%02X%02X%02X", rxBuffer[payloadIndex], rxBuffer[payloadIndex + 1], rxBuffer[payloadIndex + 2]);
                    }
                }
            }
            else if ((((rxBuffer[offset] & 0xF0) == MessageTagsElements.TAGELEM_OBJECTCOMMAND.getCode()) ||
                      ((rxBuffer[offset] & 0xF0) == MessageTagsElements.TAGELEM_OBJECTRESPONSE.getCode()))) {
                // Object command
                if ((rxBuffer[offset] == MessageTagsElements.TAGELEM_OBJECTCOMMAND.getCode()) ||
                    (rxBuffer[offset] == MessageTagsElements.TAGELEM_OBJECTRESPONSE.getCode())) {
                    payloadIndex++;
                }
                // These steps pass the tag and a sub-element byte that is not checked: 00 A5 35 13
                // AA BB CC leaves payloadIndex at 4 and returns "AABBCC". An exact 0x30 or 0x40
                // tag adds a length byte, which moves the handle one byte later.
                payloadIndex++;
                payloadIndex++;
                payloadIndex++;
                if (!hasBytes(rxBuffer, payloadIndex, 3)) {
                    return null;
                }
                return String.format("%02X%02X%02X", rxBuffer[payloadIndex], rxBuffer[payloadIndex + 1], rxBuffer[payloadIndex + 2]);
            }
        }
        return "000000";
    }

    /**
     * True when count bytes remain from index to the array end; subtracting avoids the overflow
     * that index + count could hit. With length 10 and index 7, count 3 passes but 4 does not.
     */
    private static boolean hasBytes(byte[] buffer, int index, int count) {
        return (index >= 0) && (count <= buffer.length - index);
    }

    /**
     * Layout: a 0x7X tag with its length, two 0x13 handle sub-elements of three bytes each, then
     * optional action and property elements. The first handle is skipped and the second is
     * returned as origin. Later elements are read only so that a message-tunnel action can have
     * its nested frame checked, and a failed check returns null.
     */
    private static synchronized String parseWirelessMessage(byte[] rxBuffer, int bufferLen) {
        int payloadIndex = 0;
        String origin = null;
        if ((rxBuffer[payloadIndex] & 0xF0) == MessageTagsElements.TAGELEM_WIRELESSMSG.getCode())
        {
            int payloadLength = 0;
            // Exactly 0x70 puts the length in the next byte; otherwise the low nibble is the
            // length, so 0x7A declares 10 bytes.
            if (rxBuffer[payloadIndex] ==  MessageTagsElements.TAGELEM_WIRELESSMSG.getCode()) {
                payloadIndex++;
                payloadLength = rxBuffer[payloadIndex];
            }
            else {
                payloadLength = rxBuffer[payloadIndex] & 0x0F;
            }
            payloadIndex++;
            // Check to see if the length that we expect can fit in the buffer that
            // we have received, if not, it is invalid.
            if ((payloadLength >= 0) && (payloadLength <= (bufferLen - payloadIndex))) {
                if ((payloadIndex < bufferLen) &&
                        rxBuffer[payloadIndex] == (MessageTagsElements.TAGSUBELEM_DEVICEHANDLE.getCode() + 3)) {
                    payloadIndex++;
                    payloadIndex += 3;
                    // Keeps the second sub-element byte and its three handle bytes in range. For
                    // 7A 13 11 22 33 13 44 55 66 this test is made at index 5, and origin becomes
                    // "445566".
                    if ((payloadIndex + 3 < bufferLen) &&
                            rxBuffer[payloadIndex] == MessageTagsElements.TAGSUBELEM_DEVICEHANDLE.getCode() + 3) {
                        // Origin is valid
                        payloadIndex++;
                        origin = String.format("%02X%02X%02X", rxBuffer[payloadIndex], rxBuffer[payloadIndex + 1], rxBuffer[payloadIndex + 2]);
                        payloadIndex++;
                        payloadIndex++;
                        payloadIndex++;
                        // The byte is sign-extended, so masking with ~0x0F keeps the sign: 0x85
                        // becomes 0xFFFFFF80, equal to the enum's -128 for (byte)0x80, whereas
                        // 0xF0 would give +128 and never match.
                        if ((payloadIndex < bufferLen) &&
                                (rxBuffer[payloadIndex] & ~0x0F) == MessageTagsElements.TAGELEM_WIRELESSACTION.getCode()) {
                            // Get the payload length
                            if (rxBuffer[payloadIndex] ==  MessageTagsElements.TAGELEM_WIRELESSACTION.getCode()) {
                                payloadIndex++;
                                if (payloadIndex >= bufferLen) {
                                    return origin;
                                }
                                payloadLength = rxBuffer[payloadIndex];
                            }
                            else {
                                payloadLength = rxBuffer[payloadIndex] & 0x0F;
                            }

                            // Get the wireless action code
                            payloadIndex++;
                            // A negative length, from a byte of 0x80 or more, stops parsing here
                            // and keeps origin.
                            if ((payloadIndex >= bufferLen) || (payloadLength < 0)) {
                                return origin;
                            }
                            // The sign-extended byte matches codes built from byte casts, so 0xD1
                            // maps to WIRELESSACT_MessageTunnel.
                            WirelessAction action = WirelessAction.getAction(rxBuffer[payloadIndex]);

                            // The action length counts from the action code byte itself, so a
                            // length of 1 lands on the byte right after it, where a property
                            // element is looked for.
                            payloadIndex += payloadLength;
                            if ((payloadIndex < bufferLen) &&
                                    (rxBuffer[payloadIndex] & ~0x0F) == MessageTagsElements.TAGELEM_WIRELESSPROPERTY.getCode()) {
                                payloadLength = rxBuffer[payloadIndex] & 0x0F;
                                if (payloadLength == 0) {
                                    payloadIndex++;
                                    if (payloadIndex >= bufferLen) {
                                        return origin;
                                    }
                                    payloadLength = rxBuffer[payloadIndex];
                                }
                                // Ignore the reset of the packet except if it is
                                // an SOF message
                                if (action == WirelessAction.WIRELESSACT_MessageTunnel) {
                                    payloadIndex++;
                                    // A null nested result, from a bad CRC or handle bytes past
                                    // the array, discards the whole message even though origin is
                                    // already known; a nested "000000" still passes.
                                    if ((payloadLength < 0) || (payloadLength > bufferLen) ||
                                            (parseSOFMessage(rxBuffer, payloadLength, payloadIndex) == null)) {
                                        return null;
                                    }
                                }
                                return origin;
                            }
                            else {
                                return origin;
                            }
                        }
                        else {
                            return origin;
                        }
                    }
                }
            }
        }

        // Null here means the first byte was not a wireless tag, the declared length did not fit,
        // or a handle sub-element was missing.
        return origin;
    }

    /**
     * Returns the first index holding 0x00 followed by 0xA5, or any byte with high nibble 0x70,
     * and bufferLen when there is neither. The pair test stops the scan one short of the end, so a
     * 0x7X in the last slot is not found; 12 00 A5 gives 1.
     */
    static int UHHFindStartOfMessageBuffer(byte[] rxMessageBuffer, int bufferLen)
    {
        int startIndex = bufferLen;
        if (bufferLen > 1) {
            for (int x = 0; x < (bufferLen - 1); x++) {
                if (((rxMessageBuffer[x] == 0) && (rxMessageBuffer[x + 1] == (byte) 0xA5)) ||
                        ((rxMessageBuffer[x] & 0xF0) == MessageTagsElements.TAGELEM_WIRELESSMSG.getCode())) {
                    startIndex = x;
                    break;
                }
            }
        }

        return startIndex;
    }

    /**
     * Returns the end offset of the first complete message, or 0 when none completes. The lengths
     * below count from the message start, and the returned end is an absolute buffer index.
     * Messages reaching 96 bytes are abandoned.
     */
    static int UHHParseMessageBuffer(byte[] rxMessageBuffer, int rxReadIndex)
    {
        int offset = 0;
        // Start from the beginning of the message buffer and look for
        int startIndex = UHHFindStartOfMessageBuffer(rxMessageBuffer, rxReadIndex);
        // When no start was found, index equals rxReadIndex, the loop never runs, and 0 is
        // returned.
        int index = startIndex;
        // The start of a packet
        int payloadLen = 0;
        // Bytes counted around an SOF payload: 6 with an extended length byte, 5 in the short
        // form. For example, 00 A5 34 declares 4 and ends at start + 9.
        int headerLen = 6;
        while (index < rxReadIndex) {
            boolean parseComplete = false;
            // Start of an SOF message
            if (index == startIndex) {
                // Find the payload length
                if ((rxMessageBuffer[index] == 0) ||
                        ((rxMessageBuffer[index] & 0xF0) == MessageTagsElements.TAGELEM_WIRELESSMSG.getCode())) {
                    if (rxMessageBuffer[index] == 0) {
                        index++;
                        if ((index < rxReadIndex) && (rxMessageBuffer[index] == (byte) 0xA5)) {
                            index++;
                            payloadLen = rxMessageBuffer[index] & 0x0F;
                            index++;
                        } else {
                            parseComplete = true;
                        }
                    } else if ((rxMessageBuffer[index] & 0xF0) == MessageTagsElements.TAGELEM_WIRELESSMSG.getCode()) {
                        if ((rxMessageBuffer[index] & 0x0F) != 0) {
                            // Adds one for the tag itself: 0x7A gives 11 bytes in all, matching
                            // how parseWirelessMessage reads that tag.
                            payloadLen = (rxMessageBuffer[index] & 0x0F) + 1;
                            index++;
                        } else {
                            index++;
                            if (index >= rxReadIndex) {
                                parseComplete = true;
                            } else {
                                // Adds two for the tag and length bytes, so 70 20 gives 34 bytes.
                                // A length byte of 0x80 or more goes negative, so no end is ever
                                // matched.
                                payloadLen = rxMessageBuffer[index] + 2;
                                index++;
                            }
                        }
                    }

                    if (!parseComplete) {
                        // Determine what the header length of the message is
                        if (payloadLen == 0) {
                            if (index >= rxReadIndex) {
                                parseComplete = true;
                            } else {
                                payloadLen = rxMessageBuffer[index];
                                index++;
                            }
                        } else if (payloadLen > 96) {
                            parseComplete = true;
                        } else {
                            // Short form with no length byte. Wireless frames also pass through
                            // here, but their end test ignores headerLen.
                            headerLen--;
                        }
                    }
                } else {
                    index++;
                }
            } else {
                // Proceed to the end of the message
                index++;
                // Check to see if the entire message is within the buffer
                if (((rxMessageBuffer[startIndex] & 0xF0) == MessageTagsElements.TAGELEM_WIRELESSMSG.getCode()) &&
                        ((index - startIndex) == payloadLen)) {
                    offset = index; // Sets the offset to the end of the parsed message
                    parseComplete = true;
                } else if (((rxMessageBuffer[startIndex] & 0xF0) != MessageTagsElements.TAGELEM_WIRELESSMSG.getCode()) &&
                        ((index - startIndex) == (payloadLen + headerLen))) {
                    offset = index; // Sets the offset to the end of the parsed message
                    parseComplete = true;
                } else if (index >= 96) {
                    // Give up once the message runs past the maximum length
                    parseComplete = true;
                }
            }

            // The 96 limit compares the absolute index, not the distance from startIndex, so a
            // frame starting at 10 is dropped after 86 bytes.
            if (parseComplete) {
                break;
            }
        }

        return offset;
    }

    /**
     * Takes all bufferLen bytes as one frame, so the SOF CRC covers every one of them. It returns
     * null when there are fewer than two bytes, no start pattern at index 0, or the frame is
     * rejected.
     */
    static public synchronized String parseMessage(byte[] rxMessageBuffer, int bufferLen) {
        // Check to see if the packet has enough bytes
        if (bufferLen < 2)
            return null;

        // Start of frame delimiter
        if (((rxMessageBuffer[0] & 0xFF) == 0) && ((rxMessageBuffer[1] & 0xFF) == 0xA5)) {
            // Valid message received
            return parseSOFMessage(rxMessageBuffer, bufferLen, 0);
        } else if ((rxMessageBuffer[0] & 0xF0) == MessageTagsElements.TAGELEM_WIRELESSMSG.getCode()) {
            return parseWirelessMessage(rxMessageBuffer, bufferLen);
        }

        return null;
    }

    /**
     * Takes the last six characters, so PROBEBRIDGE_1A2B3C gives 1A2B3C, the same width the parse
     * methods produce; a null or shorter name gets the fixed fallback FFFFA5.
     */
    public static String ParseDeviceNameToHandle(String deviceName) {
        if ((deviceName == null) || (deviceName.length() < 6)) {
            return "FFFFA5";
        } else {
            return deviceName.substring(deviceName.length() - 6);
        }
    }

    /**
     * Case-sensitive prefix test; a null name throws NullPointerException.
     */
    public static boolean IsDeviceABridge(String deviceName) {
        return deviceName.startsWith(UHHMessages.VELLETIA_BRIDGE_PREFIX);
    }

    public static String getHexValue(byte[] rawData) {
        return getHexValue(rawData, rawData.length);
    }

    /**
     * Writes two upper-case digits per byte, high nibble first, so {0x0F, 0xA5} gives "0FA5". The
     * 0xFF mask keeps v in 0..255, so v >> 4 is a valid table index even for negative bytes; a
     * rawLen past the array length throws.
     */
    public static String getHexValue(byte[] rawData, int rawLen) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[rawLen * 2];
        for (int j = 0; j < rawLen; j++) {
            int v = rawData[j] & 0xFF;
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            hexChars[j * 2] = hexArray[v >> 4];
        }
        return String.valueOf(hexChars);
    }

    /**
     * Character arguments stand for their code points ('0' is 0x30, '@' is 0x40). The (byte) casts
     * make codes from 0x80 up negative, for example (byte)0x90 is -112, which is why checks on
     * those tags mask with ~0x0F. Several names share one code, so a code alone does not identify
     * a name.
     */
    private enum MessageTagsElements
    {
        TAGELEM_IAM('\u0010'),  // 0x10
        TAGELEM_WHOIS(' '),     // 0x20
        TAGELEM_OBJECTCOMMAND('0'),
        TAGELEM_OBJECTRESPONSE('@'),
        TAGELEM_WIRELESSMSG(0x70),
        TAGELEM_OBJECTIDF((byte)0x80),
        TAGELEM_OBJECTDESC((byte)0x90),
        TAGELEM_OBJECTACTION((byte)0x80),
        TAGELEM_WIRELESSACTION((byte)0x80),
        TAGELEM_WIRELESSPROPERTY((byte)0x90),
        TAGELEM_OBJECTPARAMS((byte)0x90),
        TAGELEM_DATAELEMENT((byte)0xA0),
        TAGELEM_MEMORYELEMENT((byte)0xB0),
        TAGELEM_UNSOLICITEDEVENT((byte)0xC0),
        TAGSUBELEM_DEVICEHANDLE('\u0010'),
        TAGSUBELEM_OBJECTID(' '),
        TAGSUBELEM_OBJECTFUNCTION('0'),
        TAGSUBELEM_DATATYPE((byte)0x80),
        TAGSUBELEM_RESPONSE((byte)0x80),
        TAGSUBELEM_DEVICESN((byte)0x80),
        TAGSUBELEM_ADDRESS((byte)0x80),
        TAGSUBELEM_EVENT((byte)0x80),
        TAGSUBELEM_UNITS((byte)0x90),           // 0x90
        TAGSUBELEM_DEVICEVERSION((byte)0x90),
        TAGSUBELEM_LENGTH((byte)0x90),
        TAGSUBELEM_MAXFRAMELENGTH((byte)0xA0),
        TAGSUBELEM_VALUEMIN((byte)0xA0),        // 0xA0
        TAGSUBELEM_DATA((byte)0xA0),
        TAGSUBELEM_ELEMENTPARAM((byte)0xA0),
        TAGSUBELEM_UNSOLICITEDEVENTPARAM((byte)0x80),
        TAGSUBELEM_EVENTID((byte)0x90),            // 0x90
        TAGSUBELEM_CONFIGURATION((byte)0xB0),
        TAGSUBELEM_VALUEMAX((byte)0xB0);


        private int _code;

        MessageTagsElements(int code)
        {
            _code = code;
        }

        public int getCode()
        {
            return _code;
        }
    }

    private enum WirelessAction
    {
        /**
         * (byte)0xFF stores -1, so a 0xFF byte maps here, just as any unknown code does.
         */
        WIRELESSACT_None((byte)0xFF),
        WIRELESSACT_ACK(0x00),
        WIRELESSACT_NACK(0x01),
        WIRELESSACT_Beacon((byte)0xD0),
        WIRELESSACT_MessageTunnel((byte)0xD1),
        WIRELESSACT_IAMNOT((byte)0xD2),
        WIRELESSACT_LowBattery((byte)0xD3),
        WIRELESSACT_PowerDown((byte)0xD4),
        WIRELESSACT_RadioParam((byte)0xD5),
        WIRELESSACT_Sleep((byte)0xD6),
        WIRELESSACT_Wake((byte)0xD7),
        WIRELESSACT_ReleaseOwnership((byte)0xD8),
        WIRELESSACT_ConfigBeacon((byte)0xD9);

        private int _code;

        WirelessAction(int code)
        {
            _code = code;
        }

        public int getCode()
        {
            return _code;
        }

        /**
         * Returns the first match in declaration order; with no match it returns WIRELESSACT_None,
         * never null.
         */
        public static WirelessAction getAction(int code)
        {
            for (WirelessAction w: WirelessAction.values())
            {
                if (w.getCode() == code)
                {
                    return w;
                }

            }
            return WIRELESSACT_None;
        }
    }
}

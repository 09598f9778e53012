/*
 * Constants shared by the probe service: intent action strings, integer message codes for each
 * direction between client and server, activity request codes, reply texts and reply field names,
 * fixed slots in a probe information array, and the unit, sensor type, device name prefix and
 * channel strings that values are compared against. The only code is four index helpers, which
 * place each sensor's four fields after an eight-slot header, so sensor n starts at 8 + 4n.
 * UHHParser uses the bridge prefix to classify device names.
 */
package com.alrevel.uhhservice;

public class UHHMessages {
    // Intents for communicating the state of the server service to the client
    public static final String UHMLIB_INTENT_RUNNING = "com.alrevel.uhmlib.uhmlibservice.internal.intent.server.RUNNING";
    public static final String UHMLIB_INTENT_EXIT = "com.alrevel.uhmlib.uhmlibservice.internal.intent.server.EXIT";
    /**
     * From here on the actions drop the server segment that RUNNING and EXIT carry; intent actions
     * are matched as whole strings, so the exact text of each constant matters.
     */
    public static final String UHMLIB_INTENT_REGISTERED = "com.alrevel.uhmlib.uhmlibservice.internal.intent.REGISTERED";
    public static final String UHMLIB_INTENT_NOBLUETOOTH = "com.alrevel.uhmlib.uhmlibservice.internal.intent.NOBLUETOOTH";
    public static final String UHMLIB_INTENT_BRIDGECONNECTED = "com.alrevel.uhmlib.uhmlibservice.internal.intent.BRIDGECONNECTED";
    public static final String UHMLIB_INTENT_BRIDGEDISCONNECTED = "com.alrevel.uhmlib.uhmlibservice.internal.intent.BRIDGEDISCONNECTED";
    public static final String UHMLIB_INTENT_NOWIFI = "com.alrevel.uhmlib.uhmlibservice.internal.intent.NOWIFI";
    public static final String UHMLIB_INTENT_WIFIPROBEDISCOVERED = "com.alrevel.uhmlib.uhmlibservice.internal.intent.WIFIPROBEDISCOVERED";
    public static final String UHMLIB_INTENT_WIFIPROBECONNECTED = "com.alrevel.uhmlib.uhmlibservice.internal.intent.WIFIPROBEONNECTED";
    public static final String UHMLIB_INTENT_WIFIPROBEDISCONNECTED = "com.alrevel.uhmlib.uhmlibservice.internal.intent.WIFIPROBEDISCONNECTED";
    public static final String UHMLIB_INTENT_NEWPROBEFOUND = "com.alrevel.uhmlib.uhmlibservice.internal.intent.NEWPROBEFOUND";
    public static final String UHMLIB_INTENT_PROBESTATECHANGE = "com.alrevel.uhmlib.uhmlibservice.internal.intent.PROBESTATECHANGE";
    public static final String UHMLIB_INTENT_INTERNALERROR = "com.alrevel.uhmlib.uhmlibservice.internal.intent.INTERNALERROR";

    // Messages sent by the Server to the client
    public static final int MSG_SERVER_STATECHANGE = 100;
    /**
     * Server codes run upward from 100, well clear of the client codes that start at 1.
     */
    public static final int MSG_SERVER_NEWPROBEFOUND = 101;
    public static final int MSG_SERVER_PROBESTATECHANGE = 102;
    public static final int MSG_SERVER_PROBEEVENT = 103;
    public static final int MSG_SERVER_ERROR = 104;
    public static final int MSG_SERVER_BLUETOOTHSTATEEVENT = 105;
    public static final int MSG_SERVER_BLUETOOTHCONNECTED = 106;
    public static final int MSG_SERVER_BLUETOOTHDISCONNECTED = 107;
    public static final int MSG_SERVER_PROBEINFO = 108;
    public static final int MSG_SERVER_WIFIDIRECTCONNECTED = 109;
    public static final int MSG_SERVER_WIFIDIRECTDISCONNECTED = 110;
    public static final int MSG_SERVER_WIFIDIRECTSTATEEVENT = 111;
    public static final int MSG_SERVER_KILLING_SERVICE = 112;
    /**
     * Jumps to 117, skipping 113 to 116, which the Wi-Fi Direct client codes below occupy.
     */
    public static final int MSG_SERVER_WIFIDIRECTPROBEDISCOVERED = 117;

    // Client side messages sent to the server
    public static final int MSG_CLIENT_REGISTER = 1;
    public static final int MSG_CLIENT_UNREGISTER = 2;
    public static final int MSG_CLIENT_OWNPROBES = 3;
    public static final int MSG_CLIENT_RELEASEPROBES = 4;
    public static final int MSG_CLIENT_GETPROBES = 5;
    public static final int MSG_CLIENT_GETPROBEINFO = 6;
    public static final int MSG_CLIENT_GETPROBEVALUE = 7;
    public static final int MSG_CLIENT_PROBEVALUE = 8;
    public static final int MSG_CLIENT_STOPPROBEVALUE = 9;
    public static final int MSG_CLIENT_EXITPROBE = 10;
    public static final int MSG_CLIENT_ENUMEBTDEVICES = 11;
    public static final int MSG_CLIENT_PROBEEVENTHANDLED = 12;
    public static final int MSG_CLIENT_BLUETOOTHCONTROL = 13;
    public static final int MSG_CLIENT_EVENTHANDLED = 14;
    public static final int MSG_CLIENT_PROBEDISCOVERCONTROL = 15;
    public static final int MSG_CLIENT_ZEROCAL = 16;
    public static final int MSG_CLIENT_BLUETOOTHSTATUS = 17;
    public static final int MSG_CLIENT_SETAPRANGE = 18;
    /**
     * The Wi-Fi Direct client codes continue at 112 instead of 19, so 112 also equals
     * MSG_SERVER_KILLING_SERVICE, and the value alone does not say which list a code came from.
     */
    public static final int MSG_CLIENT_WIFIDIRECTCONTROL = 112;
    public static final int MSG_CLIENT_WIFIDIRECTDISCOVERCONTROL = 113;
    public static final int MSG_CLIENT_WIFIDIRECTADDDEVICE = 114;
    public static final int MSG_CLIENT_WIFIDIRECTREMOVEDEVICE = 115;
    public static final int MSG_CLIENT_ENUMEWIFIDIRECTDEVICES = 116;

    // Action Intents for activities
    public static final int REQUEST_CONNECT_BLUETOOTH_DEVICE = 1;
    public static final int REQUEST_MSG_BLUETOOTH_DEVICE = 2;
    public static final int REQUEST_ENABLE_BT = 3;
    /**
     * These repeat the values 1 to 3 of the Bluetooth request codes, so a result carrying code 1
     * cannot be assigned to either set by its number alone.
     */
    public static final int REQUEST_CONNECT_WIFIDIRECT_DEVICE = 1;
    public static final int REQUEST_MSG_WIFIDIRECT_DEVICE = 2;
    public static final int REQUEST_ENABLE_WIFIDIRECT = 3;

    // Response Text
    public static final String MSG_RESPONSETEXT_SUCCESS = "OK";
    public static final String MSG_RESPONSETEXT_ERROR = "ERROR";
    public static final String MSG_RESPONSETEXT_ERROR_INVALIDPARAM = "INVALID OR MISSING PARAMETER";
    public static final String MSG_RESPONSETEXT_ERROR_NOBLUETOOTHDEVICES = "NO BLUETOOTH DEVICES PAIRED";
    public static final String MSG_RESPONSETEXT_ERROR_BTNOTENABLED = "BLUETOOTH NOT ENABLED";
    public static final String MSG_RESPONSETEXT_ERROR_NOWIFIDIRECTDEVICES = "NO WIFIDIRECT DEVICES PAIRED";
    public static final String MSG_RESPONSETEXT_ERROR_NOSENSORS = "NO SENSORS OWNED";
    public static final String MSG_RESPONSETEXT_ERROR_SENSORHNOTOWNED = "SENSOR NOT OWNED";
    public static final String MSG_RESPONSETEXT_ERROR_SENSORINIT = "SENSOR NOT INITIALIZED";
    public static final String MSG_RESPONSETEXT_ERROR_EXCEPTION = "EXCECPTION";
    public static final String MSG_RESPONSETEXT_ERROR_UNKNOWN = "UNKNOWN";
    /**
     * Field names for values carried with a reply; MSG_RESPONSE_KILLING_SERVICE belongs to this
     * group even without the _INDEX suffix.
     */
    public static final String MSG_RESPONSE_INDEX = "ResponseText";
    public static final String MSG_RESPONSE_ERROR_INDEX = "ErrorText";
    public static final String MSG_RESPONSE_SENSORVALUE_INDEX = "SensorValue";
    public static final String MSG_RESPONSE_SENSORTYPE_INDEX = "SensorType";
    public static final String MSG_RESPONSE_SENSORUNIT_INDEX = "SensorUnit";
    public static final String MSG_RESPONSE_SENSOREVENTID_INDEX = "SensorEventID";
    public static final String MSG_RESPONSE_SENSOREVENT_INDEX = "SensorEvent";
    public static final String MSG_RESPONSE_STATE_INDEX = "StateChange";
    public static final String MSG_RESPONSE_OEMSTRING_INDEX = "OEMStringIndex";
    public static final String MSG_RESPONSE_DEVICEHANDLE_INDEX = "ProbeDeviceHandle";
    public static final String MSG_RESPONSE_SERIALNUMBER_INDEX = "ProbeSerialNumber";
    public static final String MSG_RESPONSE_VERSIONNUMBER_INDEX = "ProbeDeviceVersion";
    public static final String MSG_RESPONSE_PROBETYPE_INDEX = "ProbeType";
    public static final String MSG_RESPONSE_PROBECALIBRATIONDATE_INDEX = "ProbeCalibrationDate";
    public static final String MSG_RESPONSE_PROBEINITIALIZED_INDEX = "ProbeInitialized";
    public static final String MSG_RESPONSE_PROBEPRESENT_INDEX = "ProbePresent";
    public static final String MSG_RESPONSE_LOWBATTERY_INDEX = "ProbeLowBattery";
    public static final String MSG_RESPONSE_BLUETOOTHSTATUS_INDEX = "UHHWirelessStatus";
    public static final String MSG_RESPONSE_BLUETOOTHCONTROL_INDEX = "BluetoothControl";
    public static final String MSG_RESPONSE_PROBEDISCOVERCONTROL_INDEX = "ProbeDiscoverControl";
    public static final String MSG_RESPONSE_SENSORMINVALUE_INDEX = "SensorMinValue";
    public static final String MSG_RESPONSE_SENSORMAXVALUE_INDEX = "SensorMaxValue";
    public static final String MSG_RESPONSE_SENSORUNITS_INDEX = "SensorUnits";
    public static final String MSG_RESPONSE_APRANGE_INDEX = "APRangeValue";
    public static final String MSG_RESPONSE_KILLING_SERVICE = "KillingService";
    public static final String MSG_RESPONSE_DEVICENAME_INDEX = "DeviceName";
    public static final String MSG_RESPONSE_CHANNEL_INDEX = "ProbeChannel";
    public static final String MSG_RESPONSE_WIFIDIRECTCONTROL_INDEX = "WiFiDirectControl";
    public static final String MSG_RESPONSE_PROBELIST_INDEX = "ProbeList";

    /**
     * Each sensor takes four consecutive slots in the probe information array: type, units,
     * minimum, maximum, in that order. The first block starts at 8, right after the sensor count
     * at PROBE_INFO_NUM_SENSORS (7).
     */
    private static final int PROBE_INFO_SENSOR_NUM_FIELDS = 4;
    private static final int PROBE_INFO_SENSOR_TYPE_OFFSET = 8;
    private static final int PROBE_INFO_SENSOR_UNITS_OFFSET = 9;
    private static final int PROBE_INFO_SENSOR_MIN_OFFSET = 10;
    private static final int PROBE_INFO_SENSOR_MAX_OFFSET = 11;
    /**
     * sensorNumber is zero-based: sensor 0's type is at 8 and sensor 2's at 8 + 4*2 = 16. No range
     * check is made, so a negative or too large sensorNumber gives an index outside the sensor
     * blocks.
     */
    public static int getSensorTypeIndex(int sensorNumber) {
        return PROBE_INFO_SENSOR_TYPE_OFFSET + (PROBE_INFO_SENSOR_NUM_FIELDS * sensorNumber);
    }
    /**
     * Units sit one slot after the type: sensor 1 gives 9 + 4 = 13.
     */
    public static int getSensorUnitsIndex(int sensorNumber) {
        return PROBE_INFO_SENSOR_UNITS_OFFSET + (PROBE_INFO_SENSOR_NUM_FIELDS * sensorNumber);
    }
    /**
     * Minimum value slot, two after the type: sensor 1 gives 10 + 4 = 14.
     */
    public static int getSensorMinValueIndex(int sensorNumber) {
        return PROBE_INFO_SENSOR_MIN_OFFSET + (PROBE_INFO_SENSOR_NUM_FIELDS * sensorNumber);
    }
    /**
     * Maximum value slot, the last of the four: sensor 1 gives 11 + 4 = 15, and sensor 2's type
     * follows at 16.
     */
    public static int getSensorMaxValueIndex(int sensorNumber) {
        return PROBE_INFO_SENSOR_MAX_OFFSET + (PROBE_INFO_SENSOR_NUM_FIELDS * sensorNumber);
    }

    // Sensor Array Indices
    public static final int PROBE_INFO_DEVICE_HANDLE = 0;
    public static final int PROBE_INFO_SERIAL_NUMBER = 1;
    public static final int PROBE_INFO_TYPE = 2;
    public static final int PROBE_INFO_CALIBRATION_DATE = 3;
    public static final int PROBE_INFO_INITIALIZED = 4;
    public static final int PROBE_INFO_PRESENT = 5;
    public static final int PROBE_INFO_BATTERY_LOW = 6;
    public static final int PROBE_INFO_NUM_SENSORS = 7;
    /**
     * These positions overlap the PROBE_INFO_ slots (3 and 4 here, 2 to 4 for the data entries),
     * so they cannot index the same array as the probe information layout.
     */
    public static final int PROBE_EVENT = 3;
    public static final int PROBE_EVENT_ID = 4;
    public static final int PROBE_DATA_SENSOR_TYPE = 2;
    public static final int PROBE_DATA_UNIT = 3;
    public static final int PROBE_DATA_VALUE = 4;

    /**
     * Raw engineering unit names; String comparisons on them are case-sensitive, so the exact text
     * here must be kept.
     */
    public static final String RAW_INCHES_WATER = "ENGUNIT_Inches_of_water";
    public static final String RAW_DEGREES_CELSIUS = "ENGUNIT_Degrees_Celsius";
    public static final String RAW_KELVINS = "ENGUNIT_Degrees_Kelvin";
    public static final String RAW_FPM = "ENGUNIT_Feet_per_minute";
    public static final String RAW_REL_HUMIDITY = "ENGUNIT_Percent_relative_humidity";
    public static final String VIRTUAL_SENSOR_TYPE_ACTUAL_VELOCITY = "actualvelocity";

    public static final String SENSOR_TYPE_HUMIDITY = "humidity";
    public static final String SENSOR_TYPE_TEMP = "temperature";
    public static final String SENSOR_TYPE_BAROMETER = "barometer";
    public static final String SENSOR_TYPE_PRESSURE = "pressure";
    public static final String SENSOR_TYPE_ANEMOMETER = "anemometer";

    /**
     * Device name prefixes. UHHParser.IsDeviceABridge tests names against the bridge prefix with a
     * case-sensitive startsWith, and UHHParser.ParseDeviceNameToHandle takes a name's last six
     * characters, so a prefix followed by six hex digits yields those digits.
     */
    public static final String VELLETIA_PROBE_PREFIX = "DWYERPROBE_";
    public static final String VELLETIA_BRIDGE_PREFIX = "PROBEBRIDGE_";

    /**
     * Channel names as plain upper-case strings; any comparison has to use this exact text.
     */
    public static final String VELLETIA_CHANNEL_SERIAL = "SERIAL";
    public static final String VELLETIA_CHANNEL_BLUETOOTHBRIDGE = "BLUETOOTHBRIDGE";
    public static final String VELLETIA_CHANNEL_BLUETOOTH_DIRECT = "BLUETOOTHDIRECT";
    public static final String VELLETIA_CHANNEL_WIFIDIRECT = "WIFIDIRECT";

}

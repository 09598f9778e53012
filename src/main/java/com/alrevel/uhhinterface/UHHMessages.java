/*
 * Holds the shared vocabulary for messages between a client and the probe server: integer codes
 * for commands a client sends and for notifications the server sends back, string keys for the
 * values carried in each message, fixed response texts, and intent action names. It also defines
 * positional layouts for probe info, probe data, probe event and image-loader records, where each
 * field sits at a fixed index. The four static helpers compute where each sensor's fields land in
 * a probe info record, since that part repeats once per sensor after a fixed header. Nothing here
 * holds state; every member is a constant or a pure calculation.
 */
package com.alrevel.uhhinterface;

public class UHHMessages {
    
    /**
     * The two prefixes end in an underscore and the three channel names do not, so any comparison
     * against these values has to keep that exact spelling.
     */
    public static final String VELLETIA_PROBE_PREFIX = "DWYERPROBE_";
    public static final String VELLETIA_BRIDGE_PREFIX = "PROBEBRIDGE_";
    public static final String VELLETIA_CHANNEL_BLUETOOTHBRIDGE = "BLUETOOTHBRIDGE";
    public static final String VELLETIA_CHANNEL_BLUETOOTH_DIRECT = "BLUETOOTHDIRECT";
    public static final String VELLETIA_CHANNEL_WIFIDIRECT = "WIFIDIRECT";

    /**
     * Each raw unit name is ENGUNIT_ followed by the unit spelled out with underscores, and as a
     * string constant it only equals text with the same case and underscores.
     */
    public static final String RAW_REL_HUMIDITY = "ENGUNIT_Percent_relative_humidity";
    public static final String RAW_DEGREES_CELSIUS = "ENGUNIT_Degrees_Celsius";
    public static final String RAW_KELVINS = "ENGUNIT_Degrees_Kelvin";
    public static final String RAW_INCHES_WATER = "ENGUNIT_Inches_of_water";
    public static final String RAW_FPM = "ENGUNIT_Feet_per_minute";
    
    public static final String SENSOR_TYPE_TEMP = "temperature";
    public static final String SENSOR_TYPE_HUMIDITY = "humidity";
    public static final String SENSOR_TYPE_PRESSURE = "pressure";
    public static final String SENSOR_TYPE_BAROMETER = "barometer";
    public static final String SENSOR_TYPE_ANEMOMETER = "anemometer";
    /**
     * Unlike the five types above, this constant's name carries a VIRTUAL_ prefix, though its
     * value keeps the same lower-case single-word form.
     */
    public static final String VIRTUAL_SENSOR_TYPE_ACTUAL_VELOCITY = "actualvelocity";
    
    // the following constants represent the index for the message parameter.
    public static final String MSG_RESPONSE_INDEX = "ResponseText";
    /**
     * Despite the _INDEX suffix, each value is a text key rather than a number, so a field is
     * found only by this exact string.
     */
    public static final String MSG_RESPONSE_ERROR_INDEX = "ErrorText";
    public static final String MSG_RESPONSE_STATE_INDEX = "StateChange";
    public static final String MSG_RESPONSE_PROBELIST_INDEX = "ProbeList";
    public static final String MSG_RESPONSE_DEVICENAME_INDEX = "DeviceName";
    public static final String MSG_RESPONSE_MACADDRESS_INDEX = "ProbeDeviceMacAddress";
    public static final String MSG_RESPONSE_SERIALNUMBER_INDEX = "ProbeSerialNumber";
    public static final String MSG_RESPONSE_VERSIONNUMBER_INDEX = "ProbeDeviceVersion";
    public static final String MSG_RESPONSE_PROBETYPE_INDEX = "ProbeType";
    public static final String MSG_RESPONSE_LOWBATTERY_INDEX = "ProbeLowBattery";
    public static final String MSG_RESPONSE_PROBEINITIALIZED_INDEX = "ProbeInitialized";
    public static final String MSG_RESPONSE_PROBEPRESENT_INDEX = "ProbePresent";
    public static final String MSG_RESPONSE_PROBECALIBRATIONDATE_INDEX = "ProbeCalibrationDate";
    public static final String MSG_RESPONSE_SENSORTYPE_INDEX = "SensorType";
    public static final String MSG_RESPONSE_SENSORUNITS_INDEX = "SensorUnits";
    /**
     * SensorUnits and SensorUnit differ only by the final s, so they are two separate keys and
     * swapping them reads a different field.
     */
    public static final String MSG_RESPONSE_SENSORUNIT_INDEX = "SensorUnit";
    public static final String MSG_RESPONSE_SENSORVALUE_INDEX = "SensorValue";
    public static final String MSG_RESPONSE_SENSORMAXVALUE_INDEX = "SensorMaxValue";
    public static final String MSG_RESPONSE_SENSORMINVALUE_INDEX = "SensorMinValue";
    public static final String MSG_RESPONSE_SENSOREVENT_INDEX = "SensorEvent";
    public static final String MSG_RESPONSE_SENSOREVENTID_INDEX = "SensorEventID";
    public static final String MSG_RESPONSE_IMAGEPATH_INDEX = "ProbeImagePath";
    public static final String MSG_RESPONSE_CHANNEL_INDEX = "ProbeChannel";
    /**
     * The key text is UHHWirelessStatus, which does not match the BLUETOOTHSTATUS wording of the
     * constant name.
     */
    public static final String MSG_RESPONSE_BLUETOOTHSTATUS_INDEX = "UHHWirelessStatus";
    public static final String MSG_RESPONSE_DEVICEHANDLE_INDEX = "ProbeDeviceHandle";
    public static final String MSG_RESPONSE_OEMSTRING_INDEX = "OEMStringIndex";
    public static final String MSG_RESPONSE_APRANGE_INDEX = "APRangeValue";
    public static final String MSG_RESPONSE_PROBEDISCOVERCONTROL_INDEX = "ProbeDiscoverControl";
    public static final String MSG_RESPONSE_BLUETOOTHCONTROL_INDEX = "BluetoothControl";
    public static final String MSG_RESPONSE_WIFIDIRECTCONTROL_INDEX = "WiFiDirectControl";
    public static final String MSG_RESPONSE_IMAGESTATUS_INDEX = "ProbeImageStatus";
    public static final String MSG_RESPONSE_IMAGEPROGRESS_INDEX = "ProbeImageProgress";
    public static final String MSG_RESPONSE_IMAGEERROR_INDEX = "ProbeImageError";
    public static final String MSG_RESPONSE_IMAGEERRORTYPE_INDEX = "ProbeImageErrorType";

        
    // The following constants represent messages sent TO the server.
    public static final int MSG_SERVER_STATECHANGE = 100;
    /**
     * Server notification codes run from 100 to 112 and then jump to 117 and 118; this class
     * defines no server code from 113 to 116.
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
    public static final int MSG_SERVER_WIFIDIRECTPROBEDISCOVERED = 117;
    public static final int MSG_SERVER_PROBEIMAGESLOADERSTATUSEVENT = 118;
    
    // The following constants represent the commands a client can execute on the server.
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
    public static final int MSG_CLIENT_RESETWIFIDEVICES = 19;
    public static final int MSG_CLIENT_PROBEIMAGELOADERSTART = 20;
    public static final int MSG_CLIENT_PROBEIMAGELOADERSTOP = 21;
    public static final int MSG_CLIENT_PROBEIMAGELOADERGETSTATUS = 22;
    public static final int MSG_CLIENT_PROBEIMAGELOADERCONNRESP = 23;
    public static final int MSG_CLIENT_WIFIDIRECTCONTROL = 112;
    public static final int MSG_CLIENT_WIFIDIRECTDISCOVERCONTROL = 113;
    public static final int MSG_CLIENT_WIFIDIRECTADDDEVICE = 114;
    public static final int MSG_CLIENT_WIFIDIRECTREMOVEDEVICE = 115;
    public static final int MSG_CLIENT_ENUMEWIFIDIRECTDEVICES = 116;
    
        
    // the following constants represent the response TEXT.
    public static final String MSG_RESPONSETEXT_SUCCESS = "OK";
    public static final String MSG_RESPONSETEXT_ERROR = "ERROR";
    public static final String MSG_RESPONSETEXT_ERROR_UNKNOWN = "UNKNOWN";
    public static final String MSG_RESPONSETEXT_ERROR_EXCEPTION = "EXCECPTION";
    public static final String MSG_RESPONSETEXT_ERROR_SENSORHNOTOWNED = "SENSOR NOT OWNED";
    public static final String MSG_RESPONSETEXT_ERROR_SENSORINIT = "SENSOR NOT INITIALIZED";
    public static final String MSG_RESPONSETEXT_ERROR_INVALIDPARAM = "INVALID OR MISSING PARAMETER";
    public static final String MSG_RESPONSETEXT_ERROR_NOSENSORS = "NO SENSORS OWNED";
    public static final String MSG_RESPONSETEXT_ERROR_NOBLUETOOTHDEVICES = "NO BLUETOOTH DEVICES PAIRED";
    public static final String MSG_RESPONSETEXT_ERROR_NOWIFIDIRECTDEVICES = "NO WIFIDIRECT DEVICES PAIRED";
    public static final String MSG_RESPONSETEXT_ERROR_BTNOTENABLED = "BLUETOOTH NOT ENABLED";


    /**
     * Positions 0 to 8 form the fixed header of a probe info record, with the sensor count at 8;
     * per-sensor fields follow from position 9.
     */
    public static final int PROBE_INFO_DEVICE_HANDLE = 0;
    public static final int PROBE_INFO_SERIAL_NUMBER = 1;
    public static final int PROBE_INFO_TYPE = 2;
    public static final int PROBE_INFO_CALIBRATION_DATE = 3;
    public static final int PROBE_INFO_VERSION_NUMBER = 4;
    public static final int PROBE_INFO_INITIALIZED = 5;
    public static final int PROBE_INFO_PRESENT = 6;
    public static final int PROBE_INFO_BATTERY_LOW = 7;
    public static final int PROBE_INFO_NUM_SENSORS = 8;
    /**
     * Each sensor takes a block of 4 positions: type first, then units at +1, minimum at +2 and
     * maximum at +3; these offsets are private, so callers reach them through the
     * getSensor...Index helpers.
     */
    private static final int PROBE_INFO_SENSOR_TYPE_OFFSET = 9;
    private static final int PROBE_INFO_SENSOR_NUM_FIELDS = 4;
    private static final int PROBE_INFO_SENSOR_UNITS_OFFSET = 10;
    private static final int PROBE_INFO_SENSOR_MIN_OFFSET = 11;
    private static final int PROBE_INFO_SENSOR_MAX_OFFSET = 12;
    
    /**
     * Probe data records use their own layout, with sensor type, unit and value at 2, 3 and 4;
     * positions 0 and 1 are not named here.
     */
    public static final int PROBE_DATA_SENSOR_TYPE = 2;
    public static final int PROBE_DATA_UNIT = 3;
    public static final int PROBE_DATA_VALUE = 4;
    
    /**
     * Event and event ID share positions 3 and 4 with the data layout's unit and value, so the
     * record kind must be known before reading them.
     */
    public static final int PROBE_EVENT = 3;
    public static final int PROBE_EVENT_ID = 4;
    
    /**
     * Image-loader records start with the device handle at 0, as probe info does, then state,
     * progress, error type and error at 1 to 4, with the error type coming before the error
     * itself.
     */
    public static final int PROBE_IMAGELOADER_INFO_DEVICE_HANDLE = 0;
    public static final int PROBE_IMAGELOADER_INFO_STATE = 1;
    public static final int PROBE_IMAGELOADER_INFO_PROGRESS = 2;
    public static final int PROBE_IMAGELOADER_INFO_ERROR_TYPE = 3;
    public static final int PROBE_IMAGELOADER_INFO_ERROR = 4;
    
	// The following constants are used to build the requests and register callback Intents
    // between the service and Activities.
    public static final int REQUEST_CONNECT_BLUETOOTH_DEVICE = 1;
    public static final int REQUEST_MSG_BLUETOOTH_DEVICE = 2;
    public static final int REQUEST_ENABLE_BT = 3;
    /**
     * Every intent action shares one namespace prefix, with RUNNING and EXIT placed under an extra
     * server segment; sender and receiver must use the identical text.
     */
    public final static String UHMLIB_INTENT_NOWIFI = "com.alrevel.uhmlib.uhmlibservice.internal.intent.NOWIFI";
    public final static String UHMLIB_INTENT_NOBLUETOOTH = "com.alrevel.uhmlib.uhmlibservice.internal.intent.NOBLUETOOTH";
    public final static String UHMLIB_INTENT_RUNNING = "com.alrevel.uhmlib.uhmlibservice.internal.intent.server.RUNNING";
    public final static String UHMLIB_INTENT_EXIT = "com.alrevel.uhmlib.uhmlibservice.internal.intent.server.EXIT";
    public final static String UHMLIB_INTENT_REGISTERED = "com.alrevel.uhmlib.uhmlibservice.internal.intent.REGISTERED";
    public final static String UHMLIB_INTENT_NEWPROBEFOUND = "com.alrevel.uhmlib.uhmlibservice.internal.intent.NEWPROBEFOUND";
    public final static String UHMLIB_INTENT_BRIDGECONNECTED = "com.alrevel.uhmlib.uhmlibservice.internal.intent.BRIDGECONNECTED";
    public final static String UHMLIB_INTENT_BRIDGEDISCONNECTED = "com.alrevel.uhmlib.uhmlibservice.internal.intent.BRIDGEDISCONNECTED";
    public final static String UHMLIB_INTENT_PROBESTATECHANGE = "com.alrevel.uhmlib.uhmlibservice.internal.intent.PROBESTATECHANGE";
    public final static String UHMLIB_INTENT_INTERNALERROR = "com.alrevel.uhmlib.uhmlibservice.internal.intent.INTERNALERROR";
    public final static String UHMLIB_INTENT_WIFIPROBECONNECTED = "com.alrevel.uhmlib.uhmlibservice.internal.intent.WIFIPROBEONNECTED";
    public final static String UHMLIB_INTENT_WIFIPROBEDISCONNECTED = "com.alrevel.uhmlib.uhmlibservice.internal.intent.WIFIPROBEDISCONNECTED";
    public final static String UHMLIB_INTENT_WIFIPROBEDISCOVERED = "com.alrevel.uhmlib.uhmlibservice.internal.intent.WIFIPROBEDISCOVERED";
	
    // The following constants are used to build the requests and register callback Intents
    // between the service and Activities.
    public static final int REQUEST_ENABLE_WIFIDIRECT = 3;
    public static final int REQUEST_CONNECT_WIFIDIRECT_DEVICE = 1;
    public static final int REQUEST_MSG_WIFIDIRECT_DEVICE = 2;
    
    
    /**
     * Returns sensor * 4 + 9 for a zero-based sensor number, so sensor 0 gives 9 and sensor 2
     * gives 17. The result is not checked against the count at position 8, so callers must keep
     * sensor from 0 to that count minus 1.
     */
    public static int getSensorTypeIndex(int sensor){
        return (sensor * PROBE_INFO_SENSOR_NUM_FIELDS) + PROBE_INFO_SENSOR_TYPE_OFFSET;
    }
    
    /**
     * Units sit one slot after the type at sensor * 4 + 10, so sensor 1 gives 14.
     */
    public static int getSensorUnitsIndex(int sensor){
        return (sensor * PROBE_INFO_SENSOR_NUM_FIELDS) + PROBE_INFO_SENSOR_UNITS_OFFSET;
    }
    
    /**
     * Minimum sits two slots after the type at sensor * 4 + 11, so sensor 0 gives 11 and sensor 1
     * gives 15.
     */
    public static int getSensorMinValueIndex(int sensor){
        return (sensor * PROBE_INFO_SENSOR_NUM_FIELDS) + PROBE_INFO_SENSOR_MIN_OFFSET;
    }
    
    /**
     * Maximum is the last slot of the block at sensor * 4 + 12, so sensor 1 gives 16 and sensor
     * 2's type follows at 17.
     */
    public static int getSensorMaxValueIndex(int sensor){
        return (sensor * PROBE_INFO_SENSOR_NUM_FIELDS) + PROBE_INFO_SENSOR_MAX_OFFSET;
    }
}

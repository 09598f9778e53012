/*
 * Fills in and registers one Wi-Fi Direct device from a scanned QR code. A tap on the scan button
 * starts the scanner at once below API 23. From API 23 it first checks the camera permission and
 * asks for it when missing, and a grant in onRequestPermissionsResult then starts the scan. The
 * zxing result comes back through onActivityResult, which splits the text into name, serial number
 * and MAC address, checks and formats the MAC, and shows the values in the three text fields. When
 * no known device has that MAC, it replaces the earlier devices in UHHAdapter and the app
 * preferences with the new one.
 */
package com.alrevel.mobilemeter.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.AirFlowHoodConnectionFragment;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.Log;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.UHHAdapter;
import com.alrevel.uhhinterface.WiFiDirectDevice;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.PatternSyntaxException;

/**
 * This class creates an activity to scan a barcode and add the information to
 * a Wi-Fi device.
 */

public class WiFiDirectDeviceScannerActivity extends VelletiaActivity {
    private static final String TAG = "WiFiDirectDeviceScannerActivity";

    /**
     * Request code shared by the camera permission request and its result handler.
     * onRequestPermissionsResult acts only on this value and hands every other code to the
     * superclass.
     */
    private static final int CAMERA_REQUEST_CODE = 1212;

    private String mDeviceName;
    private String mDeviceSeirialNumber;
    /**
     * Raw third token of the scan, expected as twelve uppercase hex digits with no separators.
     */
    private String mDeviceMacAddress;
    /**
     * Colon-separated form of mDeviceMacAddress, e.g. A1:B2:C3:D4:E5:F6. Its lowercase copy is
     * what is looked up and stored on the new device.
     */
    private String mDeviceMacAddressString;

    private EditText mDeviceNameEditText;
    private EditText mDeviceMacAddressEditText;
    private EditText mDeviceSierialNumberEditText;
    private Button mScanBarcodeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_direct_device_scanner);

        logTrackingMessage("[" + TAG + "] [onCreate]");

        mDeviceNameEditText = (EditText) findViewById(R.id
                .wifi_device_name_edittext);
        mDeviceMacAddressEditText = (EditText) findViewById(R.id
                .wifi_device_mac_address_edittext);
        mDeviceSierialNumberEditText = (EditText) findViewById(R.id
                .wifi_device_sierial_number_edittext);
        mScanBarcodeButton = (Button) findViewById(R.id
                .wifi_device_scan_barcode_button);

        // The listener gets this activity as its Context and later casts it back to Activity for
        // the permission request.
        mScanBarcodeButton.setOnClickListener(new
                ScanBarcodeButtonOnClickListener(this));
    }

    /**
     * Called only when the camera permission is not yet granted on API 23 or later. In the
     * rationale branch the explanation dialog is shown and the permission request is issued in the
     * same pass. The other branch requests without an explanation. Either way the answer arrives
     * in onRequestPermissionsResult with CAMERA_REQUEST_CODE.
     */
    @TargetApi(23)
    private void shouldShowRequestPermissions(Activity activity) {
        logTrackingMessage("[" + TAG + "] [shouldShowRequestPermissions]");

        if (ActivityCompat.shouldShowRequestPermissionRationale
                (activity, Manifest.permission.CAMERA)) {

            ((VelletiaActivity) activity).showDialog
                    (getString(R.string
                    .barcode_scanner_permissions_explanation_title),
                            getString(R.string
                    .barcode_scanner_permissions_explanation_message),
                            false);

            ActivityCompat.requestPermissions(activity, new String[]
                    {Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);

        } else {
            // Make request
            ActivityCompat.requestPermissions(activity, new String[]
                    {Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        }
    }

    /**
     * Starts the zxing scanner limited to QR codes. The scanned text is not returned here; it is
     * delivered later to onActivityResult.
     */
    private void scanBarcode() {
        logTrackingMessage("[" + TAG + "] [scanBarcode]");

        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setPrompt("Scan a barcode");
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.initiateScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[]
            permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CAMERA_REQUEST_CODE: {
                logTrackingMessage("[" + TAG + "] [onRequestPermissionsResult] " +
                        "[CAMERA_REQUEST_CODE]");

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {

                    // Only a single granted result starts the scan. An empty array from a
                    // cancelled request, or a denial, falls through to the declined dialog.
                    scanBarcode();

                } else {
                    showDialog(
                            getString(R.string
                    .barcode_scanner_permissions_declined_title),
                            getString(R.string
                    .barcode_scanner_permissions_declined_message),
                            true);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
            break;
        }
    }

    /**
     * parseActivityResult yields null for results that did not come from the scanner, and those
     * are ignored. A non-null result with null contents means the user left the scan without
     * reading a code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent
            intent) {
        IntentResult result = IntentIntegrator.parseActivityResult
                (requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() == null) {
                logTrackingMessage("[" + TAG + "] [onActivityResult] - Scan " +
                        "Canceled");

                Toast.makeText(this, "Canceled", Toast.LENGTH_LONG).show();
            } else {
                try {
                    logTrackingMessage("[" + TAG + "] [onActivityResult] - Parsing Scan");

                    // Parse the string
                    String resultStr = result.getContents();
                    // Tokenize the data based on spaces
                    StringTokenizer stringTokenizer = new StringTokenizer
                            (resultStr, " ");

                    // Tokens are split on spaces in the order name, serial number, MAC. A scan
                    // with fewer than three tokens throws NoSuchElementException on one of these
                    // calls and ends in the error dialog, while tokens after the third are
                    // ignored. For "HOOD 1234 A1B2C3D4E5F6" the name is HOOD, the serial 1234 and
                    // the MAC A1B2C3D4E5F6.
                    mDeviceName = stringTokenizer.nextToken();
                    mDeviceSeirialNumber = stringTokenizer.nextToken();
                    mDeviceMacAddress = stringTokenizer.nextToken();

                    // Validate mac address
                    if (mDeviceMacAddress.length() != 12 ||
                            !mDeviceMacAddress.matches("^[0-9A-F]{12}$")) {

                        // Dialog - Invalid mac address
                        AlertDialog.Builder builder = new AlertDialog.Builder
                                (this);
                        // Reached when the MAC token is not exactly twelve characters of 0-9 or
                        // A-F. Lowercase hex such as a1b2c3d4e5f6 also fails the pattern.
                        builder.setTitle(getString(R.string
                                .wifi_device_error_mac_address_format_title));
                        builder.setMessage(getString(R.string
                                .wifi_device_error_mac_address_format_message));
                        builder.setPositiveButton(getString(R.string.ok), new
                                DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int
                                    which) {
                                // Nothing happens. Just exits
                                dialog.dismiss();
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();

                        // Returning here leaves the text fields empty of the scan and the stored
                        // devices unchanged.
                        return;
                    }

                    // Format the MAC address as colon-separated pairs
                    mDeviceMacAddressString = mDeviceMacAddress.replaceAll("(.{2})",
                            "$1" + ':').substring(0, 17);

                    // Show in response in editText
                    mDeviceMacAddressEditText.setText(mDeviceMacAddressString);
                    // By this point mDeviceMacAddressString holds the formatted MAC. The
                    // replacement appends a colon after every pair, giving A1:B2:C3:D4:E5:F6: with
                    // 18 characters, and substring(0, 17) drops the trailing colon.
                    mDeviceSierialNumberEditText.setText(mDeviceSeirialNumber);
                    // The name field shows name and serial joined by a hyphen, e.g. HOOD-1234.
                    // That is the same string used as the new device's name below.
                    mDeviceNameEditText.setText(mDeviceName + "-" +
                            mDeviceSeirialNumber);

                    Log.i("WiFiDirectDeviceScannerActivity", "After format: " +
                            mDeviceMacAddressString);
                    Log.i("WiFiDirectDeviceScannerActivity", "Is it a MAC Address: " +
                            mDeviceMacAddressString.matches("^([0-9A-F]{2}[:-]){5}([0-9A-F]{2})$"));

                    // Save the WiFiDirectDevice
                    // Check if it was already added
                    if (UHHAdapter.getInstance().getWiFiDirectDeviceFromMACAddress
                            (mDeviceMacAddressString.toLowerCase()) == null) {

                        // Runs only when the lookup of the lowercase MAC finds no device, so a
                        // rescan of a known device fills the fields but changes nothing stored.
                        // The device list is fetched before the new device is added, so the loop
                        // below only touches devices known earlier.
                        ArrayList<WiFiDirectDevice> wiFiDirectDevices =
                                UHHAdapter.getInstance().getWiFiDirectDevices();

                        // Release and forget all previously known devices
                        AppPreferences preferences = (AppPreferences) PreferenceManager.getPreferences
                                (PreferenceTypes.APP, null);

                        // Each earlier device is detached from its listener, released and loses
                        // its preferred flag. It is removed from the chosen devices in
                        // preferences, together with the chosen probe found by its handle, so none
                        // of them stays chosen.
                        for (WiFiDirectDevice wiFiDirectDevice :
                                wiFiDirectDevices) {

                            wiFiDirectDevice.unregisterListener();
                            wiFiDirectDevice.release();
                            wiFiDirectDevice.setPreferred(false);

                            preferences.removeChosenWiFiDirectDevices
                                    (wiFiDirectDevice);

                            // Remove wifi device probe
                            Probe probe = preferences.
                                    getChosenProbeFromProbeHandle
                                            (wiFiDirectDevice.getWiFiDeviceHandle());

                            if (probe != null) {
                                preferences.removeChosenProbe(probe);
                            }

                        }

                        // Create a new Wi-Fi device
                        WiFiDirectDevice newWiFiDirectDevice = new
                                WiFiDirectDevice
                                (mDeviceName + "-" + mDeviceSeirialNumber,
                                mDeviceSeirialNumber, mDeviceMacAddressString
                                .toLowerCase());

                        // The MAC is stored lowercase, the same form passed to the lookup above.
                        UHHAdapter.getInstance().addWiFiDirectDevice
                                (newWiFiDirectDevice);

                        // Add default units to the probe
                        final Probe wiFiProbe = newWiFiDirectDevice
                                .getWiFiDeviceProbe();
                        // getWiFiDeviceProbe can return null, so default units are applied only
                        // when the new device has a probe.
                        if (wiFiProbe != null) {
                            AirFlowHoodConnectionFragment.setDefaultUnits
                                    (wiFiProbe);
                        }

                        // The device is marked preferred before it is saved to preferences as a
                        // chosen device. Its probe is then fetched again and, if present, marked
                        // owned.
                        newWiFiDirectDevice.setPreferred(true);
                        preferences.addChosenWiFiDirectDevices
                                (newWiFiDirectDevice);

                        // Set probe as owned
                        Probe savedProbe = newWiFiDirectDevice
                                .getWiFiDeviceProbe();
                        if (savedProbe != null) {
                            savedProbe.own();
                        }
                    }

                } catch (NoSuchElementException e) {
                    // Reached when the scan had fewer than three space-separated tokens. No device
                    // has been changed yet, since all tokens are read before any device work.
                    errorTracking("The bar code information is incorrect. " +
                            e.getMessage());
                    e.printStackTrace();

                    // Dialog - error
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string
                            .wifi_device_error_dialog_title));
                    builder.setMessage(getString(R.string
                            .wifi_device_error_dialog_message));
                    builder.setPositiveButton(getString(R.string.ok), new
                            DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing happens. Just exits
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (PatternSyntaxException e) {
                    // Like the other error paths, this shows a dialog and leaves the stored
                    // devices unchanged, because every regex call comes before the device changes.
                    errorTracking("The barcode didn't have the right syntax " +
                            "for a MAC Address. " + e.getMessage());
                    e.printStackTrace();

                    // Dialog - error
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string
                            .wifi_device_error_mac_address_syntax_title));
                    builder.setMessage(getString(R.string
                            .wifi_device_error_mac_address_syntax_message));
                    builder.setPositiveButton(getString(R.string.ok), new
                            DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing happens. Just exits
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }
    }

    /**
     * Inner class, so it can call the activity's scanBarcode and shouldShowRequestPermissions
     * directly.
     */
    private class ScanBarcodeButtonOnClickListener implements View
            .OnClickListener {
        /**
         * The activity passed from onCreate. It is used for the permission check and cast back to
         * Activity for the request.
         */
        private Context mContext;

        public ScanBarcodeButtonOnClickListener(Context context) {
            logTrackingMessage("[" + TAG + "] [ScanBarcodeButtonOnClickListener]");

            mContext = context;
        }

        /**
         * Below API 23 the camera permission is granted at install time, so the scan starts at
         * once. From API 23 a missing runtime permission goes through
         * shouldShowRequestPermissions, and the scan then waits for onRequestPermissionsResult.
         */
        @Override
        public void onClick(View v) {
            logTrackingMessage("[" + TAG + "] [ScanBarcodeButtonOnClickListener] [Click Scan " +
                    "Button]");

            // Ask if required
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Pre-Marshmallow
                scanBarcode();
            } else {
                // Marsh-Mallow (API 23) and beyond

                // Check the camera permission
                if (ContextCompat.checkSelfPermission(mContext, Manifest
                        .permission.CAMERA) != PackageManager
                        .PERMISSION_GRANTED) {

                    // Should we show an explanation?
                    shouldShowRequestPermissions((Activity) mContext);

                } else {
                    // Permissions granted
                    scanBarcode();
                }
            }
        }
    }
}

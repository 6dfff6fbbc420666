package com.rentevio.smartclass.student;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

public class QRCodeScanner extends CaptureActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Orientation is set before super.onCreate so the capture view starts in sensor-driven
        // landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }
}

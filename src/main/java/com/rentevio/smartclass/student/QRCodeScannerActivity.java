package com.rentevio.smartclass.student;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class QRCodeScannerActivity extends CaptureActivity
{
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Orientation is set before super.onCreate so the capture view starts in sensor-driven
        // landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        super.onCreate(savedInstanceState);
        // YKStudent starts this screen with startActivity, so nobody reads an activity result:
        // the scanned text goes to YKStudent instead, and the screen closes.
        barcodeView.decodeSingle(result -> {
            YKStudent.getInstance().decodeQRcode(result.getText());
            finish();
        });
    }

    @Override
    protected DecoratedBarcodeView initializeContent()
    {
        barcodeView = super.initializeContent();
        return barcodeView;
    }
}

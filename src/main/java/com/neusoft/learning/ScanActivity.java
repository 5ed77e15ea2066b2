/*
 * Barcode scanning screen that runs CaptureActivity's setup, then sets the barcode view's status
 * text from a string resource.
 */
package com.neusoft.learning;

import android.os.Bundle;

import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.activity_scan)
public class ScanActivity extends CaptureActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getBarcodeView().setStatusText(getResources().getString(R.string.zxing_msg_status));
    }
}

/*
 * Hosts a barcode scanner screen. onCreate inflates the layout, wraps the DecoratedBarcodeView in
 * a CaptureManager, loads the scan options and starts decoding. After that, every pause, resume,
 * destroy, permission and save-state callback is forwarded to that same manager.
 */
package com.neusoft.learning;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class CaptureActivity extends Activity{

    private CaptureManager captureManager;
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        barcodeView = createBarcodeView();

        captureManager = new CaptureManager(this, barcodeView);
        // Reads the scan options from the launching intent and any saved state; this has to happen
        // before decode() starts scanning.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();
    }

    /**
     * Subclasses may override this to supply a different layout. It must call setContentView
     * before the lookup, and the layout must contain zxing_barcode_scanner, or findViewById
     * returns null.
     */
    protected DecoratedBarcodeView createBarcodeView(){
        setContentView(R.layout.zxing_capture);
        return ((DecoratedBarcodeView)findViewById(R.id.zxing_barcode_scanner));
    }

    /**
     * Get the BarcodeView.
     * @return the embedded BarcodeView.
     */
    public DecoratedBarcodeView getBarcodeView() {
        return barcodeView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the first chance at each key event, and only keys it does not
        // consume fall through to the default Activity handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarded so the manager receives the results of the permission requests it made.
        captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }
}

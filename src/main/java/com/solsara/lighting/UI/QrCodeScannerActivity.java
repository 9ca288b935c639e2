/*
 * Scans a QR code with the camera and returns its text to the calling activity. Camera permission
 * is checked through EasyPermissions in onCreate and again in onResume, and the scanner is created
 * only once permission is held. On a successful decode, the text is placed in the result Intent
 * under QR_RESULT_STRING with RESULT_OK and the activity finishes. onPause releases the camera and
 * onResume starts the preview again. A denial shows a toast and closes the screen.
 */
package com.solsara.lighting.UI;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;
import com.solsara.lighting.R;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class QrCodeScannerActivity extends AppCompatActivity implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {

    /**
     * SettingActivity reads the scan result with this same key string, so the two values must stay
     * identical.
     */
    public  final String QR_RESULT_STRING = "com.solsara.qrcodescanner.got_qr_scan_relult";
    private static final String TAG = "QrCodeScannerActivity";
    private CodeScanner mCodeScanner;
    String[] perms = {Manifest.permission.CAMERA};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_code_scanner);
        Toolbar toolBar = findViewById(R.id.toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(this, perms)) {
            initCodeScanner();
        } else {
            // 107 is the request code that EasyPermissions passes back to onPermissionsGranted or
            // onPermissionsDenied.
            pub.devrel.easypermissions.EasyPermissions.requestPermissions(this, getString(R.string.request_camera_permission),107, perms);
        }

    }

    private void initCodeScanner(){
        CodeScannerView codeScannerView = findViewById(R.id.scanner_view);
        mCodeScanner = new CodeScanner(this, codeScannerView);

        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull final Result result) {
                // The callback's thread is not relied on; setResult and finish are posted to the
                // UI thread.
                QrCodeScannerActivity.this.runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.putExtra(QrCodeScannerActivity.this.QR_RESULT_STRING, result.getText());
                        QrCodeScannerActivity.this.setResult(RESULT_OK, intent);
                        QrCodeScannerActivity.this.finish();
                    }
                });
            }
        });
        // Tapping the scanner view calls startPreview, so a user can restart the camera preview by
        // hand.
        codeScannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCodeScanner.startPreview();
            }
        });

    }
    @Override
    protected void onResume() {
        super.onResume();
        if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(this, perms)) {
            // The scanner may not exist yet if permission was granted after onCreate, so it is
            // created lazily here before the preview starts.
            if (mCodeScanner==null){
                initCodeScanner();
            }
            mCodeScanner.startPreview();
        } else {
            // While permission is missing, every resume asks again.
            pub.devrel.easypermissions.EasyPermissions.requestPermissions(this, getString(R.string.request_camera_permission),107, perms);
        }

    }

    @Override
    protected void onPause() {
        if(mCodeScanner!=null) {
            // The camera is freed on every pause; onResume must call startPreview to get it back.
            mCodeScanner.releaseResources();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "into onRequestPermissionsResult");
        // EasyPermissions parses the grant results and calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int i, @NonNull List<String> list) {
        initCodeScanner();
    }

    @Override
    public void onPermissionsDenied(int i, @NonNull List<String> list) {
        Log.e(TAG, " permission denied ");
        // Both branches close the screen; they differ only in the toast, which depends on whether
        // Android will still show the permission prompt.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            // user has denied this permission and also selected never ask again
            Toast.makeText(this, R.string.request_camera_disabled, Toast.LENGTH_LONG).show();
            onBackPressed();
        }else{
            Toast.makeText(this, R.string.request_camera_permission, Toast.LENGTH_LONG).show();
            onBackPressed();
        }
    }
}

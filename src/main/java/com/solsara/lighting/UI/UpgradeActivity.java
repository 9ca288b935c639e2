/*
 * Loads firmware for the upgrade screen. It first switches FirmwareUpgradeServer back to built-in
 * firmware. It then inspects the launching Intent for a .bin file, taken from the data Uri or, for
 * ACTION_SEND, from EXTRA_STREAM. It picks a model type from the file name, reads the whole file
 * into memory, and registers those bytes as custom firmware. UpgradeFragment is shown after this,
 * whether or not a file was loaded.
 */
package com.solsara.lighting.UI;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsara.lighting.R;
import com.solsara.lighting.UI.fragment.UpgradeFragment;
import com.solsara.lighting.server.FirmwareUpgradeServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class UpgradeActivity extends AppCompatActivity {

    private static final String TAG = "UpgradeActivity";
    Toolbar toolBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        
        // Reset to the built-in firmware
        FirmwareUpgradeServer.getServer().setUseCustomFirmware(false);
        
        // Check if there's an incoming .bin file via intent
        handleIncomingFirmwareIntent(getIntent());
        
        getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, new UpgradeFragment()).commit();

         toolBar = findViewById(R.id.toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


    }

    /**
     * Handle incoming intent that contains a .bin file
     */
    private void handleIncomingFirmwareIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        Uri dataUri = intent.getData();

        // Handle ACTION_SEND from other apps
        if (Intent.ACTION_SEND.equals(action)) {
            // For ACTION_SEND the shared stream replaces any data Uri; a non-Uri extra keeps the
            // original.
            Parcelable extra = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (extra instanceof Uri) {
                dataUri = (Uri) extra;
            }
        }

        if (dataUri == null) return;

        String fileName = getFileNameFromUri(dataUri);
        // The extension check ignores case, and a null name covers unsupported schemes and lookup
        // failures.
        if (fileName == null || !fileName.toLowerCase().endsWith(".bin")) {
            Toast.makeText(this, "未识别到.bin文件", Toast.LENGTH_LONG).show();
            return;
        }

        // 解析设备型号
        String name = fileName.substring(0, fileName.length() - 4).toLowerCase();
        String modelType = null;
        // "spwyrgb" must be tested before "spwy" because any name containing "spwyrgb" also
        // contains "spwy".
        if (name.contains("spwyrgb")) {
            modelType = "spwyrgb";
        } else if (name.contains("spwy")) {
            modelType = "spwy";
        } else if (name.contains("zclrc")) {
            modelType = "zclrc";
        } else {
            Toast.makeText(this, "文件名不匹配设备型号: " + fileName, Toast.LENGTH_LONG).show();
            return;
        }

        // 读取文件内容
        byte[] fileBytes = readAllBytesFromUri(dataUri);
        // An unreadable or zero-length file is rejected, and the built-in firmware stays selected.
        if (fileBytes == null || fileBytes.length == 0) {
            Toast.makeText(this, "读取固件失败: " + fileName, Toast.LENGTH_LONG).show();
            return;
        }

        // 设置到FirmwareUpgradeServer
        FirmwareUpgradeServer.getServer().setCustomFirmware(modelType, fileBytes);
        // The bytes are stored for the model first, and only then is the custom flag turned on.
        FirmwareUpgradeServer.getServer().setUseCustomFirmware(true);
        Toast.makeText(this, "已加载固件: " + fileName, Toast.LENGTH_SHORT).show();
    }

    /**
     * Extract file name from Uri (for content:// or file:// scheme)
     */
    private String getFileNameFromUri(Uri uri) {
        try {
            // content Uris get their name from the provider's DISPLAY_NAME column, because the Uri
            // path need not contain the real file name.
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    // The cursor is closed both when a name is found and when it is not.
                    if (nameIndex >= 0 && cursor.moveToFirst()) {
                        String name = cursor.getString(nameIndex);
                        cursor.close();
                        return name;
                    }
                    cursor.close();
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                // For file Uris the last segment of the path is the name; any other scheme returns
                // null.
                return new File(uri.getPath()).getName();
            }
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    /**
     * Read all bytes from a Uri
     */
    private byte[] readAllBytesFromUri(Uri uri) {
        InputStream inputStream = null;
        ByteArrayOutputStream buffer = null;
        try {
            inputStream = getContentResolver().openInputStream(uri);
            if (inputStream == null) return null;
            buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int bytesRead;
            // read returns -1 at end of stream; each pass copies only the bytesRead bytes that
            // were filled in the 8192-byte chunk.
            while ((bytesRead = inputStream.read(chunk)) > 0) {
                buffer.write(chunk, 0, bytesRead);
            }
            return buffer.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Both streams are closed quietly in finally, so a close failure never replaces
                // the returned result.
                if (inputStream != null) inputStream.close();
            } catch (Exception ignored) {}
            try {
                if (buffer != null) buffer.close();
            } catch (Exception ignored) {}
        }
    }
}

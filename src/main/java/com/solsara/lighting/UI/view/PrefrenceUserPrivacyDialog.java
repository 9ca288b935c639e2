/*
 * A preference whose dialog message is the privacy text loaded from a raw resource, read once when
 * the preference is constructed and kept in content.
 */
package com.solsara.lighting.UI.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.solsara.lighting.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PrefrenceUserPrivacyDialog extends DialogPreference {
    String content;

    public PrefrenceUserPrivacyDialog(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setDialogLayoutResource(R.layout.dialog_privacy_protocol);
        setDialogIcon(null);
        content = read();
        setDialogMessage(content);
    }

    private String read() {
        StringBuilder stringBuilder = new StringBuilder();
        // The raw resource is decoded as UTF-8, and try-with-resources closes the reader even when
        // reading fails.
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                getContext().getResources().openRawResource(R.raw.privacy_protocol), "utf-8"));) {
            String line;
            stringBuilder = new StringBuilder();
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
                // Every line gets the system line separator appended, so the text always ends with
                // one if the file has any lines.
                stringBuilder.append(System.getProperty("line.separator"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }
}

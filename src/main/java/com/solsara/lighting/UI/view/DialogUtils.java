/*
 * Shows Material dialogs: a text-input dialog that reports through onDialogResultCallback, plain
 * menu and single-choice lists, and an identify dialog for either the connected device or a
 * workspace sub-device. Both identify overloads share the static identifyDlg, so only one identify
 * dialog exists at a time and a request made while one is showing is ignored. identifySubDevice
 * marks a dialog that belongs to a sub-device; closeIdentifyDialog leaves such a dialog open,
 * while closeIdentifyDialogSubDevice closes either kind. For the connected device, only the cancel
 * button sends identify off; for a sub-device, any dismissal sends it.
 */
package com.solsara.lighting.UI.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.data.LightMode;
import com.solsara.lighting.data.workspace.SubDevice;
import com.solsara.lighting.data.workspace.WorkspaceManager;

public class DialogUtils {

    /**
     * OK passes the field's text to callback, and Cancel passes an empty string. A textLength of
     * -1 means no length filter; any other value limits input to that many characters.
     */
    public static AlertDialog showInputDialog(Context context, String title, String initialText,
                                              int inputType, onDialogResultCallback callback, int textLength) {
        final AlertDialog dlg = new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setCancelable(false)
                .setView(R.layout.dialog_text_input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TextInputLayout textLayout = ((AlertDialog) dialog).findViewById(R.id.dialog_text_input_layout);
                        callback.onDialogResult(textLayout.getEditText().getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDialogResult("");
                    }
                })
                .show();

        // The views of a layout given to setView exist only once the dialog is shown, so they are
        // looked up after show().
        TextInputLayout textLayout = dlg.findViewById(R.id.dialog_text_input_layout);
        textLayout.getEditText().setText(initialText);
        textLayout.getEditText().setInputType(inputType);
        if (textLength != -1) {
            InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(textLength);
            // setFilters replaces the field's filter list with this single length filter.
            textLayout.getEditText().setFilters(new InputFilter[]{lengthFilter});
        }

        // The watcher is added after setText, so the OK button's enabled state follows only later
        // edits. Clearing the field disables OK, and typing a character enables it again.
        textLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
        return dlg;
    }

    public static AlertDialog showInputDialog(Context context, String title, String initialText,
                                              int inputType, onDialogResultCallback callback) {
        return showInputDialog(context, title, initialText, inputType, callback, -1);
    }


    public static void showMenuDialog(Context context, CharSequence[] menu, DialogInterface.OnClickListener callback) {
        new MaterialAlertDialogBuilder(context).setItems(menu, callback)
                .show();
    }

    public static void showSingleChoiceDialog(Context context, CharSequence[] items, int checkedItem, DialogInterface.OnClickListener callback) {
        new MaterialAlertDialogBuilder(context)
                .setSingleChoiceItems(items, checkedItem, callback)
                .show();
    }

    static AlertDialog identifyDlg = null;

    public static void closeIdentifyDialog() {
        if (identifyDlg != null && identifySubDevice == null) {
            identifyDlg.dismiss();
            identifyDlg = null;
        }
    }

    public static void closeIdentifyDialogSubDevice() {
        if (identifyDlg != null) {
            identifyDlg.dismiss();
            identifyDlg = null;
        }

    }

    public static void showIdentifyDialog(Context context, String originalDisplayName) {
        if (identifyDlg != null && identifyDlg.isShowing()) {
            return;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setCancelable(false);
        builder.setMessage(String.format(context.getString(R.string.identify_doing), LightManager.getInstance().ignoreZLString(originalDisplayName)));
        // The connected device is read once, when the dialog is built. Cancel turns identify off
        // on that device even if another one has been connected since.
        final LightDevice connectedDevice = LightManager.getInstance().getConnectedDevice();
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //close it
                LightMode mode = connectedDevice.getCurrentMode();
                // With no current mode nothing is sent, but the dialog still closes.
                if (mode == null)
                    return;
                mode.setIden(false);
                connectedDevice.sendCommand(mode);
            }
        });
        identifyDlg = builder.show();
        // Clearing the reference on any dismissal lets the next showIdentifyDialog call open a new
        // dialog.
        identifyDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                identifyDlg = null;
            }
        });
    }

    static SubDevice identifySubDevice = null;

    public static void showIdentifyDialog(Context context, SubDevice subDevice) {
        if (identifyDlg != null && identifyDlg.isShowing()) {
            return;
        }
        // Set only after the showing check, so an ignored request keeps the current sub-device.
        identifySubDevice = subDevice;
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setMessage(context.getString(R.string.identify_doing, subDevice.getDisplayName()));
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });

        identifyDlg = builder.show();
        identifyDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // When identify is already off, nothing is sent.
                if (subDevice.getIdentify() == false) {
                    identifyDlg = null;
                    identifySubDevice = null;
                    return;
                }
                //turn off identify
                LightMode mode = subDevice.getCurrentModeDetail().clone();
                mode.setIden(false);
                mode.setDeviceAddr((byte) subDevice.getId());
                WorkspaceManager.getInstance().getActiveWorkspace().sendCommand(subDevice, mode);
                identifyDlg = null;
                identifySubDevice = null;
            }
        });
    }

    public interface onDialogResultCallback {
        void onDialogResult(String text);
    }
}

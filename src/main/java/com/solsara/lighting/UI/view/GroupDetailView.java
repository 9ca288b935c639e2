/*
 * Builds a Material dialog that either creates a device group in the active workspace or shows an
 * existing group, with a checkable list of sub-devices. The constructor fixes the mode and looks
 * up the group. show() picks the button handlers, shows the dialog, and only then looks up its
 * views, creates the adapter and applies the mode's UI state, so every handler relies on fields
 * that show() fills in. In modify mode each check change is written to the workspace at once,
 * while create mode adds the group only when OK is pressed.
 */
package com.solsara.lighting.UI.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.solsara.lighting.LightApplication;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.WorkSpaceDetailActivity;
import com.solsara.lighting.UI.adapter.workspace.WorkspaceCreateGroupAdapter;
import com.solsara.lighting.UI.adapter.workspace.WorkspaceSubDeviceAdapter;
import com.solsara.lighting.data.workspace.AbstractWorkSpace;
import com.solsara.lighting.data.workspace.DeviceGroup;
import com.solsara.lighting.data.workspace.WorkspaceManager;

import java.util.ArrayList;

public class GroupDetailView implements WorkspaceSubDeviceAdapter.SubDeviceActionListener {
    /**
     * Mode values passed to the constructor, which show() branches on to choose buttons and UI
     * state.
     */
    public static final int TYPE_MODIFY = 0;
    public static final int TYPE_NEW = 1;

    int type;
    int groupPos;
    Context context;
    DeviceGroup deviceGroup;
    Button positiveBtn;
    AbstractWorkSpace workspace;
    TextInputLayout textInputLayout;
    TextView availableNum;

    WorkspaceCreateGroupAdapter adapter;

    /**
     * groupPos is a position among the active workspace's groups; any value outside 0 to
     * getGroupNumber()-1, such as -1 for a new group, leaves deviceGroup null.
     */
    public GroupDetailView(Context context, int type, int groupPos) {
        this.type = type;
        this.context = context;
        this.groupPos = groupPos;
        // The workspace is read once here, so the dialog keeps working on the workspace that was
        // active when it was built.
        workspace = WorkspaceManager.getInstance().getActiveWorkspace();
        if (groupPos >= 0 && groupPos < workspace.getGroupNumber()) {
            deviceGroup = workspace.getDeviceGroupByPosition(groupPos);
        }
    }

    /**
     * In modify mode the positive button opens control of the group; no title or negative button
     * is set for this mode.
     */
    void customizeForModify(MaterialAlertDialogBuilder builder) {
        builder.setPositiveButton(R.string.entering, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The group is fetched again at click time instead of reusing deviceGroup, so
                // membership changes made while the dialog was open are seen.
                DeviceGroup devGroup = workspace.getGroup(groupPos);
                // Control opens only when the group has at least one sub-device and at least one
                // online device; otherwise a toast is shown, and the dialog is dismissed in both
                // cases.
                if (devGroup != null && devGroup.getSubDevicesNum() != 0 && devGroup.getOnlineDeviceNum() != 0) {
                    workspace.setControlMode(groupPos, -1);
                    if (context instanceof WorkSpaceDetailActivity) {
                        ((WorkSpaceDetailActivity) context).showControlFragment();
                    }
                } else {
                    Toast.makeText(LightApplication.appContext, R.string.need_more_than_one_slave, Toast.LENGTH_LONG).show();
                }
                dialogInterface.dismiss();
            }
        });
    }

    void customizeForCreate(MaterialAlertDialogBuilder builder) {
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // adapter is assigned in show() after this listener is registered, but a click can
                // only happen once the dialog is showing, when it is already set.
                ArrayList<Integer> checked = adapter.getCheckedItems();
                String groupName = textInputLayout.getEditText().getText().toString();
                // An empty name only dismisses the dialog; the positive button is also kept
                // disabled while the text is empty.
                if (groupName != null && groupName.length() > 0) {
                    // A result of 0 requests a workspace update, -1 and -2 each show a toast, and
                    // any other value passes without a message.
                    int ret = workspace.addNewGroup(groupName, checked);
                    if (ret == 0) {
                        workspace.requestWorkspaceUpdate(false);
                    } else if (-1 == ret) {
                        Toast.makeText(LightApplication.appContext, R.string.group_max_number, Toast.LENGTH_LONG).show();
                    } else if (-2 == ret) {
                        Toast.makeText(LightApplication.appContext, R.string.group_name_exist, Toast.LENGTH_LONG).show();
                    }
                }
                dialogInterface.dismiss();
            }
        });

        builder.setTitle(R.string.add_group);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
    }

    /**
     * Each check change is applied to the group immediately, so the positive button saves nothing;
     * the name field is shown but disabled.
     */
    void customizeUiStateForModify() {
        adapter.setOnCheckChangedListener(new WorkspaceCreateGroupAdapter.OnCheckChangedListener() {
            @Override
            public void onCheckChanged() {
                ArrayList<Integer> checked = adapter.getCheckedItems();
                // Unchecking every device disables the positive button.
                positiveBtn.setEnabled(checked.size() > 0);
                workspace.updateGroupDevice(groupPos, checked);
                // The free count is read after updateGroupDevice, so the label is refreshed after
                // each membership change.
                int availableSubs = workspace.getFreeSubDeviceNumber();;
                availableNum.setText(context.getString(R.string.available_subdevices_num, availableSubs));
                workspace.requestWorkspaceUpdate(false);
            }
        });

        // Tells the adapter which group is being edited; create mode passes -1 instead.
        adapter.setCurrentGroupId(groupPos);

        if (deviceGroup != null) {
            textInputLayout.getEditText().setText(deviceGroup.getName());
        }
        textInputLayout.setEnabled(false);
    }

    void customizeUiStateForCreate() {
        textInputLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps OK enabled only while the name field holds at least one character.
                if (editable.length() > 0) {
                    positiveBtn.setEnabled(true);
                } else {
                    positiveBtn.setEnabled(false);
                }

            }
        });

        adapter.setCurrentGroupId(-1);

        // Starts disabled because the name field begins empty.
        positiveBtn.setEnabled(false);
    }

    /**
     * Must run before any callback that uses positiveBtn, adapter, availableNum or
     * textInputLayout, since those fields are only assigned here; returns the dialog already
     * shown.
     */
    public AlertDialog show() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(R.layout.dialog_create_workspace_group);
        if (type == TYPE_MODIFY) {
            customizeForModify(builder);
        } else {
            customizeForCreate(builder);
        }

        // The positive button and the layout's views can only be looked up after the dialog is
        // shown, so these lookups follow builder.show().
        AlertDialog dialog = builder.show();
        positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        RecyclerView deviceList = dialog.findViewById(R.id.subdevices_list);
        availableNum = dialog.findViewById(R.id.available_subdevices_num);
        int availableSubs = workspace.getFreeSubDeviceNumber();
        // For example, with 3 free sub-devices the label is the available_subdevices_num string
        // formatted with 3.
        availableNum.setText(context.getString(R.string.available_subdevices_num, availableSubs));

        adapter = new WorkspaceCreateGroupAdapter();
        adapter.setSubDeviceActionListener(this);
        deviceList.setLayoutManager(new LinearLayoutManager(context));
        deviceList.setAdapter(adapter);

        textInputLayout = dialog.findViewById(R.id.dialog_text_input_layout_name);


        switch (type) {
            case TYPE_MODIFY:
                customizeUiStateForModify();
                break;
            case TYPE_NEW:
                customizeUiStateForCreate();
                break;
        }
        return dialog;
    }

    @Override
    public void onEnterControlDevice(int pos) {

    }

    @Override
    public void onReplaceMaster() {

    }

    @Override
    public void onResetNetwork() {

    }

    /**
     * Passes the adapter's start or stop request for the periodic update to the hosting activity,
     * only when the context is a WorkSpaceDetailActivity.
     */
    @Override
    public void onRunnableStart(boolean start) {
        if (context instanceof WorkSpaceDetailActivity) {
            ((WorkSpaceDetailActivity) context).startUpdateRunnable(start);
        }
    }

    @Override
    public void onDeviceGroupChange() {

    }

    /**
     * id is used as a string resource id, and the toast uses the application context rather than
     * the dialog's context.
     */
    @Override
    public void onSetValueFailed(int id) {
        Toast.makeText(LightApplication.appContext, id, Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing until show() has created the adapter.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}

/*
 * Lists every workspace the WorkspaceManager holds and lets the user add one through a dialog that
 * asks for a name, a location and a Wi-Fi or Bluetooth type. The empty-list message is set once at
 * view creation from the manager's count, then kept up to date by the adapter's empty callback.
 * The list is redrawn on every resume, and the manager's saveWorkspaces is called on every pause.
 */
package com.solsara.lighting.UI.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.solsara.lighting.LightApplication;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.adapter.workspace.WorkspaceAdapter2;
import com.solsara.lighting.UI.utils.ConnectivityUtils;
import com.solsara.lighting.data.workspace.WorkspaceManager;

/**
 * A fragment representing a list of Items.
 */

public class WorkspaceFragment2 extends Fragment {

    /**
     * Assigned in onCreateView rather than in the constructor, so it is null before the view
     * exists.
     */
    WorkspaceManager workspaceManager;
    RecyclerView workSpaceList;
    WorkspaceAdapter2 adapter;
    TextView emptyText;
    FloatingActionButton addBtn;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public WorkspaceFragment2() {
    }

    public static WorkspaceFragment2 newInstance() {
        WorkspaceFragment2 fragment = new WorkspaceFragment2();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_workspace, container, false);
        workspaceManager = WorkspaceManager.getInstance();
        emptyText = view.findViewById(R.id.empty_text);
        addBtn = view.findViewById(R.id.addBtn);
        // The first check uses INVISIBLE, which keeps the text's layout space, while the adapter
        // callback below uses GONE, which removes it.
        if(workspaceManager.getWorkspaceCount() != 0 )
        {
            emptyText.setVisibility(View.INVISIBLE);
        }
        else
        {
            emptyText.setVisibility(View.VISIBLE);
        }

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //display add dialog
                showAddDialog();
            }
        });

        workSpaceList = view.findViewById(R.id.recycleview_workspace_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        workSpaceList.setLayoutManager(layoutManager);
        adapter = new WorkspaceAdapter2();
        // The adapter reports when the list becomes empty or non-empty, and the message follows
        // that.
        adapter.setEmptyListener(new WorkspaceAdapter2.EmptyListener() {
            @Override
            public void onEmpty(boolean empty) {
                if(empty){
                    emptyText.setVisibility(View.VISIBLE);
                }else{
                    emptyText.setVisibility(View.GONE);
                }
            }
        });
        workSpaceList.setAdapter(adapter);

        return view;
    }

    /**
     * Builds the add-workspace dialog with OK disabled until the name field has text.
     */
    void showAddDialog(){
        MaterialAlertDialogBuilder  builder= new MaterialAlertDialogBuilder(getContext());

        builder.setTitle(R.string.add_workspace)
                .setView(R.layout.dialog_text_input_workspace)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The input views belong to the dialog's own layout, so they are looked up
                        // through the dialog passed to the click handler.
                        AlertDialog dlg =  ((AlertDialog)dialog);
                        TextInputLayout inputlayout_location = dlg.findViewById(R.id.dialog_text_input_layout_location);
                        TextInputLayout inputlayout_name=  dlg.findViewById(R.id.dialog_text_input_layout_name);
                        ChipGroup chipGroup = dlg.findViewById(R.id.chipgroup_catogry);
                        // workspace type: 1 for Wi-Fi, 0 for Bluetooth
                        int type = (chipGroup.getCheckedChipId() == R.id.chip_wifi ? 1 : 0);
                        // If Wi-Fi is chosen but Wi-Fi is off, a toast asks the user to turn it
                        // on, the chip moves to Bluetooth, and nothing is added.
                        if(type == 1 && !ConnectivityUtils.checkWifiOpen(chipGroup.getContext())){
                            Toast.makeText(LightApplication.appContext, R.string.open_wifi_and_rescan,Toast.LENGTH_LONG).show();
                            chipGroup.check(R.id.chip_bluetooth);
                            return;
                        }
                        String location = inputlayout_location.getEditText().getText().toString();
                        String name = inputlayout_name.getEditText().getText().toString();
                        // A workspace is added only when the name has at least one character, the
                        // same rule that enables the OK button.
                        if(name != null && name.length() > 0){
                            workspaceManager.addNewWorkspace(name, location,type);
                            adapter.notifyDataSetChanged();
                        }
                        emptyText.setVisibility(View.INVISIBLE);

                    }
                } )
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        // AlertDialog buttons exist only after show, so the OK button lookup and its disabling
        // must come after this call.
        AlertDialog dlg = builder.show();
        final TextInputLayout inputlayout_name=  dlg.findViewById(R.id.dialog_text_input_layout_name);
        final Button btn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        btn.setEnabled(false);

        inputlayout_name.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // OK is enabled only while the name has at least one character: typing "A" enables
                // it, and deleting it disables it again.
                if(null==s || s.length()<=0)
                {
                    btn.setEnabled(false);
                }
                else
                    btn.setEnabled(true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on resume so workspaces changed while the fragment was away appear in the list.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause lets additions made here persist when the user leaves the screen.
        workspaceManager.saveWorkspaces();
    }
}

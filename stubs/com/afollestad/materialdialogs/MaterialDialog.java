/*
 * Stand-in for com.afollestad.materialdialogs.MaterialDialog (material-dialogs 0.9.6.0, which is
 * built on android.support and cannot run here). Only the single-choice list dialog the app uses:
 * a ListView of single-choice rows built in code; every tap calls the callback, and returning true
 * checks the tapped item.
 */
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class MaterialDialog extends Dialog {

    public interface ListCallbackSingleChoice {
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    private final ListView listView;
    private int selectedIndex;

    private MaterialDialog(final Builder builder) {
        super(builder.context);
        // The window has no title bar and the dialog has no action buttons, because this Builder
        // offers no title or button options, unlike the library's Builder, which has both.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        selectedIndex = builder.selectedIndex;
        listView = new ListView(builder.context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(builder.context,
                android.R.layout.simple_list_item_single_choice, builder.items));
        if (selectedIndex >= 0) {
            listView.setItemChecked(selectedIndex, true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean accepted = builder.callback == null
                        || builder.callback.onSelection(MaterialDialog.this, view, position, builder.items[position]);
                if (accepted) {
                    selectedIndex = position;
                    if (builder.autoDismiss) {
                        dismiss();
                    }
                } else if (selectedIndex >= 0) {
                    listView.setItemChecked(selectedIndex, true);
                } else {
                    listView.clearChoices();
                    listView.requestLayout();
                }
            }
        });
        setContentView(listView);
    }

    /** Checks item index of the list. */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        listView.setItemChecked(index, true);
    }

    public static class Builder {
        private final Context context;
        private CharSequence[] items = new CharSequence[0];
        private boolean canceledOnTouchOutside = true;
        private boolean autoDismiss = true;
        private int selectedIndex = -1;
        private ListCallbackSingleChoice callback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        public Builder canceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            this.callback = callback;
            return this;
        }

        /** This dialog has no positive button, so the callback is told of every tap anyway. */
        public Builder alwaysCallSingleChoiceCallback() {
            return this;
        }

        public MaterialDialog show() {
            MaterialDialog dialog = new MaterialDialog(this);
            dialog.show();
            return dialog;
        }
    }
}

/*
 * Shows a dialog that cannot be cancelled, with a title and the text of a raw resource, and
 * reports the user's choice to an IListener. setTitleAndText must be called before the fragment is
 * created, because onCreate reloads both ids from the arguments and reads the text into content.
 * onCreateView then binds the text, the title and two buttons. Only the agree button dismisses the
 * dialog, and only when a listener is set.
 */
package com.solsara.lighting.UI.view;

import android.app.Dialog;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solsara.lighting.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;

public class UserPrivacyProtocolDialog extends DialogFragment {
    private static final String TAG = UserPrivacyProtocolDialog.class.getSimpleName();
    private String content;
    private IListener listener;
    /**
     * Resource ids, zero until set by setTitleAndText or restored from the arguments.
     */
    private int RawText,title;

    /**
     * Both are resource ids: title is a string id and rawText is a raw resource id. They are kept
     * in the arguments as well, so a dialog the system recreates shows the same text.
     */
    public void setTitleAndText(int title, int rawText) {
        this.title = title;
        this.RawText = rawText;
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("rawText", rawText);
        setArguments(args);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getInt("title");
            RawText = getArguments().getInt("rawText");
        }
        // The text is read once per fragment instance here, not each time the view is created.
        content = read();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.dialog_privacy_protocol, container);
        TextView textView = inflate.findViewById(R.id.tv);
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        if (content == null) {
            textView.setText(read());
        } else {
            textView.setText(content);
        }
        // Agree reports to the listener and then dismisses; with no listener set, the click does
        // nothing.
        inflate.findViewById(R.id.btn_agree).setOnClickListener(view -> {
            if (listener != null) {
                listener.agree();
                Objects.requireNonNull(getDialog()).dismiss();
            }
        });
        // Reject only reports; the dialog stays open and the listener decides what follows.
        inflate.findViewById(R.id.btn_reject).setOnClickListener(view -> {
            if (listener != null) {
                listener.reject();
            }
        });
        ((TextView)inflate.findViewById(R.id.tv_title0)).setText(this.title);
        // Both outside taps and back presses are blocked, so the user has to answer with the
        // buttons.
        Objects.requireNonNull(getDialog()).setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        return inflate;
    }



    private String read() {
        StringBuilder stringBuilder = new StringBuilder();
        // The file is decoded as UTF-8 line by line, and every line, the last one included, gets
        // the system line separator. So "a\nb" becomes "a\nb\n" where the separator is \n. On
        // IOException, the text read so far is returned.
        try (BufferedReader bufferedReader =
                     new BufferedReader(new InputStreamReader(getResources().openRawResource(RawText), "utf-8"))
        ) {
            stringBuilder = new StringBuilder();
            String readLine;
            while ((readLine = bufferedReader.readLine()) != null) {
                stringBuilder.append(readLine).append(System.getProperty("line.separator"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    public interface IListener {
        void agree();

        void reject();
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }
}

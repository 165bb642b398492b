/*
 * Asks the user to confirm a deletion with a message and Delete and Cancel buttons. Delete
 * notifies the creator through DeleteActionListener and closes the dialog; Cancel only closes it.
 * Each constructor sets just one of fragment or context, depending on which the caller had.
 */
package com.brivivia.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivivia.inverter.R;

public class DialogDelete extends Dialog{

    String tag = "DialogDelete";

    Context context;
    Fragment fragment;
    View view;
    String message;
    TextView TVmessage;
    Button BTN_delete,BTN_cancel;


    public DialogDelete(Context context, String message) {
        super(context);
        this.context = context;
        this.message = message;
    }

    public DialogDelete(Fragment fragment, String message) {
        super(fragment.getActivity());
        this.fragment = fragment;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_delete_layout);

        TVmessage = findViewById(R.id.TV_message);
        BTN_delete = findViewById(R.id.BTN_delete);
        BTN_cancel = findViewById(R.id.BTN_cancel);

        TVmessage.setText(message);

        BTN_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Casts the fragment if one was given, else the context, so the caller must
                // implement DeleteActionListener or the click throws ClassCastException; the
                // listener runs before dismiss.
                DeleteActionListener  actionListener = (DeleteActionListener)(fragment!=null ? fragment : context);
                actionListener.onDeleteAction();
                dismiss();
            }
        });

        BTN_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public interface DeleteActionListener {
        void onDeleteAction();
    }
}

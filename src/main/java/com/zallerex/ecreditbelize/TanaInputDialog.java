/*
 * Shows a one-field input dialog built from the input_dialog layout. init must run first, because
 * it shows the dialog and looks up the views. validateInput and getInput then read that field.
 */
package com.zallerex.ecreditbelize;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class TanaInputDialog {
    public TextView tErrorMessage;
    public AlertDialog.Builder builder;
    public AlertDialog dialog;
    public EditText eInput;
    public TextView tMessage;



    public void init(Context context, LayoutInflater inflater, String message){

        // Closes any dialog from an earlier init, so calling init again leaves only one showing.
        if(dialog!=null){dialog.dismiss();}
        builder = new AlertDialog.Builder(context);
        builder.setView(inflater.inflate(R.layout.input_dialog, null));
        dialog = builder.create();
        dialog.show();

        // The views are looked up after show(), once the dialog's content exists.
        eInput = dialog.findViewById(R.id.eInput);
        tErrorMessage = dialog.findViewById(R.id.tErrorMessage);
        tMessage = dialog.findViewById(R.id.tMessage);

        tMessage.setText(message);

    }

    /**
     * Shows errorMessage only when the field is empty. Text from an earlier failure is not cleared
     * on success.
     */
    public boolean validateInput(String errorMessage) {
        if(eInput.getText().toString().isEmpty()){
            tErrorMessage.setText(errorMessage);
            return false;
        }
        return true;
    }

    public String getInput(){
        return eInput.getText().toString();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}

/*
 * Shows a message dialog from the process_dialog layout in two stages. initFirst replaces any
 * earlier dialog, shows a new one and binds its text, buttons and spinner. initSecond puts it into
 * a waiting state: black text, spinner shown and both buttons hidden. setControls then shows a
 * result: it stores the mode, colors the message, shows only the buttons that have labels and
 * makes links clickable. checkIfStillInit fills in only the parts that are null, so an existing
 * dialog is reused.
 */
package com.zallerex.ecreditbelize;

import android.content.Context;
import android.graphics.Color;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class TanaProcessDialog {
    /**
     * mode holds the last displayMode given to setControls. It is not read within this class.
     */
    public int mode;public TextView text;
    public AlertDialog.Builder builder;
    public AlertDialog dialog;
    public Button button1;
    public Button button2;
    public ProgressBar pLoading;

    public void initFirst(Context context, LayoutInflater inflater, Boolean canBeCancelled) {
        if(dialog!=null){dialog.dismiss();}
        builder = new AlertDialog.Builder(context);
        // With false, the dialog cannot be closed by back presses or outside touches.
        builder.setCancelable(canBeCancelled);
        builder.setView(inflater.inflate(R.layout.process_dialog, null));
        dialog = builder.create();
        dialog.show();
        text = dialog.findViewById(R.id.tDialogMessage);
        button1 = dialog.findViewById(R.id.bDialogButton1);
        button2 = dialog.findViewById(R.id.bDialogButton2);
        pLoading = dialog.findViewById(R.id.pLoading);
    }
public void initSecond(String message){
    text.setText(message);
    text.setTextColor(Color.parseColor("#000000"));
    pLoading.setVisibility(View.VISIBLE);
    // INVISIBLE keeps the buttons' space in the layout, so the dialog does not change size between
    // states.
    button1.setVisibility(View.INVISIBLE);
    button2.setVisibility(View.INVISIBLE);
}

    public void setControls(int displayMode, String message, int messageStyle, String button1Text, String button2Text) {
        mode = displayMode;
        text.setText(message);
        pLoading.setVisibility(View.INVISIBLE);

        // Styles 1, 2 and 3 each pick their own color. Any other value falls back to the color of
        // style 1.
        switch (messageStyle) {
            case 1:
                text.setTextColor(Color.parseColor("#000000"));
                break;
            case 2:
                text.setTextColor(Color.parseColor("#14692F"));
                break;
            case 3:
                text.setTextColor(Color.parseColor("#FF0000"));
                break;
            default:
                text.setTextColor(Color.parseColor("#000000"));
        }

        // An empty label hides the button. Buttons are shown again whenever a later call gives
        // them a label.
        if (button1Text.isEmpty()) {
            button1.setVisibility(View.INVISIBLE);
        } else {
            button1.setVisibility(View.VISIBLE);
            button1.setText(button1Text);
        }

        if (button2Text.isEmpty()) {
            button2.setVisibility(View.INVISIBLE);
        } else {
            button2.setVisibility(View.VISIBLE);
            button2.setText(button2Text);
        }

        // Runs after setText so that web addresses, email addresses and phone numbers in the new
        // message become links.
        Linkify.addLinks(text, Linkify.ALL);
    }

    public void dismiss(){
        if(dialog!=null){
        dialog.dismiss();
    }}

    /**
     * Unlike initFirst, this keeps any existing builder and dialog, so canBeCancelled applies only
     * when the builder is created here. An existing dialog is not shown again.
     */
    public void checkIfStillInit(Context context, LayoutInflater inflater, Boolean canBeCancelled){

        if(builder == null) {
            builder = new AlertDialog.Builder(context);
            builder.setCancelable(canBeCancelled);
            builder.setView(inflater.inflate(R.layout.process_dialog, null));

        }
        if(dialog == null) {
            dialog = builder.create();
            dialog.show();
        }
        if(text == null) {
           text = dialog.findViewById(R.id.tDialogMessage);
        }
        if(button1 == null) {
            button1 = dialog.findViewById(R.id.bDialogButton1);
        }
        if(button2 == null) {
            button2 = dialog.findViewById(R.id.bDialogButton2);
        }
        if(pLoading== null) {
            pLoading = dialog.findViewById(R.id.pLoading);
        }
    }
}

/*
 * A dialog with no platform title bar that shows a title, message and icon from its own layout and
 * stays open until something dismisses it. Each constructor chains to the context-only one, which
 * inflates the layout and finds the views. The others then fill the views through the setters,
 * which write straight into those views and so depend on that lookup having run. The two button
 * setters make a button visible and wire it to close the dialog before calling the caller's
 * listener with this dialog and the matching button constant.
 */
package cz.sytanor.android.asap.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cz.sytanor.android.asap.R;

public class AlertDialogCustom extends Dialog {

    private TextView mTitle;
    private TextView mMessage;
    private Button mPositive;
    private Button mNegative;
    private ImageView mIcon;

    public AlertDialogCustom(Context context) {
        super(context);
        // The window feature has to be requested before setContentView adds content, or the
        // platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_dialog);
        mTitle = findViewById(R.id.alertTitle);
        mMessage = findViewById(R.id.message);
        mPositive = findViewById(R.id.positive);
        mNegative = findViewById(R.id.negative);
        mIcon = findViewById(R.id.icon);
        // Back presses and outside touches no longer close the dialog, so a wired button or an
        // explicit dismiss call is what closes it.
        setCancelable(false);
    }

    public AlertDialogCustom(Context context, int titleId, int messageId) {
        // The icon id 0 passes straight into setIcon and then into setImageResource.
        this(context, titleId, messageId, 0);
    }

    public AlertDialogCustom(Context context, String title, String message) {
        this(context, title, message, 0);
    }

    public AlertDialogCustom(Context context, int titleId, int messageId, int iconId) {
        this(context);
        setTitle(titleId);
        setMessage(messageId);
        setIcon(iconId);
    }

    public AlertDialogCustom(Context context, String title, String message, int iconId) {
        this(context);
        setTitle(title);
        setMessage(message);
        setIcon(iconId);
    }

    @Override
    public void setTitle(int titleId) {
        mTitle.setText(titleId);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setMessage(int messageId) {
        mMessage.setText(messageId);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }

    public void setIcon(int iconId) {
        mIcon.setImageResource(iconId);
    }

    public void setPositiveButton(int messageId, final DialogInterface.OnClickListener listener) {
        mPositive.setText(messageId);
        mPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs. A null listener throws only
                // here, on the click, after the dialog is already closed.
                AlertDialogCustom.this.dismiss();
                listener.onClick(AlertDialogCustom.this, DialogInterface.BUTTON_POSITIVE);
            }
        });
        // The button is shown only once it has a label and a handler.
        mPositive.setVisibility(View.VISIBLE);
    }

    public void setNegativeButton(int messageId, final DialogInterface.OnClickListener listener) {
        mNegative.setText(messageId);
        mNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogCustom.this.dismiss();
                listener.onClick(AlertDialogCustom.this, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        mNegative.setVisibility(View.VISIBLE);
    }
}

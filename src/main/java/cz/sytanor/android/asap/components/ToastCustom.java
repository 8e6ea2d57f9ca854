/*
 * A Toast that shows its text in a custom inflated layout, positioned at the top centre of the
 * screen. The private constructor builds the view, so instances come only from the two makeText
 * factories. Those factories set the text from a resource id or a CharSequence and set the
 * duration before returning the toast for the caller to show.
 */
package cz.sytanor.android.asap.components;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cz.sytanor.android.asap.R;

public class ToastCustom extends Toast {

    private TextView textView;

    private ToastCustom(Context context) {
        super(context);
        // The inflater comes from the application context rather than the given one.
        LayoutInflater inflater = (LayoutInflater) context.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout's root gets no parent-derived layout params.
        View v = inflater.inflate(R.layout.toast_layout, null);
        setView(v);
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        textView = v.findViewById(R.id.text);
    }

    public TextView getTextView(){
        return textView;
    }

    public static ToastCustom makeText(Context context, int resId, int duration){
        ToastCustom t = new ToastCustom(context);
        t.getTextView().setText(resId);
        t.setDuration(duration);
        return t;
    }

    public static ToastCustom makeText(Context context, CharSequence text, int duration){
        ToastCustom t = new ToastCustom(context);
        t.getTextView().setText(text);
        t.setDuration(duration);
        return t;
    }

}

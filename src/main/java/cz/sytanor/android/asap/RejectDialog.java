/*
 * Shows a titled list of reject reasons and, when one is tapped, passes the value at the same
 * index to the hosting activity through the listener; cancel only closes the dialog.
 */
package cz.sytanor.android.asap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/** Lists the reasons for rejecting an intervention; the chosen reason's code goes back to the activity. */
public class RejectDialog extends DialogFragment {

	/**
	 * The host activity must implement this, because the click handler casts getActivity() to it.
	 */
	public interface ExampleDialogListener {
		void applyTexts(String rejectReason);
	}

	/**
	 * Values and labels are paired by index, so both arrays need the same length.
	 */
	public static RejectDialog newInstance(String[] values, String[] labels) {
		RejectDialog dialog = new RejectDialog();
		Bundle args = new Bundle();
		args.putStringArray("values", values);
		args.putStringArray("labels", labels);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String[] values = getArguments().getStringArray("values");
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.reject_title)
				.setItems(getArguments().getStringArray("labels"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((ExampleDialogListener) getActivity()).applyTexts(values[which]);
					}
				}).setNegativeButton(R.string.cancel, null).create();
	}
}

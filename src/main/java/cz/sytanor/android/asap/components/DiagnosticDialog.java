/*
 * Collects a user's note and sends a diagnostic email with zipped log files attached. The
 * constructor inflates the layout and wires the submit button. On click it builds the body from
 * the given diagnostic text, any typed description and the chip string from setChip. It then zips
 * those logs named in the LogState list that exist into logs.zip inside the log directory. Finally
 * it hands an ACTION_SEND intent to the listener registered with setOnSendListener. With no
 * listener registered, a click still rebuilds the zip and the intent but neither sends them nor
 * closes the dialog.
 */
package cz.sytanor.android.asap.components;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cz.sytanor.android.asap.R;
import cz.sytanor.android.asap.db.LogState;
import cz.sytanor.android.asap.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagnosticDialog extends Dialog {

    private final Logger FLOG = LoggerFactory.getLogger(DiagnosticDialog.class);

    /**
     * Recipient and subject are fixed per dialog and go into EXTRA_EMAIL and EXTRA_SUBJECT.
     */
    private final String destMail = "diagnostics@mail.example";
    private final String subjectMail = "ASAP diagnostic";

    private TextView mTitle;
    private TextView mNote;
    private EditText mText;
    private Button mSubmit;

    private Listener listener;

    /**
     * Stays null until setChip is called, and only then is a chip line appended to the body.
     */
    private String chip = null;

    public DiagnosticDialog(Context context, final String diagnosticText, final String logPath, final List<LogState> logStateList) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.diag_dialog);
        mTitle = findViewById(R.id.title);
        mNote = findViewById(R.id.note);
        mText = findViewById(R.id.description);
        mSubmit = findViewById(R.id.submit);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With diagnosticText "D", note "N" and chip "X", the body becomes
                // "D\n\nN\n\nChip: X". An empty note adds nothing, and a null chip leaves the body
                // ending in two newlines.
                String messageText = diagnosticText + "\n\n";
                if(!mText.getText().toString().isEmpty()){
                    messageText += mText.getText().toString() + "\n\n";
                }
                if(chip != null){
                    messageText += "Chip: " + chip;
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{destMail});
                intent.putExtra(Intent.EXTRA_SUBJECT, subjectMail);
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                intent.setType("application/zip");
                // The zip is rebuilt on every submit click, so it reflects the log files present
                // at that moment.
                intent.putExtra(Intent.EXTRA_STREAM, getZipLog(logPath, logStateList));

                // Sending and dismissing both depend on a listener being set, so the dialog stays
                // open otherwise.
                if(listener != null){
                    listener.sendMail(intent);
                    DiagnosticDialog.this.dismiss();
                }
            }
        });
    }

    /**
     * Joins each LogState file name to logPath and keeps only the files that exist, so missing
     * logs are skipped without error. Any earlier logs.zip is deleted before zipping. An
     * IOException is logged, and the URI for logs.zip is still returned even though the file may
     * be absent or incomplete.
     */
    private Uri getZipLog(String logPath, List<LogState> list) {
        ArrayList<File> files = new ArrayList<>();
        for(LogState logState : list){
            File logFile = new File(logPath, logState.getFileName());
            if(logFile.exists()){
                files.add(logFile);
            }
        }

        // zip log files
        File zipFile = new File(logPath, "logs.zip");
        if(zipFile.exists()){
            zipFile.delete();
        }

        try {
            Utils.zipFiles(zipFile, files.toArray(new File[files.size()]));
        } catch (IOException e) {
            e.printStackTrace();
            FLOG.error("Exception in zipFiles: " + Log.getStackTraceString(e));
        }

        // The authority string must match a FileProvider declared for the app, and the file must
        // lie under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(getContext(),
                "cz.sytanor.android.asap.fileprovider",
                zipFile);
    }

    /**
     * Sets both the field used in the email body and the note shown in the dialog, so the user
     * sees the chip that will be sent.
     */
    public void setChip(String chip){
        this.chip = chip;
        mNote.setText("Chip: " + this.chip);
    }

    public void setOnSendListener(Listener listener){
        this.listener = listener;
    }

    /**
     * Receives the ready intent; the implementer decides how to launch it.
     */
    public interface Listener {
        void sendMail(Intent intent);
    }

}

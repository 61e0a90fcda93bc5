/*
 * Lets the user pick one of four report reasons from custom radio rows and optionally type a
 * description, then passes the result to a listener. Picking a row marks its image selected and
 * writes that reason's text into `Common.vc_review_star`, the same shared field that
 * `EvaluationDialog` uses for its star score. Submitting copies the typed text into
 * `Common.vc_review_content` and calls `onReport` without dismissing, while cancel notifies the
 * listener and then dismisses. The first reason is selected when the dialog is built.
 */
package com.syvanor.jellycam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.syvanor.jellycam.R;
import com.syvanor.jellycam.commonlib.Common;

public class ReportDialog extends Dialog implements View.OnClickListener {

    public interface ReportDialogListener {
        void onReport ( ReportDialog dialog );
        void onCancel ();
    }

    /**
     * Index i here lines up with `reasons[i]` and with row i+1 in the layout.
     */
    private ImageView [] bnRadio = new ImageView[4];
    private EditText etReport;
    /**
     * Instance initializers run after the `super` call, so `getContext()` is already usable when
     * these strings are loaded.
     */
    private String[] reasons ={
            getContext().getResources().getString(R.string.report_reason1),
            getContext().getResources().getString(R.string.report_reason2),
            getContext().getResources().getString(R.string.report_reason3),
            getContext().getResources().getString(R.string.report_reason4),
    };
    private ReportDialogListener m_listener;
    public ReportDialog(Context context, ReportDialogListener listener) {
        super ( context, android.R.style.Theme_Translucent_NoTitleBar);
        requestWindowFeature ( Window.FEATURE_NO_TITLE );
        // The dialog opens with the keyboard shown, and the window resizes so the text field stays
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView ( R.layout.dialog_report );
        m_listener = listener;
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate ( savedInstanceState );
    }

    private void init () {
        findViewById ( R.id.btn_cancel ).setOnClickListener ( this );
        findViewById ( R.id.btn_report ).setOnClickListener ( this );

        findViewById(R.id.lly_radio1).setOnClickListener(this);
        findViewById(R.id.lly_radio2).setOnClickListener(this);
        findViewById(R.id.lly_radio3).setOnClickListener(this);
        findViewById(R.id.lly_radio4).setOnClickListener(this);

        bnRadio[0] = findViewById(R.id.btn_report_radio1);
        bnRadio[1] = findViewById(R.id.btn_report_radio2);
        bnRadio[2] = findViewById(R.id.btn_report_radio3);
        bnRadio[3] = findViewById(R.id.btn_report_radio4);

        etReport = findViewById(R.id.ID_ET_REPORT);
        // The default selection also seeds `Common.vc_review_star` with the first reason before
        // any tap.
        ChangeRadioStatus(1);

    }

    @Override
    public void onBackPressed () {
        dismiss ();
    }

    @Override
    public void onClick(View v) {
        switch ( v.getId() ) {
            case R.id.lly_radio1:
                ChangeRadioStatus(1);
                break;
            case R.id.lly_radio2:
                ChangeRadioStatus(2);
                break;
            case R.id.lly_radio3:
                ChangeRadioStatus(3);
                break;
            case R.id.lly_radio4:
                ChangeRadioStatus(4);
                break;
            case R.id.btn_cancel:
                m_listener.onCancel ();
                dismiss ();
                break;
            case R.id.btn_report:

                String text = etReport.getText().toString();
                // The fourth reason requires a written description
                if(text == null || text.length() < 1){
                    // Only the fourth reason blocks an empty submission. With any other reason, an
                    // empty description is stored as "".
                    if(bnRadio[3].isSelected()) {
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.report_dialog_msg), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }


                Common.vc_review_content = text;
                m_listener.onReport ( this );
                break;
        }
    }

    /**
     * `nIndex` is 1-based, so 3 selects `bnRadio[2]` and stores `reasons[2]`. A value outside 1–4
     * deselects every row and leaves the shared field unchanged.
     */
    private void ChangeRadioStatus(int nIndex) {
        for(int i = 0; i < 4; i++) {
            if(nIndex-1 == i) {
                bnRadio[i].setSelected(true);
                Common.vc_review_star = reasons[i];
            }
            else
            {
                bnRadio[i].setSelected(false);
            }
        }
    }
}

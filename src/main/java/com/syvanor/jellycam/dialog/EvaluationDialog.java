/*
 * Shows a star-rating dialog whose bar reports its whole-star value live in a text view, and hands
 * the chosen score to a listener. The constructor inflates the layout and wires the buttons right
 * away, so the views exist before the dialog is shown. Evaluate stores the score in shared
 * `Common` fields and stays open, while report and close clear the shared flag and dismiss.
 */
package com.syvanor.jellycam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syvanor.jellycam.R;
import com.syvanor.jellycam.commonlib.Common;

public class EvaluationDialog extends Dialog implements View.OnClickListener {

    public interface EvaluationDialogListener {
        void onEvaluation ( EvaluationDialog dialog, float score );
        void onReport ();
    }

    RatingBar rbStar;

    private EvaluationDialogListener m_listener;

    public EvaluationDialog(Context context, EvaluationDialogListener listener) {
        // The no-title request has to come before `setContentView`, since Android rejects window
        // features once content has been added.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        requestWindowFeature ( Window.FEATURE_NO_TITLE );
        setContentView ( R.layout.dialog_evaluation );
        m_listener = listener;
        // `init` looks up views, so it must run after the layout is inflated.
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate ( savedInstanceState );
    }

    private void init () {
        findViewById ( R.id.btn_evaluation ).setOnClickListener ( this );
        findViewById ( R.id.btn_report ).setOnClickListener ( this );
        findViewById ( R.id.btn_close ).setOnClickListener ( this );

        rbStar = findViewById(R.id.ID_RB_STAR);
        rbStar.setMax(5);
        rbStar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The cast truncates, so a rating of 3.5 shows as "3".
                int nStar = (int) rbStar.getRating();
                String str = String.format("%d", nStar);
                ((TextView) findViewById(R.id.tv_star)).setText(str);
            }
        });
    }

    @Override
    public void onBackPressed () {
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_evaluation:
                // While the shared flag is set, further taps on evaluate are ignored; only report
                // or close in this class clear it.
                if (Common.evaluation_dialog) return;

                Common.evaluation_dialog = true;
                Common.vc_review_content = "";
                // `%.0f` rounds half up, so a rating of 3.5 is stored as "4", though the label
                // shows "3".
                Common.vc_review_star = String.format("%.0f", rbStar.getRating());
                // The dialog passes itself and stays open, so the listener decides when to dismiss
                // it.
                m_listener.onEvaluation ( this, rbStar.getRating() );
                break;
            case R.id.btn_report:
                Common.evaluation_dialog = false;
                // The dialog is dismissed before the listener runs, so whatever `onReport` opens
                // appears after this dialog has closed.
                dismiss ();
                m_listener.onReport ();
                break;
            case R.id.btn_close:
                Common.evaluation_dialog = false;
                dismiss ();
                break;
        }
    }
}

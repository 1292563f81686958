/*
 * Builds and shows a non-cancelable error alert. Its body is an inflated layout with a main
 * message, a child message and a detail text that the user can expand or collapse. The
 * constructors fill defaults through init (application name as title, an OK button, a send-logs
 * button, the expand toggle) and then apply the given texts; setButton can change any of the three
 * buttons before run. run assembles the dialog and falls back to a plain message when the layout
 * cannot be built. It shows the dialog only while the Activity behind the context is not
 * finishing, and otherwise shows a toast.
 */
package com.fenvidex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.Utils;

public class ShowErrorDialog {
    private static final String TAG = "ShowErrorDialog";

    /**
     * Defaults to the application name; the constructors replace it only with a non-empty title.
     */
    private String              title;
    private String              commonMsg;
    /**
     * Shown in the child layout and in the fallback toast; when empty, the layout's own text
     * stays.
     */
    private String              childMsg      = "";
    /**
     * Text revealed by the "more" toggle; when empty, the toggle keeps the visibility the layout
     * gives it.
     */
    private String              detail        = "";
    /**
     * Shared by the "more" and "hide more" views; what it does depends on the clicked view's tag.
     */
    View.OnClickListener        moreClickListener = null;

    private boolean             bShow1Button        = true;
    private String              button1Label        = "";
    /**
     * Stays null unless setButton supplies one; a null listener still lets the button close the
     * dialog.
     */
    DialogInterface.OnClickListener button1Listener     = null;

    private boolean             bShow2Button        = true;
    private String              button2Label        = "";
    DialogInterface.OnClickListener button2Listener     = null;

    /**
     * The neutral button stays off unless setButton is called for button 3 with bShow true.
     */
    private boolean             bShow3Button        = false;
    private String              button3Label        = "";
    DialogInterface.OnClickListener button3Listener     = null;

    private Context             context;

    /**
     * The context must be an Activity, because run casts it to check whether the Activity is
     * finishing.
     */
    public ShowErrorDialog(Context context, String title, String commonMsg){
        this.context    = context;

        // init runs before the arguments are applied, so a non-empty title overrides the default
        // set there.
        init();

        if (!TextUtils.isEmpty(title))
            this.title = title;

        this.commonMsg = commonMsg;
    }

    public ShowErrorDialog(Context context, String title, String commonMsg, String childMsg, String detail){
        this.context    = context;

        init();

        if (!TextUtils.isEmpty(title))
            this.title      = title;

        this.childMsg   = childMsg;
        this.detail     = detail;
        this.commonMsg  = commonMsg;
    }

    /**
     * Sets every default that setButton and the constructors may later replace; button 2 sends the
     * logs by email through the app's Log helper.
     */
    private void init(){
        this.title        = context.getString(R.string.app_name);
        this.button1Label = context.getString(com.fenvidex.businesscardreader.R.string.ok);

        this.button2Label = context.getString(com.fenvidex.businesscardreader.R.string.send_logs_btn);
        this.button2Listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                Log.d(TAG, "onSendLogClick", 5);
                Log.sendLogsByEmail(context);
            }
        };

        this.moreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag "0" collapses the detail: "hide more" is hidden, "more" is shown and the
                // detail text is hidden; any other tag does the reverse and logs the detail.
                String tag = v.getTag().toString();

                try {
                    ViewParent vp  = v.getParent();
                    // The toggles sit in one LinearLayout, and the detail text is found through
                    // that layout's parent, so both casts depend on the child layout's nesting;
                    // any exception is swallowed and the click then does nothing.
                    ViewParent vpp = vp.getParent();

                    if (tag.equalsIgnoreCase("0")) {
                        ((LinearLayout) vp).findViewById(com.fenvidex.businesscardreader.R.id.tvHideMore).setVisibility(View.GONE);
                        ((LinearLayout) vp).findViewById(com.fenvidex.businesscardreader.R.id.tvMore).setVisibility(View.VISIBLE);
                        ((LinearLayout) vpp).findViewById(com.fenvidex.businesscardreader.R.id.tvDetailError).setVisibility(View.GONE);
                    } else {
                        ((LinearLayout) vp).findViewById(com.fenvidex.businesscardreader.R.id.tvHideMore).setVisibility(View.VISIBLE);
                        ((LinearLayout) vp).findViewById(com.fenvidex.businesscardreader.R.id.tvMore).setVisibility(View.GONE);
                        ((LinearLayout) vpp).findViewById(com.fenvidex.businesscardreader.R.id.tvDetailError).setVisibility(View.VISIBLE);
                        Log.d(TAG, "onClickDetail " + ShowErrorDialog.this.detail, 5);
                    }
                } catch (Exception e){}
            }
        };
    }

    /**
     * number_1_3 picks the button: 1 positive, 2 negative, 3 neutral; other numbers change
     * nothing. For buttons 1 and 2 a null listener keeps the current one, so button 2 keeps
     * send-logs, while button 3 takes the given listener even if it is null. The label and show
     * flag are always replaced.
     */
    public void setButton(int number_1_3, String label, DialogInterface.OnClickListener buttonListener, boolean bShow){
        switch (number_1_3){
            case 1:
                if (buttonListener != null)
                    this.button1Listener = buttonListener;

                this.button1Label = label;
                this.bShow1Button   = bShow;
                break;

            case 2:
                if (buttonListener != null)
                    this.button2Listener = buttonListener;

                this.button2Label = label;
                this.bShow2Button   = bShow;
                break;

            case 3:
                this.button3Listener = buttonListener;
                this.button3Label = label;
                this.bShow3Button   = bShow;
                break;
        }

    }

    public void run(){
        Log.d(TAG, String.format("run commonMsg=%s; childMsg=%s; detail=%s", this.commonMsg, this.childMsg, this.detail), 5);

        AlertDialog.Builder alert = new AlertDialog.Builder(this.context);
        // Not cancelable, so the dialog closes only through one of its buttons.
        alert.setCancelable(false);
        alert.setTitle(this.title);

        final  String msg = this.commonMsg;
        View view = createViewWithError();

        // A null view means createViewWithError failed, and the message then goes in as plain
        // dialog text.
        if (view != null) {
            alert.setView(view);

            // An empty message leaves the text the layout defines for tvMsg.
            if (!TextUtils.isEmpty(msg))
                ((TextView) view.findViewById(com.fenvidex.businesscardreader.R.id.tvMsg)).setText(msg);

        } else {
            alert.setMessage(msg);
        }

        if (this.bShow1Button)
            alert.setPositiveButton(this.button1Label, this.button1Listener);

        if (this.bShow2Button)
            alert.setNegativeButton(this.button2Label, this.button2Listener);

        if (this.bShow3Button)
            alert.setNeutralButton(this.button3Label, this.button3Listener);

        // Check activity
        if (((Activity) this.context).isFinishing()) {
            Log.d(TAG, "run Activity dont exists", 4);
            Utils.showToastOnUiThread(this.context ,String.format("%s\n%s", msg, this.childMsg));
        } else {
            Log.d(TAG, "alert.show()");
            alert.show();
        }
    }

    /**
     * Returns the main layout with the child layout added inside its parentLayout, or null if any
     * step throws.
     */
    private View createViewWithError(){
        Log.d(TAG, "createViewWithError", 4);

        View view = null;
        LayoutInflater inflater = LayoutInflater.from(this.context);

        try {
            view = inflater.inflate(com.fenvidex.businesscardreader.R.layout.sed_main, null);

            // Before Honeycomb the text colour is set from universalTextColor explicitly; newer
            // versions keep the layout colours.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ((TextView) view.findViewById(com.fenvidex.businesscardreader.R.id.tvMsg)).setTextColor(this.context.getResources().getColor(com.fenvidex.businesscardreader.R.color.universalTextColor));
            }

            LinearLayout parentLayout = (LinearLayout) view.findViewById(com.fenvidex.businesscardreader.R.id.parentLayout);
            View childView = inflater.inflate(com.fenvidex.businesscardreader.R.layout.sed_child_item, null);

            if (!TextUtils.isEmpty(this.childMsg))
                ((TextView) childView.findViewById(com.fenvidex.businesscardreader.R.id.tvChildErr)).setText(this.childMsg);

            childView.findViewById(com.fenvidex.businesscardreader.R.id.tvMore).setOnClickListener(this.moreClickListener);
            childView.findViewById(com.fenvidex.businesscardreader.R.id.tvHideMore).setOnClickListener(this.moreClickListener);

            // The "more" toggle is made visible only when there is detail text to show.
            if (!TextUtils.isEmpty(this.detail)) {
                ((TextView) childView.findViewById(com.fenvidex.businesscardreader.R.id.tvDetailError)).setText(this.detail);
                childView.findViewById(com.fenvidex.businesscardreader.R.id.tvMore).setVisibility(View.VISIBLE);
            }

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ((TextView) childView.findViewById(com.fenvidex.businesscardreader.R.id.tvChildErr)).setTextColor(this.context.getResources().getColor(com.fenvidex.businesscardreader.R.color.universalTextColor));
                ((TextView) childView.findViewById(com.fenvidex.businesscardreader.R.id.tvDetailError)).setTextColor(this.context.getResources().getColor(com.fenvidex.businesscardreader.R.color.universalTextColor));
            }

            if (parentLayout != null && childView != null)
                parentLayout.addView(childView);

        } catch (Exception e){
            view = null;
            Log.e(TAG, "createViewWithError Error " + e.getMessage());
        }

        return view;
    }

}

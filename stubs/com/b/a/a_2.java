/*
 * Replacement for the rating dialog library com.b.a.a_2, which can't be had here: a small working
 * rating reminder with only the members that MainActivity calls.
 */
package com.b.a;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Toast;

public class a_2 {
    /** What a positive answer with a rating under the threshold does. */
    public enum a_3 { SHOW_COMMENT_DIALOG }

    private final Context context;
    private final String supportEmail;
    /** Keeps how often the dialog was asked for, and whether it is done (rated or never). */
    private final SharedPreferences prefs;
    private int threshold = 5;
    private String title = "", text = "", positive = "OK", negative = "Later", never = "Never", hint = "", thanks = "";
    private a_3 mode = null;
    private boolean cancelable = true;

    public a_2(Context context, String supportEmail) {
        this.context = context;
        this.supportEmail = supportEmail;
        this.prefs = context.getSharedPreferences("rating_dialog", Context.MODE_PRIVATE);
    }

    /** A rating at or above this many stars is a good one. */
    public a_2 b(int threshold) {
        this.threshold = threshold;
        return this;
    }

    public a_2 f(String title) {
        this.title = title;
        return this;
    }

    public a_2 g(String text) {
        this.text = text;
        return this;
    }

    public a_2 a(String positive) {
        this.positive = positive;
        return this;
    }

    public a_2 b(String negative) {
        this.negative = negative;
        return this;
    }

    public a_2 c(String never) {
        this.never = never;
        return this;
    }

    /** The hint of the comment field. */
    public a_2 d(String hint) {
        this.hint = hint;
        return this;
    }

    /** Shown once a comment is sent. */
    public a_2 e(String thanks) {
        this.thanks = thanks;
        return this;
    }

    public a_2 a(a_3 mode) {
        this.mode = mode;
        return this;
    }

    public a_2 a(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /** Shows the dialog, unless it is done, once it was asked for at least askedBefore times before. */
    public void a(int askedBefore) {
        if (prefs.getBoolean("done", false)) {
            return;
        }
        int asked = prefs.getInt("asked", 0);
        prefs.edit().putInt("asked", asked + 1).apply();
        if (asked >= askedBefore) {
            show();
        }
    }

    private void show() {
        final RatingBar stars = new RatingBar(context);
        stars.setNumStars(5);
        stars.setStepSize(1f);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        row.addView(stars, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(context).setTitle(title).setMessage(text).setView(row).setCancelable(cancelable)
                .setPositiveButton(positive, (dialog, which) -> rated(stars.getRating()))
                .setNegativeButton(negative, null)
                .setNeutralButton(never, (dialog, which) -> done())
                .show();
    }

    private void rated(float rating) {
        done();
        if (rating >= threshold) {
            open(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } else if (mode == a_3.SHOW_COMMENT_DIALOG) {
            final EditText comment = new EditText(context);
            comment.setHint(hint);
            new AlertDialog.Builder(context).setTitle(title).setView(comment).setCancelable(cancelable)
                    .setPositiveButton(positive, (dialog, which) -> {
                        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportEmail));
                        mail.putExtra(Intent.EXTRA_SUBJECT, title);
                        mail.putExtra(Intent.EXTRA_TEXT, comment.getText().toString());
                        open(mail);
                        Toast.makeText(context, thanks, Toast.LENGTH_LONG).show();
                    })
                    .setNegativeButton(negative, null)
                    .show();
        }
    }

    private void done() {
        prefs.edit().putBoolean("done", true).apply();
    }

    private void open(Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}

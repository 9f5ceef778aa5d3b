package com.garrolor.cloud.android.core.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.android.business.bo.DRBO_Subscription;

/**
 * Subscription expired
 */
public class SubscriptionExpiredDialogFragment extends DialogFragment {

    public SubscriptionExpiredDialogFragment() {
        super();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Subscription Expired");

        // Negative once expired: the days since expiry.
        int timeRemaining = DRBO_Subscription.timeRemaining();

        // Inside the five-day grace window the days of grace left are shown: 2 days past expiry
        // shows "3 days remaining". Past it, or with no expiry at all, the final text shows.
        if (!DRBO_Subscription.isWithinGraceWindow())
            builder.setMessage("Your subscription has expired and your grace period has expired. You can can continue using Dr. Rounds Cloud without the Cloud features or you can subscribe");
        else
            builder.setMessage(String.format("Your subscription has expired, you have a grace period of %d days remaining. If you don't renew your subscription you will lose Cloud access but can continue using the App.", 5 + timeRemaining));

        // OK only dismisses the dialog and changes no state.
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        return builder.create();
    }
}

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

        // Values of -5 and up get the grace-period text, and values below -5 get the final text.
        int timeRemaining = DRBO_Subscription.timeRemaining();

        // For example, -2 shows "2 days remaining" and -6 shows the grace-expired message. Any
        // value of -5 or more is printed as its absolute value.
        if (timeRemaining < -5)
            builder.setMessage("Your subscription has expired and your grace period has expired. You can can continue using Dr. Rounds Cloud without the Cloud features or you can subscribe");
        else
            builder.setMessage(String.format("Your subscription has expired, you have a grace period of %d days remaining. If you don't renew your subscription you will lose Cloud access but can continue using the App.", Math.abs(timeRemaining)));

        // OK only dismisses the dialog and changes no state.
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        return builder.create();
    }
}

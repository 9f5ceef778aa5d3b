/*
 * Shows why a PIN is required, with a single button. Pressing it opens AppPINActivity and finishes
 * the hosting activity, so the explanation is not left behind on the back stack.
 */
package com.garrolor.cloud.android.core.pin;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.common.BaseFragment;

public class AppPINExplainationFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mhcore_app_pin_explaination_fragment, container, false);

        TextView explaination = view.findViewById(R.id.understandWhyPinText);
        explaination.setText("Dr. Rounds requires you to set a minimum 4 character PIN to access the App. This encrypts your data as mandated by HIPAA. Note that this PIN is separate from your account password and is only used to authenticate with the App.");

        attachListeners(view);
        return view;
    }

    /**
     * No extras are set, so AppPINActivity opens in lock or unlock mode rather than PIN change,
     * and by default starts the main activity after validation. CLEAR_TOP with SINGLE_TOP reuses
     * an AppPINActivity already in the task and clears anything above it.
     */
    private void nextPage() {
        Intent intent = new Intent(getActivity(), AppPINActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        getActivity().finish();
    }

    private void attachListeners(View view) {
        Button understood = view.findViewById(R.id.understandWhyPinButton);
        understood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextPage();
            }
        });
    }
}

/*
 * Reuses the open Wi-Fi notice layout to explain device administration. onViewCreated fills the
 * title, info, description and recommendation from the device-admin strings and hides the right
 * button. The left button opens the system security settings screen.
 */
package com.belnovia.viaprotect.agent.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnovia.viaprotect.android.agent.R;

public class DeviceAdminFragment extends BaseFragment {
    
    private TextView titleText;
    private TextView infoText;
    private TextView descText;
    private TextView recommendationText;
    
    private View.OnClickListener clickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Only leftButton is given this listener, so any other id falls through.
            switch (v.getId()) {
            case R.id.leftButton:
                startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                break;
            }
        }
    };
    
    /**
     * The arguments bundle is empty, and nothing in this class reads it back.
     */
    public static DeviceAdminFragment newInstance() {
        DeviceAdminFragment f = new DeviceAdminFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_openwifi, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleText = (TextView) view.findViewById(R.id.NotificationDetailsTitle);
        infoText = (TextView) view.findViewById(R.id.openWifiInfoTextView);
        descText = (TextView) view.findViewById(R.id.NotificationDetailsDesc);
        recommendationText = (TextView) view.findViewById(R.id.recommendationTextView);
        // The left button is the only action, so the right button from the shared layout is
        // hidden.
        view.findViewById(R.id.leftButton).setOnClickListener(clickListener);
        view.findViewById(R.id.rightButton).setVisibility(View.GONE);
        titleText.setText(getString(R.string.device_admin_security_title));
        infoText.setText(getString(R.string.device_admin_info_msg));
        descText.setText(getString(R.string.device_admin_desc_msg));
        recommendationText.setText(getString(R.string.device_admin_reco_msg));
    }

}

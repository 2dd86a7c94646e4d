/*
 * Shows an open Wi-Fi network, identified by the SSID and BSSID given to newInstance, with two
 * buttons. The left button opens the system Wi-Fi settings. The right button inserts the network
 * into the hotspot content provider and then finishes the hosting activity. The SSID and BSSID
 * fields are filled from the arguments in onViewCreated, before the buttons can be pressed.
 */
package com.belnovia.viaprotect.agent.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnovia.viaprotect.android.agent.R;

import sensors.Logger;
import sensors.WifiHotspotContract;
import sensors.WifiHotspotValuesBuilder;

public class OpenWifiFragment extends BaseFragment {

    private TextView titleView;
    private TextView infoView;
    private String ssid;
    private String bssid;

    /**
     * These keys must match the ones onViewCreated reads back.
     */
    public static OpenWifiFragment newInstance(String ssid, String bssid) {
        OpenWifiFragment fg = new OpenWifiFragment();
        Bundle args = new Bundle();
        args.putString("SSID", ssid);
        args.putString("BSSID", bssid);
        fg.setArguments(args);
        return fg;
    }

    /**
     * One listener serves both buttons and dispatches on view id. Clicks from any other id do
     * nothing.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.leftButton:
                    // This screen stays open underneath, so the user comes back to it from
                    // settings.
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    break;

                case R.id.rightButton:
                    saveWifiItem();
                    break;
            }
        }
    };

    /**
     * insert returns null when the provider adds no row. That case is only logged, and the
     * activity finishes either way.
     */
    protected void saveWifiItem() {
        WifiHotspotValuesBuilder builder = new WifiHotspotValuesBuilder();
        builder.setSsid(ssid);
        builder.setBssid(bssid);
        // The values carry only the SSID and BSSID set just above.
        Uri newUri = getActivity().getContentResolver().insert(WifiHotspotContract.CONTENT_URI, builder.getValues());
        if (null == newUri) {
            Logger.error("failed to add item");
        }

        // Closes the hosting activity whether or not the insert succeeded.
        getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_openwifi, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.NotificationDetailsTitle);
        infoView = (TextView) view.findViewById(R.id.openWifiInfoTextView);
        view.findViewById(R.id.leftButton).setOnClickListener(buttonClickListener);
        view.findViewById(R.id.rightButton).setOnClickListener(buttonClickListener);

        Bundle args = getArguments();
        // Relies on arguments having been set, as newInstance does, because a null bundle would
        // throw here.
        bssid = args.getString("BSSID");
        ssid = args.getString("SSID");

        // The format string receives the SSID first and the BSSID second.
        infoView.setText(getString(R.string.public_wifi_network, ssid, bssid));
    }
}

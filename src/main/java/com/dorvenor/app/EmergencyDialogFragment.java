/*
 * Shows an emergency dialog with four help options and a close button, and fills in a two-line
 * street address when the caller passed coordinates as arguments. Option taps reach the host
 * activity as plain strings through the listener interface. onCreateView creates the result
 * receiver and assigns the address views before it sends the lookup request to the background
 * service. The receiver then writes the reply into those shared view fields.
 */
package com.dorvenor.app;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvenor.services.GeocoderService;

public class EmergencyDialogFragment extends DialogFragment {
    private final String tag = getClass().getSimpleName();
    private EmergencyDialogListener listener;
    private TextView addressLine1;
    private TextView addressLine2;
    private RelativeLayout addressLayout;
    private GeocoderResultReceiver resultReceiver;

    /**
     * Host-side callback; the argument is one of "default", "hospital", "fire" or "security".
     */
    public interface EmergencyDialogListener {
        void onOptionSelected(String option);
    }

    /**
     * Takes the reply from the geocoder service; as an inner class it writes straight into the
     * fragment's address views.
     */
    class GeocoderResultReceiver extends ResultReceiver {
        GeocoderResultReceiver(Handler h) {
            super(h);
        }

        /**
         * Result code 0 is the only success case: both address lines are read from the bundle and
         * the address block is shown. Any other code is only logged, leaving the block as the
         * layout defines it. If reading or setting the lines throws, the block is hidden rather
         * than left half filled.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0:
                    try {
                        addressLine1.setText(resultData.getString("com.dorvenor.app.RESULT_DATA_KEY"));
                        addressLine2.setText(resultData.getString("com.dorvenor.app.RESULT_DATA_KEY2"));
                        addressLayout.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        Log.e(tag, e.getMessage());
                        addressLayout.setVisibility(View.GONE);
                    }
                    break;
                default:
                    Log.d(tag, "Geocoder error.");
                    break;
            }
        }
    }

    /**
     * Starts the lookup only when the arguments hold both "latitude" and "longitude"; with no
     * arguments or either key missing, no service starts and no reply arrives.
     */
    private void requestGeocoding() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("latitude") && bundle.containsKey("longitude")) {
                Location location = new Location("");
                location.setLatitude(bundle.getDouble("latitude"));
                location.setLongitude(bundle.getDouble("longitude"));

                // The receiver travels in the intent so the service can send its result back here,
                // so it must already exist when this runs.
                Intent intent = new Intent(getContext(), GeocoderService.class);
                intent.putExtra("com.dorvenor.app.RECEIVER", resultReceiver);
                intent.putExtra("com.dorvenor.app.LOCATION_DATA_EXTRA", location);
                getContext().startService(intent);
            }
        }
    }

    /**
     * If the host does not implement the listener, only a log entry is written and listener stays
     * unset.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (EmergencyDialogListener)context;
        } catch (ClassCastException e) {
            Log.e(tag, "Activity doesn't implement EmergencyDialogListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_emergency, container, false);
        // new Handler() binds to the looper of the thread running onCreateView, so onReceiveResult
        // runs there and can touch the views directly.
        resultReceiver = new GeocoderResultReceiver(new Handler());
        addressLine1 = (TextView)rootView.findViewById(R.id.textview_address_1);
        addressLine2 = (TextView)rootView.findViewById(R.id.textview_address_2);
        addressLayout = (RelativeLayout)rootView.findViewById(R.id.layout_address);

        LinearLayout buttonContacts = (LinearLayout)rootView.findViewById(R.id.layout_button_contacts);
        LinearLayout buttonHospital = (LinearLayout)rootView.findViewById(R.id.layout_button_hospital);
        LinearLayout buttonFire = (LinearLayout)rootView.findViewById(R.id.layout_button_fire);
        LinearLayout buttonSecurity = (LinearLayout)rootView.findViewById(R.id.layout_button_security);
        Button buttonClose = (Button)rootView.findViewById(R.id.button_close);

        buttonContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOptionSelected("default");
            }
        });
        buttonHospital.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOptionSelected("hospital");
            }
        });
        buttonFire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOptionSelected("fire");
            }
        });
        buttonSecurity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOptionSelected("security");
            }
        });
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Called last because a reply arriving before the receiver and view fields were assigned
        // would find them null.
        requestGeocoding();
        return rootView;
    }
}

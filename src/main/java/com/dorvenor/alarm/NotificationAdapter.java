/*
 * Feeds EmergencyNotification items into list rows built from notification_row. getView reuses or
 * inflates a row, fills in the name and long-form time, then picks the label and icon from the
 * emergency type. "crash" and "iamok" get their own text and icon. Any other type is shown as a
 * panic alert, with a suffix for hospital, fire or security.
 */
package com.dorvenor.alarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvenor.app.R;

public class NotificationAdapter extends ArrayAdapter<EmergencyNotification> {

    Context context;

    public NotificationAdapter(Context context){
        // The adapter starts empty, and layout resource 0 is not used for rows because getView
        // inflates notification_row itself.
        super(context,0);
        this.context = context;

    }

    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // parent supplies the layout params, and attachToRoot is false because the list
            // attaches the row itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.notification_row, parent, false);
        }

        // Get the data item for this position
        EmergencyNotification emergencyNotification = getItem(position);

        // Lookup view for data population

        TextView userName = (TextView) convertView.findViewById(R.id.nombre);
        TextView timeUser = (TextView) convertView.findViewById(R.id.acc_time);
        TextView emergencyType = (TextView) convertView.findViewById(R.id.tipoemergencia);
        ImageView emergencyImage = (ImageView) convertView.findViewById(R.id.emerimage);
        ImageView emergencyArrow = (ImageView) convertView.findViewById(R.id.arrow);
        // A reused row may come from an "iamok" entry, which clears the arrow.
        emergencyArrow.setImageResource(android.R.drawable.ic_media_play);


        // Populate the data into the template view using the data object

        userName.setText(emergencyNotification.getName());
        // Shows the long-style time string, not short_time.
        timeUser.setText(emergencyNotification.getTime());

        if(emergencyNotification.getEmergencyType().equals("crash")){
            emergencyType.setText(context.getResources().getString(R.string.crash));
            emergencyImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sosnotificationicon));
        }
        else if(emergencyNotification.getEmergencyType().equals("iamok")){
            emergencyType.setText(context.getResources().getString(R.string.iamok));
            emergencyImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sosmartok));
            emergencyArrow.setImageDrawable(null);
        }
        else {
            // For example, type "fire" shows the panic_button text followed by ": " and
            // popup_fire, while an unrecognised type keeps just the panic_button text with no
            // suffix.
            String name = context.getResources().getString(R.string.panic_button);

            switch (emergencyNotification.getEmergencyType()){
                case "hospital":
                    name += ": " + context.getResources().getString(R.string.popup_hospital);
                    break;
                case "fire":
                    name += ": " + context.getResources().getString(R.string.popup_fire);
                    break;
                case "security":
                    name += ": " + context.getResources().getString(R.string.popup_security);
                    break;

            }

            emergencyType.setText(name);
            // Every branch sets both the label and the icon, so nothing from a recycled row's
            // previous item stays visible.
            emergencyImage.setImageDrawable(context.getResources().getDrawable(R.drawable.alert_sos_icon));
        }


        // Return the completed view to render on screen
        return convertView;
    }

}

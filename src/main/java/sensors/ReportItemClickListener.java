/*
 * Turns a click on a report section into a category selection event on the event bus.
 */
package sensors;

import android.view.View;
import android.widget.TextView;

import com.belnovia.viaprotect.android.agent.R;

class ReportItemClickListener implements View.OnClickListener {

    final DataSecurityReportView host;

    ReportItemClickListener(DataSecurityReportView dataSecurityReportView) {
        host = dataSecurityReportView;
    }

    @Override
    public void onClick(View v) {
        // DataSecurityReportView sets both the Integer tag and the title view, and it attaches
        // this listener only together with a tag, so the cast holds.
        int position = (Integer) v.getTag();
        TextView title = (TextView) v.findViewById(R.id.report_item_title);

        EventBus.getInstance().post(new DataSecurityEvents.CategorySelectedEvent(position, title.getText().toString()));
    }
}

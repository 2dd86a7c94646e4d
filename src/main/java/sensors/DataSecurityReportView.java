/*
 * Shows a three-part data security report, with one inflated section each for encrypted,
 * unencrypted and unknown data, and each section shows a colored icon, a title and a percentage.
 * The constructor inflates the layout and keeps the three section groups. setReport then fills
 * them through bindSection and, when asked, makes the non-empty sections clickable. Clicks go to
 * one shared ReportItemClickListener, which reads the section tag set here (0 secured, 1 insecure,
 * 2 unknown) as the category position.
 */
package sensors;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.DataSecurityReportItem;

public class DataSecurityReportView extends LinearLayout {

    private DataSecurityReportItem item;

    private LayoutInflater inflater;
    /**
     * One listener serves all three sections and tells them apart only by the Integer tag that
     * setReport sets.
     */
    private View.OnClickListener itemClickListener = new ReportItemClickListener(this);
    private ViewGroup securedGroup;
    private ViewGroup insecuredGroup;
    private ViewGroup unknownGroup;

    public DataSecurityReportView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because the layout is attached to this view, the returned view is this layout itself, so
        // the lookups below search its inflated children.
        View view = inflater.inflate(R.layout.view_data_security_report, this, true);

        securedGroup = (ViewGroup) view.findViewById(R.id.securedElement);
        insecuredGroup = (ViewGroup) view.findViewById(R.id.insecuredElement);
        unknownGroup = (ViewGroup) view.findViewById(R.id.unknownElement);
    }

    public void setReport(DataSecurityReportItem report, boolean isClickable) {
        item = report;

        // A null report is stored, but the sections keep whatever they last displayed.
        if(item == null) {
            return;
        }

        bindSection(securedGroup, report.encrypted, R.color.EXCELLENT, R.string.secure_capital);
        bindSection(insecuredGroup, report.unencrypted, R.color.POOR, R.string.insecure_capital);
        bindSection(unknownGroup, report.unknown, R.color.FAIR, R.string.unknown);

        if(isClickable) {
            // A section becomes clickable only when its count is above zero, and its tag is always
            // set with the listener so onClick can cast it.
            if (report.encryptedCount > 0) {
                securedGroup.setOnClickListener(itemClickListener);
                securedGroup.setTag(0);
            }
            if (report.unencryptedCount > 0) {
                insecuredGroup.setOnClickListener(itemClickListener);
                insecuredGroup.setTag(1);
            }
            if (report.unknownCount > 0) {
                unknownGroup.setOnClickListener(itemClickListener);
                unknownGroup.setTag(2);
            }
        }
    }

    private void bindSection(ViewGroup section, int score, int iconBgId, int titleId) {
        View iconBg = section.findViewById(R.id.report_item_icon);
        TextView title = (TextView) section.findViewById(R.id.report_item_title);
        TextView percentage = (TextView) section.findViewById(R.id.report_item_percentage);

        iconBg.setBackgroundColor(getResources().getColor(iconBgId));
        title.setText(titleId);
        // With clamping off, formatPercent prints the score as given, so 42 becomes "42%" and 130
        // becomes "130%".
        percentage.setText(UiUtils.formatPercent(score, false));
    }
}

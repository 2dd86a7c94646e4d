/*
 * Builds a vertical stack of rows, one per percentage item, each with a name, a clamped percentage
 * and an optional flag icon, with dividers between the rows. setItems stores the list and the
 * clickable flag, then calls refreshItems, which clears all children and rebuilds them. While the
 * package-private expanded flag is false, at most five rows are shown and an expand row is
 * appended; ExpandClickListener flips that flag and calls refreshItems again.
 */
package sensors;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.PercentageItem;

import java.util.List;

/**
 * A simple View containing a vertical list of {@link com.belnovia
 * .viaprotect.model.PercentageItem} instances.
 */
public class PercentageListView extends LinearLayout {
    private List<PercentageItem> items;
    private boolean itemsClickable;
    private View.OnClickListener expandListener = new ExpandClickListener(this);

    private View.OnClickListener noOpListener = new NoOpClickListener(this);

    public class ItemHolder {
        TextView titleView;
        TextView percentageView;
        ImageView iconView;

        protected ItemHolder() {}
    }

    /**
     * Package-private so that ExpandClickListener can flip it. Only that listener changes it, and
     * no expand row is added once it is true, so the list stays expanded, even across later
     * setItems calls.
     */
    boolean expanded;

    private LayoutInflater inflater;

    public PercentageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = (LayoutInflater) context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
    }

    public PercentageListView(Context context) {
        super(context);
        inflater = (LayoutInflater) context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The list is stored by reference, so later changes to it only show after the next
     * refreshItems.
     */
    public void setItems(List<PercentageItem> items, boolean
            itemsClickable) {
        this.items = items;
        this.itemsClickable = itemsClickable;
        refreshItems();
    }

    private void addExpandButton() {
        View buttonContainer = inflater.inflate(R.layout
                .view_expand_item, this, false);
        addView(buttonContainer);
        buttonContainer.setOnClickListener(expandListener);
    }

    private void addItemView(PercentageItem item) {
        View itemView = inflater.inflate(R.layout
                .element_country_report_item, this, false);
        ItemHolder itemHolder = new ItemHolder();
        itemHolder.titleView = (TextView) itemView
                .findViewById(R.id.report_item_title);
        itemHolder.percentageView = (TextView) itemView
                .findViewById(R.id.report_item_percentage);
        itemHolder.iconView = (ImageView) itemView
                .findViewById(R.id.report_item_icon);
        itemHolder.titleView.setText(item.name);
        itemHolder.percentageView.setText(UiUtils.formatPercentClamped
                (item.percent));
        itemView.setTag(itemHolder);
        // A clickable row gets a listener that ignores the click; otherwise any listener is
        // cleared and the row stops taking clicks.
        if (itemsClickable) {
            itemView.setOnClickListener(noOpListener);
            itemView.setClickable(true);
        } else {
            itemView.setOnClickListener(null);
            itemView.setClickable(false);
        }
        // A row without a country code hides its icon. With a code, the flag id comes from
        // UiUtils, and a failure to set it is only logged, which leaves the icon's visibility as
        // the layout set it.
        if (item.countryCode != null) {
            int drawableId = UiUtils.getFlagDrawableId(getContext(), item
                    .countryCode);

            try {
                itemHolder.iconView.setImageResource(drawableId);
                itemHolder.iconView.setVisibility(VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else  {
            itemHolder.iconView.setVisibility(GONE);
        }

        addView(itemView);
    }

    final void refreshItems() {
        removeAllViews();
        if (items != null) {
            int idx = 0;
            for (PercentageItem item : items) {
                // A divider comes before every row but the first. Collapsed with seven items, rows
                // 0-4 are added with four dividers between them; at index 5 a fifth divider is
                // added before the loop breaks, so it sits above the expand row.
                if (idx > 0) {
                    View divider = inflater.inflate(R.layout
                            .view_divider, this, false);
                    addView(divider);
                }
                // Only the first five items are shown until the list is expanded
                if (expanded || idx < 5) {
                    addItemView(item);
                    idx++;
                } else {
                    break;
                }
            }
        }
        // The expand row appears only while collapsed and when there are more than five items;
        // with exactly five, all of them are shown and no button is added.
        if (!expanded && items != null && items.size() > 5) {
            addExpandButton();
        }
    }
}

/*
 * Shows one notification item as a bar with an alert line, a status line with an icon, and up to
 * two action buttons. setItem stores the item and picks a StatusRule from the rules table by the
 * item's vulnerability status and type. updateView then fills in the texts, the icon, and the
 * button colors, labels and visibility from the item body and that rule. Button colors come from
 * the riskLevels table through colorFor. Taps go to BottomBarClickListener, which reads the
 * package-private rule, item and actionListener fields and reports the rule's action for the
 * tapped button.
 */
package sensors;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.NotificationItem;
import com.belnovia.viaprotect.model.NotificationItem.VUL_STATUS;
import com.belnovia.viaprotect.model.NotificationItem.VUL_TYPE;

/**
 * Its only constructor takes an AttributeSet, which is the form the layout inflater calls.
 */
public class SecurityFeedBottomBar extends LinearLayout {
    private TextView alertText;
    private ImageView statusIcon, alertIcon;
    private TextView statusText;
    /**
     * The buttons, rule, item and listener are package-private because BottomBarClickListener
     * reads them on each tap.
     */
    Button leftButton;
    Button rightButton;
    private View bottomBar;
    StatusRule rule;
    NotificationItem item;
    ActionListener actionListener;
    private View statusContainer;
    private View alertContainer;

    /**
     * NONE hides a button in bindButton, and it is what the click listener reports for any other
     * view.
     */
    public enum ActionType {
        NONE, THANK_DEV, REQUEST_FIX, LEARN_MORE, SHARE, UNINSTALL, RE_INSTALL,
        CHANGE_SETTINGS, UPDATE
    }

    /**
     * One listener serves both buttons and tells them apart by identity.
     */
    private OnClickListener buttonClickListener = new BottomBarClickListener
            (this);

    /**
     * findRule searches this table in order and returns the first hit, so earlier entries win. The
     * item stores status and type as ints, which are compared with these enum ordinals. A label is
     * never used where its action is NONE, as with the -1 label on the app FIXED_NOT_UPDATED entry
     * and the share label on the WIFI entry.
     */
    public final StatusRule[] rules = {
            new StatusRule(
                    VUL_STATUS.NOT_SECURED_INSTALLED,
                    VUL_TYPE.OS,
                    R.string.os_not_fixed,

                    ActionType.REQUEST_FIX,
                    ActionType.SHARE,
                    R.string.request_fix,
                    R.string.share_vuneralbilty
            ),
            new StatusRule(
                    VUL_STATUS.FIXED_NOT_UPDATED,
                    VUL_TYPE.OS,
                    R.string.not_updated,
                    ActionType.LEARN_MORE,
                    ActionType.SHARE,
                    R.string.learn_more,
                    R.string.share_vuneralbilty),

            new StatusRule(
                    VUL_STATUS.FIXED_UPDATED,
                    VUL_TYPE.OS,
                    R.string.os_fixed_updated,
                    ActionType.LEARN_MORE,
                    ActionType.THANK_DEV,
                    R.string.learn_more,
                    R.string.thanks_developer),

            new StatusRule(
                    VUL_STATUS.SECURED,
                    VUL_TYPE.APP,
                    R.string.app_fixed,
                    ActionType.LEARN_MORE,
                    ActionType.THANK_DEV,
                    R.string.learn_more,
                    R.string.thanks_developer),

            new StatusRule(
                    VUL_STATUS.FIXED_UPDATED,
                    VUL_TYPE.APP,
                    R.string.app_fixed,
                    ActionType.LEARN_MORE,
                    ActionType.SHARE,
                    R.string.learn_more,
                    R.string.share_vuneralbilty),


            new StatusRule(
                    VUL_STATUS.NOT_SECURED_INSTALLED,
                    VUL_TYPE.APP,
                    R.string.app_not_fixed,
                    ActionType.LEARN_MORE,
                    ActionType.UNINSTALL,
                    R.string.learn_more,
                    R.string.uninstall),

            new StatusRule(
                    VUL_STATUS.NOT_SECURED_UNINSTALLED,
                    VUL_TYPE.APP,
                    R.string.uninstalled_not_fixed,
                    ActionType.REQUEST_FIX,
                    ActionType.SHARE,
                    R.string.request_fix,
                    R.string.share_vuneralbilty
            ),
            new StatusRule(
                    VUL_STATUS.FIXED_NOT_INSTALLED,
                    VUL_TYPE.APP,
                    R.string.app_fixed,
                    ActionType.THANK_DEV,
                    ActionType.RE_INSTALL,
                    R.string.thanks_developer,
                    R.string.reinstall
            ),
            new StatusRule(
                    VUL_STATUS.FIXED_NOT_UPDATED,
                    VUL_TYPE.APP,
                    R.string.not_updated,
                    ActionType.UPDATE,
                    ActionType.NONE,
                    R.string.update,
                    -1
            ),
            new StatusRule(
                    VUL_STATUS.NOT_SECURED_INSTALLED,
                    VUL_TYPE.INTERNET,
                    R.string.empty_str,
                    ActionType.LEARN_MORE,
                    ActionType.SHARE,
                    R.string.learn_more,
                    R.string.share_vuneralbilty),


            new StatusRule(
                    VUL_STATUS.SECURED,
                    VUL_TYPE.WIFI,
                    R.string.empty_str,
                    ActionType.CHANGE_SETTINGS,
                    ActionType.NONE,
                    R.string.change_setting,
                    R.string.share_vuneralbilty),

            //settings
            new StatusRule(
                    VUL_STATUS.SECURED,
                    VUL_TYPE.SETTINGS,
                    R.string.empty_str,
                    ActionType.CHANGE_SETTINGS,
                    ActionType.SHARE,
                    R.string.update,
                    R.string.share_vuneralbilty),
            new StatusRule(
                    VUL_STATUS.SECURED,
                    VUL_TYPE.SETTINGS,
                    R.string.empty_str,
                    ActionType.CHANGE_SETTINGS,
                    ActionType.SHARE,
                    R.string.update,
                    R.string.share_vuneralbilty)

    };
    /**
     * colorFor looks these up by label text; updateView asks only for LOW, MODERATE and SEVERE.
     */
    public final RiskLevel[] riskLevels = {
            new RiskLevel("LOW", R.color.EXCELLENT),
            new RiskLevel("MODERATE", R.color.FAIR),
            new RiskLevel("HIGH", R.color.WEAK),
            new RiskLevel("SEVERE", R.color.POOR),

    };

    public SecurityFeedBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children become children of this bar and the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.view_security_feed_bottom_bar, this, true);
        alertText = (TextView) findViewById(R.id.alertTextView);
        statusIcon = (ImageView) findViewById(R.id.statusIconView);
        alertIcon = (ImageView) findViewById(R.id.alertIconView);
        statusText = (TextView) findViewById(R.id.statusTextView);
        leftButton = (Button) findViewById(R.id.leftButton);
        rightButton = (Button) findViewById(R.id.rightButton);
        leftButton.setOnClickListener(buttonClickListener);
        rightButton.setOnClickListener(buttonClickListener);
        bottomBar = findViewById(R.id.securityAlertBottomBar);
        statusContainer = findViewById(R.id.statusMessageContainer);
        alertContainer = findViewById(R.id.alertMessageContainer);
    }

    /**
     * The rule must be found before updateView runs, because updateView and later taps both read
     * it. The item and its body must be non-null, since updateView reads their fields directly.
     */
    public void setItem(NotificationItem item) {
        this.item = item;
        rule = findRule();
        updateView();
    }

    private void updateView() {
        // The alert row is hidden only when the alert text is an empty string; null text and
        // non-empty text both show it.
        if (item.body.alertText == null || !item.body.alertText.isEmpty()) {
            alertContainer.setVisibility(VISIBLE);
            alertText.setText(item.body.alertText);
            alertIcon = (ImageView) findViewById(R.id.alertIconView);

        } else {
            alertContainer.setVisibility(GONE);
        }
        String statusMessage;
        // Text from the item body wins; the rule's title resource is used only when the body has
        // none.
        if (item.body.statusText != null) {
            statusMessage = item.body.statusText;
        } else {
            statusMessage = getContext().getString(rule.titleRes);
        }
        statusText.setText(statusMessage);
        // Statuses fall into three groups. The first four listed get the LOW color and the pass
        // icon, the next four get SEVERE and the high-risk icon, and any other value gets
        // MODERATE. For example, NO_PASSCODE lands in the SEVERE group.
        if (item.body.vulnerabilityStatus == VUL_STATUS.SECURED.ordinal() ||
                item.body.vulnerabilityStatus == VUL_STATUS.UNINSTALLED.ordinal() ||
                item.body.vulnerabilityStatus == VUL_STATUS.FIXED_UPDATED.ordinal() ||
                item.body.vulnerabilityStatus == VUL_STATUS.FIXED_NOT_INSTALLED.ordinal()) {
            leftButton.setTextColor(colorFor("LOW"));
            rightButton.setTextColor(colorFor("LOW"));
            statusIcon.setImageResource(R.drawable.icon_pass);
        } else if (item.body.vulnerabilityStatus == VUL_STATUS.NOT_SECURED_INSTALLED.ordinal() ||
                item.body.vulnerabilityStatus == VUL_STATUS.NOT_SECURED_UNINSTALLED.ordinal() ||
                item.body.vulnerabilityStatus == VUL_STATUS.FIXED_NOT_UPDATED.ordinal() ||
                item.body.vulnerabilityStatus == VUL_STATUS.NO_PASSCODE.ordinal()) {
            leftButton.setTextColor(colorFor("SEVERE"));
            rightButton.setTextColor(colorFor("SEVERE"));
            statusIcon.setImageResource(R.drawable.icon_risk_high);
        } else {
            leftButton.setTextColor(colorFor("MODERATE"));
            rightButton.setTextColor(colorFor("MODERATE"));
            statusIcon.setImageResource(R.drawable.icon_risk_moderate);
        }
        // When the message is empty, whether it came from the body or from the rule's title, the
        // status row is hidden.
        if (statusMessage.isEmpty()) {
            statusContainer.setVisibility(GONE);
        } else {
            statusContainer.setVisibility(VISIBLE);
        }

        // Buttons are bound before their margins are adjusted, because adjustButtonMargins reads
        // the visibility that bindButton sets.
        bindButton(leftButton, rule.leftAction, rule.leftLabelRes);
        bindButton(rightButton, rule.rightAction, rule.rightLabelRes);
        adjustButtonMargins();
    }

    /**
     * When exactly one button is visible, its outer margin is copied to the inner side so that the
     * lone button sits evenly. With both or neither visible, nothing changes. The copy is written
     * into the button's own params, so it persists for later items.
     */
    private void adjustButtonMargins() {
        LinearLayout.LayoutParams params;
        if (leftButton.getVisibility() == VISIBLE
                && rightButton.getVisibility() == GONE) {
            params = (LayoutParams) leftButton.getLayoutParams
                    ();
            params.rightMargin = params.leftMargin;
            leftButton.setLayoutParams(params);
        } else if (rightButton.getVisibility() == VISIBLE
                && leftButton.getVisibility() == GONE) {
            params = (LayoutParams) rightButton
                    .getLayoutParams
                            ();
            params.leftMargin = params.rightMargin;
            rightButton.setLayoutParams(params);
        }
    }

    /**
     * A NONE action hides the button and leaves its text as it was. Otherwise the label is set,
     * the action is stored as the tag and the button is shown. A LEARN_MORE button is then hidden
     * again when the body's learn-more URL is null or empty.
     */
    private void bindButton(Button button, ActionType action, int labelRes) {
        if (action == ActionType.NONE) {
            button.setVisibility(GONE);
        } else {
            button.setText(labelRes);
            button.setTag(action);
            button.setVisibility(VISIBLE);
            if (action == ActionType.LEARN_MORE &&
                    TextUtils.isEmpty(item.body.learnMoreUrl))
                button.setVisibility(GONE);

        }
    }

    /**
     * Scans riskLevels for an exact, case-sensitive label match and resolves that color; an
     * unknown label falls back to R.color.GOOD.
     */
    private int colorFor(String riskLevelText) {
        int colorRes = R.color.GOOD;
        for (RiskLevel riskLevel : riskLevels) {
            if (riskLevel.label.equals(riskLevelText)) {
                colorRes = riskLevel.colorRes;
                break;
            }
        }
        return getResources().getColor(colorRes);
    }

    /**
     * Each rule is tried in order against two tests. The first needs both status and type to
     * match. The second fires for any WIFI or SETTINGS item on the first rule of the same type,
     * whatever the status. For example, a WIFI item with status NOT_SECURED_INSTALLED gets the
     * WIFI SECURED entry.
     */
    private StatusRule findRule() {
        for (StatusRule rule : rules) {
            if (item.body.vulnerabilityStatus == rule.status.ordinal()
                    && item.body.vulnerabilityType == rule.type.ordinal()) {
                return rule;
            } else if ((item.body.vulnerabilityType == VUL_TYPE.WIFI
                    .ordinal() || item.body.vulnerabilityType == VUL_TYPE
                    .SETTINGS.ordinal())
                    && item.body.vulnerabilityType == rule.type
                    .ordinal()) {
                return rule;
            }
        }
        // When nothing matches, the result has NONE for both actions, so both buttons are hidden
        // and its labels are never read. Its title resource still supplies the status text when
        // the body has none.
        return new StatusRule(
                VUL_STATUS.SECURED,
                VUL_TYPE.SETTINGS,
                R.string.empty_str,
                ActionType.NONE,
                ActionType.NONE,
                1,
                -1
        );
    }

    /**
     * One table entry: the status and type it matches, the title resource used as fallback status
     * text, and an action and a label resource for each button.
     */
    public static class StatusRule {
        public VUL_STATUS status;
        public int titleRes;
        public ActionType leftAction;
        public ActionType rightAction;

        public int leftLabelRes;
        public int rightLabelRes;
        public VUL_TYPE type;

        public StatusRule(VUL_STATUS status, VUL_TYPE type, int titleRes,
                          ActionType leftAction, ActionType rightAction,
                          int leftLabelRes, int rightLabelRes) {
            this.status = status;
            this.titleRes = titleRes;
            this.type = type;
            this.leftAction = leftAction;
            this.rightAction = rightAction;
            this.leftLabelRes = leftLabelRes;
            this.rightLabelRes = rightLabelRes;
        }
    }

    /**
     * Pairs a risk label with the color resource that colorFor returns.
     */
    public static class RiskLevel {
        public String label;
        public int colorRes;

        public RiskLevel(String label, int colorRes) {
            this.label = label;
            this.colorRes = colorRes;
        }
    }

    /**
     * Receives the rule's action for the tapped button, or NONE, together with the current item.
     */
    public static interface ActionListener {
        public void onAction(ActionType action, NotificationItem item);
    }

    /**
     * May be null; in that case taps are ignored.
     */
    public void setActionListner(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

}

/*
 * Turns a tap on either bottom-bar button into the action of the bar's current rule, then hands
 * that action and the bar's item to the bar's action listener.
 */
package sensors;

import android.view.View;

import sensors.SecurityFeedBottomBar.ActionType;

class BottomBarClickListener implements View.OnClickListener {
  final SecurityFeedBottomBar view;

  BottomBarClickListener(SecurityFeedBottomBar view) {
    this.view = view;
  }

  @Override
  public void onClick(View v) {
    ActionType action = ActionType.NONE;
    // Before setItem has run there is no rule, so taps are dropped.
    if (view.rule == null)
      return;
    if (v == view.leftButton)
      action = view.rule.leftAction;
    else if (v == view.rightButton)
      action = view.rule.rightAction;
    if (view.actionListener != null)
      view.actionListener.onAction(action, view.item);
  }
}

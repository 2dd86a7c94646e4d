/*
 * Flips the list's expanded flag and rebuilds its rows, so a collapsed list then shows every item.
 */
package sensors;

import android.view.View;

class ExpandClickListener implements View.OnClickListener {
  final PercentageListView view;

  ExpandClickListener(PercentageListView view) {
    this.view = view;
  }

  @Override
  public void onClick(View v) {
    view.expanded = !view.expanded;
    view.refreshItems();
  }
}

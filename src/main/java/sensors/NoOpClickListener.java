/*
 * Swallows clicks on list rows, so a row can be clickable yet do nothing.
 */
package sensors;

import android.view.View;

class NoOpClickListener implements View.OnClickListener {
  final PercentageListView view;

  NoOpClickListener(PercentageListView view) {
    this.view = view;
  }

  @Override
  public void onClick(View v) { }
}

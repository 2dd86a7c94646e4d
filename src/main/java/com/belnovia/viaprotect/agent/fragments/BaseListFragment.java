/*
 * Gives a support Fragment a list screen with a loading state. onCreateView inflates
 * R.layout.list, and ensureList then finds the list, the progress and list containers, and the
 * empty-text and no-connection views. It also routes item clicks to overridable hooks. Until an
 * adapter arrives the progress container is shown, and the first setListAdapter switches to the
 * list. onDestroyView drops the view references, so the next ensureList looks them up again on the
 * new view.
 */
package com.belnovia.viaprotect.agent.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovia.viaprotect.android.agent.R;

public abstract class BaseListFragment extends BaseFragment {

    /**
     * Created with the constructing thread's Looper; it is used only to post the focus request
     * after ensureList finishes.
     */
    final private Handler handler = new Handler();

    /**
     * Removed again in onDestroyView, so it cannot run after listView has been nulled.
     */
    final private Runnable requestFocusRunnable = new Runnable() {
        public void run() {
            listView.focusableViewAvailable(listView);
        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            onListItemClick((ListView) parent, view, pos, id);
        }
    };

    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
            // Passes the cached field rather than parent; once ensureList has run, they are the
            // same view.
            return onListItemLongClick(listView, view, pos, id);
        }
    };

    private ListAdapter listAdapter;
    private ListView listView;
    private View standardEmptyView;
    private View progressContainer;
    private View listContainer;
    private CharSequence emptyText;
    private TextView emptyTextView;
    private LinearLayout noConnectionLayout;
    private TextView noConnectionTitle;
    private TextView noConnectionSubtitle;

    /**
     * True while the list container is visible and progress is hidden. ensureList sets it to true
     * and may flip it back to false right away to show progress.
     */
    private boolean listShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // ensureList expects this layout to contain android.R.id.list, R.id.list_content and
        // android.R.id.progress.
        return inflater.inflate(R.layout.list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are resolved as soon as they exist, so listeners and any adapter set earlier are
        // attached before the first layout.
        ensureList();
        this.getResources().getDimensionPixelOffset(R.dimen.padding_sm);
    }

    @Override
    public void onDestroyView() {
        // Cancels the pending focus request before listView is cleared; emptyText is kept so
        // ensureList can restore it onto the next view.
        handler.removeCallbacks(requestFocusRunnable);
        listView = null;
        listShown = false;
        listContainer = null;
        progressContainer = null;
        standardEmptyView = null;
        emptyTextView = null;
        super.onDestroyView();
    }


    /**
     * No-op hook, called for each tap by itemClickListener; subclasses override it.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public boolean onListItemLongClick(ListView l, View v, int position, long id) {
        return false;
    }

    public void setListAdapter(ListAdapter adapter) {
        // Only the first adapter can trigger a reveal; later swaps keep whatever shown state is
        // current.
        boolean hadAdapter = listAdapter != null;
        listAdapter = adapter;
        // Before the view exists, the adapter is only stored, and ensureList applies it later.
        if (listView != null) {
            listView.setAdapter(adapter);
            if (!listShown && !hadAdapter) {
                // The fade runs only when the view is attached to a window. Example: with no
                // adapter, ensureList showed progress (listShown false), so the first adapter here
                // reveals the list.
                setListShownAnimated(true, getView().getWindowToken() != null);
            }
        }
    }

    public ListView getListView() {
        ensureList();
        return listView;
    }

    public void setEmptyText(CharSequence text) {
        ensureList();
        // Throws when the layout has no R.id.empty TextView. The first non-null text installs it
        // as the list's empty view, and later calls only change the text.
        if (emptyTextView == null) {
            throw new IllegalStateException(
                    "Can't be used with a custom content view");
        }
        emptyTextView.setText(text);
        if (emptyText == null) {
            listView.setEmptyView(emptyTextView);
        }
        emptyText = text;
    }

    public void setEmptyTextRes(int textId) {
        setEmptyText(getString(textId));
    }

    public void setListShown(boolean shown) {
        setListShownAnimated(shown, true);
    }

    private void setListShownAnimated(boolean shown, boolean animate) {
        ensureList();
        if (progressContainer == null) {
            throw new IllegalStateException(
                    "Can't be used with a custom content view");
        }

        // Returns early when the state already matches, so repeated calls do not restart the
        // fades.
        if (listShown == shown) {
            return;
        }

        listShown = shown;
        if (shown) {
            if (animate) {
                progressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
                listContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
            } else {
                // Without animation, any running fade is cleared so it cannot play over the new
                // visibility.
                progressContainer.clearAnimation();
                listContainer.clearAnimation();
            }

            progressContainer.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                progressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
                listContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
            } else {
                progressContainer.clearAnimation();
                listContainer.clearAnimation();
            }

            progressContainer.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Idempotent: after listView is cached it returns at once. Before onCreateView has returned a
     * view it throws.
     */
    protected void ensureList() {
        if (listView != null) {
            return;
        }
        View root = getView();
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        // When the root itself is the list, there are no progress or empty views, so setListShown
        // and setEmptyText throw.
        if (root instanceof ListView) {
            listView = (ListView) root;
        } else {
            noConnectionTitle = (TextView) root.findViewById(R.id.no_connection_title);
            noConnectionSubtitle = (TextView) root.findViewById(R.id.no_connection_subtitle);
            noConnectionLayout = (LinearLayout) root.findViewById(R.id.no_connection_layout);
            emptyTextView = (TextView) root.findViewById(R.id.empty);
            // A layout uses either an R.id.empty TextView, kept GONE until it becomes the empty
            // view, or a generic android.R.id.empty view.
            if (emptyTextView == null) {
                standardEmptyView = root.findViewById(android.R.id.empty);
            } else {
                emptyTextView.setVisibility(View.GONE);
            }
            progressContainer = root.findViewById(android.R.id.progress);
            listContainer = root.findViewById(R.id.list_content);
            View rawListView = root.findViewById(android.R.id.list);
            // A missing list also fails here, because null is never an instance of ListView.
            if (!(rawListView instanceof ListView)) {
                throw new RuntimeException(
                        "Content has view with id attribute 'android.R.id.list' "
                                + "that is not a ListView class");
            }
            listView = (ListView) rawListView;
            if (listView == null) {
                throw new RuntimeException(
                        "Your content must have a ListView whose id attribute is "
                                + "'android.R.id.list'");
            }
            // The generic empty view takes priority; stored empty text is applied only when there
            // is none.
            if (standardEmptyView != null) {
                listView.setEmptyView(standardEmptyView);
            } else if (emptyText != null) {
                emptyTextView.setText(emptyText);
                listView.setEmptyView(emptyTextView);
            }
        }
        listShown = true;
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        if (listAdapter != null) {
            // The field is cleared first so setListAdapter treats this as the first adapter.
            // Because listShown was just set true, the list simply stays shown.
            ListAdapter adapter = listAdapter;
            listAdapter = null;
            setListAdapter(adapter);
        } else {
            if (progressContainer != null) {
                // With no adapter yet, progress is shown without a fade and listShown becomes
                // false, so the first setListAdapter reveals the list.
                setListShownAnimated(false, false);
            }
        }
        // Posted so the focus request runs after the current message, once layout has been set up.
        handler.post(requestFocusRunnable);
    }
}

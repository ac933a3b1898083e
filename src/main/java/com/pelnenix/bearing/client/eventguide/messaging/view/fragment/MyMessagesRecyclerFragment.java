/*
 * Hosts the inbox list and gives its view model a callback through which it reads the activity and
 * visibility, switches the loading state and opens login. The view model is created in onAttach,
 * so it exists before onCreateView takes its adapter and empty view. It is told of the detach
 * before super.onDetach runs. Each onStart shows the progress indicator, starts the view model's
 * setup and logs metrics; the view model later turns loading off through the callback.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.messaging.viewmodel.MyMessagesViewModel;
import com.pelnenix.bearing.client.account.AuthenticationHelper;

/** The inbox: one row per conversation, a progress indicator while loading, else the empty view. */
public class MyMessagesRecyclerFragment extends Fragment {

    /** What MyMessagesViewModel needs from its screen. */
    public interface IMyMessagesCallback {
        FragmentActivity getActivity();

        boolean isFragmentVisible();

        void setLoading(boolean loading);

        void login();
    }

    /**
     * An inner instance, so each call reads the current state of this fragment.
     */
    private final IMyMessagesCallback callback = new IMyMessagesCallback() {
        @Override
        public FragmentActivity getActivity() {
            return MyMessagesRecyclerFragment.this.getActivity();
        }

        @Override
        public boolean isFragmentVisible() {
            // Answers false for a fragment that is detached, hidden or without a view.
            return isAdded() && !isHidden() && getView() != null;
        }

        @Override
        public void setLoading(boolean loading) {
            MyMessagesRecyclerFragment.this.setLoading(loading);
        }

        @Override
        public void login() {
            // requireActivity throws when the fragment has no activity, so this works only while
            // it is attached.
            AuthenticationHelper.openLoginPage(requireActivity(), null);
        }
    };
    private MyMessagesViewModel viewModel;
    private RecyclerView list;
    private View progress;
    private View empty;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        viewModel = new MyMessagesViewModel(callback);
        viewModel.onAttach(context);
    }

    @Override
    public void onDetach() {
        // The view model is told first, with the activity it was attached to.
        viewModel.onDetach(getActivity());
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_my_messages, container, false);
        list = root.findViewById(R.id.my_messages_list);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(viewModel.getAdapter());
        progress = root.findViewById(R.id.my_messages_progress);
        empty = root.findViewById(R.id.my_messages_empty);
        viewModel.setEmptyListViewHolder(empty);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        requireActivity().setTitle(R.string.my_messages_title);
        // Every start begins in the loading state; the empty view stays hidden until the view
        // model reports that loading is done.
        setLoading(true);
        viewModel.setupPubnub();
        Bundle args = getArguments();
        viewModel.logMyMessagesMetrics(getString(R.string.my_messages_title), args == null ? null : args.getBundle("com.pelnenix.extraData"));
    }

    private void setLoading(boolean loading) {
        // The view model may report loading while there is no view; with nothing to show, the call
        // is ignored.
        if (getView() == null) {
            return;
        }
        // Exactly one of the three is visible: while loading, the progress only; when done, the
        // empty view if the page is empty, else the list.
        boolean showEmpty = !loading && viewModel.isPageEmpty();
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        empty.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        list.setVisibility(loading || showEmpty ? View.GONE : View.VISIBLE);
    }
}

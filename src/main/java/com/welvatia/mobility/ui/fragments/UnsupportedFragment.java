package com.welvatia.mobility.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvatia.mobility.ApplicationActivity;

/**
 * Shown by the Router for a link that no registered fragment handles. It displays the message it
 * was given.
 */
public class UnsupportedFragment extends Fragment {
	private String _message;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getActivity() instanceof ApplicationActivity)
			((ApplicationActivity) getActivity()).getSupportActionBar().show();

		TextView messageView = new TextView(getActivity());
		messageView.setText(_message);
		return messageView;
	}

	public void setMessage(String message) {
		_message = message;
	}
}

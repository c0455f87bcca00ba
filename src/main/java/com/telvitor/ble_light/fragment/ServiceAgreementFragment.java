/*
 * Shows the agreement-and-policy screen, whose two rows each open PrivacyPolicyActivity with a
 * flag that selects which document it displays.
 */
package com.telvitor.ble_light.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.ui.PrivacyPolicyActivity;

/**
 * 服务协议
 */
public class ServiceAgreementFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_agreement_and_policy, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Listeners are set in onViewCreated because the rows exist only after onCreateView
		// inflates the layout, and getActivity() is read at click time, so the current host
		// activity is passed.
		view.findViewById(R.id.lay_service_agreement).setOnClickListener(view1 -> PrivacyPolicyActivity
			.startMe(getActivity(), PrivacyPolicyActivity.FLAG_SERVICE_AGREEMENT));
		view.findViewById(R.id.lay_privacy_policy).setOnClickListener(view1 -> PrivacyPolicyActivity
			.startMe(getActivity(), PrivacyPolicyActivity.FLAG_PRIVACY_POLICY));
	}
}

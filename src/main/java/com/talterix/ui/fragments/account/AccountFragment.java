/*
 * Shows the signed-in user's name and email in a list and offers logout and edit-details buttons.
 * onCreateView inflates the layout, styles both buttons, sets the action bar title and icon,
 * reveals the activity's shared back button and fills the list from getDataAccount. Logout wipes
 * local friends and histories, blanks the stored login, email and member hash, stops downloads and
 * sync, then leaves the screen. If Google Play services are present, it then asks
 * RegistrationIntentService to remove the device token, using the hash read before it was cleared.
 */
package com.talterix.ui.fragments.account;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.talterix.R;
import com.talterix.adapter.AccountListAdapter;
import com.talterix.common.CommonUtils;
import com.talterix.common.DataController;
import com.talterix.common.UserEnv;
import com.talterix.common.WorkOutDownloader;
import com.talterix.entity.Account;
import com.talterix.gcm.RegistrationIntentService;
import com.talterix.ui.fragments.BaseFragmentV2;
import com.obvetor.sync.SyncUtil;

import java.util.ArrayList;
import java.util.Locale;

public class AccountFragment extends BaseFragmentV2 implements View.OnClickListener {

	private Button m_btnLogout, m_btnEdit;
	private ListView m_listViewAccount;
	/**
	 * Static, so the same list is shared by every instance; onCreateView replaces it with fresh
	 * account data each time the view is built.
	 */
	public static ArrayList<String> m_listAccounts = new ArrayList<String>();
	private AccountListAdapter m_listAccountAdapter;
	private ImageButton m_ibBack = null;

	/**
	 * Dispatches on the clicked view's id; clicks from any other view do nothing.
	 */
	public void onClick(View view) {
		if (view.getId() == R.id.btnLogout) {
			// Read before it is cleared: remove_device_token needs it.
			String memberHash = UserEnv.getMemberHash(getActivity());
			DataController.getInstance().deleteAllFriends();
			DataController.getInstance().deleteAllHistories();
			UserEnv.setUserLoginAndEmail(getActivity().getBaseContext(), "", "");
			UserEnv.setMemberHash(getActivity().getBaseContext(), "");
			CommonUtils.toastMessage(getActivity(), R.string.you_have_loggout,
					Toast.LENGTH_SHORT);
			// Stops queued workout downloads and sync, so background work does not continue after
			// the local data and credentials above were cleared.
			WorkOutDownloader.getInstance().cancelAll();
			SyncUtil.cancelSync(getContext());

			DataController.getInstance().deleteAllHistories();
			getActivity().onBackPressed();

			// Without Play services no removal request is sent, so the device token is left
			// registered.
			if (CommonUtils.hasGooglePlayService(getActivity())) {
				Intent intent = new Intent(getActivity(), RegistrationIntentService.class);
				intent.putExtra("member_hash", memberHash);
				// The member hash passed here is the one captured at the start of the handler,
				// since the stored copy is already empty by now.
				intent.putExtra("ACTION_REGISTER", "remove_device_token");
				getActivity().startService(intent);
			}

		} else if (view.getId() == R.id.btnEditPersonalDetails) {
			// Opens the edit screen in place of this fragment, with no arguments.
			replaceFragment(new EditAccountFragment(),
					EditAccountFragment.class.getSimpleName(), null);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_fragment, container,
				false);
		m_listViewAccount = (ListView) view.findViewById(R.id.listViewAccount);
		m_btnLogout = (Button) view.findViewById(R.id.btnLogout);
		m_btnEdit = (Button) view.findViewById(R.id.btnEditPersonalDetails);

		Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/futura-condensed-extrabold.ttf");
		m_btnLogout.setTypeface(typeFace, Typeface.BOLD);
		m_btnEdit.setTypeface(typeFace, Typeface.BOLD);

		showSupportActionBar(true);
		setTitle(getResources().getString(R.string.left_menu_account_menu));
		setIcon(getResources().getDrawable(R.drawable.ic_left_menu_avatar));
		m_btnLogout.setOnClickListener(this);
		m_btnEdit.setOnClickListener(this);

		// The back button belongs to the activity's layout, not this fragment's view, so it is
		// looked up through getActivity().
		m_ibBack = (ImageButton) getActivity().findViewById(R.id.ibBack);
		m_ibBack.setVisibility(View.VISIBLE);
		m_ibBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		// The adapter gets the same list object that is stored in the static field.
		m_listAccounts = getDataAccount();
		m_listAccountAdapter = new AccountListAdapter(getActivity()
				.getBaseContext(), m_listAccounts);
		m_listViewAccount.setAdapter(m_listAccountAdapter);
		return view;
	}

	/**
	 * Looks up the account by the email saved in UserEnv and returns two entries: first the name,
	 * then the email, both upper-cased in the default locale.
	 */
	private ArrayList<String> getDataAccount() {
		String userEmail = UserEnv.getUserEmail(getActivity().getBaseContext());
		Account account = DataController.getInstance().getAccountByEmail(
				userEmail);
		ArrayList<String> listDatas = new ArrayList<String>();
		listDatas.add(account.getName().toUpperCase());
		listDatas.add(account.getEmail().toUpperCase());
		Locale loc = new Locale("", account.getCountry());
		loc.getDisplayCountry();
		return listDatas;
	}

	@Override
	public boolean onBackPressedV2() {
		Log.i("ACCOUNT", "Pressed back while recording workout");
		return super.onBackPressedV2();
	}

}

package us.calvofen;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import us.calvofen.adapter.SearchPartnerAdapter;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBUser;
import us.calvofen.network.SearchPartnerGETRequest;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;
import us.calvofen.util.Validator;

/**
 * Finds a partner by email. Tapping the found user opens SearchPartnerAdapter's send-request
 * dialog; its InvitationSendPOSTRequest then returns RESULT_OK with the "invitation" extra to
 * DashboardFragment and closes this screen, which is why this is an LBActionBarActivity.
 */
public class SearchPartnerActivity extends LBActionBarActivity {

	private static final String TAG = "SearchPartnerActivity";

	private EditText emailEditText;
	private ListView resultListView;
	private TextView notFoundTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_partner);
		setTitle(R.string.search_partner_title);

		emailEditText = (EditText) findViewById(R.id.search_partner_email_editText);
		resultListView = (ListView) findViewById(R.id.search_partner_listView);
		notFoundTextView = (TextView) findViewById(R.id.search_partner_not_found_textView);
	}

	@Override
	public boolean isBackable() {
		return true;
	}

	@Override
	public void onClickHandler(View view) {
		switch (view.getId()) {
		case R.id.search_partner_search_button:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			if (Validator.ValidateEmail(emailEditText)) {
				search(emailEditText.getText().toString());
			}
			break;
		}
	}

	private void search(String email) {
		// LBUrl appends the address as given, so it is encoded here ("+" is common in addresses).
		String encodedEmail = email;
		try {
			encodedEmail = URLEncoder.encode(email, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LBLog.e(TAG, e.toString());
		}

		LBProgressDialog progressDialog = LBProgressDialog.show(this, "",
				getResources().getString(R.string.item_loading));
		SearchPartnerGETRequest searchPartnerGETRequest = new SearchPartnerGETRequest(this, progressDialog,
				new SearchPartnerGETRequest.SearchPartnerGETRequestCallback() {
					@Override
					public void onComplete(LBUser partner) {
						showResult(partner);
					}

					@Override
					public void onFailed() {
						showResult(null);
					}
				});
		searchPartnerGETRequest.execute(LBUtil.getURL(this,
				LBUrl.GET_SEARCH_PARTNER.setEmailAndAuthToken(mApp.getAuthToken(), encodedEmail)));
	}

	/**
	 * The search answers with one user at most; a null partner shows the not-found line.
	 */
	private void showResult(LBUser partner) {
		ArrayList<LBUser> partners = new ArrayList<LBUser>();
		if (partner != null) {
			partners.add(partner);
		}
		resultListView.setAdapter(new SearchPartnerAdapter(this, partners));
		notFoundTextView.setVisibility(partners.isEmpty() ? View.VISIBLE : View.GONE);
	}
}

/*
 * Fills a table with one carrier account's deductible, coinsurance and out-of-pocket figures, each
 * as maximum, spent and remaining. onCreateView finds the account by comparing each external
 * account's type string with the detail_id argument. It then writes the nine values and inserts
 * grey divider lines above and below a centred label showing when the data was fetched. If the
 * argument or a matching account is missing, the inflated layout is returned unchanged.
 */
package com.obberex.mhc;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.data.UserCarrier;
import com.obberex.mhc.data.UserExternalAccount;

/**
 * Shows the deductible, coinsurance and out-of-pocket figures of a carrier account.
 */
public class HSAandDeductibleDetailFragment extends MhcFragment {
	
	
	public HSAandDeductibleDetailFragment() {
		// The screen name is set in the constructor, so it is in place before any view is created.
		screenName = "HSA & Deductible Details";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		setTitle(getResources().getString(R.string.deductibles));
		
		View rootView = inflater.inflate(R.layout.hsa_and_carrier_account_detail, container, false);

		MhcAppUser user = MhcAppUser.getInstance();
		Bundle args = getArguments();
		
		// getArguments() must not be null; a missing key leaves every figure empty.
		if (args.containsKey("detail_id")) {
			
			String detailID = getArguments().getString("detail_id");
			UserCarrier account = null;
			
			// The loop does not stop at a match, so when several accounts share the type the last
			// one is used; the cast requires that account to be a UserCarrier or it throws
			// ClassCastException.
			for (UserExternalAccount externalAccount : user.getExternalAccountList()) {
				
				String type = externalAccount.getType().toString();
				if (type.equals(detailID)) {
					account = (UserCarrier) externalAccount;
				}
			}

            if (account != null) {
            	TextView valueText = (TextView) rootView.findViewById(R.id.deductible_max_textView);
            	valueText.setText(account.getDeductibleMax());

            	valueText = (TextView) rootView.findViewById(R.id.deductible_spent_textView);
                valueText.setText(account.getDeductibleSpent());
                
            	valueText = (TextView) rootView.findViewById(R.id.deductible_remaining_textView);
                valueText.setText(account.getDeductibleRemaining());
                
            	valueText = (TextView) rootView.findViewById(R.id.coinsurance_max_textView);
                valueText.setText(account.getCoinsuranceMax());
                
            	valueText = (TextView) rootView.findViewById(R.id.coinsurance_spent_textView);
                valueText.setText(account.getCoinsuranceSpent());
                
            	valueText = (TextView) rootView.findViewById(R.id.coinsurance_remaining_textView);
                valueText.setText(account.getCoinsuranceRemaining());
                
            	valueText = (TextView) rootView.findViewById(R.id.outofpocket_max_textView);
                valueText.setText(account.getOutOfPocketMax());
                
            	valueText = (TextView) rootView.findViewById(R.id.outofpocket_spent_textView);
                valueText.setText(account.getOutOfPocketSpent());
                
            	valueText = (TextView) rootView.findViewById(R.id.outofpocket_remaining_textView);
                valueText.setText(account.getOutOfPocketRemaining());
                
                
                // add the divider and 'updated' label
                TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, 2, 1f);

                // create line divider above last updated label
                View v = new View(context);
                v.setLayoutParams(params);
                v.setBackgroundColor(Color.GRAY);

                TableRow row = (TableRow) rootView.findViewById(R.id.acc_divider1_textView);
                // The same params object serves both dividers, since it only describes size.
                row.addView(v, params);
                
                // create last updated label
                TextView lastUpdatedLabel = (TextView) rootView.findViewById(R.id.lastUpdated_textView);
                lastUpdatedLabel.setGravity(Gravity.CENTER);
                String updatedText = context.getResources().getString(R.string.last_updated) + " " + account.getFetchedDate();
                lastUpdatedLabel.setText(updatedText);
				 
                // create line divider below last updated label
				v = new View(context);
				v.setLayoutParams(params);
				v.setBackgroundColor(Color.GRAY);

				row = (TableRow) rootView.findViewById(R.id.acc_divider2_textView);
				row.addView(v, params);                
			}

		}
		
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// hide the info menu item on this screen
		MenuItem infoItem = menu.findItem(R.id.action_infoContent);
		// Assumes the inherited menu contains this item; findItem would return null otherwise.
		infoItem.setVisible(false);
        
	}
	
}

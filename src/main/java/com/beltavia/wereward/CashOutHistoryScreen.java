/*
 * Shows the cash-outs held in Singleton as a list, one row per CashOut with its id and a dollar
 * amount, with rows alternating in background. The adapter is built once in onCreate over the list
 * from getCashOuts, and returnRes is the runnable that makes it redraw after that list changes.
 * Back runs Singleton.gc before the screen finishes.
 */
package com.beltavia.wereward;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class CashOutHistoryScreen extends ListActivity {
	
	private CashOutAdapter m_adapter;
    
    // refreshes the list on the UI thread
	public Runnable returnRes = new Runnable() {
		@Override
		public void run() {
	        m_adapter.notifyDataSetChanged();
		}
	};
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
    	boolean bHandled = false;
    	switch (keyCode)  {
			case KeyEvent.KEYCODE_BACK:
				// trigger garbage collection before returning
				Singleton.gc();
		        // Go back to the screen called to this one
		        finish();
				bHandled = true;
    	}
    	if (!bHandled)
    		bHandled = super.onKeyDown(keyCode, event);
    	return bHandled;
    }
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.cash_out_history_screen);

        // Set title by using the custom layout
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        
        m_adapter = new CashOutAdapter(this, R.layout.cash_out_history_row, Singleton.getInstance().getCashOuts());
        setListAdapter(m_adapter);
        
        // onCreate already runs on the UI thread, so runOnUiThread runs returnRes at once instead
        // of posting it.
        runOnUiThread(returnRes);
    }
    
    private class CashOutAdapter extends ArrayAdapter<CashOut> {
    	private ArrayList<CashOut> co;
    	public CashOutAdapter(Context context, int textViewResourceId, ArrayList<CashOut> cashOuts) {
    		super(context, textViewResourceId, cashOuts);
    		this.co = cashOuts;
    	}
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View v = convertView;
    		// A row scrolled off screen comes back as convertView and is reused; only a null one
    		// is inflated.
    		if(v == null) {
    			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			v = vi.inflate(R.layout.cash_out_history_row, null);
    		}

    		LinearLayout row = (LinearLayout)v.findViewById(R.id.row_background);
    		if(row != null)  {
    			// Position 0 and the other even rows are white, and odd rows take the fixed ARGB
    			// color.
    			if(position % 2 == 0)  {
    				// Set background on even rows
    				row.setBackgroundColor(Color.WHITE);
    			}
    			else  {
    				row.setBackgroundColor(0xFFE4E8DC);
    			}
    		}

    		CashOut c = co.get(position);
    		if (c != null) {
	    		TextView id = (TextView) v.findViewById(R.id.id_value);
	    		TextView ta = (TextView) v.findViewById(R.id.transaction_amount);
	    		if (id != null)
	    			id.setText("" + c.cashOutId);
	    		if (ta != null)  {
					NumberFormat formatter = new DecimalFormat("$#,###.00");
	    			// Cents are divided by 100.0 before formatting: 123456 shows as $1,234.56,
	    			// while 5 shows as $.05 because the pattern requires no digit before the
	    			// point.
	    			ta.setText(formatter.format(c.amount_in_cents / 100.0));
	    		}
	    	}
    		return v;
    	}
    }
}

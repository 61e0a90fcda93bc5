/*
 * Lets the user pick one entry from a list passed as "items", where each string is a key and a
 * display value joined by "#t". The entry whose key equals "selectKey" gets a visible check mark.
 * Rows are rebuilt on each resume. Tapping one returns RESULT_OK with "target" echoed back, plus
 * the chosen key and value.
 */
package com.syvanor.jellycam.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.jellycam.R;

public class DialogDropDown extends Activity {

	String target;
	String selectKey;

	TextView tv_Title;
	LinearLayout ll_ItemList;
	
	private LayoutInflater inflater = null;
	
	String [] items;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_dropdown);
		
        //  본문 데이터 수신
        Intent get_intent = getIntent();

        target = get_intent.getStringExtra("target");
        items = get_intent.getStringArrayExtra("items");
        selectKey = get_intent.getStringExtra("selectKey");
        
        tv_Title = findViewById(R.id.tv_Title);
        ll_ItemList = findViewById(R.id.ll_ItemList);
        
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
	}

    @Override
    protected void onResume() {

    	
    	// Runs on every resume, so removeAllViews in setList keeps the rows from being added
    	// twice.
    	setList();
    	
    	super.onResume();
    	
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    	
    }
    
    private void setList(){
    	
    	ll_ItemList.removeAllViews();
    	
    	for(int i=0;i<items.length;i++){
    		
    		View view = inflater.inflate(R.layout.dropdown_item, null);
    		
    		LinearLayout ll_Item = view.findViewById(R.id.ll_Item);
    		TextView tv_ItemName = view.findViewById(R.id.tv_ItemName);
    		CheckBox cb_Check = view.findViewById(R.id.cb_Check);
    		
    		String item = items[i];
    		
    		// Each item must contain "#t", or index 1 does not exist; text after a second "#t" is
    		// dropped, so "a#tB#tC" gives key "a" and value "B".
    		String[] arrItem = item.split("#t");
    		
    		final String key = arrItem[0];
    		final String value = arrItem[1];
    		
    		tv_ItemName.setText(value);
    		
    		// A null selectKey leaves every check mark invisible.
    		if(selectKey!=null && selectKey.equals(key)){
    			cb_Check.setVisibility(View.VISIBLE);
    		}else{
    			cb_Check.setVisibility(View.INVISIBLE);
    		}
    		
    		ll_Item.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					selectItem(key, value);
					
				}
    			
    		});
    		
    		ll_ItemList.addView(view);
    		
    	}
    	
    	
    	
    }
    
    private void selectItem(String key, String value){
    	// Reuses the launching intent, so its original extras such as items go back along with the
    	// result.
    	Intent intent = getIntent();
    	intent.putExtra("target", target);
    	intent.putExtra("key", key);
    	intent.putExtra("value", value);
  	  	setResult(Activity.RESULT_OK, intent);
  	  	finish();
    }
    
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
 
    /**
     * Public with a single View parameter, the form an android:onClick attribute in the layout
     * calls.
     */
    public void onClickExit(View v){
  	  finish();
    }
}

/*
 * A full-screen translucent dialog that shows the bank names from the R.array.bank resource in a
 * grid. The constructor builds the whole view at once: it loads the string array, wraps each entry
 * in a BankNameListInfo, and binds the list to an inner ArrayAdapter. Tapping a cell dismisses the
 * dialog and writes that bank name into the static ExchangeRequestActivity.edtBank field, so that
 * activity's field must already be set. Any registered button click also dismisses the dialog, and
 * a click on the btn_confirm id also calls the listener's onClose.
 */
package com.syvanor.jellycam.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syvanor.jellycam.R;
import com.syvanor.jellycam.activity.point.ExchangeRequestActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BankSelectDialog extends Dialog implements View.OnClickListener {

    /**
     * Raw names from the resource; the cell click reads from this array by position, so it must
     * stay in step with arrBankNameInfo.
     */
    String[] bank_name;

    //data
    private ArrayList<BankNameListInfo> arrBankNameInfo;

    //item layout
    private GridView gdBankName;
    private BankNameAdapter m_adpBankNameList;
    private BankSelectDialogListener m_listener;

    public BankSelectDialog(@NonNull Context context, BankSelectDialogListener listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        // A window feature has to be requested before content is set, so this call must stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_bank_select);
        m_listener = listener;
        bank_name = getContext().getResources().getStringArray(R.array.bank);
        // init finds views in the layout set just above, so it must run after setContentView.
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    private void init(){
        findViewById(R.id.btn_close).setOnClickListener(this);
        gdBankName = findViewById(R.id.gv_bank_name);
        arrBankNameInfo = new ArrayList<>();

        initData();

        m_adpBankNameList = new BankNameAdapter(getContext(),arrBankNameInfo);
        gdBankName.setAdapter(m_adpBankNameList);
    }

    /**
     * Copies each resource string in order, so grid position i maps to bank_name[i].
     */
    private void initData(){
        for(int i = 0; i<bank_name.length;i++) {
            BankNameListInfo info = new BankNameListInfo();
            info.bank_name = bank_name[i];

            arrBankNameInfo.add(info);
        }
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed for every click, before the view id is checked.
        dismiss();
        switch (v.getId()){
            case R.id.btn_confirm:
                m_listener.onClose();
                break;
        }
    }

    /**
     * Shows one item_bank_name cell for each entry in the list it shares with the dialog.
     */
    class BankNameAdapter extends ArrayAdapter<BankNameListInfo> {

        class ViewHolder{
            Context context;
            TextView tv_bank_name;
            RelativeLayout rly_bank_name;
        }

        private Context mContext;
        private ArrayList<BankNameListInfo> list_Data;
        private List<WeakReference<View>> mRecycleList;

        public BankNameAdapter(Context context, ArrayList<BankNameListInfo> list) {
            super(context, 0, list);
            mRecycleList = new ArrayList<>();
            mContext = context;
            list_Data = list;

        }

        public int getCount() {
            if(list_Data != null) {
                return list_Data.size();
            }
            return 0;
        }

        @SuppressLint("ViewHolder")
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A new cell is inflated only when there is no recycled view; its child views are
            // cached in a ViewHolder tag so that reused cells skip findViewById.
            if(convertView == null) {

                holder = new ViewHolder();
                holder.context = mContext;

                LayoutInflater layoutInflater;

                layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.item_bank_name, null);

                holder.tv_bank_name = convertView.findViewById(R.id.tv_bank_name);
                holder.rly_bank_name = convertView.findViewById(R.id.rly_bank_name);
                convertView.setTag(holder);
            }else{

                holder = (ViewHolder)convertView.getTag();
            }
            if(list_Data.size()>0){
                // set data
                BankNameListInfo data = list_Data.get(position);
                holder.tv_bank_name.setText(data.bank_name);

                // A new listener is set on every bind, so a recycled cell always acts on its
                // current position.
                holder.rly_bank_name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                        ExchangeRequestActivity.edtBank.setText(bank_name[position]);
                    }
                });
            }


            mRecycleList.add(new WeakReference<View>(convertView));
            return convertView;
        }
    }
    public interface BankSelectDialogListener {
        void onClose();
    }
}

/*
 * Shows the user's monthly tickets as a list and opens a detail screen for the tapped one.
 * onCreate reads the isGoMyDesktop flag, sets up the list and requests type 10035. prepareURL maps
 * that type to its endpoint with the stored uid and appkey, and parseResponseData gives the
 * returned tickets straight to the adapter. The flag also changes what finish does, sending the
 * user to FragmentMyDesktop instead of closing.
 */
package com.pridatra.ibus.my;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.FragmentMyDesktop;
import com.pridatra.ibus.R;
import com.pridatra.ibus.entity.MyMonthTickeInfo;
import com.pridatra.ibus.entity.MyMonthTickeItem;
import com.pridatra.ibus.messages.MessageParameter;
import com.pridatra.ibus.tools.NetWorkProcess;
import com.pridatra.ibus.tools.Utils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class MyVipMonthlyActivity extends BaseActivity implements NetWorkProcess.ProcessNetWorkData , AdapterView.OnItemClickListener{
    
	private List<MyMonthTickeItem> mItems;
    private MyAdapter mAdapter;
    /**
     * Set once from the launching intent's extras; it stays false when there are no extras or the
     * key is missing, because getBoolean defaults to false.
     */
    boolean isGoMyDesktop = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            isGoMyDesktop = bundle.getBoolean("isGoMyDesktop");
        }
        ListView listView = (ListView) findViewById(R.id.list);
        // getDimension returns the size in pixels as a float, and the cast drops the fraction, so
        // 12.75 becomes 12.
        listView.setDividerHeight((int)getResources().getDimension(R.dimen.top_margin));
        mAdapter = new MyAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        setMyTitle(R.string.my_vip_monthly);
        initProcessData();

    }
    private void initProcessData() {
        NetWorkProcess netWorkProcess = new NetWorkProcess();
        MessageParameter msgParameter = new MessageParameter();
        msgParameter.cls = MyMonthTickeInfo.class;
        msgParameter.processNetWorkData = this;
        msgParameter.msgType = 10035;
        netWorkProcess.processThread(getActivity(), msgParameter);
	}

	@Override
    public void parseResponseData(MessageParameter mp) throws JSONException {
        // A null messageInfo leaves the previous list in place.
        if (mp.messageInfo != null) {
           MyMonthTickeInfo info = (MyMonthTickeInfo) mp.messageInfo;
            mItems = info.getMticket();
            mAdapter.setData(mItems);
        }
    }

    @Override
    public String prepareURL(MessageParameter mp, Map<String, String> params) throws JSONException {
        String url = "";
        SharedPreferences mySharedPreferences = this.getActivity().getSharedPreferences(
                "ticket_info", Activity.MODE_PRIVATE);
        String uid = mySharedPreferences.getString("uid", "");
        String appkey = mySharedPreferences.getString("appkey", "pridatra");
        params.put("uid", uid);
        params.put("appkey", appkey);
        // Only 10035 has an endpoint; other types get the empty url.
        switch (mp.msgType) {
            case 10035:
                url = "IfGetMyMonthTicket";
                break;

            default:
                break;
        }
        return url;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
    		long id) {
    	// mItems is the same list the adapter shows, so the position maps straight to the tapped
    	// ticket.
    	MyMonthTickeItem item = mItems.get(position);
		Intent intent = new Intent();
		intent.setClass(MyVipMonthlyActivity.this,
				MyVipMonthlyItemActivity.class);
		// MyVipMonthlyItemActivity reads these four extras back under the same keys, so changing a
		// key here needs the same change there.
		intent.putExtra("type_desc", item.getTname());
		intent.putExtra("state_desc", item.getRemark());
		intent.putExtra("price_desc", item.getMoney());
		// The end date goes across raw, while the list row formats it through
		// Utils.getValidityDateStr, so the detail screen receives the unformatted value.
		intent.putExtra("validity_desc", item.getEnddate());

		startActivity(intent);
    }
    private class MyAdapter extends BaseAdapter {

    	List<MyMonthTickeItem> items;

        /**
         * Replaces the list reference and redraws; passing null empties the list, since getCount
         * then returns 0.
         */
        void setData(List<MyMonthTickeItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public MyMonthTickeItem getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.my_vip_monthly_item, null);
                holder = new ViewHolder();
                holder.tnameTv = (TextView) convertView.findViewById(R.id.tname_tv); 
                holder.moneyTv = (TextView) convertView.findViewById(R.id.money_tv);
                holder.enddateTv = (TextView) convertView.findViewById(R.id.enddate_tv);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MyMonthTickeItem item = getItem(position);
            if (item != null) {
                holder.tnameTv.setText(item.getTname());
                holder.moneyTv.setText(item.getMoney());
                holder.enddateTv.setText(Utils.getValidityDateStr(item.getEnddate()));
            }
            return convertView;
        }

    }
    private class ViewHolder{
        TextView tnameTv;
        TextView moneyTv;
        TextView enddateTv;
    }
	@Override
	public void finish() {
		// With the flag set, leaving this screen starts FragmentMyDesktop after
		// switchLinearLayou(3) and never calls super.finish, so this activity is not finished on
		// that path.
		if (isGoMyDesktop) {
			Intent intent = new Intent(getActivity(), FragmentMyDesktop.class);
			switchLinearLayou(3);
			startActivity(intent);
		} else {
			super.finish();
		}
	}
    
}

/*
 * Shows the user's recharge records in a list. onCreate attaches an empty adapter and starts one
 * request through NetWorkProcess with message type 10016, naming this activity as the handler of
 * the exchange. prepareURL supplies the endpoint and the uid and appkey parameters,
 * parseResponseData stores the returned recharge list, and mHandler passes that list to the
 * adapter, which fills one row per record. The number 10016 links the three steps: a reply whose
 * type has no case in the handler never reaches the list.
 */
package com.pridatra.ibus.my;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.entity.MyPayInfo;
import com.pridatra.ibus.entity.MyPayItem;
import com.pridatra.ibus.messages.MessageParameter;
import com.pridatra.ibus.tools.NetWorkProcess;
import com.pridatra.ibus.tools.Utils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class MyPayFragment extends BaseActivity implements NetWorkProcess.ProcessNetWorkData {
    /**
     * Latest recharge list from a reply; the handler reads it when updating the adapter, so it
     * must be assigned before the message is sent.
     */
    private List<MyPayItem> mItems;
    private MyAdapter mAdapter;
    /**
     * Created with the activity, so its no-argument constructor binds it to the main looper and
     * handleMessage runs on the UI thread whatever thread delivers the reply.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10016:
                    mAdapter.setData(mItems);
                    break;

                default:
                    break;
            }

        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_my_pay);
        setMyTitle(getResources().getString(R.string.my_pay));

        ListView listView = (ListView) findViewById(R.id.list);
        // The adapter starts with no data, so the list is empty (getCount returns 0) until a reply
        // arrives.
        mAdapter = new MyAdapter();
        listView.setAdapter(mAdapter);
        // Started only after the adapter exists, because the handler dereferences mAdapter when
        // the reply comes back.
        init();
    }

    private void init() {
        NetWorkProcess netWorkProcess = new NetWorkProcess();
        MessageParameter msgParameter = new MessageParameter();
        msgParameter.cls = MyPayInfo.class;
        msgParameter.processNetWorkData = this;
        msgParameter.msgType = 10016;
        netWorkProcess.processThread(getActivity(), msgParameter);
    }

    @Override
    public void parseResponseData(MessageParameter mp) throws JSONException {
        // A null messageInfo leaves mItems and the list unchanged.
        if (mp.messageInfo != null) {
            MyPayInfo info = (MyPayInfo) mp.messageInfo;
            mItems = info.getRecharge();
            // Sends msgType rather than a fixed value; for this request it is 10016, the one case
            // the handler acts on.
            mHandler.sendEmptyMessage(mp.msgType);
        }
    }

    @Override
    public String prepareURL(MessageParameter mp, Map<String, String> params) throws JSONException {
        String url = "";
        Utils.getLogin(getActivity()).equals("");
        SharedPreferences mySharedPreferences = this.getActivity().getSharedPreferences(
                "ticket_info", Activity.MODE_PRIVATE);
        // uid falls back to "" and appkey to "pridatra" when ticket_info holds no value.
        String uid = mySharedPreferences.getString("uid", "");
        String appkey = mySharedPreferences.getString("appkey", "pridatra");
        params.put("uid", uid);
        params.put("appkey", appkey);
        // Only 10016 maps to an endpoint; any other type returns the empty url.
        switch (mp.msgType) {
            case 10016:
                url = "IfGetRechargeAll";
                break;

            default:
                break;
        }

        return url;
    }

    private class MyAdapter extends BaseAdapter {

        List<MyPayItem> items;

        void setData(List<MyPayItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public MyPayItem getItem(int position) {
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
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_my_pay_item, null);
                holder = new ViewHolder();
                holder.ridTv = (TextView) convertView.findViewById(R.id.rid_tv);
                holder.moneyTv = (TextView) convertView.findViewById(R.id.money_tv);
                holder.dateTv = (TextView) convertView.findViewById(R.id.date_tv);
                holder.timeTv = (TextView) convertView.findViewById(R.id.time_tv);
                holder.statusTv = (TextView) convertView.findViewById(R.id.status_tv);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MyPayItem item = getItem(position);
            if (item != null) {
                holder.ridTv.setText(item.getRid());
                holder.moneyTv.setText(item.getMoney());
                // getDate must hold a day part and a time part separated by a space: a value of
                // the form "D T" puts D in dateTv and T in timeTv, and only the first two pieces
                // are shown.
                String[] dates = item.getDate().split(" ");
                holder.dateTv.setText(dates[0]);
                holder.timeTv.setText(dates[1]);
                holder.statusTv.setText(item.getStatus());
            }
            return convertView;
        }

    }

    class ViewHolder {
        TextView ridTv;
        TextView moneyTv;
        TextView dateTv;
        TextView timeTv;
        TextView statusTv;
    }
}

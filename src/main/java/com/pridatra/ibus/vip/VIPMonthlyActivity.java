/*
 * Lists monthly VIP ticket options and starts payment for the chosen one. onCreate sends message
 * 10032 through NetWorkProcess with this activity as callback. prepareURL supplies the request
 * name and shared parameters, and parseResponseData fills the adapter from VipInfo. Tapping an
 * item stores its id and price and opens a confirmation dialog. Confirm sends 10033 with the
 * stored id, and the ReserveInfo reply opens PayFragment with the stored price. mCurrClickId and
 * mPayPrice carry the selection between the tap and those later callbacks.
 */
package com.pridatra.ibus.vip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.entity.ReserveInfo;
import com.pridatra.ibus.entity.VipInfo;
import com.pridatra.ibus.entity.VipItem;
import com.pridatra.ibus.interfaces.ISignRequestData;
import com.pridatra.ibus.messages.MessageParameter;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.shop.PayFragment;
import com.pridatra.ibus.tools.NetWorkProcess;
import com.pridatra.ibus.tools.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class VIPMonthlyActivity extends BaseActivity implements
        NetWorkProcess.ProcessNetWorkData, AdapterView.OnItemClickListener,
        View.OnClickListener
{

    private MyAdapter myAdapter;

    /**
     * Id of the last tapped item, sent as the "type" parameter of message 10033.
     */
    private String mCurrClickId;

    /**
     * Price string of the last tapped item, parsed to a float when the payment screen opens;
     * starts as "0".
     */
    private String mPayPrice = "0";

    /**
     * Same list the adapter holds, so onItemClick can index it by list position.
     */
    private List<VipItem> mData;

    /**
     * Dialog from the most recent tap, kept so the cancel button can dismiss it.
     */
    private AlertDialog mAlertDialog;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);

        setMyTitle(R.string.vip_monthly);

        ListView listView = (ListView) findViewById(R.id.list);
        myAdapter = new MyAdapter();
        listView.setAdapter(myAdapter);

        listView
                .setDividerHeight((int) getResources()
                        .getDimension(R.dimen.padding));
        listView.setOnItemClickListener(this);

        // The ticket list is requested on creation; the reply arrives in parseResponseData.
        processData(10032, VipInfo.class,
                TransWay.GET);
    }

    /**
     * Each call builds a fresh MessageParameter whose msgType selects the branch in both
     * prepareURL and parseResponseData.
     */
    private void processData(int msgType,
            Class<? extends ISignRequestData> cls, TransWay transWay)
    {
        NetWorkProcess netWorkProcess = new NetWorkProcess();
        MessageParameter msgParameter = new MessageParameter();
        msgParameter.msgType = msgType;
        msgParameter.cls = cls;
        msgParameter.transWay = transWay;
        msgParameter.processNetWorkData = this;

        netWorkProcess.processThread(getActivity(), msgParameter);
    }

    @Override
    public void parseResponseData(MessageParameter mp) throws JSONException
    {
        // Handles the reply when a parsed object exists or the reply is marked as not JSON.
        if (mp.messageInfo != null || !mp.isJsonType)
        {
            switch (mp.msgType)
            {
                case 10032:
                    VipInfo vipInfo = (VipInfo) mp.messageInfo;
                    // The same list goes to mData and the adapter, keeping row positions and click
                    // positions aligned.
                    mData = vipInfo.getTicketlist();
                    myAdapter.setData(mData);
                    break;
                case 10033:
                    ReserveInfo reserveInfo = (ReserveInfo) mp.messageInfo;
                    // The reserve string from the reply is forwarded to the payment screen.
                    jumpToPayFragmentActivity(reserveInfo.getReserve());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public String prepareURL(MessageParameter mp, Map<String, String> params)
            throws JSONException
    {
        String urlStr = "";

        SharedPreferences mySharedPreferences = getActivity()
                .getSharedPreferences("ticket_info", Activity.MODE_PRIVATE);
        // Missing entries fall back to appkey "pridatra" and city "1". uid may be empty.
        String appkey = mySharedPreferences.getString("appkey", "pridatra");
        String uid = mySharedPreferences.getString("uid", "");
        String currCityId = mySharedPreferences.getString("curr_city_id", "1");
        // These three parameters go on every request; type-specific ones are added in the switch
        // below.
        params.put("appkey", appkey);
        params.put("uid", uid);
        params.put("cityid", currCityId);

        switch (mp.msgType)
        {
            case 10032:
                urlStr = "IfGetMonthTicket";
                break;
            case 10033:
                // mCurrClickId is set by the last onItemClick, so confirm only works after a tap.
                params.put("type", mCurrClickId);
                urlStr = "IfPostMonthTicket";
                break;
            default:
                break;
        }
        // An unknown message type returns an empty string.
        return urlStr;
    }

    private class MyAdapter extends BaseAdapter
    {
        private List<VipItem> data;

        private void setData(List<VipItem> data)
        {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            // Null data, before the first reply arrives, shows an empty list.
            return data == null ? 0 : data.size();
        }

        @Override
        public VipItem getItem(int position)
        {
            return data == null ? null : data.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder = null;
            // Row views are inflated once and recycled; the ViewHolder kept in the tag avoids
            // repeated findViewById calls.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.vip_item, null);
                viewHolder = new ViewHolder();
                viewHolder.nameTv = (TextView) convertView
                        .findViewById(R.id.name_tv);
                viewHolder.priceTv = (TextView) convertView
                        .findViewById(R.id.price_tv);

                convertView.setBackgroundColor(Color.WHITE);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.nameTv.setText(getItem(position).getTname());
            viewHolder.priceTv.setText(getItem(position).getPrice() + "元");

            return convertView;
        }

    }

    private class ViewHolder
    {
        private TextView nameTv;

        private TextView priceTv;
    }

    private void showVipDialog(String title, String state, String price)
    {
        mPayPrice = price;

        String validity = "";
        Calendar c = Calendar.getInstance();
        // Calendar is lenient by default, so December plus one rolls into January of the next
        // year. A day that doesn't exist in the next month rolls forward, e.g. the 31st of January
        // becomes the 3rd of March in a non-leap year.
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) + 1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        validity = "至" + sdf.format(c.getTime());

        View vipView = LayoutInflater.from(getActivity()).inflate(
                R.layout.vip_dialog, null);

        TextView titleTv = (TextView) vipView.findViewById(R.id.title_tv);
        TextView stateTv = (TextView) vipView.findViewById(R.id.state_tv);
        TextView priceTv = (TextView) vipView.findViewById(R.id.price_tv);
        TextView validityTv = (TextView) vipView.findViewById(R.id.validity_tv);

        titleTv.setText(title);
        stateTv.setText(state);
        priceTv.setText(price + "元");
        validityTv.setText(validity);

        vipView.findViewById(R.id.confirm_btn).setOnClickListener(this);
        vipView.findViewById(R.id.cancel_btn).setOnClickListener(this);

        Utils.switchTabBg(vipView, new int[] { R.id.confirm_btn,
                R.id.cancel_btn }, R.id.confirm_btn, R.color.tab_selected,
                R.color.gray);
        mAlertDialog = new AlertDialog.Builder(this).setView(vipView).show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id)
    {
        // The position indexes mData directly because the adapter shows that same list.
        VipItem vipItem = mData.get(position);
        mCurrClickId = vipItem.getId();

        showVipDialog(vipItem.getTname(), vipItem.getRemark(),
                vipItem.getPrice());
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.confirm_btn:
                // Sends the purchase request for mCurrClickId; the reply is routed to
                // jumpToPayFragmentActivity.
                processData(10033,
                        ReserveInfo.class, TransWay.POST);
                break;
            case R.id.cancel_btn:
                closemDialog();
                break;
            default:
                break;
        }
    }

    private void closemDialog()
    {
        // Only a dialog that exists and is showing gets dismissed, so a repeated cancel does
        // nothing.
        if (mAlertDialog != null && mAlertDialog.isShowing())
        {
            mAlertDialog.dismiss();
        }
    }

    private void jumpToPayFragmentActivity(String reserve)
    {
        Intent intent = new Intent();
        intent.setClass(this, PayFragment.class);
        float totalPrice;
        try
        {
            // A price that doesn't parse as a float ends the method and no payment screen opens;
            // "12.5" becomes 12.5f.
            totalPrice = Float.parseFloat(mPayPrice);
        }
        catch (Exception e)
        {
            return;
        }
        intent.putExtra("total_price", totalPrice);
        intent.putExtra("payment_type", Utils.VIP_TICKET_TYPE);
        intent.putExtra("reserve", reserve);

        startActivity(intent);
    }
}

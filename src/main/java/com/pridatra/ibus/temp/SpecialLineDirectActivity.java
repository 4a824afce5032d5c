/*
 * Lists bus types for the stored city and sells temporary tickets through a dialog. onCreate
 * requests the type list, and parseResponseData hands it to MyAdapter; tapping a row highlights it
 * and opens the route screen with that row's id, type, start and end. The temporary-ticket flow is
 * a chain of calls: a price request whose reply opens the dialog, then a grid choice and a count,
 * then a purchase POST whose reply, a reservation string, opens the pay screen. The fields
 * mTickets, mCurrGridSelectPosition and mTicketNum carry the dialog choice into both the purchase
 * parameters and the price total.
 */
package com.pridatra.ibus.temp;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.entity.BCarTypeInfo;
import com.pridatra.ibus.entity.BCarTypeItem;
import com.pridatra.ibus.entity.MyVoucherItem;
import com.pridatra.ibus.entity.ReserveInfo;
import com.pridatra.ibus.entity.TempTicketInfo;
import com.pridatra.ibus.entity.TempTicketItem;
import com.pridatra.ibus.interfaces.ISignRequestData;
import com.pridatra.ibus.line.DriveSchoolGoAndBack_A_Activity;
import com.pridatra.ibus.messages.MessageParameter;
import com.pridatra.ibus.network.TransWay;
import com.pridatra.ibus.shop.PayFragment;
import com.pridatra.ibus.tools.NetWorkProcess;
import com.pridatra.ibus.tools.URLFactory;
import com.pridatra.ibus.tools.Utils;
import com.pridatra.ibus.vip.VIPMonthlyActivity;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class SpecialLineDirectActivity extends BaseActivity implements NetWorkProcess.ProcessNetWorkData, AdapterView.OnItemClickListener, View.OnClickListener {

    private MyAdapter mAdapter;
    private List<BCarTypeItem> mData;
    private List<TempTicketItem> mTickets;

    /**
     * Ticket count, kept between 1 and MAX_CAN_SELECT_TICKET by MyProcessClick; it is not reset
     * when a new dialog opens, so a reopened dialog starts from the last count.
     */
    private int mTicketNum = 1;
    private static final int MAX_CAN_SELECT_TICKET = 99;
    /**
     * Index into mTickets; it starts at 0 so the first price is preselected, and it is also kept
     * between dialogs.
     */
    private int mCurrGridSelectPosition = 0;
    /**
     * -1 means no list row is highlighted until one is tapped.
     */
    private int mCurrListSelectPosition = -1;
    private MyGridAdapter mMyGridAdapter;
    private AlertDialog mAlertDialog;
    private View mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.special_line_direct);
        setMyTitle(R.string.special_line_direct);
        ListView listView = (ListView) findViewById(R.id.list);
        int pad = (int) getResources().getDimension(R.dimen.top_margin);
        listView.setPadding(pad,pad,pad,pad);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(pad);
        mAdapter = new MyAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        NetWorkProcess netWorkProcess = new NetWorkProcess();
        MessageParameter msgParameter = new MessageParameter();
        msgParameter.msgType = URLFactory.GET_B_INFO_TYPE;
        msgParameter.cls = BCarTypeInfo.class;
        msgParameter.processNetWorkData = this;
        msgParameter.transWay = TransWay.GET;
        netWorkProcess.processThread(getActivity(), msgParameter);
    }

    @Override
    public void parseResponseData(MessageParameter mp) throws JSONException {
        // Proceeds when a parsed object exists or the reply was not meant to be JSON; each message
        // type then takes its own step.
        if (mp.messageInfo != null || !mp.isJsonType) {
            switch (mp.msgType) {
                case URLFactory.GET_B_INFO_TYPE:
                    mData = ((BCarTypeInfo) mp.messageInfo).getCtylist();
                    mAdapter.setData(mData);
                    break;
                case URLFactory.TEMPORARY_TICKET_INFO_TYPE:
                    // The price reply is what opens the dialog, so mTickets is set only after this
                    // response.
                    showTempDialog(((TempTicketInfo)mp.messageInfo).getTicket());
                    break;
                case URLFactory.BUY_TEMPORARY_TICKET_INFO_TYPE:
                    ReserveInfo reserveInfo = (ReserveInfo) mp.messageInfo;
                    // The pay screen is started first, and then the dialog is closed.
                    jumpToPayFragmentActivity(reserveInfo.getReserve());
                    dismissDialog();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public String prepareURL(MessageParameter mp, Map<String, String> params) throws JSONException {
        String url = "";
        SharedPreferences mySharedPreferences = getActivity().getSharedPreferences("ticket_info", MODE_PRIVATE);
        String appkey = mySharedPreferences.getString("appkey", "pridatra");
        String uid = mySharedPreferences.getString("uid", "");
        // cityid falls back to "1" when no city has been chosen; SelectCityActivity writes
        // curr_city_id when a city is tapped.
        String currCityId = mySharedPreferences.getString("curr_city_id", "1");
        params.put("appkey", appkey);
        params.put("uid", uid);
        params.put("cityid", currCityId);
        switch (mp.msgType) {
            case URLFactory.GET_B_INFO_TYPE:
                url = "IfGetBType";
                break;
            case URLFactory.TEMPORARY_TICKET_INFO_TYPE:
                url = "IfGetTemporaryTicketPrice";
                break;
            case URLFactory.BUY_TEMPORARY_TICKET_INFO_TYPE:
                // Reads the dialog's choice, so the purchase must follow a price reply that set
                // mTickets; for example, grid position 2 and count 3 send that ticket's type with
                // num=3.
                params.put("type", mTickets.get(mCurrGridSelectPosition).getType());
                params.put("num", mTicketNum + "");
                url = "IfPostTemporaryTicket";
                break;
            default:
                break;
        }
        return url;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // One listener serves both the main list and the dialog grid, told apart by the
        // AdapterView id.
        switch (parent.getId()) {
            case R.id.list:
                mCurrListSelectPosition = position;
                // Redraws so that only the tapped row gets the white-on-black style before the
                // route screen opens.
                mAdapter.notifyDataSetChanged();
                Intent intent = new Intent();
                intent.putExtra("btypeid",mData.get(position).getId());
                intent.putExtra("bname",mData.get(position).getType());
                intent.putExtra("start",mData.get(position).getStart());
                intent.putExtra("end",mData.get(position).getEnd());
                intent.setClass(this, DriveSchoolGoAndBack_A_Activity.class);
                startActivity(intent);
                break;
            case R.id.select_ticket_price_gv:
                mCurrGridSelectPosition = position;
                // Only the highlight moves here; the price total is computed from this index at
                // payment time.
                mMyGridAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    private void showTempDialog(List<TempTicketItem> tickets) {
        // A new layout, grid adapter and dialog are built on every price reply.
        mLayout = LayoutInflater.from(getActivity()).inflate(R.layout.select_temp_dialog, null);
        GridView gridView = (GridView) mLayout.findViewById(R.id.select_ticket_price_gv);
        // Registers itself as the click listener of the add / reduce buttons
        new MyProcessClick(mLayout.findViewById(R.id.add_bn), mLayout.findViewById(R.id.reduce_bn), (Button) mLayout.findViewById(R.id.credit_bn), MAX_CAN_SELECT_TICKET);
        mTickets = tickets;
        mMyGridAdapter = new MyGridAdapter(tickets);
        gridView.setAdapter(mMyGridAdapter);
        gridView.setOnItemClickListener(this);
        mLayout.findViewById(R.id.confirm_btn).setOnClickListener(this);
        mLayout.findViewById(R.id.cancel_btn).setOnClickListener(this);
        // Confirm starts out highlighted as the active tab.
        Utils.switchTabBg(mLayout, new int[]{R.id.confirm_btn, R.id.cancel_btn}, R.id.confirm_btn, R.color.tab_selected, R.color.gray);
        mAlertDialog = new AlertDialog.Builder(this).setView(mLayout).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_btn:
                // Sends the purchase POST; the dialog stays open until the reservation reply
                // reaches parseResponseData, which dismisses it.
                processTempTicket(URLFactory.BUY_TEMPORARY_TICKET_INFO_TYPE, ReserveInfo.class, TransWay.POST);
                Utils.switchTabBg(mLayout, new int[]{R.id.confirm_btn, R.id.cancel_btn}, R.id.confirm_btn, R.color.tab_selected, R.color.gray);
                break;
            case R.id.cancel_btn:
                Utils.switchTabBg(mLayout, new int[]{R.id.confirm_btn, R.id.cancel_btn}, R.id.confirm_btn, R.color.tab_selected, R.color.gray);
                dismissDialog();
                break;
            case R.id.temporary_ticket_btn:
                // Requests prices by GET; the dialog appears only when the reply reaches
                // parseResponseData.
                processTempTicket(URLFactory.TEMPORARY_TICKET_INFO_TYPE, TempTicketInfo.class, TransWay.GET);
                Utils.switchTabBg(this, new int[]{R.id.temporary_ticket_btn, R.id.vip_monthly_btn}, R.id.temporary_ticket_btn, R.color.tab_selected, R.color.gray);
                break;
            case R.id.vip_monthly_btn:
                // Highlights the VIP tab and then opens the VIP monthly screen.
                Utils.switchTabBg(this, new int[]{R.id.temporary_ticket_btn, R.id.vip_monthly_btn}, R.id.vip_monthly_btn, R.color.tab_selected, R.color.gray);
                Intent intent = new Intent();
                intent.setClass(this, VIPMonthlyActivity.class);
                startActivity(intent);
                break;
        }
    }
    private void dismissDialog(){
        // Null before the first dialog, so dismissal does nothing then, and likewise on a dialog
        // already closed.
        if(mAlertDialog != null && mAlertDialog.isShowing()){
            mAlertDialog.dismiss();
        }
    }
    /**
     * Same request setup as in onCreate, with the message type, response class and HTTP way
     * varying; the reply comes back through parseResponseData.
     */
    private void processTempTicket(int msgType, Class<? extends ISignRequestData> cls, TransWay transWay) {
        NetWorkProcess netWorkProcess = new NetWorkProcess();
        MessageParameter msgParameter = new MessageParameter();
        msgParameter.msgType = msgType;
        msgParameter.cls = cls;
        msgParameter.processNetWorkData = this;
        msgParameter.transWay = transWay;
        netWorkProcess.processThread(getActivity(), msgParameter);
    }

    private void jumpToPayFragmentActivity(String reserve){
        Intent intent = new Intent();
        intent.setClass(this, PayFragment.class);
        // The total is unit price times count; for example, price "12.5" with 3 tickets gives
        // 37.5. The price string must parse as a float.
        float totalPrice = Float.parseFloat(mTickets.get(mCurrGridSelectPosition).getPrice()) * mTicketNum;
        intent.putExtra("total_price", totalPrice);
        intent.putExtra("payment_type", Utils.TEMPORARY_TICKET_TYPE);
        intent.putExtra("reserve", reserve);
        intent.putExtra("type", Utils.TEMPORARY_TICKET_TYPE);
        startActivity(intent);
    }

    private class MyAdapter extends BaseAdapter{

        private List<BCarTypeItem> data;

        /**
         * Swapping the list and notifying redraws the rows; until this is called, getCount returns
         * 0.
         */
        private void setData(List<BCarTypeItem> data){
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public BCarTypeItem getItem(int position) {
            return data == null ? null : data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are inflated once and reused through the holder tag; the style is set on every
            // call because a reused view keeps the previous row's colors.
            if(convertView == null){
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.special_line_direct_item, null);
                holder = new ViewHolder();
                holder.contentTv = (TextView) convertView.findViewById(R.id.content_tv);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            holder.contentTv.setText(getItem(position).getType());
            if(mCurrListSelectPosition == position){
                holder.contentTv.setTextColor(Color.WHITE);
                convertView.setBackgroundResource(R.drawable.black_bg);
            }else{
                holder.contentTv.setTextColor(Color.BLACK);
                convertView.setBackgroundResource(R.drawable.vip_item_bg);
            }
            return convertView;
        }

    }

    /**
     * Grid of ticket prices; it reuses the list row layout and marks the selected price yellow and
     * the others gray.
     */
    private class MyGridAdapter extends BaseAdapter{

        private List<TempTicketItem> data;
        private MyGridAdapter(List<TempTicketItem> data){
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public TempTicketItem getItem(int position) {
            return data == null ? null : data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGridHolder holder = null;
            if(convertView == null){
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.special_line_direct_item, null);
                holder = new ViewGridHolder();
                holder.contentTv = (TextView) convertView.findViewById(R.id.content_tv);
                convertView.setTag(holder);
            }else{
                holder = (ViewGridHolder) convertView.getTag();
            }
            // The cell text is the price string itself.
            holder.contentTv.setText(getItem(position).getPrice());
            if(mCurrGridSelectPosition == position){
                holder.contentTv.setBackgroundResource(R.drawable.select_yellow_round);
            }else{
                holder.contentTv.setBackgroundResource(R.drawable.select_gray_round);
            }
            return convertView;
        }

    }

    private class ViewHolder{
        private TextView contentTv;
    }

    private class ViewGridHolder{
        private TextView contentTv;
    }

    /**
     * Count stepper: reads the current count from the button text, changes it by one within 1 to
     * maxNum, and writes it back to both the button and mTicketNum.
     */
    private class MyProcessClick implements View.OnClickListener{
        private View addView;
        private View reduceView;
        private Button creditBn;
        private int maxNum =0;
        private MyVoucherItem item;

        MyProcessClick(View addView, View reduceView, Button creditBn, int maxNum) {
            this.addView = addView;
            this.reduceView = reduceView;
            this.creditBn = creditBn;
            // The button text holds the stepper's state, so it is seeded from mTicketNum.
            this.creditBn.setText(mTicketNum + "");
            this.maxNum = maxNum;
            addView.setOnClickListener(this);
            reduceView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            String numStr = creditBn.getText().toString();
            // The count is parsed from the displayed text on each click.
            int num = Integer.parseInt(numStr);
            switch (v.getId()) {
                case R.id.reduce_bn:
                    // At 1, reduce leaves 1; at 99 with maxNum 99, add leaves 99.
                    if (num > 1) {
                        num--;
                    }
                    break;
                case R.id.add_bn:
                    if (num < maxNum) {
                        num++;
                    }
                    break;
                default:
                    break;
            }
            creditBn.setText(num + "");
            // Copied to the activity so that prepareURL and the price total use it.
            mTicketNum = num;
        }
    }
}

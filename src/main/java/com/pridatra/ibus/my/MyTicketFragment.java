/*
 * Lists the user's reservations under two tabs and renders a QR code for each reservation. Both
 * tab buttons go through onClick, which reuses the shared msgParameter, sets message type 10001 or
 * 10002 and starts a request. prepareURL sends the same endpoint and filters for either type, so
 * the type mainly decides the ticket label that onItemClick chooses later. parseResponseData hands
 * the reservation list to the adapter, then a background thread builds a bitmap for each item and
 * signals mHandler so the list redraws as codes appear. Tapping a row opens CheckTicketFragment
 * with that reservation's details.
 */
package com.pridatra.ibus.my;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;
import com.pridatra.ibus.entity.MyReservationInfo;
import com.pridatra.ibus.entity.ReservationItem;
import com.pridatra.ibus.messages.MessageParameter;
import com.pridatra.ibus.tools.NetWorkProcess;
import com.pridatra.ibus.tools.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class MyTicketFragment extends BaseActivity implements View.OnClickListener, NetWorkProcess.ProcessNetWorkData,
        AdapterView.OnItemClickListener {
    private Button mMonthlyTicketBtn;
    private Button mOneWayTicketBtn;
    /**
     * The same list object the adapter shows; onItemClick indexes it by list position, which
     * relies on both being set together in parseResponseData.
     */
    private List<ReservationItem> mItems;

    private MyAdapter adapter = new MyAdapter();

    /**
     * Shared across clicks: each onClick overwrites its type, and onItemClick reads the last type
     * set to label the ticket, so the label follows the most recently clicked tab.
     */
    MessageParameter msgParameter = new MessageParameter();

    /**
     * Bound to the main looper because it is created with the activity; any message, whatever its
     * what value, only asks the adapter to redraw with the bitmaps set so far.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_my_ticket);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The extra defaults to false, so only an explicit true switches to the home-page back
            // behavior and calls switchLinearLayou with 2.
            boolean isFromHome = bundle.getBoolean("isFromHome", false);
            if (isFromHome) {
                setBackHomePage();
                switchLinearLayou(2);
            }
        }
        setMyTitle(getResources().getString(R.string.my_tick));
        mMonthlyTicketBtn = (Button) findViewById(R.id.monthly_ticket_btn);
        mOneWayTicketBtn = (Button) findViewById(R.id.one_way_ticket_btn);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setDividerHeight(40);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        mMonthlyTicketBtn.setOnClickListener(this);
        mOneWayTicketBtn.setOnClickListener(this);
        // Simulates a tap on the one-way tab, so the first load uses type 10002 and that tab is
        // drawn as selected.
        mOneWayTicketBtn.performClick();
    }

    @Override
    public void onClick(View v) {
        NetWorkProcess netWorkProcess = new NetWorkProcess();
        // cls and the callback are set again on every click along with the type, and the reply is
        // parsed as MyReservationInfo for both tabs.
        msgParameter.cls = MyReservationInfo.class;
        msgParameter.processNetWorkData = this;

        switch (v.getId()) {
            case R.id.monthly_ticket_btn:
                msgParameter.msgType = 10001;
                break;
            case R.id.one_way_ticket_btn:
                msgParameter.msgType = 10002;
                break;
        }
        // The request runs with the type just set; setTabBg then marks the clicked button as
        // selected before the reply arrives.
        netWorkProcess.processThread(getActivity(), msgParameter);
        setTabBg(v.getId());
    }

    @Override
    public void parseResponseData(MessageParameter mp) throws JSONException {
        if (mp.messageInfo != null) {
            MyReservationInfo info = (MyReservationInfo) mp.messageInfo;
            mItems = info.getReserve();
            // The adapter gets the list at once, so rows appear with empty images before any QR
            // bitmap exists.
            adapter.setData(mItems);
            // Build a QR code for each reservation in the background, on this reply's own list, so
            // a later reply replacing mItems doesn't change the list under the loop.
            final List<ReservationItem> items = mItems;
            new Thread() {
                @Override
                public void run() {
                    if (items != null) {
                        int size = items.size();
                        for (int i = 0; i < size; i++) {
                            ReservationItem item = items.get(i);
                            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmm");
                            // Each code is the reservation id, a dash and the current time to the
                            // minute, base64-encoded; for rid R7 the input is "R7-" followed by
                            // the yyyyMMdd-HHmm stamp, so codes built in different minutes differ.
                            String code = Utils.base64Encode(item.getRid() + "-" + df.format(new Date()));
                            item.setBitmap(Utils.createImage(code, 200, 200));
                            // One message is sent per item, so the list redraws once for each
                            // bitmap made rather than once at the end.
                            mHandler.sendEmptyMessage(0);
                        }
                    }
                }
            }.start();
        }
    }

    @Override
    public String prepareURL(MessageParameter mp, Map<String, String> params) throws JSONException {
        // The endpoint is fixed and msgType is not read here, so both tabs send the same request.
        String url = "IfGetMyReserve";
        Utils.getLogin(getActivity()).equals("");
        SharedPreferences mySharedPreferences = this.getActivity().getSharedPreferences(
                "ticket_info", Activity.MODE_PRIVATE);
        String uid = mySharedPreferences.getString("uid", "");
        String appkey = mySharedPreferences.getString("appkey", "pridatra");
        params.put("uid", uid);
        params.put("appkey", appkey);
        // The status, page and type filters are constant: always page 1, with the type field
        // listing types 1, 2 and 4, which match the rtype cases the adapter draws.
        params.put("status", "预约");
        params.put("page", "1");
        params.put("type", "1-2-4");
        return url;
    }

    /**
     * Paints the clicked tab as selected with white text and the other as unselected with black
     * text; an id other than the two buttons changes nothing.
     */
    private void setTabBg(int id) {
        switch (id) {
            case R.id.monthly_ticket_btn:
                mMonthlyTicketBtn.setBackgroundResource(R.drawable.left_tab_selected);
                mMonthlyTicketBtn.setTextColor(Color.WHITE);
                mOneWayTicketBtn.setBackgroundResource(R.drawable.right_tab_unselected);
                mOneWayTicketBtn.setTextColor(Color.BLACK);
                break;
            case R.id.one_way_ticket_btn:
                mMonthlyTicketBtn.setBackgroundResource(R.drawable.left_tab_unselected);
                mMonthlyTicketBtn.setTextColor(Color.BLACK);
                mOneWayTicketBtn.setBackgroundResource(R.drawable.right_tab_selected);
                mOneWayTicketBtn.setTextColor(Color.WHITE);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        ReservationItem item = mItems.get(position);
        bundle.putString("rid", item.getRid());
        bundle.putString("label_name", item.getLname());
        bundle.putString("r_type", item.getRtype());
        bundle.putString("date_time", item.getDate() + "-" + item.getTime());
        // The default label comes from the last request type: 10001 gives the monthly label and
        // 10002 the one-way label, and any other type puts no type_name.
        if (msgParameter.msgType == 10001) {
            bundle.putString("type_name", "月票");
        } else if (msgParameter.msgType == 10002) {
            bundle.putString("type_name", "单程票");
        }
        // rtype must be a numeric string, since Integer.parseInt turns it into the type code for
        // getTypeStartStop.
        bundle.putString("start_stop", Utils.getTypeStartStop(Integer.parseInt(item.getRtype()), item));
        // The type 4 branch runs after the tab-based label, so its own type_name replaces that
        // label and the extras gain the sorder and sname values.
        if(item.getRtype().equals("4")){
            bundle.putString("temp_num", item.getSorder());
            bundle.putString("type_name", "临时票");
            bundle.putString("price_unit", item.getSname());
        }

        Intent intent = new Intent(getApplicationContext(), CheckTicketFragment.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    class MyAdapter extends BaseAdapter {

        List<ReservationItem> reserve;

        void setData(List<ReservationItem> reserve) {
            this.reserve = reserve;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return reserve == null ? 0 : reserve.size();
        }

        @Override
        public ReservationItem getItem(int position) {
            return reserve == null ? null : reserve.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.my_ticket_item, null);
                holder = new ViewHolder();
                holder.shortCarTv = (TextView) convertView.findViewById(R.id.short_car_tv);
                holder.timeTv = (TextView) convertView.findViewById(R.id.time_tv);
                holder.qrIv = (ImageView) convertView.findViewById(R.id.qr_iv);
                holder.catTypeTv = (TextView) convertView.findViewById(R.id.cat_type_tv);
                holder.shortCarLl = (View) convertView.findViewById(R.id.short_car_ll);
                holder.numLl =  convertView.findViewById(R.id.num_ll);
                holder.numTv = (TextView) convertView.findViewById(R.id.num_tv);
                holder.priceUnitLl = convertView.findViewById(R.id.price_unit_ll);
                holder.priceUnitTv = (TextView) convertView.findViewById(R.id.price_unit_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ReservationItem item = getItem(position);
            if (item != null) {
                holder.timeTv.setText(item.getDate() + "  " + item.getTime());
                // rtype is parsed for each row; types 1 and 2 share one layout, while 4 shows the
                // extra number and price-unit rows.
                int rtype = Integer.parseInt(item.getRtype());
                switch (rtype) {
                    case 1:
                    case 2:
                        holder.shortCarTv.setText(Utils.getTypeStartStop(rtype, item));
                        holder.catTypeTv.setText(Utils.getTypeStr(rtype) + ":");
                        // Hiding these rows matters because views are recycled: a view last used
                        // for a type 4 row would still show them.
                        holder.numLl.setVisibility(View.GONE);
                        
                        holder.priceUnitLl.setVisibility(View.GONE);
                        break;
                    case 4:
                    		holder.priceUnitLl.setVisibility(View.VISIBLE);
                    		holder.numTv.setText(item.getSorder());
                    		holder.numLl.setVisibility(View.VISIBLE);
                    		holder.shortCarTv.setText(Utils.getTypeStartStop(rtype, item));
                    		holder.catTypeTv.setText(Utils.getTypeStr(rtype) + ":");
                              holder.priceUnitTv.setText(item.getSname());
                        break;
                }
                // Until the background thread sets a bitmap, the image view shows none, not a
                // recycled row's code.
                if (item.getBitmap() != null) {
                    holder.qrIv.setImageBitmap(item.getBitmap());
                } else {
                    holder.qrIv.setImageDrawable(null);
                }
            }
            return convertView;
        }
    }

    class ViewHolder {
        TextView shortCarTv;
        TextView timeTv;
        ImageView qrIv;
        TextView catTypeTv;
        View shortCarLl;
        View numLl;
        TextView numTv;
        View priceUnitLl;
        TextView priceUnitTv;

    }

}

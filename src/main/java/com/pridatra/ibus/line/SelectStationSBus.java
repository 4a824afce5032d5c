/*
 * Lists the stations of one small-bus line and lets the user pick one. onCreate shows the line
 * name from the order returned by getSbusOrder and starts NetTask, which requests the station list
 * for that line's id. On the reply, the first and last stations fill the start and destination
 * labels and all stations fill the list. Tapping a station stores its number and name in the order
 * and opens LineSBusTimeFragment with the launching extras plus the updated order and destination.
 */
package com.pridatra.ibus.line;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pridatra.ibus.R;
import com.pridatra.ibus.SBusBaseFragment;
import com.pridatra.ibus.entity.OrderBean;
import com.pridatra.ibus.network.NetWork;
import com.pridatra.ibus.network.TransWay;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class SelectStationSBus extends SBusBaseFragment {
    /**
     * JSON key holding the station array.
     */
    private static final String FIELD = "stationlist";

    private TextView lineIdTv;

    private TextView beginStationTv;

    private TextView targetStationTv;

    private TextView firstTimeTv;

    private TextView numberTv;

    private ListView stationListView;

    Map<String, List<Map<String, String>>> maps = null;

    /**
     * Launching extras, reused on a station tap so the next screen gets the original extras plus
     * "sbus" and "targetStation".
     */
    Bundle bundle = null;
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        bundle = getIntent().getExtras();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_selcect_station_sbus);
        setMyTitle(getResources().getString(R.string.short_lines));
        setSettingBtnINVISIBLE();
        initView();
        OrderBean ssbusOrderBean = getSbusOrder();
        String lineName = ssbusOrderBean.getLineName();
        lineIdTv.setText(lineName);

        //获得小巴站点列表JSON
        NetTask netTask = new NetTask(getActivity());
        // Request URL comes from a string resource; doInBackground reads it as params[0].
        netTask.execute(getResources().getString(R.string.IfGetSBusStationList));

    }

    private void initView() {
        lineIdTv = (TextView) findViewById(R.id.line_id_tv);
        beginStationTv = (TextView) findViewById(R.id.beginStation);
        targetStationTv = (TextView) findViewById(R.id.targetStation);
        firstTimeTv = (TextView) findViewById(R.id.first_time_tv);
        numberTv = (TextView) findViewById(R.id.station_number);
        stationListView = (ListView) findViewById(R.id.select_station_listview);

    }

    //获得小巴站点列表
    class NetTask extends BaseAnsyTask {
        public NetTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            super.doInBackground(params);
            //获得appkey
            SharedPreferences sp = context.getSharedPreferences("ticket_info", Context.MODE_PRIVATE);
            String appkey = sp.getString("appkey", "");
            NetWork nw = new NetWork();
            Map<String, String> map = new HashMap<String, String>();
            map.put("appkey", appkey);
            // The line id from the order is sent as "id" next to the appkey.
            OrderBean sorderBean = getSbusOrder();
            String id = sorderBean.getLid();
            map.put("id", id);

            String result = nw.getDataFromNetwork(TransWay.GET, params[0], map, null);
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            //解析JSON
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                Map<String, List<Map<String, Object>>> map = (Map<String, List<Map<String, Object>>>) objectMapper.readValue(result,
                        Map.class);
                // Each entry is expected to hold "name" and "order". The first entry is the start
                // station and the last is the destination, so a single-station list shows the same
                // name for both. With no station at all, the list stays empty.
                List<Map<String, Object>> stationMaps = map.get(FIELD);
                if (stationMaps == null || stationMaps.isEmpty()) {
                    return;
                }
                //起始站
                String beginStation = (String) stationMaps.get(0).get("name");
                beginStationTv.setText(beginStation);

                //目的站
                String targetStation = stationMaps.get(stationMaps.size() - 1).get("name").toString();
                targetStationTv.setText(targetStation);

                // "name" goes to station_name and "order" to station_number, so the number shown
                // per row is the station's "order" value.
                SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), stationMaps, R.layout.select_station, new String[] {
                        "name", "order"}, new int[] { R.id.station_name, R.id.station_number });
                stationListView.setAdapter(simpleAdapter);
                stationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        TextView stationNumberTv = (TextView) view.findViewById(R.id.station_number);
                        // The station id stored is the displayed text, so it is the "order" value
                        // as a string.
                        String stationId = stationNumberTv.getText().toString();

                        TextView stationNameTv = (TextView) view.findViewById(R.id.station_name);

                        OrderBean sbusOrderBean = getSbusOrder();
                        sbusOrderBean.setSid(stationId);
                        sbusOrderBean.setSiName(stationNameTv.getText().toString());

                        Intent intent = new Intent(getApplicationContext(), LineSBusTimeFragment.class);
                        // Overwrites any "sbus" entry already in the launching extras with the
                        // updated order.
                        bundle.putSerializable("sbus", sbusOrderBean);
                        // The destination is taken from the label filled above, so it is the last
                        // station's name.
                        bundle.putString("targetStation", targetStationTv.getText().toString());
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            } catch (JsonParseException e) {
                // On parse errors the labels and the list stay empty and tapping does nothing.
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }

    }

}

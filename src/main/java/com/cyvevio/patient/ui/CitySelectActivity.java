/*
 * Reads cities from the bundled "CityJson.json" file, attaches each one's pinyin, and marks the
 * city whose name equals the "city" extra. The list is sorted in place by the first pinyin
 * character and then handed to ListAdapter, whose constructor records where each initial-letter
 * group starts in alphaIndexer and sections. Touching the letter bar looks up that table, scrolls
 * the list and shows a floating overlay letter. OverlayThread, posted through handler, hides the
 * overlay 1.5 s later. The overlay is added to the WindowManager in initOverlay and removed again
 * in onDestroy.
 */
package com.cyvevio.patient.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.madeapps.android.library.movingdoctor.entity.City;
import cn.madeapps.android.library.movingdoctor.utils.Tools;
import cn.madeapps.android.library.movingdoctor.widget.MyLetterListView;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;
import com.google.gson.reflect.TypeToken;
import com.pinyin4android.PinyinUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * City picker. Rows are grouped under pinyin initials, and a letter bar jumps to each group.
 * Tapping a row returns its name under "city" with RESULT_OK.
 */
public class CitySelectActivity extends BaseActivity implements View.OnClickListener {

    private ListAdapter.TopViewHolder topViewHolder;
    private HashMap<String, Integer> alphaIndexer;//存放存在的汉语拼音首字母和与之对应的列表位置
    /**
     * Indexed by list position, not by letter. Only positions where a new initial begins hold a
     * value and the rest stay null, so it is read only at positions taken from alphaIndexer.
     */
    private String[] sections;//存放存在的汉语拼音首字母

    private Handler handler = null;

    private OverlayThread overlayThread;//隐藏首字母对话框

    private BaseAdapter adapter;
    MyLetterListView mlv_city;
    ListView lv_city;
    TextView tv_back;
    private TextView overlay;//对话框首字母TextView
    private String city = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city_select);
        tv_back = (TextView) findViewById(R.id.tv_back);
        lv_city = (ListView) findViewById(R.id.lv_city);
        mlv_city = (MyLetterListView) findViewById(R.id.mlv_city);
        // The launching intent must carry extras. The "city" value is matched against each city
        // name below to pick the row drawn in red.
        city = getIntent().getExtras().getString("city");
        tv_back.setOnClickListener(this);

        mlv_city.setOnTouchingLetterChangedListener(new LetterListViewListener());

        handler = new Handler();
        alphaIndexer = new HashMap<String, Integer>();
        overlayThread = new OverlayThread();

        lv_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // i indexes allCity_lists directly. This works because the adapter is built on
                // that same list after it is sorted in place, so row positions and list indices
                // line up.
                bundle.putString("city", allCity_lists.get(i).getCityName());
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // adapter is still null at this point. The list gets its real adapter from setAdapter once
        // the data is loaded and sorted.
        lv_city.setAdapter(adapter);

        initOverlay();

        String cityJson = Tools.getFileContext("CityJson.json", this);
        allCity_lists = Tools.getGson().fromJson(cityJson, new TypeToken<List<City>>() {
        }.getType());
        for (City city : allCity_lists) {
            Tools.print(city.getCityName());
            city.setPinyi(PinyinUtil.toPinyin(this, city.getCityName()));
            // this.city is the field holding the extra. The loop variable shadows the name, so the
            // prefix is needed.
            if (city.getCityName().equals(this.city))
                city.setChoose(true);
        }

        // Compares only the first character of the trimmed pinyin, so each pinyin must be
        // non-empty. For "beijing" against "shanghai": 'b' (98) minus 's' (115) is -17, so beijing
        // comes first. Collections.sort is stable, so cities with the same first letter keep their
        // file order.
        Collections.sort(allCity_lists, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                char a = ((City) lhs).getPinyi().trim().substring(0, 1).charAt(0);
                char b = ((City) rhs).getPinyi().trim().substring(0, 1).charAt(0);
                return a - b;
            }
        });
        setAdapter(allCity_lists);
    }

    private ArrayList<City> allCity_lists;

    /**
     * The overlay is a separate application window that cannot be touched or focused, so it floats
     * over the list without taking touches from the letter bar. It starts invisible and is shown
     * only while a letter is being picked.
     */
    private void initOverlay() {
        overlay = (TextView) LayoutInflater.from(this).inflate(
                R.layout.city_overlay, null);
        overlay.setVisibility(View.INVISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(overlay, lp);
    }

    /**
     * Removes the overlay window added in initOverlay. Without this, the window would stay
     * attached after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
        super.onDestroy();
    }

    /**
     * Constructing ListAdapter also rebuilds the outer alphaIndexer and sections as a side effect,
     * so the letter bar always matches the list given here.
     */
    private void setAdapter(List<City> list) {
        adapter = new ListAdapter(this, list);
        lv_city.setAdapter(adapter);
    }

    /**
     * 获取汉语拼音首字母
     */
    private String getAlpha(String str) {
        // Maps a pinyin string to its group key. Null or blank gives "#", exactly "-" gives "&", a
        // leading ASCII letter gives that letter in upper case, and anything else gives "#". For
        // example, "  shanghai" gives "S".
        String sortKey;
        if (str == null) {
            sortKey = "#";
        } else if (str.equals("-")) {
            sortKey = "&";
        } else {
            if (str.trim().length() == 0) {
                sortKey = "#";
            } else {
                char c = str.trim().substring(0, 1).charAt(0);
                Pattern pattern = Pattern.compile("^[A-Za-z]+$");
                if (pattern.matcher(c + "").matches()) {
                    sortKey = (c + "").toUpperCase();
                } else {
                    sortKey = "#";
                }
            }
        }
        return sortKey;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                finish();
                break;
        }
    }

    /**
     * Despite the name, this is a Runnable posted to handler, so it runs on the main thread and
     * can touch the overlay view.
     */
    private class OverlayThread implements Runnable {
        @Override
        public void run() {
            overlay.setVisibility(View.GONE);
        }
    }

    public class ListAdapter extends BaseAdapter {
        final int VIEW_TYPE = 3;

        private class ViewHolder {
            TextView alpha;
            TextView name;
        }

        private class ShViewHolder {
            EditText editText;
        }

        private class TopViewHolder {
            TextView alpha;
            TextView name;
        }

        // 填充数据的list
        private List<City> list;
        private LayoutInflater inflater;
        ViewHolder holder;

        /**
         * Walks the list once, comparing each row's key with the previous row's key, and records
         * each position where the key changes. For keys [#, #, A, B, B] this gives alphaIndexer
         * {#:0, A:2, B:3} and sections [#, null, A, B, null]. The list must already be sorted so
         * that each key forms one run; otherwise a later run overwrites the earlier position in
         * alphaIndexer.
         */
        public ListAdapter(Context context, List<City> list) {
            inflater = LayoutInflater.from(context);
            this.list = list;
            alphaIndexer = new HashMap<String, Integer>();
            sections = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                // 当前汉语拼音首字母
                String currentStr = getAlpha(list.get(i).getPinyi());
                // 上一个汉语拼音首字母，如果不存在为" "
                String previewStr = (i - 1) >= 0 ? getAlpha(list.get(i - 1).getPinyi())
                        : " ";
                if (!previewStr.equals(currentStr)) {
                    String name = getAlpha(list.get(i).getPinyi());
                    alphaIndexer.put(name, i);
                    sections[i] = name;
                }
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE;
        }

        /**
         * Recycled rows reuse the ViewHolder stored in the view's tag instead of calling
         * findViewById again.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.city_list_item, null);
                holder = new ViewHolder();
                holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(list.get(position).getCityName());
            // Both branches set a colour because a recycled row keeps the colour it was last
            // given.
            if (list.get(position).isChoose()) {
                holder.name.setTextColor(Color.RED);
            } else {
                holder.name.setTextColor(Color.BLACK);
            }
            // Uses the same previous-row test as the constructor, so the letter header appears
            // only on the first row of each group.
            String currentStr = getAlpha(list.get(position).getPinyi());
            String previewStr = (position - 1) >= 0 ? getAlpha(list.get(position - 1).getPinyi()) : " ";
            if (!previewStr.equals(currentStr)) {
                holder.alpha.setVisibility(View.VISIBLE);
                // The "#" group's header is shown with the text "热门城市" instead of the symbol.
                if (currentStr.equals("#")) {
                    currentStr = "热门城市";
                }
                holder.alpha.setText(currentStr);
            } else {
                // Hides the header on rows inside a group, including recycled rows that showed one
                // before.
                holder.alpha.setVisibility(View.GONE);
            }
            return convertView;
        }
    }


    private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {
        @Override
        public void onTouchingLetterChanged(final String s) {
            // Letters with no group in the list are ignored, so touching them neither scrolls nor
            // shows the overlay.
            if (alphaIndexer.get(s) != null) {
                int position = alphaIndexer.get(s);
                lv_city.setSelection(position);
                overlay.setText(sections[position]);
                overlay.setVisibility(View.VISIBLE);
                // Cancelling the pending hide before posting a new one restarts the 1500 ms timer
                // on each letter change, so an earlier timer cannot hide the overlay too soon.
                handler.removeCallbacks(overlayThread);
                handler.postDelayed(overlayThread, 1500);
            }
        }
    }
}

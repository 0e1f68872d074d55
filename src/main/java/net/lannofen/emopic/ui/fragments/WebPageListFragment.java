/*
 * Shows a grid of fixed image-search sites and a URL box; tapping a tile or submitting the box
 * hides the keyboard and hands the URL to openWeb. The grid is built once per instance from four
 * WebPage entries; pageURLList and pageList share the same index order, so a grid position maps
 * straight to its URL. The box and button listeners are set again on every start.
 */
package net.lannofen.emopic.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.lannofen.emopic.R;
import net.lannofen.emopic.WebviewActivity;
import net.lannofen.emopic.model.WebPage;

public class WebPageListFragment extends Fragment implements AdapterView.OnItemClickListener{

    private GridView mGridView;
    /**
     * Adapter rows keyed icon and name, in the same order as pageURLList.
     */
    ArrayList<HashMap<String, Object>> pageList = new ArrayList<HashMap<String, Object>>();
    /**
     * Source entries; index i here is grid position i.
     */
    ArrayList<WebPage> pageURLList = new ArrayList<WebPage>();

    public WebPageListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webpagelist, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        initUI();
        super.onStart();
    }

    private void initUI(){
        // The grid is built only when mGridView is still null; later starts skip this and only
        // rebind the listeners.
        if(mGridView == null) initGridView();

        final EditText et = (EditText)getView().findViewById(R.id.web_url_box);

        getView().findViewById(R.id.web_go).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard, if it is shown.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Reads the box's text at click time, not when the listener is set.
                openWeb( ((EditText) (getView().findViewById(R.id.web_url_box))).getText().toString() );
            }
        });

        et.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                openWeb(et.getText().toString());
            // Returning false leaves the editor action unconsumed, so the default handling for
            // that action still runs.
            return false;
            }
        });
    }

    private void initGridView(){
        // Icon strings use the "isid*" prefix followed by a drawable resource id, which the binder
        // below decodes.
        WebPage wp = new WebPage();
        wp.setName("百度");
        wp.setIcon("isid*2130837560");
        wp.setUrl("http://image.baidu.com/i?tn=wiseindex&wiseps=1");

        WebPage wp1 = new WebPage();
        wp1.setName("必应");
        wp1.setIcon("isid*2130837562");
        wp1.setUrl("http://www.bing.com/images/search?pq=funny&sc=8-12&sp=-1&sk=&q=funny&qft=+filterui:photo-animatedgif");

        WebPage wp2 = new WebPage();
        wp2.setName("谷歌");
        wp2.setIcon("isid*2130837591");
        wp2.setUrl("http://www.google.com/search?q=animated+gifs&biw=1280&bih=734&source=lnms&tbm=isch");

        WebPage wp3 = new WebPage();
        wp3.setName("Giphy");
        wp3.setIcon("isid*2130837589");
        wp3.setUrl("http://giphy.com");

        pageURLList.add(wp);
        pageURLList.add(wp1);
        pageURLList.add(wp2);
        pageURLList.add(wp3);

        // Copies each entry's icon string and name into a row map for the adapter.
        for (int i=0; i<pageURLList.size(); i++){
            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put("icon", pageURLList.get(i).getIcon());
            hashMap.put("name", pageURLList.get(i).getName());
            pageList.add(hashMap);
        }

        mGridView = (GridView) getView().findViewById(R.id.grid_view_pagelist);
        mGridView.setOnItemClickListener(this);

        SimpleAdapter adapter = new SimpleAdapter(getActivity(), pageList, R.layout.item_grid_pagelist,
                new String[] { "icon", "name" },
                new int[] { R.id.grid_webpage_icon, R.id.grid_webpage_name } );
        
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Bitmaps are set directly. Strings starting with "isid*" have the prefix stripped
                // and the rest parsed as a resource id, e.g. "isid*123" gives
                // setImageResource(123); other strings are decoded as file paths. Returning false
                // for the name TextView leaves it to SimpleAdapter's default text binding.
                if( (view instanceof ImageView) & (data instanceof Bitmap) ) {
                    ImageView iv = (ImageView) view;
                    Bitmap bm = (Bitmap) data;
                    iv.setImageBitmap(bm);
                    return true;
                } else if( (view instanceof ImageView) & (data instanceof String) ){
                    String uri = (String) data;
                    // "isid*" prefix marks a drawable resource id
                    if( uri!=null && uri.startsWith("isid*") ) {
                        ImageView iv = (ImageView) view;
                        iv.setImageResource(Integer.parseInt(uri.replace("isid*", "")));
                    }
                    else {
                        ImageView iv = (ImageView) view;
                        iv.setImageBitmap(BitmapFactory.decodeFile((String) data));
                    }
                    return true;
                }
                return false;
            }
        });

        mGridView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid position indexes pageURLList directly, which relies on both lists keeping the
        // same order.
        openWeb(pageURLList.get(position).getUrl());
    }

    private void openWeb(String url){
        Intent intent = new Intent(getActivity(), WebviewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }
}

/*
 * Loads the province, city and street tree from the bundled city.json and flattens it into three
 * parallel lists for a three-level picker. A single shared instance holds the lists. init starts
 * parsing on the AppOperator executor and returns at once. Until that parse finishes, the three
 * getters return empty lists, so callers must not assume the data is ready right after init.
 */
package com.callelor.torrelia.common;

import android.util.Log;

import com.callelor.torrelia.EwApplication;
import com.callelor.torrelia.entity.CityJson;
import com.alvolio.android.open.tool.JsonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class AddressHelper {
    //单例
    private static AddressHelper mInstance;

    public static AddressHelper getInstance() {
        if(mInstance == null) {
            mInstance = new AddressHelper();
        }
        return mInstance;
    }
    //所有省
    private ArrayList<CityJson.JsonData.Provinces> options1Items = new ArrayList<>();
    //所有市
    private ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
    //所有区
    private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<>();

    /**
     * The parse runs on a background executor because it reads and walks the whole JSON asset.
     */
    public void init(){
        AddressHelper self = this;
        AppOperator.getExecutor().execute(()->{
            self.initJsonData();
        });
    }

    /**
     * 解析数据
     */
    private void initJsonData() {//解析数据
        // The whole JSON text is read first. If the read fails it may be empty or partial, in
        // which case fromJson may give null and the method returns without changing any list.
        String JsonData = getJson();
        Log.d("test", JsonData);
        // 转成实体
        CityJson cityJsonBean = JsonUtils.fromJson(JsonData, CityJson.class);

        if (cityJsonBean == null || cityJsonBean.data == null) {
            return;
        }
        //  添加省份数据
        options1Items = cityJsonBean.data.provinces;
        // The three lists stay index-aligned: options1Items[i], options2Items[i][c] and
        // options3Items[i][c][d]. For example, a province with cities A (streets x, y) and B
        // (streets null) adds [A, B] to options2Items and [[x, y], [""]] to options3Items.
        for (int i = 0; i < cityJsonBean.data.provinces.size(); i++) {
            //  该省的城市列表（第二级）
            ArrayList<String> CityList = new ArrayList<>();
            //  该省的所有地区列表（第三极）
            ArrayList<ArrayList<String>> Province_AreaList = new ArrayList<>();
            for (int c = 0; c < cityJsonBean.data.provinces.get(i).citys.size(); c++) {
                //  添加城市
                CityList.add(cityJsonBean.data.provinces.get(i).citys.get(c).name);
                //  该城市的所有地区列表
                ArrayList<String> City_AreaList = new ArrayList<>();
                //  如果无地区数据，建议添加空字符串，防止数据为null 导致三个选项长度不匹配造成崩溃
                if (cityJsonBean.data.provinces.get(i).citys.get(c).streets == null) {
                    City_AreaList.add("");
                } else {
                    for (int d = 0; d < cityJsonBean.data.provinces.get(i).citys.get(c).streets.size(); d++) {
                        String AreaName = cityJsonBean.data.provinces.get(i).citys.get(c).streets.get(d).name;
                        City_AreaList.add(AreaName);
                    }
                }
                Province_AreaList.add(City_AreaList);
            }
            // 添加城市数据
            options2Items.add(CityList);
            // 添加地区数据
            options3Items.add(Province_AreaList);
        }
    }

    private String getJson() {
        StringBuilder buf=new StringBuilder();
        try {
            // The asset is read through the class loader as a resource under the assets path, not
            // through an AssetManager, so no Context is needed here.
            InputStream json=EwApplication.getInstance().getClass().getClassLoader().getResourceAsStream("assets/city.json");
            InputStreamReader isr=new InputStreamReader(json);
            BufferedReader br=new BufferedReader(isr);


            String line;
            // readLine drops line breaks, so the lines are joined with nothing between them. This
            // is harmless for JSON, since line breaks outside strings carry no meaning.
            while ((line=br.readLine())!=null) {
                buf.append(line);
            }
            br.close();
            isr.close();
            json.close();
        }catch (IOException e) {
            e.printStackTrace();
        }
        return buf.toString();
    }

    public ArrayList<CityJson.JsonData.Provinces> getOptions1Items() {
        return options1Items;
    }

    public ArrayList<ArrayList<String>> getOptions2Items() {
        return options2Items;
    }

    public ArrayList<ArrayList<ArrayList<String>>> getOptions3Items() {
        return options3Items;
    }
}

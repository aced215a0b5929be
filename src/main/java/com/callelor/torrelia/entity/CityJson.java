/*
 * Models a nested region tree that Gson decodes. The envelope holds code, msg and data; data holds
 * provinces, each province holds cities, and each city holds streets. The capitalized JSON keys
 * Id, Name, Provinces, Citys and Streets map onto lower-case fields. The province, city and street
 * levels each implement IPickerViewData and return their name as picker text, so their lists can
 * be handed to a picker that labels each row by that name.
 */
package com.callelor.torrelia.entity;

import com.contrarywind.interfaces.IPickerViewData;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CityJson {

    /**
     * code : 0
     * msg :
     * data : {"Id":0,"Name":"全国","Provinces":[{"Id":36,"Name":"台湾","Citys":[]},{"Id":25,"Name":"香港特别行政区","Citys":[]},{"Id":16,"Name":"澳门特别行政区","Citys":[]}]}
     */

    public int code;
    public String msg;
    public JsonData data;

    /**
     * This is the root region, and it carries its own id and name above the province list; in the
     * sample it has Id 0.
     */
    public static class JsonData {
        /**
         * Id : 0
         * Name : 全国
         * Provinces : [{"Id":36,"Name":"台湾","Citys":[]},{"Id":25,"Name":"香港特别行政区","Citys":[]},{"Id":16,"Name":"澳门特别行政区","Citys":[]}]
         */

        @SerializedName("Id")
        public int id;

        @SerializedName("Name")
        public String name;

        /**
         * Gson leaves this null when the data object has no Provinces key, so check it before
         * iterating.
         */
        @SerializedName("Provinces")
        public ArrayList<Provinces> provinces;

        public static class Provinces implements IPickerViewData {

            /**
             * Id : 36
             * Name : 台湾
             * Citys : [{"Id":971,"Name":"台北","Streets":[{"Id":1,"Name":"大同"}]}]
             */
            @SerializedName("Id")
            public int id;

            @SerializedName("Name")
            public String name;

            /**
             * A province may arrive with an empty Citys array, as the sample shows, so check the
             * size before indexing into it.
             */
            @SerializedName("Citys")
            public ArrayList<City> citys;

            @Override
            public String getPickerViewText() {
                // Returns name as stored, including null if the JSON had no Name key.
                return name;
            }

            public static class City implements IPickerViewData {
                /**
                 * Id : 971
                 * Name : 台北
                 * Streets : [{"Id":1,"Name":"大同"}]
                 */

                @SerializedName("Id")
                public int id;

                @SerializedName("Name")
                public String name;

                /**
                 * Streets is the deepest level, and street items have no child list.
                 */
                @SerializedName("Streets")
                public ArrayList<Streets> streets;

                @Override
                public String getPickerViewText() {
                    return name;
                }

                public static class Streets implements IPickerViewData {
                    /**
                     * Id : 1
                     * Name : 大同
                     */

                    @SerializedName("Id")
                    public int id;

                    @SerializedName("Name")
                    public String name;

                    @Override
                    public String getPickerViewText() {
                        return name;
                    }
                }
            }
        }
    }
}

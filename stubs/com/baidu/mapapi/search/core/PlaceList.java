// Not part of the Baidu SDK: the places the stand-in GeoCoder and PoiSearch answer from, a few
// well-known places in four cities (coordinates approximate).
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PlaceList {

    private static final Object[][] PLACES = {
            {"天安门", "北京市东城区东长安街", "北京市", 39.9087, 116.3975},
            {"故宫博物院", "北京市东城区景山前街4号", "北京市", 39.9163, 116.3972},
            {"王府井百货大楼", "北京市东城区王府井大街255号", "北京市", 39.9149, 116.4109},
            {"北京南站", "北京市丰台区永外大街车站路12号", "北京市", 39.8652, 116.3786},
            {"颐和园", "北京市海淀区新建宫门路19号", "北京市", 39.9999, 116.2755},
            {"东方明珠广播电视塔", "上海市浦东新区世纪大道1号", "上海市", 31.2397, 121.4998},
            {"外滩", "上海市黄浦区中山东一路", "上海市", 31.2400, 121.4900},
            {"豫园", "上海市黄浦区福佑路168号", "上海市", 31.2272, 121.4921},
            {"上海虹桥站", "上海市闵行区申贵路1500号", "上海市", 31.1942, 121.3206},
            {"广州塔", "广州市海珠区阅江西路222号", "广州市", 23.1065, 113.3245},
            {"沙面", "广州市荔湾区沙面大街", "广州市", 23.1070, 113.2430},
            {"广州南站", "广州市番禺区南站北路", "广州市", 22.9885, 113.2693},
            {"天府广场", "成都市青羊区人民南路一段", "成都市", 30.6574, 104.0659},
            {"宽窄巷子", "成都市青羊区长顺上街", "成都市", 30.6637, 104.0553},
            {"春熙路", "成都市锦江区春熙路", "成都市", 30.6553, 104.0803},
    };

    /** A new PoiInfo for each place, in list order. */
    public static List<PoiInfo> all() {
        List<PoiInfo> list = new ArrayList<>();
        for (Object[] place : PLACES) {
            PoiInfo info = new PoiInfo();
            info.name = (String) place[0];
            info.address = (String) place[1];
            info.city = (String) place[2];
            info.location = new LatLng((Double) place[3], (Double) place[4]);
            list.add(info);
        }
        return list;
    }

    /** Great-circle distance in metres. */
    public static double distance(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude), lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}

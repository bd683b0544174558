/*
 * Models one four-cornered grid cell with corners named lt, tp, bt and rt, each given as x then y,
 * for point lookup and for drawing on an AMap. The constructor works out a line equation a*x + b*y
 * + c = 0 for each edge, which contains tests by sign, and a center used to place the label.
 * setMap draws the outline and the label and returns both as a PolygonObj, so the caller can
 * remove them later with clear.
 */
package cn.brarilin.components.maploc;

import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Text;
import com.amap.api.maps.model.TextOptions;

import java.util.Arrays;
import java.util.List;

public class Grid10Km {
    public String gid;
    double center_x;
    double center_y;
    double bt_a;
    double bt_b;
    double bt_c;
    double lt_a;
    double lt_b;
    double lt_c;
    double tp_a;
    double tp_b;
    double tp_c;
    double rt_a;
    double rt_b;
    double rt_c;
    List<LatLng> points = null;
    public Grid10Km(String gid, double lt_x, double lt_y, double tp_x, double tp_y, double bt_x, double bt_y, double rt_x, double rt_y) {
        this.gid = gid;

        // LatLng takes latitude first, so each corner's y goes before its x.
        points = Arrays.asList(new LatLng(lt_y, lt_x), new LatLng(tp_y, tp_x), new LatLng(bt_y, bt_x), new LatLng(rt_y, rt_x));

        center_x = (lt_x + bt_x) / 2.0d;
        center_y = (lt_y + bt_y) / 2.0d;

        // Each triple is the line through two corners: bt through lt and rt, lt through lt and tp,
        // tp through tp and bt, rt through rt and bt.
        bt_a = lt_y - rt_y;
        bt_b = rt_x - lt_x;
        bt_c = lt_x * rt_y - rt_x * lt_y;

        lt_a = lt_y - tp_y;
        lt_b = tp_x - lt_x;
        lt_c = lt_x * tp_y - lt_y * tp_x;

        tp_a = tp_y - bt_y;
        tp_b = bt_x - tp_x;
        tp_c = tp_x * bt_y - bt_x * tp_y;

        rt_a = rt_y - bt_y;
        rt_b = bt_x - rt_x;
        rt_c = rt_x * bt_y - rt_y * bt_x;
    }

    /**
     * Inside only when all four signs match, and points on an edge give zero and fail. Example
     * with lt (0,0), tp (0,1), bt (1,1), rt (1,0): (0.5,0.5) gives 0.5, -0.5, -0.5, 0.5 and is
     * inside; (2,0.5) gives -1 on the rt test and is outside.
     */
    public boolean contains(double x, double y) {
        boolean p1, p2, p3, p4;

        p1 = (bt_a * x + bt_b * y + bt_c > 0);
        p2 = (tp_a * x + tp_b * y + tp_c < 0);
        p3 = (lt_a * x + lt_b * y + lt_c < 0);
        p4 = (rt_a * x + rt_b * y + rt_c > 0);

        return (p1 && p2 && p3 && p4);
    }

    public PolygonObj setMap(AMap map) {
        if (map == null)
            return null;

        PolygonObj polygonObj = new PolygonObj();

        //draw the grid slice by coordinates
        PolygonOptions polygonOptions = new PolygonOptions();
        polygonOptions.addAll(points);
        polygonOptions.strokeWidth(5)
                .strokeColor(Color.argb(255, 255, 0, 0))
                .fillColor(Color.argb(0, 0, 0, 0));
        polygonObj.polygon = map.addPolygon(polygonOptions);

        //show the grid slice text
        LatLng latLng = new LatLng(center_y, center_x);
        TextOptions textOptions = new TextOptions();
        textOptions.backgroundColor(Color.argb(170, 255, 255, 0));
        textOptions.fontSize(26);
        textOptions.fontColor(Color.RED);
        textOptions.text(gid);
        textOptions.rotate(-10);
        textOptions.position(latLng);
        polygonObj.text = map.addText(textOptions);

        return polygonObj;
    }

    public static class PolygonObj {
        public Polygon polygon;
        public Text text;

        public void clear() {
            if (polygon != null)
                polygon.remove();
            if (text != null)
                text.remove();
        }
    }
}

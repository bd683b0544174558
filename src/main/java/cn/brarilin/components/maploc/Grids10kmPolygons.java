package cn.brarilin.components.maploc;

import android.app.Activity;

import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.DistrictDatabase;
import cn.brarilin.database.GridDatabase;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Grids10kmPolygons {

	private List<Grid10Km> grids = null;
	private List<Grid10Km.PolygonObj> polygonObjs = new ArrayList<Grid10Km.PolygonObj>();

	public LatLng center = null;

	public Grids10kmPolygons() {
	}

	//load the grids and the center point of a county
	public void loadGriddata(Activity activity, final String countyId) throws IOException {
		// Reset first so a failed lookup leaves null instead of the previous county's data.
		grids = null;
		center = null;

		//load grid data
		GridDatabase db = DatabaseFactory.getGriddata(activity);
		if (db != null)
			grids = db.findGridsByCountyId(countyId);

		//load center points
		DistrictDatabase districtDatabase = DatabaseFactory.getDistdata(activity);
		if (districtDatabase != null) {
			center = districtDatabase.findCenterByCountyId(countyId);
		}
	}

	//add the grid datas onto the map
	public void setMap(AMap map) {
		// Old shapes are removed first, so with no grids loaded none stay drawn.
		if (map == null)
			return;

		//clear existing polygon objs
		for (Grid10Km.PolygonObj polygonObj : polygonObjs) {
			polygonObj.clear();
		}
		polygonObjs.clear();
		if (grids == null)
			return;

		for (Grid10Km gridPolygon : grids) {
			Grid10Km.PolygonObj polygonObj = gridPolygon.setMap(map);
			polygonObjs.add(polygonObj);
		}
	}

	public void addGrid(Grid10Km grid) {
		// Ignored until loadGriddata has produced a list.
		if (grids == null || grid == null)
			return;

		grids.add(grid);
	}

	/**
	 * Returns the first grid that contains the point, or null; grids must be loaded before
	 * calling.
	 */
	public Grid10Km getGrid(double x, double y) {
		for (Grid10Km grid : grids) {
			if (grid.contains(x, y))
				return grid;
		}

		return null;
	}
}

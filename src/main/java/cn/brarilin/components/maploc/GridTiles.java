/*
 * Builds a table of tile resolutions, one per level, for the crs_4326 or crs_3857 extent, and
 * turns a tile's column, row and level into its bounding box in that extent's units.
 */
package cn.brarilin.components.maploc;

public class GridTiles {
    public enum CRS {
        crs_4326,
        crs_3857
    }

    public CRS crs;
    public double[] bbox;
    public double[] resolutions;
    public double maxres;
    public int[] gridsize = new int[]{256, 256};
    public int levels = 20;

    public GridTiles(CRS crs) {
        this.crs = crs;

        if (crs == CRS.crs_4326) {
            this.bbox = new double[]{-180, -90, 180, 90};
            double dw = this.bbox[2] - this.bbox[0];
            double dh = this.bbox[3] - this.bbox[1];
            if (dw >= dh) {
                // Adding 0.5 before the int cast rounds the aspect ratio: 360/180 gives 2.5, cast
                // to 2, so maxres = 360 / (256*2) = 0.703125.
                double val = 0.5 + dw / dh;
                this.maxres = dw / (this.gridsize[0] * ((int) (val)));
            } else {
                double val = 0.5 + dh / dw;
                this.maxres = dh / (this.gridsize[1] * ((int) (val)));
            }
        } else {
            this.bbox = new double[]{-20037508.34, -20037508.34, 20037508.34, 20037508.34};
            this.maxres = 156543.0339;
        }

        this.resolutions = new double[this.levels];
        // Each level halves the one before, e.g. level 1 is 0.3515625 for crs_4326.
        for (int i = 0, z = 1; i < this.levels; i++, z *= 2) {
            this.resolutions[i] = this.maxres / z;
        }
    }

    /**
     * x counts tiles from the left of bbox and y from the bottom, and z must lie in 0..levels-1.
     * With crs_4326, z 0, x 1, y 0 gives 0, -90, 180, 90.
     */
    public double[] getBound(int x, int y, int z) {
        double[] res = new double[4];
        res[0] = this.bbox[0] + x * this.resolutions[z] * this.gridsize[0];
        res[1] = this.bbox[1] + y * this.resolutions[z] * this.gridsize[1];
        res[2] = res[0] + this.gridsize[0] * this.resolutions[z];
        res[3] = res[1] + this.gridsize[1] * this.resolutions[z];

        return res;
    }
}

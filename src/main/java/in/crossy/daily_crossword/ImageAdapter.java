package in.crossy.daily_crossword;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * Supplies grid cells. The count and the images come from MainActivity.gridVals.
 */
public class ImageAdapter extends BaseAdapter {
    private Context mContext;
    private Integer[] mThumbIds;
    GridView gridView;

    public ImageAdapter(Context c) {
        mContext = c;
        populateGrid();
    }

    public int getCount() {
        final int r = MainActivity.gridVals.length;
        return r;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // create a new ImageView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // Recycled views keep their earlier size, so only new views get the square gridWidth size.
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new ViewGroup.LayoutParams((int) MainActivity.gridWidth, (int) MainActivity.gridWidth));
            Log.i("DTC", "this is position "+ position);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView = (ImageView) convertView;
        }

        imageView.setImageResource(MainActivity.gridVals[position]);
        return imageView;
    }

    /**
     * Builds a square grid of gridColoums per side with black tiles on the diagonal. With 3
     * columns, flat indices 0, 4 and 8 are black.
     */
    public void populateGrid() {
        // this populates the char array
        Character[][] sampleCArr = new Character[MainActivity.gridColoums][MainActivity.gridColoums];

        for (int i = 0; i < MainActivity.gridColoums; i++) {
            for (int j = 0; j < MainActivity.gridColoums; j++) {
                if (i == j) {
                    sampleCArr[i][j] = '.'; // '.' represents black tiles
                } else { // initializing with letter empty which is 'L'
                    sampleCArr[i][j] = 'L';
                }
            }
        }

        // from the values, populates the array integers of the respective colour tile
        int n = (int) sampleCArr.length;

        mThumbIds = new Integer[n * n];
        for (int i = 0; i < n * n; i++) {
            // i / n is the row and i % n is the column. For example, with n = 3, i = 5 is row 1,
            // column 2.
            if (sampleCArr[i / n][i % n] == '.') { // here '.' represents black square
                mThumbIds[i] = R.drawable.black_square;

            } else {
                mThumbIds[i] = R.drawable.white_square;

            }
        }
    }
}

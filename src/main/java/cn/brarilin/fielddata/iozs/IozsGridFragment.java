package cn.brarilin.fielddata.iozs;

import android.os.Bundle;

import cn.brarilin.bio_widget.mains.BiodGridFragment;
import cn.brarilin.fielddata.R;

/**
 * The grid tab of the iozs build: the same 10 km grid map under its own title.
 */
public class IozsGridFragment extends BiodGridFragment {
    public static IozsGridFragment newInstance(int sectionNumber) {
        IozsGridFragment fragment = new IozsGridFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.title_fragment_iozs_grid);
    }
}

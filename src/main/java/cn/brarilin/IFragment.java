package cn.brarilin;

/**
 * A tab of the main screen. The host activity asks it for its title and tells it when its tab is
 * selected and when back is pressed.
 */
public interface IFragment {

    CharSequence getTitle();

    CharSequence getSubTitle();

    /**
     * Called when its tab becomes the selected one.
     */
    void onActivated();

    /**
     * Returns true when the press was consumed.
     */
    boolean onBackPressed();
}

/*
 * Lets a control ask its pager to show the page at the control's position.
 */
package cn.brarilin.components.rows;

public interface IActivatePager {
    void activatePage(int position);
}

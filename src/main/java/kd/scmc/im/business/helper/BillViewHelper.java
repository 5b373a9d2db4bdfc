/*
 * Refreshes an entry grid after model values changed. A null view or a row index outside the
 * entry's current row count leaves the view untouched.
 */
package kd.scmc.im.business.helper;

import kd.bos.form.IFormView;

/**
 * 单据界面刷新
 */
public class BillViewHelper {

    private BillViewHelper() {
    }

    /**
     * 模型在初始化状态下改了分录行的值后，刷新该分录使界面显示新值
     */
    public static void updateViewRow(IFormView view, int row, String entryKey) {
        if (view == null || row < 0 || row >= view.getModel().getEntryRowCount(entryKey)) {
            return;
        }
        // The whole entry is redrawn, not just the given row.
        view.updateView(entryKey);
    }
}
